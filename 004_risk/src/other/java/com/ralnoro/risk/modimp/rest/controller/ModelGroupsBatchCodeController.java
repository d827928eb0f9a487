/*
 * Generates batch code for model groups at POST /modelGroups/batchCode. It hands the request body
 * to ImplementationService and returns 201 with a weak ETag, a timestamp and a Location header. A
 * MimException becomes a RestException with status 500 for INTERNAL_ERROR and 400 for every other
 * error type. The class's handler then answers with that Error, using the status code stored in
 * it. Other exceptions are logged and rethrown wrapped in a RuntimeException. The static block
 * registers the POST link at the root with an empty media type.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.spring.ErrorResponseFactory;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.modimp.rest.ImplementationRestURIConstants;
import com.ralnoro.risk.modimp.rest.reps.ModelGroupsBatchCodeRep;
import com.ralnoro.risk.modimp.services.ImplementationService;
import com.ralnoro.risk.modinv.services.MimErrorType;
import com.ralnoro.risk.modinv.services.MimException;
import com.ralnoro.risk.modinv.util.RestUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Generates model groups batch code
 */
@Controller
@RequestMapping(value = "/modelGroups")
public class ModelGroupsBatchCodeController {
    private static final Log logger = LogFactory.getLog(ModelGroupsBatchCodeController.class);

    private static final String GENERATE_MODEL_GROUPS_BATCH_CODE = "generateModelGroupsBatchCode";

    private ImplementationService implementationService;

    static {
        // The registered path /modelGroups/batchCode matches the class path /modelGroups plus the
        // method path /batchCode.
        RootController.addLink(HttpMethod.POST, GENERATE_MODEL_GROUPS_BATCH_CODE,
                ImplementationRestURIConstants.MODEL_GROUPS_BATCH_CODE, "");
    }

    @Autowired
    public ModelGroupsBatchCodeController(ImplementationService implementationService) {
        this.implementationService = implementationService;
    }

    /**
     * Creates model group batch code.
     *
     * @param modelGroupBatchCodeRequest The model group representation which will be used for code generation.
     * @return 201 if created. Response body contains the model group code.
     * @throws RestException
     */
    @RequestMapping(value = "/batchCode", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    public @ResponseBody ResponseEntity<ModelGroupsBatchCodeRep> generateModelGroupsBatchCode(@RequestBody ModelGroupsBatchCodeRep modelGroupBatchCodeRequest) throws RestException {
        logger.info("generateModleGroupsBatchCode");

        try {
            logger.debug("Calling model group batch in implementation service.");
            ModelGroupsBatchCodeRep modelGroupsBatchCode = implementationService.generateModelGroupsBatchCode(modelGroupBatchCodeRequest);
            logger.debug("Getting hash code.");
            // As with mapping creation, the ETag comes from the generated result's hashCode and
            // the timestamp from the current clock.
            String etag = RestUtils.hashCodeToWeakETag(modelGroupsBatchCode.hashCode());
            HttpHeaders headers = RestUtils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);

            logger.debug("Building links.");
            // The Location header takes this link's href, the batch code's URI.
            Link link = new Link(RequestMethod.GET.toString(), "self", ImplementationRestURIConstants.MODEL_GROUPS_BATCH_CODE);
            // The href is a fixed constant, so every call returns the same Location value whatever
            // code was generated.
            headers.add("Location", link.getHref());
            logger.debug("Finished. returning Response.");
            ResponseEntity re = new ResponseEntity<ModelGroupsBatchCodeRep>(modelGroupsBatchCode, headers, HttpStatus.CREATED);
            logger.debug("Returning response");
            return re;
        } catch (MimException e) {
				logger.error("\n\nFailure:" + e.getMessage() + " " + e.getErrorType(), e);
				// The error carries an empty link list.
				Links links = new Links();
            // pass rest exception to the exception handler to be handled.
            if (e.getErrorType() == MimErrorType.INTERNAL_ERROR) {
	 				// Only INTERNAL_ERROR maps to 500; the error type's code, message and details
	 				// are copied into the Error unchanged.
	 				throw new RestException(new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), e.getErrorType().getCode(), e.getMessage(), e.getDetails(), null, links));
				} else {
	 				// Every other MimErrorType is reported as 400, so any failure the service does
	 				// not mark as internal reaches the client as a bad request.
	 				throw new RestException(new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), e.getErrorType().getCode(), e.getMessage(), e.getDetails(), null, links));
				}
        } catch (Exception e) {
            // The RestException thrown in the MimException branch does not reach this clause,
            // because a catch clause covers only the try block.
            logger.error("Exception in generateModelGroupsBatchCode " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    @ExceptionHandler(RestException.class)
    public
    @ResponseBody
    ResponseEntity<com.ralnoro.commons.rest.util.Error> handleRestException(RestException re, HttpServletRequest request) {
        // The HTTP status is read back from the Error's own code, so the 500 or 400 chosen above
        // becomes the response status; the content-type header comes from ErrorResponseFactory
        // based on the request.
        return new ResponseEntity<com.ralnoro.commons.rest.util.Error>(re.getError(),
                ErrorResponseFactory.errorContentTypeHeader(request, null), HttpStatus.valueOf(re.getError().getHttpStatusCode()));
    }
}
