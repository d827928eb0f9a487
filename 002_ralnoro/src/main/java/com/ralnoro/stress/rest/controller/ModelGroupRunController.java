/*
 * Exposes REST endpoints for model group runs: submitting standard and sensitivity-analysis runs,
 * rerunning, listing, deleting, loading run results into project data, downloading result files,
 * and reading a run's access controls. Each handler delegates straight to the execution service or
 * the access control service and keeps no state of its own between requests. Most handlers turn a
 * StressObjectNotFoundException into a RestException that carries a 404 error with the exception's
 * message id and its text for the caller's locale; other exceptions pass through unchanged. Result
 * file downloads first URL-decode the file name and check that it stays relative to the run's
 * results before the service is called.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.exception.StressLoadModelGroupResultsException;
import com.ralnoro.stress.exception.StressObjectNotFoundException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.AccessControls;
import com.ralnoro.stress.rest.reps.ModelGroupLoadResultsResponse;
import com.ralnoro.stress.rest.reps.ModelGroupRun;
import com.ralnoro.stress.rest.reps.ModelGroupRunRequest;
import com.ralnoro.stress.rest.reps.ModelGroupRunResponse;
import com.ralnoro.stress.rest.reps.ModelGroupSensitivityRun;
import com.ralnoro.stress.rest.services.IAccessControlService;
import com.ralnoro.stress.rest.services.IModelGroupExecService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;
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

/**
 * Controller for model group execution
 *
 */
@Controller
@RequestMapping("/modelGroups/runs")
public class ModelGroupRunController extends BaseController
{
   /**
    * Media type of a single model group run.
    */
   public static final String MODELGROUPRUN_MEDIA_TYPE = "application/vnd.sas.stress.rest.model_group_run";
   /**
    * Accepted item media types for collection responses, made from the single-run type with a
    * +json suffix plus plain JSON; passed to every ResourceCollection this controller builds.
    */
   public static final String MODELGROUPRUNS_MEDIA_TYPES = ResourceCollection.accepts(new String[]{MODELGROUPRUN_MEDIA_TYPE + "+json", "application/json;charset=utf-8"});

    /**
     * Both services are set only by the autowired constructor, so every handler needs an instance
     * built through it.
     */
    private IModelGroupExecService modelGroupExecService;
    private IAccessControlService accessControlService;
    
    /**
     * Leaves both services unset; handlers called on an instance built this way have no service to
     * delegate to.
     */
    public ModelGroupRunController(){
        super();
    }
    
    /**
     * Spring injects both services through this constructor when it creates the controller.
     */
    @Autowired
    public ModelGroupRunController(IModelGroupExecService modelGroupExecService, IAccessControlService accessControlService){
        this.modelGroupExecService = modelGroupExecService;
        this.accessControlService = accessControlService;
    }
    
    
    
    /**
     * POST {appRoot}/modelGroups/runs
     * Submit model groups to run, as described by the request body.
     * 
     * @param projectKey the project to run in
     * @param workGroupName (optional) the name of the workgroup to run in
     * @param howToRun (optional) the submission mode
     * @param modelGroupRunRequest the model group run request
     * @return a response containing the created runs
     */
    @RequestMapping(method=RequestMethod.POST, produces="application/json;charset=utf-8", consumes="application/json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<ModelGroupRunResponse> createStandardMGRuns(@RequestParam("projectKey") int projectKey,
                                         @RequestParam(value="workGroupName", required=false) String workGroupName,
                                         @RequestParam(value="howToRun", required=false, defaultValue="RunAsyncParallel") ModelGroupRun.HowToRun howToRun,
                                         @RequestBody ModelGroupRunRequest modelGroupRunRequest) throws Exception
    {
        try{
            // workGroupName may be null when the query parameter is omitted, and howToRun falls
            // back to RunAsyncParallel; both are passed through to the service as received.
            List<ModelGroupRun> runs = modelGroupExecService.createStandardMGRuns(projectKey, modelGroupRunRequest, workGroupName, howToRun);
            // The created runs are wrapped in a response object here rather than in a
            // ResourceCollection as the sensitivity endpoint does.
            ModelGroupRunResponse resp = new ModelGroupRunResponse();
            resp.setRuns(runs);
            return new ResponseEntity<ModelGroupRunResponse>(resp, HttpStatus.OK);
        }catch( StressObjectNotFoundException e){
            // Only not-found failures become a 404 RestException; any other exception from the
            // service propagates unchanged.
            log.error(e, e);
            Locale locale = getLocale();
            com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
            throw new RestException(error);
        }
    }
    
