/*
 * Turns a RiskException into the REST Error body and wraps that body in a Spring ResponseEntity.
 * createError copies the status code, error-type code, message, details and remedy, and attaches
 * an empty Links set. The response overloads add the error content-type header derived from the
 * request and reuse the Error's own status code as the HTTP status.
 */
package com.ralnoro.risk.common.rest.error;

import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.spring.ErrorResponseFactory;
import com.ralnoro.commons.rest.util.Error;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class ErrorHelper
{
    public static Error createError(RiskException e)
    {
        Links links = new Links();
        List<String> details = e.getDetails();

        Error error =
            new Error(e.getHttpStatus().value(), e.getErrorType().getCode(), e.getMessage(), details, e.getRemedy(), links);

        return error;
    }

    public static ResponseEntity<Error> createErrorResponseEntity(RiskException e, HttpServletRequest request)
    {
        Error error = createError(e);
        return createErrorResponseEntity(error, request);
    }

    public static ResponseEntity<Error> createErrorResponseEntity(Error error, HttpServletRequest request)
    {
        return new ResponseEntity<Error>(error, ErrorResponseFactory.errorContentTypeHeader(request, null), HttpStatus.valueOf(error.getHttpStatusCode()));
    }
}
