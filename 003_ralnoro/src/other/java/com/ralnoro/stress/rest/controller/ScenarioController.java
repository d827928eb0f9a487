package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.ScenarioDetails;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IScenarioService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

/**
 * The controller class for handling scenario tasks.
 * 
 */
@Controller
@RequestMapping("/projects/{projectId}/scenarios")
public class ScenarioController extends BaseController {
	private static final Log log = LogFactory.getLog(ScenarioController.class);
	private static final String APPLICATION_JSON_UTF8_VALUE = "application/json;charset=utf-8";
	private static final String COLLECTION_JSON_UTF8_VALUE = "application/vnd.sas.collection+json;charset=utf-8";
	private static final String SAS_DATASET_MEDIA_TYPE_VALUE = "application/x-sas-data";
	public static final String FILE_PARAM = "file";
	public static final String UPDATE_PARAM = "update";
	public static final String HISTORY_DATE_PARAM = "historyDate";

	private IConfigService configService;
	private IScenarioService scenarioService;

	/**
	 * Bare constructor leaves both services null; request handling needs the autowired
	 * constructor.
	 */
	public ScenarioController() {
	}

	@Autowired
	public ScenarioController(IScenarioService scenarioService, IConfigService configService) {
		this.scenarioService = scenarioService;
		this.configService = configService;
	}

	/**
	 * Gets all scenarios associated to a project.
	 * 
	 * @param projectKey project key
	 * @return collection of {@link Scenario}s
	 * @throws Exception
	 */
	@RequestMapping(method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { APPLICATION_JSON_UTF8_VALUE, COLLECTION_JSON_UTF8_VALUE })
	@ResponseBody
	public ResponseEntity<ResourceCollection<Scenario>> listScenarios(@PathVariable("projectId") int projectKey) throws Exception {
		log.info("getScenarios projectId=" + projectKey); //$NON-NLS-1$
		getProject(projectKey); // check to see if the project exists
		List<Scenario> scenarios = scenarioService.getScenarios(projectKey);
		// Total count equals the list size and the start index is 0, because the whole list is
		// returned in one page. An empty project yields an empty collection with status 200, not
		// an error.
		ResourceCollection<Scenario> pc = new ResourceCollection<Scenario>(scenarios, 0L, null, Long.valueOf(scenarios.size()), makeCollectionLinks("application/vnd.sas.risk.scenario.summary+json;charset=utf-8"), "application/vnd.sas.risk.scenario.summary+json;charset=utf-8", "scenarios"); //$NON-NLS-1$
		return new ResponseEntity<ResourceCollection<Scenario>>(pc, HttpStatus.OK);
	}

	/**
	 * Adds a list of JSON scenarios to a project and returns the scenario metadata objects with key out.
	 * 
	 * @param projectKey the project key
	 * @param scenarios the collection of {@link ScenarioDetails} JSON objects
	 * @return JSON representation of the new scenarios (includes the scenario key)
	 * @throws Exception
	 */
	@RequestMapping(method = RequestMethod.POST, consumes = "application/json", produces = "application/vnd.sas.collection+json;charset=utf-8", headers = { "Accept-Item=application/vnd.sas.risk.scenario.summary+json;charset=utf-8", //$NON-NLS-1$ //$NON-NLS-2$
			"Content-Item=application/vnd.sas.risk.scenario+json;charset=utf-8" }) //$NON-NLS-1$		
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public ResponseEntity<ResourceCollection<Scenario>> addJsonScenarios(@PathVariable("projectId") int projectKey, @RequestBody List<ScenarioDetails> scenarios, @RequestParam(UPDATE_PARAM) boolean update) throws Exception {
		log.info("addJsonScenarios projectId=" + projectKey); //$NON-NLS-1$
		// The JSON add path refuses to run unless update=true is passed; false yields 403. The
		// parameter is required, so omitting it fails before this method is entered.
		assertUpdate(update);
		List<Scenario> scens = scenarioService.addScenarios(projectKey, scenarios);
		Scenario.rewriteLinks(scens);
		ResourceCollection<Scenario> pc = new ResourceCollection<Scenario>(scens, 0L, null, Long.valueOf(scens.size()), null, "application/vnd.sas.risk.scenario.summary+json;charset=utf-8", "scenarios"); //$NON-NLS-1$
		// The explicit HttpStatus.OK in the returned ResponseEntity is what the client receives;
		// the CREATED annotation on this method does not apply to a ResponseEntity result.
		return new ResponseEntity<ResourceCollection<Scenario>>(pc, HttpStatus.OK);
	}

