/*
 * Serves the REST endpoints for model group maps: list, read, create, update, single and batch
 * delete, a lookup of the references that block deletion, and a listing of the model groups inside
 * one map. Each handler turns the path or selection ids into integer keys and hands the work to
 * ModelGroupMapService, or to SystemCleanupService for recursive deletes and reference lookups. It
 * then attaches hypermedia links built by the static getModelGroupMapLinks, whose output depends
 * on the LinkScope and on whether the caller may modify the map. The static initializer registers
 * the collection link and the references link on RootController when the class loads, before any
 * request. Updates need the If-Match value, which is passed on to the service.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.commons.rest.expr.SortBy;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.common.rest.selection.ResourceSelection;
import com.ralnoro.risk.common.rest.selection.ResourceSelectionHelper;
import com.ralnoro.risk.common.rest.selection.ResourceSelectionResponse;
import com.ralnoro.risk.common.rest.utils.IdUtils;
import com.ralnoro.risk.modimp.rest.LinkScope;
import com.ralnoro.risk.modimp.rest.RepFilterBaseVisitor;
import com.ralnoro.risk.modimp.services.RequestParams;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelDepth;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelGroupMapFilter;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelGroupMapService;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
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

/**
 * Controller for the set of REST APIs for model group maps.
 */
@Api(description = "Model group map services\n\n" + "Links:\n\n" +
                   "  * modelGroupMaps\n", tags={"Model Group Map"})
@Controller
@RequestMapping
public class ModelGroupMapController {
    // Used only for info-level traces of create, update and delete calls, with the name or ids
    // involved.
    private static final Log logger = LogFactory.getLog(ModelGroupMapController.class);

    // Path segment added to a map's URL to reach its model groups; both the modelGroups link in
    // DETAILS scope and the self link of the model-groups collection are built from it, so
    // changing it moves both.
    private static final String REL_MODEL_GROUPS = "modelGroups";
    
    // Serves as the rel of the root collection link and as the name of the list collection, which
    // keeps the two in step.
    private static final String MODEL_GROUP_MAPS_NAME = "modelGroupMaps";

    // Name given to the collection returned by getModelGroupMapModelGroups.
    private static final String MODEL_GROUP_MAP_MODEL_GROUPS_NAME = "modelGroupMapModelGroups";
    
    // Accept string for the list collection, built by ResourceCollection.accepts from the mapping
    // media type and plain JSON.
    private static final String MODEL_GROUP_MAP_MEDIA_TYPES = ResourceCollection.accepts("application/vnd.sas.risk.modimp.model.group.mapping+json",
            "application/json");
                                                                                  
    // Rel of the root link that points at the POST references endpoint handled by
    // getModelGroupMapReferences.
    private static final String MODEL_GROUP_MAP_REFERENCES = "modelGroupMapReferences";

    // Does the reads and writes of model group maps for every handler except the recursive delete
    // and the reference lookup.
    @Autowired
    private ModelGroupMapService modelGroupMapService;
    
    // Handles the recursive delete path and the reference lookup, both driven by an
    // EntitiesCleanupRequestRep holding model group map ids.
    @Autowired
    private SystemCleanupService cleanupService;

    // add the list link to the root
    static {
        // A static block runs once when the class is loaded, so these root links are registered
        // once and not per request.
        RootController.addCollectionLink(HttpMethod.GET, MODEL_GROUP_MAPS_NAME, "/modelGroupMaps",
                "application/vnd.sas.risk.modimp.model.group.mapping+json");
        
        // The references endpoint is registered as POST because the ids to check travel in a
        // selection body, not in the URL.
        RootController.addLink(HttpMethod.POST, MODEL_GROUP_MAP_REFERENCES, "/modelGroupMapsBase/references", 
                "application/vnd.sas.risk.modimp.system.references+json");
    }

