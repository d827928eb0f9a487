/*
 * Maps process transition rows, with their action's details when the query includes them. getSql
 * builds a query for one process definition's transitions, left-joined to process_def_action, and
 * turns on includeActionInfo so that later mapRow calls also read the action's status, labels and
 * icon. Without an earlier getSql call on the same instance, mapRow reads only the transition
 * columns and the action key.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.process.bean.EProcessDefnStatus;
import com.ralnoro.stress.process.bean.ProcessDefnNodeTrans;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ProcessDefnNodeTransMapper implements RowMapper<ProcessDefnNodeTrans> {
	/**
	 * Only getSql sets this, and nothing resets it, so it stays true for the rest of this
	 * instance's life.
	 */
	private boolean includeActionInfo = false;
	
	/**
	 * Constructor.
	 */
	public ProcessDefnNodeTransMapper() {
	}
	
	public String getSql(int processDefnKey) {
		String sql = "SELECT pdnt.*, pda."
				+ "status_cd"
				+ ", pda."
				+ "status_id"
				+ ", pda."
				+ "status_label_nm"
				+ ", pda."
				+ "action_label_nm"
				+ ", pda."
				+ "icon_nm"
				+ " FROM "
				+ "process_def_node_trans"
				+ " pdnt LEFT JOIN "
				+ "process_def_action pda"
				+ " on pda."
				+ "process_def_action_sk"
				+ " = pdnt."
				+ "process_def_action_sk"
				+ " WHERE pdnt."
				+ "process_def_sk" + " = "
				+ processDefnKey;
		
		// The pda columns exist only in this query, so reading them is turned on here.
		includeActionInfo = true;
		
		return sql;
	}
	
	/*
	 * @see org.springframework.jdbc.core.RowMapper#mapRow(java.sql.ResultSet, int)
	 */
	@SuppressWarnings("boxing")
	public ProcessDefnNodeTrans mapRow(ResultSet rs, int rowNum) throws SQLException
	{
		ProcessDefnNodeTrans trans = new ProcessDefnNodeTrans(rs.getInt("process_def_node_trans_sk"), 
									rs.getInt("process_def_sk"), 
									rs.getString("to_process_node_id"),
									rs.getString("from_process_node_id"),
									rs.getString("transition_expression_txt"),
									rs.getInt("SYNC_GROUP_NO"));
									
		trans.setActionKey(rs.getInt("process_def_action_sk"));
		if (includeActionInfo) {
			int statusCd = rs.getInt("status_cd");
			// Under the left join, a transition without an action yields a NULL status_cd, which
			// getInt reports as 0; wasNull stops that 0 from being turned into a status.
			if(!rs.wasNull()) {
				trans.setStatus(EProcessDefnStatus.valueOfCode(statusCd));
			}
			trans.setValue(rs.getString("status_id"));
			trans.setStatusLabel(rs.getString("status_label_nm"));
			trans.setActionLabel(rs.getString("action_label_nm"));
			trans.setIcon(rs.getString("icon_nm"));
		}
		
		return trans;
	}
}
