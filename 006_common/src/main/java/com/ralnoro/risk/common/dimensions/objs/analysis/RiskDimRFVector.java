package com.ralnoro.risk.common.dimensions.objs.analysis;

import com.ralnoro.risk.common.dimensions.types.RiskDimPerturbationType;

import java.io.Serializable;

/**
 * Base vector for a named risk factor together with its perturbation type. It is Serializable so
 * it can be sent between components.
 */
public interface RiskDimRFVector extends Serializable {
	
	String getName();
	
	void setName(String name);
	
	/**
	 * The perturbation type used for this object.
	 * 
	 * @return the perturbation type used for this object.
	 */
	RiskDimPerturbationType getPerturbationType();
	
	/**
	 * Sets the perturbation type to be used for this object.
	 * 
	 * @param perturbationType the perturbation type to be used for this object.
	 */
	void setPerturbationType(RiskDimPerturbationType perturbationType);
}