    // Builds a filter from the query parameters, sorts by name, fetches every match with no
    // paging, adds LIST links to each item and wraps the result in a collection with self, create,
    // batchDelete and references links.
    @ApiOperation(value = "List model group maps", 
                  notes = "Returns available model group maps\n\n" + 
                          "Links:\n" +
                          " \n" +
                          "  * self \n" +
                          "  * create \n" +
                          "  * batchDelete",
                  httpMethod = "GET")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "name", value = "Model group map name", required = false, dataType = "string", paramType = "query"),
        @ApiImplicitParam(name = "kind", value = "Model group map kind", required = false, dataType = "string", paramType = "query"),
        @ApiImplicitParam(name = "filter", value = "Model group map filter expression", required = false, dataType = "string", paramType = "query")
    })
    @ApiResponses({ 
        @ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class)), 
        @ApiResponse(code = 400, message = "Invalid filter", response = com.ralnoro.commons.rest.util.Error.class)
    }) 
    @RequestMapping(value = "/modelGroupMaps", method = { RequestMethod.GET, RequestMethod.HEAD }, 
            produces = { "application/vnd.sas.collection+json", "application/json" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<ModelGroupMapRep>> getModelGroupMaps( HttpServletRequest request) {
    	
        // The keys of FILTER_FIELDS_MAP serve both as the query parameters read into the filter
        // and as the field names the sort keys are checked against.
        Set<String> fieldNameSet = ModelGroupMapFilter.FILTER_FIELDS_MAP.keySet();
        Map<String, String> fieldValues = RepFilterBaseVisitor.buildFilterMap(request, fieldNameSet);
        ModelGroupMapFilter modelGroupMapFilter = new ModelGroupMapFilter(fieldValues);
        
        // The sort is fixed to name and is not read from the request, yet it is still checked
        // against the same field set as any other sort key.
        String sortBy = "name";
        List<SortKey> sortKeys = SortBy.parseSortKeys(sortBy);
        RequestParams.validateSortKeys(sortKeys, fieldNameSet);

        // A start of 0 and a limit of -1 go to the service, and the same two values are passed to
        // the ResourceCollection below, whose count is the size of the returned list.
        RequestParams requestParams = new RequestParams(0L, -1, sortKeys);

        List<ModelGroupMapRep> modelGroupMaps = modelGroupMapService.getModelGroupMappingReps(modelGroupMapFilter, requestParams);
        
        // Each item gets LIST-scope links: self, plus delete when the caller can modify it; the
        // modelGroups and update links are left out because they are added only in DETAILS scope.
        for( ModelGroupMapRep modelGroupMap : modelGroupMaps) {
            List<Link> links = getModelGroupMapLinks(modelGroupMap, LinkScope.LIST);
            modelGroupMap.setLinks(links);
        }

        ResourceCollection<ModelGroupMapRep> collection = new ResourceCollection<ModelGroupMapRep>(modelGroupMaps,
                0L, -1, modelGroupMaps.size(), new Links(),
                MODEL_GROUP_MAP_MEDIA_TYPES, MODEL_GROUP_MAPS_NAME);

        // The self link uses the request URL with its query parameters, so a filtered list links
        // back to the same filter, while the create link uses the bare collection path.
        String modelGroupMapsUrl = RestUtils.getRestPath("/modelGroupMaps");
        String uri = RestUtils.getUrlWithParams(request, modelGroupMapsUrl);
        LinkUtils.addSelfLink(collection, uri, "application/vnd.sas.risk.modimp.model.group.mapping");
        LinkUtils.addCreateLink(collection, modelGroupMapsUrl, "application/vnd.sas.risk.modimp.model.group.mapping");
        // The batch delete link targets the base path /modelGroupMapsBase, under which
        // deleteModelGroupMaps and getModelGroupMapReferences are mapped.
        LinkUtils.addBatchDeleteLink(collection, RestUtils.getRestPath("/modelGroupMapsBase"));
        
        // Tells clients to POST a selection body to the references endpoint and expect the
        // references media type back, matching what getModelGroupMapReferences consumes and
        // produces.
        Link refsLink = new Link(HttpMethod.POST.name(), "references", RestUtils.getRestPath("/modelGroupMapsBase/references"), null);
        refsLink.setType("application/vnd.sas.selection");
        refsLink.setResponseType("application/vnd.sas.risk.modimp.system.references");
        collection.getLinks().add(refsLink);

        HttpHeaders httpHeaders = new HttpHeaders();
        // no-cache makes clients re-check the list each time, since maps can be added or removed
        // between calls.
        httpHeaders.setCacheControl("no-cache");
        return new ResponseEntity<ResourceCollection<ModelGroupMapRep>>(collection, httpHeaders, HttpStatus.OK);
    }

    @ApiOperation(value = "Get model group map", notes = "Returns the model group map for given ID", httpMethod = "GET")
    @ApiResponses({
        @ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for the model group map", response = String.class)),
        @ApiResponse(code = 404, message = "Model group map ID not found", response = com.ralnoro.commons.rest.util.Error.class),
    }) 
    @RequestMapping(value = "/modelGroupMaps/{modelGroupMapId}", method = { RequestMethod.GET, RequestMethod.HEAD }, 
            produces = { "application/vnd.sas.risk.modimp.model.group.mapping+json", "application/json" })
    @ResponseBody
    public ResponseEntity<ModelGroupMapRep> getModelGroupMap( @ApiParam(value = "Model group map ID", required = true) @PathVariable("modelGroupMapId") String modelGroupMapId ) {
                                                             
    	// The string id is turned into an integer key; nothing here checks that the map exists, so
    	// the documented 404 depends on what the service does for an unknown key.
    	int modelGroupMapSk = IdUtils.idToSk(modelGroupMapId);
    	// ModelDepth.withoutModels is passed here; the models inside the map are read through the
    	// separate /modelGroups sub-resource instead.
    	ModelGroupMapRep modelGroupMap = modelGroupMapService.getModelGroupMappingRep(modelGroupMapSk, ModelDepth.withoutModels);
        modelGroupMap.setLinks(getModelGroupMapLinks(modelGroupMap, LinkScope.DETAILS));

        HttpHeaders httpHeaders = new HttpHeaders();
        // The ETag is built from the returned rep; a client passes it back as If-Match when
        // calling updateModelGroupMap.
        httpHeaders.setETag(RestUtils.buildETag(modelGroupMap));
        return new ResponseEntity<ModelGroupMapRep>(modelGroupMap, httpHeaders, HttpStatus.OK);
    }

    @ApiOperation(value = "Create model group map", notes = "Creates a model group map")
    @ApiResponses({
        @ApiResponse(code = 201, message = "Created", responseHeaders = {
            @ResponseHeader(name = "Location", description = "Location for the new model group map", response = String.class),
            @ResponseHeader(name = "ETag", description = "ETag for the model group map", response = String.class)
        }),
        @ApiResponse(code = 400, message = "Invalid values in the request",   response = com.ralnoro.commons.rest.util.Error.class),
        @ApiResponse(code = 409, message = "Model group map with this name already exists",   response = com.ralnoro.commons.rest.util.Error.class),
    }) 
    @RequestMapping(value = "/modelGroupMaps", method = RequestMethod.POST, 
          consumes = { "application/vnd.sas.risk.modimp.model.group.mapping+json", "application/json" }, 
          produces = { "application/vnd.sas.risk.modimp.model.group.mapping+json", "application/json" })
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<ModelGroupMapRep> createModelGroupMap(
            @ApiParam(value = "Model group map", required = true) @RequestBody ModelGroupMapRep modelGroupMap
    ) {
        // The body is checked by validateExternalSave before anything is saved; the service then
        // gets null as its second argument, where the update path passes the If-Match value.
        logger.info("createModelGroupMap, name=" + modelGroupMap.getName());
        RestUtils.validateExternalSave(modelGroupMap);
        ModelGroupMapRep createdModelGroupMap = modelGroupMapService.createModelGroupMapping(modelGroupMap, null);

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setETag(RestUtils.buildETag(createdModelGroupMap));

        // The created map gets DETAILS links, so the response carries self, modelGroups and, when
        // the caller can modify it, update and delete.
        createdModelGroupMap.setLinks(getModelGroupMapLinks(createdModelGroupMap, LinkScope.DETAILS));

        // Location comes from the key the service assigned, so it points at the new map's item URL
        // under /modelGroupMaps.
        String location = RestUtils.getRestPath("/modelGroupMaps", createdModelGroupMap.getSk());

        httpHeaders.setLocation(URI.create(location));
        httpHeaders.setETag(RestUtils.buildETag(createdModelGroupMap));

        return new ResponseEntity<ModelGroupMapRep>(createdModelGroupMap, httpHeaders, HttpStatus.CREATED);
    }

    @ApiOperation(value = "Update model group map", notes = "Updates a model group map")
    @ApiResponses({
        @ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for the model group", response = String.class)),
        @ApiResponse(code = 400, message = "Invalid values in the request",   response = com.ralnoro.commons.rest.util.Error.class),
        @ApiResponse(code = 409, message = "Model group map with this name already exists",   response = com.ralnoro.commons.rest.util.Error.class),
        @ApiResponse(code = 412, message = "Precondition failed",   response = com.ralnoro.commons.rest.util.Error.class),
        @ApiResponse(code = 428, message = "Precondition required",   response = com.ralnoro.commons.rest.util.Error.class)
    }) 
    @RequestMapping(value = "/modelGroupMaps/{modelGroupMapId}", method = RequestMethod.PUT, 
          consumes = { "application/vnd.sas.risk.modimp.model.group.mapping+json", "application/json" }, 
          produces = { "application/vnd.sas.risk.modimp.model.group.mapping+json", "application/json" })
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseEntity<ModelGroupMapRep> updateModelGroupMap( 
            @ApiParam(value = "Model group map ID", required = true) @PathVariable("modelGroupMapId") String modelGroupMapId,
            @ApiParam(value = "Model group map", required = true) @RequestBody ModelGroupMapRep modelGroupMap,
            @RequestHeader(value = "If-Match", required = false) String ifMatch
    ) {
        // The order matters: the path id is converted and compared with the body's key so the body
        // cannot update a different map, the body is validated, and If-Match must be present
        // before the service is called.
        logger.info("updateModelGroupMap, name=" + modelGroupMap.getName());
        int modelGroupMapSk = IdUtils.idToSk(modelGroupMapId);
        RestUtils.validateIdsMatch(modelGroupMapSk, modelGroupMap.getSk());
        RestUtils.validateExternalSave(modelGroupMap);
        // A missing If-Match stops the call here; the supplied value goes to the service, where a
        // mismatch leads to the documented 412.
        RestUtils.validatePreconditionNotNull(ifMatch);

        // The links and ETag are built from the rep the service returns, not from the request
        // body.
        ModelGroupMapRep updatedModelGroupMap = modelGroupMapService.updateModelGroupMapping(modelGroupMap, ifMatch);

        List<Link> links = getModelGroupMapLinks(updatedModelGroupMap, LinkScope.DETAILS);
        updatedModelGroupMap.setLinks(links);

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setETag(RestUtils.buildETag(updatedModelGroupMap));

        return new ResponseEntity<ModelGroupMapRep>(updatedModelGroupMap, httpHeaders, HttpStatus.OK);
    }

    @ApiOperation(value = "Delete model group map", notes = "Deletes model group map")
    @ApiResponses({
        @ApiResponse(code = 204, message = "No Content"),
        @ApiResponse(code = 409, message = "Model group map is used and cannot be deleted", response = com.ralnoro.commons.rest.util.Error.class)
    }) 
    @RequestMapping(value = "/modelGroupMaps/{modelGroupMapId}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteModelGroupMap( 
        @ApiParam(value = "IDs of model group maps to delete", required = true) @PathVariable("modelGroupMapId") String modelGroupMapId
    ) {
        // A single delete wraps the key in a one-element list and uses the same service call, with
        // the same false flag, as the non-recursive batch delete.
        logger.info("deleteModelGroupMap, id=" + modelGroupMapId);
        int modelGroupMapSk = IdUtils.idToSk(modelGroupMapId);
        modelGroupMapService.deleteModelGroupMapping(Arrays.asList(modelGroupMapSk), false);
    }

    @ApiOperation(value = "Delete model group maps", notes = "Deletes model group maps")
    @ApiResponses({
        @ApiResponse(code = 400, message = "Invalid selection type", response = com.ralnoro.commons.rest.util.Error.class), 
        @ApiResponse(code = 409, message = "Model group map is used and cannot be deleted", response = com.ralnoro.commons.rest.util.Error.class)
    })
    @RequestMapping(value = "/modelGroupMapsBase/deletions", method = RequestMethod.POST, 
            consumes = { "application/vnd.sas.selection+json", "application/json" }, 
            produces = { "application/json" })
    @ResponseStatus(HttpStatus.OK)
    public ResponseEntity<ResourceSelectionResponse> deleteModelGroupMaps( 
            @ApiParam(value = "Delete request" ) @RequestBody ResourceSelection resourceSelection,
            @ApiParam(value = "true = also delete entities associated with the model group maps" , required = false)
                                                @RequestParam(value = "recursive", defaultValue = "false", required = false) boolean recursive,
            @ApiParam(value = "true = also delete runs associated with the model group maps", required = false)
                                                @RequestParam(value = "includeRuns", defaultValue = "false", required = false) boolean includeRuns) {

        // extract the IDs from the payload
        List<Integer> ids = ResourceSelectionHelper.getIds(resourceSelection);
        logger.info("deleteModelGroupMap ids=" + ids);
        // The ids are checked for nulls before either delete path runs, so neither service gets a
        // list with null entries.
        IdUtils.assertNoNullIds(ids);

        // With recursive set, the cleanup service also deletes the entities tied to these maps,
        // and runs only when includeRuns is true; without it, includeRuns is ignored and only the
        // maps are deleted.
        if (recursive) {
            EntitiesCleanupRequestRep requestRep = new EntitiesCleanupRequestRep();
            requestRep.setModelGroupMapIds(ids);
            cleanupService.cleanEntities(requestRep, includeRuns);
        } else {
            modelGroupMapService.deleteModelGroupMapping(ids, false);
        }

        // The response echoes the requested ids through buildResponseSelection; it is built only
        // after the delete call returns without throwing.
        return new ResponseEntity<ResourceSelectionResponse>(ResourceSelectionHelper.buildResponseSelection(ids), HttpStatus.OK);
    }

    @ApiOperation(value = "Get model group map references for deletion", notes = "Returns all objects which reference the model group maps and their entities", 
                  httpMethod = "POST")
    @ApiResponses({ 
        @ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for the references", response = String.class)),
        @ApiResponse(code = 404, message = "Model group map ID not found", response = com.ralnoro.commons.rest.util.Error.class),
    }) 
    @RequestMapping(value = "/modelGroupMapsBase/references", method = RequestMethod.POST,
            produces = { "application/vnd.sas.risk.modimp.system.references+json", "application/json" })
    @ResponseBody
    public ResponseEntity<SystemReferencesRep> getModelGroupMapReferences(
            @ApiParam(value = "References request", required = false) @RequestBody ResourceSelection resourceSelection) {

        // extract the IDs from the payload
        List<Integer> ids = ResourceSelectionHelper.getIds(resourceSelection);

        // The ids are put into the same EntitiesCleanupRequestRep shape that the recursive delete
        // uses, so the references returned describe what that delete would touch.
        EntitiesCleanupRequestRep requestRep = new EntitiesCleanupRequestRep();
        requestRep.setModelGroupMapIds(ids);
        SystemReferencesRep references = cleanupService.getEntityReferences(requestRep);

        // add links to the response
        ArrayList<Link> links = new ArrayList<Link>();
        // The self link repeats the POST and selection body needed to fetch these references
        // again.
        Link selfLink = new Link(HttpMethod.POST.name(), "references", RestUtils.getRestPath("/modelGroupMapsBase/references"));
        selfLink.setType("application/vnd.sas.selection");
        selfLink.setResponseType("application/vnd.sas.risk.modimp.system.references");
        links.add(selfLink);

        // deleteReferences points at the batch delete endpoint, so a client can go from listing
        // the references to deleting the selection.
        Link refDeleteLink = new Link(HttpMethod.POST.name(), "deleteReferences", RestUtils.getRestPath("/modelGroupMapsBase/deletions"));
        refDeleteLink.setType("application/vnd.sas.risk.modimp.system.references");
        links.add(refDeleteLink);

        // Any links already on the returned rep are replaced by these two.
        references.setLinks(links);

        HttpHeaders httpHeaders = new HttpHeaders();
        return new ResponseEntity<SystemReferencesRep>(references, httpHeaders, HttpStatus.OK);
    }

    @ApiOperation(value = "List model groups in a map", notes = "Returns model groups in given model group map", httpMethod = "GET")
    @ApiResponses({
        @ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class)),
        @ApiResponse(code = 404, message = "Model group map ID not found", response = com.ralnoro.commons.rest.util.Error.class),
    }) 
    @RequestMapping(value = "/modelGroupMaps/{modelGroupMapId}/modelGroups", method = { RequestMethod.GET, RequestMethod.HEAD },
                                                   produces = { "application/vnd.sas.collection+json", "application/json" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<ModelGroupRep>> getModelGroupMapModelGroups( 
            @ApiParam(value = "Model group map ID", required = true) @PathVariable("modelGroupMapId") String modelGroupMapId
    ) {

    	// The key is used only to fetch the model groups; the raw path id is kept for building the
    	// self link below.
    	int modelGroupMapSk = IdUtils.idToSk(modelGroupMapId);
    	List<ModelGroupRep> modelGroups = modelGroupMapService.getModelGroupMappingModelGroups(modelGroupMapSk);

        // The model groups get EMBEDDED-scope links from ModelGroupController, the same link rules
        // used wherever model groups are nested in another resource.
        ModelGroupController.populateModelGroupLinks(modelGroups, LinkScope.EMBEDDED);
        
        com.ralnoro.commons.rest.links.Links collectionLinks = new com.ralnoro.commons.rest.links.Links();

        // As in the list endpoint, a start of 0 and a limit of -1 are passed with a count equal to
        // the list size, since the service returns every group in the map.
        ResourceCollection<ModelGroupRep> modelGroupCollection = new ResourceCollection<ModelGroupRep>(modelGroups,
                0L, -1, modelGroups.size(), collectionLinks,
                "application/vnd.sas.risk.modimp.model.group", MODEL_GROUP_MAP_MODEL_GROUPS_NAME);

        // Built from the path id as the client sent it, plus the modelGroups segment.
        String uri = RestUtils.getRestPath("/modelGroupMaps", modelGroupMapId, "/" + REL_MODEL_GROUPS);
        LinkUtils.addSelfLink(modelGroupCollection, uri, "application/vnd.sas.risk.modimp.model.group");

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setCacheControl("no-cache");
        return new ResponseEntity<ResourceCollection<ModelGroupRep>>(modelGroupCollection, httpHeaders, HttpStatus.OK);
    }


    // ---------------------------------------
    // Links
    // ---------------------------------------

    static List<Link> getModelGroupMapLinks(ModelGroupMapRep modelGroupMap, LinkScope linkScope) {
        // Builds the links for one map: DETAILS with modify rights gives self, modelGroups, update
        // and delete; LIST with modify rights gives self and delete; EMBEDDED gives only self;
        // without modify rights a map keeps self, plus modelGroups in DETAILS.
        Links links = new Links();

        // Self, update and delete all share this item URL and differ only in HTTP method.
        String modelGroupMapUrl = RestUtils.getRestPath("/modelGroupMaps", modelGroupMap.getSk());
        
        Link selfLink = new Link(HttpMethod.GET.name(), "self", modelGroupMapUrl); 
        selfLink.setType("application/vnd.sas.risk.modimp.model.group.mapping");
        links.add(selfLink);

        // The modelGroups link does not depend on modify rights, so a read-only caller can still
        // reach the groups of a map.
        if ( linkScope == LinkScope.DETAILS  ) {
            String modelGroupsUrl = RestUtils.getRestPath("/modelGroupMaps", modelGroupMap.getSk(), "/" + REL_MODEL_GROUPS);
            Link modelGroupsLink = new Link(HttpMethod.GET.name(), "modelGroups", modelGroupsUrl); 
            modelGroupsLink.setType("application/vnd.sas.collection");
            modelGroupsLink.setItemType("application/vnd.sas.risk.modimp.model.group");
            links.add(modelGroupsLink);
        }

        // Update and delete links are offered only when SecurityUtils.canModify allows it, so
        // clients can use the presence of these links to show or hide edit actions.
        if (SecurityUtils.canModify(modelGroupMap)) {
            if ( linkScope == LinkScope.DETAILS  ) {
                Link updateLink = new Link(HttpMethod.PUT.name(), "update", modelGroupMapUrl); 
                updateLink.setType("application/vnd.sas.risk.modimp.model.group.mapping");
                links.add(updateLink);
            }

            // Delete is offered in both DETAILS and LIST scope but left out of EMBEDDED, where the
            // map is nested inside another resource.
            if ( linkScope != LinkScope.EMBEDDED ) {
                Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", modelGroupMapUrl); 
                links.add(deleteLink);
            }
        }
        
        // The links are returned as a plain list so callers can pass it straight to setLinks on
        // the rep.
        return links.getLinks();
    }

}
