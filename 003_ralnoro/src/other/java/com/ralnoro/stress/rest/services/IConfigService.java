/*
 * Declares the configuration contract for projects, their iterations, sheet categories, sheet
 * templates, sheets, time periods, and checks on existence and column length. Most calls take or
 * return beans by int key, while a few accept raw where or op strings. Only the two project
 * deletions and the two workgroup-restriction checks declare checked exceptions.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectIteration;
import com.ralnoro.stress.config.bean.ProjectLockRequest;
import com.ralnoro.stress.config.bean.SheetCategory;
import com.ralnoro.stress.config.bean.SheetTemplate;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.bean.ObjectType;

import java.util.List;

/**
 * Service for Stress Configuration
 */
public interface IConfigService {

    //Project
    List<Project> listProjects();
    Project getProject(int projectId);
    Project createProject(Project project);
    Project updateProject(Project project);
    /**
     * saveProject sits beside createProject and updateProject with the same shape, taking a
     * Project and returning a Project.
     */
    Project saveProject(Project project);
    void deleteProject(int projectId) throws Exception;
    void deleteProjects(List<Integer> projectIds) throws Exception;
    String getLockedProjects(String iterationName);
    void updateProjectLock(int projectId, ProjectLockRequest reqActiveFlag);
    /**
     * Takes a where string and a userOnly flag and returns full Project beans, in contrast to
     * listProjects, which takes no filter.
     */
    List<Project> loadProjects(String where, boolean userOnly);
    void validateWorkgroupRestrictionsAllowProjectUpdate(List<Integer>pIds, String where) throws StressException;

    //Project Iteration
    ProjectIteration getCurrentProjectIteration(int projectId);
    ProjectIteration createNextProjectIteration(int projId, String comment);
    /**
     * Takes the iteration number as a boxed Integer, so the type admits null, whereas
     * validateIterationNumExists takes a primitive int.
     */
    ProjectIteration getProjectIteration(int projId, Integer iterationNum);

    //Sheet Category
    List<SheetCategory> listSheetCategories();
    List<SheetCategory> listSheetCategories(int projectId);
    SheetCategory getSheetCategory(int sheetCategoryId);
    SheetCategory createSheetCategory(SheetCategory sheetCategory);
    int getSheetCategoryKeyByNameCaseInsensitive(String name);
    void updateSheetCategory(SheetCategory sheetCategory);
    void deleteSheetCategory(int sheetCategoryId);

    //Sheet Template
    List<SheetTemplate> listSheetTemplates(boolean activeOnly);
    SheetTemplate getSheetTemplate(int sheetTemplateId);
    SheetTemplate getSheetTemplateByNameCaseInsensitive(String name);
    SheetTemplate createSheetTemplate(SheetTemplate sheetTemplate);
    void updateSheetTemplate(SheetTemplate sheetTemplate);
    /**
     * deleteSheetTemplatesNoCheck has the same signature as deleteSheetTemplates, and neither
     * declares a checked exception.
     */
    void deleteSheetTemplates(final List<Integer> templateIds);
    void deleteSheetTemplatesNoCheck(final List<Integer> templateIds);
    void validateWorkgroupRestrictionsAllowSheetTemplateUpdate(List<Integer>stIds, String op) throws StressException;

    //Sheet
    void createSheet(Project project, SheetTemplate sheetTemplate, String sheetCategory, boolean addAllVals);

    //Time Period
    TimePeriod getOrCreateTimePeriod(TimePeriod period);
    /**
     * Looks up a time period by a String id, unlike most lookups here, which take int keys.
     */
    TimePeriod getTimePeriodById( String id );
    
    //Validation
    void validateExists(ObjectType objectType, int key);
    void validateExists(ObjectType objectType, List<Integer> keys);
    void validateColumnLength(String table, String type, String value);
    void validateIterationNumExists(int projectId, int iterationNum);

}
