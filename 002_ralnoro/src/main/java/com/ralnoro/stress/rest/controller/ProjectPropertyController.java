/*
 * Exposes REST endpoints under /projects/{projectId}/properties to create, update, fetch, list and
 * delete the properties of one project, with storage left to the property service. Each handler
 * first calls the inherited validateExists with the config service on the project id, and also on
 * the property id where a single property is addressed. The path ids are then written onto the
 * request body or passed to the service, so values from the URL win over any ids in the body.
 * Update, get and delete turn an EmptyResultDataAccessException from the service into a
 * RestException carrying a localized Error built for the Locale from getLocale.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.ResourceCollection;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.ProjectProperty;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IProjectPropertyService;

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

@Controller
@RequestMapping(value="/projects/{projectId}/properties")
public class ProjectPropertyController extends BaseController {

	/**
	 * Used only to record the data-access exception before it is turned into a REST error.
	 */
	private static final Log log = LogFactory.getLog(ProjectPropertyController.class);

	/**
	 * Both services are set only by the autowired constructor; the no-argument constructor leaves
	 * them null.
	 */
	private IProjectPropertyService projectPropertyService;
	private IConfigService configService;

	public ProjectPropertyController() {
	}

	@Autowired
	public ProjectPropertyController(IProjectPropertyService projectPropertyService, IConfigService configService) {
		super();
		this.projectPropertyService = projectPropertyService;
		this.configService = configService;
	}

    /**
     * POST to the collection path creates a property and answers 201 with the stored
     * representation.
     */
    @RequestMapping(method = RequestMethod.POST, produces = "application/json;charset=utf-8")
    public @ResponseBody ResponseEntity<ProjectProperty> createProjectProperty(
            @PathVariable(value="projectId") final int projectId,
            @RequestBody(required = true) ProjectProperty projectProperty) throws Exception {
        // Runs before any write, and reports the no-permission message key for a project that
        // fails the check.
        validateExists(configService, ObjectType.Project, projectId, "services.project.properties.no.permission.fmt.txt");

        // Overwrites any project key sent in the body, so the new property is attached to the
        // project named in the URL.
        projectProperty.setProjectKey(projectId);
        // The service's returned object replaces the request body, so the response shows what was
        // stored rather than what was sent.
        projectProperty = projectPropertyService.createProjectProperty(projectProperty);
        return new ResponseEntity<>(projectProperty, HttpStatus.CREATED);
    }

    @RequestMapping(value = "/{propertyId}", method = RequestMethod.PUT, produces = "application/json;charset=utf-8")
    public @ResponseBody ResponseEntity<ProjectProperty> updateProjectProperty(
            @PathVariable(value="projectId") final int projectId,
            @PathVariable(value="propertyId") final int propertyId,
            @RequestBody(required = true) ProjectProperty projectProperty) throws Exception {
        // The project is checked first, then the property; the property check gets only
        // propertyId, so matching the property to this project is left to the service, which
        // receives both keys.
        validateExists(configService, ObjectType.Project, projectId, "services.project.properties.no.permission.fmt.txt");
        validateExists(configService, ObjectType.ProjectProperty, propertyId, "services.project.properties.not.found.fmt.txt");

		try {
	        // Both keys come from the path, so a body that names another project or property id is
	        // redirected to the URL's values.
	        projectProperty.setProjectKey(projectId);
	        projectProperty.setId(propertyId);
			projectProperty = projectPropertyService.updateProjectProperty(projectProperty);
		} catch (EmptyResultDataAccessException e) {
			// Passes the exception both as the message and as the throwable, so the stack trace is
			// logged.
			log.error(e, e);
			Locale locale = getLocale();
			// Builds a 404 with code 0, a not-found message formatted with the property id
			// (already set to propertyId above), and a generic read remediation text.
			Error err = new Error(HttpStatus.NOT_FOUND.value(),
					0,
					I18NResolver.getText("services.project.properties.not.found.fmt.txt", locale, projectProperty.getId()),
					null,
					I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
					null);
			throw new RestException(err);
		}
        return new ResponseEntity<>(projectProperty, HttpStatus.OK);
    }

    @RequestMapping(value = "/{propertyId}", method = { RequestMethod.GET, RequestMethod.HEAD }, produces = {
			"application/json;charset=utf-8",
			"application/vnd.sas.stress.rest.project.property" })
	public @ResponseBody ResponseEntity<ProjectProperty> getProjectProperties(@PathVariable(value = "projectId") final int projectId,
			@PathVariable(value = "propertyId") final int propertyId) throws Exception {
        validateExists(configService, ObjectType.Project, projectId, "services.project.properties.no.permission.fmt.txt");
        validateExists(configService, ObjectType.ProjectProperty, propertyId, "services.project.properties.not.found.fmt.txt");

		try {
			// The service is given both keys, so a property id from another project can surface
			// here as the not-found error.
			ProjectProperty projectProperty = projectPropertyService.getProjectProperty(projectId, propertyId);

			return new ResponseEntity<>(projectProperty, HttpStatus.OK);
		} catch (EmptyResultDataAccessException e) {
			log.error(e, e);
			Locale locale = getLocale();
			Error err = new Error(HttpStatus.NOT_FOUND.value(),
					0,
					I18NResolver.getText("services.project.properties.not.found.fmt.txt", locale, propertyId),
					null,
					I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
					null);
			throw new RestException(err);
		}
	}

    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
    public @ResponseBody ResponseEntity<ResourceCollection<ProjectProperty>> listProjectProperties(
            @PathVariable(value="projectId") final int projectId,
            @RequestParam(value = "name", required = false) final String name,
            @RequestParam(value = "namespace", required = false) final String namespace) throws Exception {
        // Uses the project-id-not-exist message key here, unlike create, update and get, which
        // report the no-permission key.
        validateExists(configService, ObjectType.Project, projectId, "services.project.id.not.exist.fmt.txt");

        // name and namespace are optional filters and reach the service as null when omitted.
        List<ProjectProperty> properties = projectPropertyService.listProjectProperties(projectId, name, namespace);

        // Wraps the full list the service returned; no paging is done here, and the list size is
        // widened to long for the constructor.
        ResourceCollection<ProjectProperty> col = new ResourceCollection<>(properties, 0L, null, (long) properties.size(), null,
                "application/vnd.sas.stress.rest.project.property", "project properties");

        return new ResponseEntity<>(col, HttpStatus.OK);
    }

    @RequestMapping(value = "/{propertyId}", method = RequestMethod.DELETE, produces = "application/json;charset=utf-8")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public @ResponseBody void deleteProjectProperty(
            @PathVariable(value="projectId") final int projectId,
            @PathVariable(value="propertyId") final int propertyId) throws Exception {
        // Both checks run before the delete, and the property check uses the delete-specific
        // message key.
        validateExists(configService, ObjectType.Project, projectId, "services.project.id.not.exist.fmt.txt");
        validateExists(configService, ObjectType.ProjectProperty, propertyId, "services.project.properties.delete.id.not.exist.fmt.txt");

        try {
            projectPropertyService.deleteProjectProperty(projectId, propertyId);
        } catch (EmptyResultDataAccessException e) {
            log.error(e, e);
            Locale locale = getLocale();
            // A missing row on delete is answered with 403 rather than 404, with both the message
            // and the delete remediation text formatted with propertyId.
            Error error = new Error(HttpStatus.FORBIDDEN.value(), 0, I18NResolver.getText("services.project.properties.delete.id.not.exist.fmt.txt", locale, propertyId), null, I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale, propertyId), null);
            throw new RestException(error);
        }
    }

}
