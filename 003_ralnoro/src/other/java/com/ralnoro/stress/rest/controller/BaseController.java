/*
 * Shared helpers for the REST controllers: the session locale and user name, plus checks that call
 * the config service and turn a DataAccessException into a RestException with a 404 or 411 status.
 * Controllers call these checks at the start of a handler, so a bad key fails before any work is
 * done; ControllerExceptionHandler then renders the thrown error. setBaseUrlInSession stores the
 * part of the request URL ahead of /rest/ as a session attribute.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.services.IConfigService;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;

public abstract class BaseController 
{

	/**
	 * getClass() names the logger after the concrete subclass, not BaseController.
	 */
	protected Log log = LogFactory.getLog(this.getClass());

    public static final String BASE_URL_SESSION_PROPERTY = "BASE_URL";
    
	public BaseController() { }
	
	public Locale getLocale()
	{
		return RiskSessionHolder.getSession().getLocale(); 
	}
	
	/**
	 * Builds the generic 500 error with a localized message and remediation; its status code is
	 * what the exception handler later turns into the HTTP status.
	 */
	public Error getDefaultServerError(Locale locale)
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
	
	protected String getUserName() {
		return RiskSessionHolder.getSession().getUser().getName();
	}
	
    /**
     * The exception's own message becomes the error text, and the remediation is a fixed English
     * string, not a localized one.
     */
    protected void validateExists(IConfigService configService, ObjectType type, int key) throws RestException
    {
    	try {
    		configService.validateExists(type, key);
    	} catch (DataAccessException e) {
    		throw new RestException(new Error(HttpStatus.NOT_FOUND.value(),
    		            0,
    		            e.getMessage(),
    		            null,
    		            "REST API invocation error.",
    		            null));
    	}
    }
        
    /**
     * Unlike the overload above, the message comes from messageKey formatted with the key as its
     * only argument, and the remediation is localized.
     */
    public void validateExists(IConfigService configService, ObjectType type, int key, String messageKey) throws RestException
    {
    	try {
    		configService.validateExists(type, key);
    	} catch(DataAccessException e) {
        	throw new RestException(new Error(HttpStatus.NOT_FOUND.value(),
        			0,
        			I18NResolver.getText(messageKey, getLocale(), new Object[]{key}),
        			null,
        			I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", getLocale()),
        			null));
    	}
    }
    
    protected void validateExists(IConfigService configService, ObjectType type, List<Integer> keys) throws RestException
    {
    	try {
    		configService.validateExists(type, keys);
    	} catch (DataAccessException e) {
    		throw new RestException(new Error(HttpStatus.NOT_FOUND.value(),
    		            0,
    		            e.getMessage(),
    		            null,
    		            "REST API invocation error.",
    		            null));
    	}
    }
 
    /**
     * A length failure reported as a DataAccessException is answered with 411 Length Required.
     */
    protected void validateColumnLength(IConfigService configService, String table, String column, String value) throws RestException
    {
    	try {
    		configService.validateColumnLength(table, column, value);
    	} catch (DataAccessException e) {
    		throw new RestException(new Error(HttpStatus.LENGTH_REQUIRED.value(),
    		            0,
    		            e.getMessage(),
    		            null,
    		            "REST API invocation error.",
    		            null));
    	}
    }

    protected void validateIterationNum(IConfigService configService, int projectKey, Integer iterationNum) throws RestException {
    	// A null iterationNum skips the check entirely.
    	if (iterationNum != null) {
    		try {
    			configService.validateIterationNumExists(projectKey, iterationNum);
    		} catch (DataAccessException e) {
    			throw new RestException(new Error(HttpStatus.NOT_FOUND.value(),
    					0,
    					e.getMessage(),
    					null,
    					"REST API invocation error.",
    					null));
    		}
    	}
    }

    protected void setBaseUrlInSession(HttpServletRequest request) {
        String base_url = request.getRequestURL().toString();
        base_url = base_url.substring(0, base_url.toLowerCase().indexOf("/rest/"));
        RiskSessionHolder.getSession().setAttribute(BASE_URL_SESSION_PROPERTY, base_url);
    }
}
