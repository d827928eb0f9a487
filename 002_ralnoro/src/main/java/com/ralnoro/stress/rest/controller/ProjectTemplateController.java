/*
 * Serves REST endpoints under /projectTemplates that create, list, update and delete project
 * templates, passing each request to the project template service. Updates first check that the
 * template exists through the config service with the inherited validateExists, then put the path
 * id onto the request body. Single deletes reuse the bulk delete handler. Listing wraps the
 * service's result with the inherited rcol and ok helpers.
 */
package com.ralnoro.stress.rest.controller;

import com.ralnoro.stress.config.bean.ProjectTemplate;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.services.IConfigService;
import com.ralnoro.stress.rest.services.IProjectTemplateService;
import com.ralnoro.stress.rest.util.StressResourceCollection;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping(value="/projectTemplates")
public class ProjectTemplateController extends BaseController 
{
	
	private IProjectTemplateService projectTemplateService;
	private IConfigService configService;
	
	public ProjectTemplateController()
	{
	}
	
	/**
	 * Spring injects both services here; the no-argument constructor leaves both fields unset.
	 */
	@Autowired
	public ProjectTemplateController(IProjectTemplateService ptService, IConfigService configService)
	{
		projectTemplateService = ptService;	
		this.configService = configService;
	}
	
    @RequestMapping(method = RequestMethod.POST, produces="application/json;charset=utf-8")
    public @ResponseBody ProjectTemplate createProjectTemplate(@RequestBody ProjectTemplate pt)
            throws Exception
    {
        return projectTemplateService.createProjectTemplate(pt);
    }	
	
	public static final String PROJECT_TEMPLATE_MEDIA_TYPE = "application/vnd.sas.stress.rest.project_template";
	
	/**
	 * Computed once when the class loads from the vendor type with a +json suffix plus plain JSON,
	 * and used only by the listing handler.
	 */
	public static final String PROJECT_TEMPLATE_MEDIA_TYPES = 
			StressResourceCollection.accepts(
		           PROJECT_TEMPLATE_MEDIA_TYPE + "+json", "application/json;charset=utf-8");
	
    @RequestMapping(method = { RequestMethod.GET, RequestMethod.HEAD }, 
            produces = { "application/json;charset=utf-8", "application/vnd.sas.collection+json" })
    public @ResponseBody ResponseEntity<StressResourceCollection<ProjectTemplate>> listProjectTemplatess()
            throws Exception
    {

        List<ProjectTemplate> list = projectTemplateService.listProjectTemplates();
        // The name "projectTemplates" and the media types go to rcol along with the list, and ok
        // wraps that collection in the response entity.
        return ok(rcol(list, PROJECT_TEMPLATE_MEDIA_TYPES, "projectTemplates"));
                
    }	
	
    @RequestMapping(value="/{id}", method = RequestMethod.PUT, produces="application/json;charset=utf-8")
    public @ResponseBody ProjectTemplate updateProject(@PathVariable("id") int id, @RequestBody ProjectTemplate pt)
            throws Exception
    {
        // The existence check runs before the id is set and before the service is called.
        validateExists(configService, ObjectType.ProjectTemplate, id);
        // The path id overrides any id in the body, so PUT /projectTemplates/7 with a body id of 3
        // updates template 7.
        pt.setId(id);
        return projectTemplateService.updateProjectTemplate(pt);
    }

    @RequestMapping(value="/{id}", method = RequestMethod.DELETE, produces="application/json;charset=utf-8")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public @ResponseBody void deleteProjectTemplate(@PathVariable("id") int id)
    {
    	// Wrapping the id in a list, so 5 becomes [5], sends single and bulk deletes down the same
    	// path.
    	deleteProjectTemplates(Arrays.asList(id));
    }
    
    @RequestMapping(method = RequestMethod.DELETE, produces="application/json;charset=utf-8", consumes="application/json;charset=utf-8")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public @ResponseBody void deleteProjectTemplates(@RequestBody List<Integer> ids)
    {
        // A null or empty list returns without calling the service, and the response is still 204
        // No Content.
        if (ids == null || ids.size() == 0) return;
            projectTemplateService.deleteProjectTemplates(ids);
    }
    	
}
