package com.ralnoro.risk.modinv.rest.reps.types;

public enum ModelFormType {

	/**
	 * Names serve as external values; declaration order affects ordinal() only.
	 */
	constant, logit, linear, proportionalHazard, cloglog, fractionalLogit, timeSeries, external;

}
