/*
 * Names three correlation measures by lower-case tags and converts between tag and constant,
 * returning null for blank or unknown input.
 */
package com.ralnoro.risk.common.dimensions.types;

import java.io.Serializable;

public enum RiskDimCopulaCorrelationType
implements RiskDimEnumType, Serializable
{
	PEARSON("pearson"),
	KENDALL("kendall"),
	SPEARMAN("spearman");
	
	private String _tag;
	
	private RiskDimCopulaCorrelationType(String id)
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
    
    public static RiskDimCopulaCorrelationType fromFlexTag(String flexTag)
    {
      // A blank string such as "   " returns null here, before any matching is tried.
      if ((flexTag == null) || (flexTag.trim().length() == 0))
      {
    	return null;
      }

      String flexTagUpper = flexTag.trim().toUpperCase();
      RiskDimCopulaCorrelationType[] allTypes = values();
      for (int i = 0; i < allTypes.length; i++)
      {
        // The match ignores case, so "Kendall" and "KENDALL" both return KENDALL.
        if (allTypes[i].tag().toUpperCase().equals(flexTagUpper))
          return allTypes[i];
      }

      try
      {
    	  // The lookup is retried by exact constant name on the untrimmed input; a failure becomes
    	  // null.
    	  return valueOf(flexTag);
      } 
      catch (Exception e)
      {
    	  return null;
      }
    }

    
	


}
