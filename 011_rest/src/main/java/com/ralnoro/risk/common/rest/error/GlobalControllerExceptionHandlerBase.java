package com.ralnoro.risk.common.rest.error;

import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.risk.common.rest.messages.Messages;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Base for the controller exception handlers. It converts exceptions into Error responses and
 * keeps database details out of the body.
 */
public class GlobalControllerExceptionHandlerBase
{
    private static final Logger logger = Logger.getLogger(GlobalControllerExceptionHandlerBase.class);

    // The original exception last handled by this exception handler. Its details (for example
    // JDBC and constraint failures) must not be presented to the client.

    protected static Throwable internalExceptionCause = null;

    /**
     * Pairs the given status and type with the generic internal-error text rather than the
     * exception's own message.
     */
    protected static Error createInternalError(HttpStatus httpStatus, RiskErrorTypeBase errorType, List<String> details)
    {
        return createError(httpStatus, errorType, Messages.getString("Common.Error.InternalError.txt"), details);
    }

    /**
     * Create an invalid data error response if the exception cause is an encoding violation.
     * Otherwise, return a generic internal error response to the client.
     */
    @ExceptionHandler(DataIntegrityViolationException.class)
    @ResponseStatus(HttpStatus.CONFLICT)
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleDataIntegrityViolation(DataIntegrityViolationException e, HttpServletRequest request)
    {
        // The SQL error itself is not sent back to the client.

        logger.error("Caught data integrity violation exception", e);

        // Keep the original exception; it must not be pushed back to the client.
        internalExceptionCause = e;

        Error error = null;

        // Only an encoding violation is reported as a client error; every other integrity failure
        // gets the generic internal message, so no SQL text reaches the response.
        if (isInvalidEncoding(e))
            error = createError(HttpStatus.BAD_REQUEST, RiskErrorType.INVALID_DATA, Messages.getString("GlobalControllerExceptionHandlerBase.TextContainsInvalidCharacters.txt"), null);
        else
            error = createInternalError(HttpStatus.CONFLICT, RiskErrorType.UNKNOWN_ERROR, /* details= */null);

        return ErrorHelper.createErrorResponseEntity(error, request);
    }

    /**
     * Only a PSQLException cause with SQL state 22021 counts; any other cause, or none, yields
     * false.
     */
    private static boolean isInvalidEncoding(Exception exception)
    {
        Throwable exceptionCause = exception.getCause();

        // Check for SQL exception of type org.postgresql.util.PSQLException with SQL state code
        // 22021, which corresponds to an encoding violation. The class is checked by name at
        // runtime.
        return (exceptionCause instanceof java.sql.SQLException) &&
            exceptionCause.getClass().getName().startsWith("org.postgresql.util.PSQLException") &&
            "22021".equals(((java.sql.SQLException) exceptionCause).getSQLState());
    }

    protected static Error createError(HttpStatus httpStatus, RiskErrorTypeBase errorType, String message, List<String> details)
    {
        Links links = new Links();
        Error error = new Error(httpStatus.value(), errorType.getCode(), message, details, /* remedy= */null, links);

        return error;
    }

    protected static Error createError(HttpStatus httpStatus, RiskErrorTypeBase errorType, String message, List<String> details, String remedy)
    {
        Links links = new Links();
        Error error = new Error(httpStatus.value(), errorType.getCode(), message, details, remedy, links);

        return error;
    }
}
