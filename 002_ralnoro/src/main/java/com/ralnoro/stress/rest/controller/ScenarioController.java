/*
 * Serves the scenarios that belong to one project over REST. It can list them, fetch one as a
 * summary or in full detail, delete one, and add scenarios from a JSON body, from a posted
 * collection or from an uploaded multipart file. Each handler checks its inputs, passes the work
 * to the scenario service, and wraps the result in a resource collection that names the item media
 * type. Most handlers first confirm the project through the config service, so an unknown project
 * id becomes a 404 error. Failures such as missing rows become localized StressError bodies thrown
 * as RestException. The JSON add and the multipart import also require the update query flag to be
 * true.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.ScenarioDetails;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IScenarioService;
import com.ralnoro.stress.rest.util.StressError;
import com.ralnoro.stress.rest.util.StressLink;
import com.ralnoro.stress.rest.util.StressResourceCollection;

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
 * Several handlers share one path and HTTP method, and Spring chooses between them by the consumes
 * and produces values and the required headers. The two multipart POSTs differ in their produces
 * type and in the Accept-Item header. The two GETs on /{scenarioId} differ only in their produces
 * type.
 */
@Controller
@RequestMapping("/projects/{projectId}/scenarios")
public class ScenarioController extends BaseController {

    private static final Log log = LogFactory.getLog(ScenarioController.class);

    /**
     * These strings are used in the produces attributes below. The collection type is the one
     * declared by the add and import responses.
     */
    private static final String APPLICATION_JSON_UTF8_VALUE = "application/json;charset=utf-8";
    private static final String COLLECTION_JSON_UTF8_VALUE = "application/vnd.sas.collection+json;charset=utf-8";
    /**
     * Item type given on the report and import links for dataset uploads.
     */
    private static final String SAS_DATASET_MEDIA_TYPE_VALUE = "application/x-sas-data";

    /**
     * Request parameter names. FILE_PARAM is the multipart part that holds the upload, and
     * UPDATE_PARAM is the flag checked by assertUpdate.
     */
    public static final String FILE_PARAM = "file";
    public static final String UPDATE_PARAM = "update";
    public static final String HISTORY_DATE_PARAM = "historyDate";

    // Services
    private IConfigService configService;
    /**
     * Both services are set only by the autowired constructor.
     */
    private IScenarioService scenarioService;

    /**
     * This constructor leaves both services null, so the handlers work only on an instance built
     * through the autowired constructor.
     */
    public ScenarioController() {
    }

    @Autowired
    public ScenarioController(final IScenarioService scenarioService, final IConfigService configService) {
        super();
        this.scenarioService = scenarioService;
        this.configService = configService;
    }

