/*
 * Static helpers that read the current user and locale from the session held by RiskSessionHolder.
 * Ownership and capability checks compare against the user's name and granted actions, and
 * getReadonlyIds combines both to find rows the user may not modify.
 */
package com.ralnoro.risk.modimp.common;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.rest.reps.SecurityObject;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.util.Messages;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

public class SessionUtils {
    /**
     * Falls back to the JVM default locale and logs a warning when no session is bound, so message
     * lookup still works outside a request.
     */
    public static Locale getSessionLocale() {
        RiskSession session = RiskSessionHolder.getSession();

        Locale locale;
        if (null == session) {
            Logger.getLogger(Messages.class).warn("No session found, using mid-tier locale for message localization");
            locale = Locale.getDefault();
        } else {
            locale = session.getLocale();
        }

        return locale;
    }

    /**
     * Ownership is an exact, case-sensitive match between the object's createdBy value and the
     * current user's name.
     */
    public static boolean isCurrentUserOwner(SecurityObject securityObject) {
        RiskUser user = RiskSessionHolder.getSession().getUser();
        String userName = user.getName();
        String createdBy = securityObject.getCreatedBy();
        // A missing creator is logged as an error and treated as not owned rather than compared.
        if (createdBy == null) {
            String msg = String.format("Security object with type %s has createdBy field null",
                    securityObject.getClass().getSimpleName());
            Logger.getLogger(SessionUtils.class).error(msg);
            return false;
        }
        boolean isCreator = createdBy.equals(userName);
        return isCreator;
    }

    public static boolean hasCapability(String capability) {
        RiskUser user = RiskSessionHolder.getSession().getUser();
        Collection<String> grantedActions = user.getGrantedActions();
        return grantedActions.contains(capability);
    }

    public static List<Integer> getReadonlyIds(JdbcTemplate jdbcTemplate, List<Integer> ids, String tableName,
            String keyColumn, String adminCapability) {
        // Administrators get an empty list, meaning nothing is read-only; an empty id list also
        // skips the query, which would otherwise produce an empty IN clause.
        if (ids.isEmpty() || hasCapability(adminCapability)) {
            return new ArrayList<Integer>();
        }
        String inPlaceholdersExpr = SQLHelper.getInPlaceholdersExpr(ids.size());
        ArrayList<Object> paramList = new ArrayList<>();
        String username = RiskSessionHolder.getSession().getUser().getName();
        paramList.add(username);
        paramList.addAll(ids);

        // Types line up with the parameters: the user name first, then one INTEGER per id, e.g.
        // ids [3, 7] give types [VARCHAR, INTEGER, INTEGER].
        int[] paramTypes = new int[paramList.size()];
        paramTypes[0] = Types.VARCHAR;
        for (int i = 1; i < paramTypes.length; i++) {
            paramTypes[i] = Types.INTEGER;
        }

        // Returns the subset of the given ids whose rows were created by someone other than the
        // current user.
        String sql = "SELECT " + keyColumn + " FROM " + tableName + " WHERE created_user_id <> ? AND " + keyColumn
                + " IN" + inPlaceholdersExpr;
        List<Integer> idsWithoutWritePermision = jdbcTemplate.queryForList(sql, paramList.toArray(new Object[0]),
                paramTypes, Integer.class);
        return idsWithoutWritePermision;
    }
}
