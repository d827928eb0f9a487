package com.ralnoro.risk.modimp.util;

import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.rest.jdbc.JdbcUtils;
import com.ralnoro.risk.common.session.SessionUtils;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.rest.reps.ModelingSystemMipEntityBase;
import com.ralnoro.risk.modimp.rest.reps.SecurityObject;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimPermissionException;
import com.ralnoro.risk.modimp.services.SQLHelper;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcOperations;

public abstract class SecurityUtils {

	public static final String MODIMP_USER_CAPABILITY = "ManageModelImplementation";
	public static final String MODIMP_ADMIN_CAPABILITY = "AdministerModelImplementation";
	public static final String IMPORT_DATA_CAPABILITY = "ImportDataForModelImplementation";

	public static final String JSON_NAME_FIELD = "name";

	public static boolean canModify(SecurityObject securityObject) {
		// Children of a modeling system are read-only even for administrators, so this test comes
		// before the owner and admin checks.
		if (securityObject instanceof ModelingSystemMipEntityBase && ((ModelingSystemMipEntityBase) securityObject).getModelingSystem() != null) {
			return false; // don't allow updating children of systems
		}
		return isCurrentUserOwner(securityObject) || isMIPAdmin();
	}

	public static boolean isMIPAdmin() {
		return SessionUtils.hasCapability(MODIMP_ADMIN_CAPABILITY);
	}

	/**
	 *
	 * @return Returns true if the current session's capabilities have Import Data, otherwise false
	 */
	public static boolean isDataImporter() {
		return SessionUtils.hasCapability(IMPORT_DATA_CAPABILITY);
	}

	/**
	 *
	 * @param jdbcTemplate Template to execute SQL
	 * @param ids List of ids to look at
	 * @param tableName Table to check in
	 * @param keyColumn Column to filter with (eg workload id)
	 * @return List of ids from the specified ids list that are owned by another user, or an empty list for administrators
	 */
	public static List<Integer> getReadonlyIds(JdbcOperations jdbcTemplate, List<Integer> ids, String tableName, String keyColumn) {
		return getReadonlyIds(jdbcTemplate, ids, tableName, keyColumn, MODIMP_ADMIN_CAPABILITY);
	}

	public static List<Integer> getIdsWithinModelingSystem(JdbcOperations jdbcTemplate, List<Integer> ids, String tableName, String keyColumn) {
		// Returns early because an IN clause built for zero IDs would not be valid SQL.
		if (ids.isEmpty()) {
			return new ArrayList<>();
		}

		String inClause = JdbcUtils.getScalableInPlaceholdersExpr(keyColumn, ids.size());
		// The table and column names are concatenated directly into the SQL and only the IDs are
		// bound, so callers must pass fixed identifiers.
		String sql = "select " + keyColumn + " from " + tableName
				+ " where modeling_system_sk is not null and " + inClause;
		List<Integer> keys = jdbcTemplate.queryForList(sql, Integer.class, ids.toArray(new Object[0]));

		return keys;
	}

	/**
	 * Checks if the current user is owner of the given security object
	 * @param securityObject
	 * @return true if current user is owner, otherwise false
	 */
	public static boolean isCurrentUserOwner(SecurityObject securityObject) {
		RiskUser user = RiskSessionHolder.getSession().getUser();
		String userName = user.getName();
		String createdBy = securityObject.getCreatedBy();
		// A missing creator is logged and treated as not owned rather than allowed to throw, so
		// only an admin can modify such an object.
		if (createdBy == null) {
			String msg = String.format("Security object with type %s has createdBy field null", securityObject.getClass().getSimpleName());
			Logger.getLogger(SessionUtils.class).error(msg);
			return false;
		}
		boolean isCreator = createdBy.equals(userName);
		return isCreator;
	}

	/**
	 *
	 * @param jdbcTemplate Template to execute SQL
	 * @param ids List of ids to look at
	 * @param tableName Table to check in
	 * @param keyColumn Column to filter with (eg workload id)
	 * @param ignoreForCapability optional security capability. If session's user has the capability, readonly ids is assumed to be a blank list.
	 * @return List of ids from the specified ids list that are owned by another
	 */
	public static List<Integer> getReadonlyIds(JdbcOperations jdbcTemplate, List<Integer> ids, String tableName, String keyColumn,
			String ignoreForCapability) {
		// Admins with the ignore capability, and empty ID lists, skip the query and get an empty,
		// modifiable list.
		if (!ids.isEmpty() && !SessionUtils.hasCapability(ignoreForCapability)) {
			String inClause = JdbcUtils.getScalableInPlaceholdersExpr(keyColumn, ids.size());
			ArrayList<Object> paramList = new ArrayList<Object>();
			String username = RiskSessionHolder.getSession().getUser().getName();
			// The user name has to be the first bound parameter because "created_user_id <> ?"
			// comes before the IN placeholders. paramTypes follows the same order, with one
			// VARCHAR and then one INTEGER for each ID.
			paramList.add(username);
			paramList.addAll(ids);
			final int[] paramTypes = new int[paramList.size()];
			paramTypes[0] = Types.VARCHAR;
			for (int i = 1; i < paramTypes.length; i++) {
				paramTypes[i] = Types.INTEGER;
			}
			String sql = "select " + keyColumn + " from " + tableName
					+ " where created_user_id <> ? and " + inClause;
			List<Integer> idsWithoutWritePermision = jdbcTemplate.queryForList(sql, paramList.toArray(new Object[0]), paramTypes,
					Integer.class);

			return idsWithoutWritePermision;
		}
		return new ArrayList<Integer>();
	}

