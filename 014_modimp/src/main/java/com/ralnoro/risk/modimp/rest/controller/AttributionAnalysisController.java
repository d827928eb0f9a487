/*
 * Serves the REST endpoints for attribution analyses: listing, fetching, creating, updating and
 * deleting them, generating defaults, reading factor values and run states, aborting runs and
 * streaming result files. Most handlers turn the path ID into an integer key with IdUtils.idToSk,
 * call AttributionAnalysisService, and then add hypermedia links to the returned reps before
 * wrapping them in a ResponseEntity. populateAttributionAnalysisLinks joins two steps:
 * getAttributionAnalysisLinks, which picks links by scope, permission and execution status, and
 * setResultLinks, which adds result links and file paths through DirectoryService. The only shared
 * state is the two injected services and the constants, and the static block registers the entry
 * links with RootController when the class loads.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.common.rest.selection.ResourceSelection;
import com.ralnoro.risk.common.rest.selection.ResourceSelectionHelper;
import com.ralnoro.risk.common.rest.selection.ResourceSelectionResponse;
import com.ralnoro.risk.common.rest.utils.IdUtils;
import com.ralnoro.risk.common.rest.utils.ResourceCollectionUtils;
import com.ralnoro.risk.modimp.rest.LinkScope;
import com.ralnoro.risk.modimp.rest.RepFilterBaseVisitor;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.attribution.AttributionAnalysisFilter;
import com.ralnoro.risk.modimp.services.attribution.AttributionAnalysisService;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionAnalysisRep;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionAnalysisStateRep;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionFactorRep;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.runinstance.RunDirectoryStructure;
import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceResultRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunResultType;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;

import io.swagger.annotations.Api;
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
import javax.servlet.http.HttpServletResponse;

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

/**
 * REST controller for Attribution Analysis service. Supports CRUD operations
 * for AttributionAnalysis resources.
 * 
 */
@Api(description = "Attribution analysis services\n\n" + "Links:\n\n" + "  * attributionAnalyses\n", tags = { "Attribution Analysis" })
@Controller
@RequestMapping
public class AttributionAnalysisController
{
	private static final Log logger = LogFactory.getLog(AttributionAnalysisController.class);
	
	// Rel name of the result-values link that getAttributionAnalysisLinks adds in DETAILS scope.
	// It is package-private rather than private, so other classes in this package can refer to the
	// same rel string.
	static final String				RESULT_VALUES_REL = "resultValues";

	// Serves as the URL segment and as the collection name. Adding the suffix "Base" builds the
	// sibling path used by the batch endpoints (deletions, defaults, states), so the single-item
	// paths and the batch paths stay apart.
	private static final String		ATTRIBUTION_COLLECTION_NAME = "attributionAnalyses";
	// Names the collection that getAttributionAnalysisRunStates returns.
	private static final String		ATTRIBUTION_STATES_COLLECTION_NAME = "attributionAnalysisRunStates";
	
	static {
		// Runs once when the class loads and publishes three root links: GET on the collection,
		// and POST on the Base defaults and Base states endpoints. The deletions endpoint is not
		// registered here; it is reached through the batchDelete link on the list response.
		RootController.addCollectionLink(HttpMethod.GET, ATTRIBUTION_COLLECTION_NAME, "/" + ATTRIBUTION_COLLECTION_NAME, "application/vnd.sas.risk.modimp.attribution.analysis+json");
		RootController.addLink(HttpMethod.POST, "attributionAnalysesDefaults", "/" + ATTRIBUTION_COLLECTION_NAME + "Base/defaults", "application/vnd.sas.risk.modimp.attribution.analysis+json");
		RootController.addLink(HttpMethod.POST, "attributionAnalysisRunStates", "/" + ATTRIBUTION_COLLECTION_NAME + "Base/states", "application/vnd.sas.risk.modimp.attribution_analysis.state+json");
	}

	// Filled by Spring field injection. The null initializer is replaced before any handler runs.
	@Autowired
	private AttributionAnalysisService	attributionAnalysisService	= null;
	
	// Used only by setResultLinks, to build the file-system path of each result.
	@Autowired
	private DirectoryService	directoryService;

