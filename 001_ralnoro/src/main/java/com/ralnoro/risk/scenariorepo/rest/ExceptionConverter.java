/*
 * Dispatches an exception to a type-specific handler, preferring its direct cause so that a
 * wrapped failure is reported by what went wrong underneath. The cause is routed first; if no
 * handler claims it, the outer exception is routed; if neither matches, handleDefaultException
 * decides. Only one level of cause is unwrapped.
 */
package com.ralnoro.risk.scenariorepo.rest;

import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;

import java.sql.SQLException;

import org.springframework.dao.DataAccessException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.client.RestClientException;

abstract class ExceptionConverter<T> {

    public T convertException(Exception e) {
        Throwable cause1 = getCause(e);
        T t = routeException(cause1 != null ? cause1 : e);
        if (t != null)
            return t;
        
        if (cause1 != null) {
            t = routeException(e);
        }
        if (t != null)
            return t;

        return handleDefaultException(e);
    }
    
    /**
     * A DataAccessException is returned itself rather than unwrapped, so its own handler sees it
     * instead of whatever it wraps; any other exception without a cause yields null, which makes
     * convertException route the exception itself.
     */
    private Throwable getCause(Throwable t) {
        if (t instanceof DataAccessException) {
        	return t;
        } else {
            return t.getCause();
        }
    }

    /**
     * Tests run in this order and the first match wins, so a subclass such as
     * DuplicateKeyException reaches the DataAccessException handler. Any other type returns null,
     * which convertException reads as no match.
     */
    protected T routeException(Throwable e) {
        if (e instanceof DataAccessException) {
                return handleException((DataAccessException)e);
        } else if (e instanceof SQLException) {
        return handleException((SQLException) e);
    } else if( e instanceof LocalizedException){
        return handleException( (LocalizedException) e );
    } else if( e instanceof RestException){
        return handleException( (RestException) e );
    } else if( e instanceof IllegalArgumentException){
        return handleException( (IllegalArgumentException) e );
    } else if( e instanceof RestClientException){
            return handleException( (RestClientException) e );
        } else if( e instanceof AccessDeniedException){
            return handleException( (AccessDeniedException) e );
        }
            return null;
        }

    abstract T handleException(DataAccessException e);

    abstract T handleException(SQLException e);

    abstract T handleException(LocalizedException ex);

    abstract  T handleException(RestException ex);

    abstract T handleException(IllegalArgumentException e);

    abstract T handleException(RestClientException e);

    abstract T handleException(AccessDeniedException e);

    abstract T handleDefaultException(Exception e);

}
