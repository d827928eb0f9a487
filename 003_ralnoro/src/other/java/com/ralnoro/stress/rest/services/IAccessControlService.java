package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.bean.AccessDirective;
import com.ralnoro.stress.process.bean.AccessPermissionValue;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.AccessControls;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Public API for access control services
 */
public interface IAccessControlService {

    /**
     * Get all roles of the user
     */
    List<String> getUserRoles();

    /**
     * Get all workgroups the user belongs to.
     */
    Collection<String> getUserWorkgroups();

    /**
     * Get all workgroup display names the user belongs to.
     */
    Collection<String> getUserWorkgroupDisplayNames();

    /**
     * Get all workgroups the user belongs to in uppercase.  Use this to
     * do case-insensitive workgroup comparisons.
     */
    Collection<String> getUserWorkgroupsUpperCase();

    /**
     * Get the capabilities that apply to the current user
     */
    List<String> getUserCapabilities();

    /**
     * @param string the capability to check
     * @return true if any one of the current user's roles has the capability passed
     */
    boolean hasCapability(String string);


    /**
     * Throws an exception if user doesn't have admin authority
     */
    void verifyAdminAuthority() throws StressException;

    /**
     * @param objectType The objectType of the object whose access controls are being saved
     * @param objectId The objectId of the object whose access controls are being saved
     * @param accessControls The access controls to save
     * @param currentAccessControls The current access controls
     */
    void saveAccessControls(ObjectType objectType, int objectId, AccessControls accessControls, AccessControls currentAccessControls);

    /**
     * @param objectType The objectType of the object whose access controls are being saved
     * @param objectId The objectId of the object whose access controls are being saved
     * @param accessControls The access controls to save
     */
    void saveAccessControls(ObjectType objectType, int objectId, AccessControls accessControls);

    /**
     * Get the Access Controls for the object passed.
     */
    AccessControls getAccessControls(ObjectType objectType, int objectId);

    /**
     * Get the Access Controls for the object passed.
     * @param workgroupNames If a null value is passed, calculate effective permissions across all
     *                       the workgroups available to the current user. If a value is passed, calculate
     *                       the effective permissions just for the workgroups in the set passed.
     */
    AccessControls getAccessControls(ObjectType objectType, int objectId, Collection<String> workgroupNames);

    /**
     * Specify which workgroups a user is allowed to use to view/update the specified object:
     * No values passed means all workgroups are available. Else only the workgroups explicitly
     * passed can be used by the user for this object.
     */
    void setWorkgroupNames(ObjectType objectType, int objectId, String... workgroupNames);

    /**
     * Get the list of workgroupNames a user has explicitly 'covered'
     * For the specified object.
     */
    Collection<String> getUserSpecifiedWorkgroupNames(ObjectType objectType, int objectId);

    /**
     * The workgroup names covered by the object and the realm
     * uppercase
     */
   Collection<String> getWorkgroupNamesUpperCase(ObjectType objectType, int objectId);

    /**
     * Get for a set of objectIds the workgroups they 'covered'
     */
    public Map<Integer,Collection<String>> getWorkgroupNames(ObjectType objectType, Set<Integer> objectIds);

    /**
     * A sub clause that can be inserted into a where clause to match on non-deleted objects that "covered"
     * by one of the current user's workgroups (or there are no workgroups specified on the object).
     * @return sub-clause without initial "and" or "where" of the form:
     * (__ID_VALUE_RT_WORKGROUPS.AUTHORIZED_GRP_NAME is null 
     *     or upper(__ID_VALUE_RT_WORKGROUPS.AUTHORIZED_GRP_NAME) in (?,?,...)) and __ID_VALUE_RT_WORKGROUPS.DELETED = 0 '
     */
    String getUserWorkgroupMembershipSubClause();

    /**
     * Get a where clause that completely takes into account visibility of an object
     * @return sub-clause without initial "and" or "where"
     */
    String getVisibilityWhereClause(String tableName, ObjectType objectType);

    /**
     * Get a where clause that completely takes into account visibility of an object,
     * @param idColumn: table-qualified id column used to join visibility info to query
     * @return sub-clause without initial "and" or "where"
     */
    String getVisibilityWhereClause(String tableName, String idColumn, ObjectType objectType);
    
    /**
     * Get a where clause that completely takes into account visibility of an object,
     * including filtering out projects for which user lacks project specific data access
     * @return sub-clause without initial "and" or "where"
     */
    String getFullVisibilityWhereClause(String tableName, ObjectType objectType);

    /**
     * Given a SQL statement not requiring permission checking,
     * modify for accessibility in the specified table
     * @param sql: SQL prior to modification
     * @param tableName: table name (without alias)
     * @param alreadyHasWhereClause: does the sql already have a where clause?
     * @return the modified query
     */
    String addProjectVisibilitySQL(String sql, String tableName, boolean alreadyHasWhereClause);

    /**
     * Given a SQL statement not requiring permission checking,
     * modify for accessibility in the specified sheet template table
     * @param sql: SQL prior to modification
     * @param tableName: table name (without alias)
     * @param alreadyHasWhereClause: does the sql already have a where clause?
     * @return the modified query
     */
    String addSheetTemplateVisibilitySQL(String sql, String tableName, boolean alreadyHasWhereClause);

    /**
     * Sub-clause restricting hierarchies to those the current user may see; returned without a
     * leading "and" or "where", like the visibility clauses above.
     */
    String getValidHiersClause();

    /**
     * The caller states whether the SQL already has a where clause, so the returned text can be
     * joined with the right keyword.
     */
    String getSheetTemplateClause(String tableName, boolean alreadyHasWhereClause);


    /**
     * Delete all RT workgroups for the object type, screen or data input
     * @param objectType: the object type
     * @param objectKey: depending on the context, this is either the name of a screen (type = ObjectType.DataInput) or
     * the id (key) of an object
     * @return the number of rows deleted
     */
    int deleteObjectWorkgroups(ObjectType objectType, String objectKey);

    /**
     * Bulk form of the delete above, keyed by integer ids instead of a screen name or key string.
     */
    int deleteObjectWorkgroups(ObjectType objectType, Collection<Integer> ids);

    /**
     * Calculate the write data point permission for each of the specified data point ids
     */
    Map<Integer,AccessPermissionValue> getWriteDataPermission(int projectId, ObjectType objectType, Collection<Integer> objectIds);

    /**
     * Get a permission resolver that can be called for multiple objectTypes and multiple objectIds
     */
    AccessControlService.PermissionResolver getPermissionResolver(int projectId);

    /**
     * Apply access directives to the object
     */
    void applyAccessDirectives(int forObjectId, AccessDirective[] directives);

    /**
     * The access controls for the specified hiers have changed. Delete the accumulation of
     * data point values that correspond to keys that the user is no longer allowed to change.
     */
    void deleteProjectSpecificDataUpdateRestrictions (List<Integer>hierKeys);
}
