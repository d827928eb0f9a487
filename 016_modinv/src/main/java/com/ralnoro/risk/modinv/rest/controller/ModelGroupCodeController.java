/*
 * Exposes one POST endpoint that takes a model group code body and passes it to the inventory
 * service. It returns the resulting representation with status 201, plus ETag, time and Location
 * headers. Class loading runs the static block, which registers this endpoint as an entry point on
 * the root controller. Any MimException thrown by this controller's handlers is turned into an
 * error response by the local exception handler.
 */
package com.ralnoro.risk.modinv.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.modinv.rest.RestURIConstants;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupCodeRep;
import com.ralnoro.risk.modinv.services.InventoryService;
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

@Controller
@RequestMapping(value = "/modelGroups/code")
public class ModelGroupCodeController {

    /**
     * The relation name under which the root controller lists this endpoint; the static block
     * below passes it in.
     */
    private static final String CREATE_MODEL_GROUP_CODE = "createModelGroupCode";

    private static final Log logger = LogFactory.getLog(ModelGroupCodeController.class);

    private InventoryService inventoryService;

    static {
        // add entry points to the root controller
        RootController.addLink(HttpMethod.POST, CREATE_MODEL_GROUP_CODE, "/modelGroups/code", "application/vnd.sas.modinv.rest.modelgroup.code");
    }

    /**
     * Spring injects the service through this constructor; the POST handler uses it as its only
     * dependency.
     */
    @Autowired
    public ModelGroupCodeController(InventoryService inventoryService) {
        this.inventoryService = inventoryService;
    }

    @RequestMapping(method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<ModelGroupCodeRep> createModelGroupCode(@RequestBody ModelGroupCodeRep modelGroupCodeRequst) throws MimException {
        // Logs the incoming id before the service call, so the request is recorded even if
        // generation fails.
        logger.info("addModelGroup name=" + modelGroupCodeRequst.getId());

        // Everything below reads the returned representation, not the request body.
        ModelGroupCodeRep createdModelGroupCode = inventoryService.getModelGroupCodeRep(modelGroupCodeRequst);
        // The weak ETag comes from the result's hashCode, so two results with equal hash codes
        // share the same tag.
        String etag = RestUtils.hashCodeToWeakETag(createdModelGroupCode.hashCode());
        HttpHeaders headers = RestUtils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);

        // Location points at the model group resource, which is /modelGroups plus the returned id,
        // not at /modelGroups/code; an id of 12 gives a path ending in /modelGroups/12.
        Link link = new Link(RequestMethod.GET.toString(), RestURIConstants.REL_SELF, RestUtils.getRestPath("/modelGroups", createdModelGroupCode.getId()));

        headers.add("Location", link.getHref());

        // Passes CREATED explicitly, matching the @ResponseStatus annotation on this method.
        return new ResponseEntity<ModelGroupCodeRep>(createdModelGroupCode, headers, HttpStatus.CREATED);
    }

    /**
     * Returns a problem representation for a MIM exception
     * @param e The MIM exception
     * @param request The HTTP request
     * @return an error object
     */
    @ExceptionHandler(MimException.class)
    @ResponseBody
    @SuppressWarnings("unchecked")
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleMimPermissionException(MimException e, HttpServletRequest request)
    {
        // Logs the full stack trace at error level before the response body is built.
        logger.error("Caught mim exception", e);

        // RestUtils chooses the status and error body from the exception and the request.
        return RestUtils.createErrorResponseEntity(e, request);
    }
}
