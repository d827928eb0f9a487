package com.ralnoro.risk.scenariorepo.rest;

import com.ralnoro.commons.rest.spring.ErrorResponseFactory;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.scenariorepo.api.ScenarioErrorCode;
import com.ralnoro.risk.scenariorepo.nls.I18NResolver;
import com.ralnoro.risk.scenariorepo.nls.LocaleResolver;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;

import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.RestClientException;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/**
 * The Base Controller for this application. 
 * Sub-classes define URL request mappings and return types but share a common error handling architecture.
 * 
 *
 */
public class BaseController extends ResponseEntityExceptionHandler {

	private static final Log log = LogFactory.getLog(BaseController.class);

	public static final String EXCEL_MEDIA_TYPE_VALUE     = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	public static final String SAS_DATASET_MEDIA_TYPE_VALUE   = "application/x-sas-data";
	public static final String CSV_MEDIA_TYPE_VALUE       = "text/csv";
	public static final String EXCEL_CSV_TYPE_VALUE       = "application/vnd.ms-excel";
	public static final String APPLICATION_JSON_UTF8_VALUE  = "application/json;charset=utf-8";
	public static final String COLLECTION_JSON_UTF8_VALUE   = "application/vnd.sas.collection+json;charset=utf-8";
	public static final MediaType COLLECTION_JSON_UTF8    =  new MediaType("application", "vnd.sas.collection+json", Charset.forName("utf-8"));

	private static MimetypesFileTypeMap mimetypes = new MimetypesFileTypeMap();
	static {
		// The map is static and shared by every controller instance; each entry lists a MIME type
		// followed by the extensions in both cases, because lookup by extension is case sensitive.
		mimetypes.addMimeTypes(EXCEL_MEDIA_TYPE_VALUE + "  xlsx XLSX");

		/*
		 * Mime-type used for SAS data set files (.sas7bdat).
		 */
		mimetypes.addMimeTypes(SAS_DATASET_MEDIA_TYPE_VALUE + "  sas7bdat SAS7BDAT");
		
		/*
		 * Mime-type used for .csv files.
		 */
		mimetypes.addMimeTypes(CSV_MEDIA_TYPE_VALUE + "  csv CSV");
	}

	@Autowired
	private ApplicationContext _appContext;

	/**
	 * @return the Application Context associated with this module
	 */
	public ApplicationContext getApplicationContext() {
		return _appContext;
	}

	/**
	 * Sets the Application Context for this module
	 * @param appContext Application Context to be set
	 */
	public void setApplicationContext(ApplicationContext appContext) {
		this._appContext = appContext;
	}

	/**
	 * @return the locale provided by the LocaleResolver
	 */
	public Locale getLocale() {
		return LocaleResolver.getLocale();
	}
	
	protected String getUserName(){
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// Assumes an authenticated request; with no Authentication in the security context this
		// throws a NullPointerException.
		return authentication.getName();
	}
	
	public String getRequestString(HttpServletRequest request) {
		StringBuffer requestURL = request.getRequestURL();
		String queryString = request.getQueryString();
		return (queryString == null) ? requestURL.toString() : requestURL.append('?').append(queryString).toString(); 
	}
	
	/**
	 * Fetch the content type. If the provided content type is the generic "application/octet-stream",
	 * use the Java MimetypesFileTypeMap to get the type from the file name.
	 *@param file to check content type
	 *@return String content type
	 */
	public String getContentType(MultipartFile file) {
		String ctype = file.getContentType();
		// Only the generic octet-stream type is replaced; any other value, and also a null content
		// type, is returned as is without a lookup by file name.
		if (!StringUtils.equals(ctype,"application/octet-stream")) {
			// If this property is set, use it. Good chance it is correct.
			return ctype;
		}
		// Falls back to the file extension using the mappings registered in the static block; an
		// unknown extension gets the map's default type.
		return mimetypes.getContentType(file.getOriginalFilename());
	}
	
	public Date convertDate(String dateStr) {
		// Null or empty input gives null; any other value must be ISO yyyy-MM-dd, otherwise Joda
		// throws IllegalArgumentException, which the handler below answers with a formatted error.
		// The Date is midnight in the JVM default time zone.
		return StringUtils.isEmpty(dateStr) ? null : LocalDate.parse(dateStr).toDate();
	}

