package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.program.MipProgramService;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * REST controller for programs under /programs; every rep it returns carries self links, plus
 * update and delete links only when the caller may modify it.
 */
@Controller
@RequestMapping("/programs")
public class MipProgramController
{
    private static final Log logger = LogFactory.getLog(MipProgramController.class);

    private static final String PRE_EXECUTION_PROGRAM_COLLECTION_NAME = "preExecutionPrograms";
    private static final String POST_EXECUTION_PROGRAM_COLLECTION_NAME = "postExecutionPrograms";
    private static final String POSTPROCESS_METHOD_COLLECTION_NAME = "postprocessMethods";
    private static final String MITIGATION_METHOD_COLLECTION_NAME = "mitigationMethods";

    private static final String CREATE_PROGRAM = "createProgram";

    private static final String MEDIA_TYPES = ResourceCollection.accepts(
        "application/vnd.sas.modimp.rest.program+json",
        "application/json"
        );

    private static final Map<MipProgramType, String> programCollectionNameMap =
        new HashMap<MipProgramType, String>();

    //service to access Mitigation Program reps
    @Autowired
    private MipProgramService mipProgramService;

    /**
     * Runs once at class load, so the root links and the type-to-collection-name map exist before
     * any request is served.
     */
    static
    {
        // Each program type gets its own root link: the same /programs URL filtered by a type
        // query parameter, one per collection name below.
        RootController.addLink(HttpMethod.GET, PRE_EXECUTION_PROGRAM_COLLECTION_NAME,
            RestUtils.getUrlWithParams("/programs", "type=" +
                MipProgramType.preExecutionProgram),
            "application/vnd.sas.collection");

        RootController.addLink(HttpMethod.GET, POST_EXECUTION_PROGRAM_COLLECTION_NAME,
            RestUtils.getUrlWithParams("/programs",
                "type=" + MipProgramType.postExecutionProgram),
            "application/vnd.sas.collection");

        RootController.addLink(HttpMethod.GET, POSTPROCESS_METHOD_COLLECTION_NAME,
            RestUtils.getUrlWithParams("/programs",
                "type=" + MipProgramType.postprocessMethod),
                "application/vnd.sas.collection");

        RootController.addLink(HttpMethod.GET, MITIGATION_METHOD_COLLECTION_NAME,
            RestUtils.getUrlWithParams("/programs", "type=" +
                MipProgramType.mitigationMethod),
            "application/vnd.sas.collection");
        // The root create link is not split by type; the type travels in the posted program body.
        RootController.addLink(HttpMethod.POST, CREATE_PROGRAM,
            "/programs", "application/vnd.sas.modimp.rest.program");

        // These four entries must stay in step with the root links above; a type missing here
        // leaves the collection name null in getPrograms.
        programCollectionNameMap.put(MipProgramType.preExecutionProgram,
            PRE_EXECUTION_PROGRAM_COLLECTION_NAME);
        programCollectionNameMap.put(MipProgramType.postExecutionProgram,
            POST_EXECUTION_PROGRAM_COLLECTION_NAME);
        programCollectionNameMap.put(MipProgramType.postprocessMethod,
            POSTPROCESS_METHOD_COLLECTION_NAME);
        programCollectionNameMap.put(MipProgramType.mitigationMethod,
            MITIGATION_METHOD_COLLECTION_NAME);
    }

