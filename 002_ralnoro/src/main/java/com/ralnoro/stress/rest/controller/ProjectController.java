package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.DimensionCrossing;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectIteration;
import com.ralnoro.stress.config.bean.ProjectLockRequest;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetCategory;
import com.ralnoro.stress.config.bean.SheetCellValueOverride;
import com.ralnoro.stress.config.bean.SheetTemplate;
import com.ralnoro.stress.config.bean.TaggedProjectData;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressUpToDateException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.AccessControls;
import com.ralnoro.stress.rest.reps.SheetCategoryRep;
import com.ralnoro.stress.rest.reps.SheetRep;
import com.ralnoro.stress.rest.services.IAccessControlService;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IDataLoadService;
import com.ralnoro.stress.rest.services.IHierarchyService;
import com.ralnoro.stress.rest.services.IServerFileService;
import com.ralnoro.stress.rest.services.ISheetImportService;
import com.ralnoro.stress.rest.services.ISheetService;
import com.ralnoro.stress.rest.services.event.DataLoadEventDetail;
import com.ralnoro.stress.rest.services.event.Event;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.OptimisticLockingFailureException;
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
@RequestMapping("/projects")
public class ProjectController extends BaseController {
	private static final Log log = LogFactory.getLog(ProjectController.class);
	/**
	 * Accepted media types for query requests that return project info.
	 */
	private static final String PROJECTS_MEDIA_TYPES = ResourceCollection.accepts(
			"application/vnd.sas.stress.rest.project+json",
			"application/json;charset=utf-8");
	
    private static final String MEDIA_TYPES = ResourceCollection.accepts(
            "application/json;charset=utf-8");
    
