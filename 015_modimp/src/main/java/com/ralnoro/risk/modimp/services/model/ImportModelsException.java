/*
 * Exception for the model-import service that always carries HTTP 403 FORBIDDEN along with an
 * error type, a message and a list of detail strings.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;

public class ImportModelsException extends MimException {
    private static final long serialVersionUID = 32118909131513897L;
    
    public ImportModelsException(MimErrorType errorType, String message, List<String> details) {
        super(HttpStatus.FORBIDDEN, errorType, message, details);
    }
    
    /**
     * The short form passes a new empty detail list, so callers of getters on the base class never
     * see null details.
     */
    public ImportModelsException(MimErrorType errorType, String message) {
        super(HttpStatus.FORBIDDEN, errorType, message, new ArrayList<String>());
    }
}
