/*
 * Serves the REST endpoints for modeling systems as a Spring MVC controller: listing, fetching and
 * deleting loaded systems, exporting (publishing) a system from a run, loading one from an import
 * file, previewing and comparing load candidates, streaming export and import logs, and returning
 * function sets. Most handlers turn the string path ID into an integer key with IdUtils, delegate
 * to ModelingSystemService, ModelingSystemExportImportService, SystemCleanupService or
 * DirectoryService, then attach hypermedia links through the private static helpers before
 * returning a ResponseEntity with Cache-Control, ETag or Location headers. The static initializer
 * registers this controller's entry points with RootController once, when the class loads. Import
 * and preview both validate the name and resolve the file before reading it through the file-based
 * import data provider.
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
import com.ralnoro.risk.common.rest.utils.CacheControlUtils;
import com.ralnoro.risk.common.rest.utils.IdUtils;
import com.ralnoro.risk.modimp.rest.LinkScope;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.directory.reps.FunctionSetRep;
import com.ralnoro.risk.modimp.services.exportimport.common.BaseExportImportServiceImpl;
import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ExportResponseRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportRequestRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportResponseRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemExportImportService;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemService;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.CompareRequestRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemEntitiesRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.PublishModelingSystemResponseRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.PublishRequestRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.SystemImportResponseRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.system.SystemCleanupService;
import com.ralnoro.risk.modimp.services.system.SystemReferencesRep;
import com.ralnoro.risk.modimp.util.Messages;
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
import java.util.List;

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
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * This class implements REST endpoints for the modeling system resource.
 */
@Api(description = "Modeling system services", tags = "Modeling System")
@Controller
@RequestMapping
public class ModelingSystemController {
	/** The logger */
	private static final Log logger = LogFactory.getLog(ModelingSystemController.class);

	/**
	 * Name given to the ResourceCollection built by getModelingSystems.
	 */
	private static final String MODELING_SYSTEM_COLLECTION_NAME = "modelingSystems";
	/**
	 * Accepted media types for the modeling system collection, formatted by
	 * ResourceCollection.accepts from the vendor type and plain JSON, and passed into the
	 * collection built by getModelingSystems.
	 */
	private static final String MODELING_SYSTEM_MEDIA_TYPES = ResourceCollection
	        .accepts(new String[] { "application/vnd.sas.risk.modimp.modeling.system+json", "application/json" });
	/**
	 * Name given to the collection of comparison results returned by compareModelingSystems.
	 */
	private static final String MODELING_SYSTEM_COMPARISON_COLLECTION_NAME = "modelingSystemComparisons";
	private static final String EXPORT_MODELING_SYSTEM = "exportModelingSystem";
	private static final String IMPORT_MODELING_SYSTEM = "importModelingSystem";
	/**
	 * Name given to the collection of load candidates returned by getImportDataFiles.
	 */
	private static final String IMPORT_CANDIDATES_COLLECTION_NAME = "modelingSystemImportCandidates";
	private static final String REFERENCES_NAME = "modelingSystemReferences";

	/** The modeling system service */
	@Autowired
	private ModelingSystemService modelingSystemService;

	/** The modeling system export service */
	@Autowired
	private ModelingSystemExportImportService modelingSystemExportImportService;

	/**
	 * Used only by getFunctionSet, to look up a function set by name within a given modeling
	 * system.
	 */
	@Autowired
	private DirectoryService directoryService;

	/**
	 * Serves both the references lookup and the recursive delete, which can also remove associated
	 * entities and runs.
	 */
	@Autowired
	private SystemCleanupService cleanupService;

	static {
		// Runs once at class load and gives RootController the method, relation name, path and
		// media types of each entry point this controller serves; the paths match the request
		// mappings below.
		RootController.addCollectionLink(HttpMethod.GET, "modelingSystems", "/modelingSystems",
		        "application/vnd.sas.risk.modimp.modeling.system+json");
		RootController.addCollectionLink(HttpMethod.GET, "modelingSystemImportCandidates",
		        "/modelingSystemsBase/importsBase/candidates", "application/vnd.sas.risk.modimp.modeling.system.summary+json");
		RootController.addLink(HttpMethod.GET, "modelingSystemReferences", "/modelingSystems/{modelingSystemId}/references",
		        "application/vnd.sas.risk.modimp.system.references+json");
		RootController.addLink(HttpMethod.POST, "exportModelingSystem", "/modelingSystemsBase/exports",
		        "application/vnd.sas.risk.modimp.modeling.system.export.request+json",
		        "application/vnd.sas.risk.modimp.modelingsystem.export.import.response+json");
		// The comparison link takes a request type, the collection type and the item type, because
		// the comparison endpoint returns a collection of comparison reps rather than a single
		// resource.
		RootController.addCustomPostLink(HttpMethod.POST, "compareModelingSystem", "/modelingSystemsBase/contentComparison",
		        "application/vnd.sas.risk.modimp.modeling.system.compare.request+json", "application/vnd.sas.collection",
		        "application/vnd.sas.risk.modimp.modeling.system.comparison+json");
		// The import link goes through addSecureLink, which also receives a one-element list of
		// names along with the request and response media types.
		RootController.addSecureLink(HttpMethod.POST, "importModelingSystem", "/modelingSystemsBase/imports",
		        "application/vnd.sas.risk.modimp.import.request+json",
		        "application/vnd.sas.risk.modimp.modeling.system.import.request+json",
		        Arrays.asList("ImportDataForModelImplementation"));
	}