	public Error getDefaultServerError(Exception x) {
		return new ErrorFormatter(getLocale()).getDefaultServerError(x);
	}

	public Error getDefaultServerError(Locale locale) {
		return new ErrorFormatter(locale).getDefaultServerError();
	}

	/**
	 * Throws a RestException if the posted content was empty
	 * @param input
	 * @throws RestException
	 */
	protected void assertNotEmpty(MultipartFile input) throws RestException {
		// A missing part and a zero-byte upload are both rejected as 400 with the same localized
		// message.
		if (input == null || input.isEmpty()) {
			log.info("BadRequest: nothing posted");
			throw new RestException(makeEmptyFileError());
		}
	}

	protected Error makeEmptyFileError() {
		// Both texts use the current request locale, so the message and the remediation hint come
		// out in the same language.
		Locale locale= getLocale();
		return new Error(HttpStatus.BAD_REQUEST.value(), ScenarioErrorCode.INVALID_INPUT.getValue(),
				I18NResolver.getText("generic.empty.file.txt", locale), null,
				I18NResolver.getText("generic.bad.file.remediation.txt", locale), null);
	}

	////////////////////////////////
	//    Exception Handling      //
	////////////////////////////////

	/**
	 * @param request that caused the error
	 * @return a RestClientException handler
	 */
	@ExceptionHandler(RestClientException.class)
	public @ResponseBody ResponseEntity<Error> handleRestClientException(RestClientException e, HttpServletRequest request) { 
		writeErrorToLog(null, e, request);
		Error error = new ErrorFormatter(getLocale()).handleException(e);
		// Unlike the other handlers, this always answers 400 Bad Request no matter what status the
		// formatted Error carries.
		return new ResponseEntity<Error>(body(error, request), ErrorResponseFactory.errorContentTypeHeader(request, null), HttpStatus.BAD_REQUEST);
	}

	/**
	 * Role Based Security Exceptions handler
	 * @param request that caused the error
	 * @return Role Based Security Exception handler
	 */
	@ExceptionHandler(AccessDeniedException.class)
	public @ResponseBody ResponseEntity<Error> handleRoleBasedSecurityException(AccessDeniedException e, HttpServletRequest request) { 
		writeErrorToLog(null, e, request);
		Error error = new ErrorFormatter(getLocale()).handleException(e);
		// The status comes from the formatted Error, so the mapping from exception to HTTP code
		// lives in ErrorFormatter, not here; HttpStatus.valueOf throws on a code it does not know.
		return new ResponseEntity<Error>(body(error, request), ErrorResponseFactory.errorContentTypeHeader(request, null), HttpStatus.valueOf(error.getHttpStatusCode()));
	}

	/**
	 * Handles RestExceptions thrown by this application.
	 * @param request that caused the error
	 * @return a RestException handler
	 */
	@ExceptionHandler(RestException.class)
	public @ResponseBody ResponseEntity<Error> handleRestException(RestException e, HttpServletRequest request) { 
		writeErrorToLog(null, e, request);
		Error error = new ErrorFormatter(getLocale()).handleException(e);
		MultiValueMap<String, String> headers = ErrorResponseFactory.errorContentTypeHeader(request, null);
		return new ResponseEntity<Error>(body(error, request), headers, HttpStatus.valueOf(error.getHttpStatusCode()));
	}

	/**
	 * Handles LocalizedExceptions and formats errors based on HTTP Accept and other header directives
	 * @param request that caused the error
	 * @return a LocalizedException handler
	 */
	@ExceptionHandler(LocalizedException.class)
	public @ResponseBody ResponseEntity<Error> handleLocalizedException(LocalizedException x, HttpServletRequest request) {
		writeErrorToLog(null, x, request);
		Error error = new ErrorFormatter(getLocale()).handleException(x);
		MultiValueMap<String, String> headers = ErrorResponseFactory.errorContentTypeHeader(request, null);
		return new ResponseEntity<Error>(body(error, request), headers, HttpStatus.valueOf(error.getHttpStatusCode()));
	}

