package com.ralnoro.risk.common.dimensions.objs.analysis;

import java.util.List;

/**
 * Profit and loss analysis built on the risk factor analysis.
 */
public interface RiskDimProfitLossAnalysis extends RiskDimRiskFactorAnalysis {
	/**
	 * Gets the list of profit and loss risk factors for this analysis
	 * 
	 * @return the list of profit and loss risk factors for this analysis
	 */
	List<RiskProfitLossVector> getPFRiskFactors();
}
