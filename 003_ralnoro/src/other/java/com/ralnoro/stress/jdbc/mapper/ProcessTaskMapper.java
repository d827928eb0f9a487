/*
 * Maps a joined task row into a ProcessTask for one node of a project's process, with its status,
 * its script run and its parsed parameters. mapRow fills the keys and due days first. It then
 * builds a ProcessTaskStatus whose value, label, icon and dates depend on the status parsed from
 * the row. Last, it calls loadParms, which turns node_parm_txt into a BaseParm through Jackson.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.process.bean.AccessDirective;
import com.ralnoro.stress.process.bean.ENodeType;
import com.ralnoro.stress.process.bean.EProcessDefnStatus;
import com.ralnoro.stress.process.bean.ProcessTask;
import com.ralnoro.stress.process.bean.ProcessTaskStatus;
import com.ralnoro.stress.process.parm.bean.BaseParm;
import com.ralnoro.stress.rest.reps.JobStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.jdbc.core.RowMapper;

public class ProcessTaskMapper implements RowMapper<ProcessTask> {
	private static final Log log = LogFactory.getLog(ProcessTaskMapper.class);
	/**
	 * One Jackson mapper per instance, reused by loadParms for every row.
	 */
	private ObjectMapper objectMapper = new ObjectMapper();
	
	/**
	 * Constructor.
	 */
	public ProcessTaskMapper() 
	{
	}

	/*
	 * @see org.springframework.jdbc.core.RowMapper#mapRow(java.sql.ResultSet, int)
	 */
	@SuppressWarnings("boxing")
	public ProcessTask mapRow(ResultSet rs, int rowNum) throws SQLException {
		ProcessTask task = new ProcessTask();
		task.setProcessKey(rs.getInt("process_def_x_project_sk"));
		task.setProcessDefinitionKey(rs.getInt("process_def_sk"));
		task.setProjectKey(rs.getInt("project_definition_sk"));
		task.setProjectName(rs.getString("project_nm"));
		task.setDueInDays(rs.getInt("due_days_no"));
		// A NULL due_days_no defaults to 1 day, as for the process definition's nodes.
		if (rs.wasNull())
		{
			task.setDueInDays(1);
		}
		ProcessTaskStatus status = new ProcessTaskStatus();
		// value falls back to the status code's name when the label is NULL or empty; parse then
		// turns whichever text was chosen into epds, which picks the default and date branches
		// below.
		String value = rs.getString("status_label_nm");
		if (rs.wasNull() || value == null || value.length() == 0)
		{
			int valueInt = rs.getInt("status_cd");
			value =  EProcessDefnStatus.valueOfCode(valueInt).toString();
		}
		status.setIconName(rs.getString("icon_nm"));
		status.setUser(rs.getString("log_user_id"));
		status.setStatusKey(rs.getInt("status_sk"));
		EProcessDefnStatus epds = EProcessDefnStatus.parse(value);
		status.setValue(value);		
		if (epds == EProcessDefnStatus.COMPLETE)
		{
			status.setLabel(rs.getString("status_label_nm"));
			// The label column is read again; a NULL makes wasNull true and short-circuits the
			// test, so length only runs on a non-NULL label.
			if (rs.wasNull() || status.getLabel().length() == 0)
			{
				status.setLabel("task.status.completed.fmt.txt");
			}
			if (status.getIconName() == null || status.getIconName().length() == 0)
			{
				status.setIconName("CHECKMARK");
			}
			
	
		}
		if (epds == EProcessDefnStatus.ACTIVE)
		{
			// The due date is dttm plus the due days: 09:00 on day 10 with 3 due days gives 09:00
			// on day 13, and Calendar rolls over month ends. dttm is read without a null check, so
			// active rows need it.
			Timestamp date = rs.getTimestamp("dttm");
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.DAY_OF_MONTH, task.getDueInDays());
			status.setDate(date.getTime());
			status.setDueDate(cal.getTime().getTime());
		}
		else if (epds == EProcessDefnStatus.COMPLETE)
		{
			// Completed tasks get only the start date and no due date.
			status.setDate(rs.getTimestamp("dttm").getTime());
		}
		// Exceptions from here on, including SQLException, are logged and wrapped in
		// StressException; the status reads above sit outside this block and are thrown unwrapped.
		try {
			loadParms(rs, task);
	
			task.setId(rs.getString("process_node_id"));
			task.setMode(ProcessTask.TaskMode.valueOfCode(rs.getInt("mode_cd")).toString());
			task.setName(rs.getString("node_label_nm"));
			task.setDescription(rs.getString("node_desc"));
			task.setOwner(rs.getString("user_role_nm"));
			task.setStatus(status);
			task.setType(ENodeType.valueOfCode(rs.getInt("node_cd")).toString());
			task.setNotificationType(rs.getInt("notification_cd"));
			task.setNotificationParms(rs.getString("notification_parms_txt"));
			task.setIterationNum(rs.getInt("iteration_no"));
			task.setCommentCount(rs.getInt("comment_cnt"));
			task.setOnEnterDirectives(AccessDirective.parse(rs.getString("on_enter_txt")));
			task.setOnExitDirectives(AccessDirective.parse(rs.getString("on_exit_txt")));
			ProcessTask.Script script = task.getScript();
			script.setKey(rs.getInt("script_sk"));
			script.setRunKey(rs.getInt("script_run_sk"));
			script.setStatus(JobStatus.valueOfCode(rs.getString("script_run_status_cd")));
			script.setUser(rs.getString("script_run_user_id"));
			script.setTimestamp(rs.getTimestamp("script_run_dttm"));
	
			return task;
		} catch (Exception e) {
			log.error("Failure while loading ProcessTask", e);
			throw new StressException(e);
		}
	}

	/**
	 * Fills the task's impl and parms from node_impl_cd and node_parm_txt. A NULL, empty or
	 * unrecognized impl leaves both unset, and an unrecognized one is also logged.
	 */
	@SuppressWarnings("boxing")
	private void loadParms(ResultSet rs, ProcessTask task) throws SQLException {
		String implColumnName = "node_impl_cd";
		String impl = rs.getString(implColumnName);
		if (impl != null && impl.length() > 0) {
			//we'll accept any capitalization variation in the database but set the return to always be lowercase
			impl = impl.toLowerCase();		
			BaseParm.ParmType parmType = BaseParm.ParmType.valueOfCode(impl);
			if (parmType == null){
				log.error("Unrecognized value found in "+implColumnName+" : "+impl);
			}
			if (parmType != null) {
				task.setImpl(parmType.getCode());
				
				String nodeParmTxt = null;
				String parmColumnName = "node_parm_txt";
				try{
					//Build up the JSON into something that Jackson can digest into a Java object
					nodeParmTxt = rs.getString(parmColumnName);
					if (nodeParmTxt != null && nodeParmTxt.length() > 0) {				
						// The stored text holds the members of a JSON object without braces, so a
						// stored "rows":5 becomes {"objectType":"P", "rows":5}, where P is
						// parmType's string form.
						nodeParmTxt = "{\"objectType\":\""+parmType+"\", "+nodeParmTxt+"}";
						BaseParm parm = objectMapper.readValue(nodeParmTxt, BaseParm.class);
						parm.setParmType(parmType);
						task.setParms(parm);
						
					}					
				} catch (Exception e) {
					// nodeParmTxt is still null only when reading the column failed, so in that
					// case the log shows <NULL>.
					if (nodeParmTxt == null){
						nodeParmTxt = "<NULL>";
					}
					log.error("Encountered invalid JSON while parsing text from the "+parmColumnName+" column: " + nodeParmTxt, e);
					throw new StressException(e);
				}
				
			}
		}
	}
}
