/*
 * Exception raised when a call to another REST service fails; both constructors report HTTP 500
 * with the external-service error type and the same looked-up remedy text.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.modinv.services.MimErrorType;
import com.ralnoro.risk.modinv.services.MimException;
import com.ralnoro.risk.modinv.util.Messages;

import java.util.List;

import org.springframework.http.HttpStatus;

/** A {@link MimException} specifically for when internally-called REST APIs fail. */
public class MimExternalServiceException extends MimException {
	private static final long serialVersionUID = -8362012582853172486L;
	
	private static final String DEFAULT_REMEDY = Messages.getString("Common.Remedy.ContactSystemAdministrator.txt"); //$NON-NLS-1$

    public MimExternalServiceException(String message) {
        super(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.EXTERNAL_SERVICE_ERROR, message, DEFAULT_REMEDY);
    }

    /**
     * The details list is passed through, for example the authentication-failure text added when
     * an inventory response turns out to be a logon page.
     */
    public MimExternalServiceException(String message, List<String> details) {
        super(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.EXTERNAL_SERVICE_ERROR, message, DEFAULT_REMEDY, details);
    }

}
