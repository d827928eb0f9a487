/*
 * Turns exceptions that escape Spring MVC controllers into error responses whose body carries a
 * status, a return code, localized message and remediation text, and help links. Each handler
 * first logs through writeErrorToLog, then builds the body, then wraps it in a ResponseEntity with
 * content-type headers from ErrorResponseFactory and the status stored in the body. Localized text
 * comes from I18NResolver, using the locale that getLocale reads from LocaleResolver. For
 * tag-based exceptions, the status and return code come from RiskWorkGroupTags, with 404 or 400 as
 * the fallback when the tag has no status. For logging, writeErrorToLog walks the cause chain and
 * calls printException once for each throwable.
 */
package com.ralnoro.risk.workgroups.rest;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.spring.ErrorResponseFactory;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.workgroups.core.exceptions.RiskWorkGroupException;
import com.ralnoro.risk.workgroups.nls.I18NResolver;
import com.ralnoro.risk.workgroups.nls.LocaleResolver;
import com.ralnoro.risk.workgroups.rest.exceptions.ElementNotFoundException;
import com.ralnoro.risk.workgroups.rest.exceptions.NoNameProvidedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.util.MultiValueMap;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.client.RestClientException;

@ControllerAdvice
public class ControllerExceptionHandler {
    private static final Log log = LogFactory.getLog(ControllerExceptionHandler.class);

    /**
     * Builds a not-found body from a tag and an id. A null links argument is replaced with a
     * single help link to GET_404. The id goes through String.valueOf, so a null id becomes the
     * text "null" in the message. The tag's status wins over the 404 default, and no remediation
     * text is set.
     */
    protected com.ralnoro.commons.rest.util.Error makeNotFoundError(RiskWorkGroupTags errorTag, String id, Links links) {
        if (links == null) {
            links = new Links(new Link[] { new Link("GET", "help", "/static/doc/GET_404") });
        }
        Locale locale = getLocale();
        Object[] msgArgs = { String.valueOf(id) };
        HttpStatus status = errorTag.getHttpStatus();
        if (status == null) {
            status = HttpStatus.NOT_FOUND;
        }
        String errMsg = I18NResolver.getText(errorTag.getResourceKey(), locale, msgArgs);
        com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(status.value(), errorTag
                        .getReturnCode(), errMsg, null, null, links);

        return error;
    }

    /**
     * The exception already carries a complete Error, so it is returned unchanged.
     * HttpStatus.valueOf throws IllegalArgumentException if the stored code is not a known HTTP
     * status.
     */
    @ExceptionHandler(RestException.class)
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleRestException(RestException e,
                    HttpServletRequest request) {
        writeErrorToLog(null, e, request);

        com.ralnoro.commons.rest.util.Error error = e.getError();
        MultiValueMap<String, String> headers = ErrorResponseFactory.errorContentTypeHeader(request, null);
        ResponseEntity<com.ralnoro.commons.rest.util.Error> resp = new ResponseEntity<com.ralnoro.commons.rest.util.Error>(
                        error, headers, HttpStatus.valueOf(error.getHttpStatusCode()));

        return resp;
    }

    @ExceptionHandler(RestClientException.class)
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleRestClientException(RestClientException e,
                    HttpServletRequest request) {
        Throwable t = e.getCause();
        // When a REST client call fails with a RestException as its cause, the inner Error is
        // passed through as is. Only the delegate logs, so the failure is written to the log once.
        if (t instanceof RestException) {
            return handleRestException((RestException) t, request);
        }

        writeErrorToLog(null, e, request);

        // Any other client failure becomes a 400 with return code 0, the exception's localized
        // message, and no remediation or links.
        com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 0,
                        e.getLocalizedMessage());

