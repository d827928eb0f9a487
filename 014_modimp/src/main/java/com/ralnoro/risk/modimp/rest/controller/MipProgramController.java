/*
 * Serves the program REST resources: listing programs by type, reading, creating, updating and
 * deleting single programs, bulk deletion by selection, looking up what refers to programs, and
 * fetching output variables for a set of programs. Each handler turns string ids into integer keys
 * through IdUtils and hands the work to MipProgramService or SystemCleanupService. It then adds
 * hypermedia links to the returned representations and wraps them in a ResponseEntity with cache
 * or ETag headers. The static populateProgramLinks and getProgramLinks share the link building,
 * picking update and delete links from the LinkScope and the caller's modify rights. A static
 * initializer registers the per-type root links with RootController at class load and fills the
 * type-to-collection-name map that the list handler reads.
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
import com.ralnoro.risk.modimp.services.directory.reps.FunctionSetRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.program.MipProgramService;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramMetricsType;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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

/**
 * MIP REST API Controller for programs.
 **/

@Api(tags = "Program",
     description = "Program services\n\n" +
    		 "Links:\n\n" +
    		 "  * preExecutionPrograms\n\n" +
    		 "  * postExecutionPrograms\n\n" +
    		 "  * postProcessMethods\n\n" +
             "  * mitigationMethods\n\n" +
    		 "  * computedMethods\n\n" +
             "  * programOutputVariables\n"
)

@Controller
@RequestMapping
public class MipProgramController {

    /**
     * The name of the preExecutionPrograms collection link.
     */
    private static final String PRE_EXECUTION_PROGRAM_COLLECTION_NAME = "preExecutionPrograms";

    /**
     * The name of the postExecutionPrograms collection link.
     */
    private static final String POST_EXECUTION_PROGRAM_COLLECTION_NAME = "postExecutionPrograms";

    /**
     * The name of the postProcessMethods collection link.
     */
    private static final String POSTPROCESS_METHOD_COLLECTION_NAME = "postProcessMethods";

    /**
     * The name of the mitigationMethods collection link.
     */
    private static final String MITIGATION_METHOD_COLLECTION_NAME = "mitigationMethods";

    /**
     * The name of the computedMethods collection link.
     */
    private static final String COMPUTED_METHOD_COLLECTION_NAME = "computedMethods";
    
    /**
     * The name of the outputVariables collection link.
     */
    private static final String OUTPUT_VARS_COLLECTION_NAME = "outputVariables";

    /**
     * Accept value attached to the program collection, offering the program media type and plain
     * JSON. Static initializers run in textual order, so this and the map below exist before the
     * static block uses them.
     */
    private static final String CODE_FRAGMENT_MEDIA_TYPES = ResourceCollection.accepts(new String[] {"application/vnd.sas.risk.modimp.program+json", MediaType.APPLICATION_JSON_VALUE});
    
    /**
     * Map for getting the collection link name for a given type.
     */
    private static final Map<MipProgramType, String> programCollectionNameMap = new HashMap<>();

    /**
     * Name of the base preExecutionProgram references collection link.
     */
    private static final String PRE_EXECUTION_PROGRAM_REFERENCES_NAME = "preExecutionProgramReferences";

    /**
     * Name of the base postExecutionProgram references collection link.
     */
    private static final String POST_EXECUTION_PROGRAM_REFERENCESN_NAME = "postExecutionProgramReferences";

    /**
     * Name of the base postProcessMethod references collection link.
     */
    private static final String POSTPROCESS_METHOD_REFERENCES_NAME = "postProcessMethodReferences";

    /**
     * Name of the base mitigationMethod references collection link.
     */
    private static final String MITIGATION_METHOD_REFERENCES_NAME = "mitigationMethodReferences";

    /**
     * Name of the base computedMethod references collection link.
     */
    private static final String COMPUTED_METHOD_REFERENCES_NAME = "computedMethodReferences";
    
