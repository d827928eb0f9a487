package com.ralnoro.risk.common.dimensions.types;

import java.io.Serializable;

/**
 * The enumeration of inheritance types used for inherited perspective elements (such as a project) that can either 
 * be specified for an individual perspective element or inherited from its parent perspective environment.  Values 
 * include:
 * <ul>
 * <li>{@link #NEW} - a new perspective element not inherited from any existing element</li>
 * <li>{@link #INHERIT} - a perspective element inherited exactly from an existing element according to 
 * the normal inheritance rules of the perspective</li>
 * <li>{@link #OVERWRITE} - an existing, inherited perspective element whose value has been overwritten by 
 * a child perspective element</li></ul>
 * <p>One example of this enumeration in relation to perspective projects is:<ul>
 * <li> A {@link #NEW} project is a project created in a perspective that does not inherit any of its elements
 * from an existing project in a parent perspective.
 * <li> An {@link #INHERIT} project is a project created by overwriting a single element of its parent project.
 * <li> An {@link #OVERWRITE} project is an existing, inherited project in which its element values have changed
 * their values from the parent perspective.</ul></p>
 * 
 */
public enum RiskDimInheritanceType
	implements RiskDimEnumType, Serializable
{
    /** This enumeration value is only used to identify an error case */
    UNKNOWN("*unknown*"),
	
	/** This perspective element (such as a project) is unique to this child perspective */
	NEW("new"),

	
	/** This perspective element is inherited exactly from a parent perspective */
	INHERIT("inherit"),
	
	
	/** This perspective element is overwritten in this perspective */
	OVERWRITE("overwrite");
	
	/** The identifying tag for this inheritance type enumeration */
	private String _tag;	
	
	private RiskDimInheritanceType(String id)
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
    
    /**
     * Because "*unknown*" is a real tag, input "*UNKNOWN*" resolves to UNKNOWN rather than null.
     */
    public static RiskDimInheritanceType fromFlexTag(String flexTag)
    {
      if ((flexTag == null) || (flexTag.trim().length() == 0))
      {
    	return null;
      }

      String flexTagUpper = flexTag.trim().toUpperCase();
      RiskDimInheritanceType[] allTypes = values();
      for (int i = 0; i < allTypes.length; i++)
      {
        if (allTypes[i].tag().toUpperCase().equals(flexTagUpper))
          return allTypes[i];
      }

      try
      {
    	  return valueOf(flexTag);
      } 
      catch (Exception e)
      {
    	  return null;
      }
    }

    
	


}
