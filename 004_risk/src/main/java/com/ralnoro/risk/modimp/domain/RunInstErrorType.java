package com.ralnoro.risk.modimp.domain;

/** Used to provide values for different types of application errors.
 */
public enum RunInstErrorType {
	testType,
	unknown,
	execSystemSubmitFail,
	execSystemStatusFail,
	execSystemCancelFail,
	execSystemDeleteFail,
	instanceCannotBeCanceled,
	instanceCannotBeDeleted,
	genericErrorGeneratingCode,
	execSystemStateFail,
	progressDataNotAvailable;;
	/**
	 * Exact name match first, then a case-insensitive scan. If nothing matches, the original
	 * IllegalArgumentException is rethrown.
	 */
	public static RunInstErrorType fromString(String s) {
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
