package com.ralnoro.risk.common.dimensions.objs.analysis;

/**
 * Simulation driven by scenarios that are matched on a variable.
 */
public interface RiskDimScenarioSimulation extends RiskDimSimulation {
	/**
	 * Gets the scenario match variable for this simulation.
	 * 
	 * @return The scenario match variable for this simulation
	 */
	String getMatchVariable();
	
	/**
	 * Sets the scenario match variable to be used in this simulation.
	 * @param matchVariable The scenario match variable to be used in this simulation.
	 */
	void setMatchVariable(String matchVariable);
}
