/*
 * Serves as the shared base of the REST controllers. It reads the locale, user and base URL from
 * the current risk session, and it wraps config-service existence, length and iteration checks.
 * Each check that fails with a DataAccessException is logged and rethrown as a RestException
 * carrying an HTTP status, which subclasses let propagate to the client. It also parses an API
 * version from an Accept header and builds OK responses and whole-list resource collections.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.util.StressResourceCollection;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public abstract class BaseController {
  /**
   * getClass() names the logger after the concrete subclass, not BaseController.
   */
  protected Log log = LogFactory.getLog(getClass());
  
  /**
   * Session attribute key under which setBaseUrlInSession stores the base URL.
   */
  public static final String BASE_URL_SESSION_PROPERTY = "BASE_URL";
  
  /**
   * returns the locale to be used for the caller.
   * @return the locale of the current session.
   */
  public Locale getLocale(){
	  // Taken from the session bound to the current request, so each caller gets their own locale.
	  return RiskSessionHolder.getSession().getLocale();
  }
  
  /**
   * A 500 error with the generic localized message and remediation, for handlers with no specific
   * mapping.
   */
  public com.ralnoro.commons.rest.util.Error getDefaultServerError(Locale locale){
    com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(),
        0, I18NResolver.getText("rest.message.generic.exception.txt", locale), null,
        I18NResolver.getText("rest.remediation.generic.exception.txt", locale), null);
    return error;
  }

  protected String getUserName(){
    return RiskSessionHolder.getSession().getUser().getName();
  }
  
  /**
   * Passes a caller-built FROM/WHERE clause to the config service. A DataAccessException becomes a
   * 404 that reuses the exception's message and adds a fixed English remediation.
   */
  protected void validateExists(IConfigService configService, ObjectType type, String id, 
      String fromAndWhereClause) throws RestException {
    try{
      configService.validateExists(type,  id, fromAndWhereClause);
    }
    catch(DataAccessException e) {
      log.error(e,e);
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, 
          e.getMessage(), null, 
          "REST API invocation error.", null);
      throw new RestException(err);      
    }    
  }
  
  
  protected void validateExists(IConfigService configService, ObjectType type, int key) throws RestException {
    try{
      configService.validateExists(type,  key);
    }
    catch(DataAccessException e) {
      log.error(e,e);
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, 
          e.getMessage(), null, 
          "REST API invocation error.", null);
      throw new RestException(err);      
    }    
  }

  /**
   * Unlike the other variants, the 404 message here is localized from messageKey, formatted with
   * the key as its single argument.
   */
  public void validateExists(IConfigService configService, ObjectType type, int key, String messageKey) throws RestException {
    try{
      configService.validateExists(type,  key);
    }
    catch(DataAccessException e) {
      log.error(e,e);
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, 
          I18NResolver.getText(messageKey, getLocale(), new Object[]{key}), null, 
          I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", getLocale()), null);
      throw new RestException(err);      
    }    
  }

  /**
   * One call checks the whole list; any failure reports a single 404 without naming which key
   * failed.
   */
  protected void validateExists(IConfigService configService, ObjectType type, List<Integer> keys) throws RestException {
    try{
      configService.validateExists(type, keys);
    }
    catch(DataAccessException e) {
      log.error(e,e);
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, 
          e.getMessage(), null, 
          "REST API invocation error.", null);
      throw new RestException(err);      
    }    
    
  }
  
  /**
   * A DataAccessException from the length check is reported as 411 LENGTH_REQUIRED, not 404.
   */
  protected void validateColumnLength(IConfigService configService, String table, String column, String value) throws RestException {
    try{
      configService.validateColumnLength(table, column, value);
    }
    catch(DataAccessException e) {
      log.error(e,e);
      com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.LENGTH_REQUIRED.value(), 0, 
          e.getMessage(), null, 
          "REST API invocation error.", null);
      throw new RestException(err);      
    }    
    
  }


  protected void validateIterationNum(IConfigService configService, int projectKey, Integer iterationNum) throws RestException {
    // A null iteration number means none was given, so no check is made.
    if(iterationNum != null) {
      try{
        configService.validateIterationNumExists(projectKey, iterationNum);
      }
      catch(DataAccessException e) {
        log.error(e,e);
        com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, 
            e.getMessage(), null, 
            "REST API invocation error.", null);
        throw new RestException(err);      
      }
    }
  }

  /**
   * Sets the base url (the request url up to "/rest/") in the session.
   * @param request
   */
  protected void setBaseUrlInSession(javax.servlet.http.HttpServletRequest request){    
    String url = request.getRequestURL().toString();
    url = url.substring(0, url.toLowerCase().indexOf("/rest/"));
    
    RiskSessionHolder.getSession().setAttribute(BASE_URL_SESSION_PROPERTY, url);   
  }
  
  /**
   * Returns the API version from the accept header. If not specified default value of 1 is returned.
   * @param accept the accept header value.
   * @return the version from accept header parameter or 1 if not specified.
   */
  protected int getVersion(String accept) {
    int version = 1;    
    // Matches the first ";version=N" parameter, with optional spaces. For example,
    // "application/json; version = 2" gives 2. A null accept throws a NullPointerException from
    // matcher, and digits beyond int range throw NumberFormatException.
    Pattern versionPattern = Pattern.compile("; *version *= *([0-9]+)");
    Matcher m = versionPattern.matcher(accept);
    if(m.find()){      
      version = Integer.parseInt(m.group(1));
    }
    return version;
  }

  /**
   * A 200 (OK) response with the body.
   */
  protected <T> ResponseEntity<T> ok(T body) {
    return new ResponseEntity<T>(body, HttpStatus.OK);
  }

  /**
   * All the items as one collection of the given media types and name.
   */
  protected <T> StressResourceCollection<T> rcol(List<T> items, String accept, String name) {
    // The whole list becomes one page starting at 0, with the count equal to its size, widened to
    // long.
    return new StressResourceCollection<T>(items, 0L, null, (long) items.size(), null, accept, name);
  }
}
