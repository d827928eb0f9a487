/*
 * Unchecked exception carrying everything ErrorHelper needs for a client error body: HTTP status,
 * error type (whose code is sent), message, detail strings and remedy. An extra internal cause is
 * kept apart from the standard Throwable cause and is set only through its setter. Subclasses fix
 * the status, error type or default remedy and pass the rest up.
 */
package com.ralnoro.risk.common.rest.error;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;

public class RiskException extends RuntimeException
{
    private final RiskErrorTypeBase errorType;
    private final List<String> details;
    private final HttpStatus httpStatus;
    private String remedy;
    private Throwable internalCause;

    /**
     * Leaves remedy null; details may be null, which clearDetails and toString tolerate.
     */
    public RiskException(HttpStatus httpStatus, RiskErrorTypeBase errorType, String message, List<String> details)
    {
        super(message);
        this.errorType = errorType;
        this.details = details;
        this.httpStatus = httpStatus;
    }

    public RiskException(HttpStatus httpStatus, RiskErrorTypeBase errorType, String message, String remedy, List<String> details)
    {
        super(message);
        this.errorType = errorType;
        this.details = details;
        this.remedy = remedy;
        this.httpStatus = httpStatus;
    }

    /**
     * Supplies a fresh empty ArrayList so getDetails is non-null and clearDetails can empty it.
     */
    public RiskException(HttpStatus httpStatus, RiskErrorTypeBase errorType, String message, String remedy)
    {
        this(httpStatus, errorType, message, remedy, new ArrayList<String>());
    }

    /**
     * Wraps another RiskException as the Throwable cause under a new message; the details list is
     * shared, not copied, so clearing one clears both, and internalCause is not carried over.
     */
    public RiskException(RiskException exception, String message)
    {
        super(message, exception);
        this.errorType = exception.errorType;
        this.details = exception.details;
        this.httpStatus = exception.httpStatus;
        this.remedy = exception.remedy;
    }

    public RiskErrorTypeBase getErrorType()
    {
        return errorType;
    }

    public List<String> getDetails()
    {
        return details;
    }

    public void clearDetails()
    {
        if (this.details != null)
        {
            this.details.clear();
        }
    }

    public HttpStatus getHttpStatus()
    {
        return httpStatus;
    }

    public String getRemedy()
    {
        return remedy;
    }

    public Throwable getInternalCause()
    {
        return this.internalCause;
    }

    public void setInternalCause(Throwable internalCause)
    {
        this.internalCause = internalCause;
    }

    @Override
    public String toString()
    {
        return "MimException [errorType=" + errorType + ", httpStatus=" + httpStatus + ", message=" + getMessage() + ((this.details != null && this.details.size() > 0) ? (", details =" + getDetails()) : "") + "]";
    }
}
