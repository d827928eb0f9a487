/*
 * Reports a data-import failure to MimException with an HTTP status, an error type, a message, a
 * remedy and, optionally, detail lines. Missing pieces default to INTERNAL_SERVER_ERROR,
 * DATA_IMPORT_ERROR and the contact-the-administrator remedy text.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.modimp.util.Messages;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpStatus;

public class MimDataImportException extends MimException {

    private static final long serialVersionUID = 7885026148376959724L;

    public MimDataImportException(final String message, final List<String> details) {
       super(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.DATA_IMPORT_ERROR, message, getDefaultRemedy(), details);
    }

    public MimDataImportException(final String message) {
         super(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.DATA_IMPORT_ERROR, message, getDefaultRemedy());
    }
    
    public MimDataImportException(final HttpStatus status, final String message) {
       super(status, MimErrorType.DATA_IMPORT_ERROR, message, getDefaultRemedy());
    }
    
    public MimDataImportException(final MimErrorType errorType, final String message) {
       super(HttpStatus.INTERNAL_SERVER_ERROR, errorType, message, getDefaultRemedy());
    }
    
    /**
     * A null or empty remedy falls back to the default, so passing "" yields the
     * administrator-contact text instead of a blank remedy.
     */
    public MimDataImportException(final HttpStatus status, final MimErrorType errorType, final String message, final String remedy) {
       super(status, errorType, message, StringUtils.isNotEmpty(remedy) ? remedy : getDefaultRemedy());
    }
    
    public MimDataImportException(final HttpStatus status, final MimErrorType errorType, final String message) {
       // The cast to String selects the remedy overload rather than the List<String> details
       // overload, because a bare null would match both and not compile.
       this(status, errorType, message, (String) null);
    }

    /**
     * Detail lines always come with the default remedy; no constructor takes both a custom remedy
     * and details.
     */
    public MimDataImportException(final HttpStatus status, final MimErrorType errorType, final String message,
        final List<String> details) {
       super(status, errorType, message, getDefaultRemedy(), details);
    }

    public MimDataImportException(final HttpStatus status, final String message, final List<String> details) {
       this(status, MimErrorType.DATA_IMPORT_ERROR, message, details);
    }

    private static String getDefaultRemedy() {
       return Messages.getString("Common.Remedy.ContactSystemAdministrator.txt");
    }
}
