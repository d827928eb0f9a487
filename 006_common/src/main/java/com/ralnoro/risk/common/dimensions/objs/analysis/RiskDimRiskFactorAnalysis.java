package com.ralnoro.risk.common.dimensions.objs.analysis;

import java.util.Date;
import java.util.List;

/**
 * Analysis driven by a list of risk factor vectors.
 */
public interface RiskDimRiskFactorAnalysis extends RiskDimAnalysis {
	/**
	 * Gets the list of risk factors for this simulation.
	 * 
	 * @return the list of risk factors for this simulation.
	 */
	List<RiskDimRFVector> getRiskFactors();
	
	/**
	 * Sets the list of risk factors for this simulation.
	 * 
	 * @param riskFactors the list of risk factors for this simulation
	 */
	void setRiskFactors(List<RiskDimRFVector> riskFactors);
	
	/**
	 * Adds risk factors to the list of risk factors for this simulation
	 * 
	 * @param riskFactors The risk factors to be added to the 
	 * list of risk factors for this simulation
	 */
	void addRiskFactors(List<RiskDimRFVector> riskFactors);
	
	/**
	 * Simulation date.
	 * 
	 * @return Simulation date
	 */
	@Override
	Date getEvalDate();
	
	/**
	 * Set simulation date.
	 * 
	 * @param evalDate Simulation date
	 */
	@Override
	void setEvalDate(Date evalDate);
	
	/**
	 * Set simulation date expressed as a SAS date.
	 * 
	 * @param evalDate Simulation date
	 */
	@Override
	void setEvalDate(double evalDate);
}
