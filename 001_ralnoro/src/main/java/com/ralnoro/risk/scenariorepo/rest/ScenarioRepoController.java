/*
 * Exposes the scenario repository over HTTP under /scenarios: listing, reading, creating,
 * updating, locking, deleting, validating, importing and exporting scenarios. Handlers that share
 * a path are told apart by Spring through request method, produces, consumes and required headers.
 * Each handler delegates storage, parsing and work-group rules to the repository service, file and
 * dataset writes to the export service, and data-source lookups to the cube service. Fixed-format
 * conversion goes to a bean fetched from the application context. Uploaded files and server-side
 * locations are turned into ScenarioDetails lists that feed either the validation report or the
 * import path. Service exceptions are mapped to RestException bodies with localized text and help
 * links.
 */
package com.ralnoro.risk.scenariorepo.rest;

import com.ralnoro.analytics.riskhp.api.CubeDetails;
import com.ralnoro.commons.rest.expr.QueryExpression;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.common.rest.JsonPatch;
import com.ralnoro.risk.common.rest.links.LinkUtils;
import com.ralnoro.risk.common.rest.utils.PaginationUtils;
import com.ralnoro.risk.scenariorepo.api.DataSourceType;
import com.ralnoro.risk.scenariorepo.api.ExportSummary;
import com.ralnoro.risk.scenariorepo.api.Scenario;
import com.ralnoro.risk.scenariorepo.api.ScenarioDetails;
import com.ralnoro.risk.scenariorepo.api.ScenarioErrorCode;
import com.ralnoro.risk.scenariorepo.api.ScenarioRepoAPI;
import com.ralnoro.risk.scenariorepo.api.ServerLocationType;
import com.ralnoro.risk.scenariorepo.nls.I18NResolver;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;
import com.ralnoro.risk.scenariorepo.services.CubeService;
import com.ralnoro.risk.scenariorepo.services.FixedFormatService;
import com.ralnoro.risk.scenariorepo.services.IScenarioRepoService;
import com.ralnoro.risk.scenariorepo.services.ScenarioExportService;
import com.ralnoro.risk.scenariorepo.services.importexport.ImportExportLocationData;
import com.ralnoro.risk.scenariorepo.util.CubeLocation;
import com.ralnoro.svcs.streaming.client.BinaryStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.InputStream;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.types.FileInfo;
import com.ralnoro.svcs.workspace.client.types.FullName;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

/**
 * Provides REST API access to Scenario Repository.
 *
 */
@Controller
@RequestMapping(value="/scenarios")
public class ScenarioRepoController extends BaseController {

    /**
     * Shared by every handler: request parameter dumps from printHttpRequestInfo go out at trace
     * level, and failures go out at error or debug level depending on the handler.
     */
    private static final Log log = LogFactory.getLog(ScenarioRepoController.class);
    /**
     * Name of the multipart part that carries the uploaded scenario file in listPostedScenarios
     * and importPostedScenarios.
     */
    public static final String FILE_PARAM = "file";


    /**
     * Set once through the constructor; the handlers read, parse, validate, store and group
     * scenarios through it, and extractWorkGroup takes the public work group name from it.
     */
    private IScenarioRepoService scenarioService;
    /**
     * Injected through setCubeService and used only by addDataSourceInfo and getCube to resolve a
     * data source from a name and arguments.
     */
    private CubeService cubeService;
    /**
     * Injected through its setter; it resolves import and export locations, writes exports, and
     * hands out and releases the file references that are streamed back to clients.
     */
    private ScenarioExportService scenarioExportService;

    /**
     * Called by Spring after construction. Until then cubeService is null, and the lookups in
     * getCube and addDataSourceInfo end in their catch blocks instead of resolving a cube.
     */
    @Autowired
    public void setCubeService(CubeService cubeService) {
        this.cubeService = cubeService;
    }

    /**
     * Called by Spring after construction; every export, streaming and location-validation path in
     * this class dereferences this field.
     */
    @Autowired
    public void setScenarioExportService(
            ScenarioExportService scenarioExportService) {
        this.scenarioExportService = scenarioExportService;
    }

    /**
     * Gets the fixed format service.
     *
     * @return the fixed format service
     */
    private FixedFormatService getFixedFormatService() {
        // Looked up by bean name on every call instead of being injected, so each conversion batch
        // goes through the application context; the cast fails with ClassCastException if the bean
        // of that name has another type.
        return (FixedFormatService) getApplicationContext().getBean("fixedFormatService");
    }

    /**
     * Constructs a controller w/ the dependent services
     * @param service the service to use 
     */
    @Autowired
    public ScenarioRepoController(IScenarioRepoService service) {
        // Constructor injection makes the repository service available before Spring runs either
        // setter.
        scenarioService = service;
    }
    
	/**
	 * Resource for the collection of scenarios.
	 * @param request the HTTP request
	 * @return the list of all 'applicable' scenarios.  An entry in the list has
	 *   enough information to identify the scenario and construct a link for the full object; 
	 *   it does not have the actual scenario variable values.
	 * @throws Exception 
	 */
    @RequestMapping(method = { RequestMethod.GET, RequestMethod.HEAD }, 
                    produces = { "application/json;charset=utf-8", 
                                 "application/vnd.sas.collection+json;charset=utf-8" })
	public @ResponseBody ResponseEntity<ResourceCollection<Scenario>> getScenarios(HttpServletRequest request) throws Exception {
	    // Logs the calling handler and every request parameter at trace level before any work, so
	    // a failing call still leaves its inputs in the log.
	    printHttpRequestInfo(request);
		
		// Only these property names are offered to the filter parameter; this list also includes
		// tag, which the detail, fixed and CSV listings leave out.
		final QueryExpression query = new QueryExpression("id", "baselineId", "name", "label", "scenarioVersion", "workGroup", "tag");
		// The whole filtered list is fetched first; paging is applied afterwards, in memory, by
		// PaginationUtils.
		List<Scenario> scenarios = scenarioService.getScenarios(query.build(request, "filter"));

		// A missing or non-numeric start falls back to 0, because NumberUtils.toInt returns the
		// default instead of throwing.
		final int start = NumberUtils.toInt(request.getParameter("start"), 0);
		// Without a limit the page spans the whole list; for 120 matches and no paging parameters,
		// start is 0 and limit is 120, so everything comes back in one page.
		final int limit = NumberUtils.toInt(request.getParameter("limit"), scenarios.size());
		
		// Builds the page and its paging links for the /scenarios path, with the summary media
		// type as the item type and scenarios as the collection name.
		ResourceCollection<Scenario> pc = PaginationUtils.buildCollection(scenarios, "/scenarios", 
                "scenarios", ScenarioRepoAPI.SUMMARY_MEDIA_TYPE, start, limit);
		
        // The pagination links are copied into a new list so the summary collection links can be
        // appended after them; setLinks then installs the combined list on the collection.
        List<Link> links = new ArrayList<Link>(pc.getLinks());
		links.addAll(ScenarioLinks.makeSummaryCollectionLinks(scenarios).getLinks());
        pc.setLinks(links);

        // The headers are set explicitly, so the response names the collection type in
        // Content-Type and the summary item type in Content-Item, whichever produces value was
        // negotiated.
        HttpHeaders headers = new HttpHeaders();
        headers.set ("Content-Type", "application/vnd.sas.collection+json;charset=utf-8");
        headers.set("Content-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");

		return new ResponseEntity<ResourceCollection<Scenario>>(pc, headers, HttpStatus.OK);
	}
	
	/**
	 * Resource for the collection of scenario details.
	 * @param request the HTTP request
	 * @param fields the list of fields to return from each scenario. 
	 * @return the list of all 'applicable' scenarios details.
	 * @throws Exception 
	 */
    @RequestMapping(method = { RequestMethod.GET, RequestMethod.HEAD }, 
    				produces = "application/vnd.sas.collection+json;charset=utf-8", 
					headers = "Accept-Item=application/vnd.sas.risk.scenario+json;charset=utf-8")
	public @ResponseBody ResponseEntity<ResourceCollection<ScenarioDetails>> getScenarioDetails(HttpServletRequest request, 
                                                                                                @RequestParam(value = "fields", required = false) String fields) throws Exception {
		printHttpRequestInfo(request);
		
		// Same filter properties as getScenarios, minus tag.
		final QueryExpression query = new QueryExpression("id", "baselineId", "name", "label", "scenarioVersion", "workGroup");
		
		List<ScenarioDetails> scenarios;
		// The fields parameter only decides which service query runs. A list containing the exact
		// token periods asks for horizons, and any other list, or no list, asks for full data.
		// Tokens are split on commas without trimming, so fields=name,periods selects horizons but
		// fields=name, periods does not.
		if (StringUtils.isEmpty(fields)) {
			 scenarios = scenarioService.getScenarioData(query.build(request, "filter"));
		} else {
			String[] list = fields.split(",");
			// ArrayUtils.contains compares whole tokens with equals, so a token such as periodsX
			// does not select the horizon query.
			if (ArrayUtils.contains(list, "periods")) {
				scenarios = scenarioService.getScenarioHorizons(query.build(request, "filter"));
			} else {
				scenarios = scenarioService.getScenarioData(query.build(request, "filter"));	
			}
		}

		// Unlike getScenarios, this collection is not paged: start and limit are null, and the
		// count is the size of the full list.
		ResourceCollection<ScenarioDetails> pc = new ResourceCollection<ScenarioDetails>(scenarios, 
                null, null, Long.valueOf(scenarios.size()), ScenarioLinks.makeDetailCollectionLinks(scenarios), 
                "application/vnd.sas.risk.scenario+json;charset=utf-8", "scenarios");

        HttpHeaders headers = new HttpHeaders();
        headers.set ("Content-Type", "application/vnd.sas.collection+json;charset=utf-8");
        headers.set("Content-Item", "application/vnd.sas.risk.scenario+json;charset=utf-8");

		return new ResponseEntity<ResourceCollection<ScenarioDetails>>(pc, headers, HttpStatus.OK);
	}
	
