/*
 * Global Spring exception handling that turns an exception thrown by a controller into an Error
 * body with a matching HTTP status. A RestException carries a ready-made Error. The other handlers
 * either unwrap a RestException or AccessDeniedException cause, or build a new Error and route it
 * back through handleRestException, or fall through to handleException for a generic 500. Spring
 * picks the handler whose declared exception type is closest to the thrown one, so Exception.class
 * only catches what no other handler covers. Headers come from ErrorResponseFactory for the
 * current request.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.spring.ErrorResponseFactory;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.nls.I18NResolver;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.RestClientException;

@ControllerAdvice
public class ControllerExceptionHandler {

    private static final Log log = LogFactory.getLog(ControllerExceptionHandler.class);

    @ExceptionHandler(RestException.class)
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleRestException(
    	RestException e,
    	HttpServletRequest request) {
        com.ralnoro.commons.rest.util.Error error = e.getError();
        MultiValueMap<String,String> headers = ErrorResponseFactory.errorContentTypeHeader(request, null);
        // The HTTP status is taken from the Error itself, so a controller that chose 404 or 411
        // gets exactly that. HttpStatus.valueOf throws IllegalArgumentException for a code it does
        // not know.
        return new ResponseEntity<>(error, headers, HttpStatus.valueOf(error.getHttpStatusCode()));
    }

    @ExceptionHandler(RestClientException.class)
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleRestClientException(
    	RestClientException e,
    	HttpServletRequest request) {
    	// check whether error was generated via RestException (ex: validation error)
    	Throwable cause = e.getCause();
    	// A RestException wrapped inside the client exception keeps its own status and details
    	// instead of becoming a 400.
    	if (cause instanceof RestException) {
    		return handleRestException((RestException)cause, request);
    	}

    	// create generic client exception
        com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(
        		HttpStatus.BAD_REQUEST.value(), 0, e.getLocalizedMessage());
        // Any other client failure becomes a 400 with the exception's localized message.
        return new ResponseEntity<>(error, ErrorResponseFactory.errorContentTypeHeader(request, null),
        		HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(AccessDeniedException.class)
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleRoleBasedSecurityException(
    		AccessDeniedException e,
    		HttpServletRequest request) {
		
    	// The message comes from the exception itself, while the remediation is localized with the
    	// session locale.
    	Locale locale = getLocale();
        com.ralnoro.commons.rest.util.Error error =
        		new com.ralnoro.commons.rest.util.Error(
        				HttpStatus.FORBIDDEN.value(), 
        				0, 
        				e.getMessage(),
                        null,
                        I18NResolver.getText("rest.role.based.security.failure.remediation.txt", locale),
                        null);
    	return new ResponseEntity<>(error, ErrorResponseFactory.errorContentTypeHeader(request, null),
        		HttpStatus.valueOf(error.getHttpStatusCode()));
    }
            
    @ExceptionHandler(StressValidationException.class)
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleStressValidationException(
    		StressValidationException e,
    		HttpServletRequest request) {
    	// Checks run in a fixed order. An access-denied cause gives 403 through the security
    	// handler, and a RestException cause keeps its own error. A message key marks a user
    	// error, answered with 403. Anything else is treated as a server error with 500.
    	Throwable cause = e.getCause();
    	if (cause instanceof AccessDeniedException) // security failure
    		return handleRoleBasedSecurityException((AccessDeniedException)cause, request);
    	if (cause instanceof RestException) // client error
    		return handleRestException((RestException)cause, request);    	
    	if (e.getMessageKey() != null) { // user error
            log.error(e);
            Locale locale = getLocale();
            // Unlike handleStressException, the localized validation errors are included in the
            // Error.
            Error error = new Error(HttpStatus.FORBIDDEN.value(), 0, e.getMessage(locale), e.getValidationErrors(locale), e.getRemediation(locale), null);
            return handleRestException(new RestException(error),request);
    	}
    	else // server error
    		return handleException(e, request);
    }

    @ExceptionHandler(StressException.class)
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleStressException(
    		StressException e,
    		HttpServletRequest request) {
    	Throwable cause = e.getCause();
    	if (cause instanceof AccessDeniedException) // security failure
    		return handleRoleBasedSecurityException((AccessDeniedException)cause, request);
    	if (cause instanceof RestException) // client error
    		return handleRestException((RestException)cause, request);    	
    	if (e.getMessageKey() != null) { // user error
            log.error(e);
            Locale locale = getLocale();
            // Same order as the validation handler, but this user error carries no validation
            // errors.
            Error error = new Error(HttpStatus.FORBIDDEN.value(), 0, e.getMessage(locale), null, e.getRemediation(locale), null);
            return handleRestException(new RestException(error),request);
    	}
    	else // server error
    		return handleException(e, request);
    }
    
    @ExceptionHandler(Exception.class)
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleException(
    	Exception e,
    	HttpServletRequest request) {
        // Logs the full request URL and query so the failing call can be identified, then answers
        // with the generic localized 500 error.
        log.error("Generic exception handling for request: "+getRequestString(request), e);
        com.ralnoro.commons.rest.util.Error error = getDefaultServerError(getLocale());
        MultiValueMap<String,String> headers = ErrorResponseFactory.errorContentTypeHeader(request, null);
        return new ResponseEntity<>(error, headers, HttpStatus.valueOf(error.getHttpStatusCode()));
    }
    
	private Error getDefaultServerError(Locale locale)
	{
		Error error = new Error(
				HttpStatus.INTERNAL_SERVER_ERROR.value(), 
				0, 
				I18NResolver.getText("rest.message.generic.exception.txt", locale),
                null,
                I18NResolver.getText("rest.remediation.generic.exception.txt", locale),
                null);
		return error;
	}
    
    /**
     * Reads the locale from the session holder, the same source BaseController.getLocale uses.
     */
    private Locale getLocale() {
        return RiskSessionHolder.getSession().getLocale();
    }
    
    private String getRequestString(HttpServletRequest request) {
    	StringBuffer requestURL = request.getRequestURL();
    	String queryString = request.getQueryString();
    	if (queryString == null)
    		return requestURL.toString();
    	return requestURL.append('?').append(queryString).toString(); 
    }

}
