/*
 * Serves a project's sheets under /projects/{projectId}/sheets: sheet metadata, sheet data
 * filtered by posted filters, sheet history, filter values, and export of a named sheet to a
 * server file. Handlers first check that the project exists and, where needed, that the sheet or
 * iteration number is valid, using the configuration service. They then turn an optional iteration
 * number into an iteration key and delegate to the sheet service or the export service. List
 * results are wrapped in ResourceCollections that share one media-type string. History lookup
 * failures are turned into 404 RestExceptions.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.FilterHierarchyDetail;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectSheetData;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.ServerExportedSheetInfo;
import com.ralnoro.stress.rest.reps.SheetFilter;
import com.ralnoro.stress.rest.reps.SheetHistory;
import com.ralnoro.stress.rest.reps.SheetHistoryFilter;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IDataExportService;
import com.ralnoro.stress.rest.services.ISheetService;

import java.net.URLDecoder;
import java.util.List;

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

@Controller
@RequestMapping("/projects/{projectId}/sheets")
public class SheetController extends BaseController {
    
    
    /**
     * The accept string built from the project media type and plain JSON is shared by every
     * collection response in this controller.
     */
    private static final String MEDIA_TYPES = ResourceCollection.accepts(new String[] {
            "application/vnd.sas.stress.rest.project+json", 
            "application/json;charset=utf-8"});
    
    
    /**
     * This service and the two fields below are set only by the autowired constructor.
     */
    private ISheetService sheetService;
    
    
    private IConfigService configService;
    
    
    /**
     * Only the export endpoint uses this service.
     */
    private IDataExportService dataExtractService;
    
    
    
    
    public SheetController() { }
    
    
    @Autowired
    public SheetController(ISheetService sheetService, 
                                     IConfigService configService,
                                     IDataExportService dataExtractService) {
        this.sheetService = sheetService;
        this.configService = configService;
        this.dataExtractService = dataExtractService;
    }
    
    
    /**
     * Returns the project's sheet data restricted by the posted filters.
     * Without an iteration (or with 0) the project's current iteration is used.
     */
    @RequestMapping(value = {"/data"}, 
                  method = {RequestMethod.POST, RequestMethod.HEAD})
    @ResponseBody
    public ResponseEntity<ProjectSheetData> getProjectData(@PathVariable(value = "projectId") int projectId,
                                                           @RequestParam(value = "iteration", required = false) Integer iterationNum,
                                                           @RequestBody List<SheetFilter> filters)
                                                                   throws Exception {
        
        // The iteration number is checked before the project is loaded, and both steps use the
        // same configuration service.
        validateIterationNum(configService, projectId, iterationNum);

        Project project = configService.getProject(projectId);
        int iterationKey;
        
        // Both null and 0 select the current iteration. For example, iteration=2 is resolved
        // through getProjectIteration(projectId, 2), and only that iteration's key, not its
        // number, is passed to the sheet service.
        if (iterationNum == null || iterationNum.intValue() == 0) 
            iterationKey = project.getCurrentIterationKey();
        else
            iterationKey = configService.getProjectIteration(projectId, iterationNum).getIterationKey();

        // The posted filters are forwarded as received, including an empty list.
        ProjectSheetData projSheetData = sheetService.getProjectSheetData(project, filters, true, iterationKey, true);
        return new ResponseEntity<ProjectSheetData>(projSheetData, HttpStatus.OK);
    }
    
    
    
    /**
     * Returns the data of a single sheet of the project restricted by the posted filters.
     * Without an iteration (or with 0) the project's current iteration is used.
     */
    @RequestMapping(value = {"/data/{sheetId}"}, 
                  method = {RequestMethod.POST, RequestMethod.HEAD})
    @ResponseBody
    public ResponseEntity<ProjectSheetData> getProjectDataForSheet(@PathVariable(value = "projectId") int projectId,
                                                           @PathVariable(value = "sheetId") int sheetId,
                                                           @RequestParam(value = "iteration", required = false) Integer iterationNum,
                                                           @RequestBody List<SheetFilter> filters)
                                                                   throws Exception {
        
        // The validation and iteration resolution match getProjectData step for step.
        validateIterationNum(configService, projectId, iterationNum);

        Project project = configService.getProject(projectId);
        int iterationKey;
        
        if (iterationNum == null || iterationNum.intValue() == 0) 
            iterationKey = project.getCurrentIterationKey();
        else
            iterationKey = configService.getProjectIteration(projectId, iterationNum).getIterationKey();

        // The only difference from getProjectData is the trailing sheetId, which selects the
        // service overload for a single sheet.
        ProjectSheetData projSheetData = sheetService.getProjectSheetData(project, filters, true, iterationKey, true, sheetId);
        return new ResponseEntity<ProjectSheetData>(projSheetData, HttpStatus.OK);
    }
    
    
    @RequestMapping(value = "/{sheetId}/history", 
                  method = {RequestMethod.POST, RequestMethod.HEAD}, 
                  produces = "application/json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<SheetHistory> getSheetHistory(@PathVariable("projectId") int projectId,
                                                               @PathVariable("sheetId") int sheetId,
                                                               @RequestBody SheetHistoryFilter filter) throws Exception {

        // Project existence is checked first, then the sheet, each with its own message key. These
        // checks run outside the try, so their failures are not remapped by the catches below.
        validateExists(configService, ObjectType.Project, projectId, "services.project.id.not.exist.fmt.txt");
        validateExists(configService, ObjectType.Sheet, sheetId, "services.message.sheet.not.found.fmt.txt");
        Project project = null;
        // The loaded project supplies the iteration defaults and is passed on to the history
        // service.
        project = configService.getProject(projectId);
        sheetService.getSheet(sheetId);

        try {
            // Default to the project's current iteration when the filter names none
            if (filter.getIterationNum() == null) {
                // Both the number and the key are set on the posted filter object itself, so the
                // service receives a complete filter.
                filter.setIterationNum(project.getCurrentIterationNum());
                filter.setIterationKey(project.getCurrentIterationKey());
            }
            else {
                // With a number given, only the key is looked up; for example, iterationNum 4 gets
                // the key of this project's iteration 4.
                filter.setIterationKey(configService.getProjectIteration(projectId, filter.getIterationNum()).getIterationKey());
            }
            
            SheetHistory sheetHistory = sheetService.getSheetHistory(project, sheetId, filter);
            return new ResponseEntity<SheetHistory>(sheetHistory, HttpStatus.OK);
            
        } catch (DataAccessException e) {
            log.error(e, e);
            // A data-access failure is reported as 404, with the message formatted with the sheet
            // id and the generic remediation text.
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0,
                    I18NResolver.getText("rest.message.sheet.history.failed.fmt.txt", getLocale(), new Object[] {sheetId}), null,
                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", getLocale()), null);
            throw new RestException(err);
        } catch (StressException se) {
            log.error(se, se);
            // A StressException keeps its own message, localized for the request, with the same
            // generic remediation.
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0,
                    se.getMessage(getLocale()), null,
                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", getLocale()), null);

            throw new RestException(err);
        }        
        
    }
    
    
    
    @RequestMapping(value = "/{sheetId}/filterValues", 
            method = {RequestMethod.GET, RequestMethod.HEAD}, 
            produces = "application/json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<ResourceCollection<FilterHierarchyDetail>> getSheetFilterValues(@PathVariable(value = "projectId") int projectId,
                                                                                          @PathVariable(value = "sheetId") int sheetId)
                                                                                                  throws Exception {
        
        validateExists(configService, ObjectType.Project, projectId, "services.project.id.not.exist.fmt.txt");
        // Unlike the project-wide variant below, this endpoint also needs the sheet to exist. It
        // then loads the project again and passes it to the service.
        validateExists(configService, ObjectType.Sheet, sheetId, "services.message.sheet.not.found.fmt.txt");
    
        List<FilterHierarchyDetail> hierarchies = sheetService.getSheetFilterValues(configService.getProject(projectId), sheetId);
        ResourceCollection<FilterHierarchyDetail> rc = new ResourceCollection<FilterHierarchyDetail>(hierarchies, 0L, null, (long) hierarchies.size(), null, MEDIA_TYPES, "FilterHierarchyDetails");
        return new ResponseEntity<ResourceCollection<FilterHierarchyDetail>>(rc, HttpStatus.OK);
    }
    
    
    @RequestMapping(value = "/filterValues", 
                  method = {RequestMethod.GET, RequestMethod.HEAD}, 
                  produces = "application/json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<ResourceCollection<FilterHierarchyDetail>> getProjectFilterValues(@PathVariable(value = "projectId") int projectId) 
                                                                                                  throws Exception {
        
        validateExists(configService, ObjectType.Project, projectId, "services.project.id.not.exist.fmt.txt");
    
        
        // Only the project id reaches the service here, with no sheet check and no project object.
        List<FilterHierarchyDetail> hierarchies = sheetService.getProjectFilterValues(projectId);
        ResourceCollection<FilterHierarchyDetail> rc = new ResourceCollection<FilterHierarchyDetail>(hierarchies, 0L, null, (long) hierarchies.size(), null, MEDIA_TYPES, "FilterHierarchyDetails");
        return new ResponseEntity<ResourceCollection<FilterHierarchyDetail>>(rc, HttpStatus.OK);
    }
    
    
    
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, 
            produces = "application/json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<ResourceCollection<Sheet>> listSheets(@PathVariable(value = "projectId") int projectId) throws Exception {
        
        validateExists(configService, ObjectType.Project, projectId, "services.project.id.not.exist.fmt.txt");
        
        List<Sheet> sheets = sheetService.listSheets(projectId);
        // Sheets are returned whole, under the collection name sheetmetas.
        ResourceCollection<Sheet> rc = new ResourceCollection<Sheet>(sheets, 0L, null, (long) sheets.size(), null, MEDIA_TYPES, "sheetmetas");
        return new ResponseEntity<ResourceCollection<Sheet>>(rc, HttpStatus.OK);
    }
    
    
    @RequestMapping(value = "/{sheetId}", 
                  method = {RequestMethod.GET, RequestMethod.HEAD}, 
                  produces = "application/json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<Sheet> getSheet(@PathVariable(value = "projectId") int projectId, 
                                         @PathVariable(value = "sheetId") int sheetKey) throws Exception {
        
        // The project id is used only for this existence check, and the sheet itself is then
        // fetched by its key alone.
        validateExists(configService, ObjectType.Project, projectId, "services.project.id.not.exist.fmt.txt");
        validateExists(configService, ObjectType.Sheet, sheetKey, "services.message.sheet.not.found.fmt.txt");

        Sheet sheet = sheetService.getSheet(sheetKey);
        return new ResponseEntity<Sheet>(sheet, HttpStatus.OK);
    }
    
    /**
     * Exports the named sheet with resolved values to a file on the server.
     * The text parameters arrive URL-encoded and are decoded first.
     */
    @RequestMapping(value = { "/byName" }, method = { RequestMethod.POST, RequestMethod.HEAD })
    @ResponseBody
    public ServerExportedSheetInfo exportSheetWithResolvedValuesToServer(@PathVariable(value = "projectId") int projectId,
                                                             @RequestParam(value = "sheetName", required = true) String sheetName,
                                                             @RequestParam(value = "outputFilename", required = true) String outputFilename,
                                                             @RequestParam(value = "iteration", required = false) Integer iterationNum,
                                                             @RequestParam(value = "filterLiKey", required = false) List<String> liKeys,
                                                             @RequestParam(value = "scenarioName", required = false) String scenarioName,
                                                             @RequestParam(value = "shockName", required = false) String shockName,
                                                             @RequestParam(value = "exportValueTypes", required = false, defaultValue = "N") String exportValueTypes)
                                                                     throws Exception {
        
        // The order is project existence first, then the iteration number, then decoding. The
        // iteration number is passed to the export service unchanged, even when null, rather than
        // being turned into a key as the data endpoints do.
        validateExists(configService, ObjectType.Project, projectId, "services.project.id.not.exist.fmt.txt");
        validateIterationNum(configService, projectId, iterationNum);
        // For example, a sheetName sent as Q1%20Plan becomes Q1 Plan before it reaches the export
        // service.
        sheetName = urlDecode(sheetName);
        outputFilename = urlDecode(outputFilename);
        scenarioName = urlDecode(scenarioName);
        shockName = urlDecode(shockName);

        // The filterLiKey values and exportValueTypes are not decoded. The shock name comes last
        // in the service call, after exportValueTypes, which is not the order of the request
        // parameters.
        ServerExportedSheetInfo exportedSheetInfo = dataExtractService.exportSheetWithResolvedValuesToServer(projectId, iterationNum, sheetName, outputFilename, 
                                                                                                             liKeys, scenarioName, exportValueTypes, shockName);
        return exportedSheetInfo;
        
    }
    
    
    private String urlDecode(String s) throws Exception {
        // Optional parameters such as scenarioName and shockName arrive as null and pass through
        // unchanged.
        if (s == null) {
            return s;
        }
        else {
            // URLDecoder turns '+' into a space and %XX sequences into characters using UTF-8, and
            // it throws IllegalArgumentException on a malformed escape such as a lone percent
            // sign.
            return URLDecoder.decode(s, "UTF-8");
        }
    }
    
}
