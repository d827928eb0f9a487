package com.ralnoro.risk.common.dimensions.objs.copula;

/**
 * This interface defines a RiskDimEllipticalCopula definition object.
 * 
 */
public interface RiskDimEllipticalCopula extends RiskDimCopula{
	
	/**
	 * This method returns the name of the correlation dataset of the Elliptical Copula Object.
	 * 
	 * @return the correlation dataset name as String 
	 */
	public String getCorrelationDatasetName();
    
	/**
	 * This method sets the correlation dataset for the copula object.
	 * 
	 * @param name for the correlation dataset as String
	 */
	public void setCorrelationDatasetName( String szName );

	
	/**
	 * This method sets the correlation flag for the copula object.
	 * 
	 * @param flag for the correlation as int
	 */
	public void setCorrelation(int iCorrelation);
	
	
	
	/**
	 * This method returns the correlation flag of the Elliptical Copula Object.
	 * 
	 * @return the correlation flag as int 
	 */
	public int getCorrelation();		

}
