/*
 * Builds a Project from one joined row. It takes the project's own columns plus its process link
 * key, process definition key and name, current iteration number and key, process start date,
 * notification code, and the locked and comment flags.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Project;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ProjectMapper implements RowMapper<Project> {
	/**
	 * Constructor.
	 */
	public ProjectMapper() 
	{
	}

	/*
	 * @see org.springframework.jdbc.core.RowMapper#mapRow(java.sql.ResultSet, int)
	 */
	public Project mapRow(ResultSet rs, int rowNum) throws SQLException {
		Project pm = new Project();
		pm.setProjectKey(rs.getInt("project_definition_sk"));
		pm.setProjectName(rs.getString("project_nm"));
		pm.setDescription(rs.getString("project_desc"));
		pm.setCreatedByUser(rs.getString("created_user_id"));
		pm.setUpdatedByUser(rs.getString("updated_user_id"));
		pm.setCreatedTimestamp(rs.getTimestamp("created_dttm"));
		pm.setUpdatedTimestamp(rs.getTimestamp("updated_dttm"));
		// getDate yields a java.sql.Date, so as_of_dt and process_start_dt carry no time of day.
		pm.setAsOfDate(rs.getDate("as_of_dt"));
		pm.setProcessKey(rs.getInt("process_def_x_project_sk"));
		pm.setProcessDefinitionKey(rs.getInt("process_def_sk"));
		pm.setCurrentIterationNum(rs.getInt("current_iteration_no"));
		pm.setCurrentIterationKey(rs.getInt("iteration_sk"));
		pm.setProcessStartDate(rs.getDate("process_start_dt"));
		pm.setProcessNotificationType(rs.getInt("process_notification_cd"));
		pm.setProcessDefinitionName(rs.getString("process_def_nm"));
		// NULL flags read as false, and NULL keys and codes read as 0.
		pm.setLocked(rs.getBoolean("locked_flg"));
		pm.setRequireComments(rs.getBoolean("req_comments_flg"));
		return pm;
	}
}
