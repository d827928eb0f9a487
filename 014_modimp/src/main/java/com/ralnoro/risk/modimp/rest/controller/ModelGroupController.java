/*
 * Spring MVC REST endpoints for model groups: listing, fetching, creating, updating and deleting
 * them (singly or by selection), looking up what references them, listing override candidates, and
 * reading, replacing or resetting a group's per-model overrides. Each handler turns a string path
 * ID into an integer key with IdUtils and calls MipModelService, DirectoryService or
 * SystemCleanupService. It then attaches hypermedia links to the returned reps and wraps them in a
 * ResponseEntity, often with an ETag or no-cache header. Link building is shared:
 * getModelGroupLinks picks links by LinkScope and modify permission, and updateModelLinks gives
 * member models EMBEDDED links. Writes to a group or its overrides need an If-Match value, which
 * is checked before the service call.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.commons.rest.expr.SortBy;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.common.rest.selection.ResourceSelection;
import com.ralnoro.risk.common.rest.selection.ResourceSelectionHelper;
import com.ralnoro.risk.common.rest.selection.ResourceSelectionResponse;
import com.ralnoro.risk.common.rest.utils.IdUtils;
import com.ralnoro.risk.modimp.rest.LinkScope;
import com.ralnoro.risk.modimp.rest.RepFilterBaseVisitor;
import com.ralnoro.risk.modimp.services.RequestParams;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.reps.FunctionSetRep;
import com.ralnoro.risk.modimp.services.model.MipModelService;
import com.ralnoro.risk.modimp.services.model.ModelGroupFilter;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelOverridesCandidateRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.system.EntitiesCleanupRequestRep;
import com.ralnoro.risk.modimp.services.system.SystemCleanupService;
import com.ralnoro.risk.modimp.services.system.SystemReferencesRep;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Api(description = "Model group services\n\n"
                    + "Links:\n\n" + "  * modelGroups\n\n"
                    + "  * modelOverrides\n",
                    tags = "Model Group")
@Controller
@RequestMapping
public class ModelGroupController {
    /**
     * Shared logger; the mutating handlers write an info entry naming the group ID, IDs or name
     * before doing any work.
     */
    private static final Log logger = LogFactory.getLog(ModelGroupController.class);

    /**
     * ResourceCollection.accepts combines an item media type with plain JSON; the result is handed
     * to the ResourceCollection constructor of the matching list response (groups here,
     * group-model entries and candidates on the next two lines).
     */
    private static final String MODEL_GROUPS_MEDIA_TYPES = ResourceCollection.accepts("application/vnd.sas.risk.modimp.model.group+json", MediaType.APPLICATION_JSON_VALUE);
    private static final String MODEL_GROUP_MODELS_MEDIA_TYPES = ResourceCollection.accepts("application/vnd.sas.risk.modimp.model.group.model+json", MediaType.APPLICATION_JSON_VALUE);
    private static final String OVERRIDE_CANDIDATES_MEDIA_TYPES = ResourceCollection.accepts("application/vnd.sas.risk.modimp.model.overrides.candidate+json", MediaType.APPLICATION_JSON_VALUE);

    /**
     * Serves both as the relation name of the root collection link registered in the static block
     * and as the collection name in getModelGroups responses.
     */
    private static final String MODEL_GROUPS_COLLECTION_NAME = "modelGroups";

    /**
     * Collection name for ModelGroupModelRep lists, used both for a group's stored overrides and
     * for the overrides read from a candidate.
     */
    private static final String OVERRIDES_COLLECTION_NAME = "modelOverrides";
    private static final String MODEL_OVERRIDE_CANDIDATES_COLLECTION_NAME = "modelOverrideCandidates";
    private static final String MODEL_OVERRIDE_COLLECTION_NAME = "modelOverrides";

    /**
     * Relation for the DELETE link on a group's /overrides URL, which resetOverrides serves; it is
     * added by getModelGroupLinks and getModelOverrides.
     */
    private static final String REL_RESET_OVERRIDES = "resetModelOverrides";

    /**
     * Relations for the GET and PUT links on the same /overrides URL, served by getModelOverrides
     * and updateModelOverrides.
     */
    private static final String REL_GET_OVERRIDES = "modelOverrides";
    private static final String REL_UPDATE_OVERRIDES = "updateModelOverrides";

    /**
     * Relation name for the root POST link to /modelGroupsBase/references.
     */
    private static final String MODEL_GROUP_REFERENCES = "modelGroupReferences";

    /**
     * Field-injected service for model group reads, writes, non-recursive deletes and overrides.
     */
    @Autowired
    private MipModelService mipModelService;

    /**
     * Used only to list override candidates.
     */
    @Autowired
    private DirectoryService directoryService;

    /**
     * Used for recursive batch deletion and for the reference lookup that shows what such a
     * deletion would touch.
     */
    @Autowired
    private SystemCleanupService cleanupService;

    static {
        // Runs once when the class loads and registers three entries with RootController: GET on
        // the group collection, POST on the references endpoint, and GET on the override candidate
        // collection.
        RootController.addCollectionLink(HttpMethod.GET, MODEL_GROUPS_COLLECTION_NAME, "/modelGroups",
                         "application/vnd.sas.risk.modimp.model.group+json");
        RootController.addLink(HttpMethod.POST, MODEL_GROUP_REFERENCES, "/modelGroupsBase/references",
                        "application/vnd.sas.risk.modimp.system.references+json");
        RootController.addCollectionLink(HttpMethod.GET, MODEL_OVERRIDE_CANDIDATES_COLLECTION_NAME, "/modelGroupsBase/overridesBase/candidates",
                        "application/vnd.sas.risk.modimp.model.overrides.candidate+json");
    }

    /**
     * Lists model groups filtered by query parameters and always sorted by name, then adds self,
     * create, batchDelete and references links to the collection and marks it no-cache.
     */
    @ApiOperation(value = "List model groups",
                    notes = "Returns available model groups\n\nLinks:\n \n  * self \n  * create \n  * batchDelete",
                    httpMethod = "GET")
    @ApiResponses(@ApiResponse(code = 200, message = "OK",
                    responseHeaders = @ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class)))
    @ApiImplicitParams({
                    // These parameters are only documented here; the handler reads them from the
                    // raw request through RepFilterBaseVisitor rather than through bound method
                    // arguments.
                    @ApiImplicitParam(name = "name", value = "Model group name", required = false, dataType = "string", paramType = "query"),
                    @ApiImplicitParam(name = "kind", value = "Model group kind", required = false, dataType = "string", paramType = "query"),
                    @ApiImplicitParam(name = "filter", value = "Model group filter expression", required = false, dataType = "string", paramType = "query") })
    @RequestMapping(value = "/modelGroups", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
                    "application/vnd.sas.collection+json", MediaType.APPLICATION_JSON_VALUE })
    @ResponseBody
    public ResponseEntity<ResourceCollection<ModelGroupRep>> getModelGroups(HttpServletRequest request)
    {
        // Parse name=value query parameters into map
        Set<String> fieldNameSet = ModelGroupFilter.FILTER_FIELDS_MAP.keySet();
        // The request and the set of filter field names go to buildFilterMap, and the resulting
        // name-to-value map becomes the ModelGroupFilter passed to the service.
        Map<String, String> fieldValues = RepFilterBaseVisitor.buildFilterMap(request, fieldNameSet);
        ModelGroupFilter modelFilter = new ModelGroupFilter(fieldValues);

        // Build request params
        String sortBy = "name";
        // The sort order is fixed to "name" rather than taken from the request; it is still parsed
        // and checked against the same field names the filter accepts before use.
        List<SortKey> sortKeys = SortBy.parseSortKeys(sortBy);
        RequestParams.validateSortKeys(sortKeys, fieldNameSet);
        // RequestParams is built from the sort keys alone, so the start and limit echoed in the
        // collection are its defaults.
        RequestParams requestParams = new RequestParams(sortKeys);

        // The count passed to the collection below is the size of this returned list, so it counts
        // only what this call returned.
        List<ModelGroupRep> modelGroups = mipModelService.getModelGroupReps(modelFilter, requestParams);
        // LIST scope gives each group self, delete when modifiable, and override links when it has
        // models, but no update link; member models and function sets also get their links.
        populateModelGroupLinks(modelGroups, LinkScope.LIST);

        // Construct collections
        ResourceCollection<ModelGroupRep> collection = new ResourceCollection<>(modelGroups,
                        requestParams.getStart(), requestParams.getLimit(), (long) modelGroups.size(), null,
                        MODEL_GROUPS_MEDIA_TYPES, MODEL_GROUPS_COLLECTION_NAME);

        // The relative path is used for the create link, and combined with the request to form the
        // self URI; the batch delete link instead uses the full path from getRestPath.
        String modelGroupUrl = RestUtils.getRelativeRestPath("/modelGroups");
        String uri = RestUtils.getUrlWithParams(request, modelGroupUrl);

        LinkUtils.addSelfLink(collection, uri, "application/vnd.sas.risk.modimp.model.group");
        LinkUtils.addCreateLink(collection, modelGroupUrl, "application/vnd.sas.risk.modimp.model.group");
        LinkUtils.addBatchDeleteLink(collection, RestUtils.getRestPath("/modelGroupsBase"));
        // Hand-built link for POSTing a selection of groups and getting back a references rep; it
        // uses the literal path with no RestUtils prefixing.
        Link refsLink = new Link(HttpMethod.POST.name(), "references", "/modelGroupsBase/references", null);
        refsLink.setType("application/vnd.sas.selection");
        refsLink.setResponseType("application/vnd.sas.risk.modimp.system.references");
        collection.getLinks().add(refsLink);

        HttpHeaders httpHeaders = new HttpHeaders();
        // List responses are marked no-cache so clients fetch the current set each time.
        httpHeaders.setCacheControl("no-cache");

        return new ResponseEntity<>(collection, httpHeaders, HttpStatus.OK);
    }

    /**
     * Fetches one model group with DETAILS links and its member models' EMBEDDED links, and
     * returns an ETag that clients send back as If-Match on PUT.
     */
    @ApiOperation(value = "Get model group", notes = "Returns the model group for given ID", httpMethod = "GET")
    @ApiResponses({
                    @ApiResponse(code = 200, message = "OK",
                                    responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for the model group", response = String.class)),
                    @ApiResponse(code = 404, message = "Model group ID not found", response = com.ralnoro.commons.rest.util.Error.class) })
    @RequestMapping(value = "/modelGroups/{modelGroupId}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
                                    "application/vnd.sas.risk.modimp.model.group+json", MediaType.APPLICATION_JSON_VALUE })
    @ResponseBody
    public ResponseEntity<ModelGroupRep> getModelGroup(
                    @ApiParam(value = "Model group ID", required = true) @PathVariable("modelGroupId") String modelGroupId,
                    @ApiParam(value = "Additional fields to populate: "
                                    + "\"rootVariables\" - populate root variables; "
                                    + "\"allVariables\" - populate all variables",
                                    allowableValues = "rootVariables,allVariables") 
                    @RequestParam(value = "extraFields", required = false) List<String> extraFields)
    {
        // The path ID is turned into the integer key the service works with.
        int modelGroupSk = IdUtils.idToSk(modelGroupId);
        // extraFields is null when the query parameter is absent and is passed through unchanged;
        // the documented values are rootVariables and allVariables.
        ModelGroupRep modelGroup = mipModelService.getModelGroupRep(modelGroupSk, extraFields);

        // DETAILS scope adds the update link when the caller can modify the group and it is not
        // hidden.
        populateModelGroupLinks(modelGroup, LinkScope.DETAILS);
        updateModelLinks(modelGroup);

        HttpHeaders httpHeaders = new HttpHeaders();
        // The ETag is computed from the rep after its links are set.
        httpHeaders.setETag(RestUtils.buildETag(modelGroup));

        return new ResponseEntity<>(modelGroup, httpHeaders, HttpStatus.OK);
    }

    /**
     * Replaces the group's links with those for the given scope, resets embedded model links, and
     * has DirectoryController link each function set; a null function set list is skipped. It is
     * package-private static so other controllers can reuse it.
     */
    static void populateModelGroupLinks(ModelGroupRep modelGroup, LinkScope linkScope)
    {
        List<Link> links = getModelGroupLinks(modelGroup, linkScope);
        modelGroup.setLinks(links);
        updateModelLinks(modelGroup);
        if (modelGroup.getFunctionSets() != null)
        {
            for (FunctionSetRep functionSetRep : modelGroup.getFunctionSets())
            {
                DirectoryController.populateFunctionSetLinks(functionSetRep);
            }
        }
    }

    /**
     * Applies the single-group overload to each list element in order; the list itself must not be
     * null.
     */
    static void populateModelGroupLinks(List<ModelGroupRep> modelGroups, LinkScope linkScope)
    {
        for (ModelGroupRep modelGroup : modelGroups)
        {
            populateModelGroupLinks(modelGroup, linkScope);
        }
    }

    /**
     * For each member entry that carries a model, replaces the model's links with
     * ModelController's EMBEDDED set; a null member list means no work, and entries without a
     * model are skipped.
     */
    private static void updateModelLinks(ModelGroupRep modelGroup)
    {
        if (modelGroup.getModelGroupModels() == null)
        {
            return;
        }
        for (ModelGroupModelRep modelGroupModel : modelGroup.getModelGroupModels())
        {
            ModelRep model = modelGroupModel.getModel();
            if (model != null)
            {
                model.setLinks(ModelController.getModelLinks(model, LinkScope.EMBEDDED));
            }
        }
    }

    /**
     * Creates a model group and returns it with 201, a Location header built from the new key, and
     * an ETag.
     */
    @ApiOperation(value = "Create model group", notes = "Creates a model group")
    @ApiResponses({
                    @ApiResponse(code = 201, message = "Created", responseHeaders = {
                                    @ResponseHeader(name = "Location", description = "Location for the new model group", response = String.class),
                                    @ResponseHeader(name = "ETag", description = "ETag for the model group", response = String.class) }),
                    @ApiResponse(code = 400, message = "Invalid values in the request", response = com.ralnoro.commons.rest.util.Error.class),
                    @ApiResponse(code = 409, message = "Model group with this name already exists", response = com.ralnoro.commons.rest.util.Error.class) })
    @RequestMapping(value = "/modelGroups", method = RequestMethod.POST,
        consumes = {"application/vnd.sas.risk.modimp.model.group+json",MediaType.APPLICATION_JSON_VALUE},
        produces = {"application/vnd.sas.risk.modimp.model.group+json", MediaType.APPLICATION_JSON_VALUE })
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<ModelGroupRep> createModelGroup(
                    @ApiParam(value = "Model group", required = true) @RequestBody ModelGroupRep modelGroup)
    {
        logger.info("createModelGroup name=" + modelGroup.getName());
        // Validation runs before the service call, so a rejected body is never passed to the
        // service.
        RestUtils.validateExternalSave(modelGroup);

        // The returned rep, not the request body, is used from here on because it carries the key
        // the service assigned.
        ModelGroupRep createdModelGroup = mipModelService.createModelGroup(modelGroup);

        // Only the group's DETAILS links are set here; unlike getModelGroup, member models and
        // function sets are not given links.
        List<Link> links = getModelGroupLinks(createdModelGroup, LinkScope.DETAILS);
        createdModelGroup.setLinks(links);

        HttpHeaders httpHeaders = new HttpHeaders();
        // The Location is built by RestUtils.getRestPath from "/modelGroups" and the new sk.
        String location = RestUtils.getRestPath("/modelGroups", createdModelGroup.getSk());
        httpHeaders.setLocation(URI.create(location));
        // This ETag lets the client update the new group without fetching it first.
        httpHeaders.setETag(RestUtils.buildETag(createdModelGroup));

        return new ResponseEntity<>(createdModelGroup, httpHeaders, HttpStatus.CREATED);
    }

    /**
     * Replaces a model group after checking IDs, body and the If-Match precondition, and returns
     * it with DETAILS links and a fresh ETag.
     */
    @ApiOperation(value = "Update model group", notes = "Updates a model group")
    @ApiResponses({
                    @ApiResponse(code = 200, message = "OK",
                                    responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for the model group", response = String.class)),
                    @ApiResponse(code = 400, message = "Invalid values in the request", response = com.ralnoro.commons.rest.util.Error.class),
                    @ApiResponse(code = 409, message = "Model group with this name already exists", response = com.ralnoro.commons.rest.util.Error.class),
                    @ApiResponse(code = 412, message = "Precondition failed", response = com.ralnoro.commons.rest.util.Error.class),
                    @ApiResponse(code = 428, message = "Precondition required", response = com.ralnoro.commons.rest.util.Error.class) })
    @RequestMapping(value = "/modelGroups/{modelGroupId}", method = RequestMethod.PUT,
            consumes = {"application/vnd.sas.risk.modimp.model.group+json",MediaType.APPLICATION_JSON_VALUE},
            produces = {"application/vnd.sas.risk.modimp.model.group+json", MediaType.APPLICATION_JSON_VALUE })
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseEntity<ModelGroupRep> updateModelGroup(
            @ApiParam(value = "Model group ID", required = true) @PathVariable("modelGroupId") String modelGroupId,
            @ApiParam(value = "Model group", required = true) @RequestBody ModelGroupRep modelGroup,
            @RequestHeader(value = HttpHeaders.IF_MATCH, required = false) String ifMatch
            )
    {
        logger.info("updateModelGroup modelGroupId=" + modelGroupId);

        int modelGroupSk = IdUtils.idToSk(modelGroupId);
        // The path key and the body's sk must agree, and this is checked first. The checks run in
        // order: IDs, body content, then If-Match. Any failure stops the request before the
        // service is called.
        RestUtils.validateIdsMatch(modelGroupSk, modelGroup.getSk());
        RestUtils.validateExternalSave(modelGroup);
        // The header is declared optional, so Spring does not reject a request without it; its
        // absence is reported by this call instead.
        RestUtils.validatePreconditionNotNull(ifMatch);

        // The client's If-Match value goes to the service together with the changes.
        ModelGroupRep updatedModelGroup = mipModelService.updateModelGroup(modelGroup, ifMatch);

        // As in createModelGroup, only group links are set; the new ETag is taken from the updated
        // rep.
        List<Link> links = getModelGroupLinks(updatedModelGroup, LinkScope.DETAILS);
        updatedModelGroup.setLinks(links);

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setETag(RestUtils.buildETag(updatedModelGroup));

        return new ResponseEntity<>(updatedModelGroup, httpHeaders, HttpStatus.OK);
    }

    /**
     * Deletes one model group by path ID and returns 204. It reuses the service's list-based
     * delete with a one-element list and the same false flag the non-recursive batch path uses; it
     * never goes through the cleanup service.
     */
    @ApiOperation(value = "Delete model group", notes = "Deletes model group")
    @ApiResponses({
                    @ApiResponse(code = 204, message = "No Content"),
                    @ApiResponse(code = 409, message = "Model group is used and cannot be deleted", response = com.ralnoro.commons.rest.util.Error.class) })
    @RequestMapping(value = "/modelGroups/{modelGroupId}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteModelGroup(
                    @ApiParam(value = "ID of model group to delete", required = true) @PathVariable("modelGroupId") String modelGroupId)
    {
        logger.info("deleteModelGroup modelGroupId=" + modelGroupId);

        int modelGroupSk = IdUtils.idToSk(modelGroupId);

        mipModelService.deleteModelGroups(Arrays.asList(modelGroupSk), false);
    }


    /**
     * Deletes the groups named in a selection. With recursive=true, the cleanup service removes
     * them together with associated entities, and also runs when includeRuns is true. Otherwise a
     * plain delete is done.
     */
    @ApiOperation(value = "Delete model groups", notes = "Deletes model groups")
    @ApiResponses({
                    @ApiResponse(code = 200, message = "OK"),
                    @ApiResponse(code = 400, message = "Invalid selection type", response = com.ralnoro.commons.rest.util.Error.class),
                    @ApiResponse(code = 409, message = "Model group is used and cannot be deleted", response = com.ralnoro.commons.rest.util.Error.class) })
    @RequestMapping(value = "/modelGroupsBase/deletions", method = RequestMethod.POST, consumes = {
                    "application/vnd.sas.selection+json", MediaType.APPLICATION_JSON_VALUE }, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseEntity<ResourceSelectionResponse> deleteModelGroups(
                    @ApiParam(value = "Delete request") @RequestBody ResourceSelection resourceSelection,
                    @ApiParam(value = "true = also delete entities associated with the model groups")@RequestParam(value = "recursive", defaultValue = "false", required=false) boolean recursive,
                    @ApiParam(value = "true = also delete runs associated with the model groups")@RequestParam(value = "includeRuns", defaultValue = "false", required=false) boolean includeRuns)
    {
        // The integer keys are taken from the selection body; they are checked for nulls just
        // after logging.
        List<Integer> ids = ResourceSelectionHelper.getIds(resourceSelection);

        logger.info("deleteModelGroup modelGroupIds=" + ids);

        // Any null ID rejects the whole request before anything is deleted.
        IdUtils.assertNoNullIds(ids);

        // includeRuns only matters on the recursive branch; the plain delete ignores it.
        if(recursive)
        {
            EntitiesCleanupRequestRep requestRep = new EntitiesCleanupRequestRep();
            requestRep.setModelGroupIds(ids);
            cleanupService.cleanEntities(requestRep, includeRuns);
        }
        else
        {
            mipModelService.deleteModelGroups(ids, false);
        }

        // The response is built from the same ID list that was requested; for example, IDs [3, 7]
        // come back as a selection of 3 and 7.
        return new ResponseEntity<>(ResourceSelectionHelper.buildResponseSelection(ids), HttpStatus.OK);
    }


    /**
     * Reports the objects that reference the selected model groups. It returns a self link for
     * repeating the POST and a deleteReferences link pointing at the batch deletion endpoint.
     */
    @ApiOperation(value = "Get model group references for deletion",
                    notes = "Returns all objects which reference the model groups and their entities",
                    httpMethod = "POST")
    @ApiResponses({
                    @ApiResponse(code = 200, message = "OK",
                                    responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for the references", response = String.class)),
                    @ApiResponse(code = 404, message = "Model group ID not found", response = com.ralnoro.commons.rest.util.Error.class) })
    @RequestMapping(value = "/modelGroupsBase/references", method = RequestMethod.POST, produces = {
                    "application/vnd.sas.risk.modimp.system.references+json", MediaType.APPLICATION_JSON_VALUE })
    @ResponseBody
    public ResponseEntity<SystemReferencesRep> getModelGroupReferences(
                    @ApiParam(value = "References request") @RequestBody ResourceSelection resourceSelection)
    {

        // The IDs go into the same EntitiesCleanupRequestRep type that recursive deletion uses, so
        // the lookup is driven by the same request shape.
        List<Integer> ids = ResourceSelectionHelper.getIds(resourceSelection);

        EntitiesCleanupRequestRep requestRep = new EntitiesCleanupRequestRep();
        requestRep.setModelGroupIds(ids);
        
        SystemReferencesRep references = cleanupService.getEntityReferences(requestRep);

        ArrayList<Link> links = new ArrayList<Link>();

        // Unlike the list's references link, this self link's path goes through
        // RestUtils.getRestPath.
        Link selfLink = new Link(HttpMethod.POST.name(), "references", RestUtils.getRestPath("/modelGroupsBase/references"));
        selfLink.setType("application/vnd.sas.selection");
        selfLink.setResponseType("application/vnd.sas.risk.modimp.system.references");
        links.add(selfLink);

        // deleteReferences posts to /modelGroupsBase/deletions, so a client can move from this
        // report to deletion.
        Link refDeleteLink = new Link(HttpMethod.POST.name(), "deleteReferences", RestUtils.getRestPath("/modelGroupsBase/deletions"));
        refDeleteLink.setType("application/vnd.sas.risk.modimp.system.references");
        links.add(refDeleteLink);

        references.setLinks(links);

        // No headers are set on this response.
        HttpHeaders httpHeaders = new HttpHeaders();

        return new ResponseEntity<>(references, httpHeaders, HttpStatus.OK);
    }


    /**
     * Lists every override candidate from the directory service in one collection and gives each
     * candidate a self link named after it.
     */
    @ApiOperation(value = "List model override candidates", notes = "Returns available model override canidates", httpMethod = "GET")
    @RequestMapping(value = "/modelGroupsBase/overridesBase/candidates", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {"application/vnd.sas.collection+json", MediaType.APPLICATION_JSON_VALUE })
    @ResponseBody
    public ResponseEntity<ResourceCollection<ModelOverridesCandidateRep>> getOverrideCandidates()
    {

        // The candidate list is not filtered or sorted by this handler.
        List<ModelOverridesCandidateRep> overrides = directoryService.getModelOverrideCandidates();

        // Construct collections
        ResourceCollection<ModelOverridesCandidateRep> overridesCollection = new ResourceCollection<>(overrides, 0L, -1,
            (long) overrides.size(),
            null, OVERRIDE_CANDIDATES_MEDIA_TYPES,
            MODEL_OVERRIDE_CANDIDATES_COLLECTION_NAME);
        String uri = RestUtils.getRelativeRestPath("/modelGroupsBase/overridesBase/candidates");
        LinkUtils.addSelfLink(overridesCollection, uri, "application/vnd.sas.risk.modimp.model.overrides.candidate");
        
        // Each self link is the candidates path plus the candidate's name, which matches the
        // {candidateName} mapping of getModelOverrideCandidate.
        for (ModelOverridesCandidateRep override : overrides)
        {
            List<Link> links = new ArrayList<Link>();
            
            String path = RestUtils.getRestPath("/modelGroupsBase/overridesBase/candidates", override.getName());

            links.add(new Link(HttpMethod.GET.name(), "self", path));

            override.setLinks(links);
        }

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setCacheControl("no-cache");

        return new ResponseEntity<>(overridesCollection, HttpStatus.OK);
    }

    /**
     * Reads the model overrides stored in a named candidate and returns them as group-model
     * entries, adding EMBEDDED links to models that have a key.
     */
    @ApiOperation(value = "Get model overrides for candidate", notes = "Returns model overrides from given candidate file", httpMethod = "GET")
    @ApiResponses(@ApiResponse(code = 200, message = "OK",
                    responseHeaders = @ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class)))
    @RequestMapping(value = "/modelGroupsBase/overridesBase/candidates/{candidateName}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {"application/vnd.sas.collection+json", MediaType.APPLICATION_JSON_VALUE })
    @ResponseBody
    public ResponseEntity<ResourceCollection<ModelGroupModelRep>> getModelOverrideCandidate(
    		@ApiParam(value = "Model override dataset name",required = true) @PathVariable("candidateName") String candidateName)
    {
        // The candidate name from the path goes to the service unchanged; each returned entry is
        // expected to carry a model, which the loop reads without a null check.
        List<ModelGroupModelRep> modelOverrides = mipModelService.getModelOverrides(candidateName);

        //update model Links
        for (ModelGroupModelRep modelGroupModelRep : modelOverrides)
        {
            ModelRep model = modelGroupModelRep.getModel();
            // Models whose sk is 0 get no links; for example, a model with sk 15 gets EMBEDDED
            // links and one with sk 0 keeps its links as returned.
            if (model.getSk() != 0)
            {
                model.setLinks(ModelController.getModelLinks(model, LinkScope.EMBEDDED));
            }
        }

        // Uses the group-model media types and the modelOverrides collection name, the same as the
        // stored-overrides response.
        ResourceCollection<ModelGroupModelRep> overridesCollection = new ResourceCollection<>(modelOverrides, 0L, -1,
                (long) modelOverrides.size(),
                null, MODEL_GROUP_MODELS_MEDIA_TYPES,
                OVERRIDES_COLLECTION_NAME);
        String uri = RestUtils.getRelativeRestPath("/modelGroupsBase/overridesBase/candidates");
        LinkUtils.addSelfLink(overridesCollection, uri, "application/vnd.sas.risk.modimp.model.group.model");

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setCacheControl("no-cache");

        return new ResponseEntity<>(overridesCollection, HttpStatus.OK);
    }

    /**
     * Resets the overrides of one model group through the service and returns 204; the group
     * itself is kept.
     */
    @ApiOperation(value = "Reset overrides", notes = "Resets all model overrides for this model group to 1")
    @ApiResponses({
                    @ApiResponse(code = 200, message = "OK"),
                    @ApiResponse(code = 404, message = "Model group ID not found", response = com.ralnoro.commons.rest.util.Error.class) })
    @RequestMapping(value = "/modelGroups/{modelGroupId}/overrides", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void resetOverrides(
            @ApiParam(value = "Model group ID", required = true) @PathVariable String modelGroupId)
    {
    	logger.info("resetOverrides for " + modelGroupId); 
    	// The path variable is bound by its parameter name, so the mapping's {modelGroupId} must
    	// keep matching that name.
    	int modelGroupSk = IdUtils.idToSk(modelGroupId);

        mipModelService.resetModelGroupOverrides(modelGroupSk);
    }

    /**
     * Returns a group's member entries (its overrides) as a collection with reset, update and self
     * links. The group's ETag is sent too, for use as If-Match on the PUT.
     */
    @ApiOperation(value = "Get model group model overrides", notes = "Returns the model overrides for given model group ID", httpMethod = "GET")
    @ApiResponses({
                    @ApiResponse(code = 200, message = "OK",
                                    responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for the model group", response = String.class)),
                    @ApiResponse(code = 404, message = "Model group ID not found", response = com.ralnoro.commons.rest.util.Error.class) })
    @RequestMapping(value = "/modelGroups/{modelGroupId}/overrides", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {"application/vnd.sas.collection+json", MediaType.APPLICATION_JSON_VALUE })
    @ResponseBody
    public ResponseEntity<ResourceCollection<ModelGroupModelRep>> getModelOverrides(
            @ApiParam(value = "Model group ID",required = true) @PathVariable("modelGroupId") String modelGroupId)
    {
        int modelGroupSk = IdUtils.idToSk(modelGroupId);
        // extraFields is null here, so only the default group content is loaded; the member list
        // must not be null because its size is read next.
        ModelGroupRep modelGroup = mipModelService.getModelGroupRep(modelGroupSk, null);

        ResourceCollection<ModelGroupModelRep> modelGroupModelCollection = new ResourceCollection<>(modelGroup.getModelGroupModels(), 0L, -1,
                (long)modelGroup.getModelGroupModels().size(), null, MODEL_GROUP_MODELS_MEDIA_TYPES, OVERRIDES_COLLECTION_NAME);

        List<Link> collectionLinks = modelGroupModelCollection.getLinks();

        // The overrides URL is built from the path ID string as given, not from the converted key.
        String overridesUrl = RestUtils.getRestPath("/modelGroups", modelGroupId, "/overrides");

        // The DELETE link on this URL is the reset action served by resetOverrides.
        Link createLink = new Link(HttpMethod.DELETE.name(), REL_RESET_OVERRIDES, overridesUrl);
        collectionLinks.add(createLink);

        // The PUT link declares that the body is a collection of group-model items, which is what
        // updateModelOverrides binds.
        Link updateLink =
                new Link(HttpMethod.PUT.name(), REL_UPDATE_OVERRIDES, overridesUrl);
        updateLink.setType("application/vnd.sas.collection");
        updateLink.setItemType("application/vnd.sas.risk.modimp.model.group.model");
        collectionLinks.add(updateLink);

        LinkUtils.addSelfLink(modelGroupModelCollection, overridesUrl, "application/vnd.sas.risk.modimp.model.group.model");

        HttpHeaders httpHeaders = new HttpHeaders();
        // The ETag covers the whole group rep, not just this collection, so it is the value
        // updateModelOverrides expects as If-Match.
        httpHeaders.setETag(RestUtils.buildETag(modelGroup));

        return new ResponseEntity<>(modelGroupModelCollection, httpHeaders, HttpStatus.OK);
    }

    /**
     * Replaces a group's model overrides under an If-Match precondition and returns the group's
     * overrides as read after the change.
     */
    @ApiOperation(value = "Update model group overrides", notes = "Updates a model group overrides")
    @ApiResponses({
                    @ApiResponse(code = 200, message = "OK",
                                    responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for the model group", response = String.class)),
                    @ApiResponse(code = 400, message = "Invalid values in the request", response = com.ralnoro.commons.rest.util.Error.class),
                    @ApiResponse(code = 412, message = "Precondition failed", response = com.ralnoro.commons.rest.util.Error.class),
                    @ApiResponse(code = 428, message = "Precondition required", response = com.ralnoro.commons.rest.util.Error.class) })
    @RequestMapping(value = "/modelGroups/{modelGroupId}/overrides", method = RequestMethod.PUT,
            consumes = {MediaType.APPLICATION_JSON_VALUE},
            produces = {"application/vnd.sas.collection+json", MediaType.APPLICATION_JSON_VALUE })
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseEntity<ResourceCollection<ModelGroupModelRep>> updateModelOverrides(
            @ApiParam(value = "Model group ID", required = true) @PathVariable("modelGroupId") String modelGroupId,
            @ApiParam(value = "Model group overrides", required = true) @RequestBody Collection<ModelGroupModelRep> modelGroupModels,
            @RequestHeader(value = HttpHeaders.IF_MATCH, required = false) String ifMatch
            )
    {
        logger.info("updateModelGroup modelGroupId=" + modelGroupId);

        int modelGroupSk = IdUtils.idToSk(modelGroupId);
        // Only the precondition is checked here; the body is a bare collection, so there is no sk
        // to match against the path as updateModelGroup does.
        RestUtils.validatePreconditionNotNull(ifMatch);

        // Once the service applies the change, the response is rebuilt by calling
        // getModelOverrides. The body and ETag then show the stored state after the update and
        // give the client the next If-Match value.
        mipModelService.updateModelGroupOverrides(modelGroupSk, modelGroupModels, ifMatch);

        // Get the model group overrides to return
        return getModelOverrides(modelGroupId);
    }

    /**
     * Builds a new mutable link list for a group. Self is always added; EMBEDDED scope stops
     * there. For other scopes, update needs DETAILS, modify permission and a non-hidden group,
     * delete needs modify permission, and override links need at least one model. For example, a
     * modifiable visible group with 3 models gets 6 links in DETAILS, 5 in LIST, and only self
     * when EMBEDDED.
     */
    private static List<Link> getModelGroupLinks(ModelGroupRep modelGroup, LinkScope linkScope)
    {
        ArrayList<Link> links = new ArrayList<>();

        String modelGroupUrl = RestUtils.getRestPath("/modelGroups", modelGroup.getSk());

        Link selfLink = new Link(HttpMethod.GET.name(), "self", modelGroupUrl);
        selfLink.setType("application/vnd.sas.risk.modimp.model.group");
        links.add(selfLink);

        // Embedded reps get just the self link, however permissions or model count stand.
        if (linkScope != LinkScope.EMBEDDED)
        {
            // Update and delete are offered only to callers that SecurityUtils lets modify this
            // group.
            if(SecurityUtils.canModify(modelGroup))
            {
                // A hidden group never gets an update link, but it can still get a delete link.
                if(linkScope == LinkScope.DETAILS && !modelGroup.isHidden())
                {
                    Link updateLink = new Link(HttpMethod.PUT.name(), "update", modelGroupUrl);
                    updateLink.setType("application/vnd.sas.risk.modimp.model.group");
                    links.add(updateLink);
                }

                Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", modelGroupUrl);
                links.add(deleteLink);
            }

            // With a model count of 0, none of the three override links are added, even for a
            // caller who may modify the group.
            if (modelGroup.getModelCount() > 0)
            {
                String overridesUrl = RestUtils.getRestPath("/modelGroups", modelGroup.getSk(), "/overrides");
                Link getOverridesLink = new Link(HttpMethod.GET.name(), REL_GET_OVERRIDES, overridesUrl);
                getOverridesLink.setType("application/vnd.sas.collection");
                getOverridesLink.setItemType("application/vnd.sas.risk.modimp.model.group.model");
                links.add(getOverridesLink);

                // Permission is checked again, so read-only callers see the GET overrides link but
                // not the update or reset links.
                if(SecurityUtils.canModify(modelGroup))
                {
                    Link updateOverridesLink =
                                    new Link(HttpMethod.PUT.name(), REL_UPDATE_OVERRIDES, overridesUrl);
                    updateOverridesLink.setType("application/vnd.sas.collection");
                    updateOverridesLink.setItemType("application/vnd.sas.risk.modimp.model.group.model");
                    links.add(updateOverridesLink);

                    Link resetOverridesLink = new Link(HttpMethod.DELETE.name(), REL_RESET_OVERRIDES, overridesUrl);
                    links.add(resetOverridesLink);
                }
            }
        }

        // Callers set the returned list on the rep, replacing any links it had before.
        return links;
    }
}
