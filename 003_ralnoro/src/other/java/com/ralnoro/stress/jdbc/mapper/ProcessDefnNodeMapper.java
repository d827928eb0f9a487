/*
 * Builds a ProcessDefnNode for one node of a process definition. It is keyed by the definition key
 * and the node id, and it carries role, type, label, mode, implementation, parameters, script, due
 * days, notification settings and enter and exit directive text.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.process.bean.ProcessDefnNode;
import com.ralnoro.stress.process.bean.ProcessTask;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ProcessDefnNodeMapper implements RowMapper<ProcessDefnNode> {
	/**
	 * Constructor
	 */
	public ProcessDefnNodeMapper() {
	}
	
	/*
	 * @see org.springframework.jdbc.core.RowMapper#mapRow(java.sql.ResultSet, int)
	 */
	@SuppressWarnings("boxing")
	public ProcessDefnNode mapRow(ResultSet rs, int rowNum) throws SQLException
	{
		ProcessDefnNode node = new ProcessDefnNode(rs.getInt("process_def_sk"), rs.getString("process_node_id"));
		node.setUserRole(rs.getString("user_role_nm"));
		node.setNodeType(rs.getInt("node_cd"));
		node.setNodeLabel(rs.getString("node_label_nm"));
		node.setDescription(rs.getString("node_desc"));
		// mode_cd goes through ProcessTask.TaskMode.valueOfCode; a NULL code reaches it as 0.
		node.setMode(ProcessTask.TaskMode.valueOfCode(rs.getInt("mode_cd")));
		node.setNodeImpl(rs.getString("node_impl_cd"));
		node.setNodeParms(rs.getString("node_parm_txt"));
		node.setScriptKey(rs.getInt("script_sk"));
		int dueDays = rs.getInt("due_days_no");
		// Only NULL is replaced by the 1-day default; a stored 0 or negative value is kept as it
		// is.
		if (rs.wasNull())
		{
			dueDays = 1;
		}
		node.setDueInDays(dueDays);
		node.setNotificationType(rs.getInt("notification_cd"));
		node.setNotificationParms(rs.getString("notification_parms_txt"));
		node.setOnEnterDirectives(rs.getString("on_enter_txt"));
		node.setOnExitDirectives(rs.getString("on_exit_txt"));
		return node;
	}
}
