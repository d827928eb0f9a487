/*
 * Reports invalid client input as a MimException with HTTP 400 Bad Request, always paired with a
 * remedy string, looked up by message key, that asks the user to change values and try again.
 */
package com.ralnoro.risk.modinv.services;

import com.ralnoro.risk.modinv.util.Messages;

import java.util.List;

import org.springframework.http.HttpStatus;

public class MimBadRequestException extends MimException {

	private static final long serialVersionUID = 8428664541722559761L;

	/**
	 * Read once when the class loads, so every instance shares the same remedy text.
	 */
	private static final String DEFAULT_REMEDY = Messages.getString("Common.Remedy.ChangeValuesAndTryAgain.txt");

	public MimBadRequestException(MimErrorType errorType, String message, List<String> details) {
		super(HttpStatus.BAD_REQUEST, errorType, message, DEFAULT_REMEDY, details);
	}

	public MimBadRequestException(MimErrorType errorType, String message) {
		super(HttpStatus.BAD_REQUEST, errorType, message, DEFAULT_REMEDY);
	}
}
