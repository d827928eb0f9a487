/*
 * Maps one progress row to a progress entry and picks its description. The row's action name is
 * looked up as a code execution step, and that step's resource key is read from Axis2's message
 * bundle. If that yields nothing, the row's own description_txt is used instead. Task, action and
 * description text are trimmed.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.codegen.CodeExecutionStepType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceProgressRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.axis2.i18n.Messages;
import org.springframework.jdbc.core.RowMapper;

public class RunInstanceProgressRepMapper implements RowMapper<RunInstanceProgressRep>
{
	@Override
	public RunInstanceProgressRep mapRow(ResultSet rs, int rowNum) throws SQLException 
	{
			RunInstanceProgressRep pm = new RunInstanceProgressRep();
			pm.setTaskName(rs.getString("task_nm").trim());

			String actionName = rs.getString("action_nm").trim();
			pm.setActionName(actionName);
			pm.setStepDateTime(rs.getTimestamp("step_dttm"));
			// An empty result from the lookup means the action has no usable message, which sends
			// the mapper to the row's own description text below.
			String description = getDescriptionFromAction(actionName);
			// handle non-used action id's
			if (description.length()==0)
				description = rs.getString("description_txt").trim();
			pm.setDescription(description);
			
			pm.setStepCount(rs.getInt("step_cnt"));
			pm.setTotalCount(rs.getInt("total_cnt"));
			pm.setFailureFlag(rs.getBoolean("failure_flg"));
			
		return pm;
	}
	
	/**
	 * Returns the message for the action's step, or an empty string if the action is not a known
	 * step, the lookup throws, gives null, or gives back the key unchanged. Example: an unknown
	 * action "XYZ" makes the lookup throw, so "" is returned.
	 */
	public String getDescriptionFromAction(String actionName)
	{
			String description = "";
			String rbkey = "";
			try
			{
				CodeExecutionStepType cest = CodeExecutionStepType.fromSimpleKey(actionName);
				rbkey = cest.getResourceKey();
				description = Messages.getMessage(rbkey);
				if (description==null)
					description = "";
			}
			catch(Exception e)
			{
				// unknown action: keep the empty description
			}

		  // an unresolved key comes back as the key itself
		  if (rbkey.equals(description))
			description = "";
			
			return description;
	}
	
}