    /**
     * Returns every scenario of the project as one page, with start 0 and count equal to the list
     * size. An empty project therefore yields an empty collection with count 0, not an error. HEAD
     * requests reach this method as well.
     */
    @RequestMapping(method = { RequestMethod.GET, RequestMethod.HEAD },
                    produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json;charset=utf-8"})
    @ResponseBody
    public ResponseEntity<StressResourceCollection<Scenario>> listScenarios(@PathVariable("projectId") int projectKey)
                    throws Exception {

        // make sure project exists
        getProject(projectKey);

        List<Scenario> scenarios = scenarioService.listScenarios(projectKey);
        // This is the only response that carries collection links, built for the summary item
        // type.
        StressResourceCollection<Scenario> pc = new StressResourceCollection<Scenario>(scenarios,
                        Long.valueOf(0),
                        null,
                        Long.valueOf(scenarios.size()),
                        makeCollectionLinks(projectKey, "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
                        "application/vnd.sas.risk.scenario.summary+json;charset=utf-8",
                        "scenarios");
        return new ResponseEntity<StressResourceCollection<Scenario>>(pc, HttpStatus.OK);
    }

    /**
     * Chosen for a plain JSON body when both the Accept-Item and Content-Item headers match. The
     * body holds detailed scenarios, and there is no project lookup, so an unknown project shows
     * up only through the service.
     */
    @RequestMapping(method = RequestMethod.POST,
                    consumes = MediaType.APPLICATION_JSON_VALUE,
                    produces = COLLECTION_JSON_UTF8_VALUE,
                    headers = {"Accept-Item=application/vnd.sas.risk.scenario.summary+json;charset=utf-8",
                               "Content-Item=application/vnd.sas.risk.scenario+json;charset=utf-8"})
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<StressResourceCollection<Scenario>> addScenarios(
                    @PathVariable("projectId") int projectKey,
                    @RequestBody List<ScenarioDetails> scenarios,
                    @RequestParam(value = UPDATE_PARAM, required = true) boolean update
                    ) throws Exception {

        // update must be 'true'
        assertUpdate(update);

        // The response is built from the list the service returns, not from the posted body.
        List<Scenario> scens = scenarioService.addScenarios(projectKey, scenarios);
        // now set all the links for added scenario.
        Scenario.rewriteLinks(scens);

        // The collection has no links, and its count is the number of scenarios the service
        // returned.
        StressResourceCollection<Scenario> pc = new StressResourceCollection<Scenario>(scens,
                        Long.valueOf(0),
                        null,
                        Long.valueOf(scens.size()),
                        null,
                        "application/vnd.sas.risk.scenario.summary+json;charset=utf-8",
                        "scenarios");

        return new ResponseEntity<StressResourceCollection<Scenario>>(pc, HttpStatus.OK);
    }

    /**
     * Matches a POST whose body is sent as a collection of scenario summaries. It neither checks
     * the update flag nor looks up the project.
     */
    @RequestMapping(method = RequestMethod.POST,
                    consumes = {"application/vnd.sas.collection+json"},
                    produces = {APPLICATION_JSON_UTF8_VALUE}, 
                    headers = {"Content-Item=application/vnd.sas.risk.scenario.summary+json;charset=utf-8"})
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<StressResourceCollection<Scenario>> addScenariosFromRepo(
    					@PathVariable("projectId") int projectKey,
    					@RequestBody List<Scenario> scenarios
                    ) throws Exception {

        List<Scenario> scens  = scenarioService.addScenariosFromRepo(projectKey, scenarios);
        // now set all the links for added scenario.
        Scenario.rewriteLinks(scens);

        StressResourceCollection<Scenario> pc = new StressResourceCollection<Scenario>(scens,
                        Long.valueOf(0),
                        null,
                        Long.valueOf(scens.size()),
                        null,
                        "application/vnd.sas.risk.scenario.summary+json;charset=utf-8",
                        "scenarios");

        return new ResponseEntity<StressResourceCollection<Scenario>>(pc, HttpStatus.OK);
    }

    /**
     * Returns the service's report on an uploaded file as a collection of lists. Spring picks this
     * multipart POST when the client accepts plain JSON. The import handler below needs the
     * collection type and an Accept-Item header instead.
     */
    @RequestMapping(method = RequestMethod.POST,
                    consumes = MediaType.MULTIPART_FORM_DATA_VALUE,
                    produces = APPLICATION_JSON_UTF8_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseEntity<StressResourceCollection<List<ScenarioDetails>>> listExcelScenarios(
                    @PathVariable("projectId") int projectKey,
                    @RequestParam(FILE_PARAM) MultipartFile file,
                    @RequestParam(value = HISTORY_DATE_PARAM, required = false) String histDate10
                    ) throws Exception {

        Locale locale = getLocale();
        // An upload with no content is rejected before the project lookup. An empty file sent to
        // an unknown project therefore gets the 403 empty-file error, not the 404.
        if (file.isEmpty()) {
            log.info("BadRequest: nothing posted");
            StressError error = new StressError(HttpStatus.FORBIDDEN.value(), 0,
                            I18NResolver.getText("rest.empty.file.post.txt", locale),
                            null,
                            I18NResolver.getText("rest.bad.file.post.remediation.txt", locale),
                            null);
            throw new RestException(error);
        }

        // make sure project exists
        getProject(projectKey);

        // A missing or empty historyDate becomes null and is passed on as null. A string that
        // fails to parse throws before the service is called.
        Date histDate = convertDate(histDate10);

        try {
            List<List<ScenarioDetails>> report = scenarioService.listExcelScenarios(projectKey, file, histDate);
            // The code reads indexes 0 and 1, so the report is expected to hold at least two
            // lists. The upload counts as empty only when both are empty: [[], [x]] passes, while
            // [[], []] gives the 403.
            if (report.get(0).isEmpty() && report.get(1).isEmpty()) {
                StressError error = new StressError(HttpStatus.FORBIDDEN.value(), 0,
                                I18NResolver.getText("rest.empty.file.post.txt", locale),
                                null,
                                I18NResolver.getText("rest.bad.file.post.remediation.txt", locale),
                                null);
                throw new RestException(error);
            }

            // The count is the number of inner lists (report.size()), not the number of scenarios
            // inside them.
            StressResourceCollection<List<ScenarioDetails>> pc = new StressResourceCollection<List<ScenarioDetails>>(
                            report,
                            Long.valueOf(0),
                            null,
                            Long.valueOf(report.size()), null,
                            "application/vnd.sas.risk.scenario+json;charset=utf-8",
                            "scenarios");
            return new ResponseEntity<StressResourceCollection<List<ScenarioDetails>>>(pc, HttpStatus.OK);
        } catch (SQLException e) {
            log.error(e, e);
            StressError error = new StressError(HttpStatus.NOT_FOUND.value(), 0,
                            I18NResolver.getText("rest.scenario.import.invalid.import.txt", locale),
                            Arrays.asList(e.getMessage()),
                            I18NResolver.getText("rest.remediation.generic.exception.txt", locale),
                            null);
            throw new RestException(error);
        }
    }

    /**
     * Spring picks this handler for a multipart POST that accepts the collection type and sends
     * the summary Accept-Item header. The update parameter is required, so a request without it is
     * rejected by Spring before the method runs.
     */
    @RequestMapping(method = RequestMethod.POST,
                    consumes = MediaType.MULTIPART_FORM_DATA_VALUE,
                    produces = COLLECTION_JSON_UTF8_VALUE,
                    headers = {"Accept-Item=application/vnd.sas.risk.scenario.summary+json;charset=utf-8"}
                    )
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseEntity<StressResourceCollection<Scenario>> importExcelScenarios(
                    @PathVariable("projectId") int projectKey,
                    @RequestParam(FILE_PARAM) MultipartFile file,
                    @RequestParam(UPDATE_PARAM) boolean update,
                    @RequestParam(value = HISTORY_DATE_PARAM, required = false) String histDate10
                    ) throws Exception {

        Locale locale = getLocale();
        // Unlike listExcelScenarios, this import does not call getProject first. The update flag
        // is checked as on the JSON add path. An unknown project surfaces only through whatever
        // the service throws.
        assertUpdate(update);
        if (file.isEmpty()) {
            log.info("BadRequest: nothing posted");
            StressError error = new StressError(HttpStatus.FORBIDDEN.value(), 0,
                            I18NResolver.getText("rest.empty.file.post.txt",locale),
                            null,
                            I18NResolver.getText("rest.bad.file.post.remediation.txt", locale),
                            null);
            throw new RestException(error);
        }

        Date histDate = convertDate(histDate10);

        // histDate may be null here and is passed on unchanged.
        List<Scenario> result = scenarioService.importExcelScenarios(projectKey, file, histDate);
        // An import that yields no scenarios gets the same 403 empty-file error as an empty
        // upload, so the status and message alone do not tell the two apart.
        if (result.isEmpty()) {
            StressError error = new StressError(HttpStatus.FORBIDDEN.value(), 0,
                            I18NResolver.getText("rest.empty.file.post.txt", locale),
                            null,
                            I18NResolver.getText("rest.bad.file.post.remediation.txt", locale),
                            null);
            throw new RestException(error);
        }

        // now set all the links for created scenario.
        Scenario.rewriteLinks(result);

        // As with the JSON add, no collection links are attached, and the count equals the number
        // of imported scenarios.
        StressResourceCollection<Scenario> pc = new StressResourceCollection<Scenario>(
                        result,
                        Long.valueOf(0),
                        null,
                        Long.valueOf(result.size()), null,
                        "application/vnd.sas.risk.scenario.summary+json;charset=utf-8",
                        "scenarios");
        return new ResponseEntity<StressResourceCollection<Scenario>>(pc, HttpStatus.OK);
    }

    /**
     * Spring picks this for clients that accept plain JSON. The project check runs first, so an
     * unknown project gives the project-not-found 404 before the scenario is looked up.
     */
    @RequestMapping(value = "/{scenarioId}",
                    method = {RequestMethod.GET, RequestMethod.HEAD},
                    produces = APPLICATION_JSON_UTF8_VALUE)
    @ResponseBody
    public ResponseEntity<Scenario> getScenario(@PathVariable("projectId") int projectKey,
                                                @PathVariable("scenarioId") int scenarioKey) throws Exception {
        Locale locale = getLocale();
        // make sure project exists
        getProject(projectKey);
        try {
            // The lookup uses only the scenario key. projectKey serves only the existence check
            // above.
            Scenario scenario = scenarioService.getScenario(scenarioKey);
            return new ResponseEntity<Scenario>(scenario, HttpStatus.OK);
        } catch (EmptyResultDataAccessException e) {
            log.error(e, e);
            Links links = new Links();
            links.add(new StressLink("GET", "help", "/static/doc/GET_404"));
            StressError err = new StressError(HttpStatus.NOT_FOUND.value(), 0,
                            I18NResolver.getText("services.scenario.not.found.fmt.txt", locale,
                                            Integer.valueOf(scenarioKey)),
                            null,
                            I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
                            links);
            throw new RestException(err);
        }
    }

    /**
     * Picked when the client accepts the scenario detail media type. It returns ScenarioDetails
     * instead of the summary Scenario.
     */
    @RequestMapping(value = "/{scenarioId}",
                    method = {RequestMethod.GET, RequestMethod.HEAD},
                    produces = "application/vnd.sas.risk.scenario+json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<ScenarioDetails> getScenarioData(@PathVariable("projectId") int projectKey,
                                                           @PathVariable("scenarioId") int scenarioKey
                                                           ) throws Exception {
        Locale locale = getLocale();

        // make sure project exists
        getProject(projectKey);
        try {
            ScenarioDetails scenario = scenarioService.getScenarioDetails(scenarioKey);
            return new ResponseEntity<ScenarioDetails>(scenario, HttpStatus.OK);
        } catch (EmptyResultDataAccessException e) {
            log.error(e, e);
            Links links = new Links();
            links.add(new StressLink("GET", "help", "/static/doc/GET_404"));
            StressError err = new StressError(HttpStatus.NOT_FOUND.value(), 0,
                            I18NResolver.getText("services.scenario.not.found.fmt.txt", locale,
                                            Integer.valueOf(scenarioKey)),
                            null,
                            I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
                            links);

            throw new RestException(err);
        } catch (StressException x) {
            log.error(x, x);
            Links links = new Links();
            links.add(new StressLink("GET", "help", "/static/doc/GET_404"));
            StressError err = new StressError(HttpStatus.NOT_FOUND.value(), 0,
                            I18NResolver.getText("services.scenario.not.found.fmt.txt", locale,
                                            Integer.valueOf(scenarioKey)),
                            null,
                            I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
                            links);
            throw new RestException(err);
        }
    }

    /**
     * Answers 204 with no body. Unlike the reads, it passes both keys to the service, and any
     * failure during removal propagates as the service throws it.
     */
    @RequestMapping(value = "/{scenarioId}",
                    method = RequestMethod.DELETE,
                    produces = APPLICATION_JSON_UTF8_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void removeScenario(@PathVariable("projectId") int projectKey,
                               @PathVariable("scenarioId") int scenarioKey) throws Exception {


        // make sure project exists
        getProject(projectKey);
        scenarioService.removeScenario(projectKey, scenarioKey);
    }

    // Utilities

    private Project getProject(int projectKey) throws Exception {
        // Callers ignore the returned project and use this only to fail early. A missing project
        // becomes a 404 RestException with a help link, and any other exception from the config
        // service propagates unchanged.
        Locale locale = getLocale();
        try {
            return configService.getProject(projectKey);
        } catch (EmptyResultDataAccessException e) {
            log.error(e, e);
            Links links = new Links();
            links.add(new StressLink("GET", "help", "/static/doc/GET_404"));
            StressError err = new StressError(HttpStatus.NOT_FOUND.value(), 0,
                            I18NResolver.getText("services.project.id.not.exist.fmt.txt",
                                            locale, Integer.valueOf(projectKey)),
                            null,
                            I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
                            links);
            throw new RestException(err);
        }        
    }

    /**
     * Joda parses an ISO local date of the form yyyy-MM-dd, and toDate gives midnight of that day
     * in the JVM default time zone. Null or an empty string yields null. A string that does not
     * parse throws IllegalArgumentException, which is not turned into a StressError.
     */
    private Date convertDate(String dateStr) {
        return StringUtils.isEmpty(dateStr) ? null :  LocalDate.parse(dateStr).toDate();
    }

    /**
     * Builds the links for the project's scenario collection: self, scenarios, three report
     * variants and three import variants, all on the same path. Each link gives the request type,
     * item type and response type a client should use with it.
     */
    private Links makeCollectionLinks(int projectKey, String itemType) {
        String mapping = "/";
        // takes the last path of this class's RequestMapping, with the project's key in it
        String[] mappings = getClass().getAnnotation(RequestMapping.class).value();
        if (mappings.length > 0) {
            mapping = mappings[mappings.length - 1].replace("{projectId}", String.valueOf(projectKey));
        }

        List<Link> links = new ArrayList<Link>();
        // The self and scenarios links are both GETs on the same path. They differ only in
        // response item type: the passed itemType for self, and the detail type for scenarios.
        Link selfLink = new StressLink("GET", "self", mapping);
        selfLink.setResponseType("application/vnd.sas.collection+json");
        selfLink.setResponseItemType(itemType);
        links.add(selfLink);

        Link queryDetailsLink = new StressLink("GET", "scenarios", mapping);
        queryDetailsLink.setResponseType("application/vnd.sas.collection+json");
        queryDetailsLink.setResponseItemType("application/vnd.sas.risk.scenario+json;charset=utf-8");
        links.add(queryDetailsLink);

        // report existing scenarios
        Link reportLink = new StressLink("POST", "reportScenarios", mapping);
        reportLink.setType("application/vnd.sas.collection+json");
        reportLink.setItemType("application/vnd.sas.risk.scenario+json;charset=utf-8");
        reportLink.setResponseType("application/vnd.sas.risk.scenario.report+json;charset=utf-8");
        links.add(reportLink);

        // The three reportScenarios links share one rel and path and differ in request type and
        // item type: JSON collection, spreadsheet upload or dataset upload. No update flag is
        // added to them.
        Link reportExcelLink = new StressLink("POST", "reportScenarios", mapping);
        reportExcelLink.setType("multipart/form-data");
        reportExcelLink.setItemType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        reportExcelLink.setResponseType("application/vnd.sas.risk.scenario.report+json;charset=utf-8");
        links.add(reportExcelLink);

        Link reportDatasetLink = new StressLink("POST", "reportScenarios", mapping);
        reportDatasetLink.setType("multipart/form-data");
        reportDatasetLink.setItemType(SAS_DATASET_MEDIA_TYPE_VALUE);
        reportDatasetLink.setResponseType("application/vnd.sas.risk.scenario.report+json;charset=utf-8");
        links.add(reportDatasetLink);

        // The import links add update=true because assertUpdate rejects a false flag on the JSON
        // add and the multipart import.
        Link importLink = new StressLink("POST", "importScenarios", mapping + "?update=true");
        importLink.setType("application/vnd.sas.collection+json");
        importLink.setItemType("application/vnd.sas.risk.scenario+json;charset=utf-8");
        importLink.setResponseType("application/vnd.sas.collection+json");
        importLink.setResponseItemType("application/vnd.sas.risk.scenario.summary+json;charset=utf-8");
        links.add(importLink);

        Link importExcelLink = new StressLink("POST", "importScenarios", mapping + "?update=true");
        importExcelLink.setType("multipart/form-data");
        importExcelLink.setItemType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        importExcelLink.setResponseType("application/vnd.sas.collection+json");
        importExcelLink.setResponseItemType("application/vnd.sas.risk.scenario.summary+json;charset=utf-8");
        links.add(importExcelLink);

        Link importDatasetLink = new StressLink("POST", "importScenarios", mapping + "?update=true");
        importDatasetLink.setType("multipart/form-data");
        importDatasetLink.setItemType(SAS_DATASET_MEDIA_TYPE_VALUE);
        importDatasetLink.setResponseType("application/vnd.sas.collection+json");
        importDatasetLink.setResponseItemType("application/vnd.sas.risk.scenario.summary+json;charset=utf-8");
        links.add(importDatasetLink);

        // The links are collected in a list and wrapped once at the end, so their order is self,
        // scenarios, the three report links, then the three import links.
        return new Links(links);
    }

    /**
     * Throws a 403 when update is false and does nothing when it is true. The remediation text is
     * formatted with the collection media type, which tells the client what to send.
     */
    private void assertUpdate(boolean update) throws RestException {
        if (!update) {
            Locale locale = getLocale();
            throw new RestException(new StressError(HttpStatus.FORBIDDEN.value(), 0,
                            I18NResolver.getText("rest.scenario.import.update.request.txt", locale),
                            null,
                            I18NResolver.getText("rest.scenario.import.update.request.remediation.fmt.txt", locale,
                                            "application/vnd.sas.collection+json;charset=utf-8"),
                                            null));
        }
    }

}
