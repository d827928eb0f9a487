/*
 * Program kinds and which optional fields each allows: output variables for postProcessMethod
 * only, rollup and backtesting flags for computedMethod only, order for both, and function sets
 * for all but the pre- and post-execution programs.
 */
package com.ralnoro.risk.modimp.services.program.reps;

public enum MipProgramType {
  
  preExecutionProgram,
  postExecutionProgram,
  postProcessMethod,
  mitigationMethod,
  computedMethod;
  
  public boolean isOutputVariableSupported() {
    return this == postProcessMethod;
  }
  
  public boolean isRollupFlagSupported() {
    return this == computedMethod;
  }
  
  public boolean isBacktestingMetricFlagSupported() {
    return this == computedMethod;
  }
  
  public boolean isOrderSupported() {
    return this == postProcessMethod || this == computedMethod;
  }
  
  public boolean isFunctionSetSupported() {
    return this == computedMethod || this == mitigationMethod || this == postProcessMethod;
  }
}
