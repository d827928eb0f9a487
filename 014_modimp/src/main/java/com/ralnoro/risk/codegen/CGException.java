package com.ralnoro.risk.codegen;

/**
 * A failure while generating a model's code.
 */
public class CGException extends Exception {

    private static final long serialVersionUID = 1L;

    public CGException(String message) {
        super(message);
    }

    public CGException(String message, Throwable cause) {
        // Keeps the cause so that its trace shows with this failure.
        super(message, cause);
    }
}
