/*
 * Serves the REST endpoints for runs and passes each request to RunInstanceService, or to
 * ModelGroupMapService or MrmModelgingSystemService for the helper endpoints. It covers listing,
 * fetching, creating, deleting, aborting, polling state, querying transition rates, downloading
 * result files and building inputs. Most handlers take the reps the service returns and fill in
 * hypermedia links before wrapping them in a ResponseEntity, using static helpers here and in
 * sibling controllers. Run reps must pass through populateDatasetsFromOldFields before
 * updateDatasetLinks, because the second method reads the datasets object the first one builds. A
 * static initializer registers this controller's entry points with RootController when the class
 * loads. Read responses carry either a no-cache header or an ETag built from the run's results or
 * creation timestamp.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.common.rest.selection.ResourceSelection;
import com.ralnoro.risk.common.rest.selection.ResourceSelectionHelper;
import com.ralnoro.risk.common.rest.selection.ResourceSelectionResponse;
import com.ralnoro.risk.common.rest.utils.CacheControlUtils;
import com.ralnoro.risk.common.rest.utils.IdUtils;
import com.ralnoro.risk.modimp.rest.LinkScope;
import com.ralnoro.risk.modimp.rest.RepFilterBaseVisitor;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryServiceImpl;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.directory.reps.BaseDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.FunctionSetRep;
import com.ralnoro.risk.modimp.services.directory.reps.LibraryDataType;
import com.ralnoro.risk.modimp.services.directory.reps.LibraryRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.CashFlowLegRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectType;
import com.ralnoro.risk.modimp.services.model.reps.TmxTransitionComparisonRep;
import com.ralnoro.risk.modimp.services.model.reps.TmxTransitionRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelGroupMapService;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.mrm.MrmModelgingSystemService;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.runinstance.RunDirectoryStructure;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceFilter;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceService;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceServiceImpl;
import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.risk.modimp.services.runinstance.reps.MSAInputRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RiskDataGroupedRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RiskDataMapRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunDatasetsRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceResultRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceStateRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunResultType;
import com.ralnoro.risk.modimp.services.system.SystemReferencesRep;
import com.ralnoro.risk.modimp.util.DirectoryHelper;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Holds no request state beyond its four autowired services, so a single instance can serve
 * concurrent requests. The link helpers near the end are static. getRunInstanceLinks and
 * updateRunLinks are package-visible, and getResultsWithLinks and getResultTypeTitle are public,
 * so other code can decorate run reps the same way this class does.
 */
@Api(description = "Run services\n\nLinks:\n\n"
		+ "  * runInstances\n\n  * cubeRoots\n\n  * defaultValues\n\n  * defaultExecutionOptions\n\n  * msaInput\n\n  * riskDataMaps\n\n  * cashFlowLegs\n\n"
		+ "  * runOutputVariables\n\n  * runInstanceStates\n\n  * reloadRunResults\n", tags = { "Run" })
@Controller
@RequestMapping
@SuppressWarnings({ "unchecked", "rawtypes" })
public class RunInstanceController {
	private static final Log logger = LogFactory.getLog(RunInstanceController.class);
	// Collection names are passed as the name argument of each ResourceCollection built below.
	// Several are also used as link relations when the static block registers root links, so
	// renaming one changes what clients see in both places.
	private static final String RUN_INSTANCES_COLLECTION_NAME = "runInstances";
	private static final String RUN_INSTANCE_STATES_COLLECTION_NAME = "runInstanceStates";
	private static final String CUBEROOTS_COLLECTION_NAME = "cubeRoots";
	private static final String RISK_DATA_MAPS_COLLECTION_NAME = "riskDataMaps";
	private static final String CASH_FLOW_LEGS_COLLECTION_NAME = "cashFlowLegs";
	private static final String OUTPUT_VARS_COLLECTION_NAME = "outputVariables";
	private static final String RUN_INSTANCE_DEFAULT_VALUES_NAME = "defaultValues";
	private static final String FUNCTION_SETS_COLLECTION_NAME = "functionSets";
	private static final String RUN_TRANSBALANCE_SCENARIOS_COLLECTION_NAME = "runInstanceTransbalanceScenarios";
	private static final String RUN_INSTANCE_TRANSITION_MATRICES_COLLECTION_NAME = "runInstanceTransitionMatrices";
	private static final String RUN_INSTANCE_TRANSBALANCES_COLLECTION_NAME = "runInstanceTransitionRates";
	private static final String RUN_INSTANCE_TRANSBALANCE_COMPARISON_COLLECTION_NAME = "runInstanceTransitionRatesComparison";
	// ResourceCollection.accepts combines the run media type with plain JSON into the
	// accepted-types string handed to each run collection, here and in getCubeRootRunInstances.
	private static final String RUN_INSTANCES_MEDIA_TYPES = ResourceCollection.accepts(
			"application/vnd.sas.risk.modimp.run+json", "application/json");
	private static final String RUN_INSTANCE_STATES_MEDIA_TYPES = ResourceCollection.accepts(
			"application/vnd.sas.risk.modimp.run.state+json", "application/json");
	private static final String FUNCTION_SETS_MEDIA_TYPES = ResourceCollection.accepts(
			"application/vnd.sas.risk.modimp.function.set+json", "application/json");

	
	// Public so that it can appear in the produces list of getRunResultFile alongside the other
	// result media types.
	public static final String DEFAULT_MEDIA_TYPE = "application/octet-stream";

	@Autowired
	private RunInstanceService runInstanceService;
	@Autowired
	private ModelGroupMapService modelGroupMapService;
	@Autowired
	private DirectoryService directoryService;
	// Has no access modifier, unlike the other injected services, so code in the same package can
	// reach it directly.
	@Autowired
    MrmModelgingSystemService mrmModelingSystemService;
	
	static {
		// Runs once when the class is loaded, before any request is handled, and registers each
		// entry point of this controller with RootController under the relation names clients look
		// up. The POST registrations pass both a request media type and a response or item media
		// type. The reloadRunResults link passes null for the response type because its endpoint
		// returns no body.
		RootController.addCollectionLink(HttpMethod.GET, RUN_INSTANCES_COLLECTION_NAME, "/runInstances",
				"application/vnd.sas.risk.modimp.run+json");
		
		RootController.addCollectionLink(HttpMethod.GET, CUBEROOTS_COLLECTION_NAME,
				"/runInstancesBase/cubeRoots", "application/vnd.sas.risk.modimp.run+json");
		RootController.addLink(HttpMethod.GET, RUN_INSTANCE_DEFAULT_VALUES_NAME,
				"/runInstancesBase/defaultValues", "application/vnd.sas.risk.modimp.run+json");
		RootController.addLink(HttpMethod.POST, "defaultExecutionOptions",
				"/runInstancesBase/advancedOptionsBase/defaultValues", "application/vnd.sas.risk.modimp.run+json",
				"application/json");
		RootController.addLink(HttpMethod.POST, "msaInput", "/runInstancesBase/msaInput",
				"application/vnd.sas.risk.modimp.run+json", "application/vnd.sas.risk.modimp.msa.input+json");
		RootController.addPostRetCollectionLink(HttpMethod.POST, RISK_DATA_MAPS_COLLECTION_NAME,
				"/runInstancesBase/riskDataMaps", "application/json",
				"application/vnd.sas.risk.modimp.risk.data.grouped+json");
		RootController.addPostRetCollectionLink(HttpMethod.POST, CASH_FLOW_LEGS_COLLECTION_NAME,
				"/runInstancesBase/cashFlowLegs", "application/json", "application/vnd.sas.risk.modimp.cash.flow.leg+json");
		RootController.addPostRetCollectionLink(HttpMethod.POST, "runOutputVariables",
				"/runInstancesBase/outputVariables", "application/json", "application/vnd.sas.risk.modimp.output.variable+json");
		RootController.addLink(HttpMethod.POST, "reloadRunResults", "/runInstancesBase/resultsBase/reloads",
				"application/json", null);
		RootController.addPostRetCollectionLink(HttpMethod.POST, RUN_INSTANCE_STATES_COLLECTION_NAME,
				"/runInstancesBase/states", "application/json", "application/vnd.sas.risk.modimp.run.state+json");
	}

