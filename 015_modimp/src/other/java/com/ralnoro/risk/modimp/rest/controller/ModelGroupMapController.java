/*
 * Serves REST endpoints for model group maps: listing, reading, creating, updating and deleting
 * them (one at a time or as a batch), and listing the model groups inside a map. Each handler
 * turns the path ID into an integer surrogate key with RestUtils.idToSk, delegates the work to
 * ModelGroupMapService, attaches hypermedia links from getModelGroupMapLinks, and sets response
 * headers such as ETag, Cache-Control or Location. A static initializer registers this resource's
 * entry links with RootController when the class is loaded. Updates require an If-Match header,
 * which is passed to the service with the submitted representation.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.expr.SortKey;
import com.ralnoro.commons.rest.expr.SortBy;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.modimp.rest.LinkScope;
import com.ralnoro.risk.modimp.rest.RepFilterBaseVisitor;
import com.ralnoro.risk.modimp.rest.ResourceSelectionResponse;
import com.ralnoro.risk.modimp.rest.reps.ResourceSelection;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.RequestParams;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelDepth;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelGroupMapFilter;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelGroupMapService;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.util.Messages;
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

import java.net.HttpURLConnection;
import java.net.URI;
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
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Api(description = "Model group map services", tags = { "Model Group Map" })
@Controller
@RequestMapping
public class ModelGroupMapController {

    private final static Log logger = LogFactory.getLog(ModelGroupMapController.class);
    
    // Link relation name for the modelGroups subcollection link, which only DETAILS-scope links
    // receive.
    private static final String REL_MODEL_GROUPS = "modelGroups";

    // Collection name given both to the list response's ResourceCollection and to RootController's
    // collection link, so the two carry the same name.
    private static final String MODEL_GROUP_MAPS_NAME = "modelGroupMaps";
    // Collection name for the model-groups-in-a-map response, kept separate from the map list's
    // name.
    private static final String MODEL_GROUP_MAP_MODEL_GROUPS_NAME = "modelGroupMapModelGroups";
  
    // Built once from the vendor media type and plain JSON, then passed to the list collection as
    // the item media types it accepts.
    private static final String MODEL_GROUP_MAP_MEDIA_TYPES = ResourceCollection
            .accepts(new String[] { "application/vnd.sas.modimp.model.group.mapping+json",
                    "application/json" });

    static {
        // Runs once at class load and registers a GET collection link plus two POST action links
        // with RootController; the deletions link's path matches the route of deleteModelGroupMaps
        // further down.
        RootController.addCollectionLink(HttpMethod.GET, MODEL_GROUP_MAPS_NAME, "/modelGroupMaps",
                                         "application/vnd.sas.modimp.model.group.mapping+json");
        
        RootController.addLink(HttpMethod.POST,"createModelGroupMap", "/modelGroupMaps",
                "application/vnd.sas.modimp.model.group.mapping+json");

        RootController.addLink(HttpMethod.POST,"deleteModelGroupMaps", "/modelGroupMapsBase/deletions",
                "application/vnd.sas.selection+json", "application/json");

    }

    // Field-injected service to which every handler delegates its data work; this controller keeps
    // no state of its own.
    @Autowired
    private ModelGroupMapService modelGroupMapService;

    // ----------------------------------------------------------------
    //
    // ModelGroupMap items
    //
    // ----------------------------------------------------------------

    @ApiOperation(value = "List model group maps", notes = "Returns available model group maps", httpMethod = "GET")
    @ApiImplicitParams({
            // These query parameters are only documented for Swagger; the handler does not bind
            // them and instead reads values from the raw HttpServletRequest.
            @ApiImplicitParam(name = "name", value = "Model group map name", required = false, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "kind", value = "Model group map kind", required = false, dataType = "string", paramType = "query"),
            @ApiImplicitParam(name = "filter", value = "Model group map filter expression", required = false, dataType = "string", paramType = "query"), })
    @ApiResponses(value = { @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "OK", responseHeaders = @ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class)),
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Invalid filter", response = com.ralnoro.commons.rest.util.Error.class) })
    @RequestMapping(value = "/modelGroupMaps", method = { RequestMethod.GET, RequestMethod.HEAD }, 
                    produces = { "application/vnd.sas.collection+json", "application/json" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<ModelGroupMapRep>> getModelGroupMaps(HttpServletRequest request) {

        // The keys of FILTER_FIELDS_MAP are the set of allowed fields for both filtering and sort
        // validation.
        Set<String> fieldNameSet = ModelGroupMapFilter.FILTER_FIELDS_MAP.keySet();
        // Collects values from the request for just the names in fieldNameSet, giving the map the
        // filter is built from.
        Map<String, String> fieldValues = RepFilterBaseVisitor.buildFilterMap(request, fieldNameSet);
        ModelGroupMapFilter modelGroupMapFilter = new ModelGroupMapFilter(fieldValues);

        // Always sort by name
        String sortBy = "name";
        // The sort order is fixed to name and cannot be chosen by the client, but it is still
        // parsed and checked against the same field set as any client sort.
        List<SortKey> sortKeys = SortBy.parseSortKeys(sortBy);
        RequestParams.validateSortKeys(sortKeys, fieldNameSet);

        // Asks for start 0 with a limit of -1; the same pair is repeated in the ResourceCollection
        // below, and the count there is the size of the returned list.
        RequestParams requestParams = new RequestParams(0L, -1, sortKeys);

        List<ModelGroupMapRep> modelGroupMaps = modelGroupMapService.getModelGroupMappingReps(modelGroupMapFilter, requestParams);
        // Each item gets LIST-scope links: self, plus delete when the caller can modify it, but no
        // update or modelGroups link.
        for (ModelGroupMapRep modelGroupMap : modelGroupMaps) {
            List<Link> links = getModelGroupMapLinks(modelGroupMap, LinkScope.LIST);
            modelGroupMap.setLinks(links);
        }

        // Starts empty and is handed to the collection constructor before the create link is added
        // to it below.
        Links collectionLinks = new Links();

        ResourceCollection<ModelGroupMapRep> modelGroupMapCollection = new ResourceCollection<>(
                modelGroupMaps, 0L, -1, (long) modelGroupMaps.size(), collectionLinks, 
                MODEL_GROUP_MAP_MEDIA_TYPES, MODEL_GROUP_MAPS_NAME);

        // The same base URL is used for the create link and, with the request's parameters added,
        // for the collection's self link.
        String modelGroupMapsUrl = RestUtils.getRestPath("/modelGroupMaps");

        // Unlike the item links, the create link is added without a SecurityUtils.canModify check.
        Link createLink = new Link(HttpMethod.POST.name(), "create", modelGroupMapsUrl);
        createLink.setType("application/vnd.sas.modimp.model.group.mapping");

        collectionLinks.add(createLink);

        // Built from the incoming request as well as the base URL, so the self link reflects the
        // request that produced this list.
        String uri = RestUtils.getUrlWithParams(request, modelGroupMapsUrl);
        RestUtils.addSelfLink(modelGroupMapCollection, uri, "application/vnd.sas.modimp.model.group.mapping");

        // no-cache matches the Cache-Control header declared in the Swagger response for this
        // operation.
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setCacheControl("no-cache");

        return new ResponseEntity<>(modelGroupMapCollection, httpHeaders, HttpStatus.OK);
    }

    @ApiOperation(value = "Get model group map", notes = "Returns the model group map for given ID", httpMethod = "GET")
    @ApiResponses(value = { @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "OK", responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for the model group map", response = String.class)),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Model group map ID not found", response = com.ralnoro.commons.rest.util.Error.class) })
    @RequestMapping(value = "/modelGroupMaps/{modelGroupMapId}", method = { RequestMethod.GET, RequestMethod.HEAD }, 
    		        produces = { "application/vnd.sas.modimp.model.group.mapping+json", "application/json" })
    @ResponseBody
    public ResponseEntity<ModelGroupMapRep> getModelGroupMap(@ApiParam(value = "Model group map ID", required = true) 
                                                             @PathVariable("modelGroupMapId") final String modelGroupMapId) {

        // Converts the path string to the int key the service uses, so every lookup and link for
        // this map is keyed by sk rather than the raw ID.
        int modelGroupMapSk = RestUtils.idToSk(modelGroupMapId);

        // ModelDepth.withoutModels is passed for the single-item read; the contained model groups
        // are served by getModelGroupMapModelGroups instead.
        ModelGroupMapRep modelGroupMap = modelGroupMapService.getModelGroupMappingRep(modelGroupMapSk,
                    ModelDepth.withoutModels);
        
        // DETAILS scope adds the modelGroups link, and update and delete when modifiable, before
        // the ETag is computed below.
        modelGroupMap.setLinks(getModelGroupMapLinks(modelGroupMap, LinkScope.DETAILS));

        HttpHeaders httpHeaders = new HttpHeaders();
        // The ETag is built from the representation after its links are set, and clients send it
        // back as If-Match on updates.
        httpHeaders.setETag(RestUtils.buildETag(modelGroupMap));

        return new ResponseEntity<>(modelGroupMap, httpHeaders, HttpStatus.OK);
    }

    
    @ApiOperation(value = "Create model group map", notes = "Creates a model group map")
    @ApiResponses(value = { 
    		@ApiResponse(code = HttpURLConnection.HTTP_CREATED, message = "Created", responseHeaders = {
                            @ResponseHeader(name = "Location", description = "Location for the new model group map", response = String.class),
                            @ResponseHeader(name = "ETag", description = "ETag for the model group map", response = String.class) }),
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Invalid values in the request", response = com.ralnoro.commons.rest.util.Error.class),
            @ApiResponse(code = HttpURLConnection.HTTP_CONFLICT, message = "Model group map with this name already exists", response = com.ralnoro.commons.rest.util.Error.class) })
    @RequestMapping(value = "/modelGroupMaps", method = RequestMethod.POST, 
    		        consumes = { "application/vnd.sas.modimp.model.group.mapping+json", "application/json" }, 
    		        produces = { "application/vnd.sas.modimp.model.group.mapping+json", "application/json" })
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<ModelGroupMapRep> createModelGroupMap(@ApiParam(value = "Model group map", required = true) 
                                                                @RequestBody final ModelGroupMapRep modelGroupMap) {
        // Only the name is logged, because the new map has no sk until the service creates it.
        logger.info("createModelGroupMap, name=" + modelGroupMap.getName());
        
        // The second argument is null for creates made through this endpoint.
        ModelGroupMapRep createdModelGroupMap = modelGroupMapService.createModelGroupMapping(modelGroupMap, null);
        
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setETag(RestUtils.buildETag(createdModelGroupMap));

        // Links are built from the created representation, so they use the sk the service
        // assigned.
        createdModelGroupMap.setLinks(getModelGroupMapLinks(createdModelGroupMap, LinkScope.DETAILS));

        // Location uses the same getRestPath("/modelGroupMaps", sk) call as the self link, so both
        // point at the new item.
        String location = RestUtils.getRestPath("/modelGroupMaps", createdModelGroupMap.getSk());
        httpHeaders.setLocation(URI.create(location));
        
        // This recomputes the ETag from the representation now that links are attached and
        // replaces the value set earlier.
        httpHeaders.setETag(RestUtils.buildETag(createdModelGroupMap));

        return new ResponseEntity<>(createdModelGroupMap, httpHeaders, HttpStatus.CREATED);
    }

        
    @ApiOperation(value = "Update model group map", notes = "Updates a model group map")
    @ApiResponses(value = { @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "OK", responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for the model group", response = String.class)),
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Invalid values in the request", response = com.ralnoro.commons.rest.util.Error.class),
            @ApiResponse(code = HttpURLConnection.HTTP_CONFLICT, message = "Model group map with this name already exists", response = com.ralnoro.commons.rest.util.Error.class),
            @ApiResponse(code = HttpURLConnection.HTTP_PRECON_FAILED, message = "Precondition failed", response = com.ralnoro.commons.rest.util.Error.class),
            @ApiResponse(code = 428, message = "Precondition required", response = com.ralnoro.commons.rest.util.Error.class) })
    @RequestMapping(value = "/modelGroupMaps/{modelGroupMapId}", method = RequestMethod.PUT, 
    		        consumes = { "application/vnd.sas.modimp.model.group.mapping+json", "application/json" }, 
    		        produces = { "application/vnd.sas.modimp.model.group.mapping+json", "application/json" })
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseEntity<ModelGroupMapRep> updateModelGroupMap(@ApiParam(value = "Model group map ID", required = true) 
                                                                @PathVariable("modelGroupMapId") String modelGroupMapId,
                                                                @ApiParam(value = "Model group map", required = true) 
                                                                @RequestBody ModelGroupMapRep modelGroupMap,
                                                                @RequestHeader(value = "If-Match", required = false) final String ifMatch) {

        logger.info("createModelGroupMap, name=" + modelGroupMap.getName());
        
        int modelGroupMapSk = RestUtils.idToSk(modelGroupMapId);
        // Path ID and body sk must agree; for example, PUT /modelGroupMaps/7 with a body sk of 8
        // throws MimBadRequestException with BAD_ID before any service call.
        if (modelGroupMapSk != modelGroupMap.getSk()) {
            throw new MimBadRequestException(MimErrorType.BAD_ID, 
                                             Messages.getString("Common.Error.ItemIdAndPathIdDontMatch.txt"));
        }

        // The If-Match check comes after the ID comparison, so a request with both a mismatched ID
        // and no If-Match fails on the ID.
        RestUtils.validatePreconditionNotNull(ifMatch);
        
        // The client's If-Match value goes to the service along with the submitted representation,
        // and the service returns the updated one.
        ModelGroupMapRep updatedModelGroupMap = modelGroupMapService.updateModelGroupMapping(modelGroupMap, ifMatch);

        // Links and the new ETag come from the returned representation, not the request body, so
        // they reflect the stored state.
        List<Link> links = getModelGroupMapLinks(updatedModelGroupMap, LinkScope.DETAILS);
        updatedModelGroupMap.setLinks(links);

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setETag(RestUtils.buildETag(updatedModelGroupMap));

        return new ResponseEntity<>(updatedModelGroupMap, httpHeaders, HttpStatus.OK);
    }

    @ApiOperation(value = "Delete model group map", notes = "Deletes model group map")
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_NO_CONTENT, message = "No Content"),
            @ApiResponse(code = HttpURLConnection.HTTP_CONFLICT, message = "Model group map is used and cannot be deleted", response = com.ralnoro.commons.rest.util.Error.class) })
    @RequestMapping(value = "/modelGroupMaps/{modelGroupMapId}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteModelGroupMap(@ApiParam(value = "IDs of model group maps to delete", required = true) 
                                    @PathVariable("modelGroupMapId") String modelGroupMapId) {
        logger.info("deleteModelGroupMap, id=" + modelGroupMapId);
        
        // Converted up front so the service gets the same int key type that batch deletion passes.
        int modelGroupMapSk = RestUtils.idToSk(modelGroupMapId);

        // Wraps the single key in a one-element list so single and batch deletion share one
        // service call, both with false as the second argument.
        modelGroupMapService.deleteModelGroupMapping(Arrays.asList(modelGroupMapSk), false);
    }

    @ApiOperation(value = "Delete model group maps", notes = "Deletes model group maps")
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Invalid selection type", response = com.ralnoro.commons.rest.util.Error.class),
            @ApiResponse(code = HttpURLConnection.HTTP_CONFLICT, message = "Model group map is used and cannot be deleted", response = com.ralnoro.commons.rest.util.Error.class) })
    @RequestMapping(value = "/modelGroupMapsBase/deletions", method = RequestMethod.POST, 
    		        consumes = { "application/vnd.sas.selection+json", "application/json" }, 
    		        produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseEntity<ResourceSelectionResponse> deleteModelGroupMaps(@ApiParam("Delete request") 
                                                                          @RequestBody ResourceSelection resourceSelection) {

        // Validates items to be of the correct type
        RestUtils.validateResourceSelection(resourceSelection);

        // Extracts integer IDs only after the selection has been validated on the line above.
        List<Integer> ids = RestUtils.getIds(resourceSelection);

        // The IDs are logged before the null check, so a rejected request still shows its IDs in
        // the log.
        logger.info("deleteModelGroupMap ids=" + ids);
        // Rejects the whole batch if any ID is null, before any deletion is attempted.
        RestUtils.assertNoNullIds(ids);

        modelGroupMapService.deleteModelGroupMapping(ids, false);

        // The response is built from the same ID list that was sent to the service.
        return new ResponseEntity<>(ResourceSelectionResponse.buildFromIds(ids), HttpStatus.OK);
    }
    

     
    // ----------------------------------------------------------------
    //
    // ModelGroupMap model groups
    //
    // ----------------------------------------------------------------

    
    /**
     * Gets a list of model groups that are part of a model group map
     * 
     * @param modelGroupMapId ID of the model group map
     * @return ResourceCollection of model groups
     */
    @ApiOperation(value = "List model groups in a map", notes = "Returns model groups in given model group map", httpMethod = "GET")
    @ApiResponses(value = { @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "OK", responseHeaders = @ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class)),
            @ApiResponse(code = HttpURLConnection.HTTP_NOT_FOUND, message = "Model group map ID not found", response = com.ralnoro.commons.rest.util.Error.class) })
    @RequestMapping(value = "/modelGroupMaps/{modelGroupMapId}/modelGroups", method = { RequestMethod.GET, RequestMethod.HEAD }, 
    produces = { "application/vnd.sas.collection+json", "application/json" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<ModelGroupRep>> getModelGroupMapModelGroups(@ApiParam(value = "Model group map ID", required = true) 
                                                                                         @PathVariable("modelGroupMapId") String modelGroupMapId) {

        // The map's key is derived here for the service lookup, while the self link below uses the
        // raw path string.
        int modelGroupMapSk = RestUtils.idToSk(modelGroupMapId);

        List<ModelGroupRep> modelGroups = modelGroupMapService.getModelGroupMappingModelGroups(modelGroupMapSk);

        // Model group items get links from ModelGroupController in EMBEDDED scope, since they are
        // listed inside another resource.
        ModelGroupController.populateModelGroupLinks(modelGroups, LinkScope.EMBEDDED);

        Links collectionLinks = new Links();

        // Start 0, limit -1 and the list size are used just as in the map list, but the item type
        // here is the model group media type.
        ResourceCollection<ModelGroupRep> modelGroupCollection = new ResourceCollection<>(modelGroups, 0L, -1,
                (long)modelGroups.size(), collectionLinks, 
                "application/vnd.sas.modimp.model.group",
                MODEL_GROUP_MAP_MODEL_GROUPS_NAME);

        // Built from modelGroupMapId exactly as sent in the path, unlike the per-item links, which
        // are built from the sk.
        String uri = RestUtils.getRestPath("/modelGroupMaps", modelGroupMapId, "/modelGroups");
        RestUtils.addSelfLink(modelGroupCollection, uri, "application/vnd.sas.modimp.model.group");

        HttpHeaders httpHeaders = new HttpHeaders();
        // Same no-cache policy as the map list endpoint.
        httpHeaders.setCacheControl("no-cache");

        return new ResponseEntity<>(modelGroupCollection, httpHeaders, HttpStatus.OK);
    }
    

    // ----------------------------------------------------------------
    //
    // Links
    //
    // ----------------------------------------------------------------
   
    
    static List<Link> getModelGroupMapLinks(ModelGroupMapRep modelGroupMap, LinkScope linkScope) {
          
        // Builds a map's links by scope: every scope gets self; DETAILS adds modelGroups; when
        // SecurityUtils.canModify allows it, DETAILS adds update and every scope other than
        // EMBEDDED adds delete. So LIST gives self and delete, DETAILS gives all four, and
        // EMBEDDED gives only self.
        Links links = new Links();

        // Shared by the self, update and delete links, which differ only in HTTP method and
        // relation.
        String modelGroupMapUrl = RestUtils.getRestPath("/modelGroupMaps", modelGroupMap.getSk());

        Link selfLink = new Link(HttpMethod.GET.name(), "self", modelGroupMapUrl);
        
        // The media type on the self link lets a client know what representation a GET on it
        // returns.
        selfLink.setType("application/vnd.sas.modimp.model.group.mapping");
        links.add(selfLink);        

        // Add links to associated items
        if (linkScope == LinkScope.DETAILS) {
            
            // Same path shape as the self URI built in getModelGroupMapModelGroups, but from the
            // sk instead of the raw path ID.
            String modelGroupsUrl = RestUtils.getRestPath("/modelGroupMaps", Integer.valueOf(modelGroupMap.getSk()), "/modelGroups");
            Link modelGroupsLink = new Link(HttpMethod.GET.name(), REL_MODEL_GROUPS, modelGroupsUrl);
            
            // The link is typed as a collection, and its item type tells clients what each entry
            // contains.
            modelGroupsLink.setType("application/vnd.sas.collection");
            modelGroupsLink.setItemType("application/vnd.sas.modimp.model.group");
            links.add(modelGroupsLink);
        }

        // The permission check comes after the scope-only links, so self and modelGroups appear
        // even for callers who cannot modify the map.
        if (SecurityUtils.canModify(modelGroupMap)) {
            if (linkScope == LinkScope.DETAILS) {
                Link updateLink = new Link(HttpMethod.PUT.name(), "update", modelGroupMapUrl);
                updateLink.setType("application/vnd.sas.modimp.model.group.mapping");
                links.add(updateLink);
            }

            // The delete link is left out only in EMBEDDED scope, so any other scope gets it when
            // the caller may modify the map.
            if (linkScope != LinkScope.EMBEDDED) {
                Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", modelGroupMapUrl);
                links.add(deleteLink);
            }
        }

        // Returns the plain link list that callers pass to setLinks on the representation.
        return links.getLinks();
    }



}
