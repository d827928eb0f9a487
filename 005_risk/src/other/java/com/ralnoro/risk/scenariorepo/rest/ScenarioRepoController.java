package com.ralnoro.risk.scenariorepo.rest;

import com.ralnoro.commons.rest.expr.QueryExpression;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.common.rest.LinkUtils;
import com.ralnoro.risk.scenariorepo.beans.ImportReport;
import com.ralnoro.risk.scenariorepo.beans.Scenario;
import com.ralnoro.risk.scenariorepo.beans.ScenarioDetails;
import com.ralnoro.risk.scenariorepo.beans.ScenarioErrorCode;
import com.ralnoro.risk.scenariorepo.beans.Variable;
import com.ralnoro.risk.scenariorepo.nls.I18NResolver;
import com.ralnoro.risk.scenariorepo.nls.LocalizedException;
import com.ralnoro.risk.scenariorepo.services.IScenarioRepoService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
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
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/scenarios")
public class ScenarioRepoController extends BaseController{
	
	private static final Log log = LogFactory.getLog(ScenarioRepoController.class);

	public static final String BASEDIR_PARAM = "baseDir";
	public static final String DATASET_PARAM = "dataset";
	public static final String FILE_PARAM = "file";
	public static final String UPDATE_PARAM = "update";
	public static final String HISTORY_DATE_PARAM = "historyDate";
	public static final String VALUE_PARAM = "value";
	public static final String FIELDS_PARAM = "fields";
	
	public static final String PERIODS_FIELD = "periods";
	
	private IScenarioRepoService scenarioService;
	
	/**
	 * Extended in the constructor with the spreadsheet and data set types. Those strings must stay
	 * identical to the ones the upload methods compare against, or uploads sent as octet-stream
	 * fall through to 415.
	 */
	private MimetypesFileTypeMap mimetypes = new MimetypesFileTypeMap();
	
	@Autowired
	public ScenarioRepoController(IScenarioRepoService scenarioService) {
		// Both spellings of each extension are registered below so that upper- and lower-case file
		// names map to the same type.
		this.scenarioService = scenarioService;
		// add a custom mime type for .xlsx file
		mimetypes.addMimeTypes("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet  xlsx XLSX");
		// add a custom mime type for .sas7bdat file
		mimetypes.addMimeTypes("application/x-sas-data  sas7bdat SAS7BDAT");
	}
	
