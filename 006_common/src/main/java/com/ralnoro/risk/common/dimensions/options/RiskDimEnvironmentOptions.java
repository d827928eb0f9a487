/*
 * Declares environment options that can be reset and are split into analysis, output and system
 * maps; verifyValue, unlike reset, throws no checked exception.
 */
package com.ralnoro.risk.common.dimensions.options;

import com.ralnoro.risk.common.RiskException;

import java.util.Map;

public interface RiskDimEnvironmentOptions
{
  public abstract void reset()
  throws RiskException;
  
  public abstract String verifyValue(String name, Object value);

  public abstract Map getAnalysisOptions();
  public abstract Map getOutputOptions();
  public abstract Map getSystemOptions();
}