	/**
	 * Resource for the collection of fixed format scenario details.
	 * @param request the HTTP request
	 * @param histDate10 the historic anchor date (yyyy-mm-dd) for the scenarios and to convert them to fixed format
	 * @param fields the list of fields to return from each scenario. 
	 * @return the list of all 'applicable' scenarios details in fixed format.
	 * @throws Exception 
	 */
    @RequestMapping(method = { RequestMethod.GET, RequestMethod.HEAD }, 
    		produces = "application/vnd.sas.collection+json;charset=utf-8", 
            headers = "Accept-Item=application/vnd.sas.risk.scenario.fixed+json;charset=utf-8")
	public @ResponseBody ResponseEntity<ResourceCollection<ScenarioDetails>> getFixedScenarioDetails(HttpServletRequest request, 
	                                                                                                 @RequestParam("historyDate") String histDate10, 
	                                                                                                 @RequestParam(value = "fields", required = false) String fields) throws Exception {
		printHttpRequestInfo(request);
		
		final QueryExpression query = new QueryExpression("id", "baselineId", "name", "label", "scenarioVersion", "workGroup");		
		// Parsed before any query runs, so a malformed historyDate fails the request before the
		// repository is read.
		final Date histDate = convertDate(histDate10);

		// Same field rule as getScenarioDetails: only the exact token periods switches to the
		// horizon query.
		List<ScenarioDetails> scenarios;
		if (StringUtils.isEmpty(fields)) {
			 scenarios = scenarioService.getScenarioData(query.build(request, "filter"));
		} else {
			String[] list = fields.split(",");
			if (ArrayUtils.contains(list, "periods")) {
				scenarios = scenarioService.getScenarioHorizons(query.build(request, "filter"));
			} else {
				scenarios = scenarioService.getScenarioData(query.build(request, "filter"));	
			}
		}
		// Each scenario is converted against the parsed anchor date; the converted list, not the
		// stored one, is counted and returned.
		List<ScenarioDetails> converted = convertToFixedFormat(scenarios, histDate);
		// The raw historyDate text, not the parsed Date, goes into the collection links together
		// with the converted scenarios.
		ResourceCollection<ScenarioDetails> pc = new ResourceCollection<ScenarioDetails>(converted, 
                null, null, Long.valueOf(converted.size()), ScenarioLinks.makeFixedCollectionLinks(converted, histDate10), 
                "application/vnd.sas.risk.scenario.fixed+json;charset=utf-8", "scenarios");

        HttpHeaders headers = new HttpHeaders();
        headers.set ("Content-Type", "application/vnd.sas.collection+json;charset=utf-8");
        headers.set("Content-Item", "application/vnd.sas.risk.scenario.fixed+json;charset=utf-8");

		return new ResponseEntity<ResourceCollection<ScenarioDetails>>(pc, headers, HttpStatus.OK);
	}
	
	/**
	 * Exports all 'applicable' scenario details to CSV file in the WORK library.
	 */
	@RequestMapping(method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {"text/csv"})
    public @ResponseBody void getCSVScenarioDetails(HttpServletRequest request,
    		                                        HttpServletResponse response,
    		                                        @RequestParam(value = "federalFormat", required = false) boolean federalFormat) throws Exception {
		printHttpRequestInfo(request);

		final QueryExpression query = new QueryExpression("id", "baselineId", "name", "label", "scenarioVersion", "workGroup");
		// The CSV export covers the full filtered list with no paging.
		List<ScenarioDetails> scenarios = scenarioService.getScenarioData(query.build(request, "filter"));

		// export
		ImportExportLocationData locationData =
		        makeLocation(ServerLocationType.LIBNAME, "WORK", RandomStringUtils.randomAlphanumeric(8)+".csv", federalFormat);
		// The location built above writes to the WORK library under a random eight-character name
		// plus .csv, for example k3J9q0Zx.csv, so separate requests get separate files. Conversion
		// to fixed format runs only when the location reports a CSV file and federalFormat was
		// set; a missing federalFormat binds as false. The null date is passed through to the
		// conversion.
		if (locationData.isCSVFile() && federalFormat) {
		    scenarios = convertToFixedFormat(scenarios, null);
		}
		// The null third argument passes no data source, which is the same value getCube returns
		// when neither a name nor arguments are given.
		scenarioExportService.exportScenarioDetails(scenarios, locationData, null);

		// re-read
        FullName resolveLoc = scenarioExportService.validateLocation(locationData);
        // Declared outside the try so the finally block can delete and release whatever file
        // reference was obtained.
        FilerefServiceInterface fileToRead = null;
        try {
            // The export location is resolved again into a parent directory and short name, and
            // the written file is reopened by that path for reading.
            fileToRead = scenarioExportService.getFileRefForResults(resolveLoc.getParentName(), ServerLocationType.PATH, resolveLoc.getShortName());
            // A missing file reference or missing file info ends the request without writing a
            // body; the finally block still runs.
            if (fileToRead == null)
                return;
            if (fileToRead.getFileInfo() == null)
                return;

            // Streaming must finish before the finally block deletes the temporary file, so the
            // order of these steps matters.
            streamFile(fileToRead, response, "text/csv");
        } finally {
            // The temporary export is deleted and its reference released on every exit, including
            // after an exception; a failed delete is ignored so that the release still happens.
            if (fileToRead != null) {
                try {fileToRead.deleteFile();} catch (Exception e) {/* ignore */}
                scenarioExportService.releaseFileRefForResults(fileToRead);
            }
        }
	}

	/**
	 * Validates the scenarios specified as a request entity and reports the result
	 * without storing them.
	 * @param scenarios incoming JSON array of scenario elements
	 * @param request the HTTP request
	 * @return the validation report for the scenarios
	 * @throws Exception 
	 */
	@RequestMapping(value = "/report", 
			method=RequestMethod.POST, 
			consumes = {"application/json", "application/vnd.sas.collection+json;charset=utf-8"}, 
	        produces = { "application/json;charset=utf-8", 
                         "application/vnd.sas.risk.scenario.report+json;charset=utf-8"})
	@ResponseStatus(HttpStatus.OK)
	public @ResponseBody ResponseEntity<ResourceCollection<List<ScenarioDetails>>> listJsonScenarios(
										@RequestBody List<ScenarioDetails> scenarios, 
										@RequestParam(value = "dataSource", required = false) String dataSourceName, 
										@RequestParam(value = "dataSourceArgs", required = false) String dataSourceArgs,
										@RequestParam(value = "workGroup", required = false) String workGroupName, 
										HttpServletRequest request) throws Exception {
		printHttpRequestInfo(request);
		// Must run before the work-group check below, which reads the first element; a null or
		// empty list becomes the empty-file error.
		assertNotEmpty(scenarios);
		// Data-source name, type and arguments are stamped onto every scenario before validation,
		// so the report reflects them.
		addDataSourceInfo(scenarios, dataSourceName, dataSourceArgs, null);
		
		// The work group is read from the raw parameter map rather than the workGroup argument.
		// The precedence is: an explicit workGroup, then a WORKGROUP location, then the work group
		// inside dataSourceArgs, then the public group. When this method is called from
		// listPostedScenarios or listDatasetScenarios, the map is that of the original request.
		String inputGroupName = extractWorkGroup(request.getParameterMap());	
		// The work-group check receives only the first scenario's id and label version; the
		// remaining scenarios are not passed to it.
		scenarioService.doCheckWorkGroup(inputGroupName, scenarios.get(0).getRestId(), scenarios.get(0).getLabelVersion());
		// Group assignment comes before report generation, so the report is built from scenarios
		// that already carry the chosen group.
		scenarioService.assignToWorkGroup(scenarios, inputGroupName);
		// The report is a list of lists of scenarios; its outer size becomes the collection count
		// below.
		List<List<ScenarioDetails>> report = scenarioService.generateReport(scenarios);
        // Start is fixed at 0 and the count is the number of outer report entries, not the total
        // number of scenarios.
        ResourceCollection<List<ScenarioDetails>> pc = new ResourceCollection<List<ScenarioDetails>>(report, 0L, null, Long.valueOf(report.size()),
                ScenarioLinks.makeReportLinks(report), "application/vnd.sas.risk.scenario+json;charset=utf-8", "scenarios");
        
        HttpHeaders headers = new HttpHeaders();
        // The content type is the report media type, even though the collection names the full
        // scenario type for its items.
        headers.setContentType(ScenarioRepoAPI.REPORT_MEDIA_TYPE);

        return new ResponseEntity<ResourceCollection<List<ScenarioDetails>>>(pc, headers, HttpStatus.OK);
	}

    /**
     * Validates an array of new scenarios specified as a request entity.  If
     * valid, each will be asigned an identity and stored in the repository.
     * 
     * @param scenarios
     *            incoming JSON array of scenario elements
     * @param request
     *            the HTTP request
     * @return the successfully generated scenarios along with their access ids
     * @throws Exception
     */
    @RequestMapping(method = RequestMethod.POST, 
    		produces = "application/vnd.sas.collection+json;charset=utf-8", 
            consumes = {"application/json", 
                        "application/vnd.sas.collection+json;charset=utf-8" }, 
            headers = { "Accept-Item=application/vnd.sas.risk.scenario.summary+json;charset=utf-8",
                        "Content-Item=application/vnd.sas.risk.scenario+json;charset=utf-8" })
    @ResponseStatus(HttpStatus.OK)
    public @ResponseBody ResponseEntity<ResourceCollection<Scenario>> addJsonScenarios(
            @RequestBody List<ScenarioDetails> scenarios, 
            @RequestParam(value = "dataSource", required = false) String dataSourceName, 
            @RequestParam(value = "dataSourceArgs", required = false) String dataSourceArgs, 
            HttpServletRequest request) throws Exception {

        printHttpRequestInfo(request);

        // An empty body is rejected before the size limit and before any data-source lookup.
        assertNotEmpty(scenarios);

        // At most 50000 scenarios are accepted per request; 50001 fails with a plain Exception,
        // which carries no HTTP status of its own here.
        if (scenarios.size() > 50000) {
           throw new Exception("Too many scenarios.");
        }

        addDataSourceInfo(scenarios, dataSourceName, dataSourceArgs, null);
        // JSON imports are always placed in the public work group; this handler does not consult
        // the request parameters for a group.
        scenarioService.assignToWorkGroup(scenarios, scenarioService.getPublicWorkGroupName());

        // The client receives the summaries returned by the service, with their newly assigned
        // ids, not the posted objects.
        List<Scenario> result = scenarioService.importScenarios(scenarios);
        // An import that stores nothing is reported with the same empty-file error as an empty
        // request.
        assertNotEmpty(result);

        ResourceCollection<Scenario> pc = new ResourceCollection<Scenario>(result, 0L, null, Long.valueOf(result.size()),
                                                                ScenarioLinks.makeResultLinks(result),
                                                                "application/vnd.sas.risk.scenario.summary+json;charset=utf-8", "scenarios");

        HttpHeaders headers = new HttpHeaders();
        headers.set("Content-Type", "application/vnd.sas.collection+json;charset=utf-8");
        headers.set("Content-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");

        return new ResponseEntity<ResourceCollection<Scenario>>(pc, headers, HttpStatus.OK);
    }

