package com.ralnoro.risk.common.rest.error;

public enum RiskErrorType implements RiskErrorTypeBase
{
    /** The reason for the exception is unknown. **/
    UNKNOWN_ERROR(0),

    /** The server application had an internal error. **/
    INTERNAL_ERROR(1),

    /** An external service had an error. **/
    EXTERNAL_SERVICE_ERROR(2),

    /**
     * A pre-condition was not met for the operation that was attempted.
     */
    PRECONDITION_FAILED(3),

    /**
     * Codes from 600 up cover problems in client input; 0 through 3 cover server and precondition
     * failures.
     */
    INVALID_ID(600),

    INVALID_SELECTION(601),

    INVALID_DATA(602);

    private final int code;

    RiskErrorType(int code)
    {
        this.code = code;
    }

    @Override
    public int getCode()
    {
        return this.code;
    }
}
