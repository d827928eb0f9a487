package com.ralnoro.risk.common.dimensions.objs.analysis;

import com.ralnoro.risk.common.dimensions.objs.datasrc.RiskDimMarketDataSource;
import com.ralnoro.risk.common.dimensions.types.RiskDimPerturbationType;
import com.ralnoro.risk.common.dimensions.types.RiskDimScenConstraintType;

/**
 * Scenario analysis whose perturbations come from values, parameter matrices or data sets.
 */
public interface RiskDimScenarioAnalysis extends RiskDimRiskFactorAnalysis {
	/**
	 * Predefined sets of perturbations
	 */
	public static final String RISK_FACTORS_CHANGES = "_Changes_";
	public static final String RISK_FACTORS_PARAMETER_MATRIX = "_ParameterMatrix_";
	public static final String RISK_FACTORS_DATA_SET = "_DataSet_";
	
	/**
	 * Gets the market data source for this simulation
	 * 
	 * @return The market data source for this simulation
	 */
	RiskDimMarketDataSource getMarketDataSource();
	
	/**
	 * Sets the market data source to be used in this simulation.
	 * 
	 * @param marketDataSource The market data source to be used in this simulation
	 */
	void setMarketDataSource(RiskDimMarketDataSource marketDataSource);

	/**
	 * Gets the market data source for this simulation including a TYPE prefix for "External" data sources
	 * 
	 * @return The market data source for this simulation
	 */
	String getMarketDataSourceName();
	
	/**
	 * Sets the market data source to be used in this simulation with an optional TYPE prefix for "External" data sources
	 * 
	 * @param marketDataSourceName The market data source to be used in this simulation
	 */
	void setMarketDataSourceName(String marketDataSourceName);
	
	
	/**
	 * Gets the default shift perturbation type for this simulation.
	 * 
	 * @return The default shift perturbation type for this simulation
	 */
	RiskDimPerturbationType getDefaultShift();
	
	/**
	 * Sets the default shift perturbation type for this simulation.
	 * 
	 * @param defaultShift The default shift perturbation type for this simulation
	 */
	void setDefaultShift(RiskDimPerturbationType defaultShift);
	
	/**
	 * Add an existing parameter perturbation to this scenario analysis.
	 * 
	 * @param perturb the existing parameter perturbation to be added
	 */
	void addPerturbation(RiskDimParameterMatrixPerturbation perturb);
	
	/**
	 * Removes an existing parameter perturbation from this scenario analysis.
	 * 
	 * @param perturb the existing parameter perturbation to be removed
	 */
	void removePerturbation(RiskDimParameterMatrixPerturbation perturb);
	
	/**
	 * Associates an array of existing parameter perturbations to be used in this scenario.
	 * 
	 * @param perturbations an array of existing parameter perturbations
	 */
	void setPerturbations(RiskDimParameterMatrixPerturbation[] perturbations);

	/**
	 * Gets an array of all perturbations used by this scenario analysis.
	 * 
	 * @return an array of all perturbations in this scenario analysis
	 */
	RiskDimParameterMatrixPerturbation[] getPerturbations();
	
	/**
	 * Clears all perturbations used by this scenario analysis.
	 */
	void clearPerturbations();
	 
	/**
	 * Returns true if this scenario analysis contains existing parameter perturbations.
	 * 
	 * @return true if this scenario contains existing parameter perturbations
	 */
	boolean containsPerturbations();
	
	/**
	 * Returns true if this scenario contains values.
	 * 
	 * @return true if this scenario contains values
	 */
	boolean containsValues();
	
	/**
	 * Records the kind of data source in use, as a free-form string.
	 */
	void setDataSourceType(String dataSourceType);
	
	String getDataSourceType();

	/**
	 * Creates a RiskDimScenarioVector object without constraints.
	 * 
	 * @return RiskDimScenarioVector
	 */
	RiskDimScenarioVector createScenarioRiskFactor(String riskFactorName, double riskFactorValue, RiskDimPerturbationType riskFactorDefaultShift);

	/**
	 * Creates a RiskDimScenarioVectorWithConstraints object with constraints.
	 * 
	 * @return RiskDimScenarioVectorWithConstraints
	 */
	RiskDimScenarioVectorWithConstraints createScenarioRiskFactor(String riskFactorName, double riskFactorValue, RiskDimPerturbationType riskFactorDefaultShift, RiskDimScenConstraintType scenConstraintType, String scenConstraintName);
}
