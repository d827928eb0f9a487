/*
 * Serves the /scenarios REST resource through two GET listings chosen by the Accept header, three
 * POST handlers told apart by content type and by Accept-Item/Content-Item headers, a
 * single-scenario GET and a DELETE. Every handler passes the real work to the injected
 * IScenarioMasterService and wraps what comes back in a ResourceCollection or ResponseEntity. The
 * JSON import and the file import first go through assertUpdate, so they are refused unless
 * update=true is sent. Empty input and empty service results both become a RestException carrying
 * a 403 Error whose text comes from I18NResolver. The optional historyDate parameter is turned
 * into a Date by convertDate before it reaches the service.
 */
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
 * This class contains all the end points related to master scenarios such as
 * retrieval, add, listing and removal
 *
 */
@Controller
@RequestMapping("/scenarios")
public class ScenarioMasterController extends BaseController {

    private static final Log log = LogFactory.getLog(ScenarioMasterController.class);

    /**
     * Plain JSON media type, used in the produces lists of the detail listing, the file preview
     * and the delete mapping.
     */
    private static final String APPLICATION_JSON_UTF8_VALUE = "application/json;charset=utf-8";
    /**
     * Collection media type produced by the import handlers; assertUpdate also passes it into the
     * remediation text, so the refusal message can name the expected type.
     */
    private static final String COLLECTION_JSON_UTF8_VALUE  = "application/vnd.sas.collection+json;charset=utf-8";
    /**
     * Upload type used by the two makeCollectionLinks entries that take a data-set file instead of
     * a spreadsheet.
     */
    private static final String SAS_DATASET_MEDIA_TYPE_VALUE = "application/x-sas-data";

    /**
     * Request parameter names shared by several mappings below, so one constant keeps each name
     * the same everywhere.
     */
    public final static String FILE_PARAM = "file";
    public final static String UPDATE_PARAM = "update";
    public final static String HISTORY_DATE_PARAM = "historyDate";

    private IScenarioMasterService scenMstService;

    public ScenarioMasterController() {
    }

    @Autowired
    public ScenarioMasterController(final IScenarioMasterService scenarioService) {
        scenMstService = scenarioService;
    }

