package com.ralnoro.risk.scenariorepo.rest;

import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.spring.ErrorResponseFactory;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.scenariorepo.beans.ScenarioErrorCode;
import com.ralnoro.risk.scenariorepo.nls.I18NResolver;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

public class BaseController extends ResponseEntityExceptionHandler {
	private static final Log log = LogFactory.getLog(BaseController.class);
	public static final String EXCEL_MEDIA_TYPE_VALUE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	public static final String SAS_DATASET_MEDIA_TYPE_VALUE = "application/x-sas-data";
	public static final String APPLICATION_JSON_UTF8_VALUE = MediaType.APPLICATION_JSON_VALUE
			+ ";charset=utf-8";
	public static final String COLLECTION_JSON_UTF8_VALUE = "application/vnd.sas.collection+json;charset=utf-8";
	
	public Locale getLocale() {
        return RiskSessionHolder.getSession().getLocale();
    }
	
	protected String getUserName() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// Assumes an authenticated request; with no Authentication in the security context this
		// throws NullPointerException.
		return authentication.getName();
	}
	
	/**
     * Returns the string representation of the request (including any query string.)
     *
     * @param request The servlet request.
     * @return The URL including the query string, if present.
     */
    protected String getRequestString(HttpServletRequest request) {
        StringBuffer requestURL = request.getRequestURL();
        String queryString = request.getQueryString();
        return (queryString == null) ? requestURL.toString() : requestURL.append('?').append(queryString).toString();
    }
    
    /**
     * Returns the {@link com.ralnoro.commons.rest.util.Error} object to be returned by the default exception handling method
     * {@link #handleException(Exception, HttpServletRequest)} when no mapping method has been registered.
     * <p>
     * The default error object is a standard 500 Internal Server Error, with the given exceptions' localized message.
     *
     * @param x An exception.
     * @return A 500 Internal Server Error object the exception's localized message.
     */
    public com.ralnoro.commons.rest.util.Error getDefaultServerError(Exception x) {
        return new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 0, x.getLocalizedMessage());
    }
    
    /**
     * Returns the {@link com.ralnoro.commons.rest.util.Error} object to be returned by the default exception handling
     * method {@link #handleException(Exception, HttpServletRequest)} when no mapping method has been registered.
     * <p>
     * The default error object is a standard 500 Internal Server Error with a generic localized message and
     * remediation.
     *
     * @param locale localized message locale.
     * @return A 500 Internal Server Error object the exception's localized message.
     */
    public com.ralnoro.commons.rest.util.Error getDefaultServerError(Locale locale) {
        return new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 0,
            I18NResolver.getText("generic.exception.txt", locale), null,
            I18NResolver.getText("generic.exception.remediation.txt", locale), null);
    }
    
    /**
     * Handles (returns) a {@link RestException}.
     *
     * @param e The exception to handle.
     * @param request The servlet request (to determine request format.)
     * @return The response entity.
     */
    @ExceptionHandler(RestException.class)
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleRestException(RestException e, HttpServletRequest request) {
        com.ralnoro.commons.rest.util.Error error = e.getError();
        MultiValueMap<String, String> headers = ErrorResponseFactory.errorContentTypeHeader(request, null);
        return new ResponseEntity<com.ralnoro.commons.rest.util.Error>(error, headers,
            HttpStatus.valueOf(error.getHttpStatusCode()));
    }
    
    /**
     * Handles (returns) a {@link LocalizedException}.
     * 
     * @param x The exception to handle.
     * @param request The servlet request (to determine request format.)
     * @return The response entity.
     */
    @ExceptionHandler(LocalizedException.class)
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleLocalizedException(LocalizedException x,
            HttpServletRequest request) {
        Locale locale = getLocale();
        ScenarioErrorCode err = ScenarioErrorCode.byValue(x.getMessageId());
        // The status is taken from the exception's error code when that code maps to a
        // ScenarioErrorCode; unknown codes and 0 fall back to 400.
        HttpStatus status = err != null ? err.getStatus() : HttpStatus.BAD_REQUEST;
        // The message and remediation are resolved in the session locale, not the default locale
        // that getMessage() uses.
        com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(
            status.value(), x.getMessageId(), x.getMessage(locale), null, x.getRemediation(locale), new Links());
        MultiValueMap<String, String> headers = ErrorResponseFactory.errorContentTypeHeader(request, null);
        return new ResponseEntity<com.ralnoro.commons.rest.util.Error>(error, headers, HttpStatus.valueOf(error.getHttpStatusCode()));
    }
    
    /**
     * Handles (returns) an {@link SQLException}.
     * 
     * @param e The exception to handle.
     * @param request The servlet request (to determine request format.)
     * @return The response entity.
     */
    @ExceptionHandler(SQLException.class)
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleException(SQLException e, HttpServletRequest request) {
        // Numeric SQLStates such as "23505" become the error code. Non-numeric states like "42S02"
        // fall back to the vendor error code. A null SQLState is treated as non-numeric.
        int code = NumberUtils.isDigits(e.getSQLState()) ? Integer.valueOf(e.getSQLState()) : e.getErrorCode();
        // The generic text is the main message; the driver's own message goes only into the
        // details list.
        com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), code,
            I18NResolver.getText("generic.sql.exception.txt", getLocale()), Arrays.asList(e.getLocalizedMessage()),
            null, new Links());
        MultiValueMap<String, String> headers = ErrorResponseFactory.errorContentTypeHeader(request, null);
        return new ResponseEntity<com.ralnoro.commons.rest.util.Error>(error, headers, HttpStatus.valueOf(error.getHttpStatusCode()));
    }

    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleException(IllegalArgumentException e,
            HttpServletRequest request) {
        com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(),
                ScenarioErrorCode.INVALID_INPUT.getValue(), e.getLocalizedMessage());
        MultiValueMap<String, String> headers = ErrorResponseFactory.errorContentTypeHeader(request, null);
        return new ResponseEntity<com.ralnoro.commons.rest.util.Error>(error, headers, HttpStatus.valueOf(error.getHttpStatusCode()));
    }
    
    /**
     * Handles (returns) all other exceptions.
     * 
     * @param e The exception to handle.
     * @param request The servlet request (to determine request format.)
     * @return The response entity.
     */
    @ExceptionHandler(Exception.class)
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleException(Exception e, HttpServletRequest request) {
        // dispatch wrapped exceptions of known types to their specific handlers
        if (e.getCause() instanceof SQLException) {
            // Only the direct cause is examined, so an exception wrapped two levels deep reaches
            // the generic 500 response. The SQLException test comes first, so its handler wins
            // when the cause matches more than one type.
            return handleException((SQLException) e.getCause(), request);
        }
        if (e.getCause() instanceof LocalizedException) {
            return handleLocalizedException((LocalizedException) e.getCause(), request);
        }
        if (e.getCause() instanceof RestException) {
            return handleRestException(
                (RestException) e.getCause(), request);
        }
        
        if(e.getCause() instanceof IllegalArgumentException){
        	return handleException((IllegalArgumentException) e.getCause(),request);
        }

        // Only exceptions that fall through to the 500 response are logged here; the specific
        // handlers do not log.
        log.error("Generic exception handling for request: " + getRequestString(request), e);

        com.ralnoro.commons.rest.util.Error error = getDefaultServerError(e);
        MultiValueMap<String, String> headers = ErrorResponseFactory.errorContentTypeHeader(request, null);
        return new ResponseEntity<com.ralnoro.commons.rest.util.Error>(error, headers, HttpStatus.valueOf(error.getHttpStatusCode()));
    }
}
