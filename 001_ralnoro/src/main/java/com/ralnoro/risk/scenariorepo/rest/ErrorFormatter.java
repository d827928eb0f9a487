/*
 * Turns exceptions raised while serving requests into Error bodies that carry an HTTP status, a
 * numeric code and text. getError hands the exception to the inherited convertException, which
 * picks one of the typed handleException overloads here or falls back to handleDefaultException.
 * Localized text comes from I18NResolver keys, looked up in the locale given at construction or,
 * when none was given, the one LocaleResolver reports at call time.
 */
package com.ralnoro.risk.scenariorepo.rest;

import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.scenariorepo.api.ScenarioErrorCode;
import com.ralnoro.risk.scenariorepo.nls.I18NResolver;
import com.ralnoro.risk.scenariorepo.nls.LocaleResolver;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;

import java.sql.SQLException;
import java.util.Locale;

import org.apache.commons.lang.math.NumberUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.client.RestClientException;

public class ErrorFormatter extends ExceptionConverter<Error> {

    /**
     * Null when the no-argument constructor was used, so getLocale resolves the locale again on
     * every call.
     */
    Locale _locale;
    
    public ErrorFormatter(){
    	
    }
    
    public ErrorFormatter(Locale locale){
    	_locale = locale;
    }
    
    public Locale getLocale(){
    	return _locale == null ? LocaleResolver.getLocale() : _locale;
    }

    public Error getError(Exception x){
    	return convertException(x);
    }

    public Error handleDefaultException(Exception x){
    	return getDefaultServerError(x);
    }
    
    /**
     * Uses the exception's own localized message with status 500 and code 0; a null exception or a
     * null message falls back to the generic localized text and remediation.
     */
    public Error getDefaultServerError(Exception x){
    	if(x == null || x.getLocalizedMessage() == null)
    		return getDefaultServerError();
    	else
    		return new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 0, x.getLocalizedMessage());
    }

    public Error getDefaultServerError(){
        Locale locale = getLocale();
    	return new Error( HttpStatus.INTERNAL_SERVER_ERROR.value(), 0, 
    	I18NResolver.getText("generic.exception.txt", locale),	null, 
    	I18NResolver.getText("generic.exception.remediation.txt", locale),	null);
    }
    

    /**
     * A RestException found as the cause already holds a finished Error, so it is passed through
     * unchanged; any other client failure becomes a 400 with the exception's message.
     */
    public Error handleException(RestClientException e) {
        Throwable cause = e.getCause();
	if(cause instanceof RestException)
	    return handleException( (RestException) cause );
	
	Error error = new Error( HttpStatus.BAD_REQUEST.value(), 0, e.getLocalizedMessage() );

        return error;
    }
    
    public Error handleException(AccessDeniedException e) {
        Locale locale = getLocale();
        Error error = new Error( HttpStatus.FORBIDDEN.value(), 0, e.getMessage(), null,
        I18NResolver.getText("security.failure.remediation.txt", locale), null);
        return error;
    }

    public Error handleException(RestException e) {
	Error error = e.getError();
        return error;
    }

    /**
     * The message id doubles as the error code and selects the HTTP status: an id with a matching
     * ScenarioErrorCode takes that code's status, and any other id gives 400.
     */
    public Error handleException(LocalizedException x) {
        Locale locale = this.getLocale();

	ScenarioErrorCode err = ScenarioErrorCode.byValue(x.getMessageId());

	HttpStatus status = err != null ? err.getStatus() : HttpStatus.BAD_REQUEST;

        Error error = new Error(status.value(), x.getMessageId(),
        x.getMessage(locale), null, x.getRemediation(locale), new Links() );

        return error;
    }

    /**
     * An all-digit SQL state becomes the error code, so a state of 23505 yields code 23505; a
     * state with letters, or none at all, falls back to the driver's vendor error code.
     */
    public Error handleException(SQLException e) {
    	int code = NumberUtils.isDigits(e.getSQLState()) ?	Integer.valueOf(e.getSQLState()) : e.getErrorCode();
        Error error = new Error(HttpStatus.BAD_REQUEST.value(), code,
        		I18NResolver.getText("generic.sql.exception.txt", getLocale() ));

        return error;
    }

    /**
     * A duplicate key maps to 409 Conflict; every other data access failure becomes 400 with the
     * INVALID_INPUT code.
     */
    public Error handleException(DataAccessException x) {
        if(x instanceof DuplicateKeyException)
            return new Error(HttpStatus.CONFLICT.value(), 0,
            		I18NResolver.getText("scenario.duplicate.constraint.failed.txt", getLocale() ));
        
        return new Error(HttpStatus.BAD_REQUEST.value(),  ScenarioErrorCode.INVALID_INPUT.getValue(),
        		I18NResolver.getText("generic.exception.txt", getLocale() ) );  
    
    }    

    public Error handleException(IllegalArgumentException e) {
        Error error = new Error(HttpStatus.BAD_REQUEST.value(), ScenarioErrorCode.INVALID_INPUT.getValue(), e.getLocalizedMessage());
        return error;
    } 
    
}
