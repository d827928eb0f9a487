/*
 * Turns one process-definition node row into a ProcessDefnNode, copying each column onto its
 * property, decoding mode with ProcessTask.TaskMode.valueOfCode and keeping parameter and
 * directive text raw.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.process.bean.ProcessDefnNode;
import com.ralnoro.stress.process.bean.ProcessTask;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ProcessDefnNodeMapper implements RowMapper<ProcessDefnNode> {

    @Override
    public ProcessDefnNode mapRow(ResultSet rs,
                                  int rowNum) throws SQLException {

        ProcessDefnNode node = new ProcessDefnNode(rs.getInt("process_def_sk"),
                                                   rs.getString("process_node_id"));
        node.setUserRole(rs.getString("user_role_nm")); 
        node.setNodeType(rs.getInt("node_cd"));
        node.setNodeLabel(rs.getString("node_label_nm"));
        node.setDescription(rs.getString("node_desc"));
        node.setMode(ProcessTask.TaskMode.valueOfCode(rs.getInt("mode_cd")));
        node.setNodeImpl(rs.getString("node_impl_cd"));
        node.setNodeParms(rs.getString("node_parm_txt"));
        node.setScriptKey(rs.getInt("script_sk"));

        // getInt returns 0 for SQL NULL, so wasNull tells a missing due_days_no, which defaults to
        // one day, apart from a stored 0, which is kept.
        int dueDays = rs.getInt("due_days_no");
        if (rs.wasNull())
            dueDays = 1;
        node.setDueInDays(dueDays);

        node.setNotificationType(rs.getInt("notification_cd"));
        node.setNotificationParms(rs.getString("notification_parms_txt"));
        node.setOnEnterDirectives(rs.getString("on_enter_txt"));
        node.setOnExitDirectives(rs.getString("on_exit_txt"));
        node.setParentNodeId(rs.getString("parent_process_node_id"));
        return node;
    }

}
