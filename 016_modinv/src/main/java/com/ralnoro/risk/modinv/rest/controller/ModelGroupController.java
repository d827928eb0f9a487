package com.ralnoro.risk.modinv.rest.controller;

import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.commons.rest.expr.SortBy;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.modinv.rest.RestURIConstants;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupModelRep;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupRep;
import com.ralnoro.risk.modinv.rest.reps.ModelRep;
import com.ralnoro.risk.modinv.rest.reps.NamedEntityRep;
import com.ralnoro.risk.modinv.rest.reps.UdlTemplateRep;
import com.ralnoro.risk.modinv.rest.reps.types.OutVarRollUpType;
import com.ralnoro.risk.modinv.services.DirectoryService;
import com.ralnoro.risk.modinv.services.InventoryService;
import com.ralnoro.risk.modinv.services.MimBadRequestException;
import com.ralnoro.risk.modinv.services.MimErrorType;
import com.ralnoro.risk.modinv.services.MimException;
import com.ralnoro.risk.modinv.services.MimInternalErrorException;
import com.ralnoro.risk.modinv.services.MimNotFoundException;
import com.ralnoro.risk.modinv.services.ModelGroupFilter;
import com.ralnoro.risk.modinv.services.RequestParams;
import com.ralnoro.risk.modinv.util.Messages;
import com.ralnoro.risk.modinv.util.RestUtils;
import com.ralnoro.risk.modinv.util.SecurityUtils;

import java.util.List;

import javax.annotation.Nonnull;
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

/**
 * Model Group controller
 *
 */
@Controller
@RequestMapping("/modelGroups")
public class ModelGroupController {

    private static final Log logger = LogFactory.getLog(ModelGroupController.class);

    //rel name for model groups
    private static final String MODEL_GROUPS_NAME = "modelGroups";

    //collection media types of model groups
    private static final String MODEL_GROUPS_MEDIA_TYPES = ResourceCollection.accepts(
            "application/vnd.sas.modinv.rest.model.group+json", MediaType.APPLICATION_JSON_VALUE);

    private static final String ROLLUP_TYPE_COLLECTION_NAME = "rollupTypes";

    private static final String UDL_COLLECTION_NAME = "udls";

    private static final String CREATE_MODEL_GROUP = "createModelGroup";

    private static final String MODEL_OVERRIDE_IMPORTS_COLLECTION_NAME = "modelOverrideImports";

    @Autowired
    private InventoryService inventoryService;

    @Autowired
    private DirectoryService directoryService;

    static {
        RootController.addLink(HttpMethod.GET, MODEL_GROUPS_NAME, "/modelGroups",
                "application/vnd.sas.collection");
        RootController.addLink(HttpMethod.POST, CREATE_MODEL_GROUP, "/modelGroups",
                "application/vnd.sas.modinv.rest.model.group");
    }

