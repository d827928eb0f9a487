package com.ralnoro.risk.common.dimensions.objs.analysis;

import com.ralnoro.risk.common.RiskException;
import com.ralnoro.risk.common.dimensions.objs.copula.RiskDimCopula;
import com.ralnoro.risk.common.dimensions.types.RiskDimErrorModelType;

import java.util.Date;

/**
 * Monte Carlo simulation settings. getPivot and setPivot carry the antithetic flag, despite the
 * name.
 */
public interface RiskDimMonteCarloSimulation extends RiskDimSimulation {
	/**
	 * Gets the start date for this simulation
	 * 
	 * @return the start date for this simulation
	 */
	Date getStartDate();
	
	/**
	 * Sets the start date for this simulation.
	 * 
	 * @param startDate The start date to be used in this simulation
	 */
	void setStartDate(Date startDate);
	
	/**
	 * Sets the start date to be used in this simulation.
	 * 
	 * @param startDate The start date to be used in this simulation
	 */
	void setStartDate(double startDate);
	
	/**
	 * Gets the antithetic flag of this simulation.
	 * 
	 * @return The antithetic flag of this simulation
	 */
	boolean getPivot();
	
	/**
	 * Sets the antithetic flag to be used in this simulation.
	 * 
	 * @param pivot The antithetic flag to be used in this simulation
	 */
	void setPivot(boolean pivot);
	
	/**
	 * Gets the error model type for this simulation.
	 * 
	 * @return The error model type for this simulation
	 */
	RiskDimErrorModelType getErrorModelType();
	
	/**
	 * Sets the error model type for this simulation.
	 * 
	 * @param errorModelType The error model type for this simulation.
	 */
	void setErrorModelType(RiskDimErrorModelType errorModelType);
	
	/**
	 * Gets the TDF for this simulation.
	 * @return TDF
	 */
	int getTDF();
	
	/**
	 * Sets the TDF for this simulation.
	 * @param tdf TDF
	 */
	void setTDF(int tdf);
	
	/**
	 * Gets the degree of correlation shock covariance.
	 * 
	 * @return The degree of correlation shock covariance
	 */
	int getShockCov();
	
	/**
	 * Sets the degree of correlation shock covariance value to be used in this simulation.
	 * 
	 * @param shockCov The degree of correlation shock covariance value to be used in this simulation
	 */
	void setShockCov(int shockCov);
	
	/**
	 * Gets the degree of correlation shock parameters.
	 * 
	 * @return The degree of correlation shock parameters
	 */
	int getShockParms();
	
	/**
	 * get Degree of freedom for wishart distribution root
	 */
	int getWishart();
	
	/**
	 * Set the Degree of freedom for wishart distribution root
	 * @param wishart Degree of freedom for wishart distribution root
	 */
	void setWishart(int wishart);
	
	/**
	 * get Smoothness parameter for correlating historical price return data
	 */
	double getLambda();
	
	/**
	 * Set the Smoothness parameter for correlating historical price return data
	 * @param lambda Smoothness parameter for correlating historical price return data
	 */
	void setLambda(double lambda);
	
	/**
	 * Sets the degree of correlation shock parameters value to be used in this simulation.
	 * 
	 * @param shockParms The degree of correlation shock parameters value to be used in this simulation
	 */
	void setShockParms(int shockParms);
	
	/**
	 * Gets the default copula dimension for this simulation
	 * @return The default copula for this simulation
	 */
	RiskDimCopula getCopula();
	
	/**
	 * Sets the default copula dimension for this simulation
	 * @param copula The default copula for this simulation
	 */
	void setCopula(RiskDimCopula copula);
	
	/**
	 * Attempts to save this object on the common metadata repository.
	 * @throws RiskException a risk-related error.
	 */
	public void save() throws RiskException;
}