    /**
     * Validates a single new scenario specified as a request entity.  If
     * valid, it will be asigned an identity and stored in the repository.
     * 
     * @param scenario
     *            incoming JSON element containing the scenario data
     * @param request
     *            the HTTP request
     * @return the successfully generated scenario with an access id for it
     * @throws Exception
     */
    @RequestMapping(method = RequestMethod.POST,
    		produces = "application/vnd.sas.risk.scenario+json;charset=utf-8",
            consumes = { "application/json", "application/vnd.sas.risk.scenario+json;charset=utf-8" })
    @ResponseStatus(HttpStatus.CREATED)
    public @ResponseBody ResponseEntity<ScenarioDetails> saveNewScenario(@RequestBody ScenarioDetails scenario, 
                                                                         HttpServletRequest request) throws Exception {
        
        printHttpRequestInfo(request);
        
        // Validation and id assignment happen inside createScenario; the returned object, not the
        // posted one, is linked and returned.
        ScenarioDetails saved = scenarioService.createScenario(scenario);
        // Called only for its effect on saved; nothing is taken from its result.
        ScenarioLinks.makeScenarioLinks(saved);
        
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(ScenarioRepoAPI.SCENARIO_MEDIA_TYPE);
        // Last-Modified is the stored modification time. Clients send this value back as
        // if-unmodified-since on updateScenario and lockUnlockScenario.
        headers.setLastModified(saved.getDateModified().getTime());

        return new ResponseEntity<ScenarioDetails>(saved, headers, HttpStatus.CREATED);
    }

