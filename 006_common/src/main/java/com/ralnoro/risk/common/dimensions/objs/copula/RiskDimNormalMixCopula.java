package com.ralnoro.risk.common.dimensions.objs.copula;

/**
 * This interface defines a RiskDimNormalMixCopula definition object.
 * 
 */
public interface RiskDimNormalMixCopula extends RiskDimEllipticalCopula {
	
	
	/**
	 * This method returns the ASYMMETRY flag of the Gaussian Mixture Copula Object.
	 * 
	 * @return boolean
	 */
	public boolean hasAsymmetry();   


	/**
	 * This method sets the ASYMMETRY flag for the copula object.
	 * 
	 * @param boolean
	 */
	public void setAsymmetry( boolean bAsymmetry );


	/**
	 * This method returns the PROBABILITIES of the Gaussian Mixture Copula Object.
	 * 
	 * @return PROBABILITIES value as array double
	 */
    public double[] getProbabilities();

    /**
     * This method sets the PROBABILITIES for the copula object.
     * 
     * @param values of PROBABILITIES as array double
     */
    public void setProbabilities(double[] dProbabilities);

    /**
	 * This method returns the VARIANCES of the Gaussian Mixture Copula Object.
	 * 
	 * @return VARIANCES value as array double
	 */
    public double[] getVariances();

    /**
     * This method sets the VARIANCES for the copula object.
     * 
     * @param values of VARIANCES as array double
     */
    public void setVariances(double[] dVariances);
}