    static {
        // Adds one GET root link per program type, each pointing at /programs with a type query
        // parameter, so a client can find, for example, the computedMethods list as /programs
        // filtered by type computedMethod. The link names are the same strings stored in
        // programCollectionNameMap below, so a root link and the collection getPrograms returns
        // share a name.
        RootController.addCollectionLink(HttpMethod.GET, PRE_EXECUTION_PROGRAM_COLLECTION_NAME, RestUtils.getUrlWithParams("/programs", "type=" + MipProgramType.preExecutionProgram), "application/vnd.sas.risk.modimp.program+json");
        RootController.addCollectionLink(HttpMethod.GET, POST_EXECUTION_PROGRAM_COLLECTION_NAME, RestUtils.getUrlWithParams("/programs", "type=" + MipProgramType.postExecutionProgram), "application/vnd.sas.risk.modimp.program+json");
        RootController.addCollectionLink(HttpMethod.GET, POSTPROCESS_METHOD_COLLECTION_NAME, RestUtils.getUrlWithParams("/programs", "type=" + MipProgramType.postProcessMethod), "application/vnd.sas.risk.modimp.program+json");
        RootController.addCollectionLink(HttpMethod.GET, MITIGATION_METHOD_COLLECTION_NAME, RestUtils.getUrlWithParams("/programs", "type=" + MipProgramType.mitigationMethod), "application/vnd.sas.risk.modimp.program+json");
        RootController.addCollectionLink(HttpMethod.GET, COMPUTED_METHOD_COLLECTION_NAME, RestUtils.getUrlWithParams("/programs", "type=" + MipProgramType.computedMethod), "application/vnd.sas.risk.modimp.program+json");

        // Adds matching POST links per type to /programsBase/references, served by
        // getProgramReferences, each declaring the system references media type as its response.
        RootController.addCollectionLink(HttpMethod.POST, PRE_EXECUTION_PROGRAM_REFERENCES_NAME, RestUtils.getUrlWithParams("/programsBase/references", "type=" + MipProgramType.preExecutionProgram), "application/vnd.sas.risk.modimp.system.references+json");
        RootController.addCollectionLink(HttpMethod.POST, POST_EXECUTION_PROGRAM_REFERENCESN_NAME, RestUtils.getUrlWithParams("/programsBase/references", "type=" + MipProgramType.postExecutionProgram), "application/vnd.sas.risk.modimp.system.references+json");
        RootController.addCollectionLink(HttpMethod.POST, POSTPROCESS_METHOD_REFERENCES_NAME, RestUtils.getUrlWithParams("/programsBase/references", "type=" + MipProgramType.postProcessMethod), "application/vnd.sas.risk.modimp.system.references+json");
        RootController.addCollectionLink(HttpMethod.POST, MITIGATION_METHOD_REFERENCES_NAME, RestUtils.getUrlWithParams("/programsBase/references", "type=" + MipProgramType.mitigationMethod), "application/vnd.sas.risk.modimp.system.references+json");
        RootController.addCollectionLink(HttpMethod.POST, COMPUTED_METHOD_REFERENCES_NAME, RestUtils.getUrlWithParams("/programsBase/references", "type=" + MipProgramType.computedMethod), "application/vnd.sas.risk.modimp.system.references+json");
                
        // The output-variables link goes through addPostRetCollectionLink, which is given both a
        // request media type (program) and a response media type (output variable), because this
        // endpoint takes program ids and returns output variables rather than programs.
        RootController.addPostRetCollectionLink(HttpMethod.POST, "programOutputVariables", "/programsBase/outputVariables", "application/vnd.sas.risk.modimp.program+json", "application/vnd.sas.risk.modimp.output.variable+json");

        // Fills the lookup that getPrograms uses to name the returned collection. The map is
        // written only here, during class initialization, and only read afterwards. A type with no
        // entry would give a null collection name, since HashMap.get returns null for absent keys.
        programCollectionNameMap.put(MipProgramType.preExecutionProgram, PRE_EXECUTION_PROGRAM_COLLECTION_NAME);
        programCollectionNameMap.put(MipProgramType.postExecutionProgram, POST_EXECUTION_PROGRAM_COLLECTION_NAME);
        programCollectionNameMap.put(MipProgramType.postProcessMethod, POSTPROCESS_METHOD_COLLECTION_NAME);
        programCollectionNameMap.put(MipProgramType.mitigationMethod, MITIGATION_METHOD_COLLECTION_NAME);
        programCollectionNameMap.put(MipProgramType.computedMethod, COMPUTED_METHOD_COLLECTION_NAME);
    }
  