	public static final String PROJECT_ENTITIES_MEDIA_TYPE = "application/vnd.sas.risk.stress.project.entities+json;charset=utf-8";
	private IConfigService configService;
	private ISheetService sheetService;
	private ISheetImportService sheetImportService;
	private IDataLoadService dataLoadService;
	private IServerFileService serverFileService;
	private IHierarchyService hierService;
	private IAccessControlService accessControlService;
	/**
	 * Default constructor for spring
	 */
	public ProjectController() {
		super();
	}
	@Autowired
	public ProjectController(IConfigService configService, ISheetService sheetService,
			ISheetImportService sheetImportService, IDataLoadService dataLoadService,
			IServerFileService serverFileService, IHierarchyService hierService,
			IAccessControlService accessControlService) {
		super();
		this.configService = configService;
		this.sheetService = sheetService;
		this.sheetImportService = sheetImportService;
		this.dataLoadService = dataLoadService;
		this.serverFileService = serverFileService;
		this.hierService = hierService;
		this.accessControlService = accessControlService;
	}
	/**
	 * Add a project.
	 * @param project Project to add.
	 * @return the project 
	 * @throws Exception 
	 */
	@RequestMapping(method = RequestMethod.POST, 
			produces = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public ResponseEntity<Project> addProject(@RequestBody Project project) throws Exception {
		try {
			Project createdProject = configService.createProject(project); 
			// The weak ETag is built from the hashCode of the created project, while getProject
			// builds its ETag from the update time, so the two tags for the same project will not
			// match.
			String etag = Utils.hashCodeToWeakETag(createdProject.hashCode());
			HttpHeaders rh = Utils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
			// The Location header points at the GET route for the new key, so the client can fetch
			// the created project.
			Link l = new Link(RequestMethod.GET.toString(), "self", "/projects/"+createdProject.getProjectKey());
			rh.add("Location", l.getHref());		
			return new ResponseEntity<Project>(createdProject, rh, HttpStatus.CREATED);
		} catch (StressValidationException ve) {
			log.error(ve,ve);
			Locale locale = getLocale();
			// Validation failures on create are returned as 403 and include the list of validation
			// errors.
			Error error = new Error(HttpStatus.FORBIDDEN.value(),
					ve.getMessageId(), ve.getMessage(locale),
					ve.getValidationErrors(locale),ve.getRemediation(locale),
					null);
			throw new RestException(error);			
		} 
	}
	/**
	 * Delete the project of given key.
	 * @param projectKey Key of the project to be deleted.
	 * @throws Exception 
	 * @throws SecurityException No project of the given key can be found.
	 */
	@RequestMapping(value="/{projectKey}", method = RequestMethod.DELETE,
			produces = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void deleteProject(@PathVariable("projectKey") int projectKey) throws Exception {
		Locale locale = getLocale();
		try {
			configService.deleteProject(projectKey);
						//return with no content
		} 
		catch (StressException ve) {
			// Key has not been found
			log.error(ve,ve);
			// A failed delete is always reported as "key does not exist", whatever the
			// StressException actually was.
			Error error = new Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), 
					ve.getMessage(locale), null, 
					I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, projectKey), null);
			throw new RestException(error);
		}
		catch (SecurityException se) {
			// Key has not been found
			log.error(se,se);
			// A SecurityException gets the same not-found message, so a caller cannot tell a
			// forbidden project from a missing one.
			Error error = new Error(HttpStatus.FORBIDDEN.value(), 
					0,
					I18NResolver.getText("services.project.delete.id.not.exist.fmt.txt", locale, 
							projectKey), null, 
					I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, projectKey), null);
			throw new RestException(error);
		}		
	}
	/**
	 * Delete the projects of the given keys.
	 * @param projectKeys Keys of the projects to be deleted.
	 * @throws Exception 
	 * @throws SecurityException No project of the given key can be found.
	 */
	@RequestMapping(method = RequestMethod.DELETE,
			produces = "application/json;charset=utf-8", 
			consumes = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void deleteProjects(@RequestBody List<Integer> projectKeys) throws Exception {
		// An empty key list is accepted and does nothing, so nothing is logged and no error is
		// raised; a missing body fails before this point.
		if (projectKeys.size() == 0) {
			//early return - nothing to do
			return;
		}
		Locale locale = getLocale();
		try {
			configService.deleteProjects(projectKeys);
		} 
		catch (StressException ve) {
			// Key has not been found
			log.error(ve,ve);
			Error error = new Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), 
					ve.getMessage(locale), null, 
					I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.multiple.txt", locale), null);
			throw new RestException(error);
		}		
		catch (SecurityException se) {
			// Key has not been found
			log.error(se,se);
			Error error = new Error(HttpStatus.FORBIDDEN.value(), 
					0,
				I18NResolver.getText("services.project.delete.id.not.exist.multiple.txt", locale), null, 
				I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.multiple.txt", locale), null);
			throw new RestException(error);
		}		
	}
	/**
	 * Update the project. 
	 * @param projectKey Key of the project to be updated.
	 * @return Updated project.
	 * @throws Exception 
	 * @throws EmptyResultDataAccessException No project of the given key can be found.
	 */
	@RequestMapping(value="/{projectKey}", method=RequestMethod.PUT, produces = "application/json;charset=utf-8")
	@ResponseBody
	public Project updateProject(@PathVariable("projectKey") int projectKey, @RequestBody Project project) throws Exception {
		try {
			// The key in the path always overrides any key in the request body.
			project.setProjectKey(projectKey);
			return configService.updateProject(project);
		} catch (EmptyResultDataAccessException e) {
			log.error(e,e);
            Locale locale = getLocale();
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
                    HttpStatus.NOT_FOUND.value(), 
                    0, 
                    I18NResolver.getText("services.project.id.not.exist.fmt.txt", locale, new Object[]{projectKey}), 
                    null, 
                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),  null);
            throw new RestException(err);
		}
	}
	/** Create the next iteration for a given project. Returns the project iteration with the 
	 * status of initiated.
	 * @param projectKey
	 * @param taskId
	 * @return ResponseEntity initiated project iteration.
	 * @throws Exception
	 */
	@RequestMapping(value="/{projectKey}/nextiteration",
			method = RequestMethod.POST,
			produces = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.CREATED)
	@ResponseBody
	public ResponseEntity<ProjectIteration> createNextProjectIteration(@PathVariable("projectKey") int projectKey,
			@RequestParam(value="taskId", required=false) String taskId)
		throws Exception {		
		// taskId is optional and passed through as null when it is absent.
		ProjectIteration createdProjectIteration = configService.createNextProjectIteration(projectKey, taskId);
		return new ResponseEntity<>(createdProjectIteration, HttpStatus.CREATED);
	}
	/**
	 * Get the project for the given id.  The list contains all information about the
	 * sheets and the categories.
	 * @param projectId Identifier for the project.
	 * @return A Project
	 * @throws Exception 
	 * @throws EmptyResultDataAccessException No project can be found for the given id.
	 */
	@RequestMapping(value="/{projectId}", method={RequestMethod.GET, RequestMethod.HEAD}, produces="application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<Project> getProject(@PathVariable("projectId") int projectId) throws Exception {
		Locale locale = getLocale();
		try {
			Project project = configService.getProject(projectId);
			// Sheets are listed by the key of the loaded project, not by the id in the path.
			List<Sheet> sheets = sheetService.listSheets(project.getProjectKey());
			addSheetCategories(project,sheets);
			// The Last-Modified time and the ETag both come from the project update time, so they
			// change together.
			HttpHeaders repHeaders = Utils.addHeaders(new HttpHeaders(), project.getUpdatedTimeMillis(),
					Utils.toETag(project.getUpdatedTimeMillis()));
			return new ResponseEntity<>(project, repHeaders, HttpStatus.OK);
		} catch (EmptyResultDataAccessException e) {
			log.error(e,e);
			Error err = new Error(
					HttpStatus.NOT_FOUND.value(), 
					0, 
					I18NResolver.getText("services.project.id.not.exist.fmt.txt", locale, new Object[]{projectId}), 
					null, 
					I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),  null);
			throw new RestException(err);
		}
	}
	/**
	 * Update the locked status of the given project.
	 * @param projectKey Key of the project to be updated.
	 * @param lockRequest A project lock request containing the details of the lock update.
	 * @throws Exception 
	 * @throws StressException If the project does not exist.
	 */
	@RequestMapping(value="/{projectKey}/lock",
			method = RequestMethod.PUT, 
			produces = "application/json;charset=utf-8")
	@ResponseBody
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void updateProjectLock(@PathVariable("projectKey") int projectKey, 
			@RequestBody ProjectLockRequest lockRequest) throws Exception {
		
		// The project is checked first, and then the length of the lock reason is checked against
		// event_log.event_desc, so an over-long reason is refused before any lock change is made.
		validateExists(configService,ObjectType.Project,projectKey);        
        validateColumnLength(this.configService,
                "event_log", "event_desc", lockRequest.getReason());
		configService.updateProjectLock(projectKey, lockRequest);
	}
	/**
	 * Get a collection of all projects (with no sheet details) 
	 * @throws Exception 
	 */
	@RequestMapping(method={RequestMethod.GET, RequestMethod.HEAD},
			produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
	@ResponseBody
	public ResponseEntity<ResourceCollection<Project>> listProjects() throws Exception {
		List<Project> projs = configService.listProjects();
		// There is no paging: the collection always starts at 0 and holds every project.
		ResourceCollection<Project> pc = new ResourceCollection<>(projs, 0, null, (long)projs.size(), null, PROJECTS_MEDIA_TYPES, "projects");
		return new ResponseEntity<>(pc, HttpStatus.OK);
	}
	/**
	 * This groups sheets by category key and attaches them to each category of the project; every
	 * sheet is assumed to have a non-null category.
	 */
	protected void addSheetCategories(Project project, List<Sheet> sheets) {
		Map<Integer, List<SheetRep>> byCat = new HashMap<>();
		for (Sheet sheet : sheets) {
			Integer catKey = sheet.getCategory().getCategoryKey();
			List<SheetRep> sheetReps = byCat.get(catKey);
			if (sheetReps == null) {
				sheetReps = new ArrayList<>();
				byCat.put(catKey, sheetReps);
			}
			SheetRep sheetRep = new SheetRep();
			sheetRep.setId(sheet.getSheetKey());
			sheetRep.setName(sheet.getSheetName());
			sheetReps.add(sheetRep);
		}
		// The categories are looked up by project.getKey(), while the sheets use getProjectKey().
		List<SheetCategory> sheetCategories = configService.listSheetCategories(project.getKey());
		List<SheetCategoryRep> sheetCatReps = new ArrayList<>();
		for (SheetCategory sheetCategory : sheetCategories) {
			SheetCategoryRep sheetCatRep = new SheetCategoryRep();
			sheetCatRep.setId(sheetCategory.getCategoryKey());
			sheetCatRep.setName(sheetCategory.getName());
			// A category with no sheets gets null here, not an empty list, and sheets whose
			// category is not in the list for the project are dropped.
			List<SheetRep> sheetReps = byCat.get(sheetCategory.getCategoryKey());
			sheetCatRep.setSheets(sheetReps);
			sheetCatReps.add(sheetCatRep);
		}
		project.setSheetCategories(sheetCatReps);
	}	
	/**
	 * Save values and comments from a sheet.
	 * @param projectId the project identifier
	 * @param cellValuesAndComments the cell values and comments
	 * @return the updated project
	 * @throws Exception 
	 */
	@RequestMapping(value="/{projectId}", method = RequestMethod.PUT, headers = "If-Match",
	consumes="application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public ResponseEntity<Project> saveSheetOverrides(@PathVariable("projectId") int projectId,
			@RequestBody List<SheetCellValueOverride> cellValuesAndComments,
			@RequestHeader("If-Match") String lastUpdate) throws Exception {
		Locale locale = getLocale();
        try {
        	// Overrides are always written to the current iteration of the project; the caller
        	// cannot choose an older iteration.
        	int iterationId = configService.getCurrentProjectIteration(projectId).getIterationKey();
        	// The If-Match header carries the last update time as a decimal number of
        	// milliseconds, so a quoted or weak ETag makes Long.valueOf throw
        	// NumberFormatException before the save runs.
        	Project project = sheetService.saveCellValuesAndComments(projectId, iterationId, cellValuesAndComments, DataPointValue.DataPointSource.sheetOverride, Long.valueOf(lastUpdate)); 
    		return new ResponseEntity<Project>(project, HttpStatus.OK);
        } catch (StressUpToDateException utde) {
            log.info(utde.getMessage());
           
            List<String> user = new ArrayList<String>();
            user.add(utde.getUser());
            
            Error err = new Error(
            		HttpStatus.PRECONDITION_FAILED.value(), 
                    0,
                    utde.getMessage(locale), 
                    user, 
                    utde.getRemediation(locale), 
                    null);
            
            throw new RestException(err);
        }	
	}
	/**
	 * Uploads a workbook containing sheets.
	 * @param projectId the project identifier
	 * @param file the workbook to be uploaded
	 * @return a response entity with the text "Done"
	 * @throws Exception 
	 */
	@RequestMapping(value="/{projectId}/upload", method = RequestMethod.POST,
			produces = "application/json;charset=utf-8")
    @ResponseBody
	public ResponseEntity<String> uploadProjectSheets(@PathVariable("projectId") int projectId,
			@RequestParam("file") MultipartFile file, @RequestHeader("If-Match") String lastUpdate) throws Exception {
		try {
			// If-Match is read as a plain long, the same as in saveSheetOverrides; a header that
			// is not a number fails here before the import starts.
			sheetImportService.importSheets(projectId, file.getInputStream(), Long.valueOf(lastUpdate));
			String response = "Done";
			return new ResponseEntity<String>(response, HttpStatus.OK);
		} catch (OptimisticLockingFailureException e) {
			log.info("uploadProjectSheets() failed as data in the database has been updated by another user.  " + e.getMessage());
			// The exception message is expected to hold two parts split by ";", the message first
			// and the user second; a message with no ";" makes get(1) throw
			// IndexOutOfBoundsException instead of returning a 409.
			List<String> messagedetails = Arrays.asList(e.getMessage().split(";")); //first part is message, second is the user
			
			List<String> user = new ArrayList<String>(1);
			// The second part of the split message is passed to the client as the user who made
			// the conflicting change.
			user.add(messagedetails.get(1));
			
            Error err = new Error(
                    HttpStatus.CONFLICT.value(), 
                    0, 
                    messagedetails.get(0),  //message
                    user,
                    "The data in the database has been updated by another user. Please refresh the data in the browser.", 
                    null);
            throw new RestException(err);
		}
		catch(StressValidationException ve) {
			log.error(ve,ve);
			Locale locale = getLocale();
			Error error = new Error(HttpStatus.FORBIDDEN.value(), 
					ve.getMessageId(), 
					ve.getMessage(locale), 
					ve.getValidationErrors(locale), 
					I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
			throw new RestException(error);
		} 
		catch(StressException se) {
			log.error(se,se);
			Locale locale = getLocale();
			Error error = new Error(HttpStatus.FORBIDDEN.value(), 
					se.getMessageId(), 
					se.getMessage(locale), 
					null, 
					I18NResolver.getText("rest.bad.file.post.remediation.txt", locale, projectId), null);
			throw new RestException(error);
		} 
	}
	/**
	 * Return all the tags for this project and the values for the property identified
	 * by the input property identifier in this list.
	 * @param projectId the project identifier
	 * @param propertyId
	 * @param intermediateResults whether or not to include data for intermediate results
	 * @return a <code>ResourceCollection</code> of <code>TaggedProjectData</code> objects
	 * @throws Exception if any problems
	 */
	@RequestMapping(value="/{projectId}/taggedData", method = RequestMethod.GET,
			produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
	@ResponseBody
	public ResponseEntity<ResourceCollection<TaggedProjectData>> getTaggedProjectData(@PathVariable("projectId") int projectId,
			@RequestParam("propertyId") Integer propertyId,
			@RequestParam(value="intermediateResults", required=false, defaultValue="false") String intermediateResults)
			throws Exception {
		// Any value other than a case-insensitive "true" counts as false.
		boolean intermediateResultsBool = Boolean.parseBoolean(intermediateResults);
		// These will throw an exception if the data does not exist
		validateExists(this.configService, ObjectType.Project, projectId, "services.project.properties.no.permission.fmt.txt");
		validateExists(this.configService, ObjectType.ProjectProperty, propertyId, "services.project.properties.not.found.fmt.txt");
		List<TaggedProjectData> projectData = dataLoadService.getTaggedProjectData(projectId, propertyId, intermediateResultsBool);
		ResourceCollection<TaggedProjectData> rc = new ResourceCollection<TaggedProjectData>(
				projectData, 0, null, (long) projectData.size(), null, MEDIA_TYPES, "TaggedProjectData");
		return new ResponseEntity<ResourceCollection<TaggedProjectData>>(rc, HttpStatus.OK);		
	}
	/**
	 * Inject specified project data from an uploaded file.
	 * @param projectId
	 * @param file
	 * @throws Exception
	 */
	@RequestMapping(value="/{projectId}/projectData", method = RequestMethod.POST,
			produces = "application/json;charset=utf-8")
    @ResponseBody
	public void uploadProjectData(@PathVariable("projectId") int projectId,
			@RequestParam("file") MultipartFile file
			) throws Exception {
		Locale locale = getLocale();
		// An empty upload is refused with 403 before the project is even looked up.
		if (!file.isEmpty()) {
			try {
				// This only checks that the project exists; catching the parent
				// DataAccessException turns every data access failure here into a 404, not just an
				// empty result.
				configService.getProject(projectId);
			} catch (DataAccessException e) {
				// DataAccessException is a generic Spring Exception that has EmptyResultDataAccessException
				// as a subclass. Simply send a 404 message to the client
				Error error = new Error(HttpStatus.NOT_FOUND.value(), 
						0, 
						I18NResolver.getText("services.project.id.not.exist.fmt.txt", locale, projectId), null, 
						I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
				throw new RestException(error);
			}
			try {	
				String fileName = file.getOriginalFilename();
				long fileSize = file.getSize();
				// Client uploads are marked with the client location type and the dataLoad source,
				// which sets them apart from sheet overrides and server-side loads.
				dataLoadService.handleProjectDataAsInputStream(projectId, fileName, file.getInputStream(), fileSize, DataLoadEventDetail.DataLoadFileLocationType.client, DataPointValue.DataPointSource.dataLoad);		

			} catch(StressValidationException ve) {
				log.error(ve,ve);
				Error error = new Error(HttpStatus.FORBIDDEN.value(), 
						ve.getMessageId(), 
						ve.getMessage(locale), 
						ve.getValidationErrors(locale), 
						I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
				throw new RestException(error);
			} catch(IOException ioe) {
				log.error(ioe, ioe);
				Error error = new Error(HttpStatus.FORBIDDEN.value(), 0, 
						I18NResolver.getText("rest.corrupt.file.post.generic.problem.txt", locale), null, 
						I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
				throw new RestException(error);
			}
		} else {
			Error error = new Error(HttpStatus.FORBIDDEN.value(), 0, 
					I18NResolver.getText("rest.empty.file.post.txt", locale), null, 
					I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
			throw new RestException(error);
		}
	}
	/**
	 * Inject specified project data from a server file in the staging area.
	 * @param projectId
	 * @param fileId
	 * @throws Exception
	 */
	@RequestMapping(value="/{projectId}/projectDataFromServer", method = RequestMethod.POST,
			produces = "application/json;charset=utf-8")
    @ResponseBody
	public void uploadProjectDataFromServer(@PathVariable("projectId") int projectId,
			@RequestParam("fileId") String fileId
			) throws Exception {
		Locale locale = getLocale();	
		// The staging lookup runs before fileId is checked, so a missing or empty fileId reaches
		// getFile first; the null or empty check below only shapes the error that is returned.
		ServerFile serverFile = serverFileService.getFile(fileId, AppSettings.AppDir.staging);
		
		// A blank id and an unknown staging file give the same 403 error, and it names the given
		// fileId.
		if (fileId == null || fileId.isEmpty() || serverFile == null) {			
			Error error = new Error(HttpStatus.FORBIDDEN.value(), 0, 
					I18NResolver.getText("rest.empty.server.file.post.fmt.txt", locale, fileId), null, 
					I18NResolver.getText("rest.bad.server.file.post.remediation.txt", locale), null);
			throw new RestException(error);
		} else {
			// The project is checked before any local copy is made, so an unknown project never
			// leaves a temporary file behind.
			try {
				configService.getProject(projectId);
			} catch (DataAccessException e) {
				// DataAccessException is a generic Spring Exception that has EmptyResultDataAccessException
				// as a subclass. Simply send a 404 message to the client
				Error error = new Error(HttpStatus.NOT_FOUND.value(), 
						0, 
						I18NResolver.getText("services.project.id.not.exist.fmt.txt", locale, projectId), null, 
						I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
				throw new RestException(error);
			}			
			File tempFile = null;
			FileInputStream fis = null;
			try {	
				// The staging file is copied to a local temporary file and streamed from that
				// copy; the finally block deletes it whether the load succeeds or fails.
				tempFile = serverFileService.getLocalCopy(fileId, AppSettings.AppDir.staging);
				fis = new FileInputStream(tempFile);
				// The size comes from the server file record, not from the local copy.
				long fileSize = serverFile.getSize();
				dataLoadService.handleProjectDataAsInputStream(projectId, serverFile.getTypelessSurrogatePath(), fis, fileSize, DataLoadEventDetail.DataLoadFileLocationType.server, DataPointValue.DataPointSource.dataLoad);
			} catch(StressValidationException ve) {
				log.error(ve,ve);
				Error error = new Error(HttpStatus.FORBIDDEN.value(), 
						ve.getMessageId(), 
						ve.getMessage(locale), 
						ve.getValidationErrors(locale), 
						I18NResolver.getText("rest.bad.server.file.post.remediation.txt", locale), null);
				throw new RestException(error);
			} catch(IOException ioe) {
				log.error(ioe, ioe);
				Error error = new Error(HttpStatus.FORBIDDEN.value(), 0, 
						I18NResolver.getText("rest.corrupt.server.file.post.generic.problem.txt", locale), null, 
						I18NResolver.getText("rest.bad.server.file.post.remediation.txt", locale), null);
				throw new RestException(error);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
						// Nothing to do
					}
				}
				if (tempFile != null) {
					try {
						tempFile.delete();
					} catch (Exception e) {
						// Nothing to do
					}
				}
			}
		}
	}	
	/**
	 * Gathers data load history events of the given project. 
	 * The events are not sorted.
	 * @param projectId
	 * @return data load history of the given project
	 * @throws Exception 
	 * @throws StressException if any issues are encountered
	 */
	@RequestMapping(value="/{projectId}/dataLoadHistory", 
			method={RequestMethod.GET, RequestMethod.HEAD}, 
			produces = "application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<ResourceCollection<Event>> listDataLoadHistory(@PathVariable("projectId") int projectId) throws Exception {
		Locale locale = getLocale();	
		List<Event> list = new ArrayList<Event>();
		try {
			// The project lookup runs first so that an unknown id gives a 404 instead of an empty
			// history list.
			configService.getProject(projectId);
			list = dataLoadService.listProjectDataEvents(projectId);
		} catch (DataAccessException e) {
			// DataAccessException is a generic Spring Exception that has EmptyResultDataAccessException
			// as a subclass. Simply send a 404 message to the client
			log.error(e,e);
			Error error = new Error(HttpStatus.NOT_FOUND.value(), 
					0, 
					I18NResolver.getText("services.project.id.not.exist.fmt.txt", locale, projectId), null, 
					I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
			throw new RestException(error);
		}
        ResourceCollection<Event> rc = new ResourceCollection<Event>(
        		list, 0, null, (long) list.size(), null, MEDIA_TYPES, "dataLoadHistoryItems");
        return new ResponseEntity<ResourceCollection<Event>>(rc, HttpStatus.OK);
	}		
	/**
	 * Gathers Entity Hierarchy that the given Project is constrained to. 
	 * @param projectKey
	 * @return the entity hierarchy that the project is constrained to
	 * @throws Exception 
	 * 
	 */
	@RequestMapping(value="/{projectId}/entity", 
			method={RequestMethod.GET, RequestMethod.HEAD}, 
			produces = "application/json;charset=utf-8")	
	public ResponseEntity<HierarchyDetail> getProjectEntity(@PathVariable("projectId") int projectKey) throws Exception {
		List<HierarchyDetail> entityHiers = hierService.getEntityHierarchyDetail(projectKey);
        // When the project has several entity hierarchies only the first is returned; when it has
        // none the body is null with status 200.
        HierarchyDetail entityHier = entityHiers.isEmpty() ? null : entityHiers.get(0);
		return new ResponseEntity<HierarchyDetail>(entityHier, HttpStatus.OK);
	}
	/**
	 * Gathers Entity Hierarchies that the given Project is constrained to. 
	 * @param projectKey
	 * @return all Entity Hierarchies the given Project is constrained to
	 * @throws Exception 
	 * 
	 */
	@RequestMapping(value="/{projectId}/entity", 
			method={RequestMethod.GET, RequestMethod.HEAD}, 
			produces = PROJECT_ENTITIES_MEDIA_TYPE)	
	public ResponseEntity<ResourceCollection<HierarchyDetail>> listProjectEntities(@PathVariable("projectId") int projectKey) throws Exception {
		List<HierarchyDetail> entityHiers = hierService.getEntityHierarchyDetail(projectKey);
        ResourceCollection<HierarchyDetail> rc = new ResourceCollection<>(
        		entityHiers, 0, null, (long) entityHiers.size(), null, MEDIA_TYPES, "projectEntityHierarchies");
		return new ResponseEntity<ResourceCollection<HierarchyDetail>>(rc, HttpStatus.OK);
	}
    /**
     * Update the Access Controls for this Project.  
     * @param projectKey Project Key
     * @param controls Access controls
     * @return Access Controls
     * @throws Exception If the project may not be updated.
     * @throws StressException If stress exceptions. 
     */
	@RequestMapping(value="/{projectKey}/accessControls", method=RequestMethod.PUT, 
    		produces="application/json;charset=utf-8"
    		)
    @ResponseBody
	public ResponseEntity<AccessControls> updateProjectAccessControls(@PathVariable("projectKey") int projectKey, 
    		@RequestBody AccessControls controls) throws Exception{
    	// The workgroup check takes a list, so the single key is wrapped; saving happens only if
    	// that check does not throw.
    	List<Integer> projectKeys = Utils.toList(projectKey);
    	configService.validateWorkgroupRestrictionsAllowProjectUpdate(projectKeys, "services.project.not.allow.updates.workgroup.membership.txt");
    	accessControlService.saveAccessControls(ObjectType.Project,projectKey,controls);
		// The request body is echoed back rather than the stored controls being read again.
		return new ResponseEntity<AccessControls>(controls, HttpStatus.OK);
    }	
    /**
	 * Retrieve the access controls for this Project.
	 * @param projectKey Project Key
	 * @return Access controls
	 * @throws Exception 
	 */
	@RequestMapping(value="/{projectKey}/accessControls", method={RequestMethod.GET, RequestMethod.HEAD}, 
			produces="application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<AccessControls> getProjectAccessControls(@PathVariable("projectKey") int projectKey) throws Exception{
		Locale locale = getLocale();
		// getProject is reused only to raise its 404; the project and the sheets it loads are
		// thrown away.
		getProject(projectKey); //Throw 404 on no data
		try {
			AccessControls controls = accessControlService.getAccessControls(ObjectType.Project, projectKey);
			return new ResponseEntity<AccessControls>(controls, HttpStatus.OK);
		} catch (SecurityException se) {
        	// no access rights
            log.error(se, se);
            // A caller with no access rights gets a 404, the same as a missing project.
            Error err = new Error(
                    HttpStatus.NOT_FOUND.value(), 
                    0, 
                    I18NResolver.getText("services.project.id.not.exist.fmt.txt", locale, new Object[]{projectKey}), 
                    null, 
                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),  null);
            throw new RestException(err);
		} catch (EmptyResultDataAccessException e) {
			log.error(e,e);
            Error err = new Error(
                    HttpStatus.NOT_FOUND.value(), 
                    0, 
                    I18NResolver.getText("services.project.id.not.exist.fmt.txt", locale, new Object[]{projectKey}), 
                    null, 
                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),  null);
            throw new RestException(err);
		}
	}
	/**
	 * Get a collection of all sheet templates for this project
	 * @throws Exception 
	 */
	@RequestMapping(value="/{projectId}/sheetTemplates", method={RequestMethod.GET, RequestMethod.HEAD}, produces={"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
	@ResponseBody
	public ResponseEntity<ResourceCollection<SheetTemplate>> listProjectSheetTemplatess(@PathVariable("projectId") int projectId) throws Exception {
		List<SheetTemplate> list = configService.listSheetTemplates(projectId);
		// The collection reuses the project media types and the "projects" name even though it
		// holds sheet templates.
		ResourceCollection<SheetTemplate> pc = new ResourceCollection<SheetTemplate>(list, 0, null, (long)list.size(), 
				null, PROJECTS_MEDIA_TYPES, "projects");
		return new ResponseEntity<ResourceCollection<SheetTemplate>>(pc, HttpStatus.OK);
	}
	
    /**
     * Imports the dimension crossings for the given project from an uploaded file.
     * 
     * @param projectKey Project Key
     * @param file csv file
     */
	@RequestMapping(value="/{projectKey}/crossing", method=RequestMethod.POST, produces="application/json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<DimensionCrossing> importDimensionCrossings(@PathVariable("projectKey") int projectKey, 
            @RequestParam("file") MultipartFile file) throws Exception {
		// The project must exist before the file is checked, so an unknown project fails even when
		// the upload is empty.
		validateExists(configService,ObjectType.Project,projectKey);        
        if (!file.isEmpty()) {
            try {
                String fileName = file.getOriginalFilename();
                DimensionCrossing dimCrossing = configService.importDimensionCrossings(
                    projectKey, fileName,file.getInputStream());
                return new ResponseEntity<DimensionCrossing>(dimCrossing,HttpStatus.OK);
            } catch (IOException ioe) {
                log.error(ioe, ioe);
                Locale locale = getLocale();
                Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
                    I18NResolver.getText("rest.corrupt.file.post.generic.problem.txt",
                            locale),
                    null,
                    I18NResolver.getText("rest.bad.file.post.remediation.txt",
                    locale), null);
                throw new RestException(error);
            }
        } else {
        	Locale locale = getLocale();
        	Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
        			I18NResolver.getText("rest.empty.file.post.txt", locale), null,
        			I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
        	throw new RestException(error);
        }
    }
    /**
     * Removes the dimension crossings of the given project.
     * 
     * @param projectKey Project Key
     */
	@RequestMapping(value="/{projectKey}/crossing", method=RequestMethod.DELETE, produces="application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.NO_CONTENT)
    public void removeDimensionCrossings(@PathVariable("projectKey") int projectKey) throws Exception {
		// The project must exist before its crossings are removed.
		validateExists(configService,ObjectType.Project,projectKey);   
        configService.removeDimensionCrossing(projectKey);
    }
}
