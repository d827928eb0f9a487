package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.common.rest.LinkUtils;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.ScenarioDetails;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.rest.services.IScenarioMasterService;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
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
 * Controller providing access to scenarios
 * 
 */

@Controller
@RequestMapping( value = "/scenarios")
public class ScenarioMasterController extends BaseController {

	private static final Log log = LogFactory.getLog(ScenarioMasterController.class);

	private static final String APPLICATION_JSON_UTF8_VALUE = "application/json;charset=utf-8";
	private static final String COLLECTION_JSON_UTF8_VALUE = "application/vnd.sas.collection+json;charset=utf-8";
	private static final String SAS_DATASET_MEDIA_TYPE_VALUE = "application/x-sas-data";

	public static final String FILE_PARAM = "file";
	public static final String UPDATE_PARAM = "update";
	public static final String HISTORY_DATE_PARAM = "historyDate";

	/**
	 * Interface for scenario back-end services.
	 */
	private IScenarioMasterService scenMstService;

	/**
	 * No-argument constructor leaves the service null; every handler dereferences it, so only the
	 * autowired constructor yields a working controller.
	 */
	public ScenarioMasterController() { }

	/**
	 * Constructs controller using specified scenario service.
	 * 
	 * @param scenarioService	the delegate service
	 */
	@Autowired
	public ScenarioMasterController(IScenarioMasterService scenarioService) {
		this.scenMstService = scenarioService;
	}

	/**
	 * Lists details of existing scenarios.
	 * 
	 * @return	the list of scenario details
	 * @throws Exception
	 */
	@RequestMapping(method={RequestMethod.GET, RequestMethod.HEAD}, produces = {APPLICATION_JSON_UTF8_VALUE, COLLECTION_JSON_UTF8_VALUE})
	public @ResponseBody ResponseEntity<ResourceCollection<ScenarioDetails>> listScenarios() throws Exception {
		List<ScenarioDetails> scenarios = this.scenMstService.getScenarios();
		Scenario.rewriteLinks(scenarios);

		ResourceCollection<ScenarioDetails> pc = new ResourceCollection<ScenarioDetails>(scenarios, 0, null, scenarios.size(), 
				makeCollectionLinks("application/vnd.sas.risk.scenario+json;charset=utf-8"), "application/vnd.sas.risk.scenario+json;charset=utf-8", "scenarios");
		return new ResponseEntity<ResourceCollection<ScenarioDetails>>(pc, HttpStatus.OK);
	}

	/**
	 * This method imports JSON scenarios.
	 * <p>
	 * The request must have the update flag set; variable history entries are
	 * left out of the returned list.
	 * </p>
	 * 
	 * @param scenarios	the scenarios to import
	 * @param update	flag that indicates if import is to update existing scenarios
	 * @return	the list of imported scenarios
	 * @throws Exception
	 */
	@RequestMapping(method = RequestMethod.POST,  
			consumes = MediaType.APPLICATION_JSON_VALUE, 
			produces = COLLECTION_JSON_UTF8_VALUE,
			headers = { "Accept-Item=" + "application/vnd.sas.risk.scenario.summary+json;charset=utf-8", 
			"Content-Item=" + "application/vnd.sas.risk.scenario+json;charset=utf-8" })
	@ResponseStatus(HttpStatus.CREATED)
	public @ResponseBody ResponseEntity<ResourceCollection<Scenario>> addJsonScenarios(@RequestBody List<ScenarioDetails> scenarios, 
			@RequestParam(value = UPDATE_PARAM) boolean update) throws Exception {
		// The update flag is checked before the body, so a request with update=false is refused
		// with 403 even when it carries scenarios.
		assertUpdate(update);
		Locale locale = getLocale();
		// An empty posted list is answered with 403 (FORBIDDEN), not 400, and with the same
		// message keys as an empty file upload.
		if(scenarios.isEmpty()) {
			log.info("BadRequest: nothing posted");
			Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
					I18NResolver.getText("rest.empty.file.post.txt", locale), null, 
					I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
			throw new RestException(error);
		}

		List<Scenario> result = scenMstService.addScenarios(scenarios);

		// Variable history entries are dropped in place through the iterator, so the list returned
		// by the service is modified and must support remove.
		Iterator<Scenario> iterator  = result.iterator();
		while(iterator.hasNext()) {
			Scenario scenario = iterator.next();
			if(ScenarioDetails.isVariableHistory(scenario))
				iterator.remove();
		}

		// If every imported entry was variable history, nothing is left to report and the call
		// fails with 403 even though the service already stored the import.
		if(result.isEmpty()) {
			Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
					I18NResolver.getText("rest.empty.file.post.txt", locale), null, 
					I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
			throw new RestException(error);
		}

		// Links are rewritten only after the filtering, so removed entries are never touched.
		Scenario.rewriteLinks(result);

		// Offset 0 and count equal to the list size mean the whole result is returned as one page;
		// no collection links are attached here.
		ResourceCollection<Scenario> pc = new ResourceCollection<Scenario>(result, 0, null, result.size(), null, 
				"application/vnd.sas.risk.scenario.summary+json;charset=utf-8", "scenarios");
		// The handler returns 200 in the entity, which takes precedence over the CREATED status
		// declared on the method.
		return new ResponseEntity<ResourceCollection<Scenario>>(pc, HttpStatus.OK);
	}

