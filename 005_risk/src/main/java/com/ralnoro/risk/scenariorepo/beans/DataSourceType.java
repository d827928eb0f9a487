/*
 * Maps one-letter source codes to kinds. byCode returns UNSET for null or blank input, matches P
 * or S in either case, and throws otherwise.
 */
package com.ralnoro.risk.scenariorepo.beans;

import org.apache.commons.lang.StringUtils;

/**
 * Supported data source types.
 */
public enum DataSourceType
{
  UNSET(""), PRICE("P"), STRESS("S");
  
  public static DataSourceType byCode(String c)
  {
    if (StringUtils.isBlank(c)) return UNSET;
    
    if (PRICE.code.equalsIgnoreCase(c))
      return PRICE;
    
    if (STRESS.code.equalsIgnoreCase(c))
      return STRESS;
    
    // Any non-blank code other than P or S ends here, for example "X" or " P ".
    throw new IllegalArgumentException();
  }
  
  private String code;
  
  private DataSourceType(String c)
  {
    this.code = c;
  }
  
  public String getCode()
  {
    return code;
  }
}
