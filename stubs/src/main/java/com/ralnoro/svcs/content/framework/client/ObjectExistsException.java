// Stand-in for the platform's content framework client: an object of that name already stands there.
package com.ralnoro.svcs.content.framework.client;

public class ObjectExistsException extends Exception {

    private static final long serialVersionUID = 1L;

    public ObjectExistsException(String message) {
        super(message);
    }
}
