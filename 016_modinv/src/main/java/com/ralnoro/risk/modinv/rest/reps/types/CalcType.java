/*
 * The three calculation kinds a VariableRep's calculationType field can hold.
 */
package com.ralnoro.risk.modinv.rest.reps.types;

public enum CalcType {

	staticCalc, ageIndexed, simulation;
}