    /**
     * get collection of Programs of the given type
     *
     * @param programType Program type
     * @param request the servlet request
     * @return ResponseEntity
     */
    @RequestMapping(method = { RequestMethod.GET, RequestMethod.HEAD },
        produces = { "application/json", "application/vnd.sas.collection+json" })
    @ResponseBody
    public ResponseEntity<ResourceCollection<MipProgramRep>> getPrograms(
        @RequestParam(value="type", required = true) MipProgramType programType,
        HttpServletRequest request)
    {
        //get the program list
        List<MipProgramRep> programs = mipProgramService.getPrograms(programType);

        //build the links, self, update and delete
        for (MipProgramRep program : programs)
        {
            //get links and set link on Representation
            final List<Link> links = MipProgramController.getProgramLinks(program);
            program.setLinks(links);
        }

        // Looked up from the static map, so a new MipProgramType also needs an entry in the static
        // block.
        final String collectionName = programCollectionNameMap.get(programType);
        //build a collection
        final ResourceCollection<MipProgramRep> programCollection =
            new ResourceCollection<MipProgramRep>(
                programs,                               //list of reps
                0L,                                     //start index
                -1,                                     //page size
                (long) programs.size(),                 //total count
                null,                                   //links
                MEDIA_TYPES,          //media type
                collectionName);                        //collection name

        //add CREATE link to collection
        final List<Link> collectionLinks = programCollection.getLinks();

        //create the create link
        final String programUrl =
            RestUtils.getRelativeRestPath("/programs");
        // Added after the collection is built, so it relies on getLinks returning a mutable list
        // that the collection keeps using.
        final Link createLink = new Link(
            HttpMethod.POST.name(),
            "create",
            programUrl
            );
        createLink.setType("application/vnd.sas.modimp.rest.program+json");
        collectionLinks.add(createLink);

        //add self link
        final String uri = RestUtils.getUrlWithParams(request, programUrl);
        // The self URI is built from the incoming request so it keeps the query parameters, such
        // as type, the client sent.
        RestUtils.addSelfLink(programCollection, uri);

        //return response entity
        return new ResponseEntity<ResourceCollection<MipProgramRep>>(programCollection, HttpStatus.OK);
    }

    /**
     * get a Program rep
     *
     * @param programId program id
     * @return ResponseEntity
     */
    @RequestMapping(value = "/{programId}", method = { RequestMethod.GET, RequestMethod.HEAD },
        produces = "application/json")
    @ResponseBody
    public ResponseEntity<MipProgramRep> getProgram(@PathVariable("programId") final int programId)
    {
        //get the program
        MipProgramRep program = mipProgramService.getProgramRep(programId);

        //add the links
        program.setLinks(getProgramLinks(program));

        //add etag and update timestamp
        final long updatedTime = program.getUpdatedTime().getTime();
        // The ETag and last-modified value both come from the update time, so a GET after any
        // update yields a new ETag.
        final HttpHeaders repHeaders = RestUtils.addHeaders(new HttpHeaders(),
            updatedTime, RestUtils.toETag(updatedTime));

        //return response entity
        return new ResponseEntity<MipProgramRep>(program, repHeaders, HttpStatus.OK);
    }

    /**
     * create a new program
     *
     * @param program the Program rep
     * @return ResponseEntity
     */
    @RequestMapping(method = RequestMethod.POST, produces = "application/json")
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<MipProgramRep> createProgram(@RequestBody final MipProgramRep program)
    {
        // Logs before the service call, so a failed create is still recorded.
        logger.info("addProgramRep name=" + program.getName());

        //the new instance
        final MipProgramRep createdProgram = mipProgramService.createProgramRep(program);

        //add the links on the Representation
        final List<Link> links = getProgramLinks(createdProgram);
        // Links are built from the created rep, not the request body, so they use the id the
        // service assigned.
        createdProgram.setLinks(links);

        //create hash etag
        final String etag = RestUtils.hashCodeToWeakETag(createdProgram.hashCode());
        // There is no stored update time here, so the ETag comes from the rep's hash code and the
        // timestamp from the current clock.
        final HttpHeaders headers = RestUtils.addHeaders(new HttpHeaders(),
            System.currentTimeMillis(), etag);

        //return response entity
        return new ResponseEntity<MipProgramRep>(createdProgram, headers, HttpStatus.CREATED);
    }

