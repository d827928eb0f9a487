/*
 * Spring MVC controller for the /projects resource: creating, reading, updating, deleting and
 * locking projects, plus iterations, sheet overrides and uploads, project data loads, data-load
 * history, the entity hierarchy and access controls. Each handler hands the work to one or more
 * injected services and turns chosen service exceptions into a RestException carrying an Error
 * with an HTTP status, message id, localized message, optional detail list and remediation text.
 * Messages are localized with the Locale from BaseController's getLocale(). Apart from the seven
 * service references set by the autowired constructor, the handlers share no state.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.HierarchyDetail;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectIteration;
import com.ralnoro.stress.config.bean.ProjectLockRequest;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetCategory;
import com.ralnoro.stress.config.bean.SheetCellValueOverride;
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
@RequestMapping(value="/projects")
public class ProjectController extends BaseController {

	private static final Log log = LogFactory.getLog(ProjectController.class);
	/**
	 * Accepted media types passed into the ResourceCollection built by listProjects; MEDIA_TYPES
	 * plays the same role for the tagged-data and history collections.
	 */
	private static final String PROJECTS_MEDIA_TYPES = ResourceCollection.accepts(new String[]{
			"application/vnd.sas.stress.rest.project+json",
			"application/json;charset=utf-8"});
    private static final String MEDIA_TYPES = ResourceCollection.accepts(new String[]{"application/json;charset=utf-8"});

	/**
	 * The service references are assigned only by the autowired constructor and are never
	 * reassigned afterwards.
	 */
	private IConfigService configService;
	private ISheetService sheetService;
	private ISheetImportService sheetImportService;
	private IDataLoadService dataLoadService;
	private IServerFileService serverFileService;
	private IHierarchyService hierService;
	private IAccessControlService accessControlService;

	/**
	 * Leaves every service field null, so handlers depend on an instance built through the
	 * autowired constructor.
	 */
	public ProjectController() {}

	@Autowired
	public ProjectController(IConfigService configService, ISheetService sheetService, ISheetImportService sheetImportService, IDataLoadService dataLoadService, IServerFileService serverFileService, IHierarchyService hierService, IAccessControlService accessControlService) {
		this.configService = configService;
		this.sheetService = sheetService;
		this.sheetImportService = sheetImportService;
		this.dataLoadService = dataLoadService;
		this.serverFileService = serverFileService;
		this.hierService = hierService;
		this.accessControlService = accessControlService;
	}

	/**
	 * Creates the project, then answers 201 with a weak ETag and a Location header taken from a
	 * self link, e.g. a created key of 42 gives Location /projects/42.
	 */
	@RequestMapping(
			method=RequestMethod.POST,
			produces="application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.CREATED)
	public @ResponseBody ResponseEntity<Project> addProject(@RequestBody Project project) throws Exception {
		try {
			Project createdProject = configService.createProject(project);
			// This ETag comes from the created object's hashCode, while getProject derives its
			// ETag from the project's update time, so the two are not produced the same way.
			String etag = Utils.hashCodeToWeakETag(createdProject.hashCode());
			// Passes the current time and the ETag to Utils.addHeaders, which fills the fresh
			// HttpHeaders that then also receives the Location header.
			HttpHeaders rh = Utils.addHeaders(new HttpHeaders(), System.currentTimeMillis(), etag);
			Link l = new Link(RequestMethod.GET.toString(), "self", "/projects/"+createdProject.getProjectKey());
			rh.add("Location", l.getHref());
			return new ResponseEntity<Project>(createdProject, rh, HttpStatus.CREATED);
		}
		catch (StressValidationException ve) {
			// A validation failure becomes 403 carrying the exception's message id, localized
			// message, localized validation error list and its own remediation.
			log.error(ve,ve);
			Locale locale = getLocale();
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale), ve.getValidationErrors(locale), ve.getRemediation(locale), null);
			throw new RestException(error);
		}
	}

	@RequestMapping(
			value="/{projectKey}",
			method=RequestMethod.DELETE,
			produces="application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void deleteProject(@PathVariable("projectKey") int projectKey) throws Exception {
		// The locale is fetched before the try so that both catch blocks can build localized
		// messages.
		Locale locale = getLocale();
		try {
			// A StressException keeps the service's message id and text, while a SecurityException
			// gets message id 0 and the not-exist text, so both give the same 403 and remediation
			// formatted with the key.
			configService.deleteProject(projectKey);
		} catch (StressException ve) {
			log.error(ve,ve);
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale), null, I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, projectKey), null);
			throw new RestException(error);
		} catch (SecurityException se) {
			log.error(se,se);
			// A security failure is reported with the key-not-exist wording rather than as a
			// permission problem, so the client cannot tell a forbidden key from a missing one.
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText("services.project.delete.id.not.exist.fmt.txt", locale, projectKey), null, I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, projectKey), null);
			throw new RestException(error);
		}
	}

	@RequestMapping(
			method=RequestMethod.DELETE,
			produces="application/json;charset=utf-8",
			consumes="application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void deleteProjects(@RequestBody List<Integer> projectKeys) throws Exception {
		// An empty list returns 204 at once without calling the service.
		if (projectKeys.size() == 0) {
			return;
		}
		Locale locale = getLocale();
		try {
			// Error mapping matches deleteProject but uses the "multiple" message keys, which take
			// no key argument, so the response never says which of the keys failed.
			configService.deleteProjects(projectKeys);
		} catch (StressException ve) {
			log.error(ve,ve);
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale), null,  I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.multiple.txt", locale), null);
			throw new RestException(error);
		} catch (SecurityException se) {
			log.error(se,se);
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText("services.project.delete.id.not.exist.multiple.txt", locale), null,  I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.multiple.txt", locale), null);
			throw new RestException(error);
		}
	}

	/**
	 * Without headers or consumes conditions this mapping takes PUT bodies that fall outside the
	 * narrower saveSheetOverrides mapping below.
	 */
	@RequestMapping(
			value="/{projectKey}",
			method=RequestMethod.PUT,
			produces="application/json;charset=utf-8")
	public @ResponseBody Project updateProject(@PathVariable("projectKey") int projectKey, @RequestBody Project project) throws Exception {
		try {
			// The key from the URL overwrites any key in the body, so the path decides which
			// project is updated.
			project.setProjectKey(projectKey);
			return configService.updateProject(project);
		} catch (EmptyResultDataAccessException e) {
			Locale locale = getLocale();
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText("services.project.id.not.exist.fmt.txt", locale, new Object[]{projectKey}), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
			throw new RestException(err);
		}
	}

	@RequestMapping(
			value="/{projectKey}/nextiteration",
			method=RequestMethod.POST,
			produces="application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.CREATED)
	public @ResponseBody ResponseEntity<ProjectIteration> createNextProjectIteration(@PathVariable("projectKey") int projectKey, @RequestParam(value="taskId", required=false) String taskId) throws Exception {
		// taskId is optional and reaches the service as null when absent; the 201 reply carries no
		// Location header.
		ProjectIteration createdProjectIteration = configService.createNextProjectIteration(projectKey, taskId);
		return new ResponseEntity<ProjectIteration>(createdProjectIteration, HttpStatus.CREATED);
	}

	/**
	 * Serves both GET and HEAD, returning the project enriched with its sheet categories.
	 */
	@RequestMapping(
			value="/{projectId}",
			method={RequestMethod.GET, RequestMethod.HEAD},
			produces="application/json;charset=utf-8")
	public @ResponseBody ResponseEntity<Project> getProject(@PathVariable("projectId") int projectId) throws Exception {
		Locale locale = getLocale();
		try {
			Project project = configService.getProject(projectId);
			// Sheets are listed by the key read back from the loaded project, not by the raw path
			// value.
			List<Sheet> sheets = sheetService.listSheets(project.getProjectKey());
			addSheetCategories(project, sheets);

			// The timestamp and the ETag both come from getUpdatedTimeMillis(), so the ETag
			// changes only when the project's update time does.
			HttpHeaders repHeaders = Utils.addHeaders(new HttpHeaders(), project.getUpdatedTimeMillis(), Utils.toETag(project.getUpdatedTimeMillis()));
			return new ResponseEntity<Project>(project, repHeaders, HttpStatus.OK);
		} catch (EmptyResultDataAccessException e) {
			// A missing project becomes 404; getProjectAccessControls relies on this by calling
			// getProject as its existence check.
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText("services.project.id.not.exist.fmt.txt", locale, new Object[]{projectId}), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
			throw new RestException(err);
		}
	}

	@RequestMapping(
			value="/{projectKey}/lock",
			method=RequestMethod.PUT,
			produces="application/json;charset=utf-8")
	@ResponseBody
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void updateProjectLock(@PathVariable("projectKey") int projectKey,
			@RequestBody ProjectLockRequest lockRequest) throws Exception {

		// Both checks run before the lock is changed, so the lock update happens only after
		// validateExists and validateColumnLength return.
		validateExists(configService, ObjectType.Project, projectKey);
		// The lock reason is checked against the length of the event_desc column of event_log.
		validateColumnLength(configService, "event_log", "event_desc", lockRequest.getReason());
		configService.updateProjectLock(projectKey, lockRequest);
	}

	@RequestMapping(
			method = {RequestMethod.GET, RequestMethod.HEAD},
			produces={ "application/json;charset=utf-8", "application/vnd.sas.collection+json"})
	public @ResponseBody ResponseEntity<ResourceCollection<Project>> listProjects() throws Exception {
		// All projects come back in one collection with start 0 and a total equal to the list
		// size, so no paging is applied.
		List<Project> projs = configService.listProjects();
		ResourceCollection<Project> pc = new ResourceCollection<Project>(projs, 0L, null, (long) projs.size(), null, PROJECTS_MEDIA_TYPES, "projects");
		return new ResponseEntity<ResourceCollection<Project>>(pc, HttpStatus.OK);
	}

	/**
	 * Builds the sheet-category view in two passes: first it groups SheetReps by category key,
	 * then it walks the categories the config service lists for the project and attaches each
	 * group. For example, sheets A and B in category 1 and C in category 2, with categories 1, 2
	 * and 3, give 1:[A,B], 2:[C] and 3 with null sheets.
	 */
	protected void addSheetCategories(Project project, List<Sheet> sheets) {
		Map<Integer, List<SheetRep>> byCat = new HashMap<Integer, List<SheetRep>>();
		for (Sheet sheet : sheets) {
			// Each sheet's category is dereferenced here, so every sheet passed in must carry a
			// non-null category.
			Integer catKey = sheet.getCategory().getCategoryKey();
			List<SheetRep> sheetReps = byCat.get(catKey);
			// The list for a category is created on first sight, so sheets keep their input order
			// within each category.
			if (sheetReps == null) {
				sheetReps = new ArrayList<>();
				byCat.put(catKey, sheetReps);
			}
			SheetRep sheetRep = new SheetRep();
			sheetRep.setId(sheet.getSheetKey());
			sheetRep.setName(sheet.getSheetName());
			sheetReps.add(sheetRep);
		}

		// Output order follows the order of this category list, not the order of the sheets.
		List<SheetCategory> sheetCategories = configService.listSheetCategories(project.getKey());
		List<SheetCategoryRep> sheetCatReps = new ArrayList<>();
		for (SheetCategory sheetCategory : sheetCategories) {
			SheetCategoryRep sheetCatRep = new SheetCategoryRep();
			sheetCatRep.setId(sheetCategory.getCategoryKey());
			sheetCatRep.setName(sheetCategory.getName());
			// A category with no sheets gets null rather than an empty list, and sheets whose
			// category key is not in this list do not appear in the result.
			List<SheetRep> sheetReps = byCat.get(sheetCategory.getCategoryKey());
			sheetCatRep.setSheets(sheetReps);
			sheetCatReps.add(sheetCatRep);
		}
		// Replaces whatever sheet categories the project already held.
		project.setSheetCategories(sheetCatReps);
	}

	/**
	 * This shares PUT /{projectId} with updateProject and is told apart by consumes and the
	 * If-Match header. A PUT with a JSON list body and If-Match lands here.
	 */
	@RequestMapping(
			value = "/{projectId}",
			method = RequestMethod.PUT,
			headers = "If-Match",
			consumes = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public @ResponseBody ResponseEntity<Project> saveSheetOverrides(@PathVariable("projectId") int projectId,
			@RequestBody List<SheetCellValueOverride> cellValuesAndComments, @RequestHeader("If-Match") String lastUpdate) throws Exception {
		// Resolves the project's current iteration, then saves the cells with source
		// sheetOverride. The If-Match value is parsed with Long.valueOf, so it must be a plain
		// number, and a non-numeric header throws NumberFormatException, which is not caught here.
		Locale locale = getLocale();
		try {
			int iterationId = configService.getCurrentProjectIteration(projectId).getIterationKey();
			Project project = sheetService.saveCellValuesAndComments(projectId, iterationId, cellValuesAndComments, DataPointValue.DataPointSource.sheetOverride, Long.valueOf(lastUpdate));
			return new ResponseEntity<Project>(project, HttpStatus.OK);
		} catch (StressUpToDateException utde) {
			// A stale timestamp is logged at info level and becomes 412, with the user reported by
			// the exception as the single detail entry.
			log.info(utde.getMessage());
			List<String> user = new ArrayList<String>();
			user.add(utde.getUser());
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.PRECONDITION_FAILED.value(), 0, utde.getMessage(locale), user, utde.getRemediation(locale), null);
			throw new RestException(err);
		}
	}

	@RequestMapping(
			value = "/{projectId}/upload",
			method = RequestMethod.POST,
			produces = "application/json;charset=utf-8")
	public @ResponseBody ResponseEntity<String> uploadProjectSheets(@PathVariable("projectId") int projectId, @RequestParam("file") MultipartFile file, @RequestHeader("If-Match") String lastUpdate) throws Exception {
		// If-Match is a required header here, and it is parsed as the long timestamp the import
		// service receives.
		try {
			sheetImportService.importSheets(projectId, file.getInputStream(), Long.valueOf(lastUpdate));
			String response = "Done";
			return new ResponseEntity<String>(response, HttpStatus.OK);
		} catch (OptimisticLockingFailureException e) {
			log.info("uploadProjectSheets() failed as data in the database has been updated by another user.  " + e.getMessage());
			// The message holds the detail text and the user, separated by ';'
			List<String> messagedetails = Arrays.asList(e.getMessage().split(";"));
			List<String> user = new ArrayList<String>(1);
			user.add(messagedetails.get(1));
			// An optimistic-lock conflict becomes 409 with a fixed English remediation instead of
			// a localized one.
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.CONFLICT.value(), 0,
				messagedetails.get(0), user,
				"The data in the database has been updated by another user. Please refresh the data in the browser.", null);
			throw new RestException(err);
		} catch (StressValidationException ve) {
			// Validation failures keep their validation error list; the broader StressException
			// branch below sends none, and its remediation text is formatted with the project id.
			log.error(ve,ve);
			Locale locale = getLocale();
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale), ve.getValidationErrors(locale), I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
			throw new RestException(error);
		} catch (StressException se) {
			log.error(se);
			Locale locale = getLocale();
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), se.getMessageId(), se.getMessage(locale), null, I18NResolver.getText("rest.bad.file.post.remediation.txt", locale, projectId), null);
			throw new RestException(error);
		}
	}

	@RequestMapping(
			value="/{projectId}/taggedData",
			method=RequestMethod.GET,
			produces={"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
	public @ResponseBody ResponseEntity<ResourceCollection<TaggedProjectData>> getTaggedProjectData(@PathVariable("projectId") int projectId, @RequestParam("propertyId") Integer propertyId, @RequestParam(value="intermediateResults", required=false, defaultValue="false") String intermediateResults) throws Exception {
		// Only the string "true", in any letter case, enables intermediate results; the default
		// "false" and any other value disable them.
		boolean intermediateResultsBool = Boolean.parseBoolean(intermediateResults);
		// The project and then the property must both exist, each checked with its own message
		// key, before any data is read.
		validateExists(configService, ObjectType.Project, projectId, "services.project.properties.no.permission.fmt.txt");
		validateExists(configService, ObjectType.ProjectProperty, propertyId, "services.project.properties.not.found.fmt.txt");
		List<TaggedProjectData> projectData = dataLoadService.getTaggedProjectData(projectId, propertyId, intermediateResultsBool);
		// The collection is named "TaggedProjectData", with start 0 and a total equal to the list
		// size.
		ResourceCollection<TaggedProjectData> rc = new ResourceCollection<TaggedProjectData>(projectData, 0L, null, (long) projectData.size(), null, MEDIA_TYPES, "TaggedProjectData");
		return new ResponseEntity<ResourceCollection<TaggedProjectData>>(rc, HttpStatus.OK);
	}

	@RequestMapping(
			value="/{projectId}/projectData",
			method=RequestMethod.POST,
			produces="application/json;charset=utf-8")
	public @ResponseBody void uploadProjectData(@PathVariable("projectId") int projectId, @RequestParam("file") MultipartFile file) throws Exception {
		Locale locale = getLocale();
		// An empty upload is rejected with 403 before the project is even looked up.
		if (!file.isEmpty()) {
			try {
				// This lookup only proves existence; any DataAccessException, not just an empty
				// result, becomes 404.
				configService.getProject(projectId);
			} catch (DataAccessException e) {
				com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText("services.project.id.not.exist.fmt.txt", locale, projectId), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
				throw new RestException(error);
			}
			try {
				String fileName = file.getOriginalFilename();
				long fileSize = file.getSize();
				// Streams the upload under its client-side original name and declared size, marked
				// as a client-located file and as a dataLoad source.
				dataLoadService.handleProjectDataAsInputStream(projectId, fileName, file.getInputStream(), fileSize, DataLoadEventDetail.DataLoadFileLocationType.client, DataPointValue.DataPointSource.dataLoad);
			} catch (StressValidationException ve) {
				log.error(ve,ve);
				com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale), ve.getValidationErrors(locale), I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
				throw new RestException(error);
			} catch (IOException ioe) {
				log.error(ioe,ioe);
				com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText("rest.corrupt.file.post.generic.problem.txt", locale), null, I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
				throw new RestException(error);
			}
		} else {
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText("rest.empty.file.post.txt", locale), null, I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
			throw new RestException(error);
		}
	}

	@RequestMapping(
			value="/{projectId}/projectDataFromServer",
			method=RequestMethod.POST,
			produces="application/json;charset=utf-8")
	public @ResponseBody void uploadProjectDataFromServer(@PathVariable("projectId") int projectId, @RequestParam("fileId") String fileId) throws Exception {
		Locale locale = getLocale();
		// Looks up the file's metadata in the staging directory; its size and surrogate path are
		// used later instead of values read from the local copy.
		ServerFile serverFile = serverFileService.getFile(fileId, AppSettings.AppDir.staging);
		// A null id, an empty id and a file not found in staging all give the same 403 that names
		// the requested id.
		if (fileId == null || fileId.isEmpty() || serverFile == null) {
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText("rest.empty.server.file.post.fmt.txt", locale, fileId), null, I18NResolver.getText("rest.bad.server.file.post.remediation.txt", locale), null);
			throw new RestException(error);
		} else {
			// Declared before the try so that the finally block can close and delete whatever was
			// actually opened; both stay null if getLocalCopy fails.
			FileInputStream fis = null;
			File tempFile = null;
			try {
				configService.getProject(projectId);
			} catch (DataAccessException e) {
				com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText("services.project.id.not.exist.fmt.txt", locale, projectId), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
				throw new RestException(error);
			}
			try {
				// The data is read from a local copy of the staged file, and that copy is deleted
				// in the finally block.
				tempFile = serverFileService.getLocalCopy(fileId, AppSettings.AppDir.staging);
				fis = new FileInputStream(tempFile);
				long fileSize = serverFile.getSize();
				// Passes the typeless surrogate path as the file name and marks the load as
				// server-located.
				dataLoadService.handleProjectDataAsInputStream(projectId, serverFile.getTypelessSurrogatePath(), fis, fileSize, DataLoadEventDetail.DataLoadFileLocationType.server, DataPointValue.DataPointSource.dataLoad);
			} catch (StressValidationException ve) {
				log.error(ve,ve);
				com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale), ve.getValidationErrors(locale), I18NResolver.getText("rest.bad.server.file.post.remediation.txt", locale), null);
				throw new RestException(error);
			} catch (IOException ioe) {
				log.error(ioe,ioe);
				com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText("rest.corrupt.server.file.post.generic.problem.txt", locale), null, I18NResolver.getText("rest.bad.server.file.post.remediation.txt", locale), null);
				throw new RestException(error);
			} finally {
				// Close and delete errors are swallowed so they cannot replace the exception or
				// result of the load itself.
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {}
				}
				if (tempFile != null) {
					try {
						tempFile.delete();
					} catch (Exception e) {}
				}
			}
		}
	}

	@RequestMapping(
			value="/{projectId}/dataLoadHistory",
			method={RequestMethod.GET, RequestMethod.HEAD},
			produces="application/json;charset=utf-8")
	public @ResponseBody ResponseEntity<ResourceCollection<Event>> listDataLoadHistory(@PathVariable("projectId") int projectId) throws Exception {
		Locale locale = getLocale();
		List<Event> list = new ArrayList<Event>();
		// The project lookup runs first so that a missing project yields 404 before any events are
		// read.
		try {
			configService.getProject(projectId);
			list = dataLoadService.listProjectDataEvents(projectId);
		} catch (DataAccessException e) {
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText("services.project.id.not.exist.fmt.txt", locale, projectId), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
			throw new RestException(error);
		} catch (StressException se) {
			log.error(se);
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.INTERNAL_SERVER_ERROR.value(), se.getMessageId(), se.getMessage(locale), null, null, null);
			throw new RestException(error);
		}
		// The collection is named "dataLoadHistoryItems" and is filled with the events loaded
		// above.
		ResourceCollection<Event> rc = new ResourceCollection<Event>(list, 0L, null, (long) list.size(), null, MEDIA_TYPES, "dataLoadHistoryItems");
		return new ResponseEntity<ResourceCollection<Event>>(rc, HttpStatus.OK);
	}

	@RequestMapping(
			value="/{projectId}/entity",
			method={RequestMethod.GET, RequestMethod.HEAD},
			produces="application/json;charset=utf-8")
	public ResponseEntity<HierarchyDetail> getEntity(@PathVariable("projectId") int projectKey) throws Exception
	{
		// Any exception from the hierarchy service propagates unmapped, since this handler has no
		// catch block.
		HierarchyDetail entityHier = hierService.getEntityHierarchyDetail(projectKey);
		return new ResponseEntity<HierarchyDetail>(entityHier, HttpStatus.OK);
	}

    @RequestMapping(
    		value="/{projectKey}/accessControls",
    		method=RequestMethod.PUT,
    		produces="application/json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<AccessControls> updateProjectAccessControls(@PathVariable("projectKey") int projectKey, @RequestBody AccessControls controls) throws Exception {
        // Any StressException from the workgroup check or from the save becomes 403 with no
        // remediation.
        try
        {
        	// Wraps the single key in a list so the multi-project workgroup check can be reused
        	// before saving.
        	List<Integer> projectKeys = Utils.toList(new Integer[]{projectKey});
    		configService.validateWorkgroupRestrictionsAllowProjectUpdate(projectKeys, "services.project.not.allow.updates.workgroup.membership.txt");
        	accessControlService.saveAccessControls(ObjectType.Project, projectKey, controls);
        } catch (StressException e ) {
        	log.error(e);
    		Locale locale = getLocale();
    		com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.FORBIDDEN.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
    		throw new RestException(error);
        }
    	// Echoes the submitted controls rather than reading the saved ones back.
    	return new ResponseEntity<AccessControls>(controls, HttpStatus.OK);
    }

    @RequestMapping(
    		value="/{projectKey}/accessControls",
    		method={RequestMethod.GET, RequestMethod.HEAD},
    		produces="application/json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<AccessControls> getProjectAccessControls(@PathVariable("projectKey") int projectKey) throws Exception {
		Locale locale = getLocale();
    	// Reuses getProject as an existence check, which already throws a 404 RestException for a
    	// missing project before the access controls are read.
    	getProject(projectKey);
    	try
    	{
    		AccessControls ac = accessControlService.getAccessControls(ObjectType.Project, projectKey);
	        return new ResponseEntity<AccessControls>(ac, HttpStatus.OK);
    	}
		catch (SecurityException se) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText("services.project.id.not.exist.fmt.txt", locale, new Object[]{projectKey}), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
			throw new RestException(err);
		}
		catch (EmptyResultDataAccessException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText("services.project.id.not.exist.fmt.txt", locale, new Object[]{projectKey}), null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
			throw new RestException(err);
		}
    }
}