	/**
	 * Imports an Excel (or SAS dataset) in order to generate a report of changes.
	 * 
	 * @param file			the Excel file to import
	 * @param histDate10	optional history date (yyyy-MM-dd) passed on to the service
	 * @return	the list of scenarios with old/new records in the case of an unreconciled import
	 * @throws Exception
	 */
	@RequestMapping(method = RequestMethod.POST,
			consumes = MediaType.MULTIPART_FORM_DATA_VALUE, 
			produces = { 
			APPLICATION_JSON_UTF8_VALUE, 
			"application/vnd.sas.risk.scenario+json;charset=utf-8"})
	@ResponseStatus(HttpStatus.OK)
	public @ResponseBody ResponseEntity<ResourceCollection<List<ScenarioDetails>>> listExcelScenarios(
			@RequestParam(FILE_PARAM) MultipartFile file, 
			@RequestParam(value = HISTORY_DATE_PARAM, required = false) String histDate10) throws Exception {

		Locale locale = getLocale();
		if(file.isEmpty()) {
			log.info("BadRequest: nothing posted");
			Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
					I18NResolver.getText("rest.empty.file.post.txt", locale), null, 
					I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
			throw new RestException(error);
		}

		// A missing or empty historyDate becomes null; any other value must parse as yyyy-MM-dd,
		// or the parse exception escapes the handler.
		Date histDate = convertDate(histDate10);
		List<List<ScenarioDetails>> report = scenMstService.listExcelScenarios(file, histDate);
		// An empty report is treated like an empty upload and answered with 403.
		if(report.isEmpty()) {
			Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
					I18NResolver.getText("rest.empty.file.post.txt", locale), null, 
					I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
			throw new RestException(error);
		}

		// Each element is itself a list of scenario details (old and new records), so the
		// collection count is the number of groups, not of rows.
		ResourceCollection<List<ScenarioDetails>> pc = new ResourceCollection<List<ScenarioDetails>>(report, 0, null, report.size(), null, 
				"application/vnd.sas.risk.scenario+json;charset=utf-8", "scenarios");
		return new ResponseEntity<ResourceCollection<List<ScenarioDetails>>>(pc, HttpStatus.OK);
	}

	/**
	 * Imports an Excel (or SAS dataset) and writes to scenarios to repository.
	 * 
	 * @param file			the Excel file to import
	 * @param update		indicates if import is to update/replace existing scenarios
	 * @param histDate10	optional history date (yyyy-MM-dd) passed on to the service
	 * @return	the list of imported scenarios
	 * @throws Exception
	 */
	@RequestMapping(method = RequestMethod.POST, 
			consumes = MediaType.MULTIPART_FORM_DATA_VALUE, 
			produces = { 
			COLLECTION_JSON_UTF8_VALUE}, 
			headers = "Accept-Item=" + "application/vnd.sas.risk.scenario.summary+json;charset=utf-8")
	@ResponseStatus(HttpStatus.OK)
	public @ResponseBody ResponseEntity<ResourceCollection<Scenario>> importExcelScenarios(
			@RequestParam(FILE_PARAM) MultipartFile file,
			@RequestParam(value = UPDATE_PARAM) boolean update,
			@RequestParam(value = HISTORY_DATE_PARAM, required = false) String histDate10) throws Exception {

		assertUpdate(update);
		Locale locale = getLocale();
		if(file.isEmpty()) {
			log.info("BadRequest: nothing posted");
			Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
					I18NResolver.getText("rest.empty.file.post.txt", locale), null, 
					I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
			throw new RestException(error);
		}

		// The update parameter is checked before the file, so a request with update=false is
		// refused with 403 as in the JSON import.
		Date histDate = convertDate(histDate10);
		List<Scenario> result = scenMstService.importExcelScenarios(file, histDate);
		// A file that yields no scenarios is rejected after the service call, with the same 403 as
		// an empty upload.
		if(result.isEmpty()) {
			Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
					I18NResolver.getText("rest.empty.file.post.txt", locale), null, 
					I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
			throw new RestException(error);
		}
		Scenario.rewriteLinks(result);

		ResourceCollection<Scenario> pc = new ResourceCollection<Scenario>(result, 0, null, 
				result.size(), null, "application/vnd.sas.risk.scenario.summary+json;charset=utf-8", "scenarios");
		return new ResponseEntity<ResourceCollection<Scenario>>(pc, HttpStatus.OK);
	}

