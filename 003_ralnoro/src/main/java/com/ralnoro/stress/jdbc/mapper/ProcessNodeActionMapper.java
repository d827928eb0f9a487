/*
 * Builds a ProcessNodeAction from one row, pairing a node and a process definition with an
 * action's status code, identifiers, labels, icon and audit code.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.process.bean.ProcessNodeAction;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ProcessNodeActionMapper implements RowMapper<ProcessNodeAction> {

    /*
     * (non-Javadoc)
     * @see org.springframework.jdbc.core.RowMapper#mapRow(java.sql.ResultSet,
     * int)
     */
    public ProcessNodeAction mapRow(ResultSet rs, int rowNum) throws SQLException {
        // Holds no state; a new action object is made for every row.
        ProcessNodeAction nodeAction = new ProcessNodeAction();
        nodeAction.setProcessNodeId(rs.getString("process_node_id"));
        nodeAction.setProcessDefnKey(rs.getInt("process_def_sk"));
        // The status key comes from process_def_action_sk, which is the action's own key.
        nodeAction.setStatusKey(rs.getInt("process_def_action_sk"));
        nodeAction.setStatusCode(rs.getInt("status_cd"));
        nodeAction.setStatusId(rs.getString("status_id"));
        nodeAction.setStatusLabel(rs.getString("status_label_nm"));
        nodeAction.setActionLabel(rs.getString("action_label_nm"));
        nodeAction.setIconName(rs.getString("icon_nm"));
        // NULL numeric columns, here and above, arrive as 0.
        nodeAction.setAuditChangesCode(rs.getInt("audit_changes_cd"));
        return nodeAction;
    }
}
