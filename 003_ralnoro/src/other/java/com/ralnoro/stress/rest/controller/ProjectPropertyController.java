/*
 * Serves create, update, read, list and delete of a project's properties under one project id in
 * the URL. Each handler first checks the project, and the property where one is named, via
 * validateExists with configService, then calls projectPropertyService. The path ids are copied
 * onto the request body before the service sees it. When a row is missing,
 * EmptyResultDataAccessException becomes a RestException with localized message and remediation
 * text. Create, update and get pass a permission message key to the project check, while list and
 * delete pass an id-not-exist key.
 */
package com.ralnoro.stress.rest.controller;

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
@RequestMapping("/projects/{projectId}/properties")
public class ProjectPropertyController extends BaseController
{
	private static final Log log = LogFactory.getLog(ProjectPropertyController.class);

	private IProjectPropertyService projectPropertyService;
	private IConfigService configService;

	public ProjectPropertyController() {
	}

	@Autowired
	public ProjectPropertyController(IProjectPropertyService projectPropertyService, IConfigService configService) {
		this.projectPropertyService = projectPropertyService;
		this.configService = configService;
	}

	/**
	 * Create a project property resource
	 * @param projectId		Project Key
	 * @param property		Project Property to create
	 * @return The new project property
	 * @throws Exception 
	 */
	@RequestMapping(method=RequestMethod.POST, produces={"application/json;charset=utf-8"})
	@ResponseBody
	public ResponseEntity<ProjectProperty> createProjectProperty(
					@PathVariable("projectId") int projectId,
					@RequestBody ProjectProperty property) throws Exception 
	{	
		// Create gives 201 with the object the service returns, which replaces the request body,
		// after the project id from the path has been set on it.
		validateExists(configService,ObjectType.Project, projectId, "services.project.properties.no.permission.fmt.txt");
		property.setProjectKey(projectId);
		property = projectPropertyService.createProjectProperty(property);
		return new ResponseEntity<ProjectProperty>(property, HttpStatus.CREATED);
	}

