package com.ralnoro.risk.modimp.rest;

/**
 * Exception for the specific situation of when a URI exposed id has not been properly formatted.
 */
public class IdFormatException extends RuntimeException {
    private static final long serialVersionUID = 1107603346894844387L;

    /**
     * The unformatted id as it was received, kept for building the error response.
     */
    private final String id;

    public IdFormatException(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
