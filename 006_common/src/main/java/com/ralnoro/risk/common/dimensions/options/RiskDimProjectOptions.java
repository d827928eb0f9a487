/*
 * Declares project options that can be reset and are grouped into analysis, output and system
 * maps, with a name-and-value check that throws no checked exception.
 */
package com.ralnoro.risk.common.dimensions.options;

import com.ralnoro.risk.common.RiskException;

import java.util.Map;

public interface RiskDimProjectOptions
{
  public abstract void reset()
  throws RiskException;
  
  public abstract String verifyValue(String name, Object value);

  public abstract Map getAnalysisOptions();
  public abstract Map getOutputOptions();
  public abstract Map getSystemOptions();
}
