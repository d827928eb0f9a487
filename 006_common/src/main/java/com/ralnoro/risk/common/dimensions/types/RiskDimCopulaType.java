/*
 * Lists seven copula choices, including NONE, each with a lower-case tag, and resolves a tag to
 * its constant without regard to case.
 */
package com.ralnoro.risk.common.dimensions.types;

import java.io.Serializable;

public enum RiskDimCopulaType
implements RiskDimEnumType, Serializable
{
	NONE("none"),
	NORMALMIX("normalmix"),
	T("t"),		
	NORMAL("normal"),
	CLAYTON("clayton"),
	GUMBEL("gumbel"),
	FRANK("frank");
	
	/**
	 * Set once by the constructor and only read afterward; tag() and toFlexTag() both return it.
	 */
	private String _tag;
	
	private RiskDimCopulaType(String id)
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
    
    public static RiskDimCopulaType fromFlexTag(String flexTag)
    {
      if ((flexTag == null) || (flexTag.trim().length() == 0))
      {
    	return null;
      }

      String flexTagUpper = flexTag.trim().toUpperCase();
      RiskDimCopulaType[] allTypes = values();
      for (int i = 0; i < allTypes.length; i++)
      {
        // Example: "Gumbel" upper-cases to GUMBEL, which equals the upper-cased tag gumbel, so
        // GUMBEL is returned.
        if (allTypes[i].tag().toUpperCase().equals(flexTagUpper))
          return allTypes[i];
      }

      try
      {
    	  return valueOf(flexTag);
      } 
      catch (Exception e)
      {
    	  // Any exception from valueOf, such as an unknown name, ends in null rather than
    	  // propagating.
    	  return null;
      }
    }

    
	


}
