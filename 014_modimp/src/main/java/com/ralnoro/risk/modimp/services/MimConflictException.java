/*
 * Signals a conflict with HTTP 409 status. Unless a remedy is passed in, the constructors use the
 * same default remedy message as bad requests.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.modimp.util.Messages;

import java.util.List;

import org.springframework.http.HttpStatus;

/**
 * This is an exception class for 409 HTTP Status code in MIM services
 *
 */
public class MimConflictException extends MimException {

	public MimConflictException(MimErrorType errorType, String message, List<String> details) {
		super(HttpStatus.CONFLICT, errorType, message, getDefaultRemedy(), details);
	}

	public MimConflictException(MimErrorType errorType, String message) {
		super(HttpStatus.CONFLICT, errorType, message, getDefaultRemedy());
	}
	
	/**
	 * With a custom remedy but no details, the parent constructor passes an empty details list.
	 */
	public MimConflictException(MimErrorType errorType, String message, String remedy) {
		super(HttpStatus.CONFLICT, errorType, message, remedy);
	}

	private static String getDefaultRemedy() {
		return Messages.getString("Common.Remedy.ChangeValuesAndTryAgain.txt");
	}

}
