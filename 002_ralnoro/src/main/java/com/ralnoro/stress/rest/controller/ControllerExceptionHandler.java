package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.spring.ErrorResponseFactory;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.nls.I18NResolver;

import java.sql.BatchUpdateException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.RestClientException;

@ControllerAdvice
/**
 * Global exception handler for Stress rest services.
 */
public class ControllerExceptionHandler
{
    private static final Log                log = LogFactory.getLog( ControllerExceptionHandler.class );

    /**
     * Wraps a {@link com.ralnoro.commons.rest.util.Error Error} object with the HTTP status code carried by the error and
     * an error Content-Type header.
     * 
     * @param e
     *            the exception from which the properties of the {@link com.ralnoro.commons.rest.util.Error Error} object are
     *            obtained
     * @param request
     *            the originating servlet request
     * @return a response entity wrapping the error along with the appropriate response code, description and content type
     *         information, mainly for the convenience of the client
     */
    @ExceptionHandler( RestException.class )
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleRestException( RestException e, HttpServletRequest request )
    {
        // The error carries its own HTTP status; HttpStatus.valueOf throws
        // IllegalArgumentException if that code is not a known status, so a RestException must
        // hold a valid status code.
        com.ralnoro.commons.rest.util.Error error = e.getError();
        MultiValueMap<String, String> headers = ErrorResponseFactory.errorContentTypeHeader( request, null );
        return new ResponseEntity( error, headers, HttpStatus.valueOf( error.getHttpStatusCode() ) );
    }

    /**
     * Handler specific for {@link RestClientException}. A wrapped {@link RestException} is handled as such, anything
     * else becomes a bad request error.
     * 
     * @param e
     *            the rest client exception responsible for invoking this handler method
     * @param request
     *            the originating servlet request
     * @return a response entity wrapping the error along with the appropriate response code and content type
     */
    @ExceptionHandler( RestClientException.class )
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleRestClientException( RestClientException e, HttpServletRequest request )
    {
        // Only the direct cause is examined; a RestException nested deeper is not unwrapped and
        // ends up as a bad request.
        Throwable cause = e.getCause();
        if ( cause instanceof RestException )
            return handleRestException( (RestException) cause, request );
        else
        {
            log.error( e, cause );
            // Client failures that do not wrap a RestException are reported as 400 with the
            // exception's own localized text and code 0.
            com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error( HttpStatus.BAD_REQUEST.value(), 0,
                e.getLocalizedMessage() );
            return new ResponseEntity( error, ErrorResponseFactory.errorContentTypeHeader( request, null ), HttpStatus.BAD_REQUEST );
        }
    }

    /**
     * Exception handler specific for Spring's {@link AccessDeniedException}. It wraps a localized message and a meaningful
     * remediation within a {@link com.ralnoro.commons.rest.util.Error Error} instance.
     * 
     * @param e
     *            the access denied exception responsible for invoking this handler method
     * @param request
     *            the originating servlet request
     * @return a response entity wrapping the error along with the appropriate response code, description and content type
     *         information, mainly for the convenience of the client
     */
    @ExceptionHandler( AccessDeniedException.class )
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleRoleBasedSecurityException( AccessDeniedException e,
        HttpServletRequest request )
    {
        // The status is FORBIDDEN and the message is the exception's raw message; only the
        // remediation text is localized.
        log.error( e, e );
        // Text is driven through i18n, but we have to get a locale from somewhere...
        Locale locale = getLocale();
        com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error( HttpStatus.FORBIDDEN.value(), 0,
            e.getMessage(), null, I18NResolver.getText( "rest.role.based.security.failure.remediation.txt", locale ), null );
        return new ResponseEntity( error, ErrorResponseFactory.errorContentTypeHeader( request, null ),
            HttpStatus.valueOf( error.getHttpStatusCode() ) );
    }

