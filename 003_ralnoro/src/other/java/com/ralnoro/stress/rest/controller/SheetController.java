/*
 * Serves project sheet data under /projects/{projectId}/sheets: combined sheet data, sheet
 * history, filter values, sheet metadata, and a server-side export of a sheet chosen by name.
 * Handlers first run the inherited validateExists or validateIterationNum checks. Where needed,
 * they then resolve an iteration number to an iteration key through IConfigService, and only after
 * that ask ISheetService or IDataExportService for the data. Lists are wrapped in
 * ResourceCollection with the shared MEDIA_TYPES value. Service failures in the history and export
 * handlers are turned into RestException with an Error.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHistory;
import com.ralnoro.stress.rest.reps.SheetHistoryFilter;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IDataExportService;
import com.ralnoro.stress.rest.services.ISheetService;

import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * REST controller for project sheets.  
 *
 */
@Controller
@RequestMapping("/projects/{projectId}/sheets")
public class SheetController extends BaseController
{
	
	/**
	 * Built once from the project media type and plain UTF-8 JSON, and reused as the media-type
	 * argument of every ResourceCollection returned by this controller.
	 */
	private static final String MEDIA_TYPES = ResourceCollection.accepts(
			"application/vnd.sas.stress.rest.project+json",
			"application/json;charset=utf-8"
			);
	
	/**
	 * This and the two services below are set only by the autowired constructor; the no-argument
	 * constructor leaves all three null.
	 */
	private ISheetService sheetService;

	private IConfigService configService;
	
	private IDataExportService dataExtractService;
	
	public SheetController () {}
	
	@Autowired
	public SheetController (ISheetService sheetService, 
			                IConfigService configService,
			                IDataExportService dataExtractService) {
		this.sheetService = sheetService;
		this.configService = configService;
		this.dataExtractService = dataExtractService;
	}
	
	
	@RequestMapping(value = "/data", method = {RequestMethod.POST, RequestMethod.HEAD})
    @ResponseBody public ResponseEntity<ProjectSheetData> getProjectData(
            @PathVariable("projectId") int projectId, 
            @RequestParam(value = "iteration", required = false) Integer iterationNum,
            @RequestBody List<SheetFilter> filters
    ) throws Exception {
    	
 		// The iteration number is checked against the project before it is used to pick an
 		// iteration key.
 		validateIterationNum(configService, projectId, iterationNum);
 		
    	int iterationKey;
    	Project project = configService.getProject(projectId);
    	// Null and 0 both mean the current iteration. A request without iteration, or with
    	// iteration=0, uses the project's current key, while iteration=3 looks up the key stored
    	// for iteration number 3 of this project.
    	if (iterationNum == null || iterationNum == 0) {
    		iterationKey = project.getCurrentIterationKey();
    	} else {
    		iterationKey = configService.getProjectIteration(projectId, iterationNum).getIterationKey();
    	}
    	
    	ProjectSheetData projSheetData = sheetService.getProjectSheetData(project, filters, true, iterationKey, true);
    	
    	return new ResponseEntity<>(projSheetData, HttpStatus.OK);
	}
    
