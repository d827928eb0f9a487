/*
 * Lists the method program kinds, each with a lower-case tag, and resolves a tag back to its
 * constant without regard to case or surrounding blanks.
 */
package com.ralnoro.risk.common.dimensions.types;

import java.io.Serializable;

public enum RiskDimMethodProgramType
implements RiskDimEnumType, Serializable
{
	/**
	 * UNKNOWN is an ordinary constant: fromFlexTag returns it for "unknown", but returns null, not
	 * UNKNOWN, for unrecognised text.
	 */
	UNKNOWN("unknown"),
			
	INPUT("input"),
	
	PRICE("price"),
	
	TRANS("trans"),
	
	PROJECT("project"),
	
	SCORE("score"),
	
	MITIGATE("mitigate"),
	
	POSTVAR("postvar"),
	
	POSTPRICE("postprice"),
	
	ALLOCATION("allocation"),
	
	TRADE("trade");
	
	private String _tag;
	
	private RiskDimMethodProgramType(String id)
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
    
    public static RiskDimMethodProgramType fromFlexTag(String flexTag)
    {
      if ((flexTag == null) || (flexTag.trim().length() == 0))
      {
    	return null;
      }

      String flexTagUpper = flexTag.trim().toUpperCase();
      RiskDimMethodProgramType[] allTypes = values();
      for (int i = 0; i < allTypes.length; i++)
      {
        // Example: "PostPrice" upper-cases to POSTPRICE and matches postprice, not price, because
        // whole tags are compared.
        if (allTypes[i].tag().toUpperCase().equals(flexTagUpper))
          return allTypes[i];
      }

      try
      {
    	  // Falls back to an exact constant-name lookup on the untrimmed input; an unknown name
    	  // throws, and the catch returns null.
    	  return valueOf(flexTag);
      } 
      catch (Exception e)
      {
    	  return null;
      }
    }
}
