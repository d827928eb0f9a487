/*
 * Carries a keyed message and its cause together with a list of error strings, which getErrors
 * hands back exactly as the constructor received it.
 */
package com.ralnoro.stress.exception;

import java.util.List;

public class StressLoadModelGroupResultsException extends StressException {
    private static final long serialVersionUID = 6661142546297503852L;
    private List<String> errors;

    public StressLoadModelGroupResultsException(Exception cause, String msgkey, List<String> errors) {
        super(msgkey, cause);
        this.errors = errors;
    }

    public List<String> getErrors() {
        return errors;
    }

}
