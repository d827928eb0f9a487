/*
 * Resolves a flex tag against any array of enum values, ignoring case and surrounding blanks.
 */
package com.ralnoro.risk.common.dimensions.types;

public class RiskDimEnumUtil
{
  public static RiskDimEnumType fromFlexTag(String flexTag, RiskDimEnumType[] values)
  {
    if ((flexTag == null) || (flexTag.trim().length() == 0))
    {
      return null;
    }

    String flexTagUpper = flexTag.trim().toUpperCase();
    for (int i = 0; i < values.length; i++)
    {
      // Example: " Sobol " against the generator values becomes SOBOL and matches sobol; there is
      // no valueOf fallback.
      if (values[i].toFlexTag().toUpperCase().equals(flexTagUpper)) {
        return values[i];
      }
    }

    return null;
  }
  
    
	


}
