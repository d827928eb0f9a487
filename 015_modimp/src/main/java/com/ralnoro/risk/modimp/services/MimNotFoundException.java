/*
 * Maps a missing resource to HTTP 404 with the caller's error type and no remedy, with or without
 * a details list.
 */
package com.ralnoro.risk.modimp.services;

import java.util.List;

import org.springframework.http.HttpStatus;

public class MimNotFoundException extends MimException {

	private static final long serialVersionUID = 8428664541722559761L;

	/**
	 * Typed as String, so the four-argument super call resolves to the remedy overload rather than
	 * the details one.
	 */
	private static final String DEFAULT_REMEDY = null;

	public MimNotFoundException(MimErrorType errorType, String message, List<String> details) {
		super(HttpStatus.NOT_FOUND, errorType, message, DEFAULT_REMEDY, details);
	}

	public MimNotFoundException(MimErrorType errorType, String message) {
		super(HttpStatus.NOT_FOUND, errorType, message, DEFAULT_REMEDY);
	}
	
}
