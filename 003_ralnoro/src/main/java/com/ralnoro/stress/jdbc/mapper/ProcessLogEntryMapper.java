/*
 * Builds a ProcessLogEntry from one row of a process log query, copying the log key, timestamp,
 * user, node details, status and iteration columns by name.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.process.bean.ProcessLogEntry;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ProcessLogEntryMapper implements RowMapper<ProcessLogEntry> {
	/**
	 * Constructor.
	 */
	public ProcessLogEntryMapper() 
	{
	}

	/*
	 * @see org.springframework.jdbc.core.RowMapper#mapRow(java.sql.ResultSet, int)
	 */
	@SuppressWarnings("boxing")
	public ProcessLogEntry mapRow(ResultSet rs, int rowNum) throws SQLException 
	{
		ProcessLogEntry entry = new ProcessLogEntry();
		entry.setId(rs.getInt("process_log_sk"));
		entry.setTimestamp(rs.getTimestamp("log_dttm"));
		entry.setUser(rs.getString("log_user_id"));
		entry.setNodeId(rs.getString("process_node_id"));
		entry.setUserRole(rs.getString("user_role_nm"));
		entry.setType(rs.getString("node_cd"));
		entry.setLabel(rs.getString("node_label_nm"));
		entry.setMode(rs.getInt("mode_cd"));
		entry.setImpl(rs.getString("node_impl_cd"));
		entry.setParms(rs.getString("node_parm_txt"));
		// Due days are clamped to at least 1: a NULL reads as 0 and becomes 1, a stored -2 also
		// becomes 1, and 5 stays 5.
		entry.setDueInDays(Math.max(1, rs.getInt("due_days_no")));
		// A NULL status_cd is stored as 0, since getInt gives 0 for NULL.
		entry.setStatusCode(rs.getInt("status_cd"));
		entry.setStatusId(rs.getString("status_id"));
		entry.setStatusLabel(rs.getString("status_label_nm"));
		entry.setActionLabel(rs.getString("action_label_nm"));
		entry.setIterationNum(rs.getInt("iteration_no"));
		entry.setDescription(rs.getString("node_desc"));
		return entry;
	}
}