    /**
     * Handler specific for {@link StressValidationException}.
     * 
     * @param e
     *            the stress validation exception responsible for invoking this handler method
     * @param request
     *            the originating servlet request
     * @return a response entity wrapping the error along with the appropriate response code, description and content type
     *         information, mainly for the convenience of the client
     */
    @ExceptionHandler( StressValidationException.class )
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleStressValidationException( StressValidationException e,
        HttpServletRequest request )
    {
        // A wrapped access denial or RestException takes priority over the validation exception's
        // own message, so the cause's status and text reach the client.
        Throwable cause = e.getCause();
        if ( cause instanceof AccessDeniedException )
            return handleRoleBasedSecurityException( (AccessDeniedException) cause, request );
        if ( cause instanceof RestException )
            return handleRestException( (RestException) cause, request );
        // Only exceptions with a message key can be localized
        if ( e.getMessageKey() != null )
        {
            log.error( e, e );
            Locale locale = getLocale();

            // Validation failures with a message key are sent as 403 with their localized
            // validation errors, routed through handleRestException so headers and status are
            // built in one place.
            com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error( HttpStatus.FORBIDDEN.value(), 0,
                e.getMessage( locale ), e.getValidationErrors( locale ), e.getRemediation( locale ), null );
            return handleRestException( new RestException( error ), request );
        }
        else
            return handleException( e, request );
    }

    /**
     * Handler specific for {@link StressException}.
     * 
     * @param e
     *            the stress exception responsible for invoking this handler method
     * @param request
     *            the originating servlet request
     * @return a response entity wrapping the error along with the appropriate response code, description and content type
     *         information, mainly for the convenience of the client
     */
    @ExceptionHandler( StressException.class )
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleStressException( StressException e, HttpServletRequest request )
    {
        // Same precedence as for validation exceptions: an access denial or RestException cause is
        // answered first.
        Throwable cause = e.getCause();
        if ( cause instanceof AccessDeniedException )
            return handleRoleBasedSecurityException( (AccessDeniedException) cause, request );
        if ( cause instanceof RestException )
            return handleRestException( (RestException) cause, request );
        // Only exceptions with a message key can be localized
        if ( e.getMessageKey() != null )
        {
            log.error( e, e );
            Locale locale = getLocale();

            // Unlike the validation handler, no validation error list is attached; only message
            // and remediation are localized.
            com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error( HttpStatus.FORBIDDEN.value(), 0,
                e.getMessage( locale ), null, e.getRemediation( locale ), null );
            return handleRestException( new RestException( error ), request );
        }
        else
            return handleException( e, request );
    }

    /**
     * Maps exceptions generically.
     * 
     * @param e
     *            the exception responsible for invoking this handler method
     * @param request
     *            the originating servlet request
     * @return a response entity wrapping the error along with the appropriate response code, description and content type
     *         information, mainly for the convenience of the client
     */
    @ExceptionHandler( Exception.class )
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleException( Exception e, HttpServletRequest request )
    {
        // We want the SQLException behind a failed batch update
        if ( e instanceof BadSqlGrammarException && ( ( (BadSqlGrammarException) e ).getCause() instanceof BatchUpdateException ) )
        {
            // When the batch failure chains a further SQLException, that exception is logged
            // instead, since it usually holds the database's reason; with no chained exception the
            // original is kept.
            BatchUpdateException bue = (BatchUpdateException) ( (BadSqlGrammarException) e ).getCause();
            if ( bue.getNextException() != null )
                e = bue.getNextException();
        }
        // The full request URL and query are logged, while the client only sees the generic
        // localized server error.
        log.error( "Generic exception handling for request: " + getRequestString( request ), e );
        com.ralnoro.commons.rest.util.Error error = getDefaultServerError( getLocale() );
        MultiValueMap<String, String> headers = ErrorResponseFactory.errorContentTypeHeader( request, null );
        return new ResponseEntity( error, headers, HttpStatus.valueOf( error.getHttpStatusCode() ) );
    }

    /**
     * Builds the 500 response with localized generic message and remediation and code 0; no detail
     * of the actual failure is exposed.
     */
    private com.ralnoro.commons.rest.util.Error getDefaultServerError( Locale locale )
    {
        com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(
            HttpStatus.INTERNAL_SERVER_ERROR.value(),
            0,
            I18NResolver.getText( "rest.message.generic.exception.txt", locale ),
            null,
            I18NResolver.getText( "rest.remediation.generic.exception.txt", locale ), null );
        return error;
    }

    private Locale getLocale()
    {
        // The locale comes from the current risk session, so every handler that localizes text
        // depends on a session being present on the thread.
        return RiskSessionHolder.getSession().getLocale();
    }

    private String getRequestString( HttpServletRequest request )
    {
        // getRequestURL excludes the query string, so it is appended after a '?' only when one is
        // present.
        StringBuffer requestURL = request.getRequestURL();
        String queryString = request.getQueryString();
        if ( queryString == null )
            return requestURL.toString();
        else
            return requestURL.append( '?' ).append( queryString ).toString();
    }
}
