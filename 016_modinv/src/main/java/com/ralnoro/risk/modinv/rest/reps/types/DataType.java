/*
 * The four data kinds a VariableRep's dataType field can hold.
 */
package com.ralnoro.risk.modinv.rest.reps.types;

public enum DataType {

	character, num, date, array;
}
