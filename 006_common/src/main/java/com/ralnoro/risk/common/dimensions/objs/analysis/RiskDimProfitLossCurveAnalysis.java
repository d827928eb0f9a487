package com.ralnoro.risk.common.dimensions.objs.analysis;

/**
 * The RiskDimProfitLossCurveAnalysis extends the RiskDimProfitLossAnalysis for profit and loss curve analyses.
 * 
 * @see RiskDimAnalysis
 * @see RiskDimProfitLossAnalysis
 */
public interface RiskDimProfitLossCurveAnalysis extends
		RiskDimProfitLossAnalysis {
}
