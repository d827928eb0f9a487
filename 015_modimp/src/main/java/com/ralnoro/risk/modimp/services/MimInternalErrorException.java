package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.modimp.util.Messages;

import java.util.List;

import org.springframework.http.HttpStatus;

/**
 * Internal failure, always 500 with the contact-administrator remedy; callers may pass a more
 * specific error type.
 */
public class MimInternalErrorException extends MimException {

	private static final long serialVersionUID = 7459064769861591403L;

	public MimInternalErrorException(String message, List<String> details) {
		super(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.INTERNAL_ERROR, message, getDefaultRemedy(), details);
	}

	public MimInternalErrorException(String message) {
		super(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.INTERNAL_ERROR, message, getDefaultRemedy());
	}

	public MimInternalErrorException(MimErrorType errorType, String message) {
		super(HttpStatus.INTERNAL_SERVER_ERROR, errorType, message, getDefaultRemedy());
	}

	/** The failure with the exception that caused it. */
	public MimInternalErrorException(String message, Throwable cause) {
		this(message);
		initCause(cause);
	}

	/** The failure of the given type with the exception that caused it. */
	public MimInternalErrorException(MimErrorType errorType, String message, Throwable cause) {
		this(errorType, message);
		initCause(cause);
	}

	/** The failure of the given type, with details and the exception that caused it. */
	public MimInternalErrorException(MimErrorType errorType, String message, List<String> details, Throwable cause) {
		this(errorType, message, details);
		initCause(cause);
	}

	public MimInternalErrorException(MimErrorType errorType, String message, List<String> details) {
		super(HttpStatus.INTERNAL_SERVER_ERROR, errorType, message, getDefaultRemedy(), details);
	}

	private static String getDefaultRemedy() {
		return Messages.getString("Common.Remedy.ContactSystemAdministrator.txt");
	}

}
