/*
 * Declares create, list, get, update and delete for project properties; each call either takes an
 * int project id or carries a ProjectProperty bean.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.rest.reps.ProjectProperty;

import java.util.Collection;
import java.util.List;

/**
 * Service for Project Properties
 */
public interface IProjectPropertyService {

    public ProjectProperty createProjectProperty(ProjectProperty property) throws StressValidationException;
    /**
     * Takes name and value strings alongside the project id, while listProjectPropertyKeys returns
     * only integer keys as a Collection.
     */
    public List<ProjectProperty> listProjectProperties(int projectId, String name, String value);
    public Collection<Integer> listProjectPropertyKeys(int projectId);
    public ProjectProperty getProjectProperty(int projectId, int propertyId);
    public ProjectProperty updateProjectProperty(ProjectProperty property) throws StressValidationException;
    public void deleteProjectProperty(int projectId, int propertyId) throws StressException;
    
}
