/*
 * Reports a missing entity as a MimException with HTTP 404 Not Found.
 */
package com.ralnoro.risk.modinv.services;

import java.util.List;

import org.springframework.http.HttpStatus;

public class MimNotFoundException extends MimException {

	private static final long serialVersionUID = 8428664541722559761L;

	/**
	 * Null, so getRemedy returns null for every not-found error; only the message and details
	 * describe it.
	 */
	private static final String DEFAULT_REMEDY = null;

	public MimNotFoundException(MimErrorType errorType, String message, List<String> details) {
		super(HttpStatus.NOT_FOUND, errorType, message, DEFAULT_REMEDY, details);
	}

	public MimNotFoundException(MimErrorType errorType, String message) {
		super(HttpStatus.NOT_FOUND, errorType, message, DEFAULT_REMEDY);
	}
}
