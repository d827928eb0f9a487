/*
 * Serves the /mitigationMaps REST resource: it lists, reads, creates, updates and deletes
 * mitigation maps by handing the data work to the injected MitigationMapService and then attaching
 * hypermedia links to each rep it returns. Every rep-returning handler calls getMapLinks after the
 * service call, so the links reflect the rep the service handed back. Single-map reads send
 * headers built from the stored update time, while create sends a weak ETag from the rep's hash
 * code and the current time. The class-level static block registers the collection link with
 * RootController once, when the class is loaded.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.mitigation.MitigationMapService;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;

import java.util.List;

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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/mitigationMaps")
public class MitigationMapController
{
    private static final Log logger = LogFactory.getLog(MitigationMapController.class);

    /**
     * Used both as the name of the root link and as the collection name in the list response, so
     * the two stay the same if this value changes.
     */
    private static final String MITIGATION_MAPS_NAME = "mitigationMaps";

    /**
     * Combined by ResourceCollection.accepts into the single media-type string handed to each
     * ResourceCollection built by the list handler.
     */
    private static final String MEDIA_TYPES = ResourceCollection.accepts(
        "application/vnd.sas.modimp.rest.mitigation.map+json", "application/json"
        );

    //service to access mitigation map reps
    @Autowired
    private MitigationMapService mitigationMapService;

    /**
     * Runs once per class load, not per request, so the root GET link is registered before any
     * handler here is called.
     */
    static
    {
        RootController.addLink(HttpMethod.GET, MITIGATION_MAPS_NAME,
            "/mitigationMaps",
            "application/vnd.sas.collection");
    }

    /**
     * get collection of MitigationMaps
     *
     * @param request the servlet request
     * @return ResponseEntity
     */
    @RequestMapping(method = { RequestMethod.GET, RequestMethod.HEAD },
        produces = { "application/json", "application/vnd.sas.collection+json" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<MitigationMapRep>> getModelGroupMappings(
        HttpServletRequest request)
    {
        //get the list
        List<MitigationMapRep> mitigationMaps = mitigationMapService.getMitigationMapReps();

        //build the links, self, update and delete
        for (MitigationMapRep map : mitigationMaps)
        {
            //get links and set link on Representation
            List<Link> links = getMapLinks(map);
            // Any links already on a rep returned by the service are replaced by the freshly built
            // list.
            map.setLinks(links);
        }

        //self link + create
        final Links collectionLinks = new Links();
        //build a collection
        final ResourceCollection<MitigationMapRep> modelGroupMappingCollection =
            new ResourceCollection<MitigationMapRep>(
                mitigationMaps,      //list of reps
                0L,                                     //start index
                -1,                                     //page size
                (long) mitigationMaps.size(),           //total count
                collectionLinks,                                     //links
                MEDIA_TYPES,      //media type
                MITIGATION_MAPS_NAME);                       //collection name

        //add CREATE link to collection
        final String modelGroupMappingsUrl =
            RestUtils.getRestPath("/mitigationMaps");
        // The create link is added to the same Links object that was passed into the collection
        // constructor, after the collection has been built.
        final Link createLink = new Link(
            HttpMethod.POST.name(),
            "create",
            modelGroupMappingsUrl
            );
        // Gives clients the media type to send as the request body for the POST.
        createLink.setType("application/vnd.sas.modimp.rest.mitigation.map+json");
        collectionLinks.add(createLink);

        //add self link
        final String uri = RestUtils.getUrlWithParams(
            request, modelGroupMappingsUrl);
        // The self link keeps the query parameters of the incoming request, as built by
        // getUrlWithParams from this request.
        RestUtils.addSelfLink(modelGroupMappingCollection, uri);

        //return response entity
        return new ResponseEntity<ResourceCollection<MitigationMapRep>>(
            modelGroupMappingCollection, HttpStatus.OK);
    }

    /**
     * get a MitigationMap rep
     *
     * @param mitigationMapId MitigationMap id
     * @return ResponseEntity
     */
    @RequestMapping(value = "/{mitigationMapId}", method = { RequestMethod.GET,
        RequestMethod.HEAD }, produces = "application/json")
    @ResponseBody
    public ResponseEntity<MitigationMapRep> getMitigationMap(
        @PathVariable("mitigationMapId") final int mitigationMapId)
    {
        // The path id is bound as an int, so a non-numeric segment is rejected by Spring before
        // this method runs.
        MitigationMapRep modelGroupMapping =
            mitigationMapService.getMitigationMapRep(mitigationMapId);

        //add the links
        modelGroupMapping.setLinks(getMapLinks(modelGroupMapping));

        //add etag and update timestamp
        final long updatedTime = modelGroupMapping.getUpdatedTime().getTime();
        // Both the timestamp and the ETag come from the one updatedTime value read from the rep,
        // so they describe the same stored version.
        final HttpHeaders repHeaders = RestUtils.addHeaders(new HttpHeaders(),
            updatedTime,
            RestUtils.toETag(updatedTime)
            );

        //return response entity
        return new ResponseEntity<MitigationMapRep>(
            modelGroupMapping, repHeaders, HttpStatus.OK);
    }

    /**
     * create a new MitigationMap
     *
     * @param mitigationMap MitigationMap rep
     * @return ResponseEntity
     */
    @RequestMapping(method = RequestMethod.POST, produces = "application/json")
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<MitigationMapRep> createMitigationMap(
        @RequestBody final MitigationMapRep mitigationMap)
    {
        // Logs the whole incoming rep through its string form, not just its name.
        logger.info("createMitigationMap: " + mitigationMap);

        //the new instance
        final MitigationMapRep createdModelGroupMapping =
            mitigationMapService.createMitigationMap(mitigationMap);

        //create hash etag
        final String etag = RestUtils.hashCodeToWeakETag(createdModelGroupMapping.hashCode());
        // The ETag is computed before setLinks is called, and the timestamp is the current time,
        // not the created map's stored update time.
        final HttpHeaders headers = RestUtils.addHeaders(new HttpHeaders(),
            System.currentTimeMillis(), etag);

        //add links
        createdModelGroupMapping.setLinks(getMapLinks(createdModelGroupMapping));

        //return response entity
        return new ResponseEntity<MitigationMapRep>(
            createdModelGroupMapping, headers, HttpStatus.CREATED);
    }

    /**
     * update an MitigationMap
     *
     * @param mitigationMapId MitigationMap id
     * @param mitigationMap MitigationMap rep
     * @return ResponseEntity
     */
    @RequestMapping(value = "/{mitigationMapId}", method = RequestMethod.PUT,
        produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseEntity<MitigationMapRep> updateMitigationMap(
        @PathVariable("mitigationMapId") final int modelGroupMappingId,
        @RequestBody MitigationMapRep mitigationMap)
    {
        // Logged before the id check, so rejected requests are logged too.
        logger.info("updateMitigationMap: " + mitigationMap);

        //badRequest if ids not matching
        if (modelGroupMappingId != mitigationMap.getId())
        {
            // Thrown before the service is called, so a PUT to /mitigationMaps/5 with a body id of
            // 7 changes nothing.
            throw new MimBadRequestException(
                MimErrorType.BAD_MITIGATION_MAP_ID,
                Messages.getString("Common.Error.ItemIdAndPathIdDontMatch.txt")   //$NON-NLS-1$
                );
        }

        //update the MitigationMap
        MitigationMapRep modelGroupMappingRep =
            mitigationMapService.updateMitigationMap(mitigationMap);

        //add the links
        List<Link> links = getMapLinks(modelGroupMappingRep);
        // Links are built from the rep the service returns, not from the request body.
        modelGroupMappingRep.setLinks(links);

        //return response entity
        return new ResponseEntity<MitigationMapRep>(
            modelGroupMappingRep, HttpStatus.OK);
    }

    /**
     * delete Mitigation Maps
     *
     * @param mitigationMapIds Mitigation Map ids
     */
    @RequestMapping(value = "/{mitigationMapIds}", method = RequestMethod.DELETE,
        produces = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteMitigationMap(
        @PathVariable("mitigationMapIds") final List<Integer> mitigationMapIds)
    {
        // The path segment is bound to a list, so a request such as DELETE /mitigationMaps/3,4
        // yields ids [3, 4].
        logger.info("deleteMitigationMap, ids=" + mitigationMapIds);

        // Rejects the request if any id in the list is null, before the service is reached.
        RestUtils.assertNoNullIds(mitigationMapIds);

        // All ids are passed to the service in one call.
        mitigationMapService.deleteMitigationMap(mitigationMapIds, false);
    }

    /**
     * get links for an MitigationMap rep
     *
     * @param mitigationMap MitigationMap representation
     */
    static List<Link> getMapLinks(final MitigationMapRep mitigationMap)
    {
        //self first
        final Links links = new Links();
        // One URL is shared by the self, update and delete links, which differ only in HTTP method
        // and relation name.
        final String url = RestUtils.getRestPath("/mitigationMaps",
            mitigationMap.getId());
        final Link selfLink = new Link(
            HttpMethod.GET.name(),
            "self",
            url
            );
        // The self link is typed and titled with the map's name so clients can label it without
        // fetching the map.
        selfLink.setType("application/vnd.sas.modimp.rest.mitigation.map+json");
        selfLink.setTitle(mitigationMap.getName());
        links.add(selfLink);

        // Update and delete links are offered only when SecurityUtils allows this map to be
        // changed; otherwise the list holds just the self link.
        if (SecurityUtils.canModify(mitigationMap))
        {
            //create the update link
            final Link updateLink = new Link(
                HttpMethod.PUT.name(),
                "update",
                url
                );
            // The update link carries the same media type as the self link, the type the PUT body
            // is expected in.
            updateLink.setType("application/vnd.sas.modimp.rest.mitigation.map+json");
            updateLink.setTitle(mitigationMap.getName());
            links.add(updateLink);

            //create the delete link
            final Link deleteLink = new Link(
                HttpMethod.DELETE.name(),
                "delete",
                url
                );
            // Unlike the self and update links, the delete link gets a title but no media type.
            deleteLink.setTitle(mitigationMap.getName());
            links.add(deleteLink);
        }

        // Returns the link list in insertion order: self first, then update and delete when
        // present.
        return links.getLinks();
    }
}
