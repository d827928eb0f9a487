/*
 * Builds a ProjectIteration from one row, holding the iteration key, the owning project key, the
 * iteration number, the creator and the creation time.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.ProjectIteration;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ProjectIterationMapper implements RowMapper<ProjectIteration> {
	/**
	 * Constructor.
	 */
	public ProjectIterationMapper() {
	}

	/*
	 * @see
	 * org.springframework.jdbc.core.RowMapper#mapRow(java.sql.ResultSet, int)
	 */
	public ProjectIteration mapRow(ResultSet rs, int rowNum)
			throws SQLException {
	    // A new object is made on every call, so rows never share state.
	    ProjectIteration pm = new ProjectIteration();
		pm.setIterationKey(rs.getInt("iteration_sk"));
		pm.setProjectKey(rs.getInt("project_definition_sk"));
		// A NULL iteration_no arrives as 0, the same as a stored zero.
		pm.setIterationNum(rs.getInt("iteration_no"));
		pm.setCreatedByUser(rs.getString("created_user_id"));
		pm.setCreatedTime(rs.getTimestamp("created_dttm"));
		return pm;
	}
}
