// Stand-in for the platform's REST exception: carries the Error body that a controller answers with.
package com.ralnoro.commons.rest.util;

public class RestException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final Error error;

    public RestException(Error error) {
        super(error != null ? error.getMessage() : null);
        this.error = error;
    }

    public RestException(Error error, Throwable cause) {
        super(error != null ? error.getMessage() : null, cause);
        this.error = error;
    }

    public RestException(int httpStatusCode, int errorCode, String message, Throwable cause) {
        this(new Error(httpStatusCode, errorCode, message), cause);
    }

    public Error getError() {
        return error;
    }
}
