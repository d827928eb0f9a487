package com.ralnoro.risk.modimp.services.model.reps;

/**
 * Roll-up method of an output variable; regular is the default.
 */
public enum OutVarRollUpType {
	regular, value, exposure, markToMarket;

	/**
	 * Returns regular, the same value OutputVariableRep starts with.
	 */
	public static OutVarRollUpType getDefaultValue() {
		return regular;
	}
}
