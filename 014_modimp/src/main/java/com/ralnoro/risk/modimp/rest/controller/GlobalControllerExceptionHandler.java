/*
 * Maps exceptions thrown from controllers to Error response entities, which ErrorHelper builds
 * from either the exception or a new Error. Spring routes each exception to its most specific
 * handler. RiskException therefore goes to its own handler, missing request parameters and bad ids
 * get fixed error types, and anything else falls to the Exception catch-all. The RiskException and
 * catch-all handlers store a throwable in internalExceptionCause, which is read through a static
 * getter. Because that getter is static, the field holds one value shared by all requests rather
 * than one per request.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.risk.common.rest.error.ErrorHelper;
import com.ralnoro.risk.common.rest.error.GlobalControllerExceptionHandlerBase;
import com.ralnoro.risk.common.rest.error.IdFormatException;
import com.ralnoro.risk.common.rest.error.RiskException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.util.Messages;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Global exception handler for MIM REST APIs.
 * 
 */
@ControllerAdvice
class GlobalControllerExceptionHandler extends GlobalControllerExceptionHandlerBase {

	/**
	 * Every handler logs before it builds its response.
	 */
	private static final Logger logger = Logger.getLogger(GlobalControllerExceptionHandler.class);

	/**
	 * Handle a MIM exception and map it to an error entity with the correct
	 * error status code.
	 * 
	 * @param e
	 *            the MIM exception
	 * @param request
	 *            http servlet request.
	 */
	@ExceptionHandler(value = RiskException.class)
	public @ResponseBody ResponseEntity<Error> handleMimException(RiskException e, HttpServletRequest request) {
		// Details are appended only when isDetailsString accepts them. For example, details ["bad
		// row"] with message "Import failed" give "Caught RiskException exception: Import failed,
		// [bad row]", because %s prints the list with brackets.
		final String message = (isDetailsString(e))
				? String.format("Caught %s exception: %s, %s", e.getClass().getSimpleName(), e.getMessage(),
						e.getDetails())
				: String.format("Caught %s exception: %s", e.getClass().getSimpleName(), e.getMessage());
		// A MimException cause's own internal cause takes priority. When there is none, or the
		// cause is not a MimException, the RiskException's internal cause is used instead.
		if (e.getCause() instanceof MimException) {
			MimException mEx = (MimException) e.getCause();
			if (mEx.getInternalCause() != null) {
				internalExceptionCause = ((MimException) e.getCause()).getInternalCause();
			} else {
				internalExceptionCause = e.getInternalCause();
			}
		} else {
			internalExceptionCause = e.getInternalCause();
		}
		logger.error(message, internalExceptionCause);
		// The response is built from the exception itself, not from a new Error as in the other
		// handlers.
		return ErrorHelper.createErrorResponseEntity(e, request);
	}

	/**
	 * Only the first detail is checked. A null or empty list gives false, as does a first entry
	 * that is null or starts with "{". So ["{\"k\":1}"] keeps the details out of the log message.
	 */
	private static boolean isDetailsString(RiskException e) {
		return !CollectionUtils.isEmpty(e.getDetails()) && e.getDetails().get(0) != null
				&& !e.getDetails().get(0).startsWith("{");
	}

	/**
	 * Handle missing servlet parameters.
	 * 
	 * @param e
	 *            exception
	 * @param request
	 *            http servlet request
	 */
	@ExceptionHandler(value = MissingServletRequestParameterException.class)
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	public @ResponseBody ResponseEntity<Error> handleMissingArgumentExceptions(Exception e,
			HttpServletRequest request) {
		// Logged with the stack trace. The exception's own message becomes the error text, with no
		// details.
		logger.error("Caught missing argument exception", e);
		Error error = createError(HttpStatus.BAD_REQUEST, MimErrorType.MISSING_ARGUMENT, e.getMessage(), null);

		return ErrorHelper.createErrorResponseEntity(error, request);
	}

	/**
	 * Handle an id wrong format exception.
	 * 
	 * @param e
	 *            the id format exception
	 * @param request
	 *            http servlet request.
	 */
	@ExceptionHandler(value = IdFormatException.class)
	@ResponseStatus(HttpStatus.NOT_FOUND)
	public @ResponseBody ResponseEntity<Error> handleIdFormatException(IdFormatException e,
			HttpServletRequest request) {
		// Only the id is logged, without a stack trace. The response uses NOT_FOUND rather than
		// BAD_REQUEST, and the id is its single detail.
		logger.error(String.format("Caught id format exception for id \"%s\"", e.getId()));
		// The text comes from the Messages bundle key, not from the exception's message.
		Error error = createError(HttpStatus.NOT_FOUND, MimErrorType.BAD_ID, Messages.getString("Common.Error.IdCouldNotBeFound.txt"),
				Arrays.asList(e.getId()));
		return ErrorHelper.createErrorResponseEntity(error, request);
	}

	/**
	 * Handle all other resource exceptions.
	 * 
	 * @param e
	 *            exception to handle
	 * @param request
	 *            http servlet request.
	 */
	@ExceptionHandler(value = Exception.class)
	@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
	public @ResponseBody ResponseEntity<Error> handleOtherExceptions(Exception e, HttpServletRequest request) {
		logger.error("Caught unchecked exception", e);
		// Stored before createInternalError is called, so the catch-all exception is what
		// getInternalExceptionCause returns afterwards.
		this.internalExceptionCause = e;
		Error error = createInternalError(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.UNKNOWN_ERROR, null);
		return ErrorHelper.createErrorResponseEntity(error, request);
	}

	/**
	 * Returns whichever throwable was last assigned, by any request, since the field is static and
	 * neither the missing-argument nor the id handler assigns it here.
	 */
	public static Throwable getInternalExceptionCause() {
		return internalExceptionCause;
	}
}