	/**
	 * Update a project property resource 
	 * @param projectId		Project Key
	 * @param propertyId	Project Property Key
	 * @param property		Project Property to update
	 * @return The updated project property
	 * @throws Exception 
	 */
	@RequestMapping(value="/{propertyId}", method=RequestMethod.PUT, produces={"application/json;charset=utf-8"})
	@ResponseBody
	public ResponseEntity<ProjectProperty> updateProjectProperty(
					@PathVariable("projectId") int projectId,
					@PathVariable("propertyId") int propertyId,
					@RequestBody ProjectProperty property) throws Exception 
	{	
		validateExists(configService,ObjectType.Project, projectId, "services.project.properties.no.permission.fmt.txt");
		// The property check runs after the project check, so a bad project id is reported before
		// a bad property id.
		validateExists(configService,ObjectType.ProjectProperty, propertyId, "services.project.properties.not.found.fmt.txt");
		try {
			// The path ids overwrite the body's, so the update always targets the property and
			// project in the URL.
			property.setProjectKey(projectId);
			property.setId(propertyId);
			// The service's result replaces the request object and is returned with 200; if the
			// service throws, property still holds the request body, so getId() below yields
			// propertyId.
			property = projectPropertyService.updateProjectProperty(property);
		} catch (EmptyResultDataAccessException e) {
			Locale locale = getLocale();
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
						HttpStatus.NOT_FOUND.value(),
						0,
						I18NResolver.getText("services.project.properties.not.found.fmt.txt", locale,property.getId()),
						null,
						I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
						null);
			throw new RestException(err);
		}
		return new ResponseEntity<ProjectProperty>(property, HttpStatus.OK);
	}

	/**
	 * Get a project property resource 
	 * @param projectId		Project Key
	 * @param propertyId	Project Property Key
	 * @return The project property
	 * @throws Exception 
	 */
	@RequestMapping(value="/{propertyId}", method={RequestMethod.GET,RequestMethod.HEAD}, produces = {"application/json;charset=utf-8", "application/vnd.sas.stress.rest.project.property"})
	@ResponseBody
	public ResponseEntity<ProjectProperty> getProjectProperties(
					@PathVariable("projectId") int projectId,
					@PathVariable("propertyId") int propertyId) throws Exception 
	{	
		validateExists(configService,ObjectType.Project, projectId, "services.project.properties.no.permission.fmt.txt");
		validateExists(configService,ObjectType.ProjectProperty, propertyId, "services.project.properties.not.found.fmt.txt");
		try {
			// The lookup is by both ids, so a property that exists under another project can still
			// raise EmptyResultDataAccessException and end in the 404 below.
			ProjectProperty property= projectPropertyService.getProjectProperty(projectId,propertyId);
			return new ResponseEntity<ProjectProperty>(property, HttpStatus.OK);
		} catch (EmptyResultDataAccessException e) {
			Locale locale = getLocale();
			com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(
						HttpStatus.NOT_FOUND.value(),
						0,
						I18NResolver.getText("services.project.properties.not.found.fmt.txt", locale,propertyId),
						null,
						I18NResolver.getText("rest.remediation.generic.read.key.not.exist.txt", locale),
						null);
			throw new RestException(err);
		}
	}
	
	
	/**
	 * Get a list of project properties resources 
	 * @param projectId	   	Project Key
	 * @param name	Project Property Name
	 * @param namespace	Project Property Namespace
	 * @return List of project properties
	 * @throws Exception 
	 */
	@RequestMapping(method={RequestMethod.GET,RequestMethod.HEAD}, produces = {"application/json;charset=utf-8", "application/vnd.sas.collection+json"})
	@ResponseBody
	public ResponseEntity<ResourceCollection<ProjectProperty>> listProjectProperties(
					@PathVariable("projectId") int projectId,
					@RequestParam(value="name",required=false) String name,
					@RequestParam(value="namespace",required=false) String namespace) throws Exception 
	{
		validateExists(configService, ObjectType.Project, projectId, "services.project.id.not.exist.fmt.txt");

		List<ProjectProperty> properties = projectPropertyService.listProjectProperties(projectId,name,namespace);
		// The whole list is returned as one collection: 0 and properties.size() are passed with
		// it, together with the project property media type and the name "project properties".
		ResourceCollection<ProjectProperty> col = new ResourceCollection<ProjectProperty>(properties,
																0,
																null,
																properties.size(),
																null,
																"application/vnd.sas.stress.rest.project.property",
																"project properties");
		// Return the resulting collection
		return new ResponseEntity<ResourceCollection<ProjectProperty>>(col, HttpStatus.OK);
	}

	/**
	 * Delete a project property resource 
	 * @param projectId		Project Key
	 * @param propertyId	The Project Property Key to delete
	 * @throws Exception 
	 */
	@RequestMapping(value="/{propertyId}",method=RequestMethod.DELETE, produces={"application/json;charset=utf-8"})
	@ResponseStatus( HttpStatus.NO_CONTENT )
	@ResponseBody
	public void deleteProjectProperty(
					@PathVariable("projectId") int projectId,
					@PathVariable("propertyId") int propertyId) throws Exception 
	{
		Locale locale;

		validateExists(configService, ObjectType.Project, projectId, "services.project.id.not.exist.fmt.txt");
		// Unlike the other handlers, the property check here uses the delete-specific message key.
		validateExists(configService, ObjectType.ProjectProperty, propertyId, "services.project.properties.delete.id.not.exist.fmt.txt");

		try {
			projectPropertyService.deleteProjectProperty(projectId, propertyId);
		}
		catch ( EmptyResultDataAccessException e) {
			// The locale is only fetched on this failure path; the exception is logged before it
			// is reported.
			locale=getLocale();
			log.error(e,e);
			// Only way the property will not be found is if its been deleted some other way
			com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(
							HttpStatus.FORBIDDEN.value(),
							0,
							I18NResolver.getText("services.project.properties.delete.id.not.exist.fmt.txt", locale,propertyId),
							null,
							I18NResolver.getText("rest.remediation.generic.delete.key.not.exist.fmt.txt", locale,propertyId),
							null);
			throw new RestException(error);
		} 



	}

}
