/*
 * Reports model import failures as a MimException fixed to HTTP 403 Forbidden, with no remedy text
 * set.
 */
package com.ralnoro.risk.modinv.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;

public class ImportModelsException extends MimException {
	private static final long serialVersionUID = 32118909131513897L;

	public ImportModelsException(MimErrorType errorType, String message, List<String> details) {
		super(HttpStatus.FORBIDDEN, errorType, message, details);
	}

	public ImportModelsException(MimErrorType errorType, String message) {
		// Passes a fresh empty list so getDetails and toString see zero details instead of null.
		super(HttpStatus.FORBIDDEN, errorType, message, new ArrayList<String>());
	}
}
