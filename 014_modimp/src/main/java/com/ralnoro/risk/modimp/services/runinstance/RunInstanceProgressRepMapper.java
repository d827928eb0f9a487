/*
 * Turns one runstatus row into a RunInstanceProgressRep. Text columns are trimmed, a
 * resource-bundle description for a known action key is used instead of the row's own text, and a
 * null failure flag is read as a failure.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.codegen.CodeExecutionStepType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceProgressRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class RunInstanceProgressRepMapper implements RowMapper<RunInstanceProgressRep> {

	@Override
	public RunInstanceProgressRep mapRow(ResultSet rs, int rowNum) throws SQLException {
		RunInstanceProgressRep pm = new RunInstanceProgressRep();

        pm.setTaskName(rs.getString("task_nm").trim());
	    String actionName = rs.getString("action_nm").trim();
        pm.setActionName(actionName);

       pm.setStepDateTime(rs.getTimestamp("step_dttm"));

       // There are cases where the action is one of our special ones, so override the description Text to be more consistent.
       String description =getDescriptionFromAction(actionName);
       // An empty description means the action is not a known step key or has no bundle text, so
       // the row's description_txt is used.
       if (description.length() == 0)
    	 description = rs.getString("description_txt").trim();

       pm.setDescription(description);

       pm.setStepCount(rs.getInt("step_cnt"));
       pm.setTotalCount(rs.getInt("total_cnt"));
	             
       // getInt returns 0 for SQL NULL, so wasNull is needed to tell a missing flag from 0. A
       // missing flag counts as failed, and so does any non-zero value.
       Integer failureFlag = rs.getInt("failure_flg");
       if (rs.wasNull()) {
       		failureFlag = Integer.valueOf(1);	
       }
       if (failureFlag.intValue() != 0) 
    	   pm.setFailureFlag(true);
       else 
    	   pm.setFailureFlag(false);
       	
       return pm;
	}

	/**
	 * Returns the bundle text for an action key. It returns an empty string when the key is
	 * unknown, when the lookup throws, or when the bundle returns the key itself.
	 */
	public String getDescriptionFromAction(String actionName) {
		String description="";		
		String rbkey="";
		try {
			
			CodeExecutionStepType cest =	CodeExecutionStepType.fromSimpleKey(actionName);
		
			rbkey = cest.getResourceKey();
			description = Messages.getString(rbkey);
			if (description == null)
				description = "";
			
		} catch (Exception ig) {
		
		}	
		// If no missing key error is output, the return value will not be equal
		if (rbkey.equals(description)) {
			description="";
		}
		return description;		
	}
}
