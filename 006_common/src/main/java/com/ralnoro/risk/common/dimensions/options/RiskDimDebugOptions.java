/*
 * Declares debug options that can be reset, return their values as a raw map, and check one named
 * value, returning a string.
 */
package com.ralnoro.risk.common.dimensions.options;

import com.ralnoro.risk.common.RiskException;

import java.util.Map;

public interface RiskDimDebugOptions
{

  public abstract void reset()
  throws RiskException;
  
  public abstract String verifyValue(String name, Object value)
  throws RiskException;

  public abstract Map getDebugOptions();
}
