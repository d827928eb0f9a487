package com.ralnoro.risk.common.dimensions.objs.analysis;

/**
 * Monte Carlo simulation that adds covariance options on top of the Monte Carlo ones.
 */
public interface RiskDimCovarianceSimulation extends RiskDimMonteCarloSimulation {
	/**
	 * Gets whether this simulation is dynamic.
	 * 
	 * @return true if this simulation is dynamic
	 */
	boolean isDynamic();
	
	/**
	 * Gets the shrinkage flag of this simulation.
	 * 
	 * @return The shrinkage flag of this simulation
	 */
	boolean getUseShrinkage();
	
	/**
	 * Sets the shrinkage flag to be used in this simulation.
	 * 
	 * @param shrinkage The shrinkage flag to be used in this simulation
	 */
	void setUseShrinkage(boolean shrinkage);
	
}
