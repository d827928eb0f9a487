/*
 * Planning StressException built from a message key and varargs parameters, with no remediation or
 * cause.
 */
package com.ralnoro.stress.exception;

public class StressPlanningException extends StressException {

    private static final long serialVersionUID = 5925639854530830097L;

	public StressPlanningException(String messageKey, Object... messageParams) {
		super(messageKey, messageParams, null, null, null);
	}
}