    /**
     * Unlike the standard submission, this endpoint defaults howToRun to RunAsyncSerial, and it
     * returns the runs as a collection.
     */
    @RequestMapping(value="/sensitivityAnalysis", method=RequestMethod.POST, produces={"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
    public ResponseEntity<ResourceCollection<ModelGroupRun>> createSensitivityAnalysisMGRuns(@RequestBody ModelGroupSensitivityRun mgSensRunInput,
                                        @RequestParam(value = "workGroupName", required = false) String workGroupName,
                                        @RequestParam(value = "howToRun", required = false, defaultValue = "RunAsyncSerial") ModelGroupRun.HowToRun howToRun) throws Exception
    {
        try{
            List<ModelGroupRun> runs = modelGroupExecService.createSensitivityAnalysisMGRuns(mgSensRunInput, workGroupName, howToRun);
            // The collection starts at offset 0 and its count equals the list size, so all runs
            // come back in one page; for example, three created runs give a count of 3.
            ResourceCollection<ModelGroupRun> out = new ResourceCollection<ModelGroupRun>(runs, 
                                                                                          0L, 
                                                                                          null, 
                                                                                          (long) runs.size(), 
                                                                                          null, 
                                                                                          MODELGROUPRUNS_MEDIA_TYPES, 
                                                                                          "modelGroupRuns");
            return new ResponseEntity<ResourceCollection<ModelGroupRun>>(out, HttpStatus.OK);
        }catch( StressObjectNotFoundException e){
            log.error(e, e);
            Locale locale = getLocale();
            com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
            throw new RestException(error);
        }
    }
    
      
    /**
     * GET {appRoot}/modelGroups/runs
     * List the model group runs of a project
     * 
     * Response:
     *  Status 200
     *  A collection of modelGroupRun objects
     */     
     @RequestMapping(method=RequestMethod.GET, produces={"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
     @ResponseBody
     public ResponseEntity<ResourceCollection<ModelGroupRun>> listRuns(@RequestParam("projectKey") int projectKey) throws Exception 
     {
         // projectKey is a required query parameter; every run the service returns for it goes
         // into the single collection below.
         List<ModelGroupRun> runs = modelGroupExecService.listRuns(projectKey);
         ResourceCollection<ModelGroupRun> mc = new ResourceCollection<ModelGroupRun>(runs, 0L, null, (long) runs.size(), null, MODELGROUPRUNS_MEDIA_TYPES, "modelGroupRuns");
         return new ResponseEntity<ResourceCollection<ModelGroupRun>>(mc, HttpStatus.OK);
     }
   
    /**
     * DELETE {appRoot}/modelGroups/runs
     * Delete all the runs identified by the request
     */     
     @RequestMapping(method=RequestMethod.DELETE, produces="application/json;charset=utf-8")
     @ResponseStatus(HttpStatus.NO_CONTENT)
     public void deleteRuns(@RequestBody List<Integer> runKeys) throws Exception 
     {
         // Keys are deleted one at a time in request order; if one deletion throws, runs deleted
         // earlier stay deleted and later keys are not attempted. An empty list makes no calls and
         // still answers 204.
         for (int runKey : runKeys) {
             modelGroupExecService.deleteRun(runKey, ObjectType.ModelGroupRun);            
         }
     }
     
     /**
      * Delete the run. 
      * @param runKey the key of the model group run to delete.
      * @throws Exception if any exception occurs.
      */
      @RequestMapping(value="/{runKey}", method=RequestMethod.DELETE)
      @ResponseStatus(HttpStatus.NO_CONTENT)
      public void deleteRun(@PathVariable("runKey") int runKey) throws Exception 
      {
          // Same service call the bulk delete makes for each of its keys.
          modelGroupExecService.deleteRun(runKey, ObjectType.ModelGroupRun);            
      }
     
    /**
     * Resubmits the given model group run.  
     * 
     * @param runKey  The run key to rerun
     * @param howToRun (optional) the submission mode
     */
    @RequestMapping(value="/{runKey}", method=RequestMethod.POST, produces={"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
    public ResponseEntity<ModelGroupRun> rerun(@PathVariable("runKey") int runKey, 
                                   @RequestParam(value="howToRun", required=false, defaultValue="RunAsyncSerial") ModelGroupRun.HowToRun howToRun) throws Exception 
    {
        try{
            // When howToRun is omitted the run is resubmitted in RunAsyncSerial mode.
            ModelGroupRun run = modelGroupExecService.rerun(runKey, howToRun);
            return new ResponseEntity<ModelGroupRun>(run, HttpStatus.OK);
            
        }catch( StressObjectNotFoundException e){
            log.error(e, e);
            Locale locale = getLocale();
            com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
            throw new RestException(error);
        }
    }
    
    /**
     * Load the MG Run's results into the data repository
     * 
     * @param runKey the run key to store the results for
     * @param resultsFileUpdatedTimestampValue the updated timestamp for the results, as a timestamp number.
     * @return the load results response
     * @throws Exception
     */
    @RequestMapping(value="/{runKey}/projectData", method=RequestMethod.POST, produces={"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
    public ResponseEntity<ModelGroupLoadResultsResponse> loadRunDataIntoProject(@PathVariable("runKey") int runKey, @RequestParam("resultsFileUpdatedTimestamp") long resultsFileUpdatedTimestampValue) throws Exception 
    {
        try{
            // The query value is read as milliseconds since the epoch and wrapped in a
            // java.sql.Timestamp; for example 0 becomes 1970-01-01 00:00:00 UTC.
            ModelGroupLoadResultsResponse response = modelGroupExecService.loadRunResultsIntoProjectData(runKey, new Timestamp(resultsFileUpdatedTimestampValue));
            return new ResponseEntity<ModelGroupLoadResultsResponse>(response, HttpStatus.OK);
            
        }catch( StressObjectNotFoundException e){
            log.error(e, e);
            Locale locale = getLocale();
            com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
            throw new RestException(error);
        } catch( StressLoadModelGroupResultsException e ){
            // A results-load failure is reported as 403 rather than 404, and its list of errors is
            // passed into the error body.
            log.error(e, e);
            Locale locale = getLocale();
            com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), e.getMessageId(), e.getMessage(locale), e.getErrors(), null, null);
            throw new RestException(error);
        }
    }
    
    /**
     * Decodes percent escapes and turns '+' into a space, so "a%2Fb.csv" becomes "a/b.csv". UTF-8
     * is a charset every Java platform must support, so the catch branch is not expected to run.
     */
    private static String decodeUrlPortion(String name)
    {
        try {
            return URLDecoder.decode(name, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // Impossible
            throw new IllegalArgumentException(e);
        }
    }

    private static boolean isRelativeToResults(String name)
    {
        // Backslashes are first turned into forward slashes so Windows-style separators are
        // checked the same way, and a leading slash is rejected outright.
        String unified = name.replace('\\', '/');
        if (unified.startsWith("/")) {
            return false;
        }
        // normalize collapses "." and "name/.." pairs: "out/./r.csv" becomes "out/r.csv" and is
        // accepted, "out/../../x" becomes "../x" and is rejected by the ".." check, and "a/.."
        // becomes "" and is rejected as empty. Path.startsWith compares whole name elements, so
        // "..data/x" is not treated as leaving the results.
        Path p = Paths.get(unified).normalize();
        return !p.isAbsolute() && !p.toString().isEmpty() && !p.startsWith("..");
    }
     
    /**
     * Download the model group run file as specified.
     * 
     * @param runKey the key of the model group run
     * @param encodedFn URL-encoded file name.
     * @param response HttpServletResponse object that the file is written to.
     */
    @RequestMapping(value="/{runKey}/results/{filename:.+}", method = { RequestMethod.GET, RequestMethod.HEAD })
    @ResponseBody
    public void downloadRunFile(@PathVariable("runKey") int runKey, @PathVariable("filename") String encodedFn, HttpServletResponse response) throws Exception
    {
        // The attachment header uses the file name exactly as it appeared in the URL, still
        // encoded, and is set before the name is checked.
        response.setHeader("Content-disposition", "attachment;filename=\"" + encodedFn + "\"");
        String fn = decodeUrlPortion(encodedFn);
        // Names that are absolute, empty or that climb above the results via ".." are refused
        // before the service sees them.
        if (!isRelativeToResults(fn)) {
            throw new IllegalArgumentException("Invalid file name: " + fn);
        }
        try{
            // The service writes the file content into the servlet response itself, so nothing is
            // returned here.
            modelGroupExecService.downloadRunFile(runKey, fn, response);
        }catch( StressObjectNotFoundException e){
            log.error(e, e);
            Locale locale = getLocale();
            com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
            throw new RestException(error);
        }
    }

    /**
     * getModelGroupRunAccessControls - get the access controls on a model group run
     * 
     * @param modelGroupRunKey the model group run key on which to retrieve the permissions
     * @return the list of work groups in the read & update columns
     */
    @RequestMapping(value="/{runKey}/accessControls",method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/json;charset=utf-8"})
    @ResponseBody
    public ResponseEntity<AccessControls> getModelGroupRunAccessControls(@PathVariable("runKey") int modelGroupRunKey) throws Exception
    {
        Locale locale = getLocale();
        try{ 
            // Looking the run up first makes a missing run fail before any access controls are
            // read; the returned run is not used.
            modelGroupExecService.getRequiredRun(modelGroupRunKey, ObjectType.ModelGroupRun);
            // No set of inherited work groups is passed here, unlike the model group access
            // control lookup.
            AccessControls controls = accessControlService.getAccessControls(ObjectType.ModelGroupRun, modelGroupRunKey);
            return new ResponseEntity<AccessControls>(controls, HttpStatus.OK);
        } catch( SecurityException se){
            log.error(se, se);
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 
                    0, 
                    I18NResolver.getText("services.modelgroup.run.not.found.fmt.txt", locale, new Object[]{modelGroupRunKey, getUserName()}), 
                    null,
                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), 
                    null);
            throw new RestException(err);
        }
        catch( EmptyResultDataAccessException e){
            log.error(e, e);
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 
                                       0, 
                                       I18NResolver.getText("services.modelgroup.run.not.found.fmt.txt", locale, new Object[]{modelGroupRunKey, getUserName()}), 
                                       null,
                                       I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), 
                                       null);
            throw new RestException(err);
        }
        catch( StressObjectNotFoundException e){
            // Here the not-found exception keeps its own message id and localized text instead of
            // the generic run-not-found wording.
            log.error(e, e);
            com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
            throw new RestException(error);
        }
    }

}
