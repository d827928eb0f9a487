package com.ralnoro.risk.common.regrpt.xbrlval;

/**
 * Validation exception when there is a violation of business rules
 *
 */
public class ValidationBusinessException extends Exception {

	/**
	 * Default Version Id
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param errorMessage
	 */
	public ValidationBusinessException(String errorMessage) {
		// Carries only the message; no locale lookup is done here.
		super(errorMessage);
	}

	/**
	 * @param errorMessage
	 * @param throwable
	 */
	public ValidationBusinessException(String errorMessage, Throwable throwable) {
		super(errorMessage, throwable);
	}

	/**
	 * @param throwable
	 */
	public ValidationBusinessException(Throwable throwable) {
		super(throwable);
	}

}
