/*
 * Spring MVC controller mounted at /config that serves REST endpoints for sheet categories and
 * templates, session user properties, report templates, global data uploads, data-load history and
 * sheet template access controls. Most handlers pass the request straight to one of the injected
 * service interfaces. The deprecated project endpoints instead look up a ProjectController bean at
 * call time and return its answer. List handlers wrap the whole service result in a
 * ResourceCollection. Known service exceptions become a RestException carrying an Error whose text
 * is resolved through I18NResolver in the caller's locale, which getLocale() from BaseController
 * supplies. Other exceptions propagate unchanged.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectIteration;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.config.bean.SessionProperties;
import com.ralnoro.stress.config.bean.SheetCategory;
import com.ralnoro.stress.config.bean.SheetTemplate;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.AccessControls;
import com.ralnoro.stress.rest.services.IAccessControlService;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IDataLoadService;
import com.ralnoro.stress.rest.services.IPlanningService;
import com.ralnoro.stress.rest.services.IProcessOrchestrationService;
import com.ralnoro.stress.rest.services.IReportConfigService;
import com.ralnoro.stress.rest.services.IServerFileService;
import com.ralnoro.stress.rest.services.event.DataLoadEventDetail;
import com.ralnoro.stress.rest.services.event.Event;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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
import org.springframework.web.multipart.MultipartFile;

/**
 * The ConfigController class is used to expose REST based services for
 * retrieving and grouping configuration throughout the Stress application such
 * as sheet categories, sheet templates..
 */

@Controller
@RequestMapping(value = "/config")
public class ConfigController extends BaseController {

    /**
     * Each catch block logs the caught exception here before turning it into a RestException, so
     * the stack trace stays in the server log while the client only sees the localized Error.
     */
    private static final Log log = LogFactory.getLog(ConfigController.class);

    /**
     * Built once from ResourceCollection.accepts and passed to all four ResourceCollection
     * responses in this class, so changing the accepted type here changes every list endpoint.
     */
    private static final String MEDIA_TYPES = ResourceCollection.accepts("application/json;charset=utf-8");
    
    /**
     * Backs the sheet category and sheet template endpoints, the category existence checks and the
     * workgroup rule checked before template access controls are saved.
     */
    private IConfigService configService;
    private IReportConfigService reportConfigService;
    /**
     * Receives the global data streams from both upload endpoints and supplies the global or
     * project event lists for the data-load history.
     */
    private IDataLoadService dataLoadService;
    /**
     * Resolves file ids in the staging application directory and produces the local temporary copy
     * that uploadGlobalDataFromServer reads.
     */
    private IServerFileService serverFileService;
    /**
     * Supplies the current user's workgroups and capabilities for the session endpoint, and reads
     * and stores sheet template access controls.
     */
    private IAccessControlService accessControlService;
    /**
     * Used only by viyaLogin.
     */
    private IPlanningService planningService;
    /**
     * Used only by clearUserGroupCache.
     */
    private IProcessOrchestrationService processOrchestrationService;

    /**
     * Leaves every service field null, so the handlers below rely on the container building the
     * controller through the autowired constructor instead.
     */
    public ConfigController() {
    }
    
    /**
     * Spring supplies all seven services through this constructor, and each one is stored in the
     * matching field.
     */
    @Autowired
    public ConfigController(IConfigService configService, IReportConfigService reportConfigService, IDataLoadService dataLoadService, IServerFileService serverFileService
            , IAccessControlService accessControlService, IPlanningService planningService, IProcessOrchestrationService processOrchestrationService) {
        this.configService = configService;
        this.reportConfigService = reportConfigService;
        this.dataLoadService = dataLoadService;
        this.serverFileService = serverFileService;
        this.accessControlService = accessControlService;
        this.planningService = planningService;
        this.processOrchestrationService = processOrchestrationService;
    }
    
    @RequestMapping(value = "/viyaLogin", method = RequestMethod.GET, produces = "application/json;charset=utf-8")
    @ResponseStatus(HttpStatus.OK)
    public void viyaLogin() throws Exception {
        // The login is only forced when AppSettings reports CPS as enabled. Otherwise the call
        // does nothing and still answers 200 with no body.
        if(AppSettings.isCPSEnabled()) {
            planningService.forceLogin();
        }
    }

    // ****************************************************************************************************
    //
    // Sheet category operations
    //
    // ****************************************************************************************************

