package com.ralnoro.risk.modinv.rest.reps.types;

/**
 * How a model runs: by the code generated from its definition (sasModel) or by a script of its own
 * (sasScript).
 */
public enum ExecutionType {

	/**
	 * Constant names are the wire and string form; renaming changes serialized values.
	 */
	sasModel, sasScript;
}