    /**
     * update a  Program
     *
     * @param id Program id
     * @param programRep program representation
     * @return ResponseEntity
     */
    @RequestMapping(value = "/{programId}", method = RequestMethod.PUT, produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseEntity<MipProgramRep> updateProgram(
        @PathVariable("programId") final int id,
        @RequestBody MipProgramRep programRep)
    {
        logger.info("updateProgram id=" + id);

        //badRequest if ids not matching
        if (id != programRep.getId())
        {
            // The path id is authoritative; a body whose id differs is rejected before the service
            // is called, so no update can land on another record.
            throw new MimBadRequestException(
                MimErrorType.BAD_ID,
                MessageFormat.format(
                    Messages.getString("Common.Error.IdsDonotMatch.fmt"),   //$NON-NLS-1$
                    id, programRep.getId()
                    )
                );
        }

        //update the Program
        final MipProgramRep updatedProgramRep = mipProgramService.updateProgramRep(programRep);

        //add the links
        List<Link> links = getProgramLinks(updatedProgramRep);
        // Links are rebuilt after the update because the program name used as link title may have
        // changed.
        updatedProgramRep.setLinks(links);

        //return response entity
        return new ResponseEntity<MipProgramRep>(updatedProgramRep, HttpStatus.OK);
    }

    /**
     * delete programs by ids
     *
     * @param programIds list of program ids
     */
    @RequestMapping(value = "/{programId}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteProgram(
        @PathVariable("programId") final List<Integer> programIds)
    {
        // The path segment binds to a list, so one DELETE can remove several programs at once.
        logger.info("deleteProgram programIds=" + programIds);

        // Checked before the service call so no partial delete runs when one of the ids is null.
        RestUtils.assertNoNullIds(programIds);

        mipProgramService.deleteProgramRep(programIds, false);
    }

    /**
     * get the program header
     *
     * @param programType Program type
     * @param request the servlet request
     * @param response the servlet response
     */
    @RequestMapping(value = "/header",  method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public void getProgramHeader(
        @RequestParam(value="type", required = true) MipProgramType programType,
        HttpServletRequest request,
        HttpServletResponse response)
    {
        // Get header from the service
        final String header = mipProgramService.getProgramHeader(programType);

        //stream the header as plain text
        streamFile(header, request, response, "text/plain");
    }

    /**
     * get links for a Mitigation Program rep
     *
     * @param program Mitigation Program representation
     * @return List<Link>
     */
    static List<Link> getProgramLinks(final MipProgramRep program)
    {
        //build the links, self and update
        final Links links = new Links();

        //create the self link
        final String programUrl =
            RestUtils.getRestPath("/programs", program.getId());
        // The self link is always present, even when the caller may not modify the program.
        final Link selfLink = new Link(
            HttpMethod.GET.name(),
            "self",
            programUrl
            );
        selfLink.setType("application/vnd.sas.modimp.rest.program+json");
        selfLink.setTitle(program.getName());
        links.add(selfLink);

        // Update and delete links are offered only when the caller may modify the program, so
        // clients can read permissions from the links.
        if (SecurityUtils.canModify(program))
        {
            //update and delete links

            //create the update link
            final Link updateLink = new Link(
                HttpMethod.PUT.name(),
                "update",
                programUrl
                );
            updateLink.setType("application/vnd.sas.modimp.rest.program+json");
            updateLink.setTitle(program.getName());
            links.add(updateLink);

            //create the delete link
            final Link deleteLink = new Link(
                HttpMethod.DELETE.name(),
                "delete",
                programUrl
                );
            // No media type on the delete link, since a DELETE carries no body.
            deleteLink.setTitle(program.getName());
            links.add(deleteLink);
        }

        //return links
        return links.getLinks();
    }

    /**
     * stream file
     *
     * @param text the text
     * @param request the servlet request
     * @param response the servlet response
     * @param mediaType the media type
     */
    private void streamFile(
        String text, HttpServletRequest request, HttpServletResponse response, String mediaType)
    {
        // Declared outside the try so the catch block can close whatever was opened before a
        // failure.
        InputStream inStream = null;
        OutputStream outStream = null;

        try
        {
            // Encoded once up front so the Content-Length header below is the exact byte count,
            // not the character count.
            final byte[] bytes = text.getBytes("UTF-8"); //$NON-NLS-1$
            inStream = new ByteArrayInputStream(bytes);

            response.setContentType(mediaType);
            response.setContentLength(bytes.length);
            outStream = response.getOutputStream();
            FileCopyUtils.copy(inStream, outStream);
        }
        catch (Exception e)
        {
            // Streams are closed here only on failure; on success the copy helper is relied on to
            // close them.
            try
            {
                if (inStream != null)
                {
                    inStream.close();
                }
                if (outStream != null)
                {
                    outStream.close();
                }
            }
            catch (Exception ignored)
            {
                //best effort to close streams even in failure
                //exception is ignored.
            }

            //send error to the client
            logger.error(e);
            // Setting the status has no effect if part of the body was already committed before
            // the failure.
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
    }
}
