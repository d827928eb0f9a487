/*
 * Maps an invalid-state failure to HTTP 400 with a caller-chosen error type and an optional
 * remedy.
 */
package com.ralnoro.risk.modimp.services;

import org.springframework.http.HttpStatus;

public class MimInvalidStateException extends MimException {

	public MimInvalidStateException(MimErrorType errorType, String message) {
		// The cast selects the remedy overload; a bare null would match both four-argument
		// constructors.
		super(HttpStatus.BAD_REQUEST, errorType, message, (String) null);
	}

	public MimInvalidStateException(MimErrorType errorType, String message, String remedy) {
		super(HttpStatus.BAD_REQUEST, errorType, message, remedy);
	}

}
