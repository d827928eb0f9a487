/*
 * Reports a denied operation as a MimException with HTTP 403 Forbidden and a remedy, looked up by
 * message key once at class load, asking the user to check permissions and try again.
 */
package com.ralnoro.risk.modinv.services;

import com.ralnoro.risk.modinv.util.Messages;

import java.util.List;

import org.springframework.http.HttpStatus;

public class MimPermissionException extends MimException {

	private static final long serialVersionUID = -285538025137711563L;

	private static final String DEFAULT_REMEDY = Messages.getString("Common.Remedy.CheckYourPermissionsAndTryAgain.txt");

	public MimPermissionException(MimErrorType errorType, String message, List<String> details) {
		super(HttpStatus.FORBIDDEN, errorType, message, DEFAULT_REMEDY, details);
	}

	public MimPermissionException(MimErrorType errorType, String message) {
		super(HttpStatus.FORBIDDEN, errorType, message, DEFAULT_REMEDY);
	}
}
