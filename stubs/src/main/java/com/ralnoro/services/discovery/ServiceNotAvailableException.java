// Stand-in for the platform's service discovery: the service asked for is not available.
package com.ralnoro.services.discovery;

public class ServiceNotAvailableException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceNotAvailableException(String message) {
        super(message);
    }
}
