package com.ralnoro.risk.modimp.services.runinstance.reps;

/**
 * Cash flow bucket types.
 */
public enum CashFlowBucketType {
	/**
	 * Bucket types; constant names are the serialized values.
	 */
	simple,
	cumulative,
	all
}