	/**
	 * Adds a collection of JSON scenario metadata objects to a project and returns the scenario metadata objects with key out.
	 * 
	 * @param projectKey the project key
	 * @param scenarios the {@link Scenario} objects
	 * @return JSON representation of the new scenario metadata (includes the scenario key)
	 * @throws Exception
	 */
	@RequestMapping(method = RequestMethod.POST, consumes = { "application/vnd.sas.collection+json" }, produces = { APPLICATION_JSON_UTF8_VALUE }, headers = "Content-Item=application/vnd.sas.risk.scenario.summary+json;charset=utf-8") //$NON-NLS-1$ 
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public ResponseEntity<ResourceCollection<Scenario>> addScenarioMetas(@PathVariable("projectId") int projectKey, @RequestBody List<Scenario> scenarios) throws Exception {
		log.info("addScenarioMetas projectId=" + projectKey); //$NON-NLS-1$
		// Unlike the other add and import paths, this one neither checks the update flag nor that
		// the project exists.
		List<Scenario> scens = scenarioService.addScenarioMetas(projectKey, scenarios);
		Scenario.rewriteLinks(scens);
		ResourceCollection<Scenario> pc = new ResourceCollection<Scenario>(scens, 0L, null, Long.valueOf(scens.size()), null, "application/vnd.sas.risk.scenario.summary+json;charset=utf-8", "scenarios"); //$NON-NLS-1$
		// As with the JSON add, the client receives 200 from this ResponseEntity, not the 201
		// named in the annotation.
		return new ResponseEntity<ResourceCollection<Scenario>>(pc, HttpStatus.OK);
	}

