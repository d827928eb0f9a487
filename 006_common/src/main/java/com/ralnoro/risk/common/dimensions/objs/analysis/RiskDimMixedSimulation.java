package com.ralnoro.risk.common.dimensions.objs.analysis;

import com.ralnoro.risk.common.RiskException;

/**
 * Simulation that combines other analyses, which are selected by name.
 */
public interface RiskDimMixedSimulation extends RiskDimSimulation {
	/**
	 * @return the analysisNames
	 */
	String[] getAnalysisNames();
	
	/**
	 * @return the possibleAnalysisNames
	 */
	String[] getPossibleAnalysisNames() throws RiskException;
	
	/**
	 * @param analysisNames the analysisNames to set
	 */
	void setAnalysisNames(String[] analysisNames);
}
