package com.ralnoro.risk.workgroups.core.exceptions;

/**
 * The user's session (its user context) was closed before the work group request was served.
 */
public class UserSessionIsClosedException extends RiskWorkGroupException {

    private static final long serialVersionUID = 1L;

    /**
     * A catch of RiskWorkGroupException also catches this one, so catch this type first wherever a
     * closed session needs its own handling.
     */
    public UserSessionIsClosedException(String message, Exception cause) {
        super(message, cause);
    }
}