	/**
	 * Validates the supplied file as scenario candidates.  
	 * @return a list of those scenarios as defined in file, along with validation status
	 * @throws Exception 
	 */
    @RequestMapping(value = "/report", 
    				method=RequestMethod.POST, 
    		        consumes = "multipart/form-data",
    		        produces = { "application/json;charset=utf-8", "application/vnd.sas.risk.scenario.report+json;charset=utf-8"})
	@ResponseStatus(HttpStatus.OK)
	public @ResponseBody ResponseEntity<ResourceCollection<List<ScenarioDetails>>> listPostedScenarios(
	                                                        @RequestParam(FILE_PARAM) MultipartFile file, 
	                                                        @RequestParam(value = "historyDate", required = false) String histDate10, 
	                                                        @RequestParam(value = "dataSource", required = false) String dataSourceName, 
	                                                        @RequestParam(value = "dataSourceArgs", required = false) String dataSourceArgs, 
	                                                        @RequestParam(value = "workGroup", required = false) String workGroupName, 
	                                                        HttpServletRequest request) throws Exception {

		printHttpRequestInfo(request);           

		String fileName = ""; // for error messages
		Locale locale = null;
		// Built before the try so every catch block can log the request's date and data-source
		// parameters; the uploaded file name is prepended once it is known.
		String debugTag = "  date=" + histDate10 + "  dataSourceName=" + dataSourceName 
				+  "  dataSourceArgs=" + dataSourceArgs + " ";
		try {


			fileName = file.getOriginalFilename();
			debugTag = " posting file: " +  fileName + debugTag;
			log.debug("Entering list posted scenarios. " + debugTag);
			// The locale is read inside the try so the SQLException branch can localize its
			// remediation text; if an earlier step throws, it stays null.
			locale = getLocale();
			Date histDate = convertDate(histDate10);
			assertNotEmpty(file);

			List<ScenarioDetails> details;
			// The parser is chosen by the part's content type, with the file name deciding only
			// for the legacy Excel type.
			String ctype = getContentType(file);


			details = new ArrayList<ScenarioDetails>();
			String filename = file.getOriginalFilename();
			String inputGroupName = extractWorkGroup(request.getParameterMap());



			// Four content types are accepted, each compared exactly. An xlsx workbook goes to the
			// Excel reader. text/csv, and the legacy Excel type with a .csv file name, go to the
			// CSV reader. The dataset type goes to the dataset reader with the full file name.
			// Anything else, including the legacy Excel type with another name, is rejected as 415
			// Unsupported Media Type.
			if (StringUtils.equals(ctype, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
				details = scenarioService.readExcelScenarios(file.getInputStream(), histDate, inputGroupName);
			} else if (StringUtils.equals(ctype, "text/csv")){
				// A CSV upload whose name lacks the suffix gets one, so rates becomes rates.csv;
				// the case-insensitive test leaves RATES.CSV alone, and an empty name stays empty.
				if (!StringUtils.isEmpty(filename) && !filename.toLowerCase().endsWith(".csv")) {
					filename += ".csv";
				}
				details = scenarioService.readCSVScenarios(file.getInputStream(), filename, histDate, inputGroupName);
			} else if (StringUtils.equals(ctype, "application/vnd.ms-excel")
					&& !StringUtils.isEmpty(filename) && filename.toLowerCase().endsWith(".csv")) {
				details = scenarioService.readCSVScenarios(file.getInputStream(), filename, histDate, inputGroupName);
			} else if (StringUtils.equals(ctype, "application/x-sas-data")) {
				details = scenarioService.readDatasetScenarios(file.getInputStream(), filename, histDate, inputGroupName);
			} else {
				// This RestException is caught by the generic catch below, logged, and rethrown
				// unchanged.
				throw new RestException(new Error(HttpStatus.UNSUPPORTED_MEDIA_TYPE.value(), 0, ""));
			}


			// Hands the parsed scenarios to the JSON report handler, which applies the data source
			// and work group; exceptions thrown from it also pass through the catch blocks below.
			return listJsonScenarios(details, dataSourceName, dataSourceArgs, inputGroupName, request);

		} catch (IOException e) {
			// I/O failures while reading the upload become the default server error for the
			// current locale.
			log.error("Error list posted scenarios. " +  debugTag + e.getMessage(), e);
			throw new RestException(getDefaultServerError(getLocale()));
		} catch (SQLException e) {
			log.error("Error list posted scenarios. " +  debugTag + e.getMessage(), e);
			// SQL errors from parsing are treated as bad input: a 400 with the INVALID_INPUT code,
			// the exception's own localized message and a generic remediation text.
			throw new RestException(new Error(HttpStatus.BAD_REQUEST.value(), 
					ScenarioErrorCode.INVALID_INPUT.getValue(), e.getLocalizedMessage(), null, 
					I18NResolver.getText("generic.exception.remediation.txt", locale), null));	
		} catch (Exception e) {
			// Every other exception, including the 415 above and any RestException from the
			// report, is logged with the debug tag and rethrown as is.
			log.error("Error list posted scenarios. " +  debugTag + e.getMessage(), e);
			throw e;
		}
	}
	
	
	/**
	 * Imports the supplied file as scenario candidates.  
     * @param request the HTTP request
	 * @return a list of those scenarios successfully imported; may differ
	 *   from the input request due to the unique id's assigned to each input scenario.
	 * @throws Exception 
	 */
    @RequestMapping(method=RequestMethod.POST, 
    		        consumes = "multipart/form-data",
                    produces = "application/vnd.sas.collection+json;charset=utf-8", 
                    headers="Accept-Item=application/vnd.sas.risk.scenario.summary+json;charset=utf-8")
	@ResponseStatus(HttpStatus.OK)
	public @ResponseBody ResponseEntity<ResourceCollection<Scenario>> importPostedScenarios(HttpServletRequest request, 
	                                                                                             @RequestParam(FILE_PARAM) MultipartFile file, 
	                                                                                             @RequestParam(value = "historyDate", required = false) String histDate10, 
	                                                                                             @RequestParam(value = "dataSource", required = false) String dataSourceName, 
	                                                                                             @RequestParam(value = "dataSourceArgs", required = false) String dataSourceArgs, 
	                                                                                             @RequestParam(value = "workGroup", required = false) String workGroupName) throws Exception {
		printHttpRequestInfo(request);           

		String fileName = ""; // for error messages
		Locale locale = null;
		String debugTag = "  date=" + histDate10 + "  dataSourceName=" + dataSourceName 
				+  "  dataSourceArgs=" + dataSourceArgs + " ";
		try {

			fileName = file.getOriginalFilename();
			debugTag = " posting file: " +  fileName + debugTag;
			log.debug("Entering import posted scenarios. " + debugTag);
			locale = getLocale();
			Date histDate = convertDate(histDate10);
			assertNotEmpty(file);

			// The content type is taken from the part the same way as in listPostedScenarios.
			String ctype = getContentType(file);

			String inputGroupName = extractWorkGroup(request.getParameterMap());

			List<ScenarioDetails> imports;
			String filename = file.getOriginalFilename();
			// Same dispatch as listPostedScenarios, with two differences: the CSV file name is not
			// given a .csv suffix, and the legacy Excel type is matched with endsWith instead of
			// equals.
			if (StringUtils.equals(ctype, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
				imports = scenarioService.readExcelScenarios(file.getInputStream(), histDate, inputGroupName);
			} else if (StringUtils.equals(ctype, "text/csv")){
				imports = scenarioService.readCSVScenarios(file.getInputStream(), filename, histDate, inputGroupName);
			} else if (StringUtils.endsWith(ctype, "application/vnd.ms-excel") && !StringUtils.isEmpty(filename) && filename.toLowerCase().endsWith(".csv")) {
				imports = scenarioService.readCSVScenarios(file.getInputStream(), filename, histDate, inputGroupName);
			} else if (StringUtils.equals(ctype, "application/x-sas-data")) {
				// The dataset reader gets the name without its extension, so rates.dat becomes
				// rates; the report path passes the full name instead.
				final String datasetname = FilenameUtils.removeExtension(filename);
				imports = scenarioService.readDatasetScenarios(file.getInputStream(), datasetname, histDate, inputGroupName);
			} else {
				throw new RestException(new Error(HttpStatus.UNSUPPORTED_MEDIA_TYPE.value(), 0, ""));
			}

			// Rejects a file that parsed to no scenarios before any data-source lookup or storage.
			assertNotEmpty(imports);

			// No separate work-group assignment follows here; the group is only passed to the
			// readers above.
			addDataSourceInfo(imports, dataSourceName, dataSourceArgs, null);
			List<Scenario> result = scenarioService.importScenarios(imports);
			assertNotEmpty(result);
			ResourceCollection<Scenario> pc = new ResourceCollection<Scenario>(result, 0L, null, Long.valueOf(result.size()), 
					ScenarioLinks.makeResultLinks(result), "application/vnd.sas.risk.scenario.summary+json;charset=utf-8", "scenarios");

			HttpHeaders headers = new HttpHeaders();
			headers.set ("Content-Type", "application/vnd.sas.collection+json;charset=utf-8");
			headers.set("Content-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");

			return new ResponseEntity<ResourceCollection<Scenario>>(pc, headers, HttpStatus.OK);
		} catch (IOException e) {
			log.error("Importing posted scenarios. Failed. " + debugTag + e.getMessage(), e);
			throw new RestException(getDefaultServerError(getLocale()));
		} catch (SQLException e) {
			log.error("Importing posted scenarios. Failed. " + debugTag + e.getMessage(), e);
			// Unlike the report path, SQL errors here carry error code 0 rather than
			// INVALID_INPUT.
			throw new RestException(new Error(HttpStatus.BAD_REQUEST.value(), 
					0, e.getLocalizedMessage(), null, 
					I18NResolver.getText("generic.exception.remediation.txt", locale), null));	
		} catch (Exception e) {
			log.error("Importing posted scenarios. Failed. " + debugTag + e.getMessage(), e);
			throw e;
		}
	}

	
	/**
	 * Validates the supplied dataset as a scenario candidates.  
	 * @return a list of those scenarios as defined in dataset, along with validation status
	 * @throws Exception 
	 */
    @RequestMapping(value = "/report", 
    				method = RequestMethod.POST, 
    		        produces = { "application/json;charset=utf-8", 
    		                     "application/vnd.sas.risk.scenario.report+json;charset=utf-8" })
	@ResponseStatus(HttpStatus.OK)	
	public @ResponseBody ResponseEntity<ResourceCollection<List<ScenarioDetails>>> listDatasetScenarios(
													@RequestParam(value = "baseDir", required = false) String baseDir, 
													@RequestParam(value = "dataset", required = false) String dataset, 
													@RequestParam(value = "fileName", required = false) String fileName, 
													@RequestParam(value = "location", required = false) String location, 
													@RequestParam(value = "locationType", required = false) String locationType, 
													@RequestParam(value = "swcName", required = false) String swcKey, 
													@RequestParam(value = "swcProperty", required = false) String swcProperty, 
													@RequestParam(value = "subDirectory", required = false) String subDir,
													@RequestParam(value = "historyDate", required = false) String histDate10, 
													@RequestParam(value = "dataSource", required = false) String dataSourceName, 
													@RequestParam(value = "dataSourceArgs", required = false) String dataSourceArgs,
													@RequestParam(value = "workGroup", required = false) String workGroupName, 
													HttpServletRequest request) throws Exception {

	    // The named parameters are bound only for the mapping; everything is read again from the
	    // request's parameter map below.
	    try {
    		printHttpRequestInfo(request);
    		// Builds the location from all request parameters, just as makeLocation builds one
    		// from a map it assembles itself.
    		ImportExportLocationData locationData = new ImportExportLocationData(request.getParameterMap());
    		// Resolves the location to a parent directory and a short name; an invalid location
    		// fails here, before any reading.
    		FullName fn = scenarioExportService.validateLocation(locationData);
    		String dsResolvedName = fn.getShortName(); 
    		final Date histDate = convertDate(histDate10);
    
    		String inputGroupName = extractWorkGroup(request.getParameterMap());
            
    		List<ScenarioDetails> details = new ArrayList<ScenarioDetails>();
    		// The suffix test is case-insensitive, so RATES.CSV and rates.csv both take the CSV
    		// branch. A .xlsx name takes the Excel branch, and any other name is read as a dataset
    		// by its resolved short name. The CSV and Excel readers get the file name with its
    		// suffix; the dataset reader does not.
    		String lowerFilename = locationData.getFileNameWithSuffix().toLowerCase();
    		if (lowerFilename.endsWith(".csv")) {
    			details = scenarioService.readCSVScenarios(fn.getParentName(), locationData.getFileNameWithSuffix(), histDate, inputGroupName);
    		} else if (lowerFilename.endsWith(".xlsx")) {
    			details = scenarioService.readExcelScenarios(fn.getParentName(), locationData.getFileNameWithSuffix(), histDate, inputGroupName);	
    		} else {
    			details = scenarioService.readDatasetScenarios(fn.getParentName(), dsResolvedName, histDate, inputGroupName);	
    		}

    		// Validation and reporting go through the same path as JSON input, including
    		// data-source stamping and the work-group check.
    		return listJsonScenarios(details, dataSourceName, dataSourceArgs, inputGroupName, request);

	    } catch (Exception e){
	        // Logging is wrapped so that a failure inside log.error cannot replace the original
	        // exception, which is always rethrown.
	        try {
	            log.error("An error occured in list dataset scenarios. " + e.getMessage(), e);
	        } catch (Throwable t) {
	            
	        }
	        throw e;
	    }
	}
	
	
	/**
	 * Imports the identified dataset as scenario candidates.  
     * @param request the HTTP request
	 * @return a list of those scenarios successfully imported; may differ
	 *   from the input request due to the unique id's assigned to each input scenario.
	 * @throws Exception 
	 */
    @RequestMapping(method = RequestMethod.POST, 
    		        produces = "application/vnd.sas.collection+json;charset=utf-8",
                    headers = "Accept-Item=application/vnd.sas.risk.scenario.summary+json;charset=utf-8")
	@ResponseStatus(HttpStatus.OK)	
	public @ResponseBody ResponseEntity<ResourceCollection<Scenario>> importDatasetScenarios(@RequestParam(value = "baseDir", required = false) String baseDir, 
																									@RequestParam(value = "dataset", required = false) String dataset, 
																									@RequestParam(value = "fileName", required = false) String fileName, 
																									@RequestParam(value = "location", required = false) String location, 
																									@RequestParam(value = "locationType", required = false) String locationType, 
																									@RequestParam(value = "swcName", required = false) String swcKey, 
																									@RequestParam(value = "swcProperty", required = false) String swcProperty,
																									@RequestParam(value = "subDirectory", required = false) String subDir,
																									@RequestParam(value = "historyDate", required = false) String histDate10, 
																									@RequestParam(value = "dataSource", required = false) String dataSourceName, 
																									@RequestParam(value = "dataSourceArgs", required = false) String dataSourceArgs,
																							   	    @RequestParam(value = "workGroup", required = false) String workGroupName, 
																							   	  HttpServletRequest request) throws Throwable {
	    // Declared to throw Throwable so the catch below can rethrow any error unchanged after
	    // logging it.
	    try {
    		printHttpRequestInfo(request);
    		
    		ImportExportLocationData locationData = new ImportExportLocationData(request.getParameterMap());		
    		FullName resolveLoc = scenarioExportService.validateLocation(locationData);
    		// The baseDir and dataset arguments are overwritten with the resolved location, so the
    		// client's raw values are not used past this point.
    		baseDir = resolveLoc.getParentName(); 
    		dataset = resolveLoc.getShortName(); 
    		
    		final Date histDate = convertDate(histDate10);
    		
    		String inputGroupName = extractWorkGroup(request.getParameterMap());
    		
    		List<ScenarioDetails> imports = new ArrayList<ScenarioDetails>();
    		// Only a .csv suffix, in any case, selects the CSV reader; every other name goes to
    		// the dataset reader with the resolved short name.
    		if (locationData.getFileNameWithSuffix().toLowerCase().endsWith(".csv")) {
    			imports = scenarioService.readCSVScenarios(baseDir, locationData.getFileNameWithSuffix(), histDate, inputGroupName);
    		} else {
    			imports = scenarioService.readDatasetScenarios(baseDir, dataset, histDate, inputGroupName);	
    		}
    
    		// Same guards as the upload import: no scenarios parsed, or none stored, both end in
    		// the empty-file error.
    		assertNotEmpty(imports);
    
    		addDataSourceInfo(imports, dataSourceName, dataSourceArgs, null);
    		List<Scenario> result = scenarioService.importScenarios(imports);
    		assertNotEmpty(result);
    			ResourceCollection<Scenario> pc = new ResourceCollection<Scenario>(result, 0L, null, Long.valueOf(result.size()), 
    				ScenarioLinks.makeResultLinks(result), "application/vnd.sas.risk.scenario.summary+json;charset=utf-8", "scenarios");

    			HttpHeaders headers = new HttpHeaders();
    			headers.set ("Content-Type", "application/vnd.sas.collection+json;charset=utf-8");
    			headers.set("Content-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");

    			return new ResponseEntity<ResourceCollection<Scenario>>(pc, headers, HttpStatus.OK);
	    } catch (Throwable e){
	        // As in listDatasetScenarios, a failure inside logging is swallowed so that the
	        // original error is the one rethrown.
	        try {
	            log.error("An error occured while importing the scenarios dataset. " + e.getMessage(), e);
	        } catch (Throwable t) {
	            
	        }
	        throw e;
	    }
	}

	
	/**
	 * Applies a JSON patch to the scenario collection.
	 * @return the summaries of the patched scenarios
	 */
	@RequestMapping(method = RequestMethod.PATCH,
			consumes = "application/json-patch+json;charset=utf-8", 
			produces = "application/vnd.sas.collection+json;charset=utf-8", 
			headers = "Accept-Item=application/vnd.sas.risk.scenario.summary+json;charset=utf-8")
	@ResponseStatus(HttpStatus.OK)
	public @ResponseBody ResponseEntity<ResourceCollection<Scenario>> patchScenarios(@RequestBody JsonPatch patch, 
	        @RequestParam(value="cascade", required=false) boolean cascade) throws Exception {
	    // Logs only the method name; the patch body and cascade flag are not written out.
	    log.info("patchScenarios");
	    try {
	        // The whole patch is applied by the service; the cascade flag is passed through
	        // unchanged and binds as false when absent.
	        List<Scenario> result = scenarioService.patchScenarios(patch, cascade);
	        ResourceCollection<Scenario> pc = new ResourceCollection<Scenario>(result, 0L, null, Long.valueOf(result.size()), 
	                ScenarioLinks.makeResultLinks(result), "application/vnd.sas.risk.scenario.summary+json;charset=utf-8", "scenarios");

	        HttpHeaders headers = new HttpHeaders();
	        headers.set ("Content-Type", "application/vnd.sas.collection+json;charset=utf-8");
	        headers.set("Content-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");
	        // Content-Location is set to the href of the /scenarios self link built by LinkUtils.
	        headers.set("Content-Location", LinkUtils.makeLink("GET", "self", "/scenarios").getHref());
	        return new ResponseEntity<ResourceCollection<Scenario>>(pc, headers, HttpStatus.OK);
	    } catch (LocalizedException x) {
	        Locale locale = getLocale();
	        throw new RestException(new Error(HttpStatus.UNPROCESSABLE_ENTITY.value(), x.getMessageId(), x.getMessage(locale), 
	                null, x.getRemediation(locale), new Links()));
	    }
	}	

	/**
	 * Resource for a single scenario.
	 * @return the scenario identified by the scenario id
	 * @throws RestException 
	 */
	@RequestMapping(value="/{scenarioId}", method = {RequestMethod.GET,RequestMethod.HEAD}, 
	        produces = {"application/json;charset=utf-8", 
	                    "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"})
	public @ResponseBody ResponseEntity<Scenario> getScenario(@PathVariable("scenarioId")int scenarioId, 
	        HttpServletRequest request) throws RestException {
	    printHttpRequestInfo(request);
	    try {
	        // Looks up the summary by numeric id. A missing row surfaces as
	        // EmptyResultDataAccessException or LocalizedException, and both become the same 404
	        // with a help link.
	        Scenario scenario = scenarioService.getScenario(scenarioId);
	        ScenarioLinks.makeScenarioLinks(scenario);
	        
	        HttpHeaders headers = new HttpHeaders();
	        headers.setContentType(ScenarioRepoAPI.SUMMARY_MEDIA_TYPE);
	        headers.setLastModified(scenario.getDateModified().getTime());

	        return new ResponseEntity<Scenario>(scenario, headers, HttpStatus.OK);
	    } catch (EmptyResultDataAccessException e) {
            // singleton object lookup
            Links links = new Links(new Link[]{new Link("GET", "help", 
                    "/static/doc/GET_404")});
            throw new RestException(makeNotFoundError(scenarioId, links));
        } catch (LocalizedException x) {
            // transform exception to http error
            Links links = new Links(new Link[]{new Link("GET", "help", 
                    "/static/doc/GET_404")});
            throw new RestException(makeNotFoundError(scenarioId, links));
        }
	}
	
	/**
	 * Resource for a single scenario.
	 * @return the scenario identified by the scenario key
	 * @throws RestException 
	 */
	@RequestMapping(value="/{scenarioId}", method = {RequestMethod.GET,RequestMethod.HEAD}, 
	        produces = "application/vnd.sas.risk.scenario+json;charset=utf-8")
	public @ResponseBody ResponseEntity<ScenarioDetails> getScenarioData(@PathVariable("scenarioId") int scenarioKey, HttpServletRequest request) throws Exception {
	    printHttpRequestInfo(request);
	    try{
	        // This lookup can also return null, and the null case gets the same 404 as the
	        // exceptions below.
	        ScenarioDetails scenario = scenarioService.getScenarioData(scenarioKey);
            if (scenario == null) {
                Links links = new Links(new Link[]{new Link("GET", "help", 
                        "/static/doc/GET_404")});
                // Thrown inside the try but not caught there, because only
                // EmptyResultDataAccessException and LocalizedException are handled.
                throw new RestException(makeNotFoundError(scenarioKey, links));
            }
	        ScenarioLinks.makeScenarioLinks(scenario);
	        
	        HttpHeaders headers = new HttpHeaders();
	        headers.setContentType(ScenarioRepoAPI.SCENARIO_MEDIA_TYPE);
	        headers.setLastModified(scenario.getDateModified().getTime());

	        return new ResponseEntity<ScenarioDetails>(scenario, headers, HttpStatus.OK);
        } catch (EmptyResultDataAccessException e) {
            // singleton object lookup
            Links links = new Links(new Link[]{new Link("GET", "help", 
                    "/static/doc/GET_404")});
            throw new RestException(makeNotFoundError(scenarioKey, links));
        } catch (LocalizedException x) {
            // transform exception to http error
            Links links = new Links(new Link[]{new Link("GET", "help", 
                    "/static/doc/GET_404")});
            throw new RestException(makeNotFoundError(scenarioKey, links));
        }
	}	
	
	
	/**
	 * Resource for a single scenario fixed format details.
	 * 
	 * @param scenarioKey the key of the scenario
	 * @param histDate10 the historic anchor date (yyyy-mm-dd) for the scenarios
	 * @param request the HTTP request
	 * @return the scenario identified by the scenario key
	 * @throws Exception 
	 */
	@RequestMapping(value = "/{scenarioId}", method = {RequestMethod.GET,RequestMethod.HEAD}, 
	        produces = "application/vnd.sas.risk.scenario.fixed+json;charset=utf-8")
	public @ResponseBody ResponseEntity<ScenarioDetails> getFixedScenarioData(@PathVariable("scenarioId") int scenarioKey,
	                                                                          @RequestParam("historyDate") String histDate10, 
	                                                                          HttpServletRequest request) throws Exception {
		log.info("getFixedScenarioDetails scenarioId=" + scenarioKey + "; histDate=" + histDate10);
        printHttpRequestInfo(request);
	    try{
	    	// The date is parsed before the lookup, so a bad historyDate fails without reading the
	    	// scenario.
	    	Date histDate = convertDate(histDate10);
	        ScenarioDetails scenario = scenarioService.getScenarioData(scenarioKey);
            if (scenario == null) {
            	Links links = new Links(new Link[]{new Link("GET", "help", 
            			"/static/doc/GET_404")});
            	throw new RestException(makeNotFoundError(scenarioKey, links));
            }
	        ScenarioLinks.makeScenarioLinks(scenario);
	        
	        HttpHeaders headers = new HttpHeaders();
	        headers.setContentType(ScenarioRepoAPI.SCENARIO_FIXED_MEDIA_TYPE);
	        // Last-Modified comes from the stored scenario, taken before conversion.
	        headers.setLastModified(scenario.getDateModified().getTime());

	        // Conversion runs after the headers are built, using the parsed anchor date; a
	        // conversion error that is neither EmptyResultDataAccessException nor
	        // LocalizedException leaves the method unchanged.
	        ScenarioDetails fixed =  getFixedFormatService().toFixedFormat(scenario, histDate);
	        return new ResponseEntity<ScenarioDetails>(fixed, headers, HttpStatus.OK);
        } catch (EmptyResultDataAccessException e) {
            // singleton object lookup
            Links links = new Links(new Link[]{new Link("GET", "help", 
                    "/static/doc/GET_404")});
            throw new RestException(makeNotFoundError(scenarioKey, links));
        } catch (LocalizedException x) {
            // transform exception to http error
            Links links = new Links(new Link[]{new Link("GET", "help", 
                    "/static/doc/GET_404")});
            throw new RestException(makeNotFoundError(scenarioKey, links));
        }
	}	
	
	/**
	 * Exports a single scenario detail to CSV file in the WORK library and streams it
	 * to the response.
	 * 
	 * @param scenarioKey the key of the scenario
	 * @param federalFormat indicates CSV output should conform to fixed format
	 * @param request the HTTP request
	 * @param response the HTTP response
	 * @throws Exception 
	 */
	@RequestMapping(value="/{scenarioId}", method = {RequestMethod.GET,RequestMethod.HEAD}, produces = {"text/csv"})
    public @ResponseBody void getCSVScenarioData(@PathVariable("scenarioId") int scenarioKey, 
                                                 @RequestParam(value = "federalFormat", required = false) boolean federalFormat,
                                                 HttpServletRequest request, 
                                                 HttpServletResponse response) throws Exception {
        printHttpRequestInfo(request);
        // Stays null until the export is reopened; the finally block acts only on a non-null
        // reference.
        FilerefServiceInterface fileToRead = null;
		try{
			// Wraps the single key in a one-element list for the list form of getScenarioData; a
			// key of 7 becomes [7].
			List<Integer> scenarioIds = Arrays.asList(scenarioKey);

			// export
			ImportExportLocationData locationData =
		        makeLocation(ServerLocationType.LIBNAME, "WORK", RandomStringUtils.randomAlphanumeric(8)+".csv", federalFormat);
			
			List<ScenarioDetails> scenarios = scenarioService.getScenarioData(scenarioIds);
	        // Here federalFormat alone triggers conversion, without the isCSVFile test used by the
	        // collection export; the location built above always has a .csv name.
	        if (federalFormat) {
	            scenarios = convertToFixedFormat(scenarios, null);
	        }
			scenarioExportService.exportScenarioDetails(scenarios, locationData, null);

			// re-read
            FullName resolveLoc = scenarioExportService.validateLocation(locationData);
            // Reopens the just-written export by its resolved path; a null reference or missing
            // file info returns with an empty body.
            fileToRead = scenarioExportService.getFileRefForResults(resolveLoc.getParentName(), ServerLocationType.PATH, resolveLoc.getShortName());
            if (fileToRead == null)
                return;
            if (fileToRead.getFileInfo() == null)
                return;

        	streamFile(fileToRead, response, "text/csv");
        	
        } catch (EmptyResultDataAccessException e) {
            // singleton object lookup
            Links links = new Links(new Link[]{new Link("GET", "help", 
                    "/static/doc/GET_404")});
            // An unknown key surfaces here from the lookup and becomes a 404 with a help link; the
            // finally block then has nothing to release, because fileToRead is still null.
            throw new RestException(makeNotFoundError(scenarioKey, links));
        } catch (LocalizedException x) {
            // transform exception to http error
            Links links = new Links(new Link[]{new Link("GET", "help", 
                    "/static/doc/GET_404")});
            throw new RestException(makeNotFoundError(scenarioKey, links));
        } finally {
            // Runs on success and on error: a delete failure is ignored, and the release follows
            // once a reference exists.
            if (fileToRead != null) {
                try {fileToRead.deleteFile();} catch (Exception e) {/* ignore */}
                scenarioExportService.releaseFileRefForResults(fileToRead);
            }
        }
	}	
    /**
     * Constructs an export/location indicator to write to local dataset
     * @param type the location type
     * @param location the location name
     * @param filename the file name
     * @param federal indicates CSV output should conform to fixed format
     * @return the location data
     */
    private ImportExportLocationData makeLocation(ServerLocationType type, String location, String filename, boolean federal) {
        // Mirrors the shape of a servlet parameter map, with one String array per name, so
        // ImportExportLocationData reads it the same way as HTTP input. For example, LIBNAME,
        // WORK, k3J9q0Zx.csv and false give locationType=[LIBNAME], location=[WORK],
        // fileName=[k3J9q0Zx.csv] and federalFormat=[false].
        Map<String,String[]> locationParms = new HashMap<String,String[]>();
        // name() yields the enum constant's declared name.
        locationParms.put("locationType", new String[] {type.name()});
        locationParms.put("location", new String[] {location});
        locationParms.put("fileName", new String[] {filename});
        locationParms.put("federalFormat", new String[] {String.valueOf(federal)});
        
        return new ImportExportLocationData(locationParms);
    }
	
    /**
	 * Updates the scenario identified by path and using the data from the entity payload.
	 * @param scenarioId key of scenario to update
	 * @param scenario the new scenario data
	 * @param modDate the last modified date known to the client
	 * @throws RestException 
	 */
    @RequestMapping(value="/{scenarioId}", method=RequestMethod.PUT, 
            produces = {"application/json;charset=utf-8", 
                        "application/vnd.sas.risk.scenario+json;charset=utf-8"})
    public @ResponseBody ResponseEntity<ScenarioDetails> updateScenario(HttpServletRequest request,
            @PathVariable("scenarioId")int scenarioId, 
            @RequestBody ScenarioDetails scenario, 
            @RequestHeader(value="if-unmodified-since", required=false) Date modDate) throws RestException {
        printHttpRequestInfo(request);
        // The log shows the id from the body, which may differ from the path id checked below.
        log.info("updateScenario scenarioId=" + scenario.getRestId() + "; last modified " + modDate);
        Locale locale = getLocale();
        // A missing if-unmodified-since header is answered with 428 Precondition Required, since
        // the date comparison below needs it.
        if (modDate == null) {
            // client should have last modified date already
            Error err = new Error(HttpStatus.PRECONDITION_REQUIRED.value(), 0, null);
            throw new RestException(err);
        }
        // Both conditions must hold: the path id equals the body's id, and the header date equals
        // the body's modification time at whole-second precision. Both sides are divided by 1000
        // because HTTP date headers carry only seconds. For example, 5123 ms and 5999 ms both give
        // 5 and match, while 5999 and 6000 do not. Any mismatch is a 400 inconsistency error.
        if (scenarioId == scenario.getRestId() && modDate.getTime()/1000 == scenario.getDateModified().getTime()/1000) {
            try {
                // Returns the stored version, whose new modification time becomes Last-Modified
                // for the client's next conditional request.
                ScenarioDetails updated = scenarioService.updateScenario(scenario);
                ScenarioLinks.makeScenarioLinks(updated);
                HttpHeaders headers = new HttpHeaders();
                headers.setContentType(ScenarioRepoAPI.SCENARIO_MEDIA_TYPE);
                headers.setLastModified(updated.getDateModified().getTime());
                return new ResponseEntity<ScenarioDetails>(updated, headers, HttpStatus.OK);
            } catch (EmptyResultDataAccessException e) {
                // singleton object lookup
                Links links = new Links(new Link[]{new Link("GET", "help", 
                        "/static/doc/GET_404")});
                throw new RestException(makeNotFoundError(scenarioId, links));
            } catch (LocalizedException x) {
                // transform exception to http error
                switch (ScenarioErrorCode.byValue(x.getMessageId())){
                case SCENARIO_ID_NOT_FOUND:
                    throw new RestException(makeNotFoundError(scenarioId, new Links()));
                case OPTIMISTIC_LOCK_FAILURE:
                    throw new RestException(new Error(HttpStatus.PRECONDITION_FAILED.value(), 
                            x.getMessageId(), x.getMessage(locale), null, 
                            x.getRemediation(locale), new Links()));
                case UNAUTHORIZED_ACTION:
                    throw new RestException(new Error(HttpStatus.FORBIDDEN.value(), 
                            x.getMessageId(), x.getMessage(locale), null, 
                            x.getRemediation(locale), new Links()));
                default:
                    throw new RestException(new Error(HttpStatus.BAD_REQUEST.value(), 
                            x.getMessageId(), x.getMessage(locale), null, 
                            x.getRemediation(locale), new Links()));
                }
            }
        } else {
            // key inconsistency; report client error
            Error err = new Error(HttpStatus.BAD_REQUEST.value(), 0, 
                                  I18NResolver.getText("inconsistent.update.request.txt"));
            throw new RestException(err);
        }
    }
	
    /**
     * Locks or unlocks the scenario identified by path.
     * @param scenarioId key of scenario to lock/unlock
     * @param locked flag to indicate intended locked state of scenario
     * @throws RestException 
     */
    @RequestMapping(value="/{scenarioId}/locked", method=RequestMethod.PUT, 
            produces = {"application/json;charset=utf-8", 
                        "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"})
    public @ResponseBody ResponseEntity<Scenario> lockUnlockScenario(
            @PathVariable("scenarioId")int scenarioId,
            @RequestParam(value = "value", required = true) boolean locked, 
            @RequestHeader(value="if-unmodified-since", required=false) Date modDate, 
            HttpServletRequest request) throws RestException {
        printHttpRequestInfo(request);
        // The value parameter is required, so true locks and false unlocks; the log line records
        // which.
        log.info((locked ? "lock": "unlock") + " scenarioId=" + scenarioId + "; last modified " + modDate);
        Locale locale = getLocale();
        if (modDate == null) {
            // client should have last modified date already
            Error err = new Error(HttpStatus.PRECONDITION_REQUIRED.value(), 0, null);
            throw new RestException(err);
        }
        try {
            // Unlike updateScenario, the header date is passed to the service as is, and this
            // method makes no id or date comparison of its own.
            Scenario updated = scenarioService.setScenarioLocked(scenarioId, locked, modDate);
            ScenarioLinks.makeScenarioLinks(updated);
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(ScenarioRepoAPI.SUMMARY_MEDIA_TYPE);
            headers.setLastModified(updated.getDateModified().getTime());
            return new ResponseEntity<Scenario>(updated, headers, HttpStatus.OK);
        } catch (EmptyResultDataAccessException e) {
            // singleton object lookup
            Links links = new Links(new Link[]{new Link("GET", "help", 
                    "/static/doc/GET_404")});
            throw new RestException(makeNotFoundError(scenarioId, links));
        } catch (LocalizedException x) {
            // transform exception to http error
            switch (ScenarioErrorCode.byValue(x.getMessageId())){
            case SCENARIO_ID_NOT_FOUND:
                throw new RestException(makeNotFoundError(scenarioId, new Links()));
            case OPTIMISTIC_LOCK_FAILURE:
                throw new RestException(new Error(HttpStatus.PRECONDITION_FAILED.value(), 
                        x.getMessageId(), x.getMessage(locale), null, 
                        x.getRemediation(locale), new Links()));
            case UNAUTHORIZED_ACTION:
                throw new RestException(new Error(HttpStatus.FORBIDDEN.value(), 
                        x.getMessageId(), x.getMessage(locale), null, 
                        x.getRemediation(locale), new Links()));
            default:
                throw new RestException(new Error(HttpStatus.BAD_REQUEST.value(), 
                        x.getMessageId(), x.getMessage(locale), null, 
                        x.getRemediation(locale), new Links()));
            }
        }
    }
    
	/**
	 * Deletes the stored scenario. 
	 * @param scenarioKey
	 * @param cascade
	 * @throws RestException
	 */
	@RequestMapping(value="/{scenarioId}", method=RequestMethod.DELETE)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public @ResponseBody void removeScenario(@PathVariable("scenarioId") int scenarioKey,
	        @RequestParam(value = "cascade", required = false) boolean cascade
	) throws RestException {
	    // Only the id is logged here; printHttpRequestInfo is not called.
	    log.info("removeScenario scenarioId=" + scenarioKey);
	    try {
	        // Reads the scenario first, so an unknown id becomes a 404 before any delete is
	        // attempted, and the service receives the full object along with the cascade flag.
	        Scenario scen = scenarioService.getScenario(scenarioKey);
	        scenarioService.removeScenario(scen, cascade);
	    } catch (EmptyResultDataAccessException e) {
	        // no such thing
	        Links links = new Links(new Link[]{new Link("GET", "help", 
	                "/static/doc/GET_404")});
	        // Other failures, including LocalizedException, are not mapped and leave the method
	        // unchanged; success returns 204 No Content.
	        throw new RestException(makeNotFoundError(scenarioKey, links));
	    }
	}
	
	/**
	 * Exports selected scenarios by ID to local dataset or CSV file.  Export location indicates where to
	 * deposit.
	 * 
	 * @param ids JSON collection of scenario ids
	 * @param fileName name component of export destination
	 * @param location file system location for output
	 * @param request the HTTP request
	 * @return the export summary
	 * @throws Throwable 
	 */
	@RequestMapping(value="/exportByID", method=RequestMethod.POST, 
	        consumes="application/vnd.sas.collection+json;charset=utf-8", 
	        produces = {"application/json;charset=utf-8", 
	                    "application/vnd.sas.risk.scenario.export.summary+json;charset=utf-8"})
	@ResponseStatus(HttpStatus.OK)
	public @ResponseBody ResponseEntity<ExportSummary> exportScenariosByID(
												@RequestBody List<Integer> ids,
									    		@RequestParam(value="fileName",required=false) String fileName,
									    		@RequestParam(value="location",required=false) String location,
									    		@RequestParam(value="locationType",required=false) String locationType,
									    		@RequestParam(value="baseDir",required=false) String baseDir,
									    		@RequestParam(value="dataset",required=false) String dataset,
									    		@RequestParam(value="swcName",required=false) String swcKey,
									    		@RequestParam(value="swcProperty",required=false) String swcProperty,
									    		@RequestParam(value="subDirectory",required=false) String subDir,
									    		@RequestParam(value="workGroup", required=false) String workGroupName, 
									    		@RequestParam(value="dataSource",required=false) String dataSourceName, 
									    		@RequestParam(value="dataSourceArgs",required=false) String dataSourceArgs,
									    		HttpServletRequest request) throws Throwable {

		printHttpRequestInfo(request);
		// get scenario data for identified ids
		List<ScenarioDetails> scenarios = scenarioService.getScenarioData(ids);		
		// The declared location parameters are read from the parameter map by
		// ImportExportLocationData rather than one by one.
		ImportExportLocationData locationData = new ImportExportLocationData(request.getParameterMap());
		// Fixed-format conversion needs both a CSV destination and federalFormat in the request
		// parameters; any other destination gets the stored layout.
		if (locationData.isCSVFile() && locationData.getInputParameters().isFederalFormat()) {
			scenarios = convertToFixedFormat(scenarios, null);
		}
		// Null when neither dataSource nor dataSourceArgs is given, or when the cube lookup fails;
		// the export then runs without a data source.
		CubeDetails dataSource = getCube(dataSourceName, dataSourceArgs);
		// The export service writes the scenarios and returns the summary that becomes the
		// response body.
		ExportSummary summary = scenarioExportService.exportScenarioDetails(scenarios, locationData, dataSource);
		
        // Export links are built from the parsed input parameters of the same location the
        // scenarios were written to.
        ScenarioLinks.makeExportLinks(summary, locationData.getInputParameters());
        
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(ScenarioRepoAPI.EXPORT_SUMMARY_MEDIA_TYPE);

        return new ResponseEntity<ExportSummary>(summary, headers, HttpStatus.OK);
	}
	
    /**
     * Exports selected scenarios to local dataset or CSV file.  Export location indicates where to
     * deposit.
     * 
     * @param scenarios JSON collection of scenarios
     * @param fileName name component of export destination
     * @param location file system location for output
     * @param request the HTTP request
     * @return the export summary
     * @throws Throwable 
     */
    @RequestMapping(value="/export", method=RequestMethod.POST, 
            consumes="application/vnd.sas.collection+json;charset=utf-8", 
            produces = {"application/json;charset=utf-8", 
                        "application/vnd.sas.risk.scenario.export.summary+json;charset=utf-8"})
    @ResponseStatus(HttpStatus.OK)
    public @ResponseBody ResponseEntity<ExportSummary> exportScenarios(@RequestBody List<ScenarioDetails> scenarios,
                                                @RequestParam(value="fileName",required=false) String fileName,
                                                @RequestParam(value="location",required=false) String location,
                                                @RequestParam(value="locationType",required=false) String locationType,
                                                @RequestParam(value="baseDir",required=false) String baseDir,
                                                @RequestParam(value="dataset",required=false) String dataset,
                                                @RequestParam(value="swcName",required=false) String swcKey,
                                                @RequestParam(value="swcProperty",required=false) String swcProperty,
                                                @RequestParam(value="subDirectory",required=false) String subDir,
                                                @RequestParam(value="workGroup", required=false) String workGroupName, 
                                                @RequestParam(value="dataSource",required=false) String dataSourceName, 
                                                @RequestParam(value="dataSourceArgs",required=false) String dataSourceArgs,
                                                HttpServletRequest request) throws Throwable {

        printHttpRequestInfo(request);
        // Same flow as exportScenariosByID, except that the scenarios come from the request body
        // and are not read from the repository.
        ImportExportLocationData locationData = new ImportExportLocationData(request.getParameterMap());
        if (locationData.isCSVFile() && locationData.getInputParameters().isFederalFormat()) {
            scenarios = convertToFixedFormat(scenarios, null);
        }
        CubeDetails dataSource = getCube(dataSourceName, dataSourceArgs);
        ExportSummary summary = scenarioExportService.exportScenarioDetails(scenarios, locationData, dataSource);
        
        ScenarioLinks.makeExportLinks(summary, locationData.getInputParameters());
        
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(ScenarioRepoAPI.EXPORT_SUMMARY_MEDIA_TYPE);

        return new ResponseEntity<ExportSummary>(summary, headers, HttpStatus.OK);
    }
	
	
	/**
	 * Streams a file written by an earlier export back to the client as application/octet-stream,
	 * locating it through the same location parameters. The file reference is released, but the
	 * file itself is not deleted here; the DELETE mapping on /export removes it.
	 */
	@RequestMapping(value="/export" , method={RequestMethod.GET, RequestMethod.HEAD})
	@ResponseStatus(HttpStatus.OK)
	public @ResponseBody void exportScenariosGetFile(
									    		@RequestParam(value="fileName",required=false) String fileName,
									    		@RequestParam(value="location",required=false) String location,
									    		@RequestParam(value="locationType",required=false) String locationType,
									    		@RequestParam(value="baseDir",required=false) String baseDir,
									    		@RequestParam(value="dataset",required=false) String dataset,
									    		@RequestParam(value="swcName",required=false) String swcKey,
									    		@RequestParam(value="swcProperty",required=false) String swcProperty,
									    		@RequestParam(value="subDirectory",required=false) String subDir,
									    		@RequestParam(value="workGroup", required=false) String workGroupName,
									    		HttpServletRequest request,
									    		HttpServletResponse response) throws Exception {
		
		printHttpRequestInfo(request);
		ImportExportLocationData locationData = new ImportExportLocationData(request.getParameterMap());
		FilerefServiceInterface fileToRead = null;
		try {
			// Location validation and the reopen happen inside the try, so their failures reach
			// the logging catch blocks.
			FullName resolveLoc = scenarioExportService.validateLocation(locationData);
			fileToRead = scenarioExportService.getFileRefForResults(resolveLoc.getParentName(), ServerLocationType.PATH, resolveLoc.getShortName());
			if (fileToRead == null)
				return;
			if (fileToRead.getFileInfo() == null)
				return;
			streamFile(fileToRead, response, "application/octet-stream");
		} catch (LocalizedException le) {
			// Each catch logs at debug level with the location's debug string and rethrows the
			// same exception; the three branches differ only in the type they catch.
			log.debug("Failed to export scenario to stream. error=" + le.getMessage() + " input=" + locationData.toDebugString() , le);
			throw le;
		} catch (RestException re) {
			log.debug("Failed to export scenario to stream. error=" + re.getMessage() + " input=" + locationData.toDebugString(), re);
			throw re;
		} catch (Exception e) {
			log.debug("Failed to export scenario to stream. error=" + e.getMessage() + " input=" + locationData.toDebugString(), e);
			throw e;
		} finally {
		    // Release errors are swallowed so they cannot replace an exception already leaving the
		    // try.
		    try {
		        if (fileToRead != null) {
		            scenarioExportService.releaseFileRefForResults(fileToRead);
		        }
		    } catch (Exception e) {
		    }
		}
	}
	

	/**
	 * Deletes a file written by an earlier export, identified by the same location parameters, and
	 * returns 200 with no body.
	 */
	@RequestMapping(value="/export", method={RequestMethod.DELETE})
	@ResponseStatus(HttpStatus.OK)
	public @ResponseBody void exportScenariosDeleteFile(
									    		@RequestParam(value="fileName",required=false) String fileName,
									    		@RequestParam(value="location",required=false) String location,
									    		@RequestParam(value="locationType",required=false) String locationType,
									    		@RequestParam(value="baseDir",required=false) String baseDir,
									    		@RequestParam(value="dataset",required=false) String dataset,
									    		@RequestParam(value="swcName",required=false) String swcKey,
									    		@RequestParam(value="swcProperty",required=false) String swcProperty,
									    		@RequestParam(value="subDirectory",required=false) String subDir,
									    		@RequestParam(value="workGroup", required=false) String workGroupName,
									    		HttpServletRequest request,
									    		HttpServletResponse response) throws Throwable {
		
		printHttpRequestInfo(request);				
		ImportExportLocationData locationData = new ImportExportLocationData(request.getParameterMap());		
		try {
			// Validation runs first, so an invalid location fails before the delete is attempted;
			// its result is not used.
			scenarioExportService.validateLocation(locationData);
			scenarioExportService.deleteResultsFile(locationData);
		} catch (LocalizedException le) {
			log.debug("Failed to delete export file. error=" + le.getMessage() + " input=" + locationData.toDebugString() , le);
			throw le;
		} catch (RestException re) {
			log.debug("Failed to delete export file.. error=" + re.getMessage() + " input=" + locationData.toDebugString(), re);
			throw re;
		} catch (Exception e) {
			log.debug("Failed to delete export file.. error=" + e.getMessage() + " input=" + locationData.toDebugString(), e);
            // Any failure other than LocalizedException or RestException is replaced by a
            // LocalizedException with the delete-error message key; the original exception appears
            // only in the debug log.
            throw new LocalizedException("scenario.export.error.delete.txt");
		}
	}

	/**
	 * Returns a new list with one converted scenario per input, in the same order, leaving the
	 * input list as it was. A null historyDate, as passed by the CSV and export paths, is handed
	 * to the conversion unchanged.
	 */
	private List<ScenarioDetails> convertToFixedFormat(List<ScenarioDetails> scenarios,
			Date historyDate) throws Exception {
		List<ScenarioDetails> converted = new ArrayList<ScenarioDetails>();
		// Fetched once per call rather than once per scenario.
		FixedFormatService ffSvc = getFixedFormatService();
		for (ScenarioDetails scen : scenarios) {
			converted.add(ffSvc.toFixedFormat(scen, historyDate));
		}
		return converted;
	}
		
	/**
	 * Accepts any list of Scenario subtypes, so it serves both posted ScenarioDetails and stored
	 * Scenario summaries; null and empty lists both become the empty-file error.
	 */
	private <T extends Scenario> void assertNotEmpty(List<T> input) throws RestException {
		if (input == null || input.isEmpty()){
			log.info("BadRequest: nothing posted");
			throw new RestException(makeEmptyFileError());
		}
	}
	
	/**
	 * Builds a 404 body with the SCENARIO_ID_NOT_FOUND code, the localized not-found text and the
	 * given links; the detail and remediation fields are left null.
	 */
	private Error makeNotFoundError(int scenarioId, Links links) {
		Locale locale = getLocale();
		return new Error(HttpStatus.NOT_FOUND.value(), 
				ScenarioErrorCode.SCENARIO_ID_NOT_FOUND.getValue(), 
				I18NResolver.getText("scenario.not.found.txt", locale), 
				null, 
				null, 
				links);
	}
	
    /**
     * Stamps data-source details onto each scenario when the request supplied a data-source name,
     * arguments or both.
     */
    private void addDataSourceInfo(List<ScenarioDetails> scenarios, String dataSourceName, 
            String dataSourceArgs, DataSourceType type) throws Exception {
        if (scenarios == null)
            return;
        // Every caller in this class passes null, so scenarios stamped here are always typed
        // STRESS.
        if (type == null) {
            type = DataSourceType.STRESS;
        }
    
        // The arguments are URL-decoded only for the cube lookup; the scenarios receive the
        // original, still-encoded text below.
        String args = (StringUtils.isEmpty(dataSourceArgs)) ? "" : URLDecoder.decode(dataSourceArgs, "UTF-8");
    
        // With neither a name nor arguments, the scenarios are left untouched.
        if (StringUtils.isEmpty(dataSourceName) && StringUtils.isEmpty(dataSourceArgs))
            return;
    
        // With only arguments given, the name is taken from the cube resolved by those arguments.
        if (StringUtils.isEmpty(dataSourceName)) {
            try {
                // Passes an empty name with the decoded arguments; the returned cube's name
                // becomes the data-source name.
                CubeDetails cube = cubeService.getCube("", args);
                dataSourceName = cube.getName();
            } catch (Exception e) {
                // A lookup failure is logged only at trace level and does not fail the request;
                // the name stays empty.
                log.trace("The cube is not available. The data source name will be left unpopulated. "+e.getMessage(), e);
            }
        }
    
        // Name and type are set together, and only for a non-empty name. Arguments are set
        // independently, so after a failed lookup each scenario still receives dataSourceArgs.
        for (ScenarioDetails scen : scenarios) {
            if (StringUtils.isNotEmpty(dataSourceName)) {
                scen.setDataSourceName(dataSourceName);
                scen.setDataSourceType(type);
            }
            if (StringUtils.isNotEmpty(dataSourceArgs)) {
                scen.setDataSourceArgs(dataSourceArgs);
            }
        }
    }
    
	/**
	 * Copies a server-side file to the HTTP response, using the given media type, the file size as
	 * Content-Length, and the file's base name as the attachment name. Errors are logged and
	 * turned into a 500 status instead of being thrown. Only the binary stream and its InputStream
	 * wrapper are cleaned up here; the caller keeps ownership of the file reference.
	 */
	private void streamFile(FilerefServiceInterface fileToRead, HttpServletResponse response, String mediaType) {
        BinaryStreamServiceInterface binaryStream = null;
        InputStream inputStream = null;
        OutputStream outStream = null;
        try {
            StreamOpenModeType mode = StreamOpenModeType.READ;
            binaryStream = fileToRead.openBinaryStream(mode);
            inputStream = new InputStream(binaryStream);

            FileInfo fileInfo = fileToRead.getFileInfo();

            response.setContentType(mediaType);
            // The file size is narrowed to int for the Content-Length header.
            response.setContentLength((int) fileInfo.getFilesize());

            String physicalName = fileInfo.getPhysicalName();
            String shortName = physicalName;   //just in case we cannot parse the name
            // The separator is chosen from the first character alone. /data/out/x.csv uses / and
            // yields x.csv; any other first character selects a backslash, so C:\tmp\y.csv yields
            // y.csv. A name without the chosen separator is used whole, and an empty name makes
            // charAt throw, which ends in the 500 path.
            char delim = (physicalName.charAt(0) == '/') ? '/' : '\\';
            int lastIndexOf = physicalName.lastIndexOf(delim);
            if (lastIndexOf != -1) {
                shortName = physicalName.substring(lastIndexOf + 1);
            }
            response.setHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", shortName));

            outStream = response.getOutputStream();

            // FileCopyUtils.copy transfers every byte and closes both streams when it finishes.
            FileCopyUtils.copy(inputStream, outStream);

        } catch (Exception e) {
            log.error(e);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        } finally {
            // Each cleanup step ignores its own failure so that the other one still runs.
            if (inputStream != null) try {inputStream.close();} catch (Exception e) {/* ignore */}
            if (binaryStream != null) try {binaryStream.destroy();} catch (Exception e) {/* ignore */}
        }
    }

	/**
	 * Returns null instead of throwing, both when neither a name nor arguments are given and when
	 * the cube service fails; failures are logged only at trace level. Unlike addDataSourceInfo,
	 * it passes the arguments on without URL decoding.
	 */
	private CubeDetails getCube(String name, String args){
	    try {
	        if (StringUtils.isEmpty(name) && StringUtils.isEmpty(args))
	            return null;
	        return cubeService.getCube(name, args);
	    } catch (Exception e) {
	        log.trace("The cube is not available. "+e.getMessage(), e);
	        return null;
	    }
	}
	
	/**
	 * Returns the workGroup request parameter value. If not available the work group
	 * is taken from a WORKGROUP location or extracted from the dataSourceArgs value.
	 *
	 * @param httpParams the http request parameters 
	 * @return the work group
	 */
	private String extractWorkGroup(Map<String, String[]> httpParams) throws Exception {

	    // A null map yields an empty string, the one case where the public-group default at the
	    // end is not applied.
	    if (httpParams == null) {
	        return "";
	    }

	    // getValue turns missing or empty entries into an empty string and trims the rest, so the
	    // checks below only need isEmpty.
	    String workGroupArg = getValue(httpParams.get("workGroup"));
	    String dataSourceArgs = getValue(httpParams.get("dataSourceArgs"));
	    String locationTypeArg = getValue(httpParams.get("locationType"));
	    String locationNameArg = getValue(httpParams.get("location"));

	    String workGroupName = "";

	    // An explicit workGroup wins; otherwise a location whose type parses as WORKGROUP supplies
	    // its location name. For workGroup=' Risk ', the result is Risk.
	    if (!StringUtils.isEmpty(workGroupArg)) {
	        workGroupName = workGroupArg.trim();
	    } else if (!StringUtils.isEmpty(locationTypeArg) && !StringUtils.isEmpty(locationNameArg)){
	        ServerLocationType locationType = null;
	        // Location type text that cannot be parsed is treated as no type, so the request does
	        // not fail on it.
	        try {
	            locationType = ServerLocationType.fromString(locationTypeArg);
	        } catch (Exception e) {
	            locationType = null;
	        }
	        if (locationType != null && locationType.equals(ServerLocationType.WORKGROUP)) {
	            workGroupName = locationNameArg;
	        }
	    }

	    // The last source is the URL-decoded dataSourceArgs parsed as a CubeLocation; its work
	    // group is used, trimmed, only when it is non-empty.
	    if (StringUtils.isEmpty(workGroupName) && !StringUtils.isEmpty(dataSourceArgs)){
	        CubeLocation cubeLoc = new CubeLocation(URLDecoder.decode(dataSourceArgs, "UTF-8"));
	        if (!StringUtils.isEmpty(cubeLoc.workGroup)) {
	            workGroupName = cubeLoc.workGroup.trim();
	        }
	    }

	    log.trace("ExtractWorkGroup  extracted name=>" + workGroupName + "<   FROM workGroupInputArg=" + workGroupArg  
	            + "  datasourceArgs=" + dataSourceArgs 
	            + "  locationTypeArg=" + locationTypeArg
	            + "  locationName=" + locationNameArg);

	    // An empty result falls back to the repository's public work group name.
	    return StringUtils.defaultIfEmpty(workGroupName, scenarioService.getPublicWorkGroupName());
	}

	/**
	 * Takes only the first value of a repeated parameter, so workGroup=A&workGroup=B yields A; a
	 * null array, a zero-length array and an empty first value all give an empty string.
	 */
	private String getValue(String[] values) {
	    if (values == null) 
	        return "";

	    if (values.length == 0)
	        return "";

	    if (StringUtils.isEmpty(values[0]))
	        return "";

	    return values[0].trim();
	}

	/**
	 * Writes one trace line naming the calling handler and each request parameter with all its
	 * values, for example >fields=[name,periods]<. Any failure while building the line is
	 * swallowed, and whatever was built is still logged from the finally block.
	 */
	private void printHttpRequestInfo(HttpServletRequest request) {
	    StringBuilder sb = new StringBuilder();
	    String methodName ="";
	    try {
	        try {
	            // Index 0 of a fresh stack trace is this method, so index 1 is the direct caller,
	            // which supplies its name and source line.
	            StackTraceElement[] stackTrace = new Exception().getStackTrace();
	            methodName = stackTrace[1].getMethodName() + ":" + stackTrace[1].getLineNumber();
	        } catch (Exception ignored) {
	        }

	        sb.append("REST CALL: METHOD_NAME = " + methodName +"    ");
	        Map<String,String[]> map = request.getParameterMap();
	        for (Iterator<Map.Entry<String, String[]>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
	            Map.Entry<String, String[]> e = iterator.next();
	            // Arrays.toString prints every value, so a repeated parameter shows all of them,
	            // not just the first one used elsewhere.
	            sb.append("  >" + e.getKey() + "=" + Arrays.toString(e.getValue()) +"< ");
	        }
	    } catch (Throwable t) {

	    }finally {
	        log.trace(sb.toString());
	    }
	}
}
