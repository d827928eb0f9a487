/*
 * Signals a failure in an outside service as an HTTP 500 error of type EXTERNAL_SERVICE_ERROR,
 * always with a remedy from the message bundle that points the user to the system administrator.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.modimp.util.Messages;

import java.util.List;

import org.springframework.http.HttpStatus;

public class MimExternalServiceException extends MimException {

	private static final long serialVersionUID = -8362012582853172486L;

	public MimExternalServiceException(String message) {
		super(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.EXTERNAL_SERVICE_ERROR, message, getDefaultRemedy());
	}

	public MimExternalServiceException(String message, List<String> details) {
		super(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.EXTERNAL_SERVICE_ERROR, message, getDefaultRemedy(),
				details);
	}

	/**
	 * Static because it is called inside the super(...) argument list, before the instance exists;
	 * the bundle is read on every construction.
	 */
	private static String getDefaultRemedy() {
		return Messages.getString("Common.Remedy.ContactSystemAdministrator.txt");
	}

}
