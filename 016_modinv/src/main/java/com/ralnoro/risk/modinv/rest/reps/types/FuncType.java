/*
 * Function kinds; toCodeGenString yields return for lagReturn and the constant's own name for
 * every other kind.
 */
package com.ralnoro.risk.modinv.rest.reps.types;

public enum FuncType {

	lag, dif, log, exp, lagReturn, square, sqrt, inverse, ratio; 
	
	public String toCodeGenString() {
		if (this==lagReturn)
			return "return";
		return this.toString();
	}
}