	/**
	 * Handles JDBC SQLExceptions and formats errors based on HTTP Accept and other header directives
	 * @param request that caused the error
	 * @return a SQLException handler
	 */
	@ExceptionHandler(SQLException.class)
	public @ResponseBody ResponseEntity<Error> handleSQLException(SQLException e, HttpServletRequest request) {
		writeErrorToLog(null, e, request);
		Error error = new ErrorFormatter(getLocale()).handleException(e);
		MultiValueMap<String, String> headers = ErrorResponseFactory.errorContentTypeHeader(request, null);
		return new ResponseEntity<Error>(body(error, request), headers, HttpStatus.valueOf(error.getHttpStatusCode()));
	}

	/**
	 * Handles DataAccessExceptions and formats errors based on HTTP Accept and other header directives
	 * @param request that caused the error
	 * @return a DataAccessException handler
	 */
	@ExceptionHandler(DataAccessException.class)
	public @ResponseBody ResponseEntity<Error> handleDataAccessException(DataAccessException x, HttpServletRequest request) { //NO_UCD
		writeErrorToLog(null, x, request);
		Error error = new ErrorFormatter(getLocale()).handleException(x);
		MultiValueMap<String, String> headers = ErrorResponseFactory.errorContentTypeHeader(request, null);
		return new ResponseEntity<Error>(body(error, request), headers, HttpStatus.valueOf(error.getHttpStatusCode()));
	}

	/**
	 * Handles IllegalArgumentExceptions and formats errors based on HTTP Accept and other header directives
	 * @param request that caused the error
	 * @return a handler for IllegalArgumentExceptions
	 */
	@ExceptionHandler(IllegalArgumentException.class)
	public @ResponseBody ResponseEntity<Error> handleIllegalArgumentException(IllegalArgumentException e, HttpServletRequest request) {
		writeErrorToLog(null, e, request);
		Error error = new ErrorFormatter(getLocale()).handleException(e);
		MultiValueMap<String, String> headers = ErrorResponseFactory.errorContentTypeHeader(request, null);
		return new ResponseEntity<Error>(body(error, request), headers, HttpStatus.valueOf(error.getHttpStatusCode()));
	}

	/**
	 * Generically handles exceptions when no specific handler has seized them. The exception is routed to the matching
	 * specific handler where one exists; otherwise a default error is built.
	 * @param request that caused the error
	 * @return a generic exception handler
	 */
	@ExceptionHandler(Exception.class)
	public @ResponseBody ResponseEntity<Error> handleException(Exception e, final HttpServletRequest request) {
		writeErrorToLog(null, e, request);

		// Spring picks the most specific handler by declared type, so this catch-all mostly sees
		// exceptions with no dedicated handler; the router still sends known types to the same
		// code as their direct handlers, so responses stay consistent however the exception
		// arrives.
		ExceptionConverter<ResponseEntity<Error>> exceptionRouter = new ExceptionConverter<ResponseEntity<Error>>() {

			@Override
			ResponseEntity<Error> handleException(DataAccessException x) {
				return handleDataAccessException(x, request);
			}

			@Override
			ResponseEntity<Error> handleException(SQLException x) {
				return handleSQLException(x, request);
			}

			@Override  
			ResponseEntity<Error> handleException(LocalizedException x) {
				return handleLocalizedException(x, request);
			}

			@Override
			ResponseEntity<Error> handleException(RestException x) {
				return handleRestException(x, request);
			}

			@Override
			ResponseEntity<Error> handleException(IllegalArgumentException x) {
				return handleIllegalArgumentException(x, request);
			}

			@Override
			ResponseEntity<Error> handleException(RestClientException x) {
				return handleRestClientException(x, request);
			}

			@Override
			ResponseEntity<Error> handleException(AccessDeniedException x) {
				return handleRoleBasedSecurityException(x, request);
			}

			// Reached for any exception the router does not map; this logs a second time with the
			// request URL, because writeErrorToLog above runs for every exception.
			@Override
			ResponseEntity<Error> handleDefaultException(Exception x) {
				// Logs with the generic message in addition to the block written by
				// writeErrorToLog, so an unmapped exception appears twice in the log.
				log.error("Generic exception handling for request: " + getRequestString(request), x);
				Error error = new ErrorFormatter(getLocale()).handleDefaultException(x);
				MultiValueMap<String, String> headers = ErrorResponseFactory.errorContentTypeHeader(request, null);
				return new ResponseEntity<Error>(body(error, request),  headers, HttpStatus.valueOf(error.getHttpStatusCode()));
			}
		};
		return exceptionRouter.convertException(e);
	}