        return new ResponseEntity<com.ralnoro.commons.rest.util.Error>(error, ErrorResponseFactory.errorContentTypeHeader(
                        request, null), HttpStatus.BAD_REQUEST);
    }

    /**
     * A Spring Security denial becomes a 403 whose message is the exception's own message, with
     * localized remediation text and no links.
     */
    @ExceptionHandler(org.springframework.security.access.AccessDeniedException.class)
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleRoleBasedSecurityException(
                    AccessDeniedException e, HttpServletRequest request) {

        writeErrorToLog(null, e, request);

        Locale locale = getLocale();

        com.ralnoro.commons.rest.util.Error error =
                        new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(),
                                        0, e.getMessage(),
                                        null,
                                        I18NResolver.getText("security.failure.remediation.txt", locale),
                                        null);

        ResponseEntity<com.ralnoro.commons.rest.util.Error> resp =
                        new ResponseEntity<com.ralnoro.commons.rest.util.Error>(error,
                                        ErrorResponseFactory.errorContentTypeHeader(request,
                                                        null),
                                        HttpStatus.valueOf(error.getHttpStatusCode()));

        return resp;
    }

    @ExceptionHandler(NoNameProvidedException.class)
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleNoNameProvidedException(NoNameProvidedException e,
                    HttpServletRequest request) {
        writeErrorToLog(null, e, request);

        Locale locale = getLocale();

        // If the tag has no status, the code falls back to 400. The help link path is built from
        // the resulting status, so 400 gives "/static/doc/GET_400".
        RiskWorkGroupTags errorTag = e.getTag();
        HttpStatus status = errorTag.getHttpStatus();
        if (status == null) {
            status = HttpStatus.BAD_REQUEST;
        }
        Links links = new Links(new Link[] { new Link("GET", "help", "/static/doc/GET_" + status.value()) });
        // The resource text is resolved with no arguments, because this exception carries no name
        // to insert.
        String errMsg = I18NResolver.getText(errorTag.getResourceKey(), locale, (Object[]) null);
        String remeditation = I18NResolver.getText("generic.exception.remediation.txt", locale);

        com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(status.value(), errorTag
                        .getReturnCode(), errMsg, null, remeditation, links);

        ResponseEntity<com.ralnoro.commons.rest.util.Error> resp =
                        new ResponseEntity<com.ralnoro.commons.rest.util.Error>(error,
                                        ErrorResponseFactory.errorContentTypeHeader(request,
                                                        null),
                                        HttpStatus.valueOf(error.getHttpStatusCode()));

        return resp;
    }

    @ExceptionHandler(ElementNotFoundException.class)
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleElementNotFoundException(ElementNotFoundException e,
                    HttpServletRequest request) {
        // The element name is added to the log line, so the log shows which lookup failed.
        RiskWorkGroupTags errorTag = e.getTag();
        // The client message is built from the tag's resource key with the element name.
        writeErrorToLog("ElementNotFound name=" + e.getElementName(), e, request);

        Locale locale = getLocale();
        // The help link stays at GET_404 even when the tag supplies a different status.
        Links links = new Links(new Link[] { new Link("GET", "help", "/static/doc/GET_404") });
        HttpStatus status = errorTag.getHttpStatus();
        if (status == null) {
            status = HttpStatus.NOT_FOUND;
        }

        String errMsg = I18NResolver.getText(errorTag.getResourceKey(), locale, e.getElementName());
        String remeditation = I18NResolver.getText("generic.exception.remediation.txt", locale);

        com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(status.value(), errorTag
                        .getReturnCode(), errMsg, null, remeditation, links);

        ResponseEntity<com.ralnoro.commons.rest.util.Error> resp =
                        new ResponseEntity<com.ralnoro.commons.rest.util.Error>(error,
                                        ErrorResponseFactory.errorContentTypeHeader(request,
                                                        null),
                                        HttpStatus.valueOf(error.getHttpStatusCode()));

        return resp;
    }

    @ExceptionHandler(RiskWorkGroupException.class)
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleRiskWorkGroupException(RiskWorkGroupException e,
                    HttpServletRequest request) {
        writeErrorToLog(null, e, request);

        // getDefaultServerError creates a new Error on each call, so setting details here affects
        // only this response. The exception message becomes the single detail entry.
        com.ralnoro.commons.rest.util.Error error = getDefaultServerError();
        List<String> details = new ArrayList<String>();
        details.add(e.getMessage());
        error.setDetails(details);

        ResponseEntity<com.ralnoro.commons.rest.util.Error> resp =
                        new ResponseEntity<com.ralnoro.commons.rest.util.Error>(error,
                                        ErrorResponseFactory.errorContentTypeHeader(request, null),
                                        HttpStatus.valueOf(error.getHttpStatusCode()));

        return resp;
    }

    /**
     * Spring picks the handler whose exception type is closest in the hierarchy, so this one
     * receives only exceptions that no handler above matches. It returns the generic 500 body
     * without details.
     */
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ExceptionHandler(Exception.class)
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleException(Exception e, HttpServletRequest request) {
        writeErrorToLog(null, e, request);
        com.ralnoro.commons.rest.util.Error error = getDefaultServerError();
        MultiValueMap<String, String> headers = ErrorResponseFactory.errorContentTypeHeader(request, null);
        ResponseEntity<com.ralnoro.commons.rest.util.Error> resp = new ResponseEntity<com.ralnoro.commons.rest.util.Error>(
                        error, headers, HttpStatus.valueOf(error.getHttpStatusCode()));

        return resp;
    }

    /**
     * Every localized string in this class is resolved with the locale returned here.
     */
    public Locale getLocale() {
        return LocaleResolver.getLocale();
    }

    /**
     * The generic 500 body has return code 0, the generic message and remediation texts, and no
     * links.
     */
    public com.ralnoro.commons.rest.util.Error getDefaultServerError() {
        Locale locale = getLocale();

        return new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), 0, I18NResolver.getText(
                        "generic.exception.txt", locale), null, I18NResolver.getText(
                        "generic.exception.remediation.txt", locale), null);
    }

    /**
     * Rebuilds the called URL for the log. For example, a request URL ending in "/groups/a" with
     * query "x=1" yields that URL followed by "?x=1". Without a query string, only the URL is
     * returned.
     */
    protected String getRequestString(HttpServletRequest request) {
        StringBuffer requestURL = request.getRequestURL();
        String queryString = request.getQueryString();

        if (queryString == null) {
            return requestURL.toString();
        }
        else {
            return requestURL.append('?').append(queryString).toString();
        }
    }

    private void writeErrorToLog(String msg, Throwable t, HttpServletRequest request) {
        // Returns without logging only when there is neither a throwable nor a non-empty message.
        if (t == null && (StringUtils.isEmpty(msg) == true)) {
            return;
        }
        StringBuilder msg2 = new StringBuilder();
        msg2.append("\n REST Call Exception ");
        // Any failure while reading the request URL is swallowed, so the rest of the log entry is
        // still written.
        try {
            String restCall = getRequestString(request);

            if (StringUtils.isEmpty(restCall) == false) {
                msg2.append(" [" + restCall + "] ");
            }
        }
        catch (Throwable t2) {
            // Intentionally not handled.
        }
        if (StringUtils.isEmpty(msg) == false) {
            // The caller has something to prepend.
            msg2.append(" [" + msg + "] ");

            if (t == null) {
                // And the caller does not want to pass in a throwable,
                // log the caller's message and return.
                log.error(msg2);
                return;
            }
        }

        // For a not-acceptable media type failure, the supported types are listed, each wrapped in
        // angle brackets, for example ">application/json<>text/plain<". The request's Content-Type
        // and Accept headers are logged next to them.
        if (t instanceof HttpMediaTypeNotAcceptableException) {
            HttpMediaTypeNotAcceptableException x = (HttpMediaTypeNotAcceptableException) t;
            List<MediaType> mediaTypes = x.getSupportedMediaTypes();
            StringBuilder msg3 = new StringBuilder();
            for (MediaType mediaType : mediaTypes) {
                msg3.append(">" + mediaType.toString() + "<");
            }

            msg2.append("  Requested content type: " + request.getHeader("content-Type"));
            msg2.append("  Requested Accept: " + request.getHeader("Accept"));
            msg2.append("  Supported Media Types: " + msg3 + "\n");
        }

        try {
            msg2.append("\n");
            Throwable t2 = t;
            Throwable t2p = null;
            // The loop stops at a null cause, or when a throwable returns itself as its own cause.
            while (t2 != null && t2 != t2p) {
                printException(msg2, t2);

                // Prepare for checking cause.
                t2p = t2;
                t2 = t2.getCause();
            }
        }
        catch (Throwable t3) {
            // Ignore any cause problems.
        }

        if (msg2.length() > 0) {
            // The throwable is passed to the logger as well, so its full stack trace follows the
            // condensed summary between the separator lines.
            log.error("\n============\n" + msg2.toString() + "\n============\n", t);
        }
    }

    /**
     * Appends one condensed line per throwable: the class name, then a message, then the first
     * stack frame from a class whose name contains "workgroups". The two tag-based exceptions show
     * their tag name and, for not-found, the element name, instead of the raw message.
     */
    protected void printException(StringBuilder sb, Throwable t) {
        sb.append("\n" + t.getClass().getName());
        String msg = t.getMessage();
        if (t instanceof NoNameProvidedException) {
            NoNameProvidedException n = (NoNameProvidedException) t;
            msg = n.getTag().name() + " No Name. ";
            sb.append(msg);
        }
        else if (t instanceof ElementNotFoundException) {
            ElementNotFoundException n = (ElementNotFoundException) t;
            msg = n.getTag().name() + " Name:" + n.getElementName();
            sb.append(msg);
        }
        else if (msg != null && msg.contains("at com.ralnoro.risk.workgroups") == false) {
            sb.append(":");
            sb.append(msg);
        }

        // Only the first stack frame from a workgroups class is logged.
        StackTraceElement[] trace = t.getStackTrace();
        // If no frame matches, nothing is appended after the message, not even a newline.
        for (int i = 0; i < trace.length; i++) {
            if (trace[i].getClassName().contains("workgroups") == true) {
                sb.append("----" + trace[i].getClassName() + ":" + trace[i].getMethodName() + ":" + trace[i]
                                .getLineNumber() + "\n");
                break;
            }
        }
    }
}
