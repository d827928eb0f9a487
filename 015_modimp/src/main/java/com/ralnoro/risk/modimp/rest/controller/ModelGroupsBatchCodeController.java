/*
 * Serves one endpoint, POST /modelGroups/batchCode. It passes the request body to
 * RunInstanceService.generateModelGroupsBatchCode and returns the result with status 201, a weak
 * ETag taken from its hashCode, and a Location header. A MimException becomes a RestException
 * whose Error carries 500 for INTERNAL_ERROR and 400 for any other error type. This class's
 * ExceptionHandler then turns that RestException into the HTTP response. Any other exception is
 * wrapped in a RuntimeException and propagates out of this class.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.spring.ErrorResponseFactory;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupsBatchCodeRep;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceService;
import com.ralnoro.risk.modimp.util.RestUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/modelGroups")
public class ModelGroupsBatchCodeController {

	// Commons Logging
	private static final Log logger = LogFactory.getLog(ModelGroupsBatchCodeController.class);

	private static final String GENERATE_MODEL_GROUPS_BATCH_CODE = "generateModelGroupsBatchCode";
	/**
	 * Set once through the constructor and used by the single handler.
	 */
	private RunInstanceService implementationService;

	static {
		// Registered with an empty media type, unlike the other root links.
		RootController
			.addLink(HttpMethod.POST, GENERATE_MODEL_GROUPS_BATCH_CODE, "/modelGroups/batchCode", "");
	}

	/**
	 * Constructor injection, so the service is present as soon as the controller exists.
	 */
	@Autowired
	public ModelGroupsBatchCodeController(RunInstanceService implementationService) {
		this.implementationService = implementationService;
	}

	@RequestMapping(value = "/batchCode", method = RequestMethod.POST, produces = "application/json")
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public ResponseEntity<ModelGroupsBatchCodeRep> generateModelGroupsBatchCode(@RequestBody ModelGroupsBatchCodeRep modelGroupBatchCodeRequest)
			throws RestException {

		logger.info("generateModelGroupsBatchCode");

		try {
			logger.debug("Calling model group batch in implementation service.");
			ModelGroupsBatchCodeRep modelGroupsBatchCode = implementationService.generateModelGroupsBatchCode(modelGroupBatchCodeRequest);

			logger.debug("Getting hash code.");
			// The ETag depends on the generated rep's hashCode, and the timestamp on the current
			// time.
			String etag = RestUtils.hashCodeToWeakETag(modelGroupsBatchCode.hashCode());
			HttpHeaders headers = RestUtils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);

			logger.debug("Building links.");
			// The Location header takes the href of a self link to the batch code's URI.
			Link link = new Link(RequestMethod.GET.toString(), "self", "/modelGroups/batchCode");
			// The Location value is the fixed path /modelGroups/batchCode and does not depend on
			// the generated content.
			headers.add("Location", link.getHref());

			logger.debug("Finished. returning Response.");
			ResponseEntity<ModelGroupsBatchCodeRep> re = new ResponseEntity<>(modelGroupsBatchCode, headers, HttpStatus.CREATED);

			logger.debug("Returning response");
			return re;
		} catch (MimException e) {

			String msg = "\n\nFailure:" + e.getMessage() + " " + e.getErrorType();
			logger.error(msg, e);
			Links links = new Links();
			// Only INTERNAL_ERROR maps to 500; every other MimErrorType is reported to the client
			// as 400, with the type's code, message and details copied into the Error.
			if (e.getErrorType() == MimErrorType.INTERNAL_ERROR) {
				throw new RestException(new Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getErrorType().getCode(), e.getMessage(), e
						.getDetails(), null, links));
			} else {
				throw new RestException(new Error(HttpStatus.BAD_REQUEST.value(), e.getErrorType().getCode(), e.getMessage(), e.getDetails(),
						null, links));
			}

		} catch (Exception e) {
			// A RestException thrown from the MimException branch is not caught here, because
			// sibling catch blocks do not cover each other, so it reaches handleRestException.
			String msg = "Exception in generateModelGroupsBatchCode " + e.getMessage();
			logger.error(msg, e);
			throw new RuntimeException(e);

		}
	}

	/**
	 * The response status comes from the Error's HTTP status code, which is 500 or 400 for errors
	 * built above, and the content type header comes from ErrorResponseFactory for this request.
	 */
	@ExceptionHandler({ RestException.class })
	@ResponseBody
	public ResponseEntity<Error> handleRestException(RestException re, HttpServletRequest request) {
		return new ResponseEntity<Error>(re.getError(), ErrorResponseFactory.errorContentTypeHeader(request, null), HttpStatus.valueOf(re
			.getError().getHttpStatusCode()));
	}
}
