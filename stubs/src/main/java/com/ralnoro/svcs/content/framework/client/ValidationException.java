// Stand-in for the platform's content framework client: the request is not valid for the object.
package com.ralnoro.svcs.content.framework.client;

public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