    /**
     * Default GET listing that returns full ScenarioDetails for every scenario under plain JSON or
     * collection JSON Accept types. A request whose Accept header names the summary type is routed
     * to listScenarios instead.
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {APPLICATION_JSON_UTF8_VALUE, COLLECTION_JSON_UTF8_VALUE})
    @ResponseBody
    public ResponseEntity<ResourceCollection<ScenarioDetails>> listScenarioDetails() throws Exception {
            final List<ScenarioDetails> scenarios = scenMstService.listScenarioDetails();
            // Links on the items are rewritten before the collection is built, the same step taken
            // by every handler here that returns Scenario items.
            Scenario.rewriteLinks(scenarios);

            // The collection covers the whole list: start 0 and a count equal to the list size. An
            // empty list therefore gives a count of 0, not an error, and the collection links
            // advertise the detail item type.
            final ResourceCollection<ScenarioDetails> pc = (new ResourceCollection<ScenarioDetails>(scenarios, 0, null, (long) scenarios.size(),
                            makeCollectionLinks("application/vnd.sas.risk.scenario+json;charset=utf-8"),
                            "application/vnd.sas.risk.scenario+json;charset=utf-8", "scenarios"));
            
            final ResponseEntity<ResourceCollection<ScenarioDetails>> response = new ResponseEntity<ResourceCollection<ScenarioDetails>>(pc,
                            HttpStatus.OK);
            return response;
    }
  
    /**
     * Summary listing, selected only when the Accept header names the summary type. The shape
     * matches the detail listing, but the items are Scenario and the links advertise the summary
     * type.
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, produces = "application/vnd.sas.risk.scenario.summary+json;charset=utf-8",
                            headers = "Accept=application/vnd.sas.risk.scenario.summary+json;charset=utf-8")
    @ResponseBody
    public ResponseEntity< ResourceCollection<Scenario> > listScenarios() throws Exception {

            final List<Scenario> scenarios = scenMstService.listScenarios();
            Scenario.rewriteLinks(scenarios);

            final ResourceCollection<Scenario> pc = ( new ResourceCollection<Scenario>(scenarios, 0, null, (long) scenarios.size(),
                            makeCollectionLinks("application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
                            "application/vnd.sas.risk.scenario.summary+json;charset=utf-8", "scenarios") );
            
            final ResponseEntity<ResourceCollection<Scenario>> response = new ResponseEntity<ResourceCollection<Scenario>>(pc,
                            HttpStatus.OK);
            return response;
    }

    /**
     * Import scenario data to the database.
     * 
     * @param scenarios the JSON array
     * @param update whether to update (instead of add) scenario data
     * @return
     */
    @RequestMapping(method = RequestMethod.POST,
                    consumes = MediaType.APPLICATION_JSON_VALUE,
                    produces = {COLLECTION_JSON_UTF8_VALUE},
                    headers = {"Accept-Item=application/vnd.sas.risk.scenario.summary+json;charset=utf-8", "Content-Item=application/vnd.sas.risk.scenario+json;charset=utf-8"})
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<ResourceCollection<Scenario>> addScenarios(
                    @RequestBody final List<ScenarioDetails> scenarios,
                    @RequestParam(value = UPDATE_PARAM, required = true) final boolean update)
                throws Exception {

            // The update flag is checked before the body, so update=false is refused with a 403
            // even when the posted array is empty.
            assertUpdate(update);
            
            final List<Scenario> result;
            final Locale locale = getLocale();
            // An empty JSON array is rejected before the service is called.
            if (scenarios.isEmpty()) {
                    log.info("BadRequest: nothing posted");
                    final Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
                                                    I18NResolver.getText("rest.empty.file.post.txt", locale),                            
                                                    null,
                                                    I18NResolver.getText("rest.bad.file.post.remediation.txt", locale),
                                                    null);
                    throw new RestException(error);
            }        
            result = scenMstService.addScenarios(scenarios);  
            // Variable-history entries are removed in place through the iterator, which avoids
            // ConcurrentModificationException but needs the service to return a modifiable list.
            // For example, three returned scenarios with one variable history give a response of
            // two.
            Iterator<Scenario> iterator = result.iterator();
            while (iterator.hasNext()){
            	Scenario scenario = iterator.next();
            	if (ScenarioDetails.isVariableHistory(scenario)){
            		iterator.remove();
            	}
            }
            // This check is reached when the service returned nothing or only variable-history
            // entries. Two posted items that both turn out to be history leave an empty list, and
            // the request ends in a 403.
            if (result.isEmpty()) {
                final Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
                                                I18NResolver.getText("rest.empty.file.post.txt", locale),                            
                                                null,
                                                I18NResolver.getText("rest.bad.file.post.remediation.txt", locale),                        
                                                null);
                throw new RestException(error);
            }
            Scenario.rewriteLinks(result);

            // No collection links are attached here, and the items are described as summaries.
            final ResourceCollection<Scenario> pc = (new ResourceCollection<Scenario>(result, 0, null, (long) result.size(), null,
                            "application/vnd.sas.risk.scenario.summary+json;charset=utf-8", "scenarios"));
            
            final ResponseEntity<ResourceCollection<Scenario>> response = new ResponseEntity<ResourceCollection<Scenario>>(pc,
                            HttpStatus.OK);
            return response;
    }

   /**
     * Generates a summary of scenario data for an uploaded file.
     * 
     * @param file
     * @param histDate10 date to use for history variables
     * @return
     */
    @RequestMapping(method = RequestMethod.POST,
                    consumes = MediaType.MULTIPART_FORM_DATA_VALUE,
                    produces = {APPLICATION_JSON_UTF8_VALUE, "application/vnd.sas.risk.scenario+json;charset=utf-8"})
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseEntity<ResourceCollection<List<ScenarioDetails>>> listExcelScenarios(
            @RequestParam(value = FILE_PARAM, required = true)  final MultipartFile file,
            @RequestParam(value = HISTORY_DATE_PARAM, required = false) final String histDate10)
            throws Exception{

        // Preview path that parses the uploaded file through the service and returns the scenario
        // details grouped as a list of lists. Unlike the two import handlers, it makes no update
        // check.
        final List<List<ScenarioDetails>> report;
        final Locale locale = getLocale();       
        // An upload with no content is refused before any parsing.
        if (file.isEmpty()) {
            log.info("BadRequest: nothing posted");
            final Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
                            I18NResolver.getText("rest.empty.file.post.txt", locale),
                            null,
                            I18NResolver.getText("rest.bad.file.post.remediation.txt", locale),
                            null);
            throw new RestException(error);
        }
        // A missing or empty historyDate becomes null; a malformed one throws from convertDate
        // before the service runs.
        final Date histDate = convertDate(histDate10);
        report = scenMstService.listExcelScenarios(file, histDate);

        // The service found no scenarios in the file, which gets the same 403 as an empty upload.
        if (report.isEmpty()) {
            final Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
                                            I18NResolver.getText("rest.empty.file.post.txt", locale),
                                            null,
                                            I18NResolver.getText("rest.bad.file.post.remediation.txt", locale),                        
                                            null);
            throw new RestException(error);
        }
        // The items are inner lists, so the count is the number of groups, not of scenarios. Two
        // groups of five scenarios give a count of 2. No link rewriting is done because the items
        // are lists.
        final ResourceCollection<List<ScenarioDetails>> pc = (new ResourceCollection<List<ScenarioDetails>>(report, 0, null, 
                            (long) report.size(), null, "application/vnd.sas.risk.scenario+json;charset=utf-8", "scenarios"));
        
        final ResponseEntity<ResourceCollection<List<ScenarioDetails>>> response =
                        new ResponseEntity<ResourceCollection<List<ScenarioDetails>>>(pc, HttpStatus.OK);
        return response;
    }

    /**
     * Writes out scenario data to the database.
     * 
     * @param file
     * @param update whether to update (instead of add) scenario data
     * @param histDate10 date to use for history variables
     * @return
     */
    @RequestMapping(method = RequestMethod.POST, consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = { COLLECTION_JSON_UTF8_VALUE }, 
                    headers = {"Accept-Item=application/vnd.sas.risk.scenario.summary+json;charset=utf-8"})
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseEntity<ResourceCollection<Scenario>> importExcelScenarios(
                    @RequestParam(value = FILE_PARAM, required = true) final MultipartFile file,
                    @RequestParam(value = UPDATE_PARAM, required = true) final boolean update,
                    @RequestParam(value = HISTORY_DATE_PARAM, required = false) final String histDate10)
            throws Exception {

        // The locale is fetched first so every error raised below uses the request's language.
        final Locale locale = getLocale();
        assertUpdate(update);
        // An empty upload is refused only after the update flag has passed.
        if (file.isEmpty()) {
            log.info("BadRequest: nothing posted");
            final Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
                            I18NResolver.getText("rest.empty.file.post.txt", locale),
                            null,
                            I18NResolver.getText("rest.bad.file.post.remediation.txt", locale),
                            null);
            throw new RestException(error);
        }

        final Date histDate = convertDate(histDate10);
        // The update flag is checked above, as in the JSON import that calls assertUpdate.
        final List<Scenario> result = scenMstService.importExcelScenarios(file, histDate);
        // An import that yields no scenarios is reported as a 403 instead of an empty collection.
        if (result.isEmpty()) {
            final Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
                            I18NResolver.getText("rest.empty.file.post.txt", locale),
                            null,
                            I18NResolver.getText("rest.bad.file.post.remediation.txt", locale),
                            null);
            throw new RestException(error);
        }

        // force links for the imported scenarios
        Scenario.rewriteLinks(result);
        
        // The response lists the imported scenarios as summaries, with a count equal to the number
        // returned.
        final ResourceCollection<Scenario> pc = (new ResourceCollection<Scenario>(result, 0, null, (long) result.size(), null,
                        "application/vnd.sas.risk.scenario.summary+json;charset=utf-8", "scenarios"));
        final ResponseEntity<ResourceCollection<Scenario>> response = new ResponseEntity<ResourceCollection<Scenario>>(pc,
                        HttpStatus.OK);
        return response;
    }

    /**
     * Return an existing Scenario on the Stress Testing system.
     * 
     * GET /scenarios/{scenarioKey}?historyDate={historyDate}
     */
    @RequestMapping(value = "/{scenarioId}", method = { RequestMethod.GET, RequestMethod.HEAD  }, produces = "application/vnd.sas.risk.scenario+json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<ScenarioDetails> getScenarioData(
                    @PathVariable("scenarioId") final int scenarioKey,
                    @RequestParam(value = HISTORY_DATE_PARAM, required = false) final String histDate10)
            throws Exception {
    		final ResponseEntity<ScenarioDetails> response;
            final Locale locale = getLocale();
            ScenarioDetails scenario = null;
            try {
                // Date conversion sits inside the try, but an IllegalArgumentException from a
                // malformed date is not caught by either handler below and propagates.
                final Date histDate = convertDate(histDate10);
                scenario = scenMstService.getScenarioDetails(scenarioKey, histDate);
                // The links sent in the response are replaced by the scenario's stress links.
                scenario.setLinks( scenario.getStressLinks() );
                response = new ResponseEntity<ScenarioDetails>(scenario, HttpStatus.OK);
                
            } catch (EmptyResultDataAccessException e) {
                
                // A missing row is reported as 404 with a help link, and the message is formatted
                // with the requested key.
                log.error(e, e);
                final com.ralnoro.commons.rest.links.Links links = new com.ralnoro.commons.rest.links.Links();
                links.add(new Link("GET", "help", "/static/doc/GET_404"));
                final Error err = new Error(HttpStatus.NOT_FOUND.value(), 0,
                                I18NResolver.getText("services.scenario.not.found.fmt.txt", locale, scenarioKey),
                                null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
                                links);
                throw new RestException(err);
            } catch (StressException x){
                
                // A StressException from the lookup gets exactly the same 404 as a missing row, so
                // callers cannot tell the two cases apart.
                log.error(x, x);
                final com.ralnoro.commons.rest.links.Links links = new com.ralnoro.commons.rest.links.Links();
                links.add(new Link("GET", "help", "/static/doc/GET_404"));
                final Error err = new Error(HttpStatus.NOT_FOUND.value(), 0,
                                I18NResolver.getText("services.scenario.not.found.fmt.txt", locale, scenarioKey),
                                null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
                                links);
                throw new RestException(err);                
            }
            
        return response;
    }

    /**
     * Removes the details of an Scenario object present in the database.
     * 
     * DELETE /scenarios/{scenarioKey}
     *********************************************************/
    @RequestMapping(value = "/{scenarioId}", method = RequestMethod.DELETE, produces = {APPLICATION_JSON_UTF8_VALUE})
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void removeScenario(@PathVariable("scenarioId") final int scenarioKey) throws Exception {
            // Deletion takes two steps: look the scenario up by key, then remove that object. Any
            // failure for an unknown key is left to the service.
            final Scenario scen = scenMstService.getScenarioById( scenarioKey);
            scenMstService.removeScenario(scen);
    }

    /**
     * Null or "" gives null, meaning no history date. Otherwise the string is parsed as an ISO
     * local date (year-month-day) with Joda and turned into a Date at the start of that day in the
     * JVM default time zone. A malformed string throws IllegalArgumentException.
     */
    private Date convertDate(String dateStr) {
            return (StringUtils.isEmpty(dateStr) ? null : LocalDate.parse(dateStr).toDate());
    }

    /**
     * Builds eight links, all on /scenarios: self (the only one whose item type varies), the
     * scenarios listing, three reportScenarios POSTs (JSON collection, spreadsheet upload,
     * data-set upload) and three matching importScenarios POSTs that already carry update=true.
     */
    private Links makeCollectionLinks(String itemType) {
        return (new Links( Arrays.asList( new Link[] {
                 LinkUtils.makeLink("GET", "self", ("/" + "scenarios"), "application/vnd.sas.collection+json", itemType),
                 LinkUtils.makeLink("GET", "scenarios", ("/" + "scenarios"), "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario+json;charset=utf-8"),
                 LinkUtils.makeLink("POST", "reportScenarios", ("/" + "scenarios"), "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario+json;charset=utf-8", "application/vnd.sas.risk.scenario.report+json;charset=utf-8"),
                 LinkUtils.makeLink("POST", "reportScenarios", ("/" + "scenarios"), "multipart/form-data", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.sas.risk.scenario.report+json;charset=utf-8"),
                 LinkUtils.makeLink("POST", "reportScenarios", ("/" + "scenarios"), "multipart/form-data", SAS_DATASET_MEDIA_TYPE_VALUE, "application/vnd.sas.risk.scenario.report+json;charset=utf-8"),
                 LinkUtils.makeLink("POST", "importScenarios", ("/" + "scenarios?update=true"), "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario+json;charset=utf-8", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
                 LinkUtils.makeLink("POST", "importScenarios", ("/" + "scenarios?update=true"), "multipart/form-data", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
                 LinkUtils.makeLink("POST", "importScenarios", ("/" + "scenarios?update=true"), "multipart/form-data", SAS_DATASET_MEDIA_TYPE_VALUE, "application/vnd.sas.collection+json", "application/vnd.sas.risk.scenario.summary+json;charset=utf-8"),
                } )));
    }

    /**
     * Returns quietly for true and throws a 403 for false. Because update is a required parameter,
     * a request with no update value is rejected by Spring before reaching here.
     */
    private void assertUpdate(final boolean update) throws RestException {
        if (! update) {
            final Locale locale = getLocale();
            throw new RestException(
                            new Error(HttpStatus.FORBIDDEN.value(), 0,   
                                            I18NResolver.getText("rest.scenario.import.update.request.txt", locale),
                                            null,
                                            I18NResolver.getText("rest.scenario.import.update.request.remediation.fmt.txt", 
                                                            locale,
                                                            COLLECTION_JSON_UTF8_VALUE),
                                            null)
            );
        }        
    }
}
