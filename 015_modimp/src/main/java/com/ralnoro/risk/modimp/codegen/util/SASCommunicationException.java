package com.ralnoro.risk.modimp.codegen.util;

/**
 * Exception indicating communication problems with SAS.
 */
public class SASCommunicationException extends RuntimeException {

	private static final long serialVersionUID = -8685264516743303043L;

	/**
	 * Constructor.
	 *
	 * @param cause the Throwable cause
	 */
	public SASCommunicationException(Throwable cause) {
		// Unchecked, so SAS connection failures can pass up through callers without being
		// declared.
		super(cause);
	}


}
