/*
 * Spring MVC controller serving the mitigation map REST resources: listing, single fetch, create,
 * update, single and batch delete, and a report of objects that reference chosen maps. Each
 * handler turns string ids into integer keys with IdUtils and hands the work to
 * MitigationMapService, or to SystemCleanupService for recursive deletes and reference lookups.
 * Returned reps are then given hypermedia links through getMapLinks, and single-map responses also
 * carry an ETag header. Updates need an If-Match header, whose value goes to the service along
 * with the body. A static initializer advertises the collection and references endpoints through
 * RootController when the class is initialized.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.common.rest.selection.ResourceSelection;
import com.ralnoro.risk.common.rest.selection.ResourceSelectionHelper;
import com.ralnoro.risk.common.rest.selection.ResourceSelectionResponse;
import com.ralnoro.risk.common.rest.utils.IdUtils;
import com.ralnoro.risk.modimp.rest.LinkScope;
import com.ralnoro.risk.modimp.services.mitigation.MitigationMapService;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.system.EntitiesCleanupRequestRep;
import com.ralnoro.risk.modimp.services.system.SystemCleanupService;
import com.ralnoro.risk.modimp.services.system.SystemReferencesRep;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Api(
        description = "Mitigation map services\n\nLinks:\n\n  * mitigationMaps\n"
        ,tags = "Mitigation Map"
)
@Controller
@RequestMapping
public class MitigationMapController {
    /**
     * Shared by every handler; create and update log the whole request rep at info level, and the
     * delete handlers log the ids.
     */
    private final static Log logger = LogFactory.getLog(MitigationMapController.class);

    static { // add to the resource map
        // Runs once, at class initialization, so RootController gets these links without any
        // instance of this controller being used; it touches none of the static constants declared
        // lower in the class.
        RootController.addCollectionLink(HttpMethod.GET, "mitigationMaps", "/mitigationMaps", "application/vnd.sas.risk.modimp.mitigation.map+json");
        RootController.addLink(HttpMethod.POST, "mitigationMapReferences", "/mitigationMapsBase/references", "application/vnd.sas.risk.modimp.system.references+json");
    }

    @ApiOperation(
            value = "List mitigation maps"
            ,notes = "Returns available mitigation maps\n\nLinks:\n \n  * self \n  * create \n  * batchDelete"
            ,httpMethod = "GET"
    )
    @ApiResponses({
            @ApiResponse(
                code = 200, message = "OK"
                ,responseHeaders = {
                    @ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class)
                }
            )
    })
    @RequestMapping(
            value = "/mitigationMaps"
            ,method = {RequestMethod.GET, RequestMethod.HEAD}
            ,produces = {"application/vnd.sas.collection+json", MediaType.APPLICATION_JSON_VALUE}
    )
    @ResponseBody
    public ResponseEntity< ResourceCollection<MitigationMapRep> > getMitigationMaps(HttpServletRequest request) {
        // Every map in the list gets LIST-scope links: always self, plus delete when the caller
        // may modify it, but never update, which getMapLinks only adds for DETAILS.
        final List<MitigationMapRep> mitigationMaps = mitigationMapService.getMitigationMapReps();
        for (MitigationMapRep map : mitigationMaps) {
            List<Link> links = getMapLinks(map, LinkScope.LIST);
            map.setLinks(links);
        }

        final Links collectionLinks = new Links();

        // The whole list from the service goes into one collection, with the list size passed as
        // its count (three maps give 3). No paging values are read from the request.
        ResourceCollection<MitigationMapRep> collection = new ResourceCollection<MitigationMapRep>(
                mitigationMaps, 0L, -1, (long) mitigationMaps.size()
                ,collectionLinks, MEDIA_TYPES, MITIGATION_MAPS_NAME
        );

        // getRestPath adds the REST root prefix, so the create link and the batch-delete link
        // below point to the same server paths as the request mappings in this class.
        String mitigationMapUrl = RestUtils.getRestPath("/mitigationMaps");
        Link createLink = new Link(HttpMethod.POST.name(), "create", mitigationMapUrl);
        createLink.setType("application/vnd.sas.risk.modimp.mitigation.map");
        collectionLinks.add(createLink);

        // Unlike the other links, the self link is built from the incoming request, so it keeps
        // any query parameters the client sent.
        String uri = RestUtils.getUrlWithParams(request, mitigationMapUrl);
        // The LinkUtils helpers attach self, create and batchDelete links directly to the
        // collection, next to the links already put into collectionLinks.
        LinkUtils.addSelfLink(collection, uri, "application/vnd.sas.risk.modimp.mitigation.map");
        LinkUtils.addCreateLink(collection, mitigationMapUrl, "application/vnd.sas.risk.modimp.mitigation.map");
        LinkUtils.addBatchDeleteLink(collection, RestUtils.getRestPath("/mitigationMapsBase"));

        // This path takes the REST root prefix, like the other links built here with
        // RestUtils.getRestPath.
        Link refsLink = new Link(HttpMethod.POST.name(), "references", RestUtils.getRestPath("/mitigationMapsBase/references"), null);
        // The request type is the selection media type that the references handler reads, and the
        // response type names the references rep it returns.
        refsLink.setType("application/vnd.sas.selection");
        refsLink.setResponseType("application/vnd.sas.risk.modimp.system.references");
        collection.getLinks().add(refsLink);

        HttpHeaders httpHeaders = new HttpHeaders();
        // no-cache tells clients to revalidate the list before reusing a cached copy, since maps
        // can change at any time.
        httpHeaders.setCacheControl("no-cache");
        return new ResponseEntity(collection, httpHeaders, HttpStatus.OK);
    }

    @ApiOperation(
            value = "Get mitigation map"
            ,notes = "Returns the mitigation map for given ID"
            ,httpMethod = "GET"
    )
    @ApiResponses({
            @ApiResponse(
                code = 200, message = "OK"
                ,responseHeaders = {
                    @ResponseHeader(name = "ETag", description = "ETag for the mitigation map", response = String.class)
                }
            )
            ,@ApiResponse(
                code = 404, message = "Mitigation map ID not found"
                ,response = Error.class
            )
    })
    @RequestMapping(
            value = "/mitigationMaps/{mitigationMapId}"
            ,method = {RequestMethod.GET, RequestMethod.HEAD}
            ,produces = {MEDIA_TYPE, MediaType.APPLICATION_JSON_VALUE}
    )
    @ResponseBody
    public ResponseEntity< MitigationMapRep > getMitigationMap(
             @ApiParam(value = "Mitigation map ID", required = true) @PathVariable("mitigationMapId") String mitigationMapId
     ) {

        // The path id is turned into the integer key that the service works with; the same
        // conversion comes first in every handler that takes an id.
        final int mitigationMapSk = IdUtils.idToSk(mitigationMapId);
        final MitigationMapRep mitigationMap = mitigationMapService.getMitigationMapRep(mitigationMapSk);
        // DETAILS scope is used here so a caller who can modify the map also receives the update
        // link.
        mitigationMap.setLinks(getMapLinks(mitigationMap, LinkScope.DETAILS));

        HttpHeaders httpHeaders = new HttpHeaders();
        // The ETag is built after the links are attached, from the same rep that forms the body.
        httpHeaders.setETag(RestUtils.buildETag(mitigationMap));
        return new ResponseEntity(mitigationMap, httpHeaders, HttpStatus.OK);
    }

    @ApiOperation(
            value = "Create mitigation map"
            ,notes = "Creates a mitigation map"
    )
    @ApiResponses({
            @ApiResponse(
                code = 201, message = "Created"
                ,responseHeaders = {
                    @ResponseHeader(name = "Location", description = "Location for the new mitigation map", response = String.class)
                    ,@ResponseHeader(name = "ETag", description = "ETag for the mitigation map", response = String.class)
                }
            )
            ,@ApiResponse(code = 400, message = "Invalid values in the request", response = Error.class)
            ,@ApiResponse(code = 409, message = "Mitigation map with this name already exists", response = Error.class)
    })
    @RequestMapping(
            value = "/mitigationMaps"
            ,method = RequestMethod.POST
            ,consumes = {MEDIA_TYPE, MediaType.APPLICATION_JSON_VALUE}
            ,produces = {MEDIA_TYPE, MediaType.APPLICATION_JSON_VALUE}
    )
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity< MitigationMapRep > createMitigationMap(@RequestBody MitigationMapRep mitigationMap) {
        logger.info("createMitigationMap: " + mitigationMap);
        // Validation runs before the service call, so a body it rejects never reaches the create
        // logic.
        RestUtils.validateExternalSave(mitigationMap);
        // The key the service assigns is read from the returned rep, not from the request body, to
        // build the Location header and links.
        MitigationMapRep createdMitigationMap = mitigationMapService.createMitigationMap(mitigationMap);

        // Add link and etag for the mitigation map
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setETag(RestUtils.buildETag(createdMitigationMap));
        createdMitigationMap.setLinks(getMapLinks(createdMitigationMap, LinkScope.DETAILS));
        // Add location link for the mitigation map
        String location = RestUtils.getRestPath("/mitigationMaps", createdMitigationMap.getSk());
        httpHeaders.setLocation(URI.create(location));
        httpHeaders.setETag(RestUtils.buildETag(createdMitigationMap));

        // The status is given both here and in @ResponseStatus; both say 201.
        return new ResponseEntity(createdMitigationMap, httpHeaders, HttpStatus.CREATED);
    }

    @ApiOperation(
            value = "Update mitigation map"
            ,notes = "Updates a mitigation map"
    )
    @ApiResponses({
            @ApiResponse(
                code = 200, message = "OK"
                ,responseHeaders = {
                    @ResponseHeader(name = "ETag", description = "ETag for the mitigation map", response = String.class)
                }
            )
            ,@ApiResponse(
                code = 400, message = "Invalid values in the request"
                ,response = Error.class
            )
            ,@ApiResponse(
                code = 409, message = "Mitigation map with this name already exists"
                ,response = Error.class
            )
            ,@ApiResponse(
                code = 412, message = "Precondition failed"
                ,response = Error.class
            )
            ,@ApiResponse(
                code = 428, message = "Precondition required"
                ,response = Error.class
            )
    })
    @RequestMapping(
            value = "/mitigationMaps/{mitigationMapId}"
            ,method = RequestMethod.PUT
            ,consumes = {MEDIA_TYPE, MediaType.APPLICATION_JSON_VALUE}
            ,produces = {MEDIA_TYPE, MediaType.APPLICATION_JSON_VALUE}
    )
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseEntity< MitigationMapRep > updateMitigationMap(
             @ApiParam(value = "Mitigation map ID", required = true) @PathVariable("mitigationMapId") String mitigationMapId
             ,@RequestBody MitigationMapRep mitigationMap
             ,@RequestHeader(value = "If-Match", required = false) String ifMatch
    ) {
        // Checks run in order: key conversion, path and body keys must match, body validation,
        // then presence of If-Match, all before the service is called. For example, path id 7 with
        // body sk 8 stops at the key comparison.
        logger.info("updateMitigationMap: " + mitigationMap);
        final int mitigationMapSk = IdUtils.idToSk(mitigationMapId);
        RestUtils.validateIdsMatch(mitigationMapSk, mitigationMap.getSk());
        RestUtils.validateExternalSave(mitigationMap);
        // A missing If-Match is rejected here; the operation documents this case as 428
        // Precondition required.
        RestUtils.validatePreconditionNotNull(ifMatch);

        // The If-Match value goes to the service unchanged; this controller does no version
        // comparison itself, so a 412 can only come from further down.
        final MitigationMapRep updatedMitigationMap = mitigationMapService.updateMitigationMap(
                mitigationMap, ifMatch
        );

        // Links and ETag are built from the rep the service returns, so they reflect the state
        // after the update.
        List<Link> links = getMapLinks(updatedMitigationMap, LinkScope.DETAILS);
        updatedMitigationMap.setLinks(links);

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setETag(RestUtils.buildETag(updatedMitigationMap));
        return new ResponseEntity(updatedMitigationMap, httpHeaders, HttpStatus.OK);
    }

    @ApiOperation(
            value = "Delete mitigation map"
            ,notes = "Deletes mitigation map"
    )
    @ApiResponses({
            @ApiResponse(code = 204, message = "No Content")
            ,@ApiResponse(
                code = 409, message = "Mitigation map is used and cannot be deleted"
                ,response = Error.class
            )
    })
    @RequestMapping(
            value = "/mitigationMaps/{mitigationMapId}"
            ,method = RequestMethod.DELETE
    )
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteMitigationMap(
             @ApiParam(value = "IDs of mitigation maps to delete", required = true) @PathVariable("mitigationMapId") String mitigationMapId
    ) {
        logger.info("deleteMitigationMap, id=" + mitigationMapId);
        final int mitigationMapSk = IdUtils.idToSk(mitigationMapId);
        // A single delete reuses the batch service method with a one-element key list and the same
        // false flag as the non-recursive batch path.
        mitigationMapService.deleteMitigationMap(Arrays.asList(mitigationMapSk), false);
    }

    @ApiOperation(
            value = "Delete mitigation maps"
            ,notes = "Deletes mitigation maps"
    )
    @ApiResponses({
            @ApiResponse(
                    code = 400, message = "Invalid selection type"
                    ,response = Error.class
            )
            ,@ApiResponse(
                    code = 409, message = "Mitigation map is used and cannot be deleted"
                    ,response = Error.class
            )

    })
    @RequestMapping(
            value = "/mitigationMapsBase/deletions"
            ,method = RequestMethod.POST
            ,consumes = {"application/vnd.sas.selection+json", MediaType.APPLICATION_JSON_VALUE}
            ,produces = "application/json"
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseEntity<ResourceSelectionResponse> deleteMitigationMaps(
             @ApiParam(value = "Delete request") @RequestBody ResourceSelection resourceSelection
             ,@ApiParam(value = "true = also delete entities associated with the mitigation maps") @RequestParam(value = "recursive", defaultValue = "false", required = false) boolean recursive
             ,@ApiParam(value = "true = also delete runs associated with the mitigation maps") @RequestParam(value = "includeRuns", defaultValue = "false", required = false) boolean includeRuns
    ) {
        // The selection body is reduced to a list of integer keys, which is then used both to pick
        // the deletion path and to build the response.
        final List<Integer> ids = ResourceSelectionHelper.getIds(resourceSelection);
        logger.info("deleteMitigationMap, ids=" + ids);

        // Null keys are rejected before either deletion path runs, so nothing is deleted when the
        // selection holds a null.
        IdUtils.assertNoNullIds(ids);
        // With recursive=true the map ids go into a cleanup request, and SystemCleanupService also
        // removes the associated entities, plus their runs when includeRuns is true.
        if (recursive) {
            final EntitiesCleanupRequestRep requestRep = new EntitiesCleanupRequestRep();
            requestRep.setMitigationMapIds(ids);
            cleanupService.cleanEntities(requestRep, includeRuns);
        } else {
            // On the non-recursive path includeRuns has no effect; only the listed maps are passed
            // to the service.
            mitigationMapService.deleteMitigationMap(ids, false);
        }

        // The response selection is built from the requested keys, the same list that was sent to
        // the deletion call.
        return new ResponseEntity<ResourceSelectionResponse>(ResourceSelectionHelper.buildResponseSelection(ids), HttpStatus.OK);
    }

    @ApiOperation(
            value = "Get mitigation map references for deletion",
            notes = "Returns all objects which reference the mitigation maps and their entities",
            httpMethod = "POST"
    )
    @ApiResponses({
            @ApiResponse(
                code = 200, message = "OK"
                ,responseHeaders = {
                    @ResponseHeader(name = "ETag", description = "ETag for the references", response = String.class)
                }
            )
            ,@ApiResponse(
                code = 404, message = "Mitigation map ID not found"
                ,response = Error.class
            )
    })
    @RequestMapping(
            value = "/mitigationMapsBase/references"
            ,method = RequestMethod.POST
            ,produces = {"application/vnd.sas.risk.modimp.system.references+json", MediaType.APPLICATION_JSON_VALUE}
        )
    @ResponseBody
    public ResponseEntity<SystemReferencesRep> getMitigationMapReferences(
             @ApiParam(value = "References request") @RequestBody ResourceSelection resourceSelection
        ) {
        // The selection is parsed the same way as in the deletions endpoint, and the keys go into
        // a cleanup request that carries only mitigation map ids.
        final List<Integer> ids = ResourceSelectionHelper.getIds(resourceSelection);

        final EntitiesCleanupRequestRep requestRep = new EntitiesCleanupRequestRep();
        requestRep.setMitigationMapIds(ids);

        // The cleanup service is only asked for references here; nothing is deleted by this
        // endpoint.
        final SystemReferencesRep references = cleanupService.getEntityReferences(requestRep);

        final ArrayList<Link> links = new ArrayList<Link>();

        // The self link repeats this POST endpoint with its request and response types, so a
        // client can run the same reference check again.
        Link selfLink = new Link(HttpMethod.POST.name(),
                "references",
                RestUtils.getRestPath("/mitigationMapsBase/references"));
        selfLink.setType("application/vnd.sas.selection");
        selfLink.setResponseType("application/vnd.sas.risk.modimp.system.references");
        links.add(selfLink);

        // Lets a client that has reviewed the references go on to the batch deletions endpoint.
        Link refDeleteLink = new Link(HttpMethod.POST.name(),
                "deleteReferences",
                RestUtils.getRestPath("/mitigationMapsBase/deletions"));
        refDeleteLink.setType("application/vnd.sas.risk.modimp.system.references");
        links.add(refDeleteLink);

        references.setLinks(links);

        HttpHeaders httpHeaders = new HttpHeaders();
        return new ResponseEntity(references, httpHeaders, HttpStatus.OK);
    }

    /**
     * Package-private and static so it can be called without an instance. Self is always added;
     * the rest depends on SecurityUtils.canModify and the scope: DETAILS gives self, update,
     * delete; LIST gives self, delete; EMBEDDED gives self only. A map the caller cannot modify
     * gets only self in every scope.
     */
    static List<Link> getMapLinks(MitigationMapRep mitigationMap, LinkScope linkScope) {
        final Links links = new Links();
        // One URL serves self, update and delete, because GET, PUT and DELETE are all mapped to
        // /mitigationMaps/{mitigationMapId}.
        String url = RestUtils.getRestPath("/mitigationMaps", mitigationMap.getSk());
        Link selfLink = new Link(HttpMethod.GET.name(), "self", url);
        selfLink.setType("application/vnd.sas.risk.modimp.mitigation.map");
        links.add(selfLink);

        if (SecurityUtils.canModify(mitigationMap)) {
            if (linkScope == LinkScope.DETAILS) {
                Link updateLink = new Link(HttpMethod.PUT.name(), "update", url);
                updateLink.setType("application/vnd.sas.risk.modimp.mitigation.map");
                links.add(updateLink);
            }
            if (linkScope != LinkScope.EMBEDDED) {
                Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", url);
                links.add(deleteLink);
            }
        }

        // The Links holder is only used to collect the links; callers receive the plain list and
        // set it on the rep.
        return links.getLinks();
    }

    private static final String MITIGATION_MAPS_NAME = "mitigationMaps";
    /**
     * Compile-time constant, so it can appear in the produces and consumes attributes of the
     * request mappings above.
     */
    private static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.mitigation.map+json";
    /**
     * Combines the vendor type and plain JSON into the accepted-types value passed to
     * ResourceCollection in the list response.
     */
    private static final String MEDIA_TYPES = ResourceCollection.accepts(new String[]{MEDIA_TYPE, MediaType.APPLICATION_JSON_VALUE});
    private static final String MITIGATION_MAP_REFERENCES = "mitigationMapReferences";

    /**
     * Field injection by Spring: set on the controller instance only, so the static getMapLinks
     * cannot use it.
     */
    @Autowired
    private MitigationMapService mitigationMapService;

    /**
     * Used for recursive deletion and reference lookups; plain deletions go through
     * mitigationMapService.
     */
    @Autowired
    private SystemCleanupService cleanupService;

}