	/**
	 * This operation allows clients to retrieve reference information about the scenarios in the repository.
	 * Specifically getScenarios returns a list of the scenarios in the database matching the optional filter,
	 * including name, description and baseline information. This operation does not return any scenario data.
	 * <p>
	 * <code>GET /scenarios</code>
	 * 
	 * @return List of Scenario domain objects.
	 * @throws Exception
	 */
	@RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD},	
		produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json;charset=utf-8"})
	public @ResponseBody ResponseEntity<ResourceCollection<Scenario>> getScenarios(HttpServletRequest request) throws Exception {
		log.info("getScenarios");
		// Only these fields may be used in the filter expression.
		QueryExpression query = new QueryExpression(new String[]{ "id", "baselineId", "name", "scenarioVersion"});
		List<Scenario> scenarios = scenarioService.getScenarios(query.build(request, "filter"));
		// The total is the size of the returned list. Start and limit are null, so no paging is
		// indicated.
		ResourceCollection<Scenario> pc = new ResourceCollection<Scenario>(
				scenarios, null, null, (long)scenarios.size(),
				makeCollectionLinks("application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
				"application/vnd.sas.risk.scenario.summary+json;charset=utf-8", "scenarios");
		HttpHeaders headers = new HttpHeaders();
		// Set explicitly so that the collection media type is sent even when the request accepted
		// plain JSON.
		headers.set("Content-Type", "application/vnd.sas.collection+json;charset=utf-8");
		headers.set("Content-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");
		return new ResponseEntity<ResourceCollection<Scenario>>(pc, headers, HttpStatus.OK);
	}
	
	/**
	 * This operation allows clients to retrieve the details of all the scenarios in the repository.
	 * The response includes each scenario's name, description and baseline information as well as all the variables, their metadata, and
	 * the variable values for each period of the scenario horizon.
	 * 
	 * @param fieldsList the comma-separated <strong>fields</strong> request parameter. If it contains
	 * <strong>periods</strong>, only the scenario horizons are returned.
	 * 
	 * @return List of ScenarioDetails domain objects.
	 * @throws Exception
	 */
	@RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, headers = "Accept-Item=application/vnd.sas.risk.scenario+json;charset=utf-8",
		produces = "application/vnd.sas.collection+json;charset=utf-8")
	public @ResponseBody ResponseEntity<ResourceCollection<ScenarioDetails>> getScenarioDetails(
			HttpServletRequest request,
			@RequestParam(value=FIELDS_PARAM, required=false) String fieldsList) throws Exception {
		log.info("getScenariosDetails");
		QueryExpression query = new QueryExpression(new String[]{"id", "baselineId", "name", "scenarioVersion"});
		List<ScenarioDetails> scenarios;
		if (StringUtils.isEmpty(fieldsList)) {
			scenarios = scenarioService.getScenarioData(query.build(request, "filter"));
		}
		else {
			// The list is split on commas without trimming, and the match is exact. "name,periods"
			// selects horizons, while "name, periods" falls back to full data.
			String[] fields = fieldsList.split(",");
			// ArrayUtils.contains compares with equals, so "periods" must match exactly, including
			// case.
			if (ArrayUtils.contains(fields, PERIODS_FIELD)) {
				scenarios = scenarioService.getScenarioHorizons(query.build(request, "filter"));	
			}
			else {
				scenarios = scenarioService.getScenarioData(query.build(request, "filter"));
			}
		}
		ResourceCollection<ScenarioDetails> pc = new ResourceCollection<ScenarioDetails>(
				scenarios, null, null, (long)scenarios.size(),
				makeCollectionLinks("application/vnd.sas.risk.scenario+json;charset=utf-8"),
				"application/vnd.sas.risk.scenario+json;charset=utf-8", "scenarios");
		HttpHeaders headers = new HttpHeaders();
		headers.set("Content-Type", "application/vnd.sas.collection+json;charset=utf-8");
		headers.set("Content-Item", "application/vnd.sas.risk.scenario+json;charset=utf-8");
		return new ResponseEntity<ResourceCollection<ScenarioDetails>>(pc, headers, HttpStatus.OK);
	}
	
	/**
	 * Provides a validation report for the posted scenarios.
	 */
	@RequestMapping(value="/report", method = RequestMethod.POST, consumes = "application/json",
			produces = {"application/json;charset=utf-8", "application/vnd.sas.risk.scenario.report+json;charset=utf-8"})
	@ResponseStatus(value = HttpStatus.OK)
	public @ResponseBody ResponseEntity<ResourceCollection<List<ScenarioDetails>>> listJsonScenarios(
			@RequestBody List<ScenarioDetails> scenarios)
			throws Exception {
		// Each inner list is one group of the report. The count is the number of groups, not the
		// number of scenarios.
		List<List<ScenarioDetails>> report = scenarioService.generateReport(scenarios);
		// The start index is 0 and no links are attached. The item type names the scenario type
		// even though the media type set below is the report type.
		ResourceCollection<List<ScenarioDetails>> pc = new ResourceCollection<List<ScenarioDetails>>(
				report, 0L, null, (long)report.size(),
				null, "application/vnd.sas.risk.scenario+json;charset=utf-8", "scenarios");
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(ImportReport.REPORT_MEDIA_TYPE);
		return new ResponseEntity<ResourceCollection<List<ScenarioDetails>>>(pc, headers, HttpStatus.OK);
	}
	
	/**
	 * This operation allows clients to import a set of posted scenarios into the scenario repository.
	 * The body of the request must be a list of Scenario objects in JSON format.
	 * A type cast to <strong>vnd.sas.collection+json</strong> is allowed for ease of development. 
	 * If successful, the response lists the summaries of the imported scenarios.
	 * 
	 * @return A report of imported scenarios.
	 * 
	 * @throws Exception
	 */
	@RequestMapping(method = RequestMethod.POST,  
			produces = "application/vnd.sas.collection+json;charset=utf-8", 
			consumes = {"application/json", "application/vnd.sas.collection+json;charset=utf-8" },
			headers = {"Accept-Item=application/vnd.sas.risk.scenario.summary+json;charset=utf-8",
					"Content-Item=application/vnd.sas.risk.scenario+json;charset=utf-8"})
	@ResponseStatus(value = HttpStatus.OK)
	public @ResponseBody ResponseEntity<ResourceCollection<Scenario>> addJsonScenarios(
			@RequestBody List<ScenarioDetails> scenarios)	throws Exception {
		log.info("addJsonScenarios");
		// An empty or missing list returns 400 with the empty-file error before the service is
		// called.
		assertNotEmpty(scenarios);
		List<Scenario> result = scenarioService.importScenarios(scenarios);
		// An empty result is treated like empty input and returns the same 400.
		assertNotEmpty(result);
		ResourceCollection<Scenario> pc = new ResourceCollection<Scenario>(
				result, 0L, null, (long)result.size(),
				null, "application/vnd.sas.risk.scenario.summary+json;charset=utf-8", "scenarios");
		HttpHeaders headers = new HttpHeaders();
		headers.set("Content-Type", "application/vnd.sas.collection+json;charset=utf-8");
		headers.set("Content-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");
		return new ResponseEntity<ResourceCollection<Scenario>>(pc, headers, HttpStatus.OK);
	}

	
	/**
	 * This operation allows clients to submit an Excel file or a SAS data set containing input scenarios 
	 * which will be read and then validated. 
	 * <p>
	 * A report of the validated scenarios is returned.
	 * </p>
	 * 
	 * @param file A file field input containing the client-side name of the file
	 *            a content type that indicates what medium the data originated from
	 *            the size of the data
	 *            the local file (on the server) where the data is stored for the duration of the request
	 * @return A report of validated scenarios.
	 * 
	 * @throws Exception
	 */
	@RequestMapping(value="/report", method = RequestMethod.POST, consumes = "multipart/form-data",
			produces = {"application/json;charset=utf-8", "application/vnd.sas.risk.scenario.report+json;charset=utf-8"})
	@ResponseStatus(value = HttpStatus.OK)
	public @ResponseBody ResponseEntity<ResourceCollection<List<ScenarioDetails>>> listPostedScenarios(
			@RequestParam(FILE_PARAM)MultipartFile file,
			@RequestParam(value=HISTORY_DATE_PARAM, required=false) String histDate10)
			throws Exception {
		log.info("listPostedScenarios");
		log.debug("Posting file: " + file.getOriginalFilename());
		Locale locale = getLocale();
		
		// The date is parsed before the empty-file check, so a malformed date fails even when no
		// file was sent.
		Date histDate = convertDate(histDate10);
		assertNotEmpty(file);
		String ctype = getContentType(file);
		try {
			if (StringUtils.equals(ctype, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
				// The parsed scenarios go through the same report path as posted JSON, so the
				// response shape and media type are identical.
				return listJsonScenarios(scenarioService.readExcelScenarios(file.getInputStream(), histDate));
			}
			else if (StringUtils.equals(ctype, "application/x-sas-data")) {
				String filename = file.getOriginalFilename();
				// get the name without the .sas7bdat
				String datasetname = FilenameUtils.removeExtension(filename);
				return listJsonScenarios(scenarioService.readDatasetScenarios(file.getInputStream(), datasetname, histDate));
			}
			// Reached only when the type matches neither format. A RestException is neither
			// IOException nor SQLException, so it passes through the catches unchanged.
			throw new RestException(new Error(HttpStatus.UNSUPPORTED_MEDIA_TYPE.value(), 0, ""));
		}
		catch (IOException e) {
			// I/O failures while reading the upload become a generic server error, with no detail
			// sent to the client.
			log.error(e,e);
			throw new RestException(getDefaultServerError(getLocale()));
		}
		catch (SQLException e ) {
			// SQL failures are reported as 400, with the exception's message and a generic
			// remediation text.
			log.error(e,e);
			throw new RestException(new Error(HttpStatus.BAD_REQUEST.value(), 0, e.getLocalizedMessage(), null,
					I18NResolver.getText("generic.exception.remediation.txt", locale), null));
		}
	}

	/**
	 * @param file An Excel file or a SAS data set containing the list of scenarios
	 */
	@RequestMapping(method = RequestMethod.POST, consumes = "multipart/form-data", 
			produces = "application/vnd.sas.collection+json;charset=utf-8",
			headers = "Accept-Item=application/vnd.sas.risk.scenario.summary+json;charset=utf-8")
	@ResponseStatus(value = HttpStatus.OK)
	public @ResponseBody ResponseEntity<ResourceCollection<Scenario>> importPostedScenarios(
			@RequestParam(FILE_PARAM) MultipartFile file,
			@RequestParam(value=HISTORY_DATE_PARAM, required=false) String histDate10)
			throws Exception {
		log.info("importPostedScenarios");
		log.debug("Posting file: " + file.getOriginalFilename());
		Locale locale = getLocale();
		
		Date histDate = convertDate(histDate10);
		assertNotEmpty(file);
		String ctype = getContentType(file);
		try {
			List<ScenarioDetails> imports;
			if(StringUtils.equals(ctype, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")){
				imports = scenarioService.readExcelScenarios(file.getInputStream(), histDate);
			}
			else if (StringUtils.equals(ctype, "application/x-sas-data")) {
				String filename = file.getOriginalFilename();
				// get the name without the .sas7bdat
				String datasetname = FilenameUtils.removeExtension(filename);
				imports = scenarioService.readDatasetScenarios(file.getInputStream(), datasetname, histDate);
			}
			else {
				throw new RestException(new Error(HttpStatus.UNSUPPORTED_MEDIA_TYPE.value(), 0, ""));
			}	
			// An upload that parses to no scenarios is reported as an empty file (400) before any
			// import is attempted.
			assertNotEmpty(imports);
			List<Scenario> result = scenarioService.importScenarios(imports);
			// An import that returns no summaries is also reported as the empty-file error rather
			// than as success.
			assertNotEmpty(result);
			ResourceCollection<Scenario> pc = new ResourceCollection<Scenario>(
					result, 0L, null, (long)result.size(),
					null, "application/vnd.sas.risk.scenario.summary+json;charset=utf-8", "scenarios");
			HttpHeaders headers = new HttpHeaders();
			headers.set("Content-Type", "application/vnd.sas.collection+json;charset=utf-8");
			headers.set("Content-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");
			return new ResponseEntity<ResourceCollection<Scenario>>(pc, headers, HttpStatus.OK);
		}
		catch (IOException e) {
			log.error(e,e);
			throw new RestException(getDefaultServerError(getLocale()));
		}
		catch (SQLException e ) {
			log.error(e,e);
			throw new RestException(new Error(HttpStatus.BAD_REQUEST.value(), 0, e.getLocalizedMessage(), null,
					I18NResolver.getText("generic.exception.remediation.txt", locale), null));
		}
	}
	
	/**
	 * Provides a validation report for the scenarios read from a data set on the server.
	 * <p>
	 * <code>POST /scenarios/report?baseDir={baseDir}&amp;dataset={dataset}</code>
	 */
	@RequestMapping(value="/report", method = RequestMethod.POST, 
			produces = {"application/json;charset=utf-8", "application/vnd.sas.risk.scenario.report+json;charset=utf-8"})
	@ResponseStatus(value = HttpStatus.OK)
	public @ResponseBody ResponseEntity<ResourceCollection<List<ScenarioDetails>>> listDatasetScenarios(
			@RequestParam(BASEDIR_PARAM) String baseDir,
			@RequestParam(DATASET_PARAM) String dataset,
			@RequestParam(value=HISTORY_DATE_PARAM, required=false) String histDate10)
			throws Exception {
		log.info("listDatasetScenarios");
		Date histDate = convertDate(histDate10);
		return listJsonScenarios(scenarioService.readDatasetScenarios(baseDir, dataset, histDate));
	}
	
	/**
	 * This mapping has no consumes condition. It covers the POST /scenarios form that passes
	 * baseDir and dataset as query parameters, and both parameters are required.
	 */
	@RequestMapping(method = RequestMethod.POST,  
			produces = "application/vnd.sas.collection+json;charset=utf-8",
			headers = "Accept-Item=application/vnd.sas.risk.scenario.summary+json;charset=utf-8")
	@ResponseStatus(value = HttpStatus.OK)
	public @ResponseBody ResponseEntity<ResourceCollection<Scenario>> importDatasetScenarios(
			@RequestParam(BASEDIR_PARAM) String baseDir,
			@RequestParam(DATASET_PARAM) String dataset,
			@RequestParam(value=HISTORY_DATE_PARAM, required=false) String histDate10)	throws Exception {
		log.info("importDatasetScenarios");
		Date histDate = convertDate(histDate10);
		List<ScenarioDetails> imports = scenarioService.readDatasetScenarios(baseDir, dataset, histDate);
		assertNotEmpty(imports);
		List<Scenario> result = scenarioService.importScenarios(imports);
		assertNotEmpty(result);
		ResourceCollection<Scenario> pc = new ResourceCollection<Scenario>(
				result, 0L, null, (long)result.size(),
				null, "application/vnd.sas.risk.scenario.summary+json;charset=utf-8", "scenarios");
		HttpHeaders headers = new HttpHeaders();
		headers.set("Content-Type", "application/vnd.sas.collection+json;charset=utf-8");
		headers.set("Content-Item", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8");
		return new ResponseEntity<ResourceCollection<Scenario>>(pc, headers, HttpStatus.OK);
	}
	
	/**
	 * This operation allows clients to retrieve reference information about a scenario in the repository.
	 * Specifically it returns scenario name, 
	 * description and baseline information but does not return any scenario data.
	 * <p/>
	 * <code>GET /scenarios/{scenarioId}</code>
	 * 
	 * @param scenarioId identifier for a scenario
	 * @return Scenario object
	 * @throws RestException if a scenario could not be found for the specified id
	 */
	@RequestMapping(value="/{scenarioId}", method = {RequestMethod.GET, RequestMethod.HEAD},
			produces = {"application/json;charset=utf-8", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"})
	public @ResponseBody ResponseEntity<Scenario> getScenario(@PathVariable("scenarioId")  int scenarioId) throws RestException {
		log.info("getScenario scenarioId=" + scenarioId);
		try {
			Scenario scenario = scenarioService.getScenario(scenarioId);
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(Scenario.MEDIA_TYPE);
			// This Last-Modified value is what clients send back as If-Unmodified-Since on the
			// update and lock PUTs. The header holds whole seconds, which is why those checks
			// compare seconds.
			headers.setLastModified(scenario.getDateModified().getTime());
			return new ResponseEntity<Scenario>(scenario, headers, HttpStatus.OK);
		}
		catch (EmptyResultDataAccessException e) {
			Links links = new Links(new Link("GET", "help", "/static/doc/GET_404"));
			throw new RestException(makeNotFoundError(scenarioId, links));
		}
		catch (LocalizedException x) {
			Links links = new Links(new Link("GET", "help", "/static/doc/GET_404"));
			throw new RestException(makeNotFoundError(scenarioId, links));
		}
	}
	
	/**
	 * This operation allows clients to retrieve the details of a scenario in the repository.
	 * The response includes the scenario's name, description and baseline information as well as all the variables, their metadata, and
	 * the variable values for each period of the scenario horizon.
	 * <p/>
	 * <code>GET /scenarios/{scenarioId}</code>
	 * 
	 * @param scenarioId identifier for a scenario
	 * @return ScenarioDetails object
	 * @throws {@link RestException} exception if a scenario could not be found for the specified id
	 */
	@RequestMapping(value="/{scenarioId}", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = "application/vnd.sas.risk.scenario+json;charset=utf-8")
	public @ResponseBody ResponseEntity<ScenarioDetails> getScenarioData(@PathVariable("scenarioId") int scenarioId, HttpServletRequest request) throws Exception {
		log.info("getScenarioDetails scenarioId=" + scenarioId);
		try {
			ScenarioDetails scenario = scenarioService.getScenarioData(scenarioId);
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(ScenarioDetails.MEDIA_TYPE);
			headers.setLastModified(scenario.getDateModified().getTime());
			return new ResponseEntity<ScenarioDetails>(scenario, headers, HttpStatus.OK);
		}
		catch (EmptyResultDataAccessException e) {
			Links links = new Links(new Link("GET", "help", "/static/doc/GET_404"));
			throw new RestException(makeNotFoundError(scenarioId, links));
		}
		catch (LocalizedException x) {
			Links links = new Links(new Link("GET", "help", "/static/doc/GET_404"));
			throw new RestException(makeNotFoundError(scenarioId, links));
		}
	}
	
	/**
	 * This operation allows clients to update a single scenario in the repository
	 * with all the data including metadata and scenario variables
	 * for each period of the scenario horizon. The body must include the entire scenario including ID.
	 * <p/>
	 * <code>PUT /scenarios/{scenarioId}</code> and data in application/json
	 * 
	 * @param scenario A scenario object to replace the existing data in the repository.
	 * @return ScenarioDetails object
	 * @throws {@link RestException} exception if a scenario could not be found for the specified id, or if the information could not be updated for another reason
	 */
	@RequestMapping(value="/{scenarioId}", method = RequestMethod.PUT, produces = {"application/json;charset=utf-8", "application/vnd.sas.risk.scenario+json;charset=utf-8"})
	public @ResponseBody ResponseEntity<ScenarioDetails> updateScenario(@PathVariable("scenarioId") int scenarioId,
			@RequestBody ScenarioDetails scenario,
			@RequestHeader(value = "if-unmodified-since", required = false) Date modDate) throws RestException {
		// This logs the id from the body, which can differ from the path id. That mismatch is
		// rejected below.
		log.info("updateScenario scenarioId=" + scenario.getRestId() +"; last modified " +modDate);
		Locale locale = getLocale();
		// A missing If-Unmodified-Since header returns 428 before the body is examined, so an
		// update is never attempted without a timestamp.
		if (modDate == null) {
			Error err = new Error(HttpStatus.PRECONDITION_REQUIRED.value(), 0, null);
			throw new RestException(err);
		}
		// Ids must match and modification times must match to a resolution of a second.
		if (scenarioId == scenario.getRestId() && modDate.getTime()/1000 == scenario.getDateModified().getTime()/1000) {
			try {
				ScenarioDetails updated = scenarioService.updateScenario(scenario);
				HttpHeaders headers = new HttpHeaders();
				headers.setContentType(ScenarioDetails.MEDIA_TYPE);
				headers.setLastModified(updated.getDateModified().getTime());
				return new ResponseEntity<ScenarioDetails>(updated, headers, HttpStatus.OK);
			}
			catch (EmptyResultDataAccessException e) {
				Links links = new Links(new Link("GET", "help", "/static/doc/GET_404"));
				throw new RestException(makeNotFoundError(scenarioId, links));
			}
			catch (LocalizedException x) {
				// Maps the service error code to an HTTP status: unknown id gives 404, lock
				// conflict 412, unauthorized 403, and any other code 400. Each carries the
				// localized message and remediation.
				switch(ScenarioErrorCode.byValue(x.getMessageId())) {
				case SCENARIO_ID_NOT_FOUND:
					throw new RestException(makeNotFoundError(scenarioId, new Links()));
				case OPTIMISTIC_LOCK_FAILURE:
					throw new RestException(new Error(HttpStatus.PRECONDITION_FAILED.value(), x.getMessageId(), 
							x.getMessage(locale), null, x.getRemediation(locale), new Links()));
				case UNAUTHORIZED_ACTION:
					throw new RestException(new Error(HttpStatus.FORBIDDEN.value(), x.getMessageId(), 
							x.getMessage(locale), null, x.getRemediation(locale), new Links()));
				default:
					throw new RestException(new Error(HttpStatus.BAD_REQUEST.value(), x.getMessageId(), 
							x.getMessage(locale), null, x.getRemediation(locale), new Links()));
				}
			}
		}
		else {
			// Reached when the path id differs from the body id or the header time is stale. Both
			// cases return 400 here, while a lock conflict found by the service returns 412 below.
			Error err = new Error(HttpStatus.BAD_REQUEST.value(), 0,
					I18NResolver.getText("inconsistent.update.request.txt"));
			throw new RestException(err);
		}
	}


	/**
	 * This operation allows clients to update the "locked" status of the resource
	 * <p/>
	 * <code>PUT /scenarios/{scenarioId}/locked?value=true</code>
	 * 
	 * @return Scenario object
	 * @throws {@link RestException} exception if a scenario could not be found for the specified id, or if the information could not be updated for another reason
	 */
	@RequestMapping(value="/{scenarioId}/locked", method = RequestMethod.PUT, produces = {"application/json;charset=utf-8", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"})
	public @ResponseBody ResponseEntity<Scenario> lockUnlockScenario(@PathVariable("scenarioId") int scenarioId,
			@RequestParam(value = VALUE_PARAM, required = true) boolean locked,
			@RequestHeader(value = "if-unmodified-since", required = false) Date modDate) throws RestException {
		log.info((locked?"lock":"unlock") + " scenarioId=" + scenarioId +"; last modified " +modDate);
		Locale locale = getLocale();
		if (modDate == null) {
			Error err = new Error(HttpStatus.PRECONDITION_REQUIRED.value(), 0, null);
			throw new RestException(err);
		}
		try {
			// Unlike updateScenario, no timestamp is compared here. modDate goes to the service,
			// and any conflict it reports arrives as a LocalizedException handled below.
			Scenario updated = scenarioService.setScenarioLocked(scenarioId, locked, modDate);
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(ScenarioDetails.MEDIA_TYPE);
			headers.setLastModified(updated.getDateModified().getTime());
			return new ResponseEntity<Scenario>(updated, headers, HttpStatus.OK);
		}
		catch (EmptyResultDataAccessException e) {
			Links links = new Links(new Link("GET", "help", "/static/doc/GET_404"));
			throw new RestException(makeNotFoundError(scenarioId, links));
		}
		catch (LocalizedException x) {
			switch(ScenarioErrorCode.byValue(x.getMessageId())) {
			case SCENARIO_ID_NOT_FOUND:
				throw new RestException(makeNotFoundError(scenarioId, new Links()));
			case OPTIMISTIC_LOCK_FAILURE:
				throw new RestException(new Error(HttpStatus.PRECONDITION_FAILED.value(), x.getMessageId(), 
						x.getMessage(locale), null, x.getRemediation(locale), new Links()));
			case UNAUTHORIZED_ACTION:
				throw new RestException(new Error(HttpStatus.FORBIDDEN.value(), x.getMessageId(), 
						x.getMessage(locale), null, x.getRemediation(locale), new Links()));
			default:
				throw new RestException(new Error(HttpStatus.BAD_REQUEST.value(), x.getMessageId(), 
						x.getMessage(locale), null, x.getRemediation(locale), new Links()));
			}
		}
	}

	/**
	 * This operation allows clients to delete a single scenario in the repository.
	 * <p/>
	 * <code>DELETE /scenarios/{scenarioId}</code>
	 * 
	 * @throws {@link RestException} exception if a scenario could not be found for the specified id
	 */
	@RequestMapping(value="/{scenarioId}", method = RequestMethod.DELETE)
	@ResponseStatus(value = HttpStatus.NO_CONTENT)
	public @ResponseBody void removeScenario(@PathVariable("scenarioId") int scenarioId) throws RestException {
		log.info("removeScenario scenarioId=" + scenarioId);
		try {
			// The scenario is loaded first, so an unknown id surfaces as
			// EmptyResultDataAccessException and becomes 404 before removal is attempted.
			Scenario scen =	scenarioService.getScenario(scenarioId);
			scenarioService.removeScenario(scen);
			return;
		}
		catch (EmptyResultDataAccessException e) {
			Links links = new Links(new Link("GET", "help", "/static/doc/GET_404"));
			throw new RestException(makeNotFoundError(scenarioId, links));
		}
	}
	
	/**
	 * This operation allows clients to retrieve information about scenario variables including name, label and type.
	 * 
	 * <code>GET /scenarios/{scenarioId}/variables</code>
	 * 
	 * @return A list of scenario variables
	 * @throws RestException
	 */
	@RequestMapping(value="/{scenarioId}/variables", method = {RequestMethod.GET, RequestMethod.HEAD},		
			produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json;charset=utf-8"})
	public @ResponseBody ResponseEntity<ResourceCollection<Variable>> getScenarioVariables(
			@PathVariable("scenarioId") int scenarioId) throws RestException {
		log.info("getScenarioVariables scenarioId=" + scenarioId);
		try {			
			List<Variable> variables = scenarioService.getScenarioVariables(scenarioId);
			List<Link> links = Arrays.asList(
					LinkUtils.makeLink("GET", "self", "/scenarios/"+scenarioId+"/variables", "application/vnd.sas.collection+json;charset=utf-8"),
					LinkUtils.makeLink("GET", "up", "/scenarios/"+scenarioId, "application/vnd.sas.risk.scenario+json;charset=utf-8")
					);
			ResourceCollection<Variable> pc = new ResourceCollection<Variable>(variables,
					null, null, (long)variables.size(), new Links(links), "application/vnd.sas.risk.scenario.variable+json;charset=utf-8", "variables");
			return new ResponseEntity<ResourceCollection<Variable>>(pc, HttpStatus.OK);
		}
		catch (LocalizedException x) {
			Links links = new Links(new Link("GET", "help", "/static/doc/GET_404"));
			throw new RestException(makeNotFoundError(scenarioId, links));
		}
	}
	
	/**
	 * Used for posted lists and for service results alike. Null and empty both produce the same
	 * empty-file error.
	 */
	private <T extends Scenario> void assertNotEmpty(List<T> input) throws RestException {
		if(input == null || input.isEmpty()) {
			log.info("BadRequest: nothing posted");
			throw new RestException(makeEmptyFileError());
		}
	}

	/**
	 * Null or zero-length uploads are rejected as empty files before their content type is
	 * checked.
	 */
	private <T extends Scenario> void assertNotEmpty(MultipartFile input) throws RestException {
		if(input == null || input.isEmpty()) {
			log.info("BadRequest: nothing posted");
			throw new RestException(makeEmptyFileError());
		}
	}
	
	/**
	 * Builds a 404 with the scenario-not-found code and a localized message containing the id.
	 */
	private Error makeNotFoundError(int scenarioId, Links links) {
		Locale locale = getLocale();
		Object[] msgArgs = {String.valueOf(scenarioId) };
		return new Error(HttpStatus.NOT_FOUND.value(), ScenarioErrorCode.SCENARIO_ID_NOT_FOUND.getValue(), 
				I18NResolver.getText("scenario.not.found.fmt", locale, msgArgs),
				null, null, links);
	}
	
	/**
	 * Builds a 400 with the invalid-input code and localized message and remediation texts.
	 */
	private Error makeEmptyFileError() {
		Locale locale = getLocale();
		return new Error(HttpStatus.BAD_REQUEST.value(), ScenarioErrorCode.INVALID_INPUT.getValue(),
				I18NResolver.getText("generic.empty.file.txt", locale),
				null, I18NResolver.getText("generic.bad.file.remediation.txt", locale), null);
	}
	
	/**
	 * Builds the link set for the collection responses. The report and import links mirror the
	 * POST mappings in this class: JSON collection, spreadsheet upload, data set upload and server
	 * data set. They must change together with those mappings. The self link carries the item type
	 * of the response it is attached to.
	 */
	private Links makeCollectionLinks(String itemType) {
		return new Links(Arrays.asList(
				LinkUtils.makeLink("GET", "self", "/scenarios", "application/vnd.sas.collection+json", itemType),
				LinkUtils.makeLink("GET", "scenarios", "/scenarios", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario+json;charset=utf-8"),
				LinkUtils.makeLink("POST", "reportScenarios", "/scenarios/report", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario+json;charset=utf-8", "application/vnd.sas.risk.scenario.report+json;charset=utf-8"),
				LinkUtils.makeLink("POST", "reportScenarios", "/scenarios/report", "multipart/form-data", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.sas.risk.scenario.report+json;charset=utf-8"),
				LinkUtils.makeLink("POST", "reportScenarios", "/scenarios/report", "multipart/form-data", "application/x-sas-data", "application/vnd.sas.risk.scenario.report+json;charset=utf-8"),
				LinkUtils.makeLink("POST", "reportScenarios", "/scenarios/report?baseDir={0}&dataset={1}", null, null, "application/vnd.sas.risk.scenario.report+json;charset=utf-8"),
				LinkUtils.makeLink("POST", "importScenarios", "/scenarios", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario+json;charset=utf-8", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
				LinkUtils.makeLink("POST", "importScenarios", "/scenarios", "multipart/form-data", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
				LinkUtils.makeLink("POST", "importScenarios", "/scenarios", "multipart/form-data", "application/x-sas-data", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
				LinkUtils.makeLink("POST", "importScenarios", "/scenarios?baseDir={0}&dataset={1}", null, null, "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8")));
	}
	
	/**
	 * A null or empty string means no history date. Any other value must be an ISO local date, and
	 * a malformed one makes Joda throw IllegalArgumentException, which is not caught here. The
	 * Date is midnight in the JVM default time zone.
	 */
	private Date convertDate(String dateStr) {
		return StringUtils.isEmpty(dateStr) ? null : LocalDate.parse(dateStr).toDate(); 
	}
	
	// Falls back to the file name extension when the client sends a generic content type
	private String getContentType(MultipartFile file) {
		String ctype = file.getContentType();
		// Only the generic octet-stream type triggers the file name lookup. Any other declared
		// type is returned unchanged. A null content type is also returned as is, so it matches
		// neither branch in the callers and yields 415.
		if (!StringUtils.equals(ctype, "application/octet-stream")) {
			return ctype;
		}
		// The lookup goes by extension, using the entries added in the constructor. An unknown
		// extension gets MimetypesFileTypeMap's default, application/octet-stream, which the
		// callers reject with 415.
		return mimetypes.getContentType(file.getOriginalFilename());
	}
}
