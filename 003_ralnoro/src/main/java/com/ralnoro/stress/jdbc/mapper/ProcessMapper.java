/*
 * Builds a Process from one row by passing its link key, its process definition key and its
 * project key to the constructor.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.process.bean.Process;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ProcessMapper implements RowMapper<Process> {
	/**
	 * Constructor.
	 */
	public ProcessMapper() 
	{
	}

	/*
	 * @see org.springframework.jdbc.core.RowMapper#mapRow(java.sql.ResultSet, int)
	 */
	public Process mapRow(ResultSet rs, int rowNum) throws SQLException {
		// Any of the three keys that is NULL arrives as 0.
		Process prc = new Process(rs.getInt("process_def_x_project_sk"), rs.getInt("process_def_sk"), rs.getInt("project_definition_sk"));
		
		return prc;
	}
}
