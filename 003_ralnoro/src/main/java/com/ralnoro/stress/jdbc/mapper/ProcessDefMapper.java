/*
 * Builds a ProcessDefinition from one row: the key and name go to the constructor and the other
 * columns go to setters.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.process.bean.ProcessDefinition;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ProcessDefMapper implements RowMapper<ProcessDefinition> {
	/**
	 * Constructor.
	 */
	public ProcessDefMapper() {
	}

	/*
	 * @see
	 * org.springframework.jdbc.core.RowMapper#mapRow(java.sql.ResultSet, int)
	 */
	@SuppressWarnings("boxing")
	public ProcessDefinition mapRow(ResultSet rs, int rowNum)
			throws SQLException {
		// A NULL process_def_sk arrives as 0, since getInt gives 0 for NULL.
		ProcessDefinition pd = new ProcessDefinition(rs.getInt("process_def_sk"), rs.getString("process_def_nm"));
		pd.setDescription(rs.getString("process_def_desc"));
		pd.setCreatedTime(rs.getTimestamp("created_dttm"));
		pd.setUpdatedTime(rs.getTimestamp("updated_dttm"));
		pd.setCreatedByUser(rs.getString("created_user_id"));
		pd.setUpdatedByUser(rs.getString("updated_user_id"));
		// A NULL flag reads as false under JDBC rules, the same as a stored false.
		pd.setTransitoryCapabilitiesExist(rs.getBoolean("trans_capabilities_exist_flg"));
		return pd;
	}
}