	/**
	 * Lists programs of one type, optionally narrowed by metrics type. It picks the service
	 * overload, gives each program LIST-scope links, wraps them in a ResourceCollection named from
	 * programCollectionNameMap, then adds self, create, batch delete and references links. For
	 * type mitigationMethod the collection is named mitigationMethods. The response is marked
	 * no-cache so clients refetch the list instead of reusing a stored copy.
	 */
	@ApiOperation(value = "List programs", 
            notes = "Returns available programs for given type, and metrics type if provided\n\n" +
            		"Links:\n \n" +
            		"  * self \n" +
            		"  * create \n" +
            		"  * batchDelete", 
            httpMethod = "GET")
    @ApiResponses(@ApiResponse(code = HttpServletResponse.SC_OK, message = "OK", responseHeaders = @ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class)))

    @RequestMapping(value = "/programs", method = {RequestMethod.GET, RequestMethod.HEAD},
            produces = {"application/vnd.sas.collection+json", MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public ResponseEntity<ResourceCollection<MipProgramRep>> getPrograms(
            @ApiParam(value = "The type of the programs to return", required = true) @RequestParam(value = "type", required = true) MipProgramType programType,
            @ApiParam(value = "The type of metrics programs to return", required = false) @RequestParam(value = "metricsType", required = false) MipProgramMetricsType metricsType,
            HttpServletRequest request) {

		List<MipProgramRep> programs = null;
		// metricsType is an optional query parameter and binds to null when omitted, which selects
		// the one-argument overload.
		if (metricsType != null) {
			programs = mipProgramService.getPrograms(programType, metricsType);
		} else {
			programs = mipProgramService.getPrograms(programType);
		}

        // In LIST scope each item gets its self link and, if the caller can modify it, a delete
        // link but never an update link (see getProgramLinks). The loop dereferences programs
        // directly, so the service result must not be null; an empty list simply yields an empty
        // collection.
        for (MipProgramRep program : programs) {
            populateProgramLinks(program, LinkScope.LIST);
        }

        String collectionName = programCollectionNameMap.get(programType);
        // The whole fetched list goes into this one collection, and its count is programs.size().
        ResourceCollection<MipProgramRep> programCollection = new ResourceCollection<>(programs, 0, -1, programs.size(), null, CODE_FRAGMENT_MEDIA_TYPES, collectionName);

        // add links
        String programUrl = RestUtils.getRelativeRestPath("/programs");
        // The self link is derived from the incoming request together with the relative /programs
        // path. The create link uses the bare relative path, and batch delete is given the full
        // /programsBase base path. Bulk deletion itself is handled by deletePrograms at
        // /programsBase/deletions.
        String uri = RestUtils.getUrlWithParams(request, programUrl);
        LinkUtils.addSelfLink(programCollection, uri, "application/vnd.sas.risk.modimp.program");
        LinkUtils.addCreateLink(programCollection, programUrl, "application/vnd.sas.risk.modimp.program");
        LinkUtils.addBatchDeleteLink(programCollection, RestUtils.getRestPath("/programsBase"));
        
        // add references link
        Link refsLink = new Link(HttpMethod.POST.name(), "references", "/programsBase/references", null);
        refsLink.setType("application/vnd.sas.selection");
        refsLink.setResponseType("application/vnd.sas.risk.modimp.system.references");
        programCollection.getLinks().add(refsLink );

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setCacheControl("no-cache");

        return new ResponseEntity<>(programCollection, httpHeaders, HttpStatus.OK);
    }
    
	/**
	 * Replaces the program's links with those for the given scope, then has DirectoryController
	 * add links to each attached function set. A program whose function sets are null keeps only
	 * its own links. The method is static and package-visible, so it needs no controller instance.
	 */
	static void populateProgramLinks(MipProgramRep program, LinkScope linkScope) {
        List<Link> links = getProgramLinks(program, linkScope);
        program.setLinks(links);

        if (program.getFunctionSets() != null) {
            for (FunctionSetRep functionSetRep : program.getFunctionSets()) {
                DirectoryController.populateFunctionSetLinks(functionSetRep);
			}
		}
	}
	
	/**
	 * Fetches one program by its string id, decoded to an integer key by IdUtils, and returns it
	 * with DETAILS-scope links and an ETag. The ETag is built after the links are set, from the
	 * exact representation the client receives. updateProgram requires an If-Match header, which a
	 * client can take from this ETag.
	 */
	@ApiOperation(value = "Get program", notes = "Returns the program for given ID", httpMethod = "GET")
    @ApiResponses({
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "OK", responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for the program", response = String.class)),
            @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "Program ID not found", response = Error.class) 
    })
	@RequestMapping(value = "/programs/{programId}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/vnd.sas.risk.modimp.program+json", MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	public ResponseEntity<MipProgramRep> getProgram(
			@ApiParam(value = "Program ID", required = true) @PathVariable("programId") String programId) {
		int programSk = IdUtils.idToSk(programId);
		MipProgramRep program = mipProgramService.getProgramRep(programSk);

		populateProgramLinks(program, LinkScope.DETAILS);

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setETag(RestUtils.buildETag(program));

		return new ResponseEntity<>(program, httpHeaders, HttpStatus.OK);
	}
	
	/**
	 * Creates a program from the request body and answers 201 with the saved representation, a
	 * Location header and an ETag. validateExternalSave runs before the service call, so a body it
	 * rejects never reaches the service. The returned createdProgram, not the posted one, gets the
	 * links and supplies the key for the Location.
	 */
	@ApiOperation(value = "Create program", notes = "Creates a program")
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_CREATED, message = "Created", responseHeaders = {@ResponseHeader(name = "Location", description = "Location for the new program", response = String.class),
                    @ResponseHeader(name = "ETag", description = "ETag for the program", response = String.class)}),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Invalid values in the request", response = Error.class),
            @ApiResponse(code = HttpServletResponse.SC_CONFLICT, message = "Program with this name already exists", response = Error.class)
    })

    @RequestMapping(value = "/programs", method = RequestMethod.POST,
            consumes = {"application/vnd.sas.risk.modimp.program+json", MediaType.APPLICATION_JSON_VALUE},
            produces = {"application/vnd.sas.risk.modimp.program+json", MediaType.APPLICATION_JSON_VALUE})
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<MipProgramRep> createProgram(
            @ApiParam(value = "Program", required = true) @RequestBody MipProgramRep program) {
        // Only the name is logged, because the new program's key is known only after the service
        // returns.
        logger.info("addProgramRep name=" + program.getName());
        RestUtils.validateExternalSave(program);

        MipProgramRep createdProgram = mipProgramService.createProgramRep(program);

        populateProgramLinks(createdProgram, LinkScope.DETAILS);

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setETag(RestUtils.buildETag(createdProgram));
        // The Location is the full REST path built from /programs and the key of the saved
        // program.
        String location = RestUtils.getRestPath("/programs", createdProgram.getSk());
        httpHeaders.setLocation(URI.create(location));
        httpHeaders.setETag(RestUtils.buildETag(createdProgram));

        return new ResponseEntity<>(createdProgram, httpHeaders, HttpStatus.CREATED);
    }
	
	/**
	 * Replaces a program after three checks, in this order: the path key against the body key, the
	 * body against the external-save rules, and the presence of If-Match. The header is declared
	 * optional, so a missing header reaches validatePreconditionNotNull instead of failing
	 * Spring's required-header binding. The If-Match value goes to the service along with the
	 * update. The result then gets DETAILS links and a fresh ETag.
	 */
	@ApiOperation(value = "Update program", notes = "Updates a program")
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "OK", responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for the model group", response = String.class)),
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Invalid values in the request", response = Error.class),
            @ApiResponse(code = HttpServletResponse.SC_CONFLICT, message = "Program with this name already exists", response = Error.class),
            @ApiResponse(code = HttpServletResponse.SC_PRECONDITION_FAILED, message = "Precondition failed", response = Error.class),
            @ApiResponse(code = 428, message = "Precondition required", response = Error.class)
    })

    @RequestMapping(value = "/programs/{programId}", method = RequestMethod.PUT,
            consumes = {"application/vnd.sas.risk.modimp.program+json", MediaType.APPLICATION_JSON_VALUE},
            produces = {"application/vnd.sas.risk.modimp.program+json", MediaType.APPLICATION_JSON_VALUE})
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseEntity<MipProgramRep> updateProgram(
            @ApiParam(value = "Program ID", required = true) @PathVariable("programId") String programId,
            @ApiParam(value = "Program", required = true) @RequestBody MipProgramRep programRep,
            @RequestHeader(value = HttpHeaders.IF_MATCH, required = false) String ifMatch) {
        logger.info("updateProgram id=" + programId);

        int programSk = IdUtils.idToSk(programId);
        // Compares the key decoded from the path with the sk inside the body, for example 7
        // against 8. This runs before any save, so a body cannot be written through another
        // program's URL.
        RestUtils.validateIdsMatch(programSk, programRep.getSk());
        RestUtils.validateExternalSave(programRep);
        RestUtils.validatePreconditionNotNull(ifMatch);

        MipProgramRep updatedProgramRep = mipProgramService.updateProgramRep(programRep, ifMatch);

        populateProgramLinks(updatedProgramRep, LinkScope.DETAILS);

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setETag(RestUtils.buildETag(updatedProgramRep));

        return new ResponseEntity<>(updatedProgramRep, httpHeaders, HttpStatus.OK);
    }
	
	/**
	 * Deletes one program by wrapping its key in a one-element list. It makes the same service
	 * call, with the same false flag, as the non-recursive branch of deletePrograms. It answers
	 * 204 with no body.
	 */
	@ApiOperation(value = "Delete program", notes = "Deletes program")
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_NO_CONTENT, message = "No Content"),
            @ApiResponse(code = HttpServletResponse.SC_CONFLICT, message = "Program is used and cannot be deleted", response = Error.class)
    }) 
	@RequestMapping(value = "/programs/{programId}", method = RequestMethod.DELETE)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteProgram(
			@ApiParam(value = "IDs of programs to delete", required = true) @PathVariable("programId") String programId) {
		logger.info("deleteProgram ids=" + programId);
		int programSk = IdUtils.idToSk(programId);
		mipProgramService.deleteProgramRep(Arrays.asList(programSk), false);
	}
	
	/**
	 * Bulk deletion driven by a selection document. With recursive=true, the ids go as programIds
	 * in an EntitiesCleanupRequestRep to the cleanup service, together with includeRuns. Otherwise
	 * the program service deletes them, and includeRuns has no effect. The response echoes the
	 * selected ids.
	 */
	@ApiOperation(value = "Delete programs", notes = "Deletes programs")
    @ApiResponses(value = {
            @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST, message = "Invalid selection type", response = Error.class),
            @ApiResponse(code = HttpServletResponse.SC_CONFLICT, message = "Program is used and cannot be deleted", response = Error.class)
    }) 
    @RequestMapping(value = "/programsBase/deletions", method = RequestMethod.POST,
            consumes = {"application/vnd.sas.selection+json", MediaType.APPLICATION_JSON_VALUE},
            produces = {MediaType.APPLICATION_JSON_VALUE})
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseEntity<ResourceSelectionResponse> deletePrograms(
    		@ApiParam("Delete request") @RequestBody ResourceSelection resourceSelection,
    		@ApiParam("true = also delete entities associated with the programs") @RequestParam(value = "recursive", defaultValue = "false", required = false) boolean recursive,
    		@ApiParam("true = also delete runs associated with the programs") @RequestParam(value = "includeRuns", defaultValue = "false", required = false) boolean includeRuns) {
        // ResourceSelectionHelper.getIds yields integer keys directly, so no IdUtils decoding is
        // needed here, unlike the single-id handlers.
        List<Integer> ids = ResourceSelectionHelper.getIds(resourceSelection);
    	logger.info("deleteProgram ids=" + ids);
        // The null check runs before both branches, so neither service sees a null id; a selection
        // giving [3, null] stops here.
        IdUtils.assertNoNullIds(ids);
        if (recursive) {
            EntitiesCleanupRequestRep requestRep = new EntitiesCleanupRequestRep();
            requestRep.setProgramIds(ids);
            cleanupService.cleanEntities(requestRep, includeRuns);
        } else {
            mipProgramService.deleteProgramRep(ids, false);
        }
        return new ResponseEntity<>(ResourceSelectionHelper.buildResponseSelection(ids), HttpStatus.OK);
    }
    
	/**
	 * Reports what refers to the selected programs, using an EntitiesCleanupRequestRep built the
	 * same way as in the recursive branch of deletePrograms. The service's report then gets a self
	 * link and a deleteReferences link. Unlike the other read handlers, no ETag or Cache-Control
	 * header is set.
	 */
	@ApiOperation(value = "Get program references references for deletion", notes = "Returns all objects which reference the programs", httpMethod = "POST")
    @ApiResponses({
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "OK", responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for the references", response = String.class)),
            @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "Program ID not found", response = Error.class) 
    })
    @RequestMapping(value = "/programsBase/references", method = RequestMethod.POST, produces = {"application/vnd.sas.risk.modimp.system.references+json", MediaType.APPLICATION_JSON_VALUE})
    @ResponseBody
    public ResponseEntity<SystemReferencesRep> getProgramReferences(
    		@ApiParam("References request") @RequestBody ResourceSelection resourceSelection) {
        List<Integer> ids = ResourceSelectionHelper.getIds(resourceSelection);
    	EntitiesCleanupRequestRep requestRep = new EntitiesCleanupRequestRep();
    	requestRep.setProgramIds(ids);
    	SystemReferencesRep references = cleanupService.getEntityReferences(requestRep);
		// A fresh list is handed to setLinks, so these two links are the only ones this method
		// attaches to the report.
		ArrayList<Link> links = new ArrayList<>();
		Link selfLink = new Link(HttpMethod.POST.name(), "references", RestUtils.getRestPath("/programsBase/references"));
		selfLink.setType("application/vnd.sas.selection");
		selfLink.setResponseType("application/vnd.sas.risk.modimp.system.references");
        links.add(selfLink);
		
        // deleteReferences targets the bulk delete endpoint, and its type is the references media
        // type.
        Link refDeleteLink = new Link(HttpMethod.POST.name(), "deleteReferences", RestUtils.getRestPath("/programsBase/deletions"));
        refDeleteLink.setType("application/vnd.sas.risk.modimp.system.references");
        links.add(refDeleteLink);
        
		references.setLinks(links);
		
        HttpHeaders httpHeaders = new HttpHeaders();
        return new ResponseEntity<>(references, httpHeaders, HttpStatus.OK);
    }   

	/**
	 * Lists the output variables of several programs, posted as a JSON array of string ids. The
	 * ids are checked for nulls before idsToSks converts them. The collection is named
	 * outputVariables and holds every variable the service returns. It carries one self link back
	 * to this POST endpoint and is marked no-cache like the program list.
	 */
	@ApiOperation(value = "List output variables for program", notes = "Returns all output variables for given program ids.")
    @ApiResponses({
            @ApiResponse(code = HttpServletResponse.SC_OK, message = "OK"),
            @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND, message = "Program ID not found", response = Error.class) 
    })

    @RequestMapping(value = "/programsBase/outputVariables", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = {"application/vnd.sas.collection+json", MediaType.APPLICATION_JSON_VALUE})
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseEntity<ResourceCollection<OutputVariableRep>> getProgramOutputVariables(
            @ApiParam(value = "The ids for the programs", required = true) @RequestBody List<String> programIds,
            HttpServletRequest request) {

    	IdUtils.assertNoNullIds(programIds);
        List<Integer> sks = IdUtils.idsToSks(programIds);

		List<OutputVariableRep> outVars = mipProgramService.getProgramOutVarsList(sks);

        ResourceCollection<OutputVariableRep> collection = new ResourceCollection<>(outVars, 0, -1, outVars.size(), null,
                ResourceCollection.accepts(new String[] {"application/vnd.sas.risk.modimp.output.variable", MediaType.APPLICATION_JSON_VALUE}), OUTPUT_VARS_COLLECTION_NAME);

        List<Link> collectionLinks = collection.getLinks();

        String url = RestUtils.getRelativeRestPath("/programsBase/outputVariables");
        // Although the variable is called createLink, the link's relation is self and its method
        // is POST, which is how this endpoint is reached.
        Link createLink = new Link(HttpMethod.POST.name(), "self", url);
        createLink.setType("application/vnd.sas.risk.modimp.output.variable");
        collectionLinks.add(createLink);

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setCacheControl("no-cache");

        return new ResponseEntity<>(collection, httpHeaders, HttpStatus.OK);
    }
    
	/**
	 * Static, so it is set up at class load even though it is declared after the handlers that use
	 * it.
	 */
	private static final org.apache.commons.logging.Log logger = LogFactory.getLog(MipProgramController.class);

	/**
	 * Injected by Spring into the field; handlers use it directly, so the controller only works as
	 * a Spring-managed bean.
	 */
	@Autowired
	private MipProgramService mipProgramService;

	/**
	 * Used by the recursive branch of deletePrograms and by getProgramReferences.
	 */
	@Autowired
	private SystemCleanupService cleanupService;

	/**
	 * Builds the link list for one program from the scope and the caller's rights. A modifiable
	 * program gets self, update and delete in DETAILS; self and delete in LIST; and self only in
	 * EMBEDDED. Without modify rights, every scope gives self only. All links share the program's
	 * REST path and differ only in HTTP method and relation.
	 */
	static List<Link> getProgramLinks(MipProgramRep program, LinkScope linkScope) {
		Links links = new Links();
		// The program's key forms this URL, which all three links reuse.
		String programUrl = RestUtils.getRestPath("/programs", program.getSk());
		Link selfLink = new Link(HttpMethod.GET.name(), "self", programUrl);
		selfLink.setType("application/vnd.sas.risk.modimp.program");
		links.add(selfLink);

        if (SecurityUtils.canModify(program)) {
            if (linkScope == LinkScope.DETAILS) {
                Link updateLink = new Link(HttpMethod.PUT.name(), "update", programUrl);
                updateLink.setType("application/vnd.sas.risk.modimp.program");
                links.add(updateLink);
            }

            if (linkScope != LinkScope.EMBEDDED) {
                Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", programUrl);
                links.add(deleteLink);
            }
        }

		return links.getLinks();
	}
}
