/*
 * Base unchecked exception for the service layer, carrying an HTTP status, an error type, an
 * optional remedy and a list of details. Subclasses fix the status and often the remedy. The
 * remedy-only constructor supplies an empty details list, so toString can call size on it.
 */
package com.ralnoro.risk.modimp.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;

public class MimException extends RuntimeException {

	private final MimErrorType errorType;
	private final List<String> details;
	private final HttpStatus httpStatus;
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

	public MimException(HttpStatus httpStatus, MimErrorType errorType, String message, String remedy) {
		this(httpStatus, errorType, message, remedy, new ArrayList<String>());
	}

	/**
	 * Wraps another exception under a new message, copying its type, details and status but not
	 * its remedy, so getRemedy returns null here.
	 */
	public MimException(MimException e, String errorMsg) {
		super(errorMsg, e);
		this.errorType = e.errorType;
		this.details = e.details;
		this.httpStatus = e.httpStatus;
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
		// Details are appended only when the list is non-empty; an empty list gives just type,
		// status and message.
		return "MimException [errorType=" + errorType + ", httpStatus=" + httpStatus + ", message=" + getMessage()
				+ (getDetails().size() > 0 ? ", details =" + getDetails() : "") + "]";
	}
}
