/*
 * Records one code generation failure: its type, a message read from that type's resource text, an
 * optional extra message and exception, and a list of nested errors that lets several failures sit
 * under one entry.
 */
package com.ralnoro.risk.modimp.codegen;

import java.util.ArrayList;
import java.util.List;

public class CodeGenError {

    public CodeGenError(CodeGenErrorType errorType, Exception ex, Object[] args) {
        this.errorType = errorType;
        if (null != errorType) {
            this.message = errorType.getErrorMessage(args);
        }
        this.exception = ex;
    }
    /**
     * With a type, msg is kept as the secondary message beside the type's own text; with a null
     * type, msg becomes the main message and the secondary one is cleared.
     */
    public CodeGenError(CodeGenErrorType errorType, Exception ex, String msg) {
        this.errorType = errorType;
        this.secondaryMessage = msg;
        if (null != errorType) {
            this.message = errorType.getErrorMessage();
        } else {
            this.message = msg;
            this.secondaryMessage = null;
        }
        this.exception = ex;
    }

    public CodeGenError(CodeGenErrorType errorType, Exception ex) {
        // The cast picks the String constructor, since a bare null would fit both this one and the
        // Object[] one.
        this(errorType, ex, (String) null);
    }

    public CodeGenError(CodeGenErrorType errorType) {
        this.errorType = errorType;
        if (null != errorType) {
            this.message = errorType.getErrorMessage();
        }
    }
    CodeGenErrorType errorType;
    String message;
    String secondaryMessage;
    Exception exception;
    /**
     * Starts empty; setCauses replaces the list itself, so later changes to the caller's list show
     * here.
     */
    List<CodeGenError> causes = new ArrayList<CodeGenError>();

    public CodeGenErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(CodeGenErrorType errorType) {
        this.errorType = errorType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSecondaryMessage() {
        return secondaryMessage;
    }

    public void setSecondaryMessage(String secondaryMessage) {
        this.secondaryMessage = secondaryMessage;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public List<CodeGenError> getCauses() {
        return causes;
    }

    public void setCauses(List<CodeGenError> causes) {
        this.causes = causes;
    }
}
