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

	/** The name of the current type for a name of an older release (marketToMarket is now markToMarket). */
	public static String converIfOldRollupType(String name) {
		return "marketToMarket".equalsIgnoreCase(name) ? markToMarket.name() : name;
	}
}
