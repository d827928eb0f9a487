package com.ralnoro.risk.common.dimensions.objs.analysis;

/**
 * The RiskDimProfitLossSurfaceAnalysis extends the RiskDimProfitLossAnalysis for profit and loss surface analyses.
 * 
 *
 * @see RiskDimAnalysis
 * @see RiskDimProfitLossAnalysis
 *
 */
public interface RiskDimProfitLossSurfaceAnalysis extends
		RiskDimProfitLossAnalysis {
}
