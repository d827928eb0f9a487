/*
 * Maps one progress step row to a RunInstanceProgressRep, trimming the task and action names. The
 * description comes from getDescriptionFromAction, which looks up a localized message for the
 * action through CodeExecutionStepType and the Axis2 Messages bundle. The stored description_txt
 * column is used only when that lookup yields an empty string.
 */
package com.ralnoro.risk.modimp.jdbc.mapper;

import com.ralnoro.risk.modimp.codegen.CodeExecutionStepType;
import com.ralnoro.risk.modimp.rest.reps.RunInstanceProgressRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.axis2.i18n.Messages;
import org.springframework.jdbc.core.RowMapper;

public class RunInstanceProgressRepMapper implements RowMapper<RunInstanceProgressRep> {

    @Override
    public RunInstanceProgressRep mapRow(ResultSet rs, int rowNum) throws SQLException {
        RunInstanceProgressRep pm = new RunInstanceProgressRep();
        
        String actionName = "";
        
        pm.setTaskName(rs.getString("task_nm").trim());
        actionName = rs.getString("action_nm").trim();
        pm.setActionName(actionName);
        pm.setStepDateTime(rs.getTimestamp("step_dttm"));
        
        String description = getDescriptionFromAction(actionName);
        if (description.length() == 0) {
        	description = rs.getString("description_txt").trim();
        }
        pm.setDescription(description);
        
        pm.setStepCount(rs.getInt("step_cnt"));
        pm.setTotalCount(rs.getInt("total_cnt"));
        pm.setFailureFlag(rs.getBoolean("failure_flg"));
        
        return pm;
    }
    
    
    /**
     * Returns an empty string when the action is unknown, the lookup throws, the message is null,
     * or the lookup hands back its own resource key unchanged, so callers can treat empty as no
     * message.
     */
    public String getDescriptionFromAction(final String actionName) {
    	String description = "";
    	String rbkey = "";
    	try {
	    	CodeExecutionStepType cest = CodeExecutionStepType.fromSimpleKey(actionName);
	    	rbkey = cest.getResourceKey();
	    	description =  Messages.getMessage(rbkey);
	    	if (description == null) description = "";
    	} catch (Exception e) {
    		// Unknown action or missing message: fall back to an empty description
    	}
    	if (rbkey.equals(description)) description = "";
    	
    	return description;
    }
    
}
