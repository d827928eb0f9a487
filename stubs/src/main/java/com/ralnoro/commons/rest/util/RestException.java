// Stand-in for the platform's REST exception: carries the Error body that a controller answers with.
package com.ralnoro.commons.rest.util;

import java.util.List;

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

    public RestException(int httpStatusCode, int errorCode, String message, List<String> details) {
        this(new Error(httpStatusCode, errorCode, message, details, null, null));
    }

    public Error getError() {
        return error;
    }
}
