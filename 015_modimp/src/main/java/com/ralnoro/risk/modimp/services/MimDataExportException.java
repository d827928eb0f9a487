/*
 * Reports a data-export failure to MimException with an HTTP status, an error type, a message, a
 * remedy and, optionally, a list of detail lines. The shorter constructors fill in what the caller
 * leaves out. The status defaults to INTERNAL_SERVER_ERROR, the type defaults to
 * DATA_EXPORT_ERROR, and the remedy defaults to a message text that tells the user to contact the
 * system administrator.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.modimp.util.Messages;

import java.util.List;

import org.springframework.http.HttpStatus;

public class MimDataExportException extends MimException {

    private static final long serialVersionUID = -7641021326735527428L;


    /**
     * Only this constructor and the next accept a remedy from the caller; every other constructor
     * uses the default remedy.
     */
    public MimDataExportException(final HttpStatus httpStatus, final MimErrorType errorType, final String message, final String remedy) {
       super(httpStatus, errorType, message, remedy);
    }
    
    public MimDataExportException(final HttpStatus httpStatus, final MimErrorType errorType, final String message, final String remedy,
       final List<String> details ) {
          super(httpStatus, errorType, message, remedy, details);
    }
    
    public MimDataExportException(final String message, final List<String> details) {
       super(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.DATA_EXPORT_ERROR, message, getDefaultRemedy(), details);
    }
    
    public MimDataExportException(final HttpStatus status, final String message) {
         super(status, MimErrorType.DATA_EXPORT_ERROR, message, getDefaultRemedy());
    }

    public MimDataExportException(final String message) {
       super(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.DATA_EXPORT_ERROR,  message, getDefaultRemedy());
    }
    
    public MimDataExportException( final MimErrorType errorType, final String message) {
       super(HttpStatus.INTERNAL_SERVER_ERROR, errorType, message, getDefaultRemedy());
    }
    
    public MimDataExportException(final HttpStatus status, final MimErrorType errorType, final String message) {
       super(status, errorType, message, getDefaultRemedy());
    }

    public MimDataExportException(final HttpStatus status, final String message, final List<String> details) {
       super(status, MimErrorType.DATA_EXPORT_ERROR, message, getDefaultRemedy(), details);
    }

    /**
     * Reads the remedy text from Messages by key each time an exception is built. It must be
     * static because it is called inside the super(...) arguments, where instance methods cannot
     * yet be used.
     */
    private static String getDefaultRemedy() {
       return Messages.getString("Common.Remedy.ContactSystemAdministrator.txt");
    }
}
