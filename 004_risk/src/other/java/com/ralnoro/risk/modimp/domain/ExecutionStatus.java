package com.ralnoro.risk.modimp.domain;

/** Provides a set of values for the execution status of a run instance.  
 * 
 *  The execution status of a run instance is persisted in the database 
 *  as a String (the enum value's name).
 */
public enum ExecutionStatus {
	submitted, queued, running, canceled, completedWithErrors, completed;;

	/**
	 * Exact name match first, then a case-insensitive scan, so "Running" resolves to running. If
	 * nothing matches, the original IllegalArgumentException is rethrown.
	 */
	public static ExecutionStatus fromString(String s) {
		try {
			// Try the normal way (should succeed)
			return valueOf(s);
		} catch (IllegalArgumentException iae_) {
			// Match any case
			for (int i = 0, n = values().length; i < n; ++i) {
				if (String.valueOf(values()[i]).equalsIgnoreCase(s)) {
					return values()[i];
				}
			}
			throw iae_;
		}
	}
}
