/*
 * Signals invalid client input with HTTP 400 status. The two constructors that take no remedy fill
 * it in from the shared message key that suggests changing the values and trying again. The third
 * constructor lets the caller supply its own remedy.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.modimp.util.Messages;

import java.util.List;

import org.springframework.http.HttpStatus;

/**
 * This class is used to represent bad request exceptions returned by the MIM Services.
 */
public class MimBadRequestException extends MimException {

	private static final long serialVersionUID = 8428664541722559761L;

	public MimBadRequestException(MimErrorType errorType, String message, List<String> details) {
		super(HttpStatus.BAD_REQUEST, errorType, message, getDefaultRemedy(), details);
	}

	/**
	 * With no details given, the parent constructor passes a new empty details list.
	 */
	public MimBadRequestException(MimErrorType errorType, String message) {
		super(HttpStatus.BAD_REQUEST, errorType, message, getDefaultRemedy());
	}
    
    public MimBadRequestException(MimErrorType errorType, String message, String remedy, List<String> details) {
        super(HttpStatus.BAD_REQUEST, errorType, message, remedy, details);
    }
 
	private static String getDefaultRemedy() {
		return Messages.getString("Common.Remedy.ChangeValuesAndTryAgain.txt");
	}

}
