/*
 * Metric category a program can carry: backtesting, or none.
 */
package com.ralnoro.risk.modimp.services.program.reps;

public enum MipProgramMetricsType {
  backtesting,
  none
}
