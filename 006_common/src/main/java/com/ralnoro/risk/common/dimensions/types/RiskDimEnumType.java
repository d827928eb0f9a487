/*
 * Gives each implementing enum a tag string and a flex tag string.
 */
package com.ralnoro.risk.common.dimensions.types;

public abstract interface RiskDimEnumType
{
  public abstract String toFlexTag();
  
  public abstract String tag();
}
