/*
 * Turns exceptions thrown by controller handlers into Error response bodies, logging each one
 * first. Spring picks the handler whose declared exception type most closely matches the thrown
 * exception. The Exception.class handler therefore receives only exceptions that the three
 * narrower handlers do not match. A MimException is passed straight to RestUtils. For other
 * exceptions, an Error is built here with an HTTP status, a MimErrorType code, a message and empty
 * links.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@ControllerAdvice
class GlobalControllerExceptionHandler {

    private static final Logger logger = Logger.getLogger(GlobalControllerExceptionHandler.class);

    /**
     * Handles every MimException, not only permission ones. The exception itself is passed to
     * RestUtils, so its status and content come from the exception rather than from this class.
     */
    @ExceptionHandler(value = MimException.class)
    @ResponseBody
    public ResponseEntity<Error> handleMimPermissionException(MimException e, HttpServletRequest request) {
        String message;
        if (isDetailsString(e)) {
            message = String.format("Caught %s exception: %s, %s", e.getClass().getSimpleName(), e.getMessage(),
                    e.getDetails());
        } else {
            message = String.format("Caught %s exception: %s", e.getClass().getSimpleName(), e.getMessage());
        }
        logger.error(message);
        return RestUtils.createErrorResponseEntity(e, request);
    }

    /**
     * Details are appended to the log line only when the list is non-empty, its first entry is
     * non-null and that entry does not start with "{". For example, ["disk full"] is logged, while
     * a JSON-looking ["{\"k\":1}"] or an empty list is left out. Only the first entry is checked.
     */
    private static boolean isDetailsString(MimException e) {
        return !CollectionUtils.isEmpty(e.getDetails())
                && e.getDetails().get(0) != null
                && !(e.getDetails().get(0).startsWith("{"));
    }

    @ExceptionHandler(value = DataIntegrityViolationException.class)
    @ResponseStatus(HttpStatus.CONFLICT)
    @ResponseBody
    public ResponseEntity<Error> handleDataIntegrityViolation(DataIntegrityViolationException e,
            HttpServletRequest request) {
        logger.error("Caught data integrity violation exception", e);
        // The client gets the generic internal-error text from Messages, not the exception
        // message. The full exception goes only to the log.
        Error error = createInternalError(HttpStatus.CONFLICT, MimErrorType.UNKNOWN_EROR);
        return RestUtils.createErrorResponseEntity(error, request);
    }

    @ExceptionHandler(value = MissingServletRequestParameterException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public ResponseEntity<Error> handleMissingArgumentExceptions(Exception e, HttpServletRequest request) {
        logger.error("Caught missing argument exception", e);
        // Unlike the internal errors, this passes the exception's own message to the client. That
        // message names the missing request parameter.
        Error error = createError(HttpStatus.BAD_REQUEST, MimErrorType.MISSING_ARGUMENT, e.getMessage());
        return RestUtils.createErrorResponseEntity(error, request);
    }

    @ExceptionHandler(value = Exception.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public ResponseEntity<Error> handleOtherExceptions(Exception e, HttpServletRequest request) {
        logger.error("Caught unchecked exception", e);
        Error error = createInternalError(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.UNKNOWN_EROR);
        return RestUtils.createErrorResponseEntity(error, request);
    }

    private static Error createInternalError(final HttpStatus httpStatus, MimErrorType errorType) {
        return createError(httpStatus, errorType, Messages.getString("Common.Error.InternalError.txt"));
    }

    /**
     * The Error is given the numeric HTTP status, the error type's code, the message, two nulls
     * and an empty Links object.
     */
    private static Error createError(final HttpStatus httpStatus, MimErrorType errorType, String message) {
        final Links links = new Links();
        Error error = new Error(httpStatus.value(), errorType.getCode(), message, null, null, links);
        return error;
    }

}
