/*
 * Exposes the model group mappings under /modelGroupMappings: a sorted list, one mapping by
 * numeric id, create, update, and delete of several ids at once. Each handler delegates to
 * ImplementationService. Any mapping sent back gets links from getModelGroupMappingLinks, which
 * adds update and delete links only when SecurityUtils.canModify allows it. The list, get and
 * delete handlers let a MimException reach the MimException handler. Create and update instead
 * rewrap it as a RestException carrying a localized message, and the second handler turns that
 * into the error response. The static block registers the collection link with RootController.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.commons.rest.expr.SortBy;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.modimp.rest.ImplementationRestURIConstants;
import com.ralnoro.risk.modimp.rest.reps.ModelGroupMappingRep;
import com.ralnoro.risk.modimp.services.ImplementationService;
import com.ralnoro.risk.modimp.services.ModelGroupMappingFilter;
import com.ralnoro.risk.modimp.util.ImplementationRestUtils;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.SecurityUtils;
import com.ralnoro.risk.modinv.services.MimBadRequestException;
import com.ralnoro.risk.modinv.services.MimErrorType;
import com.ralnoro.risk.modinv.services.MimException;
import com.ralnoro.risk.modinv.services.RequestParams;
import com.ralnoro.risk.modinv.util.RestUtils;

import java.util.List;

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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping(value = ImplementationRestURIConstants.ALL_MODEL_GROUP_MAPPINGS)
public class ModelGroupMappingController {
    private static final Log logger = LogFactory.getLog(ModelGroupMappingController.class);

    private static final String MODEL_GROUP_MAPPINGS_NAME = "modelGroupMappings";
    /**
     * The item media types for the collection: the vendor mapping type and plain JSON, combined
     * into one string.
     */
    private static final String MODEL_GROUP_MAPPINGS_MEDIA_TYPES = ResourceCollection.accepts(new String[] {
            "application/vnd.sas.modimp.rest.model.group.mapping+json", MediaType.APPLICATION_JSON_VALUE });

    private ImplementationService implementationService;

    static {
        // add the links to this controller in the root resource
        RootController.addLink(HttpMethod.GET, MODEL_GROUP_MAPPINGS_NAME, ImplementationRestURIConstants.ALL_MODEL_GROUP_MAPPINGS,
                "application/vnd.sas.collection");
    }

    @Autowired
    public ModelGroupMappingController(ImplementationService implementationService) {
        this.implementationService = implementationService;
    }

    /**
     * Serves both GET and HEAD for the whole collection; the only option a client has is the sort
     * order.
     */
    @RequestMapping(method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE,
            "application/vnd.sas.collection+json" })
    public
    @ResponseBody
    ResponseEntity<?> getModelGroupMappings(@RequestParam(value = "sortBy", required = false) String sortBy,
                                            HttpServletRequest request)
            throws MimException {
        // With no sortBy parameter the list is sorted by name, so the response order is always
        // defined.
        if (sortBy == null) {
            sortBy = "name";
        }

        List<SortKey> sortKeys = SortBy.parseSortKeys(sortBy);
        // The parsed keys are checked against the field names in
        // ModelGroupMappingFilter.FILTER_FIELDS_MAP before any data is fetched, so an unknown sort
        // field fails before the service is called.
        RequestParams.validateSortKeys(sortKeys, ModelGroupMappingFilter.FILTER_FIELDS_MAP.keySet());

        // Start 0 and -1 ask the service for every mapping, ordered by the validated keys.
        RequestParams requestParams = new RequestParams(0, -1, sortKeys);
        List<ModelGroupMappingRep> modelGroupMappings = implementationService.getModelGroupMappingReps(requestParams);

        // Each mapping gets its own self, update and delete links before it is wrapped, so the
        // permission check runs once per item.
        for (ModelGroupMappingRep modelGroupMapping : modelGroupMappings) {
            List<Link> links = getModelGroupMappingLinks(modelGroupMapping);
            modelGroupMapping.setLinks(links);
        }

        // This Links object is handed to the collection below and only receives the create link
        // afterwards.
        Links collectionLinks = new Links();

        ResourceCollection<ModelGroupMappingRep> modelGroupMappingCollection = new ResourceCollection<ModelGroupMappingRep>(modelGroupMappings,
                0, -1, modelGroupMappings.size(), collectionLinks, MODEL_GROUP_MAPPINGS_MEDIA_TYPES, MODEL_GROUP_MAPPINGS_NAME);

        String modelGroupMappingsUrl = ImplementationRestUtils.getRestPath(ImplementationRestURIConstants.ALL_MODEL_GROUP_MAPPINGS);
        // The create link is a POST to the collection URL itself, typed with the vendor mapping
        // media type expected in the request body.
        Link createLink = new Link(HttpMethod.POST.name(), "create", modelGroupMappingsUrl);
        createLink.setType("application/vnd.sas.modimp.rest.model.group.mapping+json");
        collectionLinks.add(createLink);

        // The self URL is built from the incoming request as well as the collection path, so
        // unlike the create link it depends on how the caller made the request.
        String uri = RestUtils.getUrlWithParams(request, modelGroupMappingsUrl);
        RestUtils.addSelfLink(modelGroupMappingCollection, uri);

        return new ResponseEntity<ResourceCollection<ModelGroupMappingRep>>(modelGroupMappingCollection, HttpStatus.OK);
    }

    /**
     * The optional models flag defaults to false and is passed to the service as withModels.
     */
    @RequestMapping(value = "/{modelGroupMappingId}", method = { RequestMethod.GET, RequestMethod.HEAD },
                    produces = { MediaType.APPLICATION_JSON_VALUE })
    public
    @ResponseBody
    ResponseEntity<?> getModelGroupMapping(@PathVariable("modelGroupMappingId") int modelGroupMappingId,
                                    @RequestParam(value = "models", defaultValue = "false") boolean withModels)
            throws MimException {

        // The id is bound as an int, so a non-numeric path segment fails conversion before this
        // method runs.
        ModelGroupMappingRep modelGroupMapping = implementationService.getModelGroupMappingRep(modelGroupMappingId, withModels);

        modelGroupMapping.setLinks(getModelGroupMappingLinks(modelGroupMapping));

        // The same millisecond value from the mapping's update time feeds both the timestamp
        // argument and the ETag, so the ETag changes whenever the stored update time changes.
        long updatedTime = modelGroupMapping.getUpdatedTime().getTime();
        HttpHeaders repHeaders = RestUtils.addHeaders(new HttpHeaders(), updatedTime, RestUtils.toETag(updatedTime));

        return new ResponseEntity<ModelGroupMappingRep>(modelGroupMapping, repHeaders, HttpStatus.OK);
    }

    /**
     * Creates a model group mapping.
     * <p/>
     * <h4>Sample Request:</h4>
     * <pre>
     *  POST /modelGroupMappings
     *  Host: myhost.example:8111
     *  Content-Type: application/json
     * </pre>
     *
     * <h4>Response:</h4>
     * <pre>
     *  HTTP/1.1 201 Created
     *  Status: 201 Created
     * </pre>
     *
     * @param modelGroupMapping The model group mapping representation to be created.
     * @return 201 if created. Response body contains the model group mapping representation.
     * @throws RestException
     */
    @RequestMapping(method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    public @ResponseBody ResponseEntity<ModelGroupMappingRep> createModelGroupMapping(@RequestBody ModelGroupMappingRep modelGroupMapping) throws RestException {
        // The name is logged before the service call, so a failed create is still recorded.
        logger.info("createModleGroupMapping, name=" + modelGroupMapping.getName());

        try {
            ModelGroupMappingRep createdModelGroupMapping = implementationService.createModelGroupMapping(modelGroupMapping);
            // The weak ETag is derived from the created representation's hashCode, and it is
            // computed before the links are attached at the line below.
            String etag = RestUtils.hashCodeToWeakETag(createdModelGroupMapping.hashCode());
            // The timestamp here is the current clock rather than a time taken from the mapping,
            // unlike the single-mapping GET.
            HttpHeaders headers = RestUtils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);

            createdModelGroupMapping.setLinks(getModelGroupMappingLinks(createdModelGroupMapping));

            return new ResponseEntity<ModelGroupMappingRep>(createdModelGroupMapping, headers, HttpStatus.CREATED);
        } catch(MimException e) {
            // The service's own message is inserted into the localized "cannot be created" format.
            String message = String.format(
                    Messages.getString("ModelGroupMappingController.Error.ModelGroupMappingCannotBeCreated.fmt"), e.getMessage());
            // The RestException thrown here is handled by handleRestException, not by the
            // MimException handler.
            throw RestUtils.createRestException(e, message);
        }
    }

    @RequestMapping(value = "/{modelGroupMappingId}", method = RequestMethod.PUT, produces = {
                    MediaType.APPLICATION_JSON_VALUE })
    @ResponseStatus(HttpStatus.OK)
    public
    @ResponseBody
    ResponseEntity<ModelGroupMappingRep> updateModelGroupMapping(@PathVariable("modelGroupMappingId") int modelGroupMappingId,
                                                          @RequestBody ModelGroupMappingRep modelGroupMapping)
            throws RestException {

        logger.info("createModleGroupMapping, name=" + modelGroupMapping.getName());
        try {
            // The id in the path must match the id in the body. For example, PUT
            // /modelGroupMappings/7 with a body id of 8 throws MimBadRequestException, and the
            // catch below rewraps it with the "cannot be updated" message.
            if (modelGroupMappingId != modelGroupMapping.getId()) {
                throw new MimBadRequestException(MimErrorType.MODIMP_BAD_MODEL_GROUP_MAPPING_ID, String.format(
                        Messages.getString("ModelGroupMappingController.error.ModelGroupMappingIdsDontMatch.fmt"),
                        modelGroupMappingId, modelGroupMapping.getId()));
            }

            // The whole body is passed to the service; the path id is only used for the match
            // check above.
            ModelGroupMappingRep modelGroupMappingRep = implementationService.updateModelGroupMapping(modelGroupMapping);
            List<Link> links = getModelGroupMappingLinks(modelGroupMappingRep);
            modelGroupMappingRep.setLinks(links);

            // Unlike create, the update response carries no ETag or timestamp headers.
            return new ResponseEntity<ModelGroupMappingRep>(modelGroupMappingRep, HttpStatus.OK);
        } catch (MimException e) {
            String message = String.format(
                    Messages.getString("ModelGroupMappingController.Error.ModelGroupMappingCannotBeUpdated.fmt"),
                    e.getMessage());
            throw RestUtils.createRestException(e, message);
        }
    }

    /**
    * Deletes model group mappings
    * <p/>
    * <h4>Sample Request:</h4>
    * <pre>
    *  DELETE /modelGroupMappings/342332
    *  Host: myhost.example:8111
    * </pre>
    *
    * <h4>Response:</h4>
    * <pre>
    *  HTTP/1.1 204
    *  Status: 204
    * </pre>
    *
    */
    @RequestMapping(value = "/{modelGroupMappingIds}", method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    public
    @ResponseBody
    void deleteModelGroupMapping(@PathVariable("modelGroupMappingIds") List<Integer> modelGroupMappingIds)
            throws MimException {
        // Spring splits a comma-separated path segment into the list, so DELETE
        // /modelGroupMappings/3,5 deletes ids 3 and 5 in one service call.
        logger.info("deleteModelGroupMapping, modelGroupMappingIds="+modelGroupMappingIds);
        implementationService.deleteModelGroupMapping(modelGroupMappingIds);
    }



    /**
     * Builds the per-mapping links. Every mapping gets a self link, and only a mapping the caller
     * may modify also gets update and delete links, all pointing at the same URL.
     */
    private List<Link> getModelGroupMappingLinks(ModelGroupMappingRep modelGroupMapping) {
        Links links = new Links();

        // The mapping's id is appended to the collection path, giving one URL for GET, PUT and
        // DELETE.
        String modelGroupUrl = ImplementationRestUtils.getRestPath(
                ImplementationRestURIConstants.ALL_MODEL_GROUP_MAPPINGS, modelGroupMapping.getId());

        Link selfLink = new Link(HttpMethod.GET.name(), "self", modelGroupUrl);
        selfLink.setType("application/vnd.sas.modimp.rest.model.group.mapping+json");
        selfLink.setTitle(modelGroupMapping.getName());
        links.add(selfLink);

        // SecurityUtils decides per mapping, so a list can mix mappings with and without update
        // and delete links.
        if (SecurityUtils.canModify(modelGroupMapping)) {
            Link updateLink = new Link(HttpMethod.PUT.name(), "update", modelGroupUrl);
            updateLink.setType("application/vnd.sas.modimp.rest.model.group.mapping+json");
            updateLink.setTitle(modelGroupMapping.getName());
            links.add(updateLink);

            // The delete link carries a title but no media type.
            Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", modelGroupUrl);
            deleteLink.setTitle(modelGroupMapping.getName());
            links.add(deleteLink);
        }

        return links.getLinks();
    }

    /**
     * This receives a MimException raised directly by the list, get and delete handlers, including
     * one from sort-key validation.
     */
    @ExceptionHandler(MimException.class)
    public
    @ResponseBody
    ResponseEntity<com.ralnoro.commons.rest.util.Error> handleMimPermissionException(MimException e, HttpServletRequest request) {
        logger.error("Caught mim exception", e);
        return RestUtils.createErrorResponseEntity(e, request);
    }

    /**
     * This receives the RestException built in create and update; its Error already carries the
     * status and message, so it is passed on as is.
     */
    @ExceptionHandler(RestException.class)
    public
    @ResponseBody
    ResponseEntity<com.ralnoro.commons.rest.util.Error> handleRestException(RestException re, HttpServletRequest request) {
        logger.error("Caught rest exception", re);
        return RestUtils.createErrorResponseEntity(re.getError(), request);
    }



}
