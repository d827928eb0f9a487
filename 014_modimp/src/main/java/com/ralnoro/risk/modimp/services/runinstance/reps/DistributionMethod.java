/*
 * Five constants; valueOf and name() use these exact lowercase spellings, underscore included.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

public enum DistributionMethod {
	backward,
	forward,
	prorate,
	ratio,
	reverse_prorate
}
