package com.ralnoro.risk.common.dimensions.objs.analysis;

/**
 * Sensitivity analysis over risk factors given as names, not as vectors.
 */
public interface RiskDimSensitivityAnalysis extends RiskDimAnalysis {
	/**
	 * Gets the array of risk factors for this simulation.
	 * 
	 * @return the array of risk factors for this simulation.
	 */
	String[] getRiskFactors();
	
	/**
	 * Sets the array of risk factors for this simulation.
	 * 
	 * @param riskFactors the array of risk factors for this simulation
	 */
	void setRiskFactors(String[] riskFactors);
	
	/**
	 * Gets the cross sectional generation flag of this simulation.
	 * 
	 * @return The cross sectional generation flag of this simulation
	 */
	int getCrsgam();
	
	/**
	 * Sets the cross sectional generation flag to be used in this simulation.
	 * 
	 * @param crsgam The cross sectional generation flag to be used in this simulation
	 */
	void setCrsgam(boolean crsgam);
	
	/**
	 * Sets the cross sectional generation flag value to be used in this simulation.
	 * 
	 * @param crsgam The cross sectional generation flag value to be used in this simulation
	 */
	void setCrsgam(int crsgam);

	/**
	 * Controls whether theta is included in the sensitivity output.
	 */
	boolean hasTheta();
	
	void setTheta(boolean theta);
	
	/**
	 * Controls whether numeric derivatives are used.
	 */
	boolean hasNumericDer();
	
	void setNumericDer(boolean numericDer);
	
	/**
	 * The instrument type name and the id prefix are stored as plain strings.
	 */
	String getInstTypeName();
	
	void setInstTypeName(String instTypeName);
	
	String getInstIdPrefix();
	
	void setInstIdPrefix(String instIdPrefix);
		
}