	/**
	 * Checks if allowed to modify objects with given id at given table under given field name
	 * @param jdbcTemplate
	 * @param ids object ids to check for
	 * @param force whether to skip the check for objects within a modeling system
	 * @param tableName table under which to search
	 * @param keyField key to filter by
	 * @param nameField name fields of returned objects
	 * @param permissionMessage message to include in case of a permission error
	 * @param title title for error details
	 * @throws MimException if not allowed to modify
	 */
	public static void checkModificationAllowedWithMS(JdbcOperations jdbcTemplate, List<Integer> ids, boolean force, String tableName,
			String keyField, String nameField, String permissionMessage, String title) {
		// The ownership check runs first, so a permission error takes priority over a
		// modeling-system error. Setting force skips only the modeling-system check.
		checkModificationAllowedNoMS(jdbcTemplate, ids, tableName, keyField, nameField, permissionMessage, title);
		if (!force) {
			checkMSNotPresent(jdbcTemplate, ids, tableName, keyField, nameField, title);

		}
	}

	private static void checkMSNotPresent(JdbcOperations jdbcTemplate, List<Integer> ids, String tableName, String keyField, String nameField,
			String title) {
		List<Integer> readonlyIds = SecurityUtils.getIdsWithinModelingSystem(jdbcTemplate, ids, tableName, keyField);
		if (readonlyIds.size() > 0) {
			// Offending IDs are turned into names, so the error details list names rather than
			// keys.
			List<String> nonWritableIds = SQLHelper.getObjectNames(jdbcTemplate, readonlyIds, tableName, keyField, nameField);
			String detailsJson = RestUtils.getErrorDetailsJson(nonWritableIds, "name", title);
			throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM,
					Messages.getString("Common.Error.CantModifyItemInModelingSystem.txt"), Arrays.asList(detailsJson));
		}
	}

	/**
	 * Checks if allowed to modify objects with given id at given table under given field name
	 * @param jdbcTemplate
	 * @param ids object ids to check for
	 * @param tableName table under which to search
	 * @param keyField key to filter by
	 * @param nameField name fields of returned objects
	 * @param permissionMessage message to include in case of a permission error
	 * @param title title for error details
	 * @throws MimException if not allowed to modify
	 */
	public static void checkModificationAllowedNoMS(JdbcOperations jdbcTemplate, List<Integer> ids, String tableName, String keyField,
			String nameField, String permissionMessage, String title) {
		List<Integer> readonlyIds = SecurityUtils.getReadonlyIds(jdbcTemplate, ids, tableName, keyField);
		if (!readonlyIds.isEmpty()) {
			List<String> nonWritableIds = SQLHelper.getObjectNames(jdbcTemplate, readonlyIds, tableName, keyField, nameField);
			String detailsJson = RestUtils.getErrorDetailsJson(nonWritableIds, "name", title);
			throw new MimPermissionException(MimErrorType.PERMISSION, permissionMessage, Arrays.asList(detailsJson));
		}
	}

	/**
	 * Checks if method can be executed, otherwise throws an exception
	 * @param jdbcTemplate
	 * @param id id of the entity to check
	 * @param tableName table attribute name
	 * @param keyField primary key field of the entity
	 * @param permissionMessage message explaining illegal permissions
	 * @throws MimPermissionException if modification of the entity is not allowed
	 * @throws MimBadRequestException if entity is in a modeling system
	 */
	public static void checkModificationAllowedWithMS(JdbcOperations jdbcTemplate, int id,
			String tableName, String keyField, String permissionMessage) {
		// Both checks always run here, with no force option; permission is checked before
		// modeling-system membership.
		checkModificationAllowedNoMS(jdbcTemplate, id, tableName, keyField, permissionMessage);
		checkModificationAllowedForMS(jdbcTemplate, id, tableName, keyField);
	}

	/**
	 * Checks if user has permission to modify this particular object
	 * @param jdbcTemplate
	 * @param id id of the object to check
	 * @param tableName table to use
	 * @param keyField key to use
	 * @param permissionMessage message to include in case of a permission error
	 * @throws MimPermissionException if modification of the entity is not allowed
	 */
	public static void checkModificationAllowedNoMS(JdbcOperations jdbcTemplate, int id, String tableName, String keyField,
			String permissionMessage) {
		List<Integer> readonlyIds = SecurityUtils.getReadonlyIds(jdbcTemplate, Arrays.asList(id), tableName, keyField);
		if (!readonlyIds.isEmpty()) {
			throw new MimPermissionException(MimErrorType.PERMISSION, permissionMessage);
		}
	}

	/**
	 * Checks whether the object is in a modeling system
	 * @param jdbcTemplate
	 * @param tableName table to use
	 * @param keyField key to use
	 * @param id id of the object to check
	 * @throws MimBadRequestException if object is in a modeling system
	 */
	private static void checkModificationAllowedForMS(JdbcOperations jdbcTemplate, int id, String tableName, String keyField) {
		List<Integer> readonlyIds = SecurityUtils.getIdsWithinModelingSystem(jdbcTemplate, Arrays.asList(id), tableName, keyField);
		if (readonlyIds.size() > 0) {
		throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM,
				Messages.getString("Common.Error.CantModifyItemInModelingSystem.txt"));
		}
	}
}
