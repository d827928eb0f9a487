package com.ralnoro.risk.modinv.rest.reps.types;

public enum ModelFormType {

	/**
	 * Names serve as external values; declaration order affects ordinal() only.
	 */
	constant, logit, linear, proportionalHazard, cloglog, fractionalLogit, timeSeries, external,
	transitionMatrix, emModel, pdCurves, custom, code;

	/** Whether a model of this form has code of its own; a transition matrix and an external model have none. */
	public boolean hasCode() {
		return this != transitionMatrix && this != external;
	}

}
