// Stand-in for the platform's metadata client: a failure reading metadata.
package com.ralnoro.metadata.remote;

public class MdException extends Exception {

    private static final long serialVersionUID = 1L;

    public MdException(String message) {
        super(message);
    }
}
