/*
 * Kinds of code object; constants are lowercase, so valueOf needs exact-case names.
 */
package com.ralnoro.risk.modinv.rest.reps;

public enum CodeObjectType {
	model,
	modelGroup,
	variable,
	outputVariable,
	udl;
}