	/**
	 * The Error, or no body for a caller that accepts no JSON (only text/csv, say): no converter
	 * writes an Error in another type, and that failure would turn the error's status into a 500.
	 */
	private static Error body(Error error, HttpServletRequest request) {
		for (MediaType type : MediaType.parseMediaTypes(StringUtils.defaultIfEmpty(request.getHeader("Accept"), "*/*"))) {
			if (type.isCompatibleWith(MediaType.APPLICATION_JSON) || type.isCompatibleWith(MediaType.valueOf("application/*+json"))) {
				return error;
			}
		}
		return null;
	}

	/**
	 * This logs errors encountered in the REST API as error messages for this application
	 * @param message for the log entry 
	 * @param t the error that caused the entry
	 * @param request that caused the error
	 */
	private void writeErrorToLog(String message, Throwable t, HttpServletRequest request) { //NO PMD
		// Every handler starts here: the Error body is JSON, not the media types the failed handler
		// produces (text/plain, text/csv), so those no longer limit the answer.
		request.removeAttribute(HandlerMapping.PRODUCIBLE_MEDIA_TYPES_ATTRIBUTE);
		// Nothing is logged when there is neither a throwable nor a message; every handler passes
		// a null message, so in practice only the throwable triggers output.
		if(t == null && StringUtils.isEmpty(message)) return;
		StringBuilder sb = new StringBuilder();	
		sb.append("\n REST Call Exception ");
		// Building the request URL can itself throw, for example on a request that has already
		// completed; that failure is swallowed so the original error still gets logged.
		try {
			String httpCall = getRequestString(request);
			if(!StringUtils.isEmpty(httpCall)) {
				sb.append(" ["+httpCall+"] ");
			}
		} catch (Throwable ignore) { // NOPMD
		}

		if(!StringUtils.isEmpty(message)) {
			sb.append(" ["+message + "] ");
			if (t == null) {
				log.error(sb);
				return;
			}
		}

		// Formatting the cause chain must never raise a second exception from inside an exception
		// handler, so any failure here leaves the partial text in the buffer and carries on.
		try {
			sb.append("\n");
			// Walks the cause chain one frame per exception; stopping when p equals q ends the
			// walk on a throwable that is its own cause, and null ends it at the root.
			for (Throwable p = t, q = null; p != null && p != q; q = p, p = p.getCause()) {
				printException(sb, p);
			}
		} catch (Throwable err) {
			// don't let anything happen from this code to prevent users from accessing application
		}
		if(sb.length() > 0) {
			// The throwable is passed as well as the summary, so the full stack trace is logged
			// after the condensed per-cause lines.
			log.error("\n============\n"+sb.toString() + "\n============\n", t);
		}
	}

	protected void printException(StringBuilder sb, Throwable t) {
		sb.append("\n"+t.getClass().getName());
		String msg = t.getMessage();
		// Messages that already embed a trace from the services package are left out, so the
		// summary does not repeat frames that the full trace shows anyway.
		if(msg != null && !msg.contains("at com.ralnoro.risk.scenariorepo.services")) {
			sb.append(":");
			sb.append(msg);
		}
		// For stack trace show package where exception comes from, not where it was caught
		StackTraceElement[] trace = t.getStackTrace();
		// Only the first frame whose class name contains "scenario" is printed, giving the origin
		// of the exception inside this application rather than deep library frames; if no frame
		// matches, no location line is written.
		for(int i=0; i<trace.length; i++) {			
			if (trace[i].getClassName().contains("scenario")) {
				sb.append("----"+trace[i].getClassName()+":"+trace[i].getMethodName()+":"+trace[i].getLineNumber()+"\n");
				break;
			}
		}
	}
}
