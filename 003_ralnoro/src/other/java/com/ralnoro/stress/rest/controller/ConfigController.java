/*
 * Exposes a Spring MVC REST controller under /config for sheet categories, sheet templates and
 * their access controls, session properties, report templates, global data uploads and data load
 * history. Each handler calls one of five injected services and wraps the result in a
 * ResponseEntity, or in a ResourceCollection when it returns a list. Service failures are caught
 * and rethrown as RestException carrying a localized Error, mostly with status 403 or 404. The
 * deprecated /projects endpoints hold no logic: each one looks up the projectController bean on
 * every call and returns whatever that controller returns.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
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

@Controller
@RequestMapping("/config")
public class ConfigController extends BaseController {

	private static final Log log = LogFactory.getLog(ConfigController.class);

	/**
	 * Built once at class load and shared by every list handler as the accepted media types of the
	 * ResourceCollection it returns. Each list handler therefore advertises only UTF-8 JSON.
	 */
	private static final String MEDIA_TYPES = ResourceCollection.accepts(new String[] { "application/json;charset=utf-8" });

	private IConfigService configService;
	private IReportConfigService reportConfigService;
	private IDataLoadService dataLoadService;
	private IServerFileService serverFileService;
	private IAccessControlService accessControlService;

	public ConfigController() {
	}

	@Autowired
	public ConfigController(IConfigService configService, IReportConfigService reportConfigService,
			IDataLoadService dataLoadService, IServerFileService serverFileService,
			IAccessControlService accessControlService) {

		this.configService = configService;
		this.reportConfigService = reportConfigService;
		this.dataLoadService = dataLoadService;
		this.serverFileService = serverFileService;
		this.accessControlService = accessControlService;
	}


	@RequestMapping(value = "/sheets/categories", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
			"application/json;charset=utf-8" })
	public @ResponseBody ResponseEntity<ResourceCollection<SheetCategory>> listSheetCategories() throws Exception {
		// The whole list goes into one collection. The numeric arguments are 0 and the list size,
		// so an empty list gives a collection whose count is 0.
		List<SheetCategory> list = configService.listSheetCategories();
		ResourceCollection<SheetCategory> rc = new ResourceCollection<SheetCategory>(list, 0L, null, (long) list.size(),
				null, MEDIA_TYPES, "sheetCategories");
		return new ResponseEntity<ResourceCollection<SheetCategory>>(rc, HttpStatus.OK);
	}

	@RequestMapping(value = "/sheets/categories/{categoryKey}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
			"application/json;charset=utf-8" })
	public @ResponseBody ResponseEntity<SheetCategory> getSheetCategory(@PathVariable("categoryKey") int categoryKey)
			throws Exception {
		// An EmptyResultDataAccessException from the service means no row matched the key. It is
		// turned into a 404 Error with a help link, and any other exception propagates unchanged.
		try {
			SheetCategory cat = configService.getSheetCategory(categoryKey);
			return new ResponseEntity<SheetCategory>(cat, HttpStatus.OK);
		} catch (EmptyResultDataAccessException e) {
			Links links = new Links();
			links.add(new Link("GET", "help", "/static/doc/GET_404"));

			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(),
					0, String.format("No sheet category with id '%d' exists", categoryKey), null,
					"Specify a valid sheet category id", links);
			throw new RestException(err);
		}
	}

	@RequestMapping(value = "/sheets/categories", method = RequestMethod.POST, produces = {
			"application/json;charset=utf-8" })
	@ResponseStatus(HttpStatus.CREATED)
	public @ResponseBody ResponseEntity<SheetCategory> addSheetCategory(@RequestBody SheetCategory category)
			throws Exception {
		SheetCategory createdCategory = configService.createSheetCategory(category);
		return new ResponseEntity<SheetCategory>(createdCategory, HttpStatus.CREATED);
	}

	@RequestMapping(value = { "/sheets/categories/{categoryKey}" }, method = { RequestMethod.DELETE }, produces = {
			"application/json;charset=utf-8" })
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@ResponseBody
	public void deleteSheetCategory(@PathVariable("categoryKey") int categoryKey) throws Exception {
		// The locale is resolved before the try block so that both catch blocks can localize their
		// messages and remediation text.
		Locale locale = getLocale();

		try {
			configService.deleteSheetCategory(categoryKey);
		} catch (StressException ve) {
			log.error(ve, ve);
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(
					HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale), null,
					I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, categoryKey), null);
			throw new RestException(error);
		} catch (SecurityException se) {
			// access control failure
			log.error(se, se);

			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(
					HttpStatus.FORBIDDEN.value(), 0, String.format("No sheet category with id '%d' exists", categoryKey), null,
					"Specify a valid sheet category id", null);
			throw new RestException(error);
		}
	}

	@RequestMapping(value = "/sheets/categories/{categoryKey}", method = RequestMethod.PUT, produces = {
			"application/json;charset=utf-8" })
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public @ResponseBody void updateSheetCategory(@PathVariable("categoryKey") int categoryKey, @RequestBody SheetCategory category) throws Exception {
		// The key from the path overwrites any key in the body, so the URL alone decides which
		// category is updated. A body with key 3 sent to /sheets/categories/5 updates category 5.
		category.setCategoryKey(categoryKey);
		configService.updateSheetCategory(category);
	}
	
	@RequestMapping(value = "/sheets/templates", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
			"application/json;charset=utf-8" })
	public @ResponseBody ResponseEntity<ResourceCollection<SheetTemplate>> listSheetTemplates(
			@RequestParam(value = "excludePackage", required = false, defaultValue = "false") Boolean excludePackageCreated)
			throws Exception {
		// excludePackage is optional and defaults to false. Passing true asks the service to leave
		// out templates that the parameter name says were created by packages.
		List<SheetTemplate> list = configService.listSheetTemplates(excludePackageCreated);
		ResourceCollection<SheetTemplate> rc = new ResourceCollection<SheetTemplate>(list, 0L, null, (long) list.size(),
				null, MEDIA_TYPES, "sheetTemplates");
		return new ResponseEntity<ResourceCollection<SheetTemplate>>(rc, HttpStatus.OK);
	}

	@RequestMapping(value = "/sheets/templates/{id}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
			"application/json;charset=utf-8" })
	public @ResponseBody ResponseEntity<SheetTemplate> getSheetTemplate(@PathVariable("id") int id) throws Exception {
		try {
			SheetTemplate template = configService.getSheetTemplate(id);
			return new ResponseEntity<SheetTemplate>(template, HttpStatus.OK);
		} catch (EmptyResultDataAccessException e) {
			Links links = new Links();
			links.add(new Link("GET", "help", "/static/doc/GET_404"));

			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(),
					0, String.format("No sheet template with id '%d' exists", id), null,
					"Specify a valid sheet template id", links);
			throw new RestException(err);
		}
	}

	@RequestMapping(value = "/sheets/templates", method = RequestMethod.POST, produces = {
			"application/json;charset=utf-8" })
	@ResponseStatus(HttpStatus.CREATED)
	public @ResponseBody ResponseEntity<SheetTemplate> addSheetTemplate(@RequestBody SheetTemplate template)
			throws Exception {
		// The template's category key is checked before the create call, so the service is only
		// asked to create a template after this check has returned.
		validateExists(configService, ObjectType.SheetTemplateCategory, template.getCategoryKey());

		SheetTemplate createdTemplate = configService.createSheetTemplate(template);
		return new ResponseEntity<SheetTemplate>(createdTemplate, HttpStatus.CREATED);
	}

	@RequestMapping(value = { "/sheets/templates/{id}" }, method = { RequestMethod.DELETE }, produces = {
			"application/json;charset=utf-8" })
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public @ResponseBody void deleteSheetTemplate(@PathVariable("id") int id) throws Exception {
		Locale locale = getLocale();

		try {
			// A single id is wrapped in a one-element list so that the batch delete path, and its
			// error handling, is reused for one template.
			List<Integer> ids = new ArrayList<Integer>();
			ids.add(id);
			configService.deleteSheetTemplates(ids);
		} catch (StressException ve) {
			log.error(ve, ve);
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(
					HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale), null,
					I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, id), null);
			throw new RestException(error);
		} catch (SecurityException se) {
			// access control failure
			log.error(se, se);

			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(
					HttpStatus.FORBIDDEN.value(), 0, String.format("No sheet template with id '%d' exists", id), null,
					"Specify a valid sheet template id", null);
			throw new RestException(error);
		}
	}

	@RequestMapping(value = { "/sheets/templates" }, method = { RequestMethod.DELETE }, produces = {
			"application/json;charset=utf-8" }, consumes = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public @ResponseBody void deleteSheetTemplates(@RequestBody List<Integer> ids) throws Exception {
		// Ids come from a JSON array in the request body, and consumes restricts this mapping to
		// UTF-8 JSON. A DELETE on /sheets/templates without that content type does not reach this
		// handler.
		Locale locale = getLocale();

		try {
			configService.deleteSheetTemplates(ids);
		} catch (StressException ve) {
			log.error(ve, ve);
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(
					HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale), null,
					I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.multiple.txt", locale), null);
			throw new RestException(error);
		} catch (SecurityException se) {
			// access control failure
			log.error(se, se);

			// Both message and remediation come from the "multiple" resource keys because no
			// single id can be named. The message key is one from the project service, reused here
			// for templates.
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(
					HttpStatus.FORBIDDEN.value(), 0,
					I18NResolver.getText("services.project.delete.id.not.exist.multiple.txt", locale), null,
					I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.multiple.txt", locale), null);
			throw new RestException(error);
		}
	}

	@RequestMapping(value = "/sheets/templates/{id}", method = RequestMethod.PUT, produces = {
			"application/json;charset=utf-8" })
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public @ResponseBody void updateSheetTemplate(@PathVariable("id") int id, @RequestBody SheetTemplate template)
			throws Exception {
		// As on create, the category key in the body is checked first. The path id then overwrites
		// the body's id, so the URL decides which template is changed.
		validateExists(configService, ObjectType.SheetTemplateCategory, template.getCategoryKey());
		template.setId(id);
		configService.updateSheetTemplate(template);
	}

	@RequestMapping(value = "/session", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
			"application/json;charset=utf-8" })
	public @ResponseBody ResponseEntity<SessionProperties> getSessionProperties() throws Exception {
		SessionProperties properties = new SessionProperties();

		// The user's name and display name are read from the session held by RiskSessionHolder.
		// Workgroups and capabilities are read from the access control service, and all four go
		// into a new SessionProperties.
		RiskSession session = RiskSessionHolder.getSession();
		RiskUser user = session.getUser();
		properties.setUserName(user.getName());
		properties.setUserDisplayName(user.getDisplayName());

		Collection<String> workgroupNames = accessControlService.getUserWorkgroups();
		properties.setUserWorkgroups(workgroupNames);

		List<String> capabilities = accessControlService.getUserCapabilities();
		properties.setUserCapabilities(capabilities);

		return new ResponseEntity<SessionProperties>(properties, HttpStatus.OK);
	}

	@RequestMapping(value = "/reportTemplates", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
			"application/json;charset=utf-8" })
	public @ResponseBody ResponseEntity<ResourceCollection<String>> listReportTemplates() throws Exception {
		// Report templates are plain strings, and the whole list is returned as one collection
		// named reporttemplates.
		List<String> reportTemplates = reportConfigService.listReportTemplates();
		ResourceCollection<String> rc = new ResourceCollection<String>(reportTemplates, 0L, null, (long) reportTemplates.size(),
				null, MEDIA_TYPES, "reporttemplates");
		return new ResponseEntity<ResourceCollection<String>>(rc, HttpStatus.OK);
	}

	
	@RequestMapping(value = "/projects", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
			"application/json;charset=utf-8" })
	@Deprecated
	public @ResponseBody ResponseEntity<ResourceCollection<Project>> listProjects() throws Exception {
		// The delegate is looked up by bean name on each request and cast to ProjectController.
		// Status, body and errors all come from ProjectController.listProjects.
		ProjectController projectController = (ProjectController) BeanGetter.getBean("projectController");
		return projectController.listProjects();
	}

	@RequestMapping(value = "/projects", method = RequestMethod.POST, produces = { "application/json;charset=utf-8" })
	@ResponseStatus(HttpStatus.CREATED)
	@Deprecated
	public @ResponseBody ResponseEntity<Project> addProject(@RequestBody Project project) throws Exception {
		// Delegates creation to ProjectController. The @ResponseStatus here is CREATED, but the
		// returned ResponseEntity carries whatever status the delegate chose.
		ProjectController projectController = (ProjectController) BeanGetter.getBean("projectController");
		return projectController.addProject(project);
	}

	@RequestMapping(value = { "/projects/{projectKey}" }, method = { RequestMethod.DELETE }, produces = {
			"application/json;charset=utf-8" })
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@Deprecated
	public @ResponseBody void deleteProject(@PathVariable("projectKey") int projectKey) throws Exception {
		// Delegates the single-project delete to ProjectController; any exception it throws
		// propagates unchanged.
		ProjectController projectController = (ProjectController) BeanGetter.getBean("projectController");
		projectController.deleteProject(projectKey);
	}

	@RequestMapping(value = { "/projects" }, method = { RequestMethod.DELETE }, produces = {
			"application/json;charset=utf-8" }, consumes = "application/json;charset=utf-8")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	@Deprecated
	public @ResponseBody void deleteProjects(@RequestBody List<Integer> projectKeys) throws Exception {
		// The list of keys from the body is passed on as is to ProjectController.deleteProjects.
		ProjectController projectController = (ProjectController) BeanGetter.getBean("projectController");
		projectController.deleteProjects(projectKeys);
	}

	@RequestMapping(value = "/projects/{projectKey}", method = RequestMethod.PUT, produces = {
			"application/json;charset=utf-8" })
	@Deprecated
	public @ResponseBody Project updateProject(@PathVariable("projectKey") int projectKey, @RequestBody Project project)
			throws Exception {
		// Both the path key and the body are passed to ProjectController.updateProject, which
		// decides how they are combined.
		ProjectController projectController = (ProjectController) BeanGetter.getBean("projectController");
		return projectController.updateProject(projectKey, project);
	}

	@RequestMapping(value = "/projects/{projectKey}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
			"application/json;charset=utf-8" })
	@Deprecated
	public @ResponseBody ResponseEntity<Project> getProject(@PathVariable("projectKey") int projectKey) throws Exception {
		ProjectController projectController = (ProjectController) BeanGetter.getBean("projectController");
		// Delegates the lookup to ProjectController, including its not-found handling.
		return projectController.getProject(projectKey);
	}

	@RequestMapping(value = "/projects/{projectKey}/nextiteration", method = RequestMethod.POST, produces = {
			"application/json;charset=utf-8" })
	@ResponseStatus(HttpStatus.CREATED)
	@Deprecated
	public @ResponseBody ResponseEntity<ProjectIteration> createNextProjectIteration(
			@PathVariable("projectKey") int projectKey,
			@RequestParam(value = "taskId", required = false) String taskId) throws Exception {
		ProjectController projectController = (ProjectController) BeanGetter.getBean("projectController");
		// taskId is optional and may be null; it is passed on to
		// ProjectController.createNextProjectIteration together with the project key.
		return projectController.createNextProjectIteration(projectKey, taskId);
	}

	@RequestMapping(value = "/globalData", method = RequestMethod.POST, produces = {
			"application/json;charset=utf-8" })
	public @ResponseBody void uploadGlobalData(@RequestParam("file") MultipartFile file) throws Exception {
		Locale locale = getLocale();

		// An empty multipart part is rejected with a 403 and the empty-file message, before the
		// data load service sees it.
		if (!file.isEmpty()) {
			try {
				String fileName = file.getOriginalFilename();
				long fileSize = file.getSize();
				// The client's original file name and the part size are passed with the stream.
				// The location type client and the source dataLoad tell the service the file came
				// from an upload.
				dataLoadService.handleGlobalDataAsInputStream(fileName, file.getInputStream(), fileSize,
						DataLoadEventDetail.DataLoadFileLocationType.client, DataPointValue.DataPointSource.dataLoad);
			} catch (StressValidationException ve) {
				log.error(ve, ve);
				com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(
						HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale), ve.getValidationErrors(locale),
						I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
				throw new RestException(error);
			} catch (IOException ioe) {
				log.error(ioe, ioe);
				com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(
						HttpStatus.FORBIDDEN.value(), 0,
						I18NResolver.getText("rest.corrupt.file.post.generic.problem.txt", locale), null,
						I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
				throw new RestException(error);
			}
		} else {
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(
					HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText("rest.empty.file.post.txt", locale), null,
					I18NResolver.getText("rest.bad.file.post.remediation.txt", locale), null);
			throw new RestException(error);
		}
	}

	@RequestMapping(value = "/globalDataFromServer", method = RequestMethod.POST, produces = {
			"application/json;charset=utf-8" })
	public @ResponseBody void uploadGlobalDataFromServer(@RequestParam("fileId") String fileId) throws Exception {
		Locale locale = getLocale();
		// The server file is looked up in the staging directory before the id is checked. The
		// branch below needs a non-empty id and a non-null lookup result.
		ServerFile serverFile = serverFileService.getFile(fileId, AppSettings.AppDir.staging);

		if (fileId != null && !fileId.isEmpty() && serverFile != null) {
			File tempFile = null;
			FileInputStream fis = null;
			try {
				// The data is read from a local copy of the staged file. The size passed on comes
				// from the ServerFile metadata, and the name reported is its typeless surrogate
				// path rather than the copy's path.
				tempFile = serverFileService.getLocalCopy(fileId, AppSettings.AppDir.staging);
				fis = new FileInputStream(tempFile);
				long fileSize = serverFile.getSize();
				dataLoadService.handleGlobalDataAsInputStream(serverFile.getTypelessSurrogatePath(), fis, fileSize,
						DataLoadEventDetail.DataLoadFileLocationType.server, DataPointValue.DataPointSource.dataLoad);
			} catch (StressValidationException ve) {
				log.error(ve, ve);
				com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(
						HttpStatus.FORBIDDEN.value(), ve.getMessageId(), ve.getMessage(locale), ve.getValidationErrors(locale),
						I18NResolver.getText("rest.bad.server.file.post.remediation.txt", locale), null);
				throw new RestException(error);
			} catch (IOException ioe) {
				log.error(ioe, ioe);
				com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(
						HttpStatus.FORBIDDEN.value(), 0,
						I18NResolver.getText("rest.corrupt.server.file.post.generic.problem.txt", locale), null,
						I18NResolver.getText("rest.bad.server.file.post.remediation.txt", locale), null);
				throw new RestException(error);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
					}
				}

				if (tempFile != null) {
					try {
						tempFile.delete();
					} catch (Exception e) {
					}
				}
			}

		} else {
			// Reached when the id is null or empty or the staged file was not found. The message
			// is formatted with the id as given, which may be null.
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(
					HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText("rest.empty.server.file.post.fmt.txt", locale, fileId),
					null, I18NResolver.getText("rest.bad.server.file.post.remediation.txt", locale), null);
			throw new RestException(error);
		}
	}

	@RequestMapping(value = "/dataLoadHistory", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
			"application/json;charset=utf-8" })
	public @ResponseBody ResponseEntity<ResourceCollection<Event>> listDataLoadHistory(
			@RequestParam(value = "global", required = false, defaultValue = "false") Boolean global) throws Exception {

		List<Event> list = new ArrayList<Event>();
		// A null or false global flag selects project data events, so only an explicit true lists
		// global data events. Both branches replace the list created above.
		if (global != null && global) {
			list = dataLoadService.listGlobalDataEvents();
		} else {
			list = dataLoadService.listProjectDataEvents();
		}

		ResourceCollection<Event> rc = new ResourceCollection<Event>(list, 0L, null, (long) list.size(), null, MEDIA_TYPES,
				"dataLoadHistoryItems");
		return new ResponseEntity<ResourceCollection<Event>>(rc, HttpStatus.OK);
	}

	@RequestMapping(value = { "/projects/{projectKey}/accessControls" }, method = { RequestMethod.PUT }, produces = "application/json;charset=utf-8")
	@Deprecated
	public @ResponseBody ResponseEntity<AccessControls> updateProjectAccessControls(
			@PathVariable("projectKey") int projectKey, @RequestBody AccessControls controls) throws Exception {
		// Delegates the access-control update to ProjectController, which returns the response.
		ProjectController projectController = (ProjectController) BeanGetter.getBean("projectController");
		return projectController.updateProjectAccessControls(projectKey, controls);
	}

	@RequestMapping(value = "/projects/{projectKey}/accessControls", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
			"application/json;charset=utf-8" })
	@Deprecated
	public @ResponseBody ResponseEntity<AccessControls> getProjectAccessControls(
			@PathVariable("projectKey") int projectKey) throws Exception {
		// Delegates the access-control read to ProjectController, including its not-found
		// handling.
		ProjectController projectController = (ProjectController) BeanGetter.getBean("projectController");
		return projectController.getProjectAccessControls(projectKey);
	}

	@RequestMapping(value = { "/sheets/templates/{sheetTemplateKey}/accessControls" }, method = { RequestMethod.GET,
			RequestMethod.HEAD }, produces = { "application/json;charset=utf-8" })
	public @ResponseBody ResponseEntity<AccessControls> getSheetTemplateAccessControls(
			@PathVariable("sheetTemplateKey") int sheetTemplateKey) throws Exception {
		Locale locale = getLocale();
		// Called only for its check: if the template does not exist, getSheetTemplate throws a 404
		// RestException, so no access controls are read. Its return value is discarded.
		getSheetTemplate(sheetTemplateKey);

		try {
			AccessControls controls = accessControlService.getAccessControls(ObjectType.SheetTemplate, sheetTemplateKey);
			return new ResponseEntity<AccessControls>(controls, HttpStatus.OK);
		} catch (SecurityException se) {
			// access control failure
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
					HttpStatus.NOT_FOUND.value(), 0,
					I18NResolver.getText("services.sheet.template.not.found.fmt.txt", locale, new Object[] { sheetTemplateKey }),
					null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
			throw new RestException(err);
		} catch (EmptyResultDataAccessException e) {
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
					HttpStatus.NOT_FOUND.value(), 0,
					I18NResolver.getText("services.sheet.template.not.found.fmt.txt", locale, new Object[] { sheetTemplateKey }),
					null, I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale), null);
			throw new RestException(err);
		}
	}

	@RequestMapping(value = { "/sheets/templates/{sheetTemplateKey}/accessControls" }, method = { RequestMethod.PUT }, produces = {
			"application/json;charset=utf-8" })
	public @ResponseBody ResponseEntity<AccessControls> updateSheetTemplateAccessControls(
			@PathVariable("sheetTemplateKey") int sheetTemplateKey, @RequestBody AccessControls controls) throws Exception {

		try {
			// The single key is put into a list because the workgroup validation takes a list of
			// template keys. The validation runs before the save, so the save is only attempted
			// after it has returned.
			List<Integer> stKeys = Utils.toList(new Integer[] { sheetTemplateKey });
			configService.validateWorkgroupRestrictionsAllowSheetTemplateUpdate(stKeys,
					"services.sheet.template.not.allow.updates.workgroup.membership.txt");
			accessControlService.saveAccessControls(ObjectType.SheetTemplate, sheetTemplateKey, controls);
		} catch (StressException e) {
			log.error(e);
			Locale locale = getLocale();
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(
					HttpStatus.FORBIDDEN.value(), e.getMessageId(), e.getMessage(locale), null, null, null);
			throw new RestException(error);
		}

		// The response body is the request's AccessControls object, not a re-read of what the
		// service stored.
		return new ResponseEntity<AccessControls>(controls, HttpStatus.OK);
	}
}