    @RequestMapping(value = "/{sheetId}/history", method = { RequestMethod.POST, RequestMethod.HEAD }, produces = {"application/json;charset=utf-8"})
    @ResponseBody public ResponseEntity<SheetHistory> getSheetHistory(
            @PathVariable("projectId") int projectId,
            @PathVariable("sheetId") int sheetId,
            @RequestBody SheetHistoryFilter filter) throws Exception {
    	
    	// These existence checks sit outside the try below, so their failures are not rewritten
    	// into the history-specific 404 errors.
    	validateExists(configService, ObjectType.Project, projectId, "services.project.id.not.exist.fmt.txt");
    	validateExists(configService, ObjectType.Sheet, sheetId, "services.message.sheet.not.found.fmt.txt");
    	
    	Project project = null;
		project = configService.getProject(projectId);  
		sheetService.getSheet(sheetId);       	
    	try {
        	// The filter carries both the iteration number and its key to the service. With no
        	// number, the project's current number and key are copied in; otherwise only the key
        	// is looked up for the given number, which is left unchanged.
        	if (filter.getIterationNum() == null) {
        		filter.setIterationNum(project.getCurrentIterationNum());
        		filter.setIterationKey(project.getCurrentIterationKey());
        	} else {
        		filter.setIterationKey(configService.getProjectIteration(projectId, filter.getIterationNum()).getIterationKey());
        	}
        	SheetHistory sheetHistory = sheetService.getSheetHistory(project, sheetId, filter);
        	return new ResponseEntity<>(sheetHistory, HttpStatus.OK);
    	} catch (DataAccessException e) {
    		// A data-access failure is reported as a 404 whose message names the sheet id. A
    		// StressException keeps its own localized message; both cases use the generic
    		// remediation text.
    		Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText("rest.message.sheet.history.failed.fmt.txt", getLocale(), sheetId), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", getLocale()), null);
    		throw new RestException(err);
    	} catch (StressException se) {
    		Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, se.getMessage(getLocale()), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", getLocale()), null);
    		throw new RestException(err);
    	}
    }
	
    
    @RequestMapping(value = "/{sheetId}/filterValues", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {"application/json;charset=utf-8"})
    @ResponseBody public ResponseEntity<ResourceCollection<HierarchyDetail>> getSheetFilterValues(
            @PathVariable("projectId") int projectId,
            @PathVariable("sheetId") int sheetId) throws Exception {
    	
    	validateExists(configService, ObjectType.Project, projectId, "services.project.id.not.exist.fmt.txt");
    	validateExists(configService, ObjectType.Sheet, sheetId, "services.message.sheet.not.found.fmt.txt");
    	// Filter values depend on the sheet alone; projectId is used only for the existence check
    	// above.
    	List<HierarchyDetail> hierarchies = sheetService.getSheetFilterValues(sheetId);
   		ResourceCollection<HierarchyDetail> rc = new ResourceCollection<>(hierarchies, 0L, null, (long)hierarchies.size(), null, MEDIA_TYPES, "hierarchyDetails");
   		return new ResponseEntity<>(rc, HttpStatus.OK);
    }
    
    
    @RequestMapping(value = "/filterValues", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {"application/json;charset=utf-8"})
    @ResponseBody public ResponseEntity<ResourceCollection<HierarchyDetail>> getProjectFilterValues(
            @PathVariable("projectId") int projectId) throws Exception {
    	
    	validateExists(configService, ObjectType.Project, projectId, "services.project.id.not.exist.fmt.txt");
    	// Same response shape as the per-sheet filter values, but gathered for the whole project.
    	List<HierarchyDetail> hierarchies = sheetService.getProjectFilterValues(projectId);
   		ResourceCollection<HierarchyDetail> rc = new ResourceCollection<>(hierarchies, 0L, null, (long)hierarchies.size(), null, MEDIA_TYPES, "hierarchyDetails");
   		return new ResponseEntity<>(rc, HttpStatus.OK);
    }
    
   
    
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {"application/json;charset=utf-8"})
   	@ResponseBody
    public ResponseEntity<ResourceCollection<Sheet>> listSheets(
    		@PathVariable("projectId") int projectId) throws Exception 
   	{
    	validateExists(configService, ObjectType.Project, projectId, "services.project.id.not.exist.fmt.txt");
    	List<Sheet> sheets = sheetService.listSheets(projectId);
   		ResourceCollection<Sheet> rc = new ResourceCollection<>(sheets, 0L, null, (long)sheets.size(), null, MEDIA_TYPES, "sheetmetas");
   		return new ResponseEntity<>(rc, HttpStatus.OK);
   	}
    
    
    @RequestMapping(value = "/{sheetId}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = { "application/json;charset=utf-8" })
    @ResponseBody public ResponseEntity<Sheet> getSheet(
            @PathVariable("projectId") int projectId,
            @PathVariable("sheetId") int sheetKey) throws Exception 
    {
    	validateExists(configService, ObjectType.Project, projectId, "services.project.id.not.exist.fmt.txt");
    	validateExists(configService, ObjectType.Sheet, sheetKey, "services.message.sheet.not.found.fmt.txt");
       
        // sheetKey holds the sheetId path segment under another name.
        Sheet sheet = sheetService.getSheet(sheetKey);
        return new ResponseEntity<>(sheet, HttpStatus.OK);
    }
    
    
    
    /**
     * Exports the named sheet with its resolved values to a file on the server.
     * @throws Exception 
     */
    @RequestMapping(value = "/byName", method = { RequestMethod.POST, RequestMethod.HEAD } )
    @ResponseBody public void exportSheetWithResolvedValuesToServer(
            @PathVariable("projectId") int projectId,
            @RequestParam(value = "sheetName", required = true) String sheetName,
            @RequestParam(value = "outputFilename", required = true) String outputFilename,
            @RequestParam(value = "iteration", required = false) Integer iterationNum,
            @RequestParam(value = "filterLiKey", required = false) List<String> liKeys,
            @RequestParam(value = "scenarioName", required = false) String scenarioName,
            @RequestParam(value = "exportValueTypes", required = false, defaultValue = "N") String exportValueTypes
    ) throws Exception {
    	
    	validateExists(configService, ObjectType.Project, projectId, "services.project.id.not.exist.fmt.txt");
 		// Both checks run before any decoding, so an unknown project or iteration is rejected
 		// without touching the text parameters.
 		validateIterationNum(configService, projectId, iterationNum);

 		// The text parameters arrive URL-encoded
 		sheetName = urlDecode(sheetName);
 		outputFilename = urlDecode(outputFilename);
 		// scenarioName is optional and passes through urlDecode as null when absent.
 		scenarioName = urlDecode(scenarioName);

 		try {
	    	// iterationNum reaches the export service as given, possibly null; unlike
	    	// getProjectData, no iteration key is resolved here.
	    	dataExtractService.exportSheetWithResolvedValuesToServer(projectId, iterationNum, sheetName, outputFilename, liKeys, scenarioName, exportValueTypes);
 		} catch (StressException e) {
 			// A StressException from the export is logged and returned as a 403 carrying its
 			// localized message, with no remediation or links. Other exceptions propagate
 			// unchanged.
 			log.error(e);
 			Locale locale = getLocale();
 			Error error = new Error(HttpStatus.FORBIDDEN.value(), 0, e.getMessage(locale), null, null, null);
 			throw new RestException(error);
 		}
    }
    
    
    
    /**
     * Returns null unchanged. Otherwise it decodes percent escapes as UTF-8 bytes and turns "+"
     * into a space, so "Q1%20Plan+A" becomes "Q1 Plan A"; a malformed escape such as "%G1" throws
     * IllegalArgumentException.
     */
    private String urlDecode(String s) throws Exception {
    	if (s == null) {
    		return s;
    	} else {
    		return URLDecoder.decode(s, "UTF-8");	
    	}
    }
    
}
