package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.ProjectTemplate;

import java.util.List;

/**
 * Service contract for project templates. Deletion is batched, so one call may remove several
 * templates.
 */
public interface IProjectTemplateService {

    /**
     * Creates a new project template.
     *
     * @param newProjectTemplate Project template details
     * @return Created project template
     */
    ProjectTemplate createProjectTemplate(ProjectTemplate newProjectTemplate);

    /**
     * Lists the available project templates.
     *
     * @return List of project templates
     */
    List<ProjectTemplate> listProjectTemplates();

    /**
     * Saves an updated project template.
     *
     * @param updatedTemplate Project template details
     * @return The updated project template
     */
    ProjectTemplate updateProjectTemplate(ProjectTemplate updatedTemplate);

    /**
     * Deletes one or more project template(s)
     *
     * @param templateIds Project template ids
     */
    void deleteProjectTemplates(List<Integer> templateIds);

}
