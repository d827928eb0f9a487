/*
 * Declares the access-control operations: no-argument lookups of roles, workgroups and
 * capabilities, capability checks, and reading and saving AccessControls and workgroup names.
 * Every object-scoped method takes an ObjectType, and most pair it with an int key, while bulk
 * forms take a collection or set of keys. The methods named for where clauses and visibility SQL
 * return Strings. The PermissionResolver type it returns is nested in AccessControlService, so
 * callers of this interface depend on that class too.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.process.bean.AccessCapability;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.bean.AccessDirective;
import com.ralnoro.stress.process.bean.AccessPermissionValue;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.AccessControls;
import com.ralnoro.stress.util.CaseInsensitiveSet;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IAccessControlService {

    List<String> getUserRoles();

    CaseInsensitiveSet getUserWorkgroups();

    CaseInsensitiveSet getUserWorkgroupsWithoutPublic();

    List<String> getUserCapabilities();

    boolean hasCapability(String capability);

    /**
     * Throws an access denied exception unless the current user has the capability.
     */
    void assertCapability(AccessCapability capability);

    /**
     * EventService.addEvent throws StressException without a throws clause, so that exception is
     * unchecked and this declaration does not force callers to catch it.
     */
    void verifyAdminAuthority() throws StressException;

    void saveAccessControls(ObjectType objectType, int key, AccessControls controls);

    void saveAccessControls(ObjectType objectType, int key, AccessControls controls, AccessControls optOriginal);

    AccessControls getAccessControls(ObjectType objectType, int key);

    /**
     * Overload that takes a collection of workgroup names in addition to the object type and key.
     */
    AccessControls getAccessControls(ObjectType objectType, int key, Collection<String> workgroupNames);

    /**
     * Varargs, so a call may pass no workgroups, several, or an array.
     */
    void setWorkgroupNames(ObjectType objectType, int key, String... workgroups);

    Collection<String> getUserSpecifiedWorkgroupNames(ObjectType objectType, int objectKey);

    Collection<String> getWorkgroupNamesUpperCase(ObjectType objectType, int objectKey);

    /**
     * Both forms map Integer object keys to name collections; this one selects objects by a String
     * parentKey, the next by an explicit set of keys.
     */
    Map<Integer,Collection<String>> getWorkgroupNames(ObjectType objectType, String parentKey);

    Map<Integer,Collection<String>> getWorkgroupNames(ObjectType objectType, Set<Integer> objectKeys);

    String getUserWorkgroupMembershipSubClause();

    String getVisibilityWhereClause(String tableName, ObjectType objectType);

    String getVisibilityWhereClause(String tableName, String keyColumnName, ObjectType objectType);

    String getFullVisibilityWhereClause(String tableName, ObjectType objectType);

    /**
     * Java strings are immutable, so the result must be used in place of the sql argument.
     */
    String addProjectVisibilitySQL(String sql, String tablePrefix, boolean throwException);

    String addSheetTemplateVisibilitySQL(String sql, String tablePrefix, boolean throwException);

    String getValidHiersClause();

    String getSheetTemplateClause(String prefix, boolean isForSheetTemplate);

    int deleteObjectWorkgroups(ObjectType objectType, String objectName);

    int deleteObjectWorkgroups(ObjectType objectType, Collection<Integer> objectKeys);

    /**
     * The result map is keyed by Integer object key, with one AccessPermissionValue per entry.
     */
    Map<Integer, AccessPermissionValue> getWriteDataPermission(int projectKey, ObjectType objectType, Collection<Integer> objectKeys);

    AccessControlService.PermissionResolver getPermissionResolver(Project project);

    void applyAccessDirectives(int projectKey, AccessDirective[] accessDirectives);

    void deleteProjectSpecificDataUpdateRestrictions(List<Integer> keys);

	void clearGroupMembershipCache();
}