    @RequestMapping(value = "/sheets/categories", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<ResourceCollection<SheetCategory>> listSheetCategories() throws Exception {
        // The service returns the full list in one response with no paging. The numeric
        // ResourceCollection arguments are 0 and the list size, so five categories give a
        // collection counting five items.
        List<SheetCategory> list = configService.listSheetCategories();
        ResourceCollection<SheetCategory> rc = new ResourceCollection<SheetCategory>(list, 0L, null, (long) list.size(), null, MEDIA_TYPES, "sheetCategories");
        return new ResponseEntity<ResourceCollection<SheetCategory>>(rc, HttpStatus.OK);
    }

    @RequestMapping(value = "/sheets/categories/{categoryKey}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<SheetCategory> getSheetCategory(@PathVariable("categoryKey") int categoryKey) throws Exception {
        // When the key does not exist, the service's EmptyResultDataAccessException becomes a 404.
        // Its message is formatted with the requested key and the category object type, so a
        // request for key 42 names 42 in the text.
        try {
            SheetCategory cat = configService.getSheetCategory(categoryKey);
            return new ResponseEntity<SheetCategory>(cat, HttpStatus.OK);
        } catch (EmptyResultDataAccessException e) {
            Locale locale = getLocale();
            Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText("services.general.object.not.found.fmt.txt", locale, new Object[] {categoryKey, ObjectType.SheetTemplateCategory.toString()}), null,
                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
            throw new RestException(err);
        }
    }

    @RequestMapping(value = "/sheets/categories", method = RequestMethod.POST, produces = "application/json;charset=utf-8")
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<SheetCategory> addSheetCategory(@RequestBody SheetCategory category) throws Exception {
        // The created object returned by the service, not the request body, is sent back with 201,
        // so any values the service assigns are visible to the caller.
        SheetCategory createdCategory = configService.createSheetCategory(category);
        return new ResponseEntity<SheetCategory>(createdCategory, HttpStatus.CREATED);
    }

    @RequestMapping(value = "/sheets/categories/{categoryKey}", method = RequestMethod.DELETE, produces = "application/json;charset=utf-8")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteSheetCategory(@PathVariable("categoryKey") int categoryKey) throws Exception {
        // Only a SecurityException from the service is turned into a 403 with a localized message.
        // Any other failure propagates unchanged to the framework.
        try {
            configService.deleteSheetCategory(categoryKey);
        } catch (SecurityException se) {
            log.error(se, se);
            Locale locale = getLocale();
            Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
                    I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, categoryKey), null,
                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
            throw new RestException(error);
        }
    }

    @RequestMapping(value = "/sheets/categories/{categoryKey}", method = RequestMethod.PUT, produces = "application/json;charset=utf-8")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void updateSheetCategory(@PathVariable("categoryKey") int categoryKey, @RequestBody SheetCategory category) throws Exception {
        // The key from the URL overwrites whatever key the body carries, so the path always
        // decides which category is updated.
        category.setCategoryKey(categoryKey);
        configService.updateSheetCategory(category);
    }

    // ****************************************************************************************************
    //
    // Sheet template operations
    //
    // ****************************************************************************************************

