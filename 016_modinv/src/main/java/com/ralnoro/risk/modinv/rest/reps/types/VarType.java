/*
 * The ten variable kinds a VariableRep's variableType field can hold.
 */
package com.ralnoro.risk.modinv.rest.reps.types;

public enum VarType {
	
	constant,
	functionalDerived, 
	predefinedRoot,
	userDefined, 
	variableExpression,
	bin,
	pwl1d,
	pwl2d,
	emInput,
	emOutput;
}
