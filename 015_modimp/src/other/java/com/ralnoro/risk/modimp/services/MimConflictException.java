/*
 * Signals an HTTP 409 Conflict error: both constructors fix the status and attach the same remedy
 * text, looked up by key through Messages, alongside the caller's error type and message.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.modimp.util.Messages;

import java.util.List;

import org.springframework.http.HttpStatus;

@SuppressWarnings("serial")
public class MimConflictException extends MimException {

    /**
     * The details list is handed unchanged to the superclass.
     */
    public MimConflictException(MimErrorType errorType, String message, List<String> details) {
        super(HttpStatus.CONFLICT, errorType, message, getDefaultRemedy(), details);
    }

    public MimConflictException(MimErrorType errorType, String message) {
        super(HttpStatus.CONFLICT, errorType, message, getDefaultRemedy());
    }

    /**
     * Static because it is called inside the super(...) arguments, before the instance exists.
     */
    private static String getDefaultRemedy() {
        return Messages.getString("Common.Remedy.ChangeValuesAndTryAgain.txt");
    }
}
