/*
 * Enumerates three error model kinds with lower-case tags, supplies ASFIT as the default, and
 * parses tags back to constants without regard to case.
 */
package com.ralnoro.risk.common.dimensions.types;

import java.io.Serializable;

public enum RiskDimErrorModelType 
implements RiskDimEnumType, Serializable
{
	ASFIT("asfit"),
	NORMAL("normal"),
	EMPIRICAL("empirical");
	
	private String _tag;
	
	/**
	 * The default error model type used when no type is specified.
	 * @return The default error model type
	 */
	public final static RiskDimErrorModelType getDefault()
	{
		// fromFlexTag returns null, not this default, for blank or unknown input, so callers that
		// want a fallback must apply getDefault themselves.
		return ASFIT;
	}
	
	private RiskDimErrorModelType(String id)
	{
		_tag = id;
	}
	
    public String tag()
    {
      return _tag;
    }

    public String toFlexTag()
    {
      return _tag;
    }
    
    public static RiskDimErrorModelType fromFlexTag(String flexTag)
    {
      if ((flexTag == null) || (flexTag.trim().length() == 0))
      {
    	return null;
      }

      String flexTagUpper = flexTag.trim().toUpperCase();
      RiskDimErrorModelType[] allTypes = values();
      for (int i = 0; i < allTypes.length; i++)
      {
        // Example: " Empirical" trims to EMPIRICAL and matches the tag empirical.
        if (allTypes[i].tag().toUpperCase().equals(flexTagUpper))
          return allTypes[i];
      }

      try
      {
    	  // The exact-name retry uses the untrimmed string; any exception it throws is swallowed
    	  // and null is returned.
    	  return valueOf(flexTag);
      } 
      catch (Exception e)
      {
    	  return null;
      }
    }

    
	


}