    /**
     * Gets all Model Groups that meet the specified criteria.
     *
     * Supports sorting and filtering of results.
     *
     * @param sortBy sort parameters
     * @param name name pattern filter
     * @param description description pattern filter
     * @return the collection of model groups
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD},
                    produces = {MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<ModelGroupRep>> getModelGroups(
            @RequestParam(value = "sortBy", required = false) String sortBy,
            @RequestParam(value = "name", required = false) String name,
            @RequestParam(value = "description", required = false) String description,
            HttpServletRequest request) {
        // Name and description are both optional; a null value is handed to the filter as is.
        ModelGroupFilter modelFilter = new ModelGroupFilter(name, description);
        List<SortKey> sortKeys = SortBy.parseSortKeys(sortBy);
        // Rejects sort keys that are not filter fields, so an unknown sortBy field fails here
        // before the service is called.
        RequestParams.validateSortKeys(sortKeys, ModelGroupFilter.FILTER_FIELDS_MAP.keySet());
        RequestParams requestParams = new RequestParams(sortKeys);

        // The service applies the filter and sort; paging values come from requestParams, and the
        // total passed to the collection below is just the size of this list.
        List<ModelGroupRep> modelGroups = inventoryService.getModelGroupReps(modelFilter, requestParams);
        // add links to results
        for (ModelGroupRep modelGroup : modelGroups) {
            // Each group's links depend on the caller's rights, so they are built per item rather
            // than shared.
            List<Link> links = getModelGroupLinks(modelGroup);
            modelGroup.setLinks(links);
        }

        // create collection
        ResourceCollection<ModelGroupRep> modelGroupCollection = new ResourceCollection<>(
                modelGroups, requestParams.getStart(), requestParams.getLimit(),
                (long) modelGroups.size(), null, MODEL_GROUPS_MEDIA_TYPES, MODEL_GROUPS_NAME);

        // add link for creating a modelGroup
        List<Link> collectionLinks = modelGroupCollection.getLinks();
        // Relative path for the create link, while per-item links use getRestPath; the two helpers
        // are kept apart as written.
        String modelGroupUrl = RestUtils.getRelativeRestPath("/modelGroups");
        Link createLink = new Link(HttpMethod.POST.name(), "create", modelGroupUrl);
        createLink.setType("application/vnd.sas.modinv.rest.model.group+json");
        collectionLinks.add(createLink);

        //add self link
        String uri = RestUtils.getUrlWithParams(request, modelGroupUrl);
        // The self link keeps the request's query parameters, so following it repeats the same
        // filter and sort.
        RestUtils.addSelfLink(modelGroupCollection, uri);

        return new ResponseEntity<>(modelGroupCollection, HttpStatus.OK);
    }

    /**
     * Gets a specific model group
     * @param modelGroupId model group id
     * @return model group or a "not found" message
     * @throws MimNotFoundException when model is not found returns 404
     */
    @RequestMapping(
            value = "/{modelGroupId}",
            method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<ModelGroupRep> getModelGroup(@PathVariable("modelGroupId") int modelGroupId,
            @RequestParam(value = "fields", required = false) List<String> fields)
            throws MimNotFoundException {

        // get model group and add links
        ModelGroupRep modelGroup = inventoryService.getModelGroupRep(modelGroupId, fields);
        // Links must be set before the etag is built; the etag depends only on the updated time,
        // so link changes do not alter it.
        modelGroup.setLinks(getModelGroupLinks(modelGroup));

        // add links for nested models
        updateModelLinks(modelGroup);

        // add etag
        long updatedTime = modelGroup.getUpdatedTime().getTime();
        // The ETag and the last-modified value both come from the same updated time, so a client
        // sees a change only when that time moves.
        HttpHeaders repHeaders = RestUtils.addHeaders(new HttpHeaders(),
                updatedTime, RestUtils.toETag(updatedTime));

        return new ResponseEntity<ModelGroupRep>(modelGroup, repHeaders, HttpStatus.OK);
    }

    /*
     * Modify the model links so they have URIs in the modinv format
     *
     * @param modelGroup the model group to process
     */
    private static void updateModelLinks(ModelGroupRep modelGroup) {
        // Groups with no nested models, for example when the fields list leaves them out, return
        // here with no links added.
        if ((modelGroup.getModelGroupModels() == null)) {
            return;
        }

        for (ModelGroupModelRep modelGroupModel : modelGroup.getModelGroupModels()) {
            ModelRep model = modelGroupModel.getModel();
            // A membership entry may carry no model; such entries are left without links.
            if (model != null) {
                model.setLinks(ModelController.getModelLinks(model));
            }
        }
    }

    /**
     * Creates a new Model Group based on supplied representation.
     *
     * @param modelGroupRep The representation for the new model group.
     * @return The final representation, with links and created/updated datetime.
     * @throws RestException Throws REST exception if model group can't be created
     */
    @RequestMapping(method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<ModelGroupRep> createModelGroup(
            @RequestBody ModelGroupRep modelGroupRep) throws RestException {
        // Logs before the service call, so a failed create is still recorded by name.
        logger.info("addModelGroup name=" + modelGroupRep.getName());
        try {
            ModelGroupRep createdModelGroup = inventoryService.createModelGroup(modelGroupRep);
            List<Link> links = getModelGroupLinks(createdModelGroup);
            createdModelGroup.setLinks(links);

            // No stored updated time is used here; the weak ETag comes from the rep's hashCode and
            // the header time is the current clock.
            String etag = RestUtils.hashCodeToWeakETag(createdModelGroup.hashCode());
            HttpHeaders headers = RestUtils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);

            return new ResponseEntity<>(createdModelGroup, headers, HttpStatus.CREATED);
        } catch (MimException e) {
            String message = String.format(Messages.getString("ModelGroupController.Error.ModelGroupCannotBeCreated.fmt"), e.getMessage());
            // Any MimException is wrapped with a localized message and rethrown as a
            // RestException, which handleRestException turns into the error response.
            throw RestUtils.createRestException(e, message);
        }
    }

    /**
     * Updates an existing Model Group based on supplied representation.
     *
     * @param modelGroupId The id of the model group to update
     * @param modelGroupRep The representation to update the model group to.
     * @return The final representation, with links and updated date time, and a 200 OK status.
     * @throws RestException Throws REST exception if model group can't be updated
     */
    @RequestMapping(value = "/{modelGroupId}", method = RequestMethod.PUT, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseEntity<ModelGroupRep> updateModelGroup(
            @PathVariable("modelGroupId") int modelGroupId,
            @RequestBody ModelGroupRep modelGroupRep) throws RestException {
        logger.info("updateModelGroup modelGroupId=" + modelGroupId);

        try {

            // The path id and the body id must match; a body with a different id is rejected
            // before any update is attempted.
            if (modelGroupId != modelGroupRep.getId()) {
                throw new MimBadRequestException(MimErrorType.BAD_MODEL_GROUP_ID,
                        String.format(Messages.getString("ModelGroupController.Error.ModelGroupIdsDontMatch.fmt"), modelGroupId, modelGroupRep.getId()));
            }

            ModelGroupRep updatedModelGroup = inventoryService.updateModelGroup(modelGroupRep);
            List<Link> links = getModelGroupLinks(updatedModelGroup);
            updatedModelGroup.setLinks(links);

            // Unlike create, no ETag or time headers are sent on update.
            return new ResponseEntity<>(updatedModelGroup, HttpStatus.OK);
        } catch (MimException e) {
            String message = String.format(Messages.getString("ModelGroupController.Error.ModelGroupCannotBeUpdated.fmt"), e.getMessage());
            throw RestUtils.createRestException(e, message);
        }
    }

    /**
     * Deletes the model groups in the inventory
     *
     * @param modelGroupIds the model group ids to delete
     */
    @RequestMapping(value = "/{modelGroupIds}", method = RequestMethod.DELETE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteModelGroups(
            @PathVariable("modelGroupIds") List<Integer> modelGroupIds) throws MimException {
        logger.info("deleteModelGroup modelGroupIds=" + modelGroupIds);
        // All ids from the path, such as "/modelGroups/3,7", go to one service call; an empty list
        // is passed through unchanged.
        inventoryService.deleteModelGroup(modelGroupIds);
    }

    /**
     * Gets all possible output variable rollup types
     *
     * @return a collection of named entities
     */
    @RequestMapping(value = "/" + ROLLUP_TYPE_COLLECTION_NAME, method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = {MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<NamedEntityRep>> getRollupTypes() {
        // The rollup types are read from the OutVarRollUpType entity set; the list is not paged,
        // so start is 0 and limit is -1.
        List<NamedEntityRep> rollupTypes = inventoryService.getNamedEntities(OutVarRollUpType.class);

        ResourceCollection<NamedEntityRep> rollupTypeCollection = new ResourceCollection<>(rollupTypes,
                0L, -1, (long) rollupTypes.size(), null, RestURIConstants.NAMED_ENTITY_MEDIA_TYPES, ROLLUP_TYPE_COLLECTION_NAME);

        // Add self link
        RestUtils.addSelfLink(rollupTypeCollection, RestUtils.getRelativeRestPath("/modelGroups"
                + "/" + ROLLUP_TYPE_COLLECTION_NAME));

        return new ResponseEntity<>(rollupTypeCollection, HttpStatus.OK);
    }
    
    /**
     * Gets the list of UDL templates.
     * 
     * @return a collection of available UDL templates
     */
    @RequestMapping(value = "/udlTemplates",
            method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = {MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<UdlTemplateRep>> getUdlTemplates() {

        // Templates are always returned as one unpaged list.
        List<UdlTemplateRep> udlTemplates = inventoryService.getUdlTemplates();

        // add links to results
        for (UdlTemplateRep udlTemplate : udlTemplates) {
            // Each template gets only a self link; none depend on the caller's rights.
            List<Link> links = getUdlTemplateLinks(udlTemplate);
            udlTemplate.setLinks(links);
        }

        // create collection
        ResourceCollection<UdlTemplateRep> udlTemplateCollection = new ResourceCollection<>(
                udlTemplates, 0L, -1, (long) udlTemplates.size(), null, "application/vnd.sas.modinv.rest.udl.template", UDL_COLLECTION_NAME);

        // Add self link
        String uri = RestUtils.getRelativeRestPath("/modelGroups/udlTemplates");
        RestUtils.addSelfLink(udlTemplateCollection, uri);

        return new ResponseEntity<>(udlTemplateCollection, HttpStatus.OK);
    }

    /**
     * Returns one UDL template with an ETag taken from its created time, since templates carry no
     * updated time here.
     */
    @RequestMapping(value = "/udlTemplates/{udlTemplateId}",
            method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = {MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.modinv.rest.udl.template+json"})
    @ResponseBody
    public ResponseEntity<UdlTemplateRep> getUdlTemplate(@PathVariable("udlTemplateId") int udlTemplateId) throws MimNotFoundException {

        UdlTemplateRep udlTemplate = inventoryService.getUdlTemplate(udlTemplateId);

        udlTemplate.setLinks(getUdlTemplateLinks(udlTemplate));

        // add etag
        long updatedTime = udlTemplate.getCreatedTime().getTime();
        HttpHeaders repHeaders = RestUtils.addHeaders(new HttpHeaders(),
                updatedTime, RestUtils.toETag(updatedTime));

        return new ResponseEntity<>(udlTemplate, repHeaders, HttpStatus.OK);
    }

    /**
     * Gets the collection of override imports 
     */
    @RequestMapping(value = "/overrides/imports", method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = {MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<String>> getOverrideImports() throws MimException {
        // Every failure, checked or not, is logged and replaced with an internal error, so the
        // client never sees the underlying cause.
        try {
            List<String> overrideFileNames = directoryService.getOverrideImportFilenames();
            ResourceCollection<String> overridesCollection = new ResourceCollection<>(
                    overrideFileNames, 0L, -1, (long) overrideFileNames.size(), null,
                    RestURIConstants.NAMED_ENTITY_MEDIA_TYPES, MODEL_OVERRIDE_IMPORTS_COLLECTION_NAME);

            // Add self link
            String uri = RestUtils.getRelativeRestPath("/modelGroups/overrides/imports");
            RestUtils.addSelfLink(overridesCollection, uri);

            return new ResponseEntity<>(overridesCollection, HttpStatus.OK);
        } catch (Exception e) {
            logger.error("Failed to fetch override import filenames", e);
            throw new MimInternalErrorException(Messages.getString("ModelGroupController.Error.CouldNotLoadModelOverrideImports.txt"));
        }
    }

    /**
     * Gets the collection of override objects
     * 
     * @param modelOverrideImportTableName the name of the override table to obtain
     * @return model overrides or a "not found" message
     * @throws MimException when model override import table is not found returns 404
     */
    @RequestMapping(value = "/overrides/imports/{importId}", method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = {MediaType.APPLICATION_JSON_VALUE, "application/vnd.sas.collection+json"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<ModelGroupModelRep>> getModelOverrides(
            @PathVariable("importId") String modelOverrideImportTableName)
            throws MimException {

        // Each override entry's model is read without a null check, so every entry here must hold
        // a model.
        List<ModelGroupModelRep> modelOverrides = inventoryService.getModelOverrides(modelOverrideImportTableName);

        // add links for models that have an id
        for (ModelGroupModelRep modelGroupModelRep : modelOverrides) {
            ModelRep model = modelGroupModelRep.getModel();
            // An id of 0 marks a model that is not in the inventory, so no links can point to it.
            if (model.getId() != 0) {
                model.setLinks(ModelController.getModelLinks(model));
            }
        }

        // Reuses the "udls" collection name for the overrides.
        ResourceCollection<ModelGroupModelRep> overridesCollection = new ResourceCollection<>(
                modelOverrides, 0L, -1, (long) modelOverrides.size(), null,
                RestURIConstants.NAMED_ENTITY_MEDIA_TYPES, UDL_COLLECTION_NAME);

        // Add self link
        String uri = RestUtils.getRelativeRestPath("/modelGroups/overrides/imports");
        // The self link points at the imports collection, not at this import's own path.
        RestUtils.addSelfLink(overridesCollection, uri);

        return new ResponseEntity<>(overridesCollection, HttpStatus.OK);
    }

    /**
     * Performs a specified action against a model group
     *
     * @throws MimException when the action is invalid or fails
     */
    @RequestMapping(
            value = "/{modelGroupId}",
            method = RequestMethod.POST,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void performAction(@PathVariable int modelGroupId,
            @RequestParam(value = "action", required = true) @Nonnull String action)
            throws MimException {
        // "resetOverrides" is the only supported action; any other value gives a bad request.
        if ("resetOverrides".equals(action)) {
            resetOverrides(modelGroupId);
        } else {
            // invalid action entered
            throw new MimBadRequestException(MimErrorType.INVALID_ACTION,
                    String.format(Messages.getString("ModelGroupController.Error.InvalidAction.fmt"), action));
        }
    }

    /**
     * Resets the modelGroup's overrides
     */
    protected void resetOverrides(int modelGroupId) throws MimException {
        // Protected so subclasses can change how the reset is done; performAction calls it only
        // after the action name has matched.
        logger.info("resetOverrides for " + modelGroupId);
        inventoryService.resetModelGroupOverrides(modelGroupId);
    }

    /**
     * Returns a list of links for the model group
     */
    private static List<Link> getModelGroupLinks(ModelGroupRep modelGroup) {
        Links links = new Links();

        // Self, update and delete all share this one URL and differ only in HTTP method.
        String modelGroupUrl = RestUtils.getRestPath("/modelGroups", modelGroup.getId());
        Link selfLink = new Link(HttpMethod.GET.name(), "self", modelGroupUrl);
        selfLink.setType("application/vnd.sas.modinv.rest.model.group+json");
        selfLink.setTitle(modelGroup.getName());
        links.add(selfLink);

        // Update and delete links appear only when the current user may modify the inventory; the
        // self link is always present.
        if (SecurityUtils.canModifyInventory(modelGroup)) {
            Link updateLink = new Link(HttpMethod.PUT.name(), "update", modelGroupUrl);
            updateLink.setType("application/vnd.sas.modinv.rest.model.group+json");
            updateLink.setTitle(modelGroup.getName());
            links.add(updateLink);

            Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", modelGroupUrl);
            deleteLink.setTitle(modelGroup.getName());
            links.add(deleteLink);
        }

        return links.getLinks();
    }

    /*
     * Get the links for the UDL Template
     */
    private static List<Link> getUdlTemplateLinks(UdlTemplateRep udlTemplate) {
        Links links = new Links();

        String modelGroupUrl = RestUtils.getRestPath("/modelGroups/udlTemplates", udlTemplate.getId());
        Link selfLink = new Link(HttpMethod.GET.name(), "self", modelGroupUrl);
        selfLink.setType("application/vnd.sas.modinv.rest.udl.template+json");
        selfLink.setTitle(udlTemplate.getName());
        links.add(selfLink);

        return links.getLinks();
    }

    /**
     * Converts a MIM exception into an error response
     * @param e the exception
     * @param request request object
     * @return error response
     */
    @ExceptionHandler(MimException.class)
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleMimPermissionException(MimException e, HttpServletRequest request) {
        // Logged at error level for every MimException, including not-found and bad-request cases.
        logger.error("Caught mim exception", e);
        return RestUtils.createErrorResponseEntity(e, request);
    }

    /**
     * Converts a REST exception into an error response
     * @param re the exception
     * @param request request object
     * @return error response
     */
    @ExceptionHandler(RestException.class)
    @ResponseBody
    public ResponseEntity<com.ralnoro.commons.rest.util.Error> handleRestException(RestException re, HttpServletRequest request) {
        logger.error("Caught rest exception", re);
        // The RestException already carries a prebuilt Error, so that object is sent rather than
        // one built from the exception.
        return RestUtils.createErrorResponseEntity(re.getError(), request);
    }
}