	/**
	 * Uploads and parses a scenario file without storing it, returning the parsed scenario details.
	 * 
	 * @param projectKey the project key
	 * @param file the file to be uploaded
	 * @param historyDate the optional history date of the dataset
	 * @return JSON representation of the new file details (does not include the scenario key)
	 * @throws Exception
	 */
	@RequestMapping(method = RequestMethod.POST, consumes = "multipart/form-data", produces = APPLICATION_JSON_UTF8_VALUE)
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public ResponseEntity<ResourceCollection<List<ScenarioDetails>>> listExcelScenarios(@PathVariable("projectId") int projectKey, @RequestParam(FILE_PARAM) MultipartFile file, @RequestParam(value = HISTORY_DATE_PARAM, required = false) String historyDate)
			throws Exception {
		log.info("listExcelScenarios projectId=" + projectKey); //$NON-NLS-1$
		Locale locale = this.getLocale();

		// case 1: bad file post - entire request will be marked as invalid
		if (file.isEmpty()) {
			log.info("BadRequest: nothing posted"); //$NON-NLS-1$
			Error error = new Error(HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText("rest.empty.file.post.txt", locale), null, I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null); //$NON-NLS-1$ //$NON-NLS-2$
			throw new RestException(error);
		}

		// check for existing project
		getProject(projectKey);

		// parse the file into valid and invalid scenario details
		Date histDate = convertDate(historyDate);
		try {
			List<List<ScenarioDetails>> report = scenarioService.listExcelScenarios(projectKey, file, histDate);

			// The service's report is read by position: index 0 holds the valid details and index
			// 1 the invalid ones. Changing that order in the service silently swaps them here.
			List<ScenarioDetails> valid = report.get(0);
			List<ScenarioDetails> invalid = report.get(1);

			// case 2: no results at all - entire request will be marked as invalid
			if (valid.isEmpty() && invalid.isEmpty()) {
				Error error = new Error(HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText("rest.empty.file.post.txt", locale), null, I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null); //$NON-NLS-1$ //$NON-NLS-2$
				throw new RestException(error);
			}

			// case 3: valid/invalid results are returned with a response code of 200 regardless of the validity of each individual scenario
			@SuppressWarnings("unchecked")
			ResourceCollection<List<ScenarioDetails>> pc = new ResourceCollection<List<ScenarioDetails>>(report, 0L, null, Long.valueOf(report.size()), null, "application/vnd.sas.risk.scenario+json;charset=utf-8", "scenarios"); //$NON-NLS-1$
			return new ResponseEntity<ResourceCollection<List<ScenarioDetails>>>(pc, HttpStatus.OK);
		} catch (SQLException e) {
			log.error(e, e);
			Error error = new Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText("rest.scenario.import.invalid.import.txt", locale), Arrays.asList(e.getMessage()), I18NResolver.getText("rest.remediation.generic.exception.txt", locale), null); //$NON-NLS-1$ //$NON-NLS-2$
			throw new RestException(error);
		}
	}

	/**
	 * Uploads a scenario file and imports the scenarios it contains into the project.
	 * 
	 * @param projectKey the project key
	 * @param file the file to be uploaded
	 * @param update the update flag
	 * @param historyDate the optional history date of the dataset
	 * @return JSON representation of the new scenario metadata (includes the scenario key)
	 * @throws Exception
	 */
	@RequestMapping(method = RequestMethod.POST, consumes = "multipart/form-data", produces = COLLECTION_JSON_UTF8_VALUE, headers = "Accept-Item=application/vnd.sas.risk.scenario.summary+json;charset=utf-8") //$NON-NLS-1$
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public ResponseEntity<ResourceCollection<Scenario>> importExcelScenarios(@PathVariable("projectId") int projectKey, @RequestParam(FILE_PARAM) MultipartFile file, @RequestParam(UPDATE_PARAM) boolean update, @RequestParam(value = HISTORY_DATE_PARAM, required = false) String historyDate) throws Exception {
		log.info("importExcelScenarios projectId=" + projectKey); //$NON-NLS-1$
		assertUpdate(update);
		Locale locale = this.getLocale();

		// case 1: bad file post - entire request will be marked as invalid
		if (file.isEmpty()) {
			log.info("BadRequest: nothing posted"); //$NON-NLS-1$
			Error error = new Error(HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText("rest.empty.file.post.txt", locale), null, I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null); //$NON-NLS-1$ //$NON-NLS-2$
			throw new RestException(error);
		}
		// This import path does not check that the project exists, unlike the parse-only upload;
		// any missing-project error comes from the service.
		Date histDate = convertDate(historyDate);
		List<Scenario> result = scenarioService.importExcelScenarios(projectKey, file, histDate);

		// case 2: no results - entire request will be marked as invalid
		if (result.isEmpty()) {
			Error error = new Error(HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText("rest.empty.file.post.txt", locale), null, I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null); //$NON-NLS-1$ //$NON-NLS-2$
			throw new RestException(error);
		}

		// case 3: imported results are returned with a response code of 200
		Scenario.rewriteLinks(result);

		ResourceCollection<Scenario> pc = new ResourceCollection<Scenario>(result, 0L, null, Long.valueOf(result.size()), null, "application/vnd.sas.risk.scenario.summary+json;charset=utf-8", "scenarios"); //$NON-NLS-1$
		return new ResponseEntity<ResourceCollection<Scenario>>(pc, HttpStatus.OK);
	}

	/**
	 * Gets the metadata of a scenario.
	 * 
	 * @param projectKey project key
	 * @param scenarioKey scenario key
	 * @return {@link Scenario} object
	 * @throws Exception
	 */
	@RequestMapping(value = "/{scenarioId}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { APPLICATION_JSON_UTF8_VALUE }) //$NON-NLS-1$
	@ResponseBody
	public ResponseEntity<Scenario> getScenario(@PathVariable("projectId") int projectKey, @PathVariable("scenarioId") int scenarioKey) throws Exception {
		log.info("getScenario projectId=" + projectKey + ", scenarioId=" + scenarioKey); //$NON-NLS-1$ //$NON-NLS-2$
		Locale locale = this.getLocale();
		getProject(projectKey); // check to see if the project exists
		try {
			// Only the scenario key is passed, so the lookup alone does not tie the scenario to
			// the project in the path.
			Scenario scenario = scenarioService.getScenario(scenarioKey);
			return new ResponseEntity<Scenario>(scenario, HttpStatus.OK);
		} catch (EmptyResultDataAccessException e) {
			Links links = new Links();
			links.add(new Link("GET", "help", "/static/doc/GET_404")); //$NON-NLS-1$ //$NON-NLS-2$
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText("services.message.scenario.not.found.fmt.txt", locale, new Object[] { Integer.valueOf(scenarioKey) }), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), links); //$NON-NLS-1$ //$NON-NLS-2$
			throw new RestException(err);
		}
	}

	/**
	 * Gets the details of a scenario.
	 * 
	 * @param projectKey project key
	 * @param scenarioKey scenario key
	 * @return {@link ScenarioDetails} object
	 * @throws Exception
	 */
	@RequestMapping(value = "/{scenarioId}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/vnd.sas.risk.scenario+json;charset=utf-8" }) //$NON-NLS-1$
	@ResponseBody
	public ResponseEntity<ScenarioDetails> getScenarioData(@PathVariable("projectId") int projectKey, @PathVariable("scenarioId") int scenarioKey) throws Exception {
		log.info("getScenarioData projectId=" + projectKey + ", scenarioId=" + scenarioKey); //$NON-NLS-1$ //$NON-NLS-2$
		Locale locale = this.getLocale();
		getProject(projectKey); // check to see if the project exists
		try {
			ScenarioDetails scenario = scenarioService.getScenarioData(scenarioKey);
			return new ResponseEntity<ScenarioDetails>(scenario, HttpStatus.OK);
		} catch (EmptyResultDataAccessException e) {
			Links links = new Links();
			links.add(new Link("GET", "help", "/static/doc/GET_404")); //$NON-NLS-1$ //$NON-NLS-2$
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText("services.message.scenario.not.found.fmt.txt", locale, new Object[] { Integer.valueOf(scenarioKey) }), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), links); //$NON-NLS-1$ //$NON-NLS-2$
			throw new RestException(err);
		} catch (StressException x) {
			Links links = new Links();
			links.add(new Link("GET", "help", "/static/doc/GET_404")); //$NON-NLS-1$ //$NON-NLS-2$
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText("services.message.scenario.not.found.fmt.txt", locale, new Object[] { Integer.valueOf(scenarioKey) }), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), links); //$NON-NLS-1$ //$NON-NLS-2$
			throw new RestException(err);
		}
	}

	/**
	 * Removes a scenario from a project.
	 * 
	 * @param projectKey project key
	 * @param scenarioKey scenario key
	 * @throws Exception
	 */
	@RequestMapping(value = "/{scenarioId}", method = RequestMethod.DELETE, produces = APPLICATION_JSON_UTF8_VALUE) //$NON-NLS-1$
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void removeScenario(@PathVariable("projectId") int projectKey, @PathVariable("scenarioId") int scenarioKey) throws Exception {
		log.info("removeScenario projectId= " + projectKey + ", scenarioId=" + scenarioKey); //$NON-NLS-1$ //$NON-NLS-2$
		getProject(projectKey); // check to see if the project exists
		// No not-found mapping is done here; a failure for an unknown scenario key reaches the
		// client as thrown by the service.
		scenarioService.removeScenario(projectKey, scenarioKey);
	}

	/**
	 * Every scenario endpoint but the two add-metadata paths calls this first, so an unknown
	 * project gives 404 before the scenario service is touched. The returned Project is ignored by
	 * all callers; only the exception matters.
	 */
	private Project getProject(int projectKey) throws Exception { 
		Locale locale = this.getLocale();
		try {
			return configService.getProject(projectKey);
		} catch (EmptyResultDataAccessException e) {
			Links links = new Links();
			links.add(new Link("GET", "help", "/static/doc/GET_404")); //$NON-NLS-1$ //$NON-NLS-2$
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText("services.project.id.not.exist.fmt.txt", locale, new Object[] { Integer.valueOf(projectKey) }), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), links); //$NON-NLS-1$ //$NON-NLS-2$
			throw new RestException(err);
		}
	}

	/**
	 * Private method to parse a yyyy-MM-dd date string passed from the client app.
	 * 
	 * @param dateStr
	 * @return {@link Date}, could be null
	 */
	private Date convertDate(String dateStr) {
		// Null and "" both mean no history date and give null. Any other text must be ISO
		// yyyy-MM-dd, e.g. "2020-03-31" gives midnight of that day in the server's default zone; a
		// malformed value throws IllegalArgumentException, which this class does not catch.
		return StringUtils.isEmpty(dateStr) ? null : LocalDate.parse(dateStr).toDate();
	}

	// build up the collection links
	private Links makeCollectionLinks(String itemType) {
		String mapping = "/"; //$NON-NLS-1$
		// Takes the last path of the class-level mapping, which is
		// "/projects/{projectId}/scenarios", so links keep the literal {projectId} template rather
		// than the requested project's key. Falls back to "/" only if the mapping has no value.
		String[] mappings = this.getClass().getAnnotation(RequestMapping.class).value();
		if (mappings.length > 0) {
			mapping = mappings[mappings.length - 1];
		}
		List<Link> links = new ArrayList<Link>();
		Link selfLink = new Link("GET", "self", mapping); //$NON-NLS-1$ //$NON-NLS-2$
		selfLink.setResponseType("application/vnd.sas.collection+json"); //$NON-NLS-1$
		selfLink.setResponseItemType(itemType); //$NON-NLS-1$
		links.add(selfLink);
		Link queryDetailsLink = new Link("GET", "scenarios", mapping); //$NON-NLS-1$ //$NON-NLS-2$
		queryDetailsLink.setResponseType("application/vnd.sas.collection+json"); //$NON-NLS-1$
		queryDetailsLink.setResponseItemType("application/vnd.sas.risk.scenario+json;charset=utf-8"); //$NON-NLS-1$
		links.add(queryDetailsLink);
		// The three report links share one relation and URL and differ only in request type: JSON
		// collection, spreadsheet upload or SAS dataset upload. The import links below follow the
		// same pattern.
		Link reportLink = new Link("POST", "reportScenarios", mapping); //$NON-NLS-1$ //$NON-NLS-2$
		reportLink.setType("application/vnd.sas.collection+json");
		reportLink.setItemType("application/vnd.sas.risk.scenario+json;charset=utf-8"); //$NON-NLS-1$
		reportLink.setResponseType("application/vnd.sas.risk.scenario.report+json;charset=utf-8"); //$NON-NLS-1$
		links.add(reportLink);
		Link reportExcelLink = new Link("POST", "reportScenarios", mapping); //$NON-NLS-1$
		reportExcelLink.setType("multipart/form-data");
		reportExcelLink.setItemType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"); //$NON-NLS-1$
		reportExcelLink.setResponseType("application/vnd.sas.risk.scenario.report+json;charset=utf-8"); //$NON-NLS-1$
		links.add(reportExcelLink);
		Link reportDatasetLink = new Link("POST", "reportScenarios", mapping); //$NON-NLS-1$
		reportDatasetLink.setType("multipart/form-data");
		reportDatasetLink.setItemType(SAS_DATASET_MEDIA_TYPE_VALUE); //$NON-NLS-1$
		reportDatasetLink.setResponseType("application/vnd.sas.risk.scenario.report+json;charset=utf-8"); //$NON-NLS-1$
		links.add(reportDatasetLink);
		// Both import links carry update=true because the JSON add endpoint rejects requests
		// without it.
		Link importLink = new Link("POST", "importScenarios", mapping + "?update=true"); //$NON-NLS-1$
		importLink.setType("application/vnd.sas.collection+json");
		importLink.setItemType("application/vnd.sas.risk.scenario+json;charset=utf-8"); //$NON-NLS-1$
		importLink.setResponseType("application/vnd.sas.collection+json");
		importLink.setResponseItemType("application/vnd.sas.risk.scenario.summary+json;charset=utf-8"); //$NON-NLS-1$
		links.add(importLink);
		Link importExcelLink = new Link("POST", "importScenarios", mapping + "?update=true"); //$NON-NLS-1$
		importExcelLink.setType("multipart/form-data");
		importExcelLink.setItemType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"); //$NON-NLS-1$
		importExcelLink.setResponseType("application/vnd.sas.collection+json");
		importExcelLink.setResponseItemType("application/vnd.sas.risk.scenario.summary+json;charset=utf-8"); //$NON-NLS-1$
		links.add(importExcelLink);
		Link importDatasetLink = new Link("POST", "importScenarios", mapping + "?update=true"); //$NON-NLS-1$
		importDatasetLink.setType("multipart/form-data");
		importDatasetLink.setItemType(SAS_DATASET_MEDIA_TYPE_VALUE); //$NON-NLS-1$
		importDatasetLink.setResponseType("application/vnd.sas.collection+json");
		importDatasetLink.setResponseItemType("application/vnd.sas.risk.scenario.summary+json;charset=utf-8"); //$NON-NLS-1$
		links.add(importDatasetLink);
		return new Links(links);
	}

	/*
	 * Private method to validate the update flag is true
	 */
	private void assertUpdate(boolean update) throws RestException {
		if (!update) {
			Locale locale = this.getLocale();
			// The remediation text is formatted with the collection media type, pointing the
			// client at the request form it should send.
			throw new RestException(new Error(HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText("rest.scenario.import.update.request.txt", locale), null, I18NResolver.getText("rest.scenario.import.update.request.remediation.fmt.txt", locale, COLLECTION_JSON_UTF8_VALUE), null)); //$NON-NLS-1$
		}
	}
}
