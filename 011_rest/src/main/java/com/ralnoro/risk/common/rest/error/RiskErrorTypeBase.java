package com.ralnoro.risk.common.rest.error;

/**
 * Interface for error type enums, such as {@link RiskErrorType}.
 */
public interface RiskErrorTypeBase
{
    /**
     * Numeric code sent to the client in the Error body.
     */
    public int getCode();
}