	/**
	 * Retrieves scenario details for the specified scenario key.
	 * 
	 * @param scenarioKey	the scenario key
	 * @return	the scenario details
	 * @throws Exception
	 */
	@RequestMapping(value = "/{scenarioId}", method={RequestMethod.GET, RequestMethod.HEAD}, 
			produces = {"application/vnd.sas.risk.scenario+json;charset=utf-8"})
	public @ResponseBody ResponseEntity<ScenarioDetails> getScenarioData(@PathVariable("scenarioId") int scenarioKey) throws Exception {
		// Both a missing row and a StressException from the service are reported as 404 with the
		// same message and help link.
		log.info("getScenarioData scenarioId=" + scenarioKey);

		Locale locale = getLocale();
		try {
			ScenarioDetails scenario = scenMstService.getScenarioData(scenarioKey);
			// The stress links replace the scenario's links before the entity is returned.
			scenario.setLinks(scenario.getStressLinks());
			return new ResponseEntity<ScenarioDetails>(scenario, HttpStatus.OK);
		} catch(EmptyResultDataAccessException e) {
			Links links = new Links();
			links.add(new Link("GET", "help", "/static/doc/GET_404"));
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText("services.message.scenario.not.found.fmt.txt", 
					locale, scenarioKey), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), links);
			throw new RestException(err);
		} catch (StressException x) {
			Links links = new Links();
			links.add(new Link("GET", "help", "/static/doc/GET_404"));
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText("services.message.scenario.not.found.fmt.txt", 
					locale, scenarioKey), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), links);
			throw new RestException(err);
		}
	}

	/**
	 * Removes a scenario from the repository.
	 * 
	 * @param scenarioKey	the scenario key
	 * @throws Exception
	 */
	@RequestMapping(value = "/{scenarioId}", method = RequestMethod.DELETE, produces = APPLICATION_JSON_UTF8_VALUE)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public @ResponseBody void removeScenario(@PathVariable("scenarioId") int scenarioKey) throws Exception {
		// The scenario is looked up first because the service removes by object, not by key; a
		// missing key fails in the lookup and no removal is attempted.
		log.info("removeScenario scenarioId=" + scenarioKey);
		// first get the scenario
		Scenario scen = scenMstService.getScenarioByKey(scenarioKey);
		// now remove it
		scenMstService.removeScenario(scen);
	}

	/************************************************************** PRIVATE **************************************************************/

	private Date convertDate(String dateStr) {
		// Joda LocalDate parses ISO yyyy-MM-dd; toDate gives midnight in the default time zone,
		// for example 2020-03-31 becomes 2020-03-31 00:00 local.
		return StringUtils.isEmpty(dateStr) ? null : LocalDate.parse(dateStr).toDate();
	}

	/**
	 * The links advertise both JSON and multipart (spreadsheet or SAS dataset) variants of the
	 * report and import calls; each import link carries update=true because the JSON import
	 * refuses a request without it.
	 */
	private Links makeCollectionLinks(String itemType) {
		return new Links(
				Arrays.asList(
						// self to list
						LinkUtils.makeLink("GET", "self", "/scenarios", "application/vnd.sas.collection+json", itemType),
						LinkUtils.makeLink("GET", "scenarios", "/scenarios", "application/vnd.sas.collection+json", 
								"application/vnd.sas.risk.scenario+json;charset=utf-8"),
								// Verbs
								LinkUtils.makeLink("POST", "reportScenarios", "/scenarios", "application/vnd.sas.collection+json", 
										"application/vnd.sas.risk.scenario+json;charset=utf-8",
										// report DO NOT change any state
										"application/vnd.sas.risk.scenario.report+json;charset=utf-8"),
										LinkUtils.makeLink("POST", "reportScenarios", "/scenarios", MediaType.MULTIPART_FORM_DATA_VALUE, 
												// report DO NOT change any state
												"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.sas.risk.scenario.report+json;charset=utf-8"),
												LinkUtils.makeLink("POST", "reportScenarios", "/scenarios", MediaType.MULTIPART_FORM_DATA_VALUE, 
														// report DO NOT change any state
														SAS_DATASET_MEDIA_TYPE_VALUE, "application/vnd.sas.risk.scenario.report+json;charset=utf-8"),
														// update=true is required
														LinkUtils.makeLink("POST", "importScenarios", "/scenarios?update=true", 
																// json
																"application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario+json;charset=utf-8", 
																"application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
																LinkUtils.makeLink("POST", "importScenarios", "/scenarios?update=true", 
																		// import the scenario into repos
																		MediaType.MULTIPART_FORM_DATA_VALUE, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", 
																		"application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
																		LinkUtils.makeLink("POST", "importScenarios", "/scenarios?update=true", 
																				// import the scenario into repos
																				MediaType.MULTIPART_FORM_DATA_VALUE, SAS_DATASET_MEDIA_TYPE_VALUE, 
																				"application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"))
				);
	}

	/**
	 * Only false fails; the remediation text is given the collection media type so the client is
	 * told what to send.
	 */
	private void assertUpdate(boolean update) throws RestException {
		if(!update) {
			Locale locale = getLocale();
			throw new RestException(new Error(HttpStatus.FORBIDDEN.value(), 0,
					I18NResolver.getText("rest.scenario.import.update.request.txt", locale), null, 
					I18NResolver.getText("rest.scenario.import.update.request.remediation.fmt.txt", locale, COLLECTION_JSON_UTF8_VALUE), null));
		}
	}

}