	/**
	 * Get back all attribution analyses that match the filter.
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @return ResponseEntity with ResourceCollection of AttributionAnalysisRep resources
	 */
	//@formatter:off
	@ApiOperation(
		value = "List attribution analyses", 
		notes = "Returns available attribution analyses" + 
				"\n\n" +
				"Links:\n" +
				" \n" +
				"  * self \n" +
				"  * create \n" +
				"  * batchDelete",
		httpMethod = "GET")
	@ApiResponses(value = { 
			@ApiResponse(
				code = 200, 
				message = "OK", 
				responseHeaders = {
						@ResponseHeader(name = HttpHeaders.CACHE_CONTROL, description = "no-cache", response = String.class)
				}) 
			}
		)
	//@formatter:on
	@RequestMapping(
		value = "/attributionAnalyses",
		method = { RequestMethod.GET, RequestMethod.HEAD },
		produces = { "application/vnd.sas.collection+json", MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	public ResponseEntity<ResourceCollection<AttributionAnalysisRep>> getAttributionAnalyses(HttpServletRequest request)
	{
		// The keys of FILTER_FIELDS_MAP are the field names handed to buildFilterMap, which pulls
		// the matching filter values from the request.
		Set<String> fieldNameSet = AttributionAnalysisFilter.FILTER_FIELDS_MAP.keySet();
		Map<String, String> fieldValues = RepFilterBaseVisitor.buildFilterMap(request, fieldNameSet);
		AttributionAnalysisFilter filter = new AttributionAnalysisFilter(fieldValues);

		// The service applies the filter. This controller does no paging of its own.
		List<AttributionAnalysisRep> attributionAnalyses = attributionAnalysisService.getAttributionAnalyses(filter);

		// LIST scope gives each item its self link and, when the caller can modify it, a delete
		// link. Update, cancel and result-values links appear only in DETAILS scope.
		populateAttributionAnalysisLinks(attributionAnalyses, LinkScope.LIST);

		// The whole filtered list goes into one collection, with 0L, -1 and the list size as its
		// numeric arguments. For three matching analyses the count passed is 3.
		ResourceCollection<AttributionAnalysisRep> attributionAnalysesCollection = new ResourceCollection<AttributionAnalysisRep>(
				attributionAnalyses, 0L, -1, (long) attributionAnalyses.size(), null, RestUtils.getCollectionAccepts("application/vnd.sas.risk.modimp.attribution.analysis+json"),
				ATTRIBUTION_COLLECTION_NAME);

		// The relative path together with the request's query parameters makes the self and create
		// links repeat the caller's filter parameters.
		String attributionAnalysisUrl = RestUtils.getRelativeRestPath("/" + ATTRIBUTION_COLLECTION_NAME);
		String uri = RestUtils.getUrlWithParams(request, attributionAnalysisUrl);
		LinkUtils.addSelfLink(attributionAnalysesCollection, uri, "application/vnd.sas.risk.modimp.attribution.analysis");
		LinkUtils.addCreateLink(attributionAnalysesCollection, uri, "application/vnd.sas.risk.modimp.attribution.analysis");
		// The batch-delete link points at the Base path, the same prefix that the deletions
		// endpoint is mapped under.
		LinkUtils.addBatchDeleteLink(attributionAnalysesCollection, RestUtils.getRestPath("/" + ATTRIBUTION_COLLECTION_NAME + "Base"));

		HttpHeaders httpHeaders = new HttpHeaders();
		// Marked no-cache because the list changes whenever analyses are created, updated or
		// deleted.
		httpHeaders.setCacheControl("no-cache");

		return new ResponseEntity<ResourceCollection<AttributionAnalysisRep>>(attributionAnalysesCollection, httpHeaders, HttpStatus.OK);
	}

	/**
	 * Get back a single attribution analysis by ID.
	 * 
	 * @param attributionAnalysisId
	 *            the ID for the attribution analysis
	 * @return ResponseEntity with a resource representation of a attribution
	 *         analysis
	 */
	//@formatter:off
	@ApiOperation(
		value = "Get attribution analysis", 
		notes = "Returns the attribution analysis for given ID",
		httpMethod = "GET")
	@ApiResponses(value = { 
			@ApiResponse(
				code = 200, 
				message = "OK", 
				responseHeaders = {
						@ResponseHeader(name = HttpHeaders.ETAG, description = "ETag for the attribution analysis", response = String.class)
				}), 
			@ApiResponse(
				code = 404, 
				message = "Attribution analysis ID not found", 
				response = Error.class) 
			}
		)
	//@formatter:on
	@RequestMapping(
		value = "/attributionAnalyses/{attributionAnalysisId}",
		method = { RequestMethod.GET, RequestMethod.HEAD },
		produces = { "application/vnd.sas.risk.modimp.attribution.analysis+json", MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	public ResponseEntity<AttributionAnalysisRep> getAttributionAnalysis(
		//@formatter:off
		@ApiParam(
			value = "Attribution analysis ID", 
			required = true) 
		@PathVariable("attributionAnalysisId")
		String attributionAnalysisId
	)
	//@formatter:on
	{
		// The string ID is turned into the integer key that the service expects. Reporting an
		// unknown key as 404 is left to the service.
		int attributionAnalysisSk = IdUtils.idToSk(attributionAnalysisId);

		AttributionAnalysisRep attributionAnalysis = attributionAnalysisService.getAttributionAnalysis(attributionAnalysisSk);

		// DETAILS scope adds the update, cancel and result-values links that LIST leaves out.
		populateAttributionAnalysisLinks(attributionAnalysis, LinkScope.DETAILS);

		HttpHeaders httpHeaders = new HttpHeaders();
		// Clients must send this ETag back as If-Match when they call updateAttributionAnalysis.
		httpHeaders.setETag(RestUtils.buildETag(attributionAnalysis));

		return new ResponseEntity<AttributionAnalysisRep>(attributionAnalysis, httpHeaders, HttpStatus.OK);
	}

	//Add links to attribution analysis(s)
	private void populateAttributionAnalysisLinks(AttributionAnalysisRep attributionAnalysis, LinkScope linkScope)
	{
		// Links are set first, and then setResultLinks replaces the results collection, so both
		// changes land on the same rep that is returned.
		List<Link> links = getAttributionAnalysisLinks(attributionAnalysis, linkScope);
		attributionAnalysis.setLinks(links);
		setResultLinks(attributionAnalysis);
	}

	// Mutates each rep in place with the same scope. An empty list leaves nothing to do.
	private void populateAttributionAnalysisLinks(List<AttributionAnalysisRep> attributionAnalysiss, LinkScope linkScope)
	{
		for (AttributionAnalysisRep attributionAnalysis : attributionAnalysiss) {
			populateAttributionAnalysisLinks(attributionAnalysis, linkScope);
		}
	}

	/**
	 * Create an attribution analysis.
	 * 
	 * @param attributionAnalysis
	 *            AttributionAnalysis resource to create.
	 * @return ResponseEntity with a representation of the created attribution
	 *         analysis
	 */
	//@formatter:off
	@ApiOperation(
		value = "Create attribution analysis", 
		notes = "Creates a attribution analysis")
	@ApiResponses(value = { 
			@ApiResponse(
				code = 201, 
				message = "Created", 
				responseHeaders = { 
					@ResponseHeader(name = HttpHeaders.LOCATION, description = "Location for the new attribution analysis", response = String.class),
					@ResponseHeader(name = HttpHeaders.ETAG, description = "ETag for the attribution analysis", response = String.class)
				}), 
			@ApiResponse(
				code = 400, 
				message = "Invalid values in the request", 
				response = Error.class),
			@ApiResponse(
				code = 409, 
				message = "Attribution analysis with this name already exists", 
				response = Error.class)
			}
		)
	//@formatter:on
	@RequestMapping(
		value = "/attributionAnalyses",
		method = RequestMethod.POST,
		consumes = { "application/vnd.sas.risk.modimp.attribution.analysis+json", MediaType.APPLICATION_JSON_VALUE },
		produces = { "application/vnd.sas.risk.modimp.attribution.analysis+json", MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public ResponseEntity<AttributionAnalysisRep> createAttributionAnalysis(
		//@formatter:off
		@ApiParam(
			value = "Attribution analysis",
			required = true) 
		@RequestBody
		AttributionAnalysisRep attributionAnalysis
	)
	//@formatter:on
	{
		// The name is logged before the service call, so the log keeps the request even when
		// creation fails.
		logger.info("createAttributionAnalysis name=" + attributionAnalysis.getName());

		AttributionAnalysisRep createdAttributionAnalysis = attributionAnalysisService.createAttributionAnalysis(attributionAnalysis);

		// The new resource gets DETAILS links, just as a single GET would.
		populateAttributionAnalysisLinks(createdAttributionAnalysis, LinkScope.DETAILS);

		HttpHeaders httpHeaders = new HttpHeaders();
		// The Location header is built from the collection path and the key the service assigned,
		// not from any key the client sent.
		String location = RestUtils.getRestPath("/" + ATTRIBUTION_COLLECTION_NAME, createdAttributionAnalysis.getSk());
		httpHeaders.setLocation(URI.create(location));
		httpHeaders.setETag(RestUtils.buildETag(createdAttributionAnalysis));

		return new ResponseEntity<AttributionAnalysisRep>(createdAttributionAnalysis, httpHeaders, HttpStatus.CREATED);
	}

	/**
	 * Updates an attribution analysis.
	 * 
	 * @param attributionAnalysisId
	 *            the ID for the attribution analysis
	 * @param attributionAnalysis
	 *            AttributionAnalysis resource to update.
	 * @param ifMatch
	 *            the If-Match precondition header
	 * @return ResponseEntity with a representation of the updated attribution
	 *         analysis
	 */
	//@formatter:off
	@ApiOperation(
		value = "Update attribution analysis", 
		notes = "Updates a attribution analysis")
	@ApiResponses(value = { 
			@ApiResponse(
				code = 200, 
				message = "OK", 
				responseHeaders = { 
					@ResponseHeader(name = HttpHeaders.ETAG, description = "ETag for the attribution analysis", response = String.class)
				}), 
			@ApiResponse(
				code = 400, 
				message = "Invalid values in the request", 
				response = Error.class),
			@ApiResponse(
				code = 409, 
				message = "Attribution analysis with this name already exists", 
				response = Error.class),
			@ApiResponse(
				code = 412, 
				message = "Precondition failed", 
				response = Error.class),
			@ApiResponse(
				code = 428, 
				message = "Precondition required", 
				response = Error.class)
			}
		)
	//@formatter:on
	@RequestMapping(
		value = "/attributionAnalyses/{attributionAnalysisId}",
		method = RequestMethod.PUT,
		consumes = { "application/vnd.sas.risk.modimp.attribution.analysis+json", MediaType.APPLICATION_JSON_VALUE },
		produces = { "application/vnd.sas.risk.modimp.attribution.analysis+json", MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public ResponseEntity<AttributionAnalysisRep> updateAttributionAnalysis(
		//@formatter:off
		@ApiParam(
			value = "Attribution analysis ID", 
			required = true) 
		@PathVariable("attributionAnalysisId")
		String attributionAnalysisId,
		@ApiParam(
			value = "Attribution analysis",
			required = true) 
		@RequestBody
		AttributionAnalysisRep attributionAnalysis, 
		@RequestHeader(
			value = HttpHeaders.IF_MATCH,
			required = false)
		String ifMatch
	)
	//@formatter:on
	{
		// Logs the raw path ID before conversion, so a malformed ID still shows in the log.
		logger.info("updateAttributionAnalysis attributionAnalysisId=" + attributionAnalysisId);

		// Converts the path ID, so it can be compared with the key in the body.
		int attributionAnalysisSk = IdUtils.idToSk(attributionAnalysisId);

		// Rejects the request when the path key and the body's sk differ. This stops a body from
		// updating a different analysis than the one the URL names.
		RestUtils.validateIdsMatch(attributionAnalysisSk, attributionAnalysis.getSk());
		// The If-Match binding is optional, so a missing header reaches this check and does not
		// fail at binding. This gives the precondition-required case documented above.
		RestUtils.validatePreconditionNotNull(ifMatch);

		// The body and the If-Match value both go to the service, which does the update.
		AttributionAnalysisRep updatedAttributionAnalysis = attributionAnalysisService.updateAttributionAnalysis(attributionAnalysis, ifMatch);

		populateAttributionAnalysisLinks(updatedAttributionAnalysis, LinkScope.DETAILS);

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setETag(RestUtils.buildETag(updatedAttributionAnalysis));

		return new ResponseEntity<AttributionAnalysisRep>(updatedAttributionAnalysis, httpHeaders, HttpStatus.OK);
	}

	@ApiOperation(
			value = "Delete attribution analysis", 
			notes = "Deletes attribution analysis")
		@ApiResponses(value = { 
			@ApiResponse(
				code = 204, 
				message = "No Content" 
				)
			}
		)
	@RequestMapping(value = "/attributionAnalyses/{attributionAnalysisId}", method = RequestMethod.DELETE)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteAttributionAnalysis( 
			@ApiParam(
					value = "IDs of attribution analyses to delete", 
					required = true) 
				@PathVariable(
					value = "attributionAnalysisId") 
			String attributionAnalysisId)
	{
		// Deleting a single analysis goes through the same service method as the batch endpoint,
		// with a one-element list and the same false flag.
		logger.info("deleteAttributionAnalysis attributionAnalysisId=" + attributionAnalysisId);

		int attributionAnalysisSk = IdUtils.idToSk(attributionAnalysisId);

		// For an ID such as "7", the service receives the list [7].
		attributionAnalysisService.deleteAttributionAnalyses(Arrays.asList(attributionAnalysisSk), false);
	}

	/**
	 * Deletes a batch of attribution analyses.
	 * 
	 * @param resourceSelection
	 *            selection of attribution analysis IDs to delete
	 * @return ResponseEntity list with a representation of the deleted attribution analysis IDs.
	 */
	//@formatter:off
	@ApiOperation(
		value = "Delete attribution analyses", 
		notes = "Deletes attribution analyses")
	@ApiResponses(value = { 
			@ApiResponse(
				code = 200, 
				message = "OK" 
				), 
			@ApiResponse(
				code = 400, 
				message = "Invalid selection type", 
				response = Error.class)
			}
		)
	//@formatter:on
	@RequestMapping(
		value = "/attributionAnalysesBase/deletions",
		method = RequestMethod.POST,
		consumes = { "application/vnd.sas.selection+json", MediaType.APPLICATION_JSON_VALUE },
		produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<ResourceSelectionResponse> deleteAttributionAnalyses(
		//@formatter:off
		@ApiParam(
			value = "Delete request")
		@RequestBody
		ResourceSelection resourceSelection
	)
	//@formatter:on
	{
		// The IDs come from the selection body, and they are logged before validation so that
		// rejected batches are traceable.
		List<Integer> ids = ResourceSelectionHelper.getIds(resourceSelection);
		logger.info("deleteAttributionAnalysis attributionAnalysisIds=" + ids);

		// A null entry in the selection fails here, before the service deletes anything.
		IdUtils.assertNoNullIds(ids);

		attributionAnalysisService.deleteAttributionAnalyses(ids, false);

		// The response echoes the requested IDs. It is not built from anything the service
		// returns.
		return new ResponseEntity<ResourceSelectionResponse>(ResourceSelectionHelper.buildResponseSelection(ids), HttpStatus.OK);
	}
	
	/**
	 * Generate attribution analysis defaults
	 * 
	 * @param attributionAnalysis The attribution analysis item with source runs to populate defaults for
	 * @param fields List of fields to return (all fields returned if not specified).
	 * @return ResponseEntity containing the resource with options set to defaults.
	 */
	//@formatter:off
	@ApiOperation(
			value = "Generate attribution analysis defaults", 
			notes = "Populates the attribution analysis with defaults for the given runs.")
		@ApiResponses(value = { 
				@ApiResponse(
					code = 200, 
					message = "OK" 
					), 
				@ApiResponse(
					code = 400, 
					message = "Invalid values in the given attribution analysis", 
					response = Error.class)
			}
		)
	//@formatter:on
	@RequestMapping(
		value = "/attributionAnalysesBase/defaults",
		method = RequestMethod.POST,
		produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public ResponseEntity<AttributionAnalysisRep> generateAttributionAnalysisDefaults(
			//@formatter:off
			@ApiParam(
					value = "The attribution analysis item with runs to populate default advance options for. Required fields: sourceRun1, sourceRun2.",
					required = true) 
			@RequestBody
			AttributionAnalysisRep attributionAnalysis,
			@ApiParam(
					value = "Fields to return (all fields returned if not specified), values: {outputVariables,scenarios,columnDifference,factors,crossClassVariables,gridConfiguration}",
					required = false,
					allowableValues = "{outputVariables,scenarios,columnDifference,factors,crossClassVariables,gridConfiguration}")
			@RequestParam(
					value = "fields" ,
					required = false)
			List<String> fields
			//@formatter:on
	)
	{
		// fields is null when the query parameter is absent, and the service receives it as is.
		// The rep is returned without links, since it is a template and not a stored resource.
		AttributionAnalysisRep attributionAnalysisDefaults = attributionAnalysisService.generateDefaults(attributionAnalysis, fields);
		return new ResponseEntity<AttributionAnalysisRep>(attributionAnalysisDefaults, HttpStatus.OK);
	}
	
	/**
	 * Get attribution factors for a given output variable (and scenario if model group/PostProcess method output variable)
	 * 
	 * @param attributionId
	 *            the ID for the attribution analysis
	 * @param outputVariable
	 *            output variable to return factors for
	 * @param scenario
	 *            scenario to return factors for
	 * @return ResponseEntity with ResourceCollection of AttributionFactorRep resources
	 */
	//@formatter:off
	@ApiOperation(
		value = "Get risk factor values", 
		notes = "Returns risk factor values for the run",
		httpMethod = "GET")
	@ApiResponses(value = { 
			@ApiResponse(
				code = 200, 
				message = "OK", 
				responseHeaders = {
						@ResponseHeader(name = HttpHeaders.CACHE_CONTROL, description = "no-cache", response = String.class)
				}), 
			@ApiResponse(
				code = 404, 
				message = "Attribution analysis ID not found", 
				response = Error.class) 
			}
		)
	//@formatter:on
	@RequestMapping(
		value = "/attributionAnalyses/{attributionAnalysisId}/results/values",
		method = { RequestMethod.GET, RequestMethod.HEAD },
		produces = { "application/vnd.sas.collection+json", MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	public ResponseEntity<ResourceCollection<AttributionFactorRep>> getResultValues(
		//@formatter:off
		@ApiParam(
			value = "The ID of the attribution analysis",
			required = true)
		@PathVariable(
			value = "attributionAnalysisId")
		String attributionId,
		@ApiParam(
			value = "Output variable name to return risk factor value for",
			required = true)
		@RequestParam(
			value = "outputVariable",
			required = true)
		String outputVariable,
		@ApiParam(
			value = "Scenario name to return risk factor values for (required for model group or PostProces method output variables)")
		@RequestParam(
			value = "scenario",
			required = false)
		String scenario
	) {
		// scenario may be null because it is optional. It is needed only for some output
		// variables, and the service decides how to use it.
		int attributionSk = IdUtils.idToSk(attributionId);
		
		// Despite the variable name, the list holds the factor values for the given scenario and
		// output variable.
		List<AttributionFactorRep> transitions = attributionAnalysisService.getFactorValues(attributionSk, scenario, outputVariable);
		
		// Wraps the values as a JSON collection named attributionFactorValues.
		ResourceCollection<AttributionFactorRep> factorValueCollection = ResourceCollectionUtils.createResourceCollection(transitions, MediaType.APPLICATION_JSON_VALUE, "attributionFactorValues");
		
		String instancesUrl = RestUtils.getRestPath("/" + ATTRIBUTION_COLLECTION_NAME, attributionId);
		// The up link leads back to the owning analysis that this values collection belongs to.
		Link upLink = new Link(HttpMethod.GET.name(), "up", instancesUrl);
		upLink.setType("application/vnd.sas.risk.modimp.attribution.analysis");
		ArrayList<Link> links = new ArrayList<Link>();
		links.add(upLink);
		factorValueCollection.setLinks(links);
		
        // Rebuilds the same path as the resultValues link that getAttributionAnalysisLinks emits,
        // so the self link matches the link a client followed.
        String url = RestUtils.getRestPath("/" + ATTRIBUTION_COLLECTION_NAME, attributionId, "/results/values");

        Link selfLinks = LinkUtils.createSelfLink(factorValueCollection, url, "application/vnd.sas.risk.modimp.attribution.analysis.item");
        // The self link is appended to the same list instance that was passed to setLinks above.
        links.add(selfLinks);

		HttpHeaders httpHeaders = new HttpHeaders();
		// Values depend on run output, so the response is marked no-cache.
		httpHeaders.setCacheControl("no-cache");

		return new ResponseEntity<ResourceCollection<AttributionFactorRep>>(factorValueCollection, httpHeaders, HttpStatus.OK);
	}
	
	/**
	 * Get back an attribution analysis run's state and status.
	 * 
	 * @param resourceSelection
	 *            Attribution analysis IDs to return run state for
	 * @return ResponseEntity with ResourceCollection of attribution analysis run states
	 */
	//@formatter:off
	@ApiOperation(
		value = "Get attribution analyses run states", 
		notes = "Returns the run states for given IDs")
	@ApiResponses(value = { 
			@ApiResponse(
				code = 200, 
				message = "OK", 
				responseHeaders = {
						@ResponseHeader(name = HttpHeaders.CACHE_CONTROL, description = "no-cache", response = String.class)
				}) 
			}
		)
	//@formatter:on
	@RequestMapping(
		value = "/" + ATTRIBUTION_COLLECTION_NAME + "Base/states",
		method = RequestMethod.POST,
		consumes = { "application/vnd.sas.selection+json", MediaType.APPLICATION_JSON_VALUE },
		produces = { "application/vnd.sas.collection+json", MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	public ResponseEntity<ResourceCollection<AttributionAnalysisStateRep>> getAttributionAnalysisRunStates(
		//@formatter:off
		@ApiParam(
			value = "Attribution analyses IDs to return states for (either id or name field must be specified)",
			required = true)
		@RequestBody
		ResourceSelection resourceSelection
		//@formatter:on
	)
	{
		// IDs are read from the selection. The parameter documentation allows either an id or a
		// name field.
		List<Integer> ids = ResourceSelectionHelper.getIds(resourceSelection);
		
		List<AttributionAnalysisStateRep> stateReps = attributionAnalysisService.getAttributionAnalysisRunStates(ids);
		
		// Each state rep gets a cancel link only when it is modifiable and its run is still
		// active. See setRunStateLinks.
		for (AttributionAnalysisStateRep stateRep : stateReps) {
			setRunStateLinks(stateRep);
		}

		// Like the list endpoint, all states go into one collection, sized by the returned list.
		ResourceCollection<AttributionAnalysisStateRep> attributionAnalysisRunStateCollection = new ResourceCollection<AttributionAnalysisStateRep>(
				stateReps, 0L, -1, (long) stateReps.size(), null, ResourceCollection.accepts(
						"application/vnd.sas.risk.modimp.attribution_analysis.state+json",
						MediaType.APPLICATION_JSON_VALUE), ATTRIBUTION_STATES_COLLECTION_NAME);

		String instancesUrl = RestUtils.getRestPath("/" + ATTRIBUTION_COLLECTION_NAME + "Base/states");
		// The self link uses POST because states are queried with a selection body, not with a
		// GET.
		Link selfLink = new Link(HttpMethod.POST.name(), "self", instancesUrl);
		selfLink.setType(MediaType.APPLICATION_JSON_VALUE);
		// Response and item types tell clients to expect a collection of state reps from this
		// POST.
		selfLink.setResponseType("application/vnd.sas.collection");
		selfLink.setResponseItemType("application/vnd.sas.risk.modimp.attribution_analysis.state");
		ArrayList<Link> links = new ArrayList<Link>();
		links.add(selfLink);
		attributionAnalysisRunStateCollection.setLinks(links);

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");

		return new ResponseEntity<ResourceCollection<AttributionAnalysisStateRep>>(attributionAnalysisRunStateCollection, httpHeaders, HttpStatus.OK);
	}
	
	@ApiOperation(
			value = "Abort run execution", 
			notes = "Aborts the attribution analysis run execution")
		@ApiResponses(
			value = { 
				@ApiResponse(
					code = 204,
					message = "No Content"
					),
				@ApiResponse(
					code = 409, 
					message = "The attribution analysis run cannot be aborted", 
					response = Error.class)
			}
		)
	@RequestMapping(
		value = "/" + ATTRIBUTION_COLLECTION_NAME + "/{attributionAnalysisId}/tasks",
		method = { RequestMethod.DELETE })
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void abortAttributionAnalysisRun(
			//@formatter:off
			@ApiParam(
					value = "ID of the attribution analysis to abort",
					required = true) 
			@PathVariable("attributionAnalysisId")
			String attributionAnalysisId
			//@formatter:on
	) {
		// Logs the raw ID before conversion.
		logger.info("Aborting attribution analysis run: " + attributionAnalysisId);
		int attributionAnalysisSk = IdUtils.idToSk(attributionAnalysisId);
		// The service decides whether the run can still be aborted. The conflict response
		// documented above covers the case where it cannot.
		attributionAnalysisService.abortAttributionAnalysisRun(attributionAnalysisSk);
	}

	
	// Builds the link list by scope. Example: a modifiable analysis in running status gets self,
	// update, cancel, resultValues and delete in DETAILS; self and delete in LIST; only self in
	// EMBEDDED. A read-only analysis gets self and resultValues in DETAILS and only self in LIST.
	private static List<Link> getAttributionAnalysisLinks(AttributionAnalysisRep attributionAnalysis, LinkScope linkScope)
	{
		// The self link is always present, whatever the scope or permission.
		ArrayList<Link> links = new ArrayList<Link>();
		String attributionAnalysisUrl = RestUtils.getRestPath("/" + ATTRIBUTION_COLLECTION_NAME, attributionAnalysis.getSk());
		Link selfLink = new Link(HttpMethod.GET.name(), "self", attributionAnalysisUrl);
		selfLink.setType("application/vnd.sas.risk.modimp.attribution.analysis");
		links.add(selfLink);

		// EMBEDDED returns early, which also skips the source-run link updates at the end.
		if (linkScope == LinkScope.EMBEDDED) {
			return links;
		}

		if (linkScope == LinkScope.DETAILS) {
			// Update and cancel need modify permission. Result values, added below this block, do
			// not.
			if (SecurityUtils.canModify(attributionAnalysis)) {
				Link updateLink = new Link(HttpMethod.PUT.name(), "update", attributionAnalysisUrl);
				updateLink.setType("application/vnd.sas.risk.modimp.attribution.analysis");
				links.add(updateLink);
				
				ExecutionStatus currentStatus = attributionAnalysis.getCurrentExecutionStatus();
				
				// A null status adds no cancel link and needs no further check.
				if (currentStatus != null) {
					// Only these four statuses count as in progress, so only they get a cancel
					// link. The link targets the tasks path that abortAttributionAnalysisRun is
					// mapped to.
					if (currentStatus == ExecutionStatus.initialized || 
						currentStatus == ExecutionStatus.submitted ||
						currentStatus == ExecutionStatus.queued || 
						currentStatus == ExecutionStatus.running) {
						
						String abortUrl = RestUtils.getRestPath("/" + ATTRIBUTION_COLLECTION_NAME, attributionAnalysis.getSk(), "/tasks");
	
						Link abortLink = new Link(HttpMethod.DELETE.name(), "cancel", abortUrl);
						abortLink.setType("application/vnd.sas.risk.modimp.attribution.analysis");
						links.add(abortLink);
					}
				}
			}
			// Added for every DETAILS caller, so read-only users can still reach the factor
			// values.
			String resultValuesUrl = RestUtils.getRestPath("/" + ATTRIBUTION_COLLECTION_NAME, attributionAnalysis.getSk(), "/results/values");
			Link resultValuesLink = new Link(HttpMethod.GET.name(), RESULT_VALUES_REL, resultValuesUrl);
			resultValuesLink.setType("application/vnd.sas.collection");
			resultValuesLink.setItemType("application/vnd.sas.risk.modimp.attribution.analysis.item");
			links.add(resultValuesLink);
		}
		
		// The delete link applies to every non-EMBEDDED scope, LIST and DETAILS alike, but needs
		// modify permission.
		if (SecurityUtils.canModify(attributionAnalysis)) {		
			/*
			 * Delete link
			 */
			Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", attributionAnalysisUrl);
			links.add(deleteLink);
		}

		//need to set source run types
		RunInstanceController.updateRunLinks(attributionAnalysis.getSourceRun1(), LinkScope.EMBEDDED);
		// Side effect: the nested source run reps get their own links in EMBEDDED scope. This
		// mutates the analysis rep and adds nothing to the returned list.
		RunInstanceController.updateRunLinks(attributionAnalysis.getSourceRun2(), LinkScope.EMBEDDED);

		return links;
	}

	/**
	 * Return run results given the result ID.
	 * 
	 * @param attributionAnalysisId
	 *            the ID of the attribution analysis
	 * @param resultName
	 *            the result name
	 * @param request
	 *            the http servlet request
	 * @param response
	 *            the http servlet response
	 */
	@ApiOperation(
			value = "Get attribution analysis run result", 
			notes = "Returns attribution analysis run results file",
			httpMethod = "GET")
		@ApiResponses(value = { 
				@ApiResponse(
					code = 200, 
					message = "OK", 
					responseHeaders = {
							@ResponseHeader(name = "Content-Disposition", description = "attachment"),
							@ResponseHeader(name = HttpHeaders.ETAG, description = "ETag for the file")
					}), 
				@ApiResponse(
					code = 404, 
					message = "Attribution analysis run ID or result name not found", 
					response = Error.class),
					@ApiResponse(
					code = 400, 
					message = "Result type is invalid", 
					response = Error.class)
				}
			)
	@RequestMapping(
		value = "/" + ATTRIBUTION_COLLECTION_NAME + "/{attributionAnalysisId}/results/{resultName:.+}",
		method = { RequestMethod.GET, RequestMethod.HEAD },
		produces = { MediaType.APPLICATION_JSON_VALUE, "application/octet-stream", "text/plain", "application/pdf", "text/vnd.sas.source.sas" })
	public void getRunResultFile(
		@ApiParam(
			value = "ID of the attribution analysis to get results for", 
			required = true) 
		@PathVariable("attributionAnalysisId")
		String attributionAnalysisId,
		@ApiParam(
			value = "Result name", 
			required = true) 
		@PathVariable("resultName")
		String resultName,
		HttpServletRequest request,
		HttpServletResponse response )
	{
		// The resultName pattern ".+" lets dots in the name reach the variable, so file extensions
		// are not cut off by Spring's suffix matching.
		int attributionAnalysisSk = IdUtils.idToSk(attributionAnalysisId);
		String mediaTypeString;
		
		try
		{
			// The name is first tried as a RunResultType constant. For a match, both the media
			// type and the stored path come from the enum. Enum.valueOf throws
			// IllegalArgumentException for an unknown name and NullPointerException for null.
			RunResultType resultType = RunResultType.valueOf(resultName);
			mediaTypeString = resultType.getMediaTypeString();
			resultName = RunDirectoryStructure.getResultFilePath( resultType );
		}
		catch (IllegalArgumentException e)
		{
			// For a name that is not an enum constant, such as "logs/run.log", the media type is
			// guessed from the raw name, and the name is then decoded and used as a path.
			mediaTypeString = RestUtils.guessMediaType(resultName);
			resultName = RestUtils.decodePathUrl(resultName);
			// The decoded path is rejected if decoding gave null or if any element is "..", so
			// "a/../b" fails while "a/b..c" passes.
			if (resultName == null || hasParentReference(resultName)) {
				throw new MimBadRequestException(MimErrorType.INVALID_RESULT_TYPE, "");
			}
		}
		catch (NullPointerException e)
		{
			// A null name fails with the same bad-request error as an invalid path.
			throw new MimBadRequestException(MimErrorType.INVALID_RESULT_TYPE, "");
		}
		
		FilerefServiceInterface resultsFile = attributionAnalysisService.getRunResultsFile(attributionAnalysisSk, resultName );
		// The download file name comes from the resolved path, not from the name the client sent.
		RestUtils.streamFile(resultsFile, RunDirectoryStructure.getFileName(resultName), request, response, mediaTypeString);
	}

	// Splits on both forward and back slashes and trims each element. For "a\\ ..\\b" the elements
	// are "a", " .." and "b", and " .." trims to "..", so the result is true. "..." does not
	// match.
	private static boolean hasParentReference(String path) {
		for (String element : path.split("[/\\\\]")) {
			if ("..".equals(element.trim())) {
				return true;
			}
		}
		return false;
	}

	// Replaces the rep's links only when it is modifiable and active. Otherwise the rep keeps
	// whatever links it already had. A null status matches none of the comparisons, so it adds no
	// link and throws nothing.
	private void setRunStateLinks(AttributionAnalysisStateRep attributionAnalysisStateRep) {
		if (SecurityUtils.canModify(attributionAnalysisStateRep)) {
			ExecutionStatus currentStatus = attributionAnalysisStateRep.getCurrentExecutionStatus();
			
			if (currentStatus == ExecutionStatus.initialized ||
				currentStatus == ExecutionStatus.submitted ||
				currentStatus == ExecutionStatus.queued ||
				currentStatus == ExecutionStatus.running) {
				
				String abortUrl = RestUtils.getRestPath("/" + ATTRIBUTION_COLLECTION_NAME, attributionAnalysisStateRep.getSk(), "/tasks");
	
				Link abortLink = new Link(HttpMethod.DELETE.name(), "cancel", abortUrl);
				// This cancel link carries the run media type, while the cancel link on the
				// analysis rep uses the analysis type.
				abortLink.setType("application/vnd.sas.risk.modimp.run");

				ArrayList<Link> links = new ArrayList<Link>();
				links.add(abortLink);
				attributionAnalysisStateRep.setLinks(links);
			}
		}
	}
	
	// Does nothing when results are null. Otherwise it replaces the results with linked copies and
	// gives each one a file path.
	private void setResultLinks(AttributionAnalysisRep attributionAnalysis) {
		if (attributionAnalysis.getResults() == null) {
			return;
		}
		
		Collection<RunInstanceResultRep> origResults = attributionAnalysis.getResults();
		
		// The links are built as for a runScenarios run, under /attributionAnalyses/{sk}/results,
		// which is the prefix that getRunResultFile is mapped to.
		RunInstanceType runInstanceType = RunInstanceType.runScenarios;
		String basePath = RestUtils.getRestPath("/" + ATTRIBUTION_COLLECTION_NAME, attributionAnalysis.getSk(), "/results");
		List<RunInstanceResultRep> results = RunInstanceController.getResultsWithLinks(origResults, runInstanceType, basePath);
		// The loop below changes the items of this new list, which is the list now stored on the
		// rep.
		attributionAnalysis.setResults(results);
		
		for (RunInstanceResultRep result : results) {
			// Clears the type name on each result before it is returned.
			result.setTypeName(null);
			String path = directoryService.getDirPath(DirectoryType.OUTPUT_ATTRIBUTIONS, attributionAnalysis.getWorkGroupName());
			// Each "/" segment of the result name becomes its own path element. For
			// "reports/summary.pdf" the path grows from the workgroup's attribution output
			// directory, to the analysis name, then to reports, then to summary.pdf.
			String[] fileNameElements = result.getResultName().split("/");
			path = directoryService.getFastSubDirPath(path, attributionAnalysis.getName());
			path = directoryService.getFastSubDirPath(path, fileNameElements);
			result.setFilePath(path);
		}
	}
}
