/*
 * Answers permission questions for the current user. It checks whether an entity may be changed,
 * whether the user holds the admin or data-import capability, and which IDs are read-only or
 * belong to a modeling system. Capability checks and the read-only lookup go through SessionUtils,
 * while the modeling-system lookup queries the given table directly.
 */
package com.ralnoro.risk.modimp.util;

import com.ralnoro.risk.modimp.common.SessionUtils;
import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;
import com.ralnoro.risk.modimp.rest.reps.SecurityObject;
import com.ralnoro.risk.modimp.services.SQLHelper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public abstract class SecurityUtils {

	public static final String MODIMP_USER_CAPABILITY = "ManageModelImplementation"; //$NON-NLS-1$
	public static final String MODIMP_ADMIN_CAPABILITY = "AdministerModelImplementation"; //$NON-NLS-1$
	public static final String IMPORT_DATA_CAPABILITY = "ImportDataForModelImplementation"; //$NON-NLS-1$

	public static boolean canModify(SecurityObject securedEntity) {
		if (securedEntity instanceof SecuredMipEntityBase) {
			// This test runs before the owner and admin checks, so an entity in a modeling system
			// is refused even to admins.
			if (((SecuredMipEntityBase) securedEntity).getModelingSystem() != null) {
				// This enforces that objects in modeling system can not be deleted or modified
				return false;
			}
		}
		// Otherwise the entity's owner or a holder of the admin capability may modify it.
		return SessionUtils.isCurrentUserOwner(securedEntity) || isMIPAdmin();
	}

	public static boolean isMIPAdmin() {
		return SessionUtils.hasCapability(MODIMP_ADMIN_CAPABILITY);
	}

	/**
	 * Returns whether the current user has the data import capability.
	 */
	public static boolean isDataImporter() {
		return SessionUtils.hasCapability(IMPORT_DATA_CAPABILITY);
	}

	public static List<Integer> getReadonlyIds(JdbcTemplate jdbcTemplate, List<Integer> ids, String tableName,
			String keyColumn) {
		return SessionUtils.getReadonlyIds(jdbcTemplate, ids, tableName, keyColumn, MODIMP_ADMIN_CAPABILITY);
	}

	public static List<Integer> getIdsWithinModelingSystem(JdbcTemplate jdbcTemplate, List<Integer> ids, String tableName,
			String keyColumn) {
		// Returns early because an empty IN () clause is not valid SQL.
		if (ids.isEmpty()) {
			return new ArrayList<Integer>();
		}
		String inPlaceholdersExpr = SQLHelper.getInPlaceholdersExpr(ids.size());

		String sql = "select " + keyColumn + " from " + tableName + " where modeling_system_sk is not null and "
				+ keyColumn + " in " + inPlaceholdersExpr;
		// Yields only ids whose row has a non-null modeling_system_sk; ids with no matching row
		// are left out.
		return jdbcTemplate.queryForList(sql, Integer.class, ids.toArray());
	}

}
