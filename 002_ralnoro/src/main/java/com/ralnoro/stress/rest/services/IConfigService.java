/*
 * Declares the configuration operations for projects, their locks and iterations, sheet
 * categories, sheet templates, time periods and dimension crossings, along with checks for
 * existence, column length and update rules. Objects are fetched by int key or by name, and
 * several lookups match names case-insensitively. Projects and sheet templates have batch deletes
 * that take a list of keys. All the validate methods return void, so a normal return tells the
 * caller nothing beyond that no exception was thrown.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.DimensionCrossing;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.ProjectIteration;
import com.ralnoro.stress.config.bean.ProjectLockRequest;
import com.ralnoro.stress.config.bean.SheetCategory;
import com.ralnoro.stress.config.bean.SheetTemplate;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.bean.ObjectType;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface IConfigService {

    List<Project> listProjects();

    Project getProject(int key);

    Project getProject(String projectName);

    Project createProject(Project project);

    /**
     * updateProject declares Exception, while createProject and saveProject declare none.
     */
    Project updateProject(Project project) throws Exception;

    Project saveProject(Project project);

    void deleteProject(int key) throws Exception;

    void deleteProjects(List<Integer> keys) throws Exception;

    /**
     * Takes varargs Object params after the user id and returns a single String.
     */
    String getLockedProjects(String lockUserId, Object... params);

    void updateProjectLock(int projectKey, ProjectLockRequest lockRequest);

    List<Project> loadProjects(String userName, boolean includeProjectDetails);

    /**
     * StressException is unchecked, since EventService.addEvent throws it without declaring it, so
     * this clause and the one on validateWorkgroupRestrictionsAllowSheetTemplateUpdate do not
     * force callers to handle it.
     */
    void validateWorkgroupRestrictionsAllowProjectUpdate(List<Integer> projectKeys, String workgroup) throws StressException;

    DimensionCrossing importDimensionCrossings(int projectKey, String name, InputStream inputStream) throws IOException;

    void removeDimensionCrossing(int crossingKey);

    ProjectIteration getCurrentProjectIteration(int projectKey);

    ProjectIteration createNextProjectIteration(int key, String comment);

    /**
     * iterationNum is a boxed Integer, so callers may pass null.
     */
    ProjectIteration getProjectIteration(int projectKey, Integer iterationNum);

    List<SheetCategory> listSheetCategories();

    List<SheetCategory> listSheetCategories(int projectKey);

    SheetCategory getSheetCategory(int key);

    SheetCategory getSheetCategoryByNameCaseInsensitive(String name);

    SheetCategory createSheetCategory(SheetCategory category);

    /**
     * Returns a primitive int, so unlike getSheetCategoryByNameCaseInsensitive it cannot report a
     * miss as null.
     */
    int getSheetCategoryKeyByNameCaseInsensitive(String category);

    void updateSheetCategory(SheetCategory category);

    void deleteSheetCategory(int key);

    List<SheetTemplate> listSheetTemplates(boolean all);

    List<SheetTemplate> listSheetTemplates(int projectKey);

    SheetTemplate getSheetTemplate(int key);

    SheetTemplate getSheetTemplateByNameCaseInsensitive(String name);

    SheetTemplate getSheetTemplate(String sheetTemplate, String sheetCategoryName);

    SheetTemplate createSheetTemplate(SheetTemplate sheetTemplate);

    void updateSheetTemplate(SheetTemplate sheetTemplate);

    void deleteSheetTemplates(List<Integer> keys);

    void deleteSheetTemplatesNoCheck(List<Integer> keys);

    void validateWorkgroupRestrictionsAllowSheetTemplateUpdate(List<Integer> keysToDelete, String user) throws StressException;

    void createSheet(Project project, SheetTemplate template, String sheetNameOverride, boolean includeMembers);

    /**
     * Returns a List even though it takes a single TimePeriod.
     */
    List<TimePeriod> getOrCreateTimePeriod(TimePeriod timePeriod);

    TimePeriod getTimePeriodById(String periodId);

    /**
     * The declared type is Map, not SortedMap, so the signature alone does not fix the iteration
     * order.
     */
    Map<String,TimePeriod> getOrderedTimePeriodsAtSameLevel(String periodId);

    String getPeriodType(int periodKey);

    /**
     * The three overloads address the object by key, by a list of keys, or by a name under a
     * parent name.
     */
    void validateExists(ObjectType objectType, int objectKey);

    void validateExists(ObjectType objectType, List<Integer> objectKeys);

    void validateExists(ObjectType objectType, String objectName, String parentName);

    void validateColumnLength(String value, String tableColumn, String fieldName);

    /**
     * The maximum string size of the table's column.
     */
    int getMaxLengthForColumn(String table, String column);

    void validateIterationNumExists(int projectKey, int iterationNum);

    void validateProjectUpdate(List<Integer> projectKeys, Project oldProject, Project newProject, String user, String errorMessage);

}
