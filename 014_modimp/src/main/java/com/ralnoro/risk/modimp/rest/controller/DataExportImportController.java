/*
 * Exposes REST endpoints under /systemBase for exporting chosen objects to a named file, listing
 * and previewing import candidate files, importing one of them, and downloading an export or
 * import log. Each handler first passes its input through DataExportImportService validation, then
 * calls the service, then adds hypermedia links to the returned representation using
 * RestUtils.getRestPath and the two private helpers. The static block registers the export, import
 * and candidate-listing entry points with RootController when the class loads. Log links built by
 * exportData and importData point at getExportLog and getImportLog in this class, so the log paths
 * in the link code and in the request mappings must stay in step.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.risk.common.rest.utils.CacheControlUtils;
import com.ralnoro.risk.common.rest.utils.IdUtils;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.exportimport.DataExportImportService;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportDataType;
import com.ralnoro.risk.modimp.services.exportimport.common.ImportDataContentType;
import com.ralnoro.risk.modimp.services.exportimport.reps.ExportRequestRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ExportResponseRep;
import com.ralnoro.risk.modimp.services.exportimport.ImportDataFileRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportDataRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportRequestRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportResponseRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.ResponseHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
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

@Api(description = "Export/import services",
     tags = { "Export/Import" })
@Controller
@RequestMapping("")
public class DataExportImportController
{

	// Link relation names registered with RootController; IMPORT_CANDIDATES_COLLECTION_NAME also
	// names the collection returned by getImportDataFiles.
	private static final String EXPORT_DATA_REL = "systemExport";
	private static final String IMPORT_DATA_REL = "systemImport";
	private static final String IMPORT_CANDIDATES_COLLECTION_NAME = "systemImportCandidates";

	// Every handler delegates validation, file checks, export, import and log lookup to this
	// service; the controller keeps no other state.
	@Autowired
    private DataExportImportService dataExportImportService;
	
	static{
		// The path and item media type here match the mapping and the accepts list of
		// getImportDataFiles.
		RootController.addCollectionLink(HttpMethod.GET, IMPORT_CANDIDATES_COLLECTION_NAME,"/systemBase/importsBase/candidates","application/vnd.sas.risk.modimp.import.data.file+json");
		RootController.addLink(HttpMethod.POST, EXPORT_DATA_REL, "/systemBase/exports", "application/vnd.sas.risk.modimp.export.request+json","application/vnd.sas.risk.modimp.export.response+json");		
		// Only the import entry is added through addSecureLink, with a list holding
		// "ImportDataForModelImplementation"; its response media type matches what importData
		// produces.
		RootController.addSecureLink(HttpMethod.POST, IMPORT_DATA_REL, "/systemBase/imports", "application/vnd.sas.risk.modimp.import.request+json", "application/vnd.sas.risk.modimp.export.import.response+json", Arrays.asList("ImportDataForModelImplementation"));
	}


	// Validates the request and its filename, gathers the requested IDs per export type into a
	// map, and has the service write the export file. The reply carries the log filename and a
	// link to download the log. overwriteFile defaults to false and is passed to the service
	// unchanged.
	@ApiOperation(value = "Export the data",
	              notes = "Exports the data")
	@ApiResponses(value = {
	                @ApiResponse(code = HttpServletResponse.SC_OK,
	                             message = "OK"),
	                @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST,
	                             message = "Invalid values in the request", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = { "/systemBase/exports" }, method = RequestMethod.POST, consumes = { "application/vnd.sas.risk.modimp.export.request+json", MediaType.APPLICATION_JSON_VALUE }, produces = { "application/vnd.sas.risk.modimp.export.response+json", MediaType.APPLICATION_JSON_VALUE })
	@ResponseStatus(HttpStatus.OK)
 	@ResponseBody
	public ResponseEntity<ExportResponseRep> exportData(
			@ApiParam(value = "Export parameters", required = true) @RequestBody ExportRequestRep exportData,
			@ApiParam(value = "If true and output file exists it'll be overwritten") @RequestParam(value = "overwriteFile", defaultValue = "false", required = false) boolean overwriteFile,
			HttpServletRequest request) {
	
		
		// The spec is validated before the filename is read, and the name check below runs on the
		// stripped value.
		dataExportImportService.validateExportSpec(exportData);
		String exportFilename = exportData.getExportFilename();
		// StringUtils.strip trims leading and trailing whitespace and returns null for null, so "
		// data1 " becomes "data1".
		exportFilename = StringUtils.strip(exportFilename);
		
		// The second argument is true here but false in the preview and import handlers.
		dataExportImportService.validateExportImportName(exportFilename, true);
		
		// Only types the request asks for become keys, so the service sees no entry for a type
		// that was left out.
		Map<ExportDataType, List<Integer>> idMap = new HashMap<ExportDataType, List<Integer>>();
		
		// Unlike every type below, model group map IDs are put into the map even when the
		// converted list is empty.
		if (exportData.getModelGroupMapIds() != null) {			
		    // IdUtils.idsToSks turns the request's ID list into the Integer list the service
		    // takes.
		    List<Integer> modelGroupMapIds = IdUtils.idsToSks(exportData.getModelGroupMapIds());
			idMap.put(ExportDataType.modelGroupMap, modelGroupMapIds);
		}
		
		if (exportData.getModelGroupIds() != null) {
		    List<Integer> modelGroupIds = IdUtils.idsToSks(exportData.getModelGroupIds());
		    // isNotEmpty is false for both null and an empty list, so an empty selection adds no
		    // key for this type.
		    if (CollectionUtils.isNotEmpty(modelGroupIds)) {
		    	idMap.put(ExportDataType.modelGroup, modelGroupIds);
		    }
		}
		
		// The blocks from here on repeat one pattern for each remaining export type: skip a null
		// field, convert it, and add the type only when the converted list has entries.
		if (exportData.getPostProcessMethodIds() != null) {
		    List<Integer> postprocessMethodIds = IdUtils.idsToSks(exportData.getPostProcessMethodIds());	
		    if (CollectionUtils.isNotEmpty(postprocessMethodIds)) {
			    idMap.put(ExportDataType.postProcessMethod, postprocessMethodIds);
		    }
		}
		
		if (exportData.getPreExecutionProgramIds() != null) {
		    List<Integer> preExecutionProgramIds = IdUtils.idsToSks(exportData.getPreExecutionProgramIds());	
		    if (CollectionUtils.isNotEmpty(preExecutionProgramIds)) {
			    idMap.put(ExportDataType.preExecutionProgram, preExecutionProgramIds);
		    }

		}
		
		if (exportData.getPostExecutionProgramIds() != null) {
		    List<Integer> postExecutionProgramIds = IdUtils.idsToSks(exportData.getPostExecutionProgramIds());	
		    if (CollectionUtils.isNotEmpty(postExecutionProgramIds)) {
			    idMap.put(ExportDataType.postExecutionProgram, postExecutionProgramIds);
		    }

		}
		
		if (exportData.getMitigationMapIds() != null) {
		    List<Integer> mitigationMapIds = IdUtils.idsToSks(exportData.getMitigationMapIds());	
		    if (CollectionUtils.isNotEmpty(mitigationMapIds)) {
			    idMap.put(ExportDataType.mitigationMap, mitigationMapIds);
		    }

		}
		
		if (exportData.getMitigationMethodIds() != null) {
		    List<Integer> mitigationMethodIds = IdUtils.idsToSks(exportData.getMitigationMethodIds());	
		    if (CollectionUtils.isNotEmpty(mitigationMethodIds)) {
			    idMap.put(ExportDataType.mitigationMethod, mitigationMethodIds);
		    }

		}
		
		if (exportData.getComputedMethodIds() != null) {
		    List<Integer> computedMethodIds = IdUtils.idsToSks(exportData.getComputedMethodIds());	
		    if (CollectionUtils.isNotEmpty(computedMethodIds)) {
			    idMap.put(ExportDataType.computedMethod, computedMethodIds);
		    }

		}
		
		if (exportData.getTimeBucketSchemeIds() != null) {
		    List<Integer> timeBucketSchemeIds = IdUtils.idsToSks(exportData.getTimeBucketSchemeIds());	
		    if (CollectionUtils.isNotEmpty(timeBucketSchemeIds)) {
			    idMap.put(ExportDataType.timeBucketScheme, timeBucketSchemeIds);
		    }

		}
		
		// The returned list is read by position: entry 0 names the log in its URL and link, and
		// entry 1 is the log filename sent to the client, so fewer than two entries makes get(1)
		// throw IndexOutOfBoundsException.
		List<String> logFileData = dataExportImportService.exportDataByIds(idMap, exportFilename, ImportDataContentType.alaCarte, overwriteFile);
		
		ExportResponseRep responseMap = new ExportResponseRep();
		responseMap.setLogFilename(logFileData.get(1));
		
		// create a link for export log file
		List<Link> links = new ArrayList<Link>();
		// The path "/systemBase/exportsBase/logs/{name}" matches getExportLog's mapping, so the
		// link downloads this export's log.
		String exportFileRepUrl = RestUtils.getRestPath("/systemBase/exportsBase/logs", logFileData.get(0));
		// Passing true selects the export item type and the export title message.
		Link logFileLink = createExportImportLogfileLink(logFileData.get(0),exportFileRepUrl, true);
		links.add(logFileLink);
		responseMap.setLinks(links);	

		
		// A successful export always answers 200 OK.
		return new ResponseEntity<ExportResponseRep>(responseMap, HttpStatus.OK);
    }	

	/*
	 * Lists import candidates (filenames)
	 */
	@ApiOperation(
  	      value = "List import candidates",
  	      notes = "Returns available import candidates",
  	      httpMethod = "GET")
	  @ApiResponse(code = HttpServletResponse.SC_OK,
	  message = "OK",
	  responseHeaders = @ResponseHeader(name = "Cache-Control", description = "no-cache", response = String.class))
	  @RequestMapping(value = { "/systemBase/importsBase/candidates" }, method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/vnd.sas.collection+json", MediaType.APPLICATION_JSON_VALUE })
	  @ResponseBody
	  public ResponseEntity<ResourceCollection<ImportDataFileRep>> getImportDataFiles() {


	    // The empty list made here is replaced at once by the service's list.
	    List<ImportDataFileRep> fdReps = new ArrayList<ImportDataFileRep>();
	    fdReps = dataExportImportService.getImportFiles();
	    // The collection covers the whole list: start 0 and count equal to its size, with -1 as
	    // the limit and null for the fourth argument; its name matches the collection link
	    // registered in the static block.
	    ResourceCollection<ImportDataFileRep> fdRepsCollection = new ResourceCollection<ImportDataFileRep>(fdReps, 0L, -1, (long) fdReps.size(),
	      null, ResourceCollection.accepts("application/vnd.sas.risk.modimp.import.data.file+json", MediaType.APPLICATION_JSON_VALUE), IMPORT_CANDIDATES_COLLECTION_NAME);

	    // add self link

	    String importPath = RestUtils.getRestPath("/systemBase/importsBase/candidates");

	    // The self link's type omits the "+json" suffix that the produces list uses.
	    Link selfLink = new Link(HttpMethod.GET.name(), "self", importPath);
	    selfLink.setType("application/vnd.sas.risk.modimp.import.data.file");
	    ArrayList<Link> links = new ArrayList<Link>();
	    links.add(selfLink);
	    fdRepsCollection.setLinks(links);

	    // Each candidate gets its own preview and import links from getDataImportFileLinks.
	    for (ImportDataFileRep difRep : fdReps) {
	    	
	      List<Link> fileLinks = getDataImportFileLinks(difRep);
	      difRep.setLinks(fileLinks);      
	    }

	    HttpHeaders httpHeaders = new HttpHeaders();
	    // no-cache makes clients revalidate before reusing the listing, as the documented
	    // Cache-Control header states.
	    httpHeaders.setCacheControl("no-cache");
	    return new ResponseEntity<ResourceCollection<ImportDataFileRep>>(fdRepsCollection, httpHeaders, HttpStatus.OK);
	  }


	/*
	 * Gets data (objects list) being imported
	 */
	@ApiOperation(value = "Preview import data",
	              notes = "Returns information about import data",
	              httpMethod = "GET")
	@ApiResponses(value = { @ApiResponse(code = HttpServletResponse.SC_OK,
	                             message = "OK",
	                             responseHeaders = @ResponseHeader(name = "ETag", description = "ETag for the import file", response = String.class)),
	                       @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND,
	                             message = "Not found",
	                             response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/systemBase/importsBase/candidates/{importFilename:.+}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/vnd.sas.risk.modimp.import.data+json", MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	public ResponseEntity<ImportDataRep> previewImportData(
			@ApiParam(value = "Import data filename", required = true) @PathVariable("importFilename") String importName) {

		// The ":.+" pattern in the path keeps any dots in the filename, which Spring's suffix
		// matching would otherwise strip. The name is validated and the file checked for existence
		// before the service reads it for preview.
		dataExportImportService.validateExportImportName(importName, false);
		
		// check if file already exists
		dataExportImportService.checkIfExportImportFileExists(importName, false, false);

		// The preview representation supplies both the response body and the timestamp used for
		// the ETag below.
		ImportDataRep iDataRep = dataExportImportService.importDataForPreview(importName);

		// build the self link
		String importPath = RestUtils.getRestPath("/systemBase/importsBase/candidates", importName);

		// The self link points back at this same candidate path.
		Link selfLink = new Link(HttpMethod.GET.name(), "self", importPath);
		selfLink.setType("application/vnd.sas.risk.modimp.import.data");
		ArrayList<Link> links = new ArrayList<Link>();
		links.add(selfLink);
		iDataRep.setLinks(links);

		HttpHeaders httpHeaders = new HttpHeaders();
		
		// The ETag comes from the file's export timestamp, so it changes only when that timestamp
		// changes.
		httpHeaders.setETag(CacheControlUtils.buildETag(iDataRep.getExportTimeStamp()));

		return new ResponseEntity<ImportDataRep>(iDataRep, httpHeaders, HttpStatus.OK);
	}
	
	/*
	 * Retrieves export log file 
	 */
	@ApiOperation(value = "Get export log",
	              notes = "Returns the log of data export",
	              httpMethod = "GET")
	@ApiResponses(value = {
	                @ApiResponse(code = HttpServletResponse.SC_OK,
	                             message = "OK",
	                             responseHeaders = {
	                                             @ResponseHeader(name = "Content-Disposition", description = "attachment"),
	                                             @ResponseHeader(name = "ETag", description = "ETag for the file") }),
	                @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND,
	                             message = "Name not found",
	                             response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/systemBase/exportsBase/logs/{logName:.+}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE, "text/plain" })
	@ResponseBody
	public void getExportLog(
	                @ApiParam(value = "Export log name", required = true) @PathVariable("logName") String name,
	                HttpServletRequest request, HttpServletResponse response) {

		// The name is looked up in the DATA_EXPORT directory, and the file is written straight to
		// the servlet response as "<name>.log" in UTF-8 plain text; no ResponseEntity is returned.
		FilerefServiceInterface resultsFile = dataExportImportService.getLogFile(name, DirectoryType.DATA_EXPORT);
		RestUtils.streamFile(resultsFile, name + ".log", request, response, "text/plain;charset=utf-8");
	}

	/*
	 * Retrieves import log file 
	 */
	@ApiOperation(value = "Get import log",
	              notes = "Returns the log of data import",
	              httpMethod = "GET")
	@ApiResponses(value = {
	                @ApiResponse(code = HttpServletResponse.SC_OK,
	                             message = "OK",
	                             responseHeaders = {
	                                             @ResponseHeader(name = "Content-Disposition", description = "attachment"),
	                                             @ResponseHeader(name = "ETag", description = "ETag for the file") }),
	                @ApiResponse(code = HttpServletResponse.SC_NOT_FOUND,
	                             message = "Name not found",
	                             response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = "/systemBase/importsBase/logs/{logName:.+}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { MediaType.APPLICATION_JSON_VALUE, "text/plain" })
	@ResponseBody
	public void getImportLog(
	                @ApiParam(value = "Import log name", required = true) @PathVariable("logName") String logName,
	                HttpServletRequest request, HttpServletResponse response) {

		// Same as getExportLog except that the lookup uses the DATA_IMPORT directory.
		FilerefServiceInterface resultsFile = dataExportImportService.getLogFile(logName, DirectoryType.DATA_IMPORT);

		RestUtils.streamFile(resultsFile, logName + ".log", request, response, "text/plain;charset=utf-8");
	}	
	

	/*
	 * Imports the data 
	 */
	@ApiOperation(value = "Import the data",
	              notes = "Imports the data")
	@ApiResponses(value = {
	                @ApiResponse(code = HttpServletResponse.SC_CREATED,
	                             message = "Data imported"),
	                @ApiResponse(code = HttpServletResponse.SC_BAD_REQUEST,
	                             message = "Invalid import request", response = com.ralnoro.commons.rest.util.Error.class) })
	@RequestMapping(value = { "/systemBase/imports" }, method = RequestMethod.POST, consumes = { "application/vnd.sas.risk.modimp.import.request+json", MediaType.APPLICATION_JSON_VALUE }, produces = { "application/vnd.sas.risk.modimp.export.import.response+json", MediaType.APPLICATION_JSON_VALUE })
	@ResponseBody
	public ResponseEntity<ImportResponseRep> importData(
			@ApiParam(value = "Import parameters", required = true) @RequestBody ImportRequestRep importData,
			HttpServletRequest request) {

		// The filename comes from the request body, and the import link from
		// getDataImportFileLinks carries no name, so clients must supply it here.
		String importName = importData.getImportFilename();
		/*
		 * validate the import name
		 */
		dataExportImportService.validateExportImportName(importName, false);

		// Name validation, spec validation and the existence check all run before importData, so a
		// failure in any of them stops the import before the service is called.
		dataExportImportService.validateImportSpec(importData);

		// check if file already exists
		dataExportImportService.checkIfExportImportFileExists(importName, false, false);

		// The returned rep is both the response body and the source of the log name.
		ImportResponseRep validationRep = dataExportImportService.importData(importName);

		// The success path always answers 201 Created, even though nothing in this handler sets a
		// Location header.
		HttpStatus responseStatus = HttpStatus.CREATED;

		// isNotEmpty is false for both null and "", so a result without a log name goes out
		// without links.
		if (StringUtils.isNotEmpty(validationRep.getLogName())) {

			// create a link for import log file
			List<Link> links = new ArrayList<Link>();
			// The path "/systemBase/importsBase/logs/{name}" matches getImportLog's mapping.
			String importFileRepUrl = RestUtils.getRestPath("/systemBase/importsBase/logs", validationRep.getLogName());
			links.add(createExportImportLogfileLink(validationRep.getLogName(), importFileRepUrl, false));
			validationRep.setLinks(links);
		}
		

		return new ResponseEntity<ImportResponseRep>(validationRep, responseStatus);
	}
	


	// Builds two links for a candidate: a GET "self" link to its preview endpoint and a POST
	// "import" link to the import endpoint.
	private static List<Link> getDataImportFileLinks(ImportDataFileRep importFileRep) {
		Links links = new Links();
		// The preview link uses the file's name without its extension, which the preview adds; the
		// candidate preview path's ".+" pattern keeps names containing dots whole.
		String candidatePreviewUrl = RestUtils.getRestPath("/systemBase/importsBase/candidates", importFileRep.getName());
		// The relation is "self" and the type omits the "+json" suffix, matching the self link
		// that previewImportData itself returns.
		Link previewLink = new Link(HttpMethod.GET.name(), "self", candidatePreviewUrl);
		previewLink.setType("application/vnd.sas.risk.modimp.import.data");
		links.add(previewLink);

        // The import link has no media type and names no file; the target file is chosen by
        // importFilename in the POST body.
        Link importLink = new Link(HttpMethod.POST.name(),"import",RestUtils.getRestPath("/systemBase/imports"));
        links.add(importLink);		

		// The result is the list held by the Links helper.
		return links.getLinks();
	}	
	
	// create a link for export or import log file
	private static Link createExportImportLogfileLink(String logFileName, String logFilePath, boolean isExport) {
		// Both log kinds use relation "file" and type text/plain; isExport only selects the item
		// type and the title message key.
		Link resultLink = new Link(HttpMethod.GET.name(), "file", logFilePath);	
		resultLink.setType("text/plain");
		String msgId;
		/*
		 * use different linkTitle and itemType depending if export or import
		 */
		if (isExport) {
			// "exportLog" versus "importLog" lets clients tell the two log links apart.
			resultLink.setItemType("exportLog");
			msgId = "DataExportImportController.ExportLogTitle.txt";
		}
		else {
			resultLink.setItemType("importLog");
			msgId = "DataExportImportController.ImportLogTitle.txt";
		}
		
		// The title is looked up from the message bundle by key, so both keys must exist there.
		resultLink.setTitle(Messages.getString(msgId));
		return resultLink;
	}	
	
}
