/*
 * Builds the SQL fragment that limits a query to one work group. The caller appends the returned
 * text to its own statement, and the fragment binds the group name either positionally or by the
 * parameter name workGroupName. The constants are the session keys and property names that the
 * other work group classes use to read and store the current group and the user's groups.
 */
package com.ralnoro.risk.modimp.services.workgroup;

import com.ralnoro.risk.modimp.services.SQLHelper;

public class WorkGroupHelper {

    public static final String CURRENT_WORK_GROUP_SESSION_PROPERTY = "mipCurrentWorkGroup";

    public static final String USER_WORK_GROUPS_SESSION_PROPERTY = "mipUserWorkGroups";

    public static final String COMMON_DATA_DIR_NAME = "commonData";

    public static final String WORK_GROUP_NAME_PROPERTY_NAME = "workGroupName";

    public static String getWorkGroupConstraint(String sql, SQLHelper.SqlParameterType type) {
        return getWorkGroupConstraint(sql, type, null);
    }

    public static String getWorkGroupConstraint(String sql, SQLHelper.SqlParameterType type, String tableAlias) {
        return getWorkGroupConstraint(sql, type, tableAlias, false);
    }

    /**
     * Returns only the fragment to append, never the whole statement, and sql must not be null.
     * For example, "select * from t where" with POSITIONAL, alias "a" and allowShared set yields "
     * (a.work_group_nm=? or a.work_group_nm is null)". A statement such as "... where x=1 " with
     * NAMED and no alias yields "and work_group_nm=:workGroupName".
     */
    public static String getWorkGroupConstraint(String sql, SQLHelper.SqlParameterType type, String tableAlias, boolean allowShared) {
        StringBuilder sb = new StringBuilder();
        if (!sql.endsWith(" ")) {
            sb.append(' ');
        }

        // When the statement already ends with a bare where, no connective is needed; any other
        // ending gets joined with and.
        if (!sql.trim().toLowerCase().endsWith(" where")) {
            sb.append("and ");
        }

        if(allowShared) {
            sb.append("(");
        }

        String placeHolder = type == SQLHelper.SqlParameterType.POSITIONAL ? "?" : ":workGroupName";
        if (tableAlias != null) {
            sb.append(tableAlias).append(".");
        }
        sb.append("work_group_nm");
        sb.append("=").append(placeHolder);

        // When allowShared is set, rows with no work group also match, and the parentheses keep
        // the or from escaping the surrounding and.
        if(allowShared) {
            sb.append(" or ");
            if (tableAlias != null) {
                sb.append(tableAlias).append(".");
            }
            sb.append("work_group_nm");
            sb.append(" is null");
            sb.append(")");
        }
        return sb.toString();

    }
}
