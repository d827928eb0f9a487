/*
 * Names five kinds of code object as enum constants with lowercase names.
 */
package com.ralnoro.risk.modimp.rest.reps;

public enum CodeObjectType {
	model,
	modelGroup,
	variable,
	outputVariable,
	udl
}
