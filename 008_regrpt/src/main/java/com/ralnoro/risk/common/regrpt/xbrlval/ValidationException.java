package com.ralnoro.risk.common.regrpt.xbrlval;

/**
 * Raised when a report cannot be validated or rendered: missing or bad files, settings or data.
 */
public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ValidationException(String errorMessage) {
		super(errorMessage);
	}

	public ValidationException(String errorMessage, Throwable throwable) {
		super(errorMessage, throwable);
	}

	/**
	 * Takes the cause's toString as its message, so the underlying error text stays visible.
	 */
	public ValidationException(Throwable throwable) {
		super(throwable);
	}
}
