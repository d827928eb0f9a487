package com.ralnoro.risk.common.dimensions.objs.analysis;

import com.ralnoro.risk.common.dimensions.types.RiskDimScenConstraintType;

import java.io.Serializable;

/**
 * Scenario vector that also records a constraint type and a constraint name.
 */
public interface RiskDimScenarioVectorWithConstraints extends RiskDimScenarioVector, Serializable {
	
	/**
	 * The scenario constraint type used for this object.
	 * 
	 * @return the scenario constraint type used for this object.
	 */
	RiskDimScenConstraintType getConstraintType();
	
	/**
	 * Sets the scenario constraint type to be used for this object.
	 * 
	 * @param constraintType the scenario constraint type to be used for this object.
	 */
	void setConstraintType(RiskDimScenConstraintType constraintType);

	/**
	 * The scenario constraint name used for this object.
	 * 
	 * @return the scenario constraint name used for this object.
	 */
	String getConstraintName();
	
	/**
	 * Sets the scenario constraint name to be used for this object.
	 * 
	 * @param constraintName the scenario constraint name to be used for this object.
	 */
	void setConstraintName(String constraintName);
}
