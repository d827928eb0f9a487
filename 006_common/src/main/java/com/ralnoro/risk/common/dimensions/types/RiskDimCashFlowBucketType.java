/*
 * Maps three cash flow bucket kinds to lower-case tags and parses a tag back to its constant,
 * ignoring case and surrounding blanks.
 */
package com.ralnoro.risk.common.dimensions.types;

import java.io.Serializable;

public enum RiskDimCashFlowBucketType
implements RiskDimEnumType, Serializable
{
	ABSOLUTE("absolute"),
  
	RELATIVE("relative"),
  	
	DATE("date");
	
	private String _tag;
	
	private RiskDimCashFlowBucketType(String id)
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
    
    public static RiskDimCashFlowBucketType fromFlexTag(String flexTag)
    {
      if ((flexTag == null) || (flexTag.trim().length() == 0))
      {
    	return null;
      }

      // Example: " Relative " trims and upper-cases to RELATIVE, which equals the upper-cased tag
      // of RELATIVE.
      String flexTagUpper = flexTag.trim().toUpperCase();
      RiskDimCashFlowBucketType[] allTypes = values();
      for (int i = 0; i < allTypes.length; i++)
      {
        if (allTypes[i].tag().toUpperCase().equals(flexTagUpper))
          return allTypes[i];
      }

      try
      {
    	  // Uses the untrimmed input; an unmatched name makes valueOf throw, and the catch turns
    	  // that into null.
    	  return valueOf(flexTag);
      } 
      catch (Exception e)
      {
    	  return null;
      }
    }
}
