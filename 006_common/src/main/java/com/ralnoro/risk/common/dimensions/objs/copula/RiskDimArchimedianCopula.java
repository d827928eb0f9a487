package com.ralnoro.risk.common.dimensions.objs.copula;

/**
 * This interface defines a RiskDimArchimedianCopula definition object.
 * 
 */
public interface RiskDimArchimedianCopula extends RiskDimCopula {
	
	/**
	 * This method returns the THETA value of the Archimedian Copula Object.
	 * 
	 * @return THETA value as double
	 */
    public double getTheta();

    /**
     * This method sets the THETA value for the copula object.
     * 
     * @param value
     *            for THETA as double
     */
    public void setTheta(double dValue);
}
