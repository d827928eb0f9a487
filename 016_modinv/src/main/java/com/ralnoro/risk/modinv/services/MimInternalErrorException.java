/*
 * Reports server faults as a MimException with HTTP 500, defaulting the error type to
 * INTERNAL_ERROR unless a caller passes another, and always adding the remedy found under the
 * contact-the-administrator message key.
 */
package com.ralnoro.risk.modinv.services;

import com.ralnoro.risk.modinv.util.Messages;

import java.util.List;

import org.springframework.http.HttpStatus;

public class MimInternalErrorException extends MimException {

	private static final long serialVersionUID = 7459064769861591403L;

	private static final String DEFAULT_REMEDY = Messages.getString("Common.Remedy.ContactSystemAdministrator.txt");

	public MimInternalErrorException(String message, List<String> details) {
		super(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.INTERNAL_ERROR, message, DEFAULT_REMEDY, details);
	}

	public MimInternalErrorException(String message) {
		super(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.INTERNAL_ERROR, message, DEFAULT_REMEDY);
	}

	/**
	 * Keeps status 500 while letting callers report a more specific type, such as
	 * EXTERNAL_SERVICE_ERROR.
	 */
	public MimInternalErrorException(MimErrorType errorType, String message) {
		super(HttpStatus.INTERNAL_SERVER_ERROR, errorType, message, DEFAULT_REMEDY);
	}
}
