/*
 * Maps a denied action to HTTP 403 with the caller's error type, attaching a remedy from the
 * message bundle that asks the user to check permissions and retry.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.modimp.util.Messages;

import java.util.List;

import org.springframework.http.HttpStatus;

public class MimPermissionException extends MimException {

	private static final long serialVersionUID = -285538025137711563L;

	public MimPermissionException(MimErrorType errorType, String message, List<String> details) {
		super(HttpStatus.FORBIDDEN, errorType, message, getDefaultRemedy(), details);
	}

	public MimPermissionException(MimErrorType errorType, String message) {
		super(HttpStatus.FORBIDDEN, errorType, message, getDefaultRemedy());
	}

	/**
	 * Static because it runs inside the super(...) argument list, before the instance exists.
	 */
	private static String getDefaultRemedy() {
		return Messages.getString("Common.Remedy.CheckYourPermissionsAndTryAgain.txt");
	}

}
