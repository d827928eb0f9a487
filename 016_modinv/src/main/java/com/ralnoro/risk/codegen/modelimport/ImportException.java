package com.ralnoro.risk.codegen.modelimport;

/**
 * A model folder that could not be read or stored; its message is the message of its cause.
 */
public class ImportException extends Exception {

    private static final long serialVersionUID = 1L;

    public ImportException(Throwable cause) {
        // The cause must not be null; its message becomes this exception's message.
        super(cause.getMessage(), cause);
    }
}