	// Lists runs that match a filter assembled from query parameters, then decorates each run the
	// same way getRunInstanceById does. The result is returned as one unpaged collection with
	// self, create, batchDelete and references links, and caching disabled.
	@ApiOperation(value = "List runs", notes = "Returns available runs\n\nLinks:\n \n  * self \n  * create \n  * batchDelete", httpMethod = "GET")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class)) })
	@ApiImplicitParams({ @ApiImplicitParam(name = "name", value = "run name", required = false, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "type", value = "Run type", required = false, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "createdBy", value = "User created this run (accepts @currentUser)", required = false, dataType = "string", paramType = "query"),
			@ApiImplicitParam(name = "goodFor", value = "Good for", required = false, dataType = "string", allowableValues = "attributionAnalysis", paramType = "query"),
            @ApiImplicitParam(name = "filter", value = "Run filter expression", required = false, dataType = "string", paramType = "query")})
	@RequestMapping(value = "/runInstances", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/vnd.sas.collection+json", "application/json" })
	@ResponseBody
    public ResponseEntity<ResourceCollection<RunInstanceRep>> getRunInstances(
    		@ApiParam(value = "If true return only runs that were created by this user (deprecated in 3.1, use 'createdBy' parameter)") @RequestParam(value = "currentUserOnly", defaultValue = "false", required = false) boolean currentUserOnly,
            HttpServletRequest request
            ) {
		
		// Only query parameters whose names are keys of RunInstanceFilter.FILTER_FIELDS_MAP go
		// into the filter map, so any other parameter on the request is ignored.
		Set<String> fieldNameSet = RunInstanceFilter.FILTER_FIELDS_MAP.keySet();
 		Map<String, String> fieldValues = RepFilterBaseVisitor.buildFilterMap(request,fieldNameSet);
 		
 		if (currentUserOnly){
 			// put replaces any createdBy value taken from the query string. For example,
 			// "?createdBy=x&currentUserOnly=true" ends up filtering on "@currentUser" and not on
 			// "x".
 			fieldValues.put("createdBy","@currentUser");
 			
 		}
 		RunInstanceFilter filter = new RunInstanceFilter(fieldValues);
 		
        List<RunInstanceRep> runInstances = runInstanceService.getRunInstances(filter);
        // The full-path lookup on the directory service is skipped when no run matched, so an
        // empty list costs no directory work.
        if (runInstances.size() > 0) {
        	directoryService.populateRunResultFullPath(runInstances);
        }
        
        
        // setResultLinks swaps each run's results for a labelled, linked and sorted copy. It runs
        // before the decoration loop below, so the links built there see the same result entries.
        for (RunInstanceRep runInstanceRep : runInstances) {
			setResultLinks(runInstanceRep);
        }
        
        
        // Start 0, limit -1 and count equal to the list size describe a single page that holds
        // every matching run.
        ResourceCollection<RunInstanceRep> collection = new ResourceCollection<RunInstanceRep>(runInstances, 0L, -1, (long) runInstances.size(), null, RUN_INSTANCES_MEDIA_TYPES, RUN_INSTANCES_COLLECTION_NAME);
        String instancesUrl = RestUtils.getRestPath("/runInstances");
        for(RunInstanceRep runInstance : runInstances) {
        	updateModelGroupMapLinks(runInstance.getModelGroupMap());
        	updateModelGroupMapLinks(runInstance.getScoringModelGroupMap());
        	updateMitigationMapLinks(runInstance.getMitigationMap());
        	updateProgramLinks(runInstance.getPreExecutionProgram());
        	updateProgramLinks(runInstance.getPostExecutionProgram());
        	// Progress is fetched only for runs that are not gen-code-only. A null message leaves
        	// any executionProgressName already on the rep unchanged.
        	if (!runInstance.isGenCodeOnly()) {
        		String progressMessage = runInstanceService.getRunInstanceProgress(runInstance);
        		if (progressMessage != null)
        			runInstance.setExecutionProgressName(progressMessage);
        	}
        	Collection<MipProgramRep> ppmProgramRes = runInstance.getPostProcessMethods();
        	updateMethodLinks(ppmProgramRes);
        	Collection<MipProgramRep> computedMethods = runInstance.getComputedMethods();
        	updateMethodLinks(computedMethods);
        	// LIST is not EMBEDDED, so getRunInstanceLinks may add cancel, delete, deleteCube and
        	// resubmit links when the current user can modify the run.
        	updateRunLinks(runInstance, LinkScope.LIST);
        	// The datasets object is rebuilt from the legacy name fields first, because
        	// updateDatasetLinks reads the object this call creates. Reversing the two calls would
        	// decorate the datasets returned by the service instead.
        	populateDatasetsFromOldFields(runInstance);
        	updateDatasetLinks(runInstance.getDatasets());

        }
        
        
        
        // The self link keeps the request's query parameters, so following it reproduces the same
        // filtered list.
        String uri = RestUtils.getUrlWithParams(request, instancesUrl);
        LinkUtils.addSelfLink(collection, uri, "application/vnd.sas.risk.modimp.run");
        
        
        LinkUtils.addCreateLink(collection, instancesUrl, "application/vnd.sas.risk.modimp.run");
        LinkUtils.addBatchDeleteLink(collection, RestUtils.getRestPath("/runInstancesBase"));
        // The references link is a POST that takes a selection and returns a references document;
        // it matches the getRunReferences endpoint defined below.
        Link refsLink = new Link(HttpMethod.POST.name(), "references", "/runInstancesBase/references", null);
        refsLink.setType("application/vnd.sas.selection");
        refsLink.setResponseType("application/vnd.sas.risk.modimp.system.references");
        collection.getLinks().add(refsLink);
        
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setCacheControl("no-cache");    	
        return new ResponseEntity<ResourceCollection<RunInstanceRep>>(collection, httpHeaders, HttpStatus.OK);
    }
	
	// Loads one run by id, rebuilds its datasets, optionally validates it and embeds its source
	// cube run, then decorates links, results, maps, programs and progress. An ETag taken from the
	// run's timestamp goes into the headers. createRunInstance also calls this method, with
	// validate false and no extra fields.
	@ApiOperation(
			value = "Get run", 
			notes = "Returns the run for given id", 
			httpMethod = "GET")
	@ApiResponses(
			value = { 
						@ApiResponse(code = 200, message = "OK", responseHeaders=@ResponseHeader(name="ETag", description="ETag for the run", response=String.class)),
						@ApiResponse(code = 404, message = "Run ID not found", response = com.ralnoro.commons.rest.util.Error.class)
					 })
	@RequestMapping(value = "/runInstances/{runInstanceId}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/vnd.sas.risk.modimp.run+json", "application/json" })
	@ResponseBody
	public ResponseEntity<RunInstanceRep> getRunInstanceById(
			@ApiParam(value = "The id of the run to return", required = true) @PathVariable("runInstanceId") String runInstanceId,
			@ApiParam(value = "If true the dataset names in the run that don't exist will be set to null and "
					+ "the validation state field will be populated") @RequestParam(value = "validate", defaultValue = "false") boolean validate,
			@ApiParam(value = "Additional fields to populate: \"sourceCube\" - populate sourceCube field with the source cube run",
					allowableValues = "sourceCube") @RequestParam(value="extraFields", required=false) List<String> extraFields)  {

		// IdUtils.idToSk turns the path id into the integer sk that the service methods take.
		int runInstanceSk = IdUtils.idToSk(runInstanceId);
		RunInstanceRep runInstance = this.runInstanceService.getRunInstance(runInstanceSk);

		// The datasets are rebuilt before validation, so the rep handed to validateRunData already
		// carries them.
		populateDatasetsFromOldFields(runInstance);
		if (validate) {
			// The validated rep replaces the loaded one, and every later step works on whatever
			// validateRunData returned.
			runInstance = this.runInstanceService.validateRunData(runInstance);
		}

		// The source cube is embedded only when "sourceCube" was requested, the run names a
		// non-empty source cube descriptor, and that cube is not marked deleted. In any other case
		// sourceCube is left as the service returned it.
		if (extraFields != null  && extraFields.contains("sourceCube")) {
			if (!StringUtils.isEmpty(runInstance.getSourceCubeDescriptor()) && !runInstance.isSourceCubeDeleted()) {
				// The source cube run is looked up by its cube descriptor, not by id, and gets the
				// same dataset rebuilding, dataset linking and optional validation as the outer
				// run.
				RunInstanceRep sourceCube = this.runInstanceService.getRunInstanceByCubeName(runInstance.getSourceCubeDescriptor());
				populateDatasetsFromOldFields(sourceCube);
				updateDatasetLinks(sourceCube.getDatasets());
				if (validate) {
					sourceCube = this.runInstanceService.validateRunData(sourceCube);
				}
				
				runInstance.setSourceCube(sourceCube);
			}
		}

		// DETAILS scope allows the modify links (cancel, delete, deleteCube, resubmit) when the
		// user may change the run.
		List<Link> links = getRunInstanceLinks(runInstance,LinkScope.DETAILS);
		runInstance.setLinks(links);
		
		// results is read after setResultLinks, so it is the new sorted list with labels and
		// links.
		setResultLinks(runInstance);
		Collection<RunInstanceResultRep> results = runInstance.getResults();
		// The directory lookup takes a list, so the single run is wrapped. It is skipped when the
		// run has no results.
		if (results.size() > 0) {
			directoryService.populateRunResultFullPath(Arrays.asList(runInstance));
		}
		
		updateModelGroupMapLinks(runInstance.getModelGroupMap());
		updateModelGroupMapLinks(runInstance.getScoringModelGroupMap());
		updateMitigationMapLinks(runInstance.getMitigationMap());
		updateProgramLinks(runInstance.getPreExecutionProgram());
		updateProgramLinks(runInstance.getPostExecutionProgram());
		
		// Both the cash flow analysis and its time bucket scheme must be present before embedded
		// links are added to the scheme.
		if(runInstance.getCashFlowAnalysis() != null && runInstance.getCashFlowAnalysis().getTimeBucketScheme() != null) {
			TimeBucketSchemeController.populateTimeBucketSchemeLinks(runInstance.getCashFlowAnalysis().getTimeBucketScheme(), LinkScope.EMBEDDED);
		}
		
		Collection<MipProgramRep> ppms = runInstance.getPostProcessMethods();
		updateMethodLinks(ppms);        	
		Collection<MipProgramRep> computedMethods = runInstance.getComputedMethods();
		updateMethodLinks(computedMethods);
		
		if (!runInstance.isGenCodeOnly()) {
			String progressMessage = runInstanceService.getRunInstanceProgress(runInstance);
			if (progressMessage != null)
				runInstance.setExecutionProgressName(progressMessage);
				
		}

		updateDatasetLinks(runInstance.getDatasets());

		HttpHeaders httpHeaders = new HttpHeaders();
		// The ETag follows the results time when one exists and the creation time otherwise, so a
		// run that has produced results gets a new ETag.
		Timestamp timestamp = getRunLastModTimestamp(runInstance);
		httpHeaders.setETag(CacheControlUtils.buildETag(timestamp));
		return new ResponseEntity<RunInstanceRep>(runInstance, httpHeaders, HttpStatus.OK);
	}

	// Replaces the run's datasets with a new RunDatasetsRep built from the legacy name fields, so
	// any datasets the rep carried before are discarded. Each non-null name becomes a data rep
	// under the libname of its DirectoryType. The economic name becomes a library rep of type
	// economicData instead. Risk data maps get a dataset chosen by their risk data object type,
	// and a type with no case here throws a RuntimeException.
	private void populateDatasetsFromOldFields(RunInstanceRep runInstance) {
		RunDatasetsRep datasets = new RunDatasetsRep();
		runInstance.setDatasets(datasets);
		
		String portfolioDataName = runInstance.getPortfolioDataName();
		if (portfolioDataName != null) {
			BaseDataRep portDataRep = DirectoryHelper.createDataRep(DirectoryType.INPUT_PORFOLIO.getLibname(), portfolioDataName);
			datasets.setPortfolio(portDataRep);
		}
		String economicDataName = runInstance.getEconomicDataName();
		if(economicDataName != null) {
			LibraryRep econLibraryRep = DirectoryHelper.createLibraryRep(DirectoryType.INPUT_ECONOMIC_DATA.getLibname(), LibraryDataType.economicData, economicDataName);
			datasets.setEconomic(econLibraryRep);
		}
		String econSimulationDataName = runInstance.getEconSimulationDataName();
		if(econSimulationDataName != null) {
			BaseDataRep econDataRep = DirectoryHelper.createDataRep(DirectoryType.INPUT_ECON_SIMULATION_DATA.getLibname(), econSimulationDataName);
			datasets.setEconomicSimulation(econDataRep);
		}
		String mitigationDataName = runInstance.getMitigationDataName();
		if(mitigationDataName != null) {
			BaseDataRep econDataRep = DirectoryHelper.createDataRep(DirectoryType.INPUT_MITIGATION_DATA.getLibname(), mitigationDataName);
			datasets.setMitigation(econDataRep);
		}		
		String counterpartyDataName = runInstance.getCounterpartyDataName();
		if(counterpartyDataName != null) {
			BaseDataRep dataRep = DirectoryHelper.createDataRep(DirectoryType.INPUT_COUNTERPARTY_DATA.getLibname(), counterpartyDataName);
			datasets.setCounterparty(dataRep);
		}		
		String actualsDataName = runInstance.getActualsDataSet();
		if(actualsDataName != null) {
			// Actuals are placed under the CUSTOM_DATA libname, and updateDatasetLinks later links
			// them with LibraryDataType.customData.
			BaseDataRep dataRep = DirectoryHelper.createDataRep(DirectoryType.CUSTOM_DATA.getLibname(), actualsDataName);
			datasets.setActuals(dataRep);
		}			
		
		// The run's own map list is reused as datasets.riskDataMaps, so the datasets set on its
		// elements are visible through both the run and the datasets object. A null or empty list
		// leaves riskDataMaps unset on the new datasets object.
		List<RiskDataMapRep> riskDataMaps = runInstance.getRiskDataMaps();
		if (riskDataMaps != null) {
			for(RiskDataMapRep riskDataMapRep : riskDataMaps) {
				BaseDataRep dataRep;
				RiskDataObjectType rdoType = riskDataMapRep.getRiskDataObject().getType();
				// The switch picks the input libname by risk data object type. For example, a
				// cashFlow map named "cf1" gets a data rep for "cf1" under the INPUT_CASHFLOW_DATA
				// libname.
				switch(rdoType) {
				case cashFlow: 
					dataRep = DirectoryHelper.createDataRep(DirectoryType.INPUT_CASHFLOW_DATA.getLibname(), riskDataMapRep.getDataName());
					break;
				case pmxData: 
					dataRep = DirectoryHelper.createDataRep(DirectoryType.INPUT_PMX_DATA.getLibname(), riskDataMapRep.getDataName());
					break;
				case valueData: 
					dataRep = DirectoryHelper.createDataRep(DirectoryType.INPUT_VALUE_DATA.getLibname(), riskDataMapRep.getDataName());
					break;
				default: 
					throw new RuntimeException("Unknown rdo enum value: " + rdoType);
				}
				riskDataMapRep.setDataset(dataRep);
				datasets.setRiskDataMaps(riskDataMaps);
			}
		}
	}
	
	// CollectionUtils.isNotEmpty is false for both null and empty, so runs without post-process or
	// computed methods pass through untouched. Each program present gets EMBEDDED-scope links from
	// MipProgramController.
	private void updateMethodLinks(Collection<MipProgramRep> ppmProgramRes) {
		if (CollectionUtils.isNotEmpty(ppmProgramRes)) {
			for(MipProgramRep ppmRep : ppmProgramRes) {
				MipProgramController.populateProgramLinks(ppmRep, LinkScope.EMBEDDED);
			}
		}
	}

	// Creates and submits a run through the service, then rereads it with getRunInstanceById so
	// the body carries the same decoration as a GET. The headers of that reread are dropped.
	// Location is built from the created rep's sk and the ETag from the created rep's timestamp,
	// and the response status is 201.
	@ApiOperation(value = "Create run", notes = "Creates and submits a run")
	@ApiResponses(value = { 
			@ApiResponse(
					code = 201, 
					message = "Created", 
					responseHeaders = {
							@ResponseHeader(name="ETag", description="ETag for the run", response=String.class), 
							@ResponseHeader(name="Location", description="Location for the new run", response=String.class) }
			 ),
			 @ApiResponse(code = 400, message = "Invalid values in the request", response = com.ralnoro.commons.rest.util.Error.class),
			 @ApiResponse(code = 409, message = "Run with this name already exists", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/runInstances", method = RequestMethod.POST, consumes = { "application/vnd.sas.risk.modimp.run+json", "application/json" }, produces = { "application/vnd.sas.risk.modimp.run+json","application/json" })
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public ResponseEntity<RunInstanceRep> createRunInstance(@ApiParam(value = "Run", required = true) @RequestBody RunInstanceRep runInstance)
	{
		logger.info("Create run instance " + runInstance);

		RunInstanceRep createdRunInstance = this.runInstanceService.createRunInstance(runInstance);
		// The reread goes by the created rep's string id, while the Location header below is built
		// from its sk.
		ResponseEntity<RunInstanceRep> response = getRunInstanceById(createdRunInstance.getId(), false, null);

		HttpHeaders httpHeaders = new HttpHeaders();
		String location = RestUtils.getRestPath("/runInstances", createdRunInstance.getSk());
		httpHeaders.setLocation(URI.create(location));
		Timestamp timestamp = getRunLastModTimestamp(createdRunInstance);
		httpHeaders.setETag(CacheControlUtils.buildETag(timestamp));
		return new ResponseEntity<RunInstanceRep>(response.getBody(), httpHeaders, HttpStatus.CREATED);
	}

	// Deletes a single run by wrapping its sk in a one-element list for the batch service call.
	// force is passed through unchanged.
	@ApiOperation(value = "Delete run", notes = "Deletes the run")
	@ApiResponses(value = {
            @ApiResponse(code = 204, message = "No Content"),
            @ApiResponse(code = 409, message = "The run cannot be deleted", response = com.ralnoro.commons.rest.util.Error.class)})
	@RequestMapping(value = "/runInstances/{runInstanceId}", method = RequestMethod.DELETE)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteRunInstances(@ApiParam(value = "IDs of the runs to delete", required = true) @PathVariable("runInstanceId") String runInstanceId,
			@ApiParam(value = "true = delete even if the associated cube cannot be removed") @RequestParam(value="force", defaultValue="false", required=false) boolean force)
 {
		logger.info("Deleting run instance: " + runInstanceId);

		int runInstanceSk = IdUtils.idToSk(runInstanceId);
		this.runInstanceService.deleteRunInstances(Arrays.asList(runInstanceSk), force);
	}

	// Batch deletion driven by a selection body. The same id list is echoed back in the selection
	// response once the service call returns without throwing.
	@ApiOperation(value = "Delete runs", notes = "Deletes runs")
	@ApiResponses(value = {
            @ApiResponse(code = 400, message = "Invalid selection type",  response = com.ralnoro.commons.rest.util.Error.class)})
	@RequestMapping(value = "/runInstancesBase/deletions", method = RequestMethod.POST, consumes = { "application/vnd.sas.selection+json", "application/json" }, produces = { "application/json"})
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<ResourceSelectionResponse> deleteRunInstances(@ApiParam(value = "Delete request") @RequestBody ResourceSelection resourceSelection,
			@ApiParam(value = "true = delete even if the associated cube cannot be removed") @RequestParam(value="force", defaultValue="false", required=false) boolean force) {

		List<Integer> ids = ResourceSelectionHelper.getIds(resourceSelection);
		logger.info("Deleting run instances: " + ids);
		// The null-id check runs after the ids are logged and before the service is called, so a
		// selection with a null id deletes nothing.
		IdUtils.assertNoNullIds(ids);

		this.runInstanceService.deleteRunInstances(ids, force);

		return new ResponseEntity<ResourceSelectionResponse>(ResourceSelectionHelper.buildResponseSelection(ids), HttpStatus.OK);
	}

	// Aborts execution of one run through the service; the URL is the "cancel" link that
	// getRunInstanceLinks and getRunInstanceStateLinks emit for active runs.
	@ApiOperation(value = "Abort run execution", notes = "Aborts the run execution")
	@ApiResponses(value = { 
			@ApiResponse(code = 204, message = "No Content"), 
			@ApiResponse(code = 409, message = "The run cannot be aborted", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/runInstances/{runInstanceId}/tasks", method = RequestMethod.DELETE)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void abortRunInstance(@ApiParam(value = "ID of the run to abort", required = true) @PathVariable("runInstanceId") String runInstanceId) {
		logger.info("Aborting run instance: " + runInstanceId);
		int runInstanceSk = IdUtils.idToSk(runInstanceId);
		this.runInstanceService.abortRunInstances(runInstanceSk);
	}

	// Removes the generated cube of one run through the service and keeps the run. The URL is the
	// "deleteCube" link emitted for deletable runs.
	@ApiOperation(value = "Delete cube", notes = "Deletes the generated cube of the specified run instance")
	@ApiResponses(value = { 
			@ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 404, message = "Run ID not found", response = com.ralnoro.commons.rest.util.Error.class) 
	})
	@RequestMapping(value = "/runInstances/{runInstanceId}/cube", method = RequestMethod.DELETE)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void cleanRiskCube(@ApiParam(value = "ID of the run", required = true) @PathVariable("runInstanceId") String runInstanceId) {
		logger.info("Deleting the risk cube for run instances " + runInstanceId);
		int runInstanceSk = IdUtils.idToSk(runInstanceId);
		this.runInstanceService.cleanRiskCube(runInstanceSk);
	}

	// The body lists runs to report on, each identified by id or by name. The service's
	// getRunInstanceStates2 resolves them, and the shared wrapper adds links and progress.
	@ApiOperation(
			value = "Get run states", 
			notes = "Returns the run states for given IDs")
	@ApiResponses(value = {
			@ApiResponse(
					code = 200,
					message = "OK", 
					responseHeaders = @ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class)
			 ), @ApiResponse(
					 code = 404,
					 message = "Run ID not found", 
					 response = com.ralnoro.commons.rest.util.Error.class) })
    @RequestMapping(value = "/runInstancesBase/states", method = RequestMethod.POST, consumes = "application/json", produces = { "application/vnd.sas.collection+json", "application/json"})
    @ResponseBody
    public ResponseEntity<ResourceCollection<RunInstanceStateRep>> getRunInstanceStates(
            @ApiParam(value = "Run instances to return states for (either id or name field must be specified)", required = true) @RequestBody List<RunInstanceRep> runInstances)  {

        List<RunInstanceStateRep> stateReps = this.runInstanceService.getRunInstanceStates2(runInstances);
        return wrapRunInstanceStates(stateReps);
    }

    // Adds state links and the current progress message to each state, then wraps them in an
    // unpaged collection with a POST self link and no-cache headers.
    private ResponseEntity<ResourceCollection<RunInstanceStateRep>> wrapRunInstanceStates(List<RunInstanceStateRep> stateReps) {
        for (RunInstanceStateRep runInstanceStatus : stateReps) {
	
	        List<Link> links = getRunInstanceStateLinks(runInstanceStatus);
	        runInstanceStatus.setLinks(links);
	
	        String progressMessage = this.runInstanceService.getRunInstanceProgress(runInstanceStatus);
	        // Unlike the single-state endpoint, the progress name is set even when the service
	        // returns null, which leaves the field null on that rep.
	        runInstanceStatus.setExecutionProgressName(progressMessage);
        }
	
	    ResourceCollection<RunInstanceStateRep> runInstanceStateCollection = new ResourceCollection<RunInstanceStateRep>(stateReps, 0L, -1, (long) stateReps.size(), null, RUN_INSTANCE_STATES_MEDIA_TYPES, RUN_INSTANCE_STATES_COLLECTION_NAME);
	    String instancesUrl = RestUtils.getRestPath("/runInstancesBase/states");
	    // The self link is a POST because this collection is produced only by the POST states
	    // endpoint.
	    Link selfLink = new Link(HttpMethod.POST.name(), "self", instancesUrl);

	    selfLink.setType("application/json");
	    selfLink.setResponseType("application/vnd.sas.collection");
	    selfLink.setResponseItemType("application/vnd.sas.risk.modimp.run.state");
	    ArrayList<Link> links = new ArrayList<Link>();
	    links.add(selfLink);
	    runInstanceStateCollection.setLinks(links);
	
	    HttpHeaders httpHeaders = new HttpHeaders();
	    httpHeaders.setCacheControl("no-cache");
	    return new ResponseEntity<ResourceCollection<RunInstanceStateRep>>(runInstanceStateCollection, httpHeaders, HttpStatus.OK);
    }

	// Returns one run's state by passing a one-element sk list to the service and taking its first
	// entry.
	@ApiOperation(value = "Get run state", notes = "Returns the run state for given ID", httpMethod = "GET")
	@ApiResponses(value = { 
			@ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class)),
			@ApiResponse(code = 404, message = "Run ID not found", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/runInstances/{runInstanceId}/state", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/vnd.sas.risk.modimp.run.state+json", "application/json" })
	@ResponseBody
	public ResponseEntity<RunInstanceStateRep> getRunInstanceState(
			@ApiParam(value = "The id of the run to return", required = true) @PathVariable("runInstanceId") String runInstanceId)  {

		int runInstanceSk = IdUtils.idToSk(runInstanceId);
		List<RunInstanceStateRep> stateReps = this.runInstanceService.getRunInstanceStates(Arrays.asList(runInstanceSk));
		// An empty result means no run has that sk. It becomes a not-found error with BAD_ID whose
		// details name the sk under the "id" field.
		if (stateReps.isEmpty()) {
			throw new MimNotFoundException(MimErrorType.BAD_ID, Messages
					.getString("ImplementationServiceImpl.error.RunInstanceNotFound.txt"),
					Arrays.asList(RestUtils.getErrorDetailsJson(runInstanceSk, "id")));
		}
		RunInstanceStateRep runInstanceState = stateReps.get(0);

		List<Link> links = getRunInstanceStateLinks(runInstanceState);
		runInstanceState.setLinks(links);

		String progressMessage = this.runInstanceService.getRunInstanceProgress(runInstanceState);
		if (progressMessage != null)
			runInstanceState.setExecutionProgressName(progressMessage);

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<RunInstanceStateRep>(runInstanceState, httpHeaders, HttpStatus.OK);
	}

	// Lists the scenario names that the service returns for the run as plain strings. The
	// collection gets an "up" link to the run and then a self link, both in the same list.
	@ApiOperation(
			value = "Get run scenarios", 
			notes = "Returns scenario names for the run", 
			httpMethod = "GET")
	@ApiResponses(value = { 
			@ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class)),
			@ApiResponse(code = 404, message = "Run ID not found", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/runInstances/{runInstanceId}/transitionScenarios", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/vnd.sas.collection+json", "application/json" })
	@ResponseBody
	public ResponseEntity<ResourceCollection<String>> getRunInstanceTransbalanceScenarios(
			@ApiParam(value = "The ID of the run", required = true) @PathVariable("runInstanceId") String runInstanceId) 
	{
        int runInstanceSk = IdUtils.idToSk(runInstanceId);
        List<String> scenarios = this.runInstanceService.getRunInstanceTransbalanceScenarios(runInstanceSk);
        ResourceCollection<String> scenarioCollection = new ResourceCollection<String>(scenarios, 0L, -1, (long) scenarios.size(), null, "application/json", RUN_TRANSBALANCE_SCENARIOS_COLLECTION_NAME);
        String instancesUrl = RestUtils.getRestPath("/runInstances", runInstanceId);
		// Despite the variable name, this is the "up" link back to the parent run, not a create
		// link.
		Link createLink = new Link(HttpMethod.GET.name(), "up", instancesUrl);
		createLink.setType("application/vnd.sas.risk.modimp.run");
		ArrayList<Link> links = new ArrayList<Link>();
		links.add(createLink);
		scenarioCollection.setLinks(links);

		String url = RestUtils.getRestPath("/runInstances", runInstanceId, "/transitionScenarios");
		Link selfLinks = LinkUtils.createSelfLink(scenarioCollection, url, "application/json");
		links.add(selfLinks);

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<ResourceCollection<String>>(scenarioCollection, httpHeaders, HttpStatus.OK);
	}

	// Lists the transition matrix names for the run, with the same "up" and self links as the
	// scenarios endpoint.
	@ApiOperation(
			value = "Get run transition matrices", 
			notes = "Returns transition matrix names for the run", 
			httpMethod = "GET")
	@ApiResponses(value = { 
			@ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class)),
			@ApiResponse(code = 404, message = "Run ID not found", response = com.ralnoro.commons.rest.util.Error.class)})
	@RequestMapping(value = "/runInstances/{runInstanceId}/transitionMatrices", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/vnd.sas.collection+json", "application/json" })
	@ResponseBody
	public ResponseEntity<ResourceCollection<String>> getRunInstanceTransitionMatirces(
			@ApiParam(value = "The ID of the run", required = true) @PathVariable("runInstanceId") String runInstanceId) 
	{
        int runInstanceSk = IdUtils.idToSk(runInstanceId);
        List<String> matriceNames = this.runInstanceService.getRunInstanceTransitionMatrices(runInstanceSk);
        ResourceCollection<String> matricesCollection = new ResourceCollection<String>(matriceNames, 0L, -1, (long) matriceNames.size(), null, "application/json", RUN_INSTANCE_TRANSITION_MATRICES_COLLECTION_NAME);
		String instancesUrl = RestUtils.getRestPath("/runInstances", runInstanceId);
		Link createLink = new Link(HttpMethod.GET.name(), "up", instancesUrl);
		createLink.setType("application/vnd.sas.risk.modimp.run");
		ArrayList<Link> links = new ArrayList<Link>();
		links.add(createLink);
		matricesCollection.setLinks(links);

		String url = RestUtils.getRestPath("/runInstances", runInstanceId, "/transitionMatrices");
		Link selfLinks = LinkUtils.createSelfLink(matricesCollection, url, "application/json");
		links.add(selfLinks);

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<ResourceCollection<String>>(matricesCollection, httpHeaders, HttpStatus.OK);
	}

	// Returns the transition rates of one matrix. scenario may be null and is passed to the
	// service as given. The self link advertises the transition matrix element media type.
	@ApiOperation(
			value = "Get transition rates", 
			notes = "Returns transition rates for the run", 
			httpMethod = "GET")
	@ApiResponses(value = { 
			@ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class)),
			@ApiResponse(code = 404, message = "Run ID not found", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/runInstances/{runInstanceId}/transitionRates", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/vnd.sas.collection+json", "application/json" })
	@ResponseBody
	public ResponseEntity<ResourceCollection<TmxTransitionRep>> getRunInstanceTransbalances(
			@ApiParam(value = "The ID of the run", required = true) @PathVariable("runInstanceId") String runInstanceId,
			@ApiParam(value = "Transition matrix name to return transition rates for", required = true) @RequestParam(value = "transitionMatrix", required = true) String transitionMatrix,
			@ApiParam(value = "Scenario name to return tranition rates for (required for scenario run, ignored for simulation run)") @RequestParam(value = "scenario", required = false) String scenario) 
	{
		int runInstanceSk = IdUtils.idToSk(runInstanceId);
		List<TmxTransitionRep> transitions = this.runInstanceService.getRunInstanceTransitionRates(runInstanceSk, scenario, transitionMatrix);
		ResourceCollection<TmxTransitionRep> matricesCollection = new ResourceCollection<TmxTransitionRep>(transitions, 0L, -1, (long) transitions.size(), null, "application/json", RUN_INSTANCE_TRANSBALANCES_COLLECTION_NAME);
		String instancesUrl = RestUtils.getRestPath("/runInstances", runInstanceId);
		Link createLink = new Link(HttpMethod.GET.name(), "up", instancesUrl);
		createLink.setType("application/vnd.sas.risk.modimp.run");
		ArrayList<Link> links = new ArrayList<Link>();
		links.add(createLink);
		matricesCollection.setLinks(links);

		String url = RestUtils.getRestPath("/runInstances", runInstanceId, "/transitionRates");
		Link selfLinks = LinkUtils.createSelfLink(matricesCollection, url, "application/vnd.sas.risk.modimp.model.transition.matrix.element");
		links.add(selfLinks);

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<ResourceCollection<TmxTransitionRep>>(matricesCollection, httpHeaders,
				HttpStatus.OK);
	}

	// Returns the service's comparison of one matrix's rates between scenario1 and scenario2, with
	// the same link layout as the rates endpoint.
	@ApiOperation(
			value = "Compare transition rates", 
			notes = "Returns comparison of two transition rates for the run", 
			httpMethod = "GET")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class)),
			@ApiResponse(code = 404, message = "Run ID not found", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/runInstances/{runInstanceId}/transitionRatesComparison", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/vnd.sas.collection+json", "application/json" })
	@ResponseBody
	public ResponseEntity<ResourceCollection<TmxTransitionComparisonRep>> getRunInstanceTransbalanceComparison(
			@ApiParam(value = "The ID of the run", required = true) @PathVariable("runInstanceId") String runInstanceId,
			@ApiParam(value = "Base scenario name to compare from", required = true) @RequestParam(value = "scenario1", required = true) String scenario1,
			@ApiParam(value = "Scenario name to compare to", required = true) @RequestParam(value = "scenario2", required = true) String scenario2,
			@ApiParam(value = "Transition matrix name to return rate comparison for", required = true) @RequestParam(value = "transitionMatrix", required = true) String transitionMatrix) 
	{
		int runInstanceSk = IdUtils.idToSk(runInstanceId);
		List<TmxTransitionComparisonRep> transitions = this.runInstanceService
				.getRunInstanceTransbalanceComparison(runInstanceSk, scenario1, scenario2, transitionMatrix);
		ResourceCollection<TmxTransitionComparisonRep> matricesCollection = new ResourceCollection<TmxTransitionComparisonRep>(transitions, 0L, -1, (long) transitions.size(), null, "application/json", RUN_INSTANCE_TRANSBALANCE_COMPARISON_COLLECTION_NAME);
		String instancesUrl = RestUtils.getRestPath("/runInstances", runInstanceId);
		Link createLink = new Link(HttpMethod.GET.name(), "up", instancesUrl);
		createLink.setType("application/vnd.sas.risk.modimp.run");
		ArrayList<Link> links = new ArrayList<Link>();
		links.add(createLink);
		matricesCollection.setLinks(links);

		String url = RestUtils.getRestPath("/runInstances", runInstanceId, "/transitionRatesComparison");
		Link selfLinks = LinkUtils.createSelfLink(matricesCollection, url, "application/vnd.sas.risk.modimp.model.transition.matrix.element");
		links.add(selfLinks);

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<ResourceCollection<TmxTransitionComparisonRep>>(matricesCollection, httpHeaders,
				HttpStatus.OK);
	}
	
	// Lists cube-root runs. Each one carries only a self link and, if the user may modify it, a
	// delete link, together with its rebuilt and linked datasets. The full run link set is not
	// used here.
	@ApiOperation(
			value = "List portfolio cubes", 
			notes = "Returns available portfolio cubes", 
			httpMethod = "GET")
	@ApiResponse(
			code = 200, 
			message = "OK", 
			responseHeaders = @ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class)
	 )
	@RequestMapping(value = "/runInstancesBase/cubeRoots", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/vnd.sas.collection+json", "application/json" })
	@ResponseBody
	public ResponseEntity<ResourceCollection<RunInstanceRep>> getCubeRootRunInstances() {
		// The service is called with a null argument; its meaning is defined by the service.
		List<RunInstanceRep> cubeRootRunInstances = this.runInstanceService.getCubeRootRunInstances(null);
		
		ResourceCollection<RunInstanceRep> cubeRootRunInstancesCollection = new ResourceCollection<RunInstanceRep>(cubeRootRunInstances, 0L, -1, (long) cubeRootRunInstances.size(), null, RUN_INSTANCES_MEDIA_TYPES, CUBEROOTS_COLLECTION_NAME);
		
		// Links are set before the datasets are rebuilt, but the two steps are independent. Only
		// updateDatasetLinks depends on populateDatasetsFromOldFields having run first.
		for (RunInstanceRep runInstanceCubeRep : cubeRootRunInstances) {
			List<Link> resultLinks = getRunInstanceCubeRepLinks(runInstanceCubeRep);
			runInstanceCubeRep.setLinks(resultLinks);
			populateDatasetsFromOldFields(runInstanceCubeRep);
			updateDatasetLinks(runInstanceCubeRep.getDatasets());
		}
		
		String instancesUrl = RestUtils.getRestPath("/runInstancesBase/cubeRoots");
		Link selfLink = new Link(HttpMethod.GET.name(), "self", instancesUrl);
		selfLink.setType("application/vnd.sas.risk.modimp.run");
		ArrayList<Link> links = new ArrayList<Link>();
		links.add(selfLink);
		cubeRootRunInstancesCollection.setLinks(links);
		
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");    	
		return new ResponseEntity<ResourceCollection<RunInstanceRep>>(cubeRootRunInstancesCollection, httpHeaders, HttpStatus.OK);
	}

	// Links every dataset in the datasets object using the LibraryDataType that matches its role.
	// A null datasets object, or any null entry, is skipped.
	private void updateDatasetLinks(RunDatasetsRep datasets) {
		if (datasets == null)
			return;
		updateDatasetLinks(datasets.getPortfolio(), LibraryDataType.portfolio);
		updateDatasetLinks(datasets.getEconomicSimulation(), LibraryDataType.econSimulationData);
		updateDatasetLinks(datasets.getCounterparty(), LibraryDataType.counterpartyData);
		updateDatasetLinks(datasets.getMitigation(), LibraryDataType.mitigationData);
		updateDatasetLinks(datasets.getActuals(), LibraryDataType.customData);
		if (datasets.getEconomic() != null) {
			// The economic entry is a library, not a data rep, so it is linked through
			// DirectoryController.addLibraryLinks with a "dataType=economicData" query string.
			DirectoryController.addLibraryLinks(Arrays.asList(datasets.getEconomic()), "dataType=" + LibraryDataType.economicData.name());
		}
		if (datasets.getRiskDataMaps() != null) {
			for (RiskDataMapRep riskDataMap : datasets.getRiskDataMaps()) {
				// The LibraryDataType for each risk data map is looked up from its risk data
				// object type in DirectoryServiceImpl.rdoTypeTolibraryDataMap, matching the
				// libname choice made in populateDatasetsFromOldFields.
				updateDatasetLinks(riskDataMap.getDataset(), DirectoryServiceImpl.rdoTypeTolibraryDataMap.get(riskDataMap.getRiskDataObject().getType()));
			}
		}
	}

	// Replaces the data rep's links with those DirectoryController builds for the given data type;
	// a null rep is skipped.
	private void updateDatasetLinks(BaseDataRep dataRep, LibraryDataType dataType) {
		if (dataRep == null) 
			return;
		
		dataRep.setLinks(DirectoryController.createDataRepLinks(dataType, dataRep));
	}

	// Returns a run rep filled with the service's defaults, with only a self link and caching
	// disabled.
	@ApiOperation(
			value = "Get run default values", 
			notes = "Returns a run with default values populated (fields populated: numberNodes, numberThreads)", 
			httpMethod = "GET")
	@ApiResponse(
			code = 200, 
			message = "OK", 
			responseHeaders = @ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class)
	 )
	@RequestMapping(value = "/runInstancesBase/defaultValues", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/vnd.sas.risk.modimp.run+json", "application/json" })
	@ResponseBody
	public ResponseEntity<RunInstanceRep> getDefaultValues() {
		RunInstanceRep defaultValuesRep = this.runInstanceService.getRunInstanceDefaultValues();
		
		Link selfLink = new Link(HttpMethod.GET.name(), "self", RestUtils.getRestPath("/runInstancesBase/defaultValues"));
		selfLink.setType("application/vnd.sas.risk.modimp.run");
		ArrayList<Link> links = new ArrayList<Link>();
		links.add(selfLink);
		defaultValuesRep.setLinks(links);
		
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<RunInstanceRep>(defaultValuesRep, httpHeaders, HttpStatus.OK);
	}
	
	// Returns the service's map of default advanced option names to values for the run in the
	// body. RunInstanceServiceImpl.populateDatasetsFromNewFields runs on the body before the
	// service sees it.
	@ApiOperation(
			value = "Generate advanced options defaults", 
			notes = "Populates the advanced options with defaults for the given run and returns the run")
	@ApiResponses(value = { 
			@ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 400, message = "Invalid values in the run", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/runInstancesBase/advancedOptionsBase/defaultValues", method = RequestMethod.POST, produces = "application/json")
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public ResponseEntity<Map<String, String>> getDefaultExecutionOptions(@ApiParam(value = "The run to populate default advance options in. "
																			+ "Relevant fields: type, datasets.portfolio, datasets.mitigation, datasets.counterparty", required=true) @RequestBody RunInstanceRep runInstance) {
		RunInstanceServiceImpl.populateDatasetsFromNewFields(runInstance);
																		
		Map<String, String> defaultOptions = this.runInstanceService.getDefaultAdvancedOptions(runInstance);
		return new ResponseEntity<Map<String, String>>(defaultOptions, HttpStatus.OK);

	}
	
	// Builds the MSA input from the request rep after the same populateDatasetsFromNewFields step,
	// and returns it without links.
	@ApiOperation(
			value = "Generate MSA configuration input", 
			notes = "Creates and returns MSA configuration input for given request")
	@ApiResponses(value = { 
			@ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 400, message = "Invalid values in the request", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/runInstancesBase/msaInput", method = RequestMethod.POST, produces = {"application/vnd.sas.risk.modimp.msa.input+json", "application/json"})
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public ResponseEntity<MSAInputRep> createMsaInput(@ApiParam(value = "The parameters for the MSA input. Required fields: datasets.portfolio, datasets.economic.", required=true) @RequestBody RunInstanceRep msaInputRequest)
	{
		RunInstanceServiceImpl.populateDatasetsFromNewFields(msaInputRequest);
		MSAInputRep msaInput = this.runInstanceService.getMsaInput(msaInputRequest);
		return new ResponseEntity<MSAInputRep>(msaInput, HttpStatus.OK);
	}
	
	// Rejects null ids, converts the ids to sks, and returns the risk data objects the map service
	// groups for those maps as an unpaged collection without links.
	@ApiOperation(
			value = "List risk data objects for model group maps", 
			notes = "Returns all risk data objects for given model group map ids. Objects with the same name will be collapsed together.")
	@ApiResponses(value = { 
			@ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 404, message = "Model group map ID not found", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/runInstancesBase/riskDataMaps", method = RequestMethod.POST, consumes = "application/json", produces = { "application/vnd.sas.collection+json", "application/json"})
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public ResponseEntity<ResourceCollection<RiskDataGroupedRep>> getModelGroupRiskDataMaps(@ApiParam(value = "The ids for the model group maps", required=true) @RequestBody List<String> modelGroupMapIds)
	{
		IdUtils.assertNoNullIds(modelGroupMapIds);
		List<Integer> sks = IdUtils.idsToSks(modelGroupMapIds);
		List<RiskDataGroupedRep> riskDataMaps = this.modelGroupMapService.getRiskDataObjectsForMaps(sks);
		ResourceCollection<RiskDataGroupedRep> collection = new ResourceCollection<RiskDataGroupedRep>(riskDataMaps, 0L, -1, (long) riskDataMaps.size(), null, ResourceCollection.accepts("application/vnd.sas.risk.modimp.risk.data.grouped+json", "application/json"), RISK_DATA_MAPS_COLLECTION_NAME);

		return new ResponseEntity<ResourceCollection<RiskDataGroupedRep>>(collection, HttpStatus.OK);
	}

	// Same id checks as the risk data endpoint, but asks the map service for output variables; the
	// true flag is passed through as given.
	@ApiOperation(
			value = "List output variables model group maps", 
			notes = "Returns all output variables for given model group map ids. Objects with the same name will be collapsed together.")
	@ApiResponses(value = { 
			@ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 404, message = "Model group map ID not found", response = com.ralnoro.commons.rest.util.Error.class),
			@ApiResponse(code = 409, message = "Output variables with same name have conflicting types", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/runInstancesBase/outputVariables", method = RequestMethod.POST, consumes = "application/json", produces = { "application/vnd.sas.collection+json", "application/json"})
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public ResponseEntity<ResourceCollection<OutputVariableRep>> getOutputVariables(@ApiParam(value = "The ids for the model group maps", required=true) @RequestBody List<String> modelGroupMapIds)
	{
		IdUtils.assertNoNullIds(modelGroupMapIds);
		List<Integer> sks = IdUtils.idsToSks(modelGroupMapIds);
		List<OutputVariableRep> outVars = this.modelGroupMapService.getOutputVariables(sks, true);
		ResourceCollection<OutputVariableRep> collection = new ResourceCollection<OutputVariableRep>(outVars, 0L, -1, (long) outVars.size(), null, ResourceCollection.accepts("application/vnd.sas.risk.modimp.output.variable", "application/json"), OUTPUT_VARS_COLLECTION_NAME);

		return new ResponseEntity<ResourceCollection<OutputVariableRep>>(collection, HttpStatus.OK);
	}
	
	// The map service returns each cash flow leg with the model groups that use it. Only the legs,
	// the map's keys, are returned, in the map's key iteration order, and the model groups are
	// dropped.
	@ApiOperation(
			value = "List cash flow legs for model group maps", 
			notes = "Returns all cash flow legs for given model group maps. Objects with the same name will be collapsed together.")
	@ApiResponses(value = { 
			@ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 404, message = "Model group map ID not found", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/runInstancesBase/cashFlowLegs", method = RequestMethod.POST, consumes = "application/json", produces = { "application/vnd.sas.collection+json", "application/json"})
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public ResponseEntity<ResourceCollection<CashFlowLegRep>> getModelGroupCashFlowLegs(@ApiParam(value = "The id for the model group maps", required=true) @RequestBody List<String> modelGroupMapIds)
	{
		List<Integer> sks = IdUtils.idsToSks(modelGroupMapIds);
		Map<CashFlowLegRep, List<ModelGroupRep>> cashFlowLegMap = this.modelGroupMapService.getCashFlowLegsForMaps(sks);
		ArrayList<CashFlowLegRep> cashFlowLegReps = new ArrayList<CashFlowLegRep>(cashFlowLegMap.keySet());
		ResourceCollection<CashFlowLegRep> collection = new ResourceCollection<CashFlowLegRep>(cashFlowLegReps, 0L, -1, (long) cashFlowLegReps.size(), null, ResourceCollection.accepts("application/vnd.sas.risk.modimp.cash.flow.leg+json", "application/json"), CASH_FLOW_LEGS_COLLECTION_NAME);

		return new ResponseEntity<ResourceCollection<CashFlowLegRep>>(collection, HttpStatus.OK);
	}

	// Streams one result file. The {resultName:.+} pattern keeps dots in the path variable, so
	// names such as "x.pdf" reach the method whole.
	@ApiOperation(
			value = "Get run result", 
			notes = "Returns run results file", 
			httpMethod = "GET")
	@ApiResponses(value = { 
			@ApiResponse(code = 200, message = "OK", responseHeaders = { @ResponseHeader(name = "Content-Disposition", description = "attachment"), 
																		 @ResponseHeader(name = "ETag", description = "ETag for the file") }),
			@ApiResponse(code = 404, message = "Run ID or result name not found", response = com.ralnoro.commons.rest.util.Error.class), 
			@ApiResponse(code = 400, message = "Result type is invalid", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/runInstances/{runInstanceId}/results/{resultName:.+}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json", DEFAULT_MEDIA_TYPE, "text/plain", "application/pdf", "text/vnd.sas.source.sas"})
	public void getRunResultFile(@ApiParam(value = "ID of the run to get results for", required = true) @PathVariable("runInstanceId") String runInstanceId, 
			@ApiParam(value = "Result name", required = true) @PathVariable("resultName") String resultName,
			HttpServletRequest request, HttpServletResponse response) {
		int runInstanceSk = IdUtils.idToSk(runInstanceId);
		String mediaTypeString;
		
		try {
			// When resultName is a RunResultType constant such as "summaryTable", the media type
			// and file path come from that type. Any other name makes valueOf throw
			// IllegalArgumentException, and the catch below treats it as a file name.
			RunResultType resultType = RunResultType.valueOf(resultName);
			mediaTypeString = resultType.getMediaTypeString();
			resultName = RunDirectoryStructure.getResultFilePath(resultType);
		} catch (IllegalArgumentException e) {
			// resultName doesn't identify the result. Check if it's the file name
			mediaTypeString = RestUtils.guessMediaType(resultName); 
			// The name is URL-decoded before the parent-segment check, so an encoded ".." is
			// caught after decoding. createResultLink encodes names with encodePathUrl when it
			// builds result links.
			resultName = RestUtils.decodePathUrl(resultName);
			// Any ".." segment in the decoded path is rejected as an invalid result type. For
			// example "tables/../x.pdf" fails, while "tables/x..pdf" passes.
			if (resultName != null && hasParentSegment(resultName)) {
				throw new MimBadRequestException(MimErrorType.INVALID_RESULT_TYPE, "");
			}
		} catch (NullPointerException e) {
			// A NullPointerException raised while resolving the type or its path is reported to
			// the client as an invalid result type, not as a server error.
			throw new MimBadRequestException(MimErrorType.INVALID_RESULT_TYPE, "");
		}

		// The service resolves the name within the run's results.
		// RunDirectoryStructure.getFileName supplies the download file name, and
		// RestUtils.streamFile writes the file into the servlet response.
		FilerefServiceInterface resultsFile = this.runInstanceService.getRunResultsFile(runInstanceSk, resultName);
		RestUtils.streamFile(resultsFile, RunDirectoryStructure.getFileName(resultName), request, response, mediaTypeString);
	}

	// Splits on both forward and back slashes and trims each segment. For example "a\\..\\b"
	// yields "a", "..", "b" and returns true, while "a..b/c" has no segment equal to ".." and
	// returns false.
	private static boolean hasParentSegment(String path) {
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				return true;
			}
		}
		return false;
	}
	
	// Refreshes results for each id in order. An exception thrown for one id stops the loop, so
	// earlier runs stay refreshed and later ones are not touched.
	@ApiOperation(
			value = "Reload run results", 
			notes = "Reloads run results from the filesystem")
	@ApiResponses(value = { 
			@ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 404, message = "Run ID not found", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/runInstancesBase/resultsBase/reloads", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.OK)
	public void reloadResults(@ApiParam(value = "Run instance IDs to reload results for", required = true) @RequestBody List<String> runInstanceIds) {
		IdUtils.assertNoNullIds(runInstanceIds);
		List<Integer> sks = IdUtils.idsToSks(runInstanceIds);
		
		for (Integer runInstanceId : sks) {
			this.runInstanceService.refreshRunInstanceResults(runInstanceId);
		}
	}
	
	// Returns a run built for the given modeling system, decorated with DETAILS links, map links
	// and program links. Unlike getRunInstanceById, it does not rebuild datasets, set result links
	// or add an ETag.
	@ApiOperation(
			value = "Get run for modeling system", 
			notes = "Returns the run for given modeling system")
	@ApiResponses(value = { 
			@ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 404, message = "Modeling system ID not found", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/runInstancesBase/defaultValues", method = RequestMethod.POST, consumes = {"application/vnd.sas.risk.modimp.modeling.system+json", "application/json"}, produces = {"application/vnd.sas.risk.modimp.run+json", "application/json"})
	@ResponseBody
	public ResponseEntity<RunInstanceRep> getRunInstanceForModelingSystem(@ApiParam(value = "Modeling system to return run for "
			+ "(either id field or name and entityVersion fields have to be specified)") @RequestBody ModelingSystemRep modelingSystem) {
		RunInstanceRep runInstance = this.runInstanceService.getRunInstanceForModelingSystem(modelingSystem);
		List<Link> links = getRunInstanceLinks(runInstance, LinkScope.DETAILS);
		runInstance.setLinks(links);

		updateModelGroupMapLinks(runInstance.getModelGroupMap());
		updateModelGroupMapLinks(runInstance.getScoringModelGroupMap());
		updateMitigationMapLinks(runInstance.getMitigationMap());
		updateProgramLinks(runInstance.getPreExecutionProgram());
		updateProgramLinks(runInstance.getPostExecutionProgram());
		Collection<MipProgramRep> ppms = runInstance.getPostProcessMethods();
		updateMethodLinks(ppms);
		Collection<MipProgramRep> computedMethods = runInstance.getComputedMethods();
		updateMethodLinks(computedMethods);
		
		HttpHeaders httpHeaders = new HttpHeaders();
		return new ResponseEntity<RunInstanceRep>(runInstance, httpHeaders, HttpStatus.OK);
	}
	
	// Returns the function sets the service finds for the maps and methods named in the body. Each
	// set is linked by DirectoryController, and the collection is sent with caching disabled.
	@ApiOperation(
			value = "Get function sets in a run", 
			notes = "Returns the funciton sets used in a run")
	@ApiResponses(value = { 
			@ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 404, message = "ID not found", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/runInstancesBase/functionSets", method = RequestMethod.POST, consumes = {"application/vnd.sas.risk.modimp.modeling.system+json", "application/json"}, produces = {"application/vnd.sas.collection+json", "application/json"})
	@ResponseBody
	public ResponseEntity<ResourceCollection<FunctionSetRep>> getFunctionSetsForRun(
			@ApiParam(value="Run instance rep (evaluation and scoring model group map, mitigation map, PostProcess and computed methods fields should be specified)", required=true) @RequestBody RunInstanceRep runInstanceRep) {
		List<FunctionSetRep> functionSets = this.runInstanceService.getFunctionSetsForTheRun(runInstanceRep);
		for (FunctionSetRep functionSetRep : functionSets) {
			DirectoryController.populateFunctionSetLinks(functionSetRep);
		}	
		ResourceCollection<FunctionSetRep> functionSetCollection = new ResourceCollection<FunctionSetRep>(functionSets, 0L, -1, (long) functionSets.size(), null, FUNCTION_SETS_MEDIA_TYPES, FUNCTION_SETS_COLLECTION_NAME);
		String instancesUrl = RestUtils.getRestPath("/runInstances/runInstancesBase/defaultValues");
		LinkUtils.createSelfLink(functionSetCollection, instancesUrl, "application/vnd.sas.risk.modimp.function.set");
		Link selfLink = new Link(HttpMethod.POST.name(), "self", instancesUrl);
		selfLink.setType("application/vnd.sas.collection");
		selfLink.setItemType("application/vnd.sas.risk.modimp.function.set");
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<ResourceCollection<FunctionSetRep>>(functionSetCollection, httpHeaders, HttpStatus.OK);
	}
	
	// Returns the entities that reference the selected runs, with a single POST link under the
	// "references" relation pointing back at this endpoint.
	@ApiOperation(
			value = "Get run instance references", 
			notes = "Returns all objects which reference given run instances", 
			httpMethod = "POST")
	@ApiResponses(value = { 
			@ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for the references", response = String.class)),
			@ApiResponse(code = 404, message = "Run ID not found", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/runInstancesBase/references", method = { RequestMethod.POST }, produces = { "application/vnd.sas.risk.modimp.system.references+json", "application/json" })
	@ResponseBody
	public ResponseEntity<SystemReferencesRep> getRunReferences(@ApiParam(value = "References request") @RequestBody ResourceSelection resourceSelection)  {
		List<Integer> ids = ResourceSelectionHelper.getIds(resourceSelection);

		SystemReferencesRep references = this.runInstanceService.getReferencingEntities(ids);

		ArrayList<Link> links = new ArrayList<Link>();

		Link selfLink = new Link(HttpMethod.POST.name(), "references", RestUtils.getRestPath("/runInstancesBase/references"));
		selfLink.setType("application/vnd.sas.risk.modimp.system.references");
		links.add(selfLink);
		references.setLinks(links);

		HttpHeaders httpHeaders = new HttpHeaders();

		return new ResponseEntity<SystemReferencesRep>(references, httpHeaders, HttpStatus.OK);
	}
	
	// Passes the selected run ids and the results type to the modeling system service. resultsType
	// defaults to "backtestMetricsTable" when absent.
	@ApiOperation(
			value = "Send run results data to MRM", 
			notes = "Sends specified run results data to MRM", 
			httpMethod = "POST")
	@ApiResponses(value = { 
			@ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for the references", response = String.class)),
			@ApiResponse(code = 404, message = "Run ID not found", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/runInstances/modelRiskBase/sendResults", method = { RequestMethod.POST }, consumes = { "application/vnd.sas.selection+json", "application/json" })
	@ResponseBody
	public void sendResultsDataToMrm(
			@ApiParam(value = "Send results request") @RequestBody ResourceSelection resourceSelection,
			@ApiParam(value = "Type of results to send") @RequestParam(value = "resultsType", defaultValue = "backtestMetricsTable", required = false) String resultType
			)  {

		List<Integer> ids = ResourceSelectionHelper.getIds(resourceSelection);
		mrmModelingSystemService.sendResultsData(ids, resultType);
		return;
	}
	
	// Prefers the results time over the creation time. For example, a run created at 10:00 whose
	// results were written at 10:05 yields 10:05, while one with no results yet yields 10:00.
	private static Timestamp getRunLastModTimestamp(RunInstanceRep createdRunInstance) {
		Timestamp timestamp = createdRunInstance.getResultsDateTime() != null ? createdRunInstance.getResultsDateTime() : createdRunInstance.getCreatedDateTime();
		return timestamp;
	}

	// Replaces the links of an embedded model group map with EMBEDDED-scope links from
	// ModelGroupMapController; a null map, as on runs without one, is skipped.
	private static void updateModelGroupMapLinks(ModelGroupMapRep mgMapping) {
		if (mgMapping != null) {
			List<Link> links = ModelGroupMapController.getModelGroupMapLinks(mgMapping, LinkScope.EMBEDDED);
			mgMapping.setLinks(links);
		}
	}
	
	// Same pattern for the mitigation map, using MitigationMapController and EMBEDDED scope.
	private static void updateMitigationMapLinks(MitigationMapRep mitigationMap) {
		if(mitigationMap != null) {
			List<Link> links = MitigationMapController.getMapLinks(mitigationMap, LinkScope.EMBEDDED);
			mitigationMap.setLinks(links);
		}
	}
	
	// Same pattern for a pre- or post-execution program, delegating to MipProgramController with
	// EMBEDDED scope.
	private static void updateProgramLinks(MipProgramRep program) {
		if (program != null) {
			MipProgramController.populateProgramLinks(program, LinkScope.EMBEDDED);
		}
		
	}
	
	// Minimal link set for the cube-root listing. The self link is always present, and the delete
	// link points at the run URL, so following it deletes the whole run.
	private static List<Link> getRunInstanceCubeRepLinks(RunInstanceRep runInstanceCubeRep) {
		ArrayList<Link> links = new ArrayList<Link>();
		String runInstanceUrl = RestUtils.getRestPath("/runInstances", String.valueOf(runInstanceCubeRep.getSk()));
		Link selfLink = new Link(HttpMethod.GET.name(), "self", runInstanceUrl);
		selfLink.setType("application/vnd.sas.risk.modimp.run");
		links.add(selfLink);
		
		// add the delete link if the user is admin or the owner
		if (SecurityUtils.canModify(runInstanceCubeRep)) {
			Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", runInstanceUrl);
			links.add(deleteLink);
		}		
		
		return links;
	}
	
	// Builds the GET self link to "/runInstances/{sk}" shared by the full run link set.
	private static Link createSelfLink(RunInstanceRep runInstance) {
		String runInstanceUrl = RestUtils.getRestPath("/runInstances", String.valueOf(runInstance.getSk()));
		Link selfLink = new Link(HttpMethod.GET.name(), "self", runInstanceUrl);
		selfLink.setType("application/vnd.sas.risk.modimp.run");
		return selfLink;
	}

	// Builds the full link set for a run: self, then transition-rate links when the run has a
	// transbalance summary result, then action links for callers who may modify the run outside
	// EMBEDDED scope. For example, a running run in DETAILS scope gets self and cancel, plus
	// delete, deleteCube and resubmit only if canBeDeleted() is true.
	static List<Link> getRunInstanceLinks(RunInstanceRep runInstance, LinkScope linkScope)
	{
		ArrayList<Link> links = new ArrayList<Link>();

		links.add(createSelfLink(runInstance));
		links.addAll(getRunTransitionRateLinks(runInstance));
		// EMBEDDED scope or a user who cannot modify the run stops at the read-only links,
		// whatever the execution status.
		if (linkScope != LinkScope.EMBEDDED && SecurityUtils.canModify(runInstance)) { 
			String runInstanceUrl = RestUtils.getRestPath("/runInstances", String.valueOf(runInstance.getSk()));

			ExecutionStatus currentStatus = runInstance.getCurrentExecutionStatus();
    		// Cancel is offered for initialized, submitted, queued and running states, and its URL
    		// is the DELETE tasks endpoint handled by abortRunInstance.
    		if (currentStatus == ExecutionStatus.initialized ||
    				 currentStatus == ExecutionStatus.submitted ||
    				 currentStatus == ExecutionStatus.queued ||
    				 currentStatus == ExecutionStatus.running
    			) {
    			String abortUrl = RestUtils.getRestPath("/runInstances", runInstance.getSk(), "/tasks");
    			Link abortLink = new Link(HttpMethod.DELETE.name(), "cancel", abortUrl);
    			abortLink.setType("application/vnd.sas.risk.modimp.run");
    			links.add(abortLink);
    		}
			

			// A canceled run gets the delete links even when canBeDeleted() is false.
			if (runInstance.canBeDeleted() || currentStatus == ExecutionStatus.canceled) {
    			// Add delete and resubmit links.
				Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", runInstanceUrl);
				links.add(deleteLink);
				Link deleteCubeLink = new Link(HttpMethod.DELETE.name(), "deleteCube", runInstanceUrl + "/cube");
				links.add(deleteCubeLink);
				
				// Resubmit is a POST to the collection URL, the same endpoint createRunInstance
				// handles, so the client resubmits by sending the run body again.
				Link resubmitLink = new Link(HttpMethod.POST.name(), "resubmit", RestUtils.getRestPath("/runInstances"));
				resubmitLink.setType("application/vnd.sas.risk.modimp.run");
				links.add(resubmitLink);
			}

		}
			
			return links;
	}
	
	// Package-visible helper that computes the run's links for the given scope and stores them on
	// the rep.
	static void updateRunLinks(RunInstanceRep runInstance, LinkScope linkScope) {
		List<Link> links = getRunInstanceLinks(runInstance, linkScope);
		runInstance.setLinks(links);
	}

	// Link set for a state rep: a self link to "/runInstances/{sk}/state" and, for callers who may
	// modify the run while it is initialized, submitted, queued or running, a cancel link to the
	// tasks endpoint. No delete links are offered here.
	private static List<Link> getRunInstanceStateLinks(RunInstanceStateRep runInstanceStatus)
	{
		ArrayList<Link> links = new ArrayList<Link>();
		String runInstanceUrl = RestUtils.getRestPath("/runInstances", Integer.valueOf(runInstanceStatus.getSk()), "/state");

		Link selfLink = new Link(HttpMethod.GET.name(), "self", runInstanceUrl);
		selfLink.setType("application/vnd.sas.risk.modimp.run.state");
		links.add(selfLink);
		if (SecurityUtils.canModify(runInstanceStatus)) {
	        ExecutionStatus currentStatus = runInstanceStatus.getCurrentExecutionStatus();
	        if (currentStatus == ExecutionStatus.initialized ||
	             currentStatus == ExecutionStatus.submitted ||
	             currentStatus == ExecutionStatus.queued ||
	             currentStatus == ExecutionStatus.running
	            ) {
	            // Add a cancel link.
	
	            String abortUrl = RestUtils.getRestPath("/runInstances", Integer.valueOf(runInstanceStatus.getSk()), "/tasks");
	            Link abortLink = new Link(HttpMethod.DELETE.name(), "cancel", abortUrl);
				abortLink.setType("application/vnd.sas.risk.modimp.run");
	            links.add(abortLink);
	        }
		}
		return links;
	}
	
	// Returns no links unless the results contain a transbalanceSummaryTable entry. With that
	// entry, a runScenarios run gets four links (matrices, scenarios, rates, comparison), and any
	// other run type gets the first three.
	private static List<Link> getRunTransitionRateLinks(RunInstanceRep runInstance)
	{
		ArrayList<Link> links = new ArrayList<Link>();
		// getResults() is iterated here, so the run's results must be non-null for any run passed
		// to getRunInstanceLinks.
		if (findResult(RunResultType.transbalanceSummaryTable, runInstance.getResults()) == null) {
			return links;
		}

		String runInstanceUrl = RestUtils.getRestPath("/runInstances", String.valueOf(runInstance.getSk()));
		Link tmLink = new Link(HttpMethod.GET.name(), "transitionMatrices", runInstanceUrl + "/transitionMatrices");
		tmLink.setType("application/json");
		links.add(tmLink);

		Link transitionScenariosLink = new Link(HttpMethod.GET.name(), "transbalanceScenarios", runInstanceUrl + "/transitionScenarios");
		transitionScenariosLink.setType("application/json");
		links.add(transitionScenariosLink);

		Link transitionRatesLink = new Link(HttpMethod.GET.name(), "transitionRates", runInstanceUrl + "/transitionRates");
		transitionRatesLink.setType("application/vnd.sas.collection");
		transitionRatesLink.setItemType("application/vnd.sas.risk.modimp.model.transition.matrix.element");
		links.add(transitionRatesLink);		

		if (runInstance.getType() == RunInstanceType.runScenarios) {
			Link transitionRatesComparisonLink = new Link(HttpMethod.GET.name(), "transitionRatesComparison", runInstanceUrl + "/transitionRatesComparison");
			transitionRatesComparisonLink.setType("application/vnd.sas.collection");
			transitionRatesComparisonLink.setItemType("application/vnd.sas.risk.modimp.model.transition.matrix.comparison.element");
			links.add(transitionRatesComparisonLink);
		}
		return links;
	}
	
	// Linear scan that returns the first result of the given type, or null when none matches.
	private static RunInstanceResultRep findResult(RunResultType type, Collection<RunInstanceResultRep> results) {
		for (RunInstanceResultRep runInstanceResultRep : results) {
				if (runInstanceResultRep.getType() == type) {
					return runInstanceResultRep;
				}
		}
		
		return null;
	}

	// Replaces the run's results with a labelled, linked and sorted list whose links point under
	// "/runInstances/{sk}/results".
	private static void setResultLinks(RunInstanceRep runInstanceRep) {
		Collection<RunInstanceResultRep> origResults = runInstanceRep.getResults();
		RunInstanceType runInstanceType = runInstanceRep.getType();
		String basePath = RestUtils.getRestPath("/runInstances", runInstanceRep.getSk(), "/results");
		List<RunInstanceResultRep> results = getResultsWithLinks(origResults, runInstanceType, basePath);
		runInstanceRep.setResults(results);
	}

	// Copies the results into a new list. The elements themselves are shared, so labels and links
	// set here also appear on the entries of origResults. Every result gets a label, every result
	// except riskCube gets a single self link, and the list is then ordered by type name ignoring
	// case.
	public static List<RunInstanceResultRep> getResultsWithLinks(Collection<RunInstanceResultRep> origResults,
			RunInstanceType runInstanceType, String basePath)
	{
		List<RunInstanceResultRep> results = new ArrayList<RunInstanceResultRep>(origResults);
		for (RunInstanceResultRep result : results) {
			result.setLabel(getResultTypeTitle(result, runInstanceType));
			// riskCube results get a label but no download link, and any links they already carry
			// are left as they are.
			if (result.getType() != RunResultType.riskCube) {
				ArrayList<Link> links = new ArrayList<Link>();
				links.add(createResultLink(basePath, result, runInstanceType));
				result.setLinks(links);
			}
		}

		// Collections.sort is stable, so results that compare equal keep their input order.
		Collections.sort(results, new Comparator<RunInstanceResultRep>() {
			
			@Override
			public int compare(RunInstanceResultRep obj1, RunInstanceResultRep obj2) {
				// Type names are compared in upper case, so "b" sorts after "A". If either type
				// name is null the pair compares equal.
				if (obj1.getTypeName() != null && obj2.getTypeName() != null) {
					return obj1.getTypeName().toUpperCase().compareTo(obj2.getTypeName().toUpperCase());
				}
				return 0; 
			}
		});
		return results;
	}

	// The link URL is the base path plus the encoded result name. The media type comes from the
	// result type, the item type is the enum constant name, and the title is the same text used as
	// the label.
	private static Link createResultLink(String basePath, RunInstanceResultRep result, RunInstanceType runInstanceType) {
		RunResultType resultType = result.getType();
		String resultUrl = RestUtils.getRestPath(basePath, RestUtils.encodePathUrl(result.getResultName()));
		Link resultLink = new Link(HttpMethod.GET.name(), "self", resultUrl);
		resultLink.setType(resultType.getMediaTypeString());
		resultLink.setItemType(resultType.name());
		String title = getResultTypeTitle(result, runInstanceType);
		resultLink.setTitle(title);
		return resultLink;
	}

	// File-like results (otherSasTable, otherPdfFile, riskCube) are titled from their file name.
	// summaryTable uses the econSimSummaryTable message for runEconSimulation runs and its own
	// message otherwise. Every other type uses its own message from Messages.getDbString.
	public static String getResultTypeTitle(RunInstanceResultRep result, RunInstanceType runInstanceType) {
		RunResultType resultType = result.getType();
		switch (resultType) {
		case otherSasTable:
		case otherPdfFile:
		case riskCube:
			return getFileTitle(result);
		case summaryTable:
			if (runInstanceType == RunInstanceType.runScenarios)
				return Messages.getDbString(resultType);
			if (runInstanceType == RunInstanceType.runEconSimulation)
				return Messages.getDbString(RunResultType.econSimSummaryTable);
			// Run types other than the two checked above fall out of the switch here and reach the
			// same default lookup as a runScenarios summary table.
			break;
		default:
			break;
		}

		return Messages.getDbString(resultType);
	}

	// Takes the text after the last "/" and strips a trailing ".sas7bdat" or ".rskcdesc". For
	// example "out/tables/loss.sas7bdat" gives "loss", "x.pdf" stays "x.pdf", and "dir/" gives
	// "dir" because split drops trailing empty strings.
	private static String getFileTitle(RunInstanceResultRep result) {
		String[] fileNameElements = result.getResultName().split("/");
		String name = fileNameElements[fileNameElements.length - 1];
		if (name.endsWith(".sas7bdat")) {
			int extIdx = name.lastIndexOf(".sas7bdat");
			name = name.substring(0, extIdx);
		}
		else if (name.endsWith(".rskcdesc")) {
			int extIdx = name.lastIndexOf(".rskcdesc");
			name = name.substring(0, extIdx);
		} 
		return name;
	}
}
