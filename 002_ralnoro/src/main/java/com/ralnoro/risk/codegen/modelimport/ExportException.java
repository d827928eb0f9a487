package com.ralnoro.risk.codegen.modelimport;

/**
 * A model could not be exported.
 */
public class ExportException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExportException(Throwable cause) {
        // With only a cause, the message becomes the cause's toString, or null when the cause is
        // null.
        super(cause);
    }
}
