/*
 * Carries a server-side failure as a checked exception that pairs its message with the HTTP status
 * to answer with, an error type, a list of detail strings and an optional remedy hint. Subclasses
 * fix the status and usually the remedy.
 */
package com.ralnoro.risk.modinv.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;

/**
 * Data class with details on errors happened on MIM server side
 * 
 *
 */
public class MimException extends Exception {
	private final MimErrorType errorType;
	private final List<String> details;
	private final HttpStatus httpStatus;
	/**
	 * Not final because the constructor taking status, type, message and details never assigns it,
	 * leaving getRemedy null for exceptions built that way.
	 */
	private String remedy;

	public MimException(HttpStatus httpStatus, MimErrorType errorType, String message, List<String> details) {
		super(message);
		this.errorType = errorType;
		this.details = details;
		this.httpStatus = httpStatus;
	}

	public MimException(HttpStatus httpStatus, MimErrorType errorType, String message, String remedy,
			List<String> details) {
		super(message);
		this.errorType = errorType;
		this.details = details;
		this.remedy = remedy;
		this.httpStatus = httpStatus;
	}

	/**
	 * Supplies a new empty details list so toString, which calls getDetails().size(), has a list
	 * to count.
	 */
	public MimException(HttpStatus httpStatus, MimErrorType errorType, String message, String remedy) {
		this(httpStatus, errorType, message, remedy, new ArrayList<String>());
	}

	public MimErrorType getErrorType() {
		return errorType;
	}

	public List<String> getDetails() {
		return details;
	}

	public HttpStatus getHttpStatus() {
		return httpStatus;
	}

	public String getRemedy() {
		return remedy;
	}

	@Override
	public String toString() {
		return "MimException [errorType=" + errorType + ", httpStatus=" + httpStatus + ", message=" + getMessage()
				+ ", details length=" + getDetails().size() + "]";
	}
}
