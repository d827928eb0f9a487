package com.ralnoro.risk.workgroups.core.exceptions;

/**
 * A failure of a work group operation; its message is what the client is told.
 */
public class RiskWorkGroupException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The cause may be any Exception, runtime ones included, but never an Error.
     */
    public RiskWorkGroupException(String message, Exception cause) {
        super(message, cause);
    }
}
