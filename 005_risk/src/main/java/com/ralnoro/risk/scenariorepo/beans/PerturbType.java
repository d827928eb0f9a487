/*
 * Perturbation kinds; fromString matches names case-insensitively via valueOf, so unknown names
 * throw IllegalArgumentException.
 */
package com.ralnoro.risk.scenariorepo.beans;

import org.apache.commons.lang.StringUtils;

public enum PerturbType
{
  NONE, VALUE, ABS, REL, STD, ABS_TIME, REL_TIME;

  public static PerturbType fromString(String name)
  {
    return valueOf(StringUtils.upperCase(name));
  }
}
