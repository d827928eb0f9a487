package com.ralnoro.risk.common.dimensions.objs.copula;

/**
 * This interface defines a RiskDimTCopula definition object.
 * 
 */
public interface RiskDimTCopula extends RiskDimEllipticalCopula {
	
	/**
	 * This method returns the DEGREES OF FREEDOM of the T Copula Object.
	 * 
	 * @return DEGREES OF FREEDOM value as double
	 */
    public double getDegreesOfFreedom();

    /**
     * This method sets the DEGREES OF FREEDOM for the copula object.
     * 
     * @param value for DEGREES OF FREEDOM as double
     */
    public void setDegreesOfFreedom(double dDegreesOfFreedom);

    
	/**
	 * This method returns the ASYMMETRY flag of the T Copula Object.
	 * 
	 * @return boolean
	 */
	public boolean hasAsymmetry();   


	/**
	 * This method sets the ASYMMETRY flag for the T copula object.
	 * 
	 * @param boolean
	 */
	public void setAsymmetry( boolean bAsymmetry );
	

}
