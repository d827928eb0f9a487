/*
 * Enumerates six generator choices with lower-case tags, names TWISTER as the default, and
 * resolves tags without regard to case, returning null when nothing matches.
 */
package com.ralnoro.risk.common.dimensions.types;

import java.io.Serializable;

public enum RiskDimGeneratorType
implements RiskDimEnumType, Serializable
{
	FAURE("faure"),
	SOBOL("sobol"),		
	LECUYER("lecuyer"),
	ANTILECUYER("antilecuyer"),
	TWISTER("twister"),
	ANTITWISTER("antitwister");
	
	private String _tag;
	
	/**
	 * The default generator type used when no type is specified for a simultion project.
	 * @return The default generator type
	 */
	public final static RiskDimGeneratorType getDefault()
	{
		// The default is used only by callers that ask for it; fromFlexTag never returns it for
		// blank or unknown text.
		return TWISTER;
	}
	
	private RiskDimGeneratorType(String id)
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
    
    public static RiskDimGeneratorType fromFlexTag(String flexTag)
    {
      if ((flexTag == null) || (flexTag.trim().length() == 0))
      {
    	return null;
      }

      String flexTagUpper = flexTag.trim().toUpperCase();
      RiskDimGeneratorType[] allTypes = values();
      for (int i = 0; i < allTypes.length; i++)
      {
        // Tags are compared whole, so "twister" returns TWISTER and never ANTITWISTER, even though
        // the longer tag contains it.
        if (allTypes[i].tag().toUpperCase().equals(flexTagUpper))
          return allTypes[i];
      }

      try
      {
    	  // The retry by constant name sees the untrimmed input; an IllegalArgumentException for
    	  // an unknown name becomes null.
    	  return valueOf(flexTag);
      } 
      catch (Exception e)
      {
    	  return null;
      }
    }

    
	


}
