/*
 * Declares a named dimension of a variable, with an untyped Object value and a unit. The owning
 * variable name can be read but not set here.
 */
package com.ralnoro.risk.common.dimensions.objs.vars;

/**
 * This interface defines a RiskDimVarDimension definition object.
 * 
 */
public interface RiskDimVarDimension {

	public String getVariableName();

	public String getName();

	public Object getValue();

	public String getUnit();

	public void setName(String name);

	public void setValue(Object value);

	public void setUnit(String unit);

}
