/*
 * Holds the work group constants shared with the service layer and a prebuilt public work group,
 * and builds a SQL fragment that filters by work group. The shorter getWorkGroupConstraint
 * overloads fill in defaults (no table alias, shared rows not allowed) and pass them to the
 * four-argument form. That form only returns the text to append; the caller concatenates it to its
 * own SQL and binds the group name.
 */
package com.ralnoro.risk.modimp.services.workgroup;

import com.ralnoro.risk.modimp.rest.reps.WorkGroupRep;
import com.ralnoro.risk.modimp.services.SQLHelper;

public class WorkGroupHelper {
	/**
	 * This property stores the explicitly selected work group in the HTTP session.
	 */
	public static final String CURRENT_WORK_GROUP_SESSION_PROPERTY = "currentWorkGroup";
	public static final String PUBLIC_WORK_GROUP_NAME = "data"; 

	public final static WorkGroupRep publicWorkGroup;
	
	public static final String COMMON_DATA_DIR_NAME = "commonData";
	public static final String WORK_GROUP_NAME_PROPERTY_NAME = "workGroupName";

	
	static {
		publicWorkGroup = new WorkGroupRep();
		publicWorkGroup.setSystemUnit(true);
		publicWorkGroup.setName(WorkGroupHelper.PUBLIC_WORK_GROUP_NAME);
		publicWorkGroup.setDisplayName("Public");
	}
    
	public static String getWorkGroupConstraint(String sql, SQLHelper.SqlParameterType paramType) {
		
		return getWorkGroupConstraint(sql, paramType, null);
	}
	
	public static String getWorkGroupConstraint(String sql, SQLHelper.SqlParameterType paramType, String tableAlias) {
		return getWorkGroupConstraint(sql, paramType, tableAlias, false);

	}
	
	/**
	 * Example: sql "select * from t where" with NAMED, alias "x" and allowShared true gives "
	 * (x.work_group_nm=:workGroupName or x.work_group_nm is null)". Sql "select * from t where a=1
	 * " with POSITIONAL, no alias and no sharing gives "and work_group_nm=?".
	 */
	public static String getWorkGroupConstraint(String sql, SQLHelper.SqlParameterType paramType, String tableAlias, boolean allowShared) {
		StringBuilder sqlBuf = new StringBuilder();
		if (!sql.endsWith(" ")) {
			sqlBuf.append(' ');
		}
		// The "and " joiner is left out only when the text ends in the WHERE keyword, so callers
		// must already have a WHERE clause, either bare or with conditions.
		if (!sql.trim().toLowerCase().endsWith(" where")) {
			sqlBuf.append("and ");
		}
		
		if (allowShared) {
			sqlBuf.append("(");
		}
		
		// Any type other than POSITIONAL gets the named placeholder, which the caller must bind
		// under the name workGroupName.
		String placeHolder = paramType == SQLHelper.SqlParameterType.POSITIONAL ? "?" : ":workGroupName"; 
				
		if (tableAlias != null) {
			sqlBuf.append(tableAlias).append(".");
		}
		sqlBuf.append("work_group_nm");
		sqlBuf.append("=").append(placeHolder);
		// With sharing allowed, rows whose column is null also match; the parentheses keep the
		// "or" from escaping the caller's earlier and-ed conditions.
		if (allowShared) {
			sqlBuf.append(" or ");
			
			if (tableAlias != null) {
				sqlBuf.append(tableAlias).append(".");
			}
			sqlBuf.append("work_group_nm");
			sqlBuf.append(" is null");			
			sqlBuf.append(")");
		}
		
		return sqlBuf.toString();
	}

	
}
