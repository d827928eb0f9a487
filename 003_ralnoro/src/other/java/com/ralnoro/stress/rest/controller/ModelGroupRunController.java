/*
 * A Spring MVC controller under /modelGroups/runs that creates and executes model group runs,
 * lists them, deletes them in bulk, reruns them, loads their results into project data, streams
 * their result files and reports their access controls. Each handler hands the work to
 * IModelGroupExecService, or to IAccessControlService for access controls, and turns service
 * exceptions into a RestException whose Error carries an HTTP status. Not-found exceptions map to
 * 404, and other StressException cases map to 403. Messages are localized with the Locale from
 * getLocale. Both services are set only by the autowired constructor.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressLoadModelGroupResultsException;
import com.ralnoro.stress.exception.StressObjectNotFoundException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.AccessControls;
import com.ralnoro.stress.rest.reps.ModelGroupLoadResultsResponse;
import com.ralnoro.stress.rest.reps.ModelGroupRun;
import com.ralnoro.stress.rest.reps.ModelGroupRunRequest;
import com.ralnoro.stress.rest.reps.ModelGroupRunResponse;
import com.ralnoro.stress.rest.services.IAccessControlService;
import com.ralnoro.stress.rest.services.IModelGroupExecService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/modelGroups/runs")
public class ModelGroupRunController extends BaseController {
	
	/**
	 * Media type for a single run; with a "+json" suffix it forms part of the collection's accept
	 * list below.
	 */
	public static final String MODELGROUPRUN_MEDIA_TYPE = "application/vnd.sas.stress.rest.model_group_run";
	
	/**
	 * Passed to the ResourceCollection built by listRuns, together with plain UTF-8 JSON.
	 */
	public static final String MODELGROUPRUNS_MEDIA_TYPES = ResourceCollection.accepts(
			MODELGROUPRUN_MEDIA_TYPE + "+json", "application/json;charset=utf-8");
	
	private IModelGroupExecService modelGroupExecService;
	
	private IAccessControlService accessControlService;
	
	/**
	 * Leaves both services null, so the handlers depend on the autowired constructor having been
	 * used.
	 */
	public ModelGroupRunController() {}

	@Autowired
	public ModelGroupRunController(IModelGroupExecService modelGroupExecService, IAccessControlService accessControlService) {
		this.modelGroupExecService = modelGroupExecService;
		this.accessControlService = accessControlService;
	}
	
	/**
	 * Runs the user's model groups for the project, then answers with every run of that project
	 * rather than only the runs this request created.
	 */
	@RequestMapping(method = RequestMethod.POST,
			produces = "application/json;charset=utf-8", consumes = "application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<ModelGroupRunResponse> createModelGroupRunsAndExecute(
			@RequestParam("projectKey") int projectKey,
            @RequestParam(value="workGroupName", required=false) String workGroupName,
			@RequestBody ModelGroupRunRequest request)
			throws Exception {

		try {
			modelGroupExecService.runUserModelGroups(projectKey, request, workGroupName);
		} catch (StressObjectNotFoundException e) {
			log.error(e);
			Locale locale = getLocale();
			Error error = new Error(HttpStatus.NOT_FOUND.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
			throw new RestException(error);
		} catch (StressException e) {
			log.error(e);
			Locale locale = getLocale();
			Error error = new Error(HttpStatus.FORBIDDEN.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
			throw new RestException(error);
		}

		// The list is read only after runUserModelGroups returns, so it reflects the project's
		// state after execution.
		ModelGroupRunResponse resp = new ModelGroupRunResponse();
		resp.setRuns(modelGroupExecService.listRuns(projectKey));

		return new ResponseEntity<>(resp, HttpStatus.OK);
	}
	

	@RequestMapping(method = RequestMethod.GET, produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
	@ResponseBody
	public ResponseEntity<ResourceCollection<ModelGroupRun>> listRuns(@RequestParam("projectKey") int projectKey) throws Exception {

		// An empty list still yields a valid collection whose size argument is 0.
		List<ModelGroupRun> runs = modelGroupExecService.listRuns(projectKey);

        // The whole list goes out in one collection built with 0 and runs.size(), for example 0
        // and 7 for seven runs.
        ResourceCollection<ModelGroupRun> mc = new ResourceCollection<>(
				runs,
				0, null,
				runs.size(), null,
				MODELGROUPRUNS_MEDIA_TYPES, "modelGroupRuns");

		return new ResponseEntity<>(mc, HttpStatus.OK);
	}
	
	/**
	 * Keys are deleted one at a time. If deleteRun throws a StressException, earlier keys have
	 * already been passed to it and later keys are never attempted. A null entry in the body fails
	 * when it is unboxed to int.
	 */
	@RequestMapping(method = RequestMethod.DELETE, produces = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteRuns(@RequestBody List<Integer> runKeys)
			throws Exception {

		try {
			for(int runKey: runKeys) {
				// Each key is deleted as an ObjectType.ModelGroup object.
				modelGroupExecService.deleteRun(runKey, ObjectType.ModelGroup);
			}

		} catch (StressException e) {
			log.error(e);
			Locale locale = getLocale();
			Error error = new Error(HttpStatus.FORBIDDEN.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
			throw new RestException(error);
		}

		// The list of runs is not returned in the response.
	}
	
	/**
	 * Creates a new run and executes the model group again
	 */	
	@RequestMapping(value = "/{runKey}", method = RequestMethod.POST, 
			produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
	public ResponseEntity<ModelGroupRun> rerun(@PathVariable("runKey") int runKey) throws Exception {
		// The service creates and starts the new run and returns it. Not-found maps to 404 and any
		// other StressException to 403.
		try {
			ModelGroupRun run = modelGroupExecService.rerun(runKey);
			return new ResponseEntity<>(run, HttpStatus.OK);
		} catch (StressObjectNotFoundException e) {
			log.error(e);
			Locale locale = getLocale();
			Error error = new Error(HttpStatus.NOT_FOUND.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
			throw new RestException(error);
		} catch (StressException e) {
			log.error(e);
			Locale locale = getLocale();
			Error error = new Error(HttpStatus.FORBIDDEN.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
			throw new RestException(error);
		}   
	}
	
	@RequestMapping(value = "/{runKey}/projectData", method = RequestMethod.POST, 
			produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
	public ResponseEntity<ModelGroupLoadResultsResponse> loadRunDataIntoProject(@PathVariable("runKey") int runKey, 
		@RequestParam("resultsFileUpdatedTimestamp") long resultsFileUpdatedTimestampValue) throws Exception {
		try {
			// The request parameter is epoch milliseconds, so for example 0 becomes the Timestamp
			// for 1970-01-01 00:00:00 UTC.
			ModelGroupLoadResultsResponse response = modelGroupExecService.loadRunResultsIntoProjectData(runKey, new Timestamp(resultsFileUpdatedTimestampValue));
			return new ResponseEntity<>(response, HttpStatus.OK);
		} catch (StressObjectNotFoundException e) {
			log.error(e);
			Locale locale = getLocale();
            Error error = new Error(HttpStatus.NOT_FOUND.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
            throw new RestException(error);
		} catch (StressLoadModelGroupResultsException e) {	
			log.error(e);
			Locale locale = getLocale();
            Error error = new Error(HttpStatus.FORBIDDEN.value(), e.getMessageId(), e.getMessage(locale), e.getErrors(), null, null);
            throw new RestException(error);
		} catch (StressException e) {
			log.error(e);
			Locale locale = getLocale();
            Error error = new Error(HttpStatus.FORBIDDEN.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
            throw new RestException(error);
		}
	}
	

    /**
     * Decodes form-style URL encoding, so "a%20b.csv" and "a+b.csv" both become "a b.csv". UTF-8
     * is always present in the JVM, so the checked exception is only wrapped as an unchecked one.
     */
    private static String decodeUrlPortion(String name)
    {
        try {
            return URLDecoder.decode(name, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

	/**
	 * Downloads the results file of the Model Group Run.  
	 * File name is decoded as it may contain special characters.
	 */
	@RequestMapping(value = "/{runKey}/results/{filename:.+}", method ={RequestMethod.GET, RequestMethod.HEAD})
	@ResponseBody
	public void downloadRunFile(@PathVariable("runKey") int runKey,
			@PathVariable("filename") String fn, HttpServletResponse response) throws Exception
	{
		// The filename references may be URLEncoded, decode them before presenting them to the client.
		fn = decodeUrlPortion(fn);

		// Line breaks are stripped so the decoded name cannot inject headers
		response.setHeader("Content-disposition", "attachment;filename=" + fn.replaceAll("[\\r\\n]", ""));
		// The {filename:.+} pattern keeps any dot suffix such as ".csv" in fn. The header is set
		// before the service writes the file body into the response stream. The media type it
		// returns is applied afterwards, and only StressObjectNotFoundException is translated
		// here.
		try{
		String mediaType = modelGroupExecService.downloadRunFile(runKey, fn, response.getOutputStream());
		response.setContentType(mediaType);
		}catch(StressObjectNotFoundException e){
			log.error(e);
			Locale locale = getLocale();
            Error error = new Error(HttpStatus.NOT_FOUND.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
            throw new RestException(error);
		}
	}
	
	/**
	 * Get the Model Group run access controls
	 */
	@RequestMapping(value = "/{runKey}/accessControls", method = { RequestMethod.GET,
			RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<AccessControls> getModelGroupRunAccessControls(@PathVariable("runKey") int runKey)
			throws Exception {

		// Read before the try block because the SecurityException and
		// EmptyResultDataAccessException branches build their messages with it.
		Locale locale = getLocale();

		// getRequiredRun runs only as a gate, and its return value is discarded. If it throws, the
		// access controls are never read.
		try {
			// Ensure access
			modelGroupExecService.getRequiredRun(runKey, ObjectType.ModelGroupRun);

			// Get and return ACE's
			AccessControls controls = accessControlService.getAccessControls(ObjectType.ModelGroupRun, runKey);
			return new ResponseEntity<>(controls, HttpStatus.OK);
		} catch (SecurityException se) {
			// Expected Out for permissions exception
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0,
					I18NResolver.getText("services.modelgroup.run.not.found.fmt.txt", locale, runKey, getUserName()),
					null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
			// A permission failure gets the same 404 body as a missing row: message id 0, the run
			// key, the current user name and a generic remediation text. A caller therefore cannot
			// tell a forbidden run from one that does not exist.
			throw new RestException(err);
		} catch (EmptyResultDataAccessException e) {
			// Raised when the lookup finds no row for runKey, and answered with the same localized
			// 404 as the SecurityException branch.
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0,
					I18NResolver.getText("services.modelgroup.run.not.found.fmt.txt", locale, runKey, getUserName()),
					null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
			throw new RestException(err);
		} catch (StressObjectNotFoundException e) {
			log.error(e);
			// Unlike the two branches above, this one keeps the service's own message id and
			// localized text and logs the exception.
			Error error = new Error(HttpStatus.NOT_FOUND.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
			throw new RestException(error);
		}
	}
}