    @RequestMapping(value = "/sheets/templates", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<ResourceCollection<SheetTemplate>> listSheetTemplates(@RequestParam(value = "excludePackage", required = false, defaultValue = "false") Boolean excludePackageCreated)
            throws Exception {
        // The excludePackage query parameter defaults to false when absent and is passed through
        // to the service unchanged.
        List<SheetTemplate> list = this.configService.listSheetTemplates(excludePackageCreated);
        ResourceCollection<SheetTemplate> rc = new ResourceCollection<SheetTemplate>(list, 0L, null, (long) list.size(), null, MEDIA_TYPES, "sheetTemplates");
        return new ResponseEntity<ResourceCollection<SheetTemplate>>(rc, HttpStatus.OK);
    }

    @RequestMapping(value = "/sheets/templates/{id}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<SheetTemplate> getSheetTemplate(@PathVariable("id") int id) throws Exception {
        // Also called by getSheetTemplateAccessControls purely for its 404 behaviour when the id
        // does not exist.
        try {
            SheetTemplate template = configService.getSheetTemplate(id);
            return new ResponseEntity<SheetTemplate>(template, HttpStatus.OK);
        } catch (EmptyResultDataAccessException e) {
            // Unlike getSheetCategory, this handler logs the missing-key exception before
            // answering 404.
            log.error(e, e);
            Locale locale = getLocale();
            Error err = new Error(HttpStatus.NOT_FOUND.value(), 0, I18NResolver.getText("services.general.object.not.found.fmt.txt", locale, new Object[] {id, ObjectType.SheetTemplate.toString()}), null,
                    I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
            throw new RestException(err);
        }
    }

    @RequestMapping(value = "/sheets/templates", method = RequestMethod.POST, produces = "application/json;charset=utf-8")
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<SheetTemplate> addSheetTemplate(@RequestBody SheetTemplate template) throws Exception {
        // The template's category key is checked through BaseController.validateExists before the
        // create call, so the category reference is validated before the service stores the
        // template.
        validateExists(configService, ObjectType.SheetTemplateCategory, template.getCategoryKey());
        SheetTemplate createdTemplate = configService.createSheetTemplate(template);
        return new ResponseEntity<SheetTemplate>(createdTemplate, HttpStatus.CREATED);
    }

    @RequestMapping(value = "/sheets/templates/{id}", method = RequestMethod.DELETE, produces = "application/json;charset=utf-8")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteSheetTemplate(@PathVariable("id") int id) throws Exception {
        try {
            // The single id is wrapped in a one-element list so the same bulk service method
            // handles both the single and the multi-id delete endpoints.
            List<Integer> ids = new ArrayList<Integer>();
            ids.add(id);
            configService.deleteSheetTemplates(ids);
        } catch (StressException ve) {
            log.error(ve, ve);
            Locale locale = getLocale();
            // A StressException keeps its own message id and localized message in the 403. The
            // remediation text is formatted with the id being deleted.
            Error error = new Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale), null, I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, id), null);
            throw new RestException(error);
        } catch (SecurityException se) {
            log.error(se, se);
            Locale locale = getLocale();
            Error error = new Error(HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText("services.sheet.template.delete.id.not.exist.fmt.txt", locale, new Object[] {id}), null,
                    I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale), null);
            throw new RestException(error);
        }
    }

    @RequestMapping(value = "/sheets/templates", method = RequestMethod.DELETE, produces = "application/json;charset=utf-8", consumes = "application/json;charset=utf-8")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteSheetTemplates(@RequestBody List<Integer> ids) throws Exception {
        // The body is a JSON array of template ids. The error texts here are the multiple-id
        // variants, because no single id can be named.
        try {
            configService.deleteSheetTemplates(ids);
        } catch (StressException ve) {
            log.error(ve, ve);
            Locale locale = getLocale();
            Error error = new Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale), null, I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.multiple.txt", locale), null);
            throw new RestException(error);
        } catch (SecurityException se) {
            log.error(se, se);
            Locale locale = getLocale();
            Error error = new Error(HttpStatus.FORBIDDEN.value(), 0,
                    I18NResolver.getText("services.sheet.template.delete.id.not.exist.multiple.txt", locale), null,
                    I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.multiple.txt", locale), null);
            throw new RestException(error);
        }
    }

    @RequestMapping(value = "/sheets/templates/{id}", method = RequestMethod.PUT, produces = "application/json;charset=utf-8")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void updateSheetTemplate(@PathVariable("id") int id, @RequestBody SheetTemplate template) throws Exception {
        // The category is validated before the id is taken from the path, and both happen before
        // the update reaches the service. The path id overrides any id in the body.
        validateExists(configService, ObjectType.SheetTemplateCategory, template.getCategoryKey());
        template.setId(id);
        configService.updateSheetTemplate(template);
    }

    // ****************************************************************************************************
    //
    // Session operations
    //
    // ****************************************************************************************************

    @RequestMapping(value = "/session", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<SessionProperties> getSessionProperties() throws Exception {
        // The user comes from the session held by RiskSessionHolder for the current request.
        // Workgroups and capabilities are looked up separately through the access control service
        // for that same user context.
        SessionProperties properties = new SessionProperties();
        RiskSession session = RiskSessionHolder.getSession();
        RiskUser user = session.getUser();
        properties.setUserName(user.getName());
        properties.setUserDisplayName(user.getDisplayName());
        Collection<String> workgroupNames = this.accessControlService.getUserWorkgroups();
        properties.setUserWorkgroups(workgroupNames);

        List<String> capabilities = this.accessControlService.getUserCapabilities();
        properties.setUserCapabilities(capabilities);
        return new ResponseEntity<SessionProperties>(properties, HttpStatus.OK);
    }

    // ****************************************************************************************************
    //
    // ReportTempate operations
    //
    // ****************************************************************************************************

    @RequestMapping(value = "/reportTemplates", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
    @ResponseBody
    public ResponseEntity<ResourceCollection<String>> listReportTemplates() throws Exception {
        // The report template names are returned as plain strings, all in one collection, under
        // the item name "reporttemplates".
        List<String> reportTemplates = this.reportConfigService.listReportTemplates();
        ResourceCollection<String> rc = new ResourceCollection<String>(reportTemplates, 0L, null, (long) reportTemplates.size(), null, MEDIA_TYPES, "reporttemplates");
        return new ResponseEntity<ResourceCollection<String>>(rc, HttpStatus.OK);
    }

    // ****************************************************************************************************
    //
    // Project operations
    //
    // ****************************************************************************************************

    @RequestMapping(value = "/projects", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
    @Deprecated
    @ResponseBody
    public ResponseEntity<ResourceCollection<Project>> listProjects() throws Exception {
        // This deprecated endpoint, like the other /projects handlers below, fetches the
        // "projectController" bean on each call instead of holding a reference. It returns that
        // controller's response unchanged, so status codes and errors come from ProjectController.
        ProjectController projectController = (ProjectController) BeanGetter.getBean("projectController");
        return projectController.listProjects();
    }

    @RequestMapping(value = "/projects", method = RequestMethod.POST, produces = "application/json;charset=utf-8")
    @Deprecated
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<Project> addProject(@RequestBody Project project) throws Exception {
        ProjectController projectController = (ProjectController) BeanGetter.getBean("projectController");
        return projectController.addProject(project);
    }

    @RequestMapping(value = "/projects/{projectKey}", method = RequestMethod.DELETE, produces = "application/json;charset=utf-8")
    @Deprecated
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteProject(@PathVariable("projectKey") int projectKey) throws Exception {
        ProjectController projectController = (ProjectController) BeanGetter.getBean("projectController");
        projectController.deleteProject(projectKey);
    }

    @RequestMapping(value = "/projects", method = RequestMethod.DELETE, produces = "application/json;charset=utf-8", consumes = "application/json;charset=utf-8")
    @Deprecated
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void deleteProjects(@RequestBody List<Integer> projectKeys) throws Exception {
        ProjectController projectController = (ProjectController) BeanGetter.getBean("projectController");
        projectController.deleteProjects(projectKeys);
    }

    @RequestMapping(value = "/projects/{projectKey}", method = RequestMethod.PUT, produces = "application/json;charset=utf-8")
    @Deprecated
    @ResponseBody
    public Project updateProject(@PathVariable("projectKey") int projectKey, @RequestBody Project project) throws Exception {
        ProjectController projectController = (ProjectController) BeanGetter.getBean("projectController");
        return projectController.updateProject(projectKey, project);
    }

    @RequestMapping(value = "/projects/{projectKey}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
    @Deprecated
    @ResponseBody
    public ResponseEntity<Project> getProject(@PathVariable("projectKey") int projectKey) throws Exception {
    	ProjectController projectController = (ProjectController) BeanGetter.getBean("projectController");
    	return projectController.getProject(projectKey);
    }

    /**
     * The taskId query parameter is optional. When it is absent, null is forwarded to
     * ProjectController.
     */
    @RequestMapping(value = "/projects/{projectKey}/nextiteration", method = RequestMethod.POST, produces = "application/json;charset=utf-8")
    @Deprecated
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public ResponseEntity<ProjectIteration> createNextProjectIteration(@PathVariable("projectKey") int projectKey, @RequestParam(value = "taskId", required = false) String taskId)
            throws Exception {
    	ProjectController projectController = (ProjectController) BeanGetter.getBean("projectController");
    	return projectController.createNextProjectIteration(projectKey, taskId);

    }

	@RequestMapping(value = "/globalData", method = RequestMethod.POST, produces = "application/json;charset=utf-8")
	@ResponseBody
	public void uploadGlobalData(@RequestParam("file") MultipartFile file) throws Exception {

		// An empty upload is rejected with 403 and the empty-file message, and nothing reaches the
		// data load service in that case.
		if (!file.isEmpty()) {
			try {

				// The client's original file name and the multipart size are passed along with the
				// stream. The location type is client and the data point source is dataLoad.
				String fileName = file.getOriginalFilename();
				long fileSize = file.getSize();

				this.dataLoadService.handleGlobalDataAsInputStream(fileName, file.getInputStream(), fileSize,
						DataLoadEventDetail.DataLoadFileLocationType.client, DataPointValue.DataPointSource.dataLoad);

			} catch (StressValidationException ve) {
				log.error(ve, ve);
				Locale locale = getLocale();
				// Validation failures carry their per-item validation errors into the Error, so
				// the client sees every rejected entry rather than just one message.
				Error error = new Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale), ve.getValidationErrors(locale), I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
				throw new RestException(error);
			} catch (IOException ioe) {
				// An IOException, including one thrown by getInputStream, is reported as a
				// corrupt-file 403 with no message id.
				log.error(ioe, ioe);
				Locale locale = getLocale();
				Error error = new Error(HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText("rest.corrupt.file.post.generic.problem.txt", locale), null,
						I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
				throw new RestException(error);
			}
   		} else {
			Locale locale = getLocale();
			Error error = new Error(HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText("rest.empty.file.post.txt", locale), null,
					I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
			throw new RestException(error);

		}

	}

	@RequestMapping(value = "/globalDataFromServer", method = RequestMethod.POST, produces = "application/json;charset=utf-8")
	@ResponseBody
	public void uploadGlobalDataFromServer(@RequestParam("fileId") String fileId) throws Exception {

		// The lookup runs before fileId is checked. The branch then requires a non-null, non-empty
		// id and an existing staging file, and otherwise answers 403 naming the given fileId.
		ServerFile serverFile = this.serverFileService.getFile(fileId, AppSettings.AppDir.staging);
		if ((fileId != null) && !fileId.isEmpty() && (serverFile != null)) {

			File tempFile = null;
			FileInputStream fis = null;

			try {

				// A local copy of the staging file is read instead of the stored file itself. The
				// size comes from the ServerFile metadata, and the name passed on is the typeless
				// surrogate path with location type server.
				tempFile = serverFileService.getLocalCopy(fileId, AppSettings.AppDir.staging);
				fis = new FileInputStream(tempFile);

				long fileSize = serverFile.getSize();

				this.dataLoadService.handleGlobalDataAsInputStream(serverFile.getTypelessSurrogatePath(), fis, fileSize,
						DataLoadEventDetail.DataLoadFileLocationType.server, DataPointValue.DataPointSource.dataLoad);

			} catch (StressValidationException ve) {
				log.error(ve, ve);
				Locale locale = getLocale();
				Error error = new Error(HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale), ve.getValidationErrors(locale), I18NResolver.getText("rest.bad.server.file.post.remediation.txt", locale), null);
				throw new RestException(error);
			} catch (IOException ioe) {
				log.error(ioe, ioe);
				Locale locale = getLocale();
				Error error = new Error(HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText("rest.corrupt.server.file.post.generic.problem.txt", locale), null,
						I18NResolver.getText("rest.bad.server.file.post.remediation.txt", locale), null);
				throw new RestException(error);
			} finally {
				// The stream is closed before the temporary copy is deleted, which lets the delete
				// work on platforms that refuse to remove open files. Errors in either step are
				// swallowed so cleanup never replaces the result or the exception being thrown.
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
						// do nothing, this is cleanup
					}
				}
				if (tempFile != null) {
					try {
						// The boolean returned by delete is ignored, so a copy that could not be
						// removed goes unreported.
						tempFile.delete();
					} catch (Exception e) {
						// do nothing, this is cleanup
					}
				}
			}

   		} else {
			Locale locale = getLocale();
			Error error = new Error(HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText("rest.empty.server.file.post.fmt.txt", locale, fileId), null,
					I18NResolver.getText("rest.bad.server.file.post.remediation.txt", locale), null);
			throw new RestException(error);

		}

	}


	@RequestMapping(value = "/dataLoadHistory", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<ResourceCollection<Event>> listDataLoadHistory(
			@RequestParam(value = "global", required = false, defaultValue = "false") Boolean global) throws Exception {

		// The empty list is always replaced by one branch. A global value of true selects global
		// data events; false, or null, selects project data events.
		List<Event> list = new ArrayList<Event>();
		if ((global != null) && global.booleanValue()) {
			list = this.dataLoadService.listGlobalDataEvents();
		} else {
			list = this.dataLoadService.listProjectDataEvents();
		}

		ResourceCollection<Event> rc = new ResourceCollection<Event>(list, 0L, null, (long) list.size(), null, MEDIA_TYPES,
				"dataLoadHistoryItems");
		return new ResponseEntity<ResourceCollection<Event>>(rc, HttpStatus.OK);
	}


	/**
	 * Deprecated and forwarded to ProjectController like the other project endpoints.
	 */
	@RequestMapping(value = "/projects/{projectKey}/accessControls", method = RequestMethod.PUT, produces = "application/json;charset=utf-8")
	@Deprecated
	@ResponseBody
	public ResponseEntity<AccessControls> updateProjectAccessControls(@PathVariable("projectKey") int projectKey, @RequestBody AccessControls controls) throws Exception {
		ProjectController projectController = (ProjectController) BeanGetter.getBean("projectController");
		return projectController.updateProjectAccessControls(projectKey, controls);
	}

	@RequestMapping(value = "/projects/{projectKey}/accessControls", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
	@Deprecated
	@ResponseBody
	public ResponseEntity<AccessControls> getProjectAccessControls(@PathVariable("projectKey") int projectKey) throws Exception {
		ProjectController projectController = (ProjectController) BeanGetter.getBean("projectController");
		return projectController.getProjectAccessControls(projectKey);
	}

	@RequestMapping(value = "/sheets/templates/{sheetTemplateKey}/accessControls", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = "application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<AccessControls> getSheetTemplateAccessControls(@PathVariable("sheetTemplateKey") int sheetTemplateKey) throws Exception {
		// The returned template is discarded. The call only makes a missing template id fail with
		// the 404 RestException before access controls are looked up.
		getSheetTemplate(sheetTemplateKey); // we need a quick way to check
											// existence ...
		try {
			AccessControls controls = this.accessControlService.getAccessControls(ObjectType.SheetTemplate, sheetTemplateKey);
			return new ResponseEntity<AccessControls>(controls, HttpStatus.OK);
		} catch (SecurityException se) {
			log.error(se, se);
			Locale locale = getLocale();
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0,
					I18NResolver.getText("services.sheet.template.not.found.fmt.txt", locale, new Object[] { sheetTemplateKey }), null,
					I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
			throw new RestException(err);
		} catch (EmptyResultDataAccessException e) {
			log.error(e, e);
			Locale locale = getLocale();
			Error err = new Error(HttpStatus.NOT_FOUND.value(), 0,
					I18NResolver.getText("services.sheet.template.not.found.fmt.txt", locale, new Object[] { sheetTemplateKey }), null,
					I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
			throw new RestException(err);
		}

	}

	@RequestMapping(value = "/sheets/templates/{sheetTemplateKey}/accessControls", method = RequestMethod.PUT, produces = "application/json;charset=utf-8")
	@ResponseBody
	public ResponseEntity<AccessControls> updateSheetTemplateAccessControls(@PathVariable("sheetTemplateKey") int sheetTemplateKey, @RequestBody AccessControls controls) throws Exception {

		// The single key is wrapped in a list for the workgroup check, together with the message
		// key to use if the rule blocks the update. That check runs before anything is saved.
		List<Integer> stKeys = Utils.toList(Integer.valueOf(sheetTemplateKey));
		this.configService.validateWorkgroupRestrictionsAllowSheetTemplateUpdate(stKeys, "services.sheet.template.not.allow.updates.workgroup.membership.txt");

		// The submitted controls object is echoed back with 200 rather than being re-read after
		// saving.
		this.accessControlService.saveAccessControls(ObjectType.SheetTemplate, sheetTemplateKey, controls);
		return new ResponseEntity<AccessControls>(controls, HttpStatus.OK);
	}

	@RequestMapping(value = "/clearUserGroupCache", method = RequestMethod.POST, produces = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.OK)
	public void clearUserGroupCache() throws Exception {
		// Delegates to the orchestration service, which clears its cache of user group and role
		// membership. The endpoint answers 200 with no body.
		processOrchestrationService.clearUserInGroupOrRoleCache();
	}

}