	/**
	 * Returns every modeling system the service reports. Each gets LIST-scope links plus links on
	 * its embedded entities, and the whole list is wrapped in one collection. The response is sent
	 * with no-cache so clients re-fetch instead of reusing a stale list.
	 */
	@ApiOperation(value = "List modeling systems", notes = "Returns loaded or published modeling systems", httpMethod = "GET")
	@ApiResponses({ @ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class)) })
	@RequestMapping(value = "/modelingSystems", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
	        "application/vnd.sas.collection+json", "application/json" })
	@ResponseBody
	public ResponseEntity<ResourceCollection<ModelingSystemRep>> getModelingSystems(HttpServletRequest request) {
		// Links are set on these reps in place below, so the same objects are later wrapped in the
		// collection.
		List<ModelingSystemRep> modelingSystems = modelingSystemService.getModelingSystems();

		for (ModelingSystemRep modelingSystem : modelingSystems) {
			List<Link> links = getModelingSystemLinks(modelingSystem, LinkScope.LIST);
			modelingSystem.setLinks(links);
			// Runs after the system's own links are set; it decorates nested reps such as model
			// group maps and programs, which need their own links.
			setModelingSystemEntityLinks(modelingSystem);
		}

		// Start index 0, a limit of -1 and a total count equal to the list size; for example, 3
		// systems give a collection whose count is 3 and which holds all 3 items.
		ResourceCollection<ModelingSystemRep> collection = new ResourceCollection(modelingSystems, 0, -1,
		        modelingSystems.size(), null, MODELING_SYSTEM_MEDIA_TYPES, MODELING_SYSTEM_COLLECTION_NAME);

		String modelingSystemUrl = RestUtils.getRelativeRestPath("/modelingSystems");
		// The self link is built from the relative collection path combined with the incoming
		// request, so it reflects the URL the client called.
		String uri = RestUtils.getUrlWithParams(request, modelingSystemUrl);
		LinkUtils.addSelfLink(collection, uri, "application/vnd.sas.risk.modimp.modeling.system");
		// Adds a batch-delete link pointing under /modelingSystemsBase, where the deletions
		// endpoint of this controller is mapped.
		LinkUtils.addBatchDeleteLink(collection, RestUtils.getRestPath("/modelingSystemsBase"));

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");

		return new ResponseEntity<>(collection, httpHeaders, HttpStatus.OK);
	}

	/**
	 * Converts the ID to a key, asks the cleanup service which objects refer to the system and its
	 * entities, and adds a self link plus a POST link to the batch deletion endpoint, so a client
	 * can review references before deleting.
	 */
	@ApiOperation(value = "Get modeling system references for deletion", notes = "Returns all objects which reference modeling system and its entities", httpMethod = "GET")
	@ApiResponses({
	        @ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for the references", response = String.class)),
	        @ApiResponse(code = 404, message = "Modeling system ID not found", response = Error.class) })
	@RequestMapping(value = "/modelingSystems/{modelingSystemId}/references", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
	        "application/vnd.sas.risk.modimp.system.references+json", "application/json" })
	@ResponseBody
	public ResponseEntity<SystemReferencesRep> getModelingSystemReferences(
	        @ApiParam(value = "Modeling system ID", required = true) @PathVariable("modelingSystemId") String modelingSystemId) {
		// IdUtils.idToSk turns the string path ID into the integer key that every service call
		// here takes.
		int modelingSystemSk = IdUtils.idToSk(modelingSystemId);
		SystemReferencesRep references = cleanupService.getModelingSystemEntityReferences(modelingSystemSk);

		// add the links for this call
		ArrayList<Link> links = new ArrayList<Link>();
		Link selfLink = new Link(HttpMethod.GET.name(), "references",
		        RestUtils.getRestPath("/modelingSystems", modelingSystemSk, "/references"));
		links.add(selfLink);

		// The deleteReferences link carries the references media type as its type, telling the
		// client what to post to the deletions endpoint.
		Link refDeleteLink = new Link(HttpMethod.POST.name(), "deleteReferences",
		        RestUtils.getRestPath("/modelingSystemsBase/deletions"));
		refDeleteLink.setType("application/vnd.sas.risk.modimp.system.references");
		links.add(refDeleteLink);

		references.setLinks(links);

		HttpHeaders httpHeaders = new HttpHeaders();
		return new ResponseEntity<>(references, httpHeaders, HttpStatus.OK);
	}

	/**
	 * Fetches one full modeling system, adds DETAILS-scope links and embedded entity links, then
	 * sets an ETag built from the decorated rep.
	 */
	@ApiOperation(value = "Get modeling system", notes = "Returns loaded modeling system for given ID", httpMethod = "GET")
	@ApiResponses({ @ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for the modeling system", response = String.class)),
	        @ApiResponse(code = 404, message = "Modeling system ID not found", response = Error.class) })
	@RequestMapping(value = "/modelingSystems/{modelingSystemId}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
	        "application/vnd.sas.risk.modimp.modeling.system+json", "application/json" })
	@ResponseBody
	public ResponseEntity<ModelingSystemRep> getModelingSystem(
	        @ApiParam(value = "Modeling system ID", required = true) @PathVariable("modelingSystemId") String modelingSystemId) {
		int modelingSystemSk = IdUtils.idToSk(modelingSystemId);
		ModelingSystemRep modelingSystem = modelingSystemService.getModelingSystem(modelingSystemSk);

		// Links are attached before the ETag is built at the next header step, so the rep passed
		// to buildETag already carries its links.
		modelingSystem.setLinks(getModelingSystemLinks(modelingSystem, LinkScope.DETAILS));
		setModelingSystemEntityLinks(modelingSystem);

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setETag(RestUtils.buildETag(modelingSystem));

		return new ResponseEntity<>(modelingSystem, httpHeaders, HttpStatus.OK);
	}

	/**
	 * Returns 204 No Content. With recursive=false only the system itself is deleted, through the
	 * same list-based service call as the batch endpoint, and includeRuns is not consulted. With
	 * recursive=true the cleanup service removes the system and its entities, and includeRuns is
	 * passed on so runs can go too.
	 */
	@ApiOperation(value = "Delete modeling system", notes = "Deletes modeling system")
	@RequestMapping(value = "/modelingSystems/{modelingSystemId}", method = RequestMethod.DELETE)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteModelingSystem(
	        @ApiParam(value = "Modeling system ID", required = true) @PathVariable("modelingSystemId") String modelingSystemId,
	        @ApiParam("true = also delete entities associated with the modeling system") @RequestParam(value = "recursive", defaultValue = "false", required = false) boolean recursive,
	        @ApiParam("true = also delete runs associated with the modeling system") @RequestParam(value = "includeRuns", defaultValue = "false", required = false) boolean includeRuns,
	        HttpServletRequest request) {
		logger.info("deleteModelingSystem id=" + modelingSystemId);
		int modelingSystemSk = IdUtils.idToSk(modelingSystemId);
		if (recursive) {
			cleanupService.cleanModelingSystem(modelingSystemSk, includeRuns);
		} else {
			// The single key is wrapped in a one-element list because deleteModelingSystems works
			// on a list of keys.
			modelingSystemService.deleteModelingSystems(Arrays.asList(modelingSystemSk));
		}

	}

	/**
	 * Deletes every system named by a selection body and echoes the same IDs back in a selection
	 * response.
	 */
	@ApiOperation(value = "Delete modeling systems", notes = "Deletes modeling systems")
	@ApiResponses({ @ApiResponse(code = 400, message = "Invalid selection type", response = Error.class) })
	@RequestMapping(value = "/modelingSystemsBase/deletions", method = RequestMethod.POST, consumes = {
	        "application/vnd.sas.selection+json", "application/json" }, produces = { "application/json" })
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<ResourceSelectionResponse> deleteModelingSystems(
	        @ApiParam("Delete request") @RequestBody ResourceSelection resourceSelection) {
		// ResourceSelectionHelper extracts the integer IDs from the selection; the documented 400
		// answers an invalid selection type.
		List<Integer> ids = ResourceSelectionHelper.getIds(resourceSelection);
		logger.info("deleteModelingSystem ids=" + ids);
		// Checked before any deletion, so a selection holding a null ID fails without deleting
		// anything.
		IdUtils.assertNoNullIds(ids);

		modelingSystemService.deleteModelingSystems(ids);
		return new ResponseEntity<>(ResourceSelectionHelper.buildResponseSelection(ids), HttpStatus.OK);
	}

	/**
	 * Publishes a system from a source run: validates the request, normalises name, version and
	 * description, lets the service check them and choose the output file name, runs the export,
	 * and returns the log filename with a link to the export log. The status is 200 on every
	 * return.
	 */
	@ApiOperation(value = "Export (publish) modeling system", notes = "Exports (publishes) modeling system with given ID")
	@ApiResponses({ @ApiResponse(code = 200, message = "Modeling system published"),
	        @ApiResponse(code = 201, message = "Modeling system published and loaded"),
	        @ApiResponse(code = 400, message = "Invalid publish request", response = Error.class) })
	@RequestMapping(value = "/modelingSystemsBase/exports", method = RequestMethod.POST, consumes = {
	        "application/vnd.sas.risk.modimp.modeling.system.export.request+json", "application/json" }, produces = {
	                "application/vnd.sas.risk.modimp.modelingsystem.export.import.response+json", "application/json" })
	@ResponseBody
	public ResponseEntity<PublishModelingSystemResponseRep> exportModelingSystem(
	        @ApiParam(value = "Publish parameters", required = true) @RequestBody PublishRequestRep exportData,
	        @ApiParam("If true and output file exists it'll be overwritten") @RequestParam(value = "overwriteFile", defaultValue = "false", required = false) boolean overwriteFile,
	        HttpServletRequest request) {

		// Runs before any field is read, so the values taken below come from a request that has
		// already passed the service's export checks.
		modelingSystemExportImportService.validateExportSpec(exportData);

		// The run instance whose results are exported as the modeling system.
		int runInstanceId = exportData.getSourceRunInstanceId();
		String modelingSystemName = exportData.getSystemName();
		// Name, version and description are stripped of leading and trailing whitespace when
		// present; for example " Credit Sys  " becomes "Credit Sys", so the values checked below
		// do not differ only by padding.
		if (modelingSystemName != null) {
			modelingSystemName = StringUtils.strip(modelingSystemName);
		}
		String modelingSystemVersion = exportData.getSystemVersion();
		if (modelingSystemVersion != null) {
			modelingSystemVersion = StringUtils.strip(modelingSystemVersion);
		}
		String modelingSystemDescription = exportData.getSystemDescription();
		if (modelingSystemDescription != null) {
			modelingSystemDescription = StringUtils.strip(modelingSystemDescription);
		}
		// Post-execution program inclusion defaults to true when the request leaves the flag out;
		// only an explicit false turns it off.
		Boolean includePostExecProgram = true;
		if (exportData.getIncludePostExecProgram() != null) {
			includePostExecProgram = exportData.getIncludePostExecProgram();
		}

		// Validation gets the stripped values and returns the file name the export must use, which
		// is handed straight to exportModelingSystem.
		String exportFilenameToUse = modelingSystemExportImportService.validateExportModelingSystem(modelingSystemName,
		        modelingSystemVersion, modelingSystemDescription);

		// A transient rep that carries only the name, version and description into the export
		// call; it is not looked up or saved here.
		ModelingSystemRep modelingSystemRep = new ModelingSystemRep();
		modelingSystemRep.setName(modelingSystemName);
		modelingSystemRep.setEntityVersion(modelingSystemVersion);
		modelingSystemRep.setDescription(modelingSystemDescription);

		boolean copyToImportArea = exportData.getCopyToImportArea();
		// overwriteFile comes from the query string, not the body; when false and the output file
		// exists, the service decides how to react.
		ExportResponseRep statusRep = modelingSystemExportImportService.exportModelingSystem(runInstanceId, modelingSystemRep,
		        exportFilenameToUse, copyToImportArea, includePostExecProgram, overwriteFile);

		PublishModelingSystemResponseRep responseMap = new PublishModelingSystemResponseRep();
		responseMap.setLogFilename(statusRep.getLogFilename());
		List<Link> links = new ArrayList<Link>();
		// The log link points at /modelingSystemsBase/exportsBase/logs/{logName}, the path
		// getExportLog serves from the export directory.
		String exportFileRepUrl = RestUtils.getRestPath("/modelingSystemsBase/exportsBase/logs", statusRep.getLogName());
		Link logFileLink = createExportImportLogfileLink(statusRep.getLogName(), exportFileRepUrl, true);
		links.add(logFileLink);

		HttpHeaders httpHeaders = new HttpHeaders();
		HttpStatus httpStatus = HttpStatus.OK;
		responseMap.setLinks(links);

		return new ResponseEntity<>(responseMap, httpHeaders, httpStatus);
	}

	/**
	 * Loads a modeling system from an import file and answers 201 with a Location header for the
	 * new system, an ETag for it, the import log filename, a log link and the items the service
	 * reports.
	 */
	@ApiOperation(value = "Load modeling system", notes = "Loads a modeling system")
	@ApiResponses({ @ApiResponse(code = 201, message = "Created", responseHeaders = {
	        @ResponseHeader(name = "Location", description = "Location for the loaded modeling system", response = String.class),
	        @ResponseHeader(name = "ETag", description = "ETag for the imported modeling system", response = String.class) }),
	        @ApiResponse(code = 400, message = "Invalid import request", response = Error.class),
	        @ApiResponse(code = 409, message = "Modeling system with this name and version already loaded", response = Error.class) })
	@RequestMapping(value = "/modelingSystemsBase/imports", method = RequestMethod.POST, consumes = {
	        "application/vnd.sas.risk.modimp.import.request+json", "application/json" }, produces = {
	                "application/vnd.sas.risk.modimp.modeling.system.import.request+json", "application/json" })
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public ResponseEntity<SystemImportResponseRep> importModelingSystem(
	        @ApiParam(value = "Import parameters", required = true) @RequestBody ImportRequestRep importData,
	        HttpServletRequest request) {
		String importName = importData.getImportFilename();
		// The name is checked first, then the request spec, then the file's existence;
		// checkIfExportImportFileExists returns the file name the import then reads.
		modelingSystemExportImportService.validateExportImportName(importName, false);
		modelingSystemExportImportService.validateImportSpec(importData);
		String filename = modelingSystemExportImportService.checkIfExportImportFileExists(importName, false, false);

		// The file-based data provider makes the service read the system from the file resolved
		// above.
		ImportResponseRep statusRep = modelingSystemExportImportService.importModelingSystem(importName, filename,
		        modelingSystemExportImportService.getFileBasedImportDataProvider());

		SystemImportResponseRep response = new SystemImportResponseRep();
		response.setLogFilename(statusRep.getLogFilename());
		// A log link is added only when the service reports a non-empty log name; otherwise the
		// response has no links.
		if (StringUtils.isNotEmpty(statusRep.getLogName())) {
			List<Link> links = new ArrayList<Link>();
			String exportFileRepUrl = RestUtils.getRestPath("/modelingSystemsBase/importsBase/logs", statusRep.getLogName());
			Link logFileLink = createExportImportLogfileLink(statusRep.getLogName(), exportFileRepUrl, false);
			links.add(logFileLink);
			response.setLinks(links);
		}
		response.setItems(statusRep.getItems());

		HttpHeaders httpHeaders = new HttpHeaders();
		// Location
		String modelingSystemUri = RestUtils.getRestPath("/modelingSystems", statusRep.getCreatedId());
		httpHeaders.setLocation(URI.create(modelingSystemUri));

		// ETag
		ModelingSystemRep modelingSystem = modelingSystemService.getModelingSystemShallow(statusRep.getCreatedId());
		httpHeaders.setETag(RestUtils.buildETag(modelingSystem));

		return new ResponseEntity<>(response, httpHeaders, HttpStatus.CREATED);

	}

	/**
	 * Lists the summaries of files that can be loaded as modeling systems, each with LIST-scope
	 * links, sent with no-cache so new candidate files show up on the next request.
	 */
	@ApiOperation(value = "List modeling system load candidates", notes = "Returns list of summaries for modeling system load candidates", httpMethod = "GET")
	@ApiResponses({ @ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class)) })
	@RequestMapping(value = "/modelingSystemsBase/importsBase/candidates", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
	        "application/vnd.sas.collection+json", "application/json" })
	@ResponseBody
	public ResponseEntity<ResourceCollection<ModelingSystemSummaryRep>> getImportDataFiles() {
		List<ModelingSystemSummaryRep> modelingSystemSummaries = new ArrayList<>();
		// The service's list replaces the empty list created on the line above.
		modelingSystemSummaries = modelingSystemExportImportService.getImportFiles();
		ResourceCollection<ModelingSystemSummaryRep> fdRepsCollection = new ResourceCollection<ModelingSystemSummaryRep>(
		        modelingSystemSummaries, 0, -1, modelingSystemSummaries.size(), null, MediaType.APPLICATION_JSON_VALUE,
		        IMPORT_CANDIDATES_COLLECTION_NAME);

		String importUri = RestUtils.getRestPath("/modelingSystemsBase/importsBase/candidates");
		LinkUtils.addSelfLink(fdRepsCollection, importUri, "application/vnd.sas.risk.modimp.import.data.file");
		// Each summary gets a self link and, for data importers, an import link from
		// createDataImportFileLinks.
		for (ModelingSystemSummaryRep modelingSystemSummary : modelingSystemSummaries) {
			List<Link> links = createDataImportFileLinks(modelingSystemSummary, LinkScope.LIST);
			modelingSystemSummary.setLinks(links);
		}
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");
		return new ResponseEntity<>(fdRepsCollection, httpHeaders, HttpStatus.OK);
	}

	/**
	 * Reads the candidate file through the same validation and file checks as an import, but
	 * builds only a summary through the preview import. The ETag comes from the summary's export
	 * date and time, so it changes when the file's export time changes.
	 */
	@ApiOperation(value = "Get modeling system load candidate", notes = "Returns summary for the modeling system load candiate", httpMethod = "GET")
	@ApiResponses({ @ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for the load candidate file", response = String.class)),
	        @ApiResponse(code = 404, message = "Load candidate not found", response = Error.class) })
	@RequestMapping(value = "/modelingSystemsBase/importsBase/candidates/{importFilename:.+}", method = {
	        RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/vnd.sas.risk.modimp.modeling.system.summary+json",
	                "application/json" })
	@ResponseBody
	public ResponseEntity<ModelingSystemSummaryRep> previewModelingSystem(
	        @ApiParam(value = "Modeling system import file name", required = true) @PathVariable("importFilename") String importName) {
		// The {importFilename:.+} pattern makes Spring keep everything after a dot in the name
		// instead of treating it as a format suffix, so a name like "sys.zip" arrives whole.
		modelingSystemExportImportService.validateExportImportName(importName, false);
		String filename = modelingSystemExportImportService.checkIfExportImportFileExists(importName, false, false);

		BaseExportImportServiceImpl.FileBasedImportDataProvider importDataProvider = modelingSystemExportImportService
		        .getFileBasedImportDataProvider();
		ModelingSystemSummaryRep modelingSystemSummary = modelingSystemExportImportService
		        .importModelingSystemForPreview(importName, filename, importDataProvider);

		List<Link> links = createDataImportFileLinks(modelingSystemSummary, LinkScope.DETAILS);
		modelingSystemSummary.setLinks(links);

		HttpHeaders httpHeaders = new HttpHeaders();
		// The ETag is built from the export timestamp alone, not from the whole summary.
		httpHeaders.setETag(CacheControlUtils.buildETag(modelingSystemSummary.getExportDateTime()));

		return new ResponseEntity<>(modelingSystemSummary, httpHeaders, HttpStatus.OK);
	}

	/**
	 * Compares a loaded modeling system with a load candidate and returns the differences as a
	 * collection with a self link built from the request URL.
	 */
	@ApiOperation(value = "Compare modeling system", notes = "Returns the details of the comparing the loaded modeling system to the load candidate")
	@ApiResponses({ @ApiResponse(code = 200, message = "OK"),
	        @ApiResponse(code = 400, message = "Invalid request", response = Error.class) })
	@RequestMapping(value = "/modelingSystemsBase/contentComparison", method = RequestMethod.POST, produces = {
	        "application/vnd.sas.collection+json", "application/json" })
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public ResponseEntity<ResourceCollection<RepComparisonRep>>

	        compareModelingSystems(@RequestBody CompareRequestRep compareSpec, HttpServletRequest request) {
		// The spec is validated before the import file name and modeling system ID are read from
		// it.
		modelingSystemExportImportService.validateCompareModelingSystemSpec(compareSpec);
		String importName = compareSpec.getImportFilename();
		// The modeling system ID arrives as an int in the body, so unlike the path-based handlers
		// it skips IdUtils.idToSk.
		int modelingSystemKey = compareSpec.getModelingSystemId();

		List<RepComparisonRep> comparisonReps = modelingSystemExportImportService.compareModelingSystems(importName,
		        modelingSystemKey);

		// The whole list is returned at once: start 0, limit -1 and a count equal to the number of
		// comparison reps.
		ResourceCollection<RepComparisonRep> comparisonRepsCollection = new ResourceCollection<>(comparisonReps, 0, -1,
		        comparisonReps.size(), null, MediaType.APPLICATION_JSON_VALUE, MODELING_SYSTEM_COMPARISON_COLLECTION_NAME);

		String modelingSystemUrl = RestUtils.getRelativeRestPath("/modelingSystemsBase/contentComparison");
		String uri = RestUtils.getUrlWithParams(request, modelingSystemUrl);
		LinkUtils.addSelfLink(comparisonRepsCollection, uri, "application/vnd.sas.risk.modimp.modeling.system.comparison");

		return new ResponseEntity<>(comparisonRepsCollection, HttpStatus.OK);
	}

	/**
	 * Streams an export log by name from the data export directory.
	 */
	@ApiOperation(value = "Get export (publish) log", notes = "Returns the log for exporting (publishing) modeling system", httpMethod = "GET")
	@ApiResponses({ @ApiResponse(code = 200, message = "OK", responseHeaders = {
	        @ResponseHeader(name = "Content-Disposition", description = "attachment"),
	        @ResponseHeader(name = "ETag", description = "ETag for the file") }),
	        @ApiResponse(code = 404, message = "Name not found", response = Error.class) })
	@RequestMapping(value = "/modelingSystemsBase/exportsBase/logs/{logName:.+}", method = { RequestMethod.GET,
	        RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.TEXT_PLAIN_VALUE })
	public void getExportLog(@ApiParam(value = "Log name", required = true) @PathVariable("logName") String name,
	        HttpServletRequest request, HttpServletResponse response) {

		// Resolves the log in DirectoryType.DATA_EXPORT, the same directory that holds the logs
		// linked from exportModelingSystem.
		FilerefServiceInterface resultsFile = modelingSystemExportImportService.getLogFile(name, DirectoryType.DATA_EXPORT);
		// The download name adds ".log" to the path name, so logName "run42" is sent as
		// "run42.log", as UTF-8 plain text.
		RestUtils.streamFile(resultsFile, name + ".log", request, response, "text/plain;charset=utf-8");
	}

	/**
	 * Streams an import log by name. It matches getExportLog except that it reads from
	 * DirectoryType.DATA_IMPORT, the directory behind the log links from importModelingSystem.
	 */
	@ApiOperation(value = "Get load (import) log", notes = "Returns the log from loading (importing) modeling system", httpMethod = "GET")
	@ApiResponses({ @ApiResponse(code = 200, message = "OK", responseHeaders = {
	        @ResponseHeader(name = "Content-Disposition", description = "attachment"),
	        @ResponseHeader(name = "ETag", description = "ETag for the file") }),
	        @ApiResponse(code = 404, message = "Name not found", response = Error.class) })
	@RequestMapping(value = "/modelingSystemsBase/importsBase/logs/{logName:.+}", method = { RequestMethod.GET,
	        RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.TEXT_PLAIN_VALUE })
	@ResponseBody
	public void getImportLog(@ApiParam(value = "Log name", required = true) @PathVariable("logName") String name,
	        HttpServletRequest request, HttpServletResponse response) {

		FilerefServiceInterface resultsFile = modelingSystemExportImportService.getLogFile(name, DirectoryType.DATA_IMPORT);
		RestUtils.streamFile(resultsFile, name + ".log", request, response, "text/plain;charset=utf-8");
	}

	/**
	 * Creates a link for an export or an import logfile.
	 * 
	 * @param logFileName
	 *            The name of the log file
	 * @param logFilePath
	 *            The path to the log file
	 * @param isExport
	 *            true if this is for an export link, false if it's for an import link
	 * @return a link to the log file
	 */
	static Link createExportImportLogfileLink(String logFileName, String logFilePath, boolean isExport) {
		// The link type is text/plain for both directions; isExport picks the item type and the
		// message key for a localised title, so export links read "exportLog" and import links
		// read "importLog".
		String msgId;
		Link resultLink = new Link(HttpMethod.GET.name(), "file", logFilePath);
		resultLink.setType("text/plain");
		if (isExport) {
			resultLink.setItemType("exportLog");
			msgId = "ModelingSystemController.ExportLogTitle.txt";
		} else {
			resultLink.setItemType("importLog");
			msgId = "ModelingSystemController.ImportLogTitle.txt";
		}
		// Messages.getString resolves the chosen key to the title text shown to clients.
		resultLink.setTitle(Messages.getString(msgId));
		return resultLink;
	}

	/**
	 * Returns a function set for the given modeling system.
	 * 
	 * @param modelingSystemId
	 *            The modeling system id
	 * @param functionSetId
	 *            The function set name
	 * @return The function set
	 */
	@ApiOperation(value = "Get function set", notes = "Returns function set for given name that belongs to specified modeling system", httpMethod = "GET")
	@ApiResponses({ @ApiResponse(code = 200, message = "OK", responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for this item", response = String.class)),
	        @ApiResponse(code = 404, message = "Name or ID not found") })
	@RequestMapping(value = "/modelingSystems/{modelingSystemId}/functionSets/{functionSetId}", method = {
	        RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/vnd.sas.risk.modimp.function.set+json",
	                "application/json" })
	@ResponseBody
	public ResponseEntity<FunctionSetRep> getFunctionSet(
	        @ApiParam(value = "Modeling system ID", required = true) @PathVariable("modelingSystemId") String modelingSystemId,
	        @ApiParam(value = "Function set name", required = true) @PathVariable("functionSetId") String functionSetId) {
		// The system is fetched shallow, which is enough to scope the function set lookup. The
		// system is then set on the function set rep before DirectoryController adds links, and
		// the response is sent with no-cache.
		int modelingSystemSk = IdUtils.idToSk(modelingSystemId);
		ModelingSystemRep modelingSystem = modelingSystemService.getModelingSystemShallow(modelingSystemSk);
		FunctionSetRep functionSetRep = directoryService.getFunctionSet(functionSetId, modelingSystem);
		// The function set is tied back to its modeling system before links are built from it.
		functionSetRep.setModelingSystem(modelingSystem);
		DirectoryController.populateFunctionSetLinks(functionSetRep);
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setCacheControl("no-cache");

		return new ResponseEntity<FunctionSetRep>(functionSetRep, httpHeaders, HttpStatus.OK);
	}

	/**
	 * Builds a system's own links: self and references for every system, and a DELETE link on the
	 * same URL only when SecurityUtils.canModify allows changes to this system.
	 */
	private static List<Link> getModelingSystemLinks(ModelingSystemRep modelingSystem, LinkScope list) {
		Links links = new Links();

		// The system's key forms the self URL, and the delete link reuses it.
		String modelingSystemUrl = RestUtils.getRestPath("/modelingSystems", modelingSystem.getSk());
		Link selfLink = new Link(HttpMethod.GET.name(), "self", modelingSystemUrl);
		selfLink.setType("application/vnd.sas.risk.modimp.modeling.system");
		links.add(selfLink);

		Link referencesLink = new Link(HttpMethod.GET.name(), "references",
		        RestUtils.getRestPath("/modelingSystems", modelingSystem.getSk(), "/references"));
		// The references link states its response type rather than its type, since it returns a
		// references rep and not the modeling system.
		referencesLink.setResponseType("application/vnd.sas.risk.modimp.system.references");
		links.add(referencesLink);
		if (SecurityUtils.canModify(modelingSystem)) {
			Link deleteLink = new Link(HttpMethod.DELETE.name(), "delete", modelingSystemUrl);
			links.add(deleteLink);
		}
		return links.getLinks();
	}

	/**
	 * Adds EMBEDDED-scope links to each nested entity present in the system's entities rep; null
	 * maps, null programs and empty method lists are skipped. getEntities() must return non-null,
	 * since it is dereferenced right away.
	 */
	private static void setModelingSystemEntityLinks(ModelingSystemRep modelingSystem) {
		ModelingSystemEntitiesRep entitiesRep = modelingSystem.getEntities();
		// The regular and the scoring model group maps are handled one after another with the same
		// link builder, reusing one variable.
		ModelGroupMapRep modelGroupMapRep = entitiesRep.getModelGroupMap();
		if (modelGroupMapRep != null) {
			List<Link> entityLinks = ModelGroupMapController.getModelGroupMapLinks(modelGroupMapRep, LinkScope.EMBEDDED);
			modelGroupMapRep.setLinks(entityLinks);
		}
		modelGroupMapRep = entitiesRep.getScoringModelGroupMap();
		if (modelGroupMapRep != null) {
			List<Link> entityLinks = ModelGroupMapController.getModelGroupMapLinks(modelGroupMapRep, LinkScope.EMBEDDED);
			modelGroupMapRep.setLinks(entityLinks);
		}

		List<MipProgramRep> postProcessMethods = entitiesRep.getPostProcessMethods();
		// CollectionUtils.isNotEmpty covers both a null and an empty list of post-process methods.
		if (CollectionUtils.isNotEmpty(postProcessMethods)) {
			for (MipProgramRep programRep : postProcessMethods) {
				MipProgramController.populateProgramLinks(programRep, LinkScope.EMBEDDED);
			}
		}

		// Pre- and post-execution programs are optional single programs, each linked only if
		// present.
		MipProgramRep programRep = entitiesRep.getPreExecutionProgram();
		if (programRep != null) {
			MipProgramController.populateProgramLinks(programRep, LinkScope.EMBEDDED);
		}

		programRep = entitiesRep.getPostExecutionProgram();
		if (programRep != null) {
			MipProgramController.populateProgramLinks(programRep, LinkScope.EMBEDDED);
		}
	}

	/**
	 * Builds a load candidate's links: a self link keyed by the summary's export name, and an
	 * import link to the imports endpoint only when SecurityUtils.isDataImporter allows it.
	 */
	private static List<Link> createDataImportFileLinks(ModelingSystemSummaryRep modelingSystemSummary, LinkScope list) {
		Links links = new Links();

		// The export name forms the candidate path, which matches the {importFilename} that
		// previewModelingSystem reads.
		String importFileRepUrl = RestUtils.getRestPath("/modelingSystemsBase/importsBase/candidates",
		        modelingSystemSummary.getExportName());
		Link selfLink = new Link(HttpMethod.GET.name(), "self", importFileRepUrl);
		selfLink.setType("application/vnd.sas.risk.modimp.modeling.system.summary");
		links.add(selfLink);
		if (SecurityUtils.isDataImporter()) {
			Link importLink = new Link(HttpMethod.POST.name(), "import", RestUtils.getRestPath("/modelingSystemsBase/imports"));
			links.add(importLink);
		}
		return links.getLinks();
	}
}
