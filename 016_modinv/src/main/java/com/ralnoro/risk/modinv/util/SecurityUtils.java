package com.ralnoro.risk.modinv.util;

import com.ralnoro.risk.modinv.common.SessionUtils;
import com.ralnoro.risk.modinv.rest.reps.SecurityObject;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Utility class for dealing with security and related tasks.
 * 
 */
public class SecurityUtils
{
    public static final String MODEXELIB_USER_CAPABILITY = "ManageModelExecutionLibrary";

    public static final String MODEXELIB_ADMIN_CAPABILITY = "AdministerModelExecutionLibrary";


    /**
     * Return true if the current user has the Model Execution Library
     * Administration privilege.
     */
    public static boolean isMELAdmin()
    {
        return SessionUtils.hasCapability(MODEXELIB_ADMIN_CAPABILITY);
    }


    /**
     * Return true if the current user is allowed to modify the entity given the
     * security object.
     */
    public static boolean canModifyInventory(SecurityObject securityObject)
    {
        boolean isCreator = SessionUtils.isCurrentUserOwner(securityObject);
        // The owner check runs first, so an owner is allowed without the admin capability being
        // checked.
        return isCreator || isMELAdmin();
    }


    /**
     * Checks the given ids against the given table and key column and returns
     * the ids that cannot be edited by the current user.
     */
    public static List<Integer> getReadonlyIds(JdbcTemplate jdbcTemplate, List<Integer> ids, String tableName, String keyColumn)
    {
        // The admin capability is passed down, so the check in SessionUtils can take it into
        // account when finding ids the user may not edit.
        return SessionUtils.getReadonlyIds(jdbcTemplate, ids, tableName, keyColumn, MODEXELIB_ADMIN_CAPABILITY);
    }
}
