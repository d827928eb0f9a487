/*
 * Four roll-up kinds, and getDefaultValue always returns regular.
 */
package com.ralnoro.risk.modinv.rest.reps.types;

public enum OutVarRollUpType {
	regular, value, exposure, marketToMarket;

	public static OutVarRollUpType getDefaultValue () {
		return regular;
	}
}
