/*
 * Builds a ProcessTask from one row that joins a project's process, a process node, its status and
 * its script run. Status fields are read first. Then loadParms turns the node's implementation
 * code and JSON parameter text into a typed BaseParm, and the remaining columns fill the task.
 * Anything failing from loadParms onward is logged and rethrown as StressException, while SQL
 * errors in the earlier reads propagate as SQLException.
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
     * One Jackson ObjectMapper per mapper instance, reused for every row's parameter text.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    public ProcessTaskMapper() {
        super();
    }

    @Override
    public ProcessTask mapRow(ResultSet rs,
                              int rowNum) throws SQLException {
        ProcessTask task = new ProcessTask();
        task.setProcessKey(rs.getInt("process_def_x_project_sk"));
        task.setParentNodeId(rs.getString("parent_process_node_id"));
        task.setProcessDefinitionKey(rs.getInt("process_def_sk"));
        task.setProjectKey(rs.getInt("project_definition_sk"));
        task.setProjectName(rs.getString("project_nm"));
        task.setDueInDays(rs.getInt("due_days_no"));
        // A NULL due_days_no defaults to one day, as for the process definition's nodes.
        if (rs.wasNull())
            task.setDueInDays(1);

        ProcessTaskStatus status = new ProcessTaskStatus();

        // When status_label_nm is null or empty, the status value falls back to the name of the
        // EProcessDefnStatus for status_cd; that value is then parsed back into the enum to choose
        // the branches below.
        int valueInt = rs.getInt("status_cd");
        String value = rs.getString("status_label_nm");
        if (rs.wasNull() || value == null || value.length() == 0) {
            value = EProcessDefnStatus.valueOfCode(valueInt).toString();
        }

        status.setStatusCode(valueInt);
        status.setIconName(rs.getString("icon_nm"));
        status.setUser(rs.getString("log_user_id"));
        status.setStatusKey(rs.getInt("status_sk"));

        EProcessDefnStatus epds = EProcessDefnStatus.parse(value);
        status.setValue(value);

        // Completed tasks show the stored label or, failing that, the message key
        // task.status.completed.fmt.txt, and the CHECKMARK icon when no icon is stored.
        if (epds == EProcessDefnStatus.COMPLETE) {
            status.setLabel(rs.getString("status_label_nm"));

            if (rs.wasNull() || (status.getLabel().length() == 0)) {
                status.setLabel("task.status.completed.fmt.txt");
            }

            if (status.getIconName() == null || status.getIconName().length() == 0) {
                status.setIconName("CHECKMARK");
            }
        }

        // Active tasks are due dueInDays calendar days after dttm, at the same time of day; with 3
        // days the due date is three days later, and Calendar rolls month and year over. Completed
        // tasks keep only dttm; other statuses set no dates.
        if (epds == EProcessDefnStatus.ACTIVE) {
            Timestamp date = rs.getTimestamp("dttm");
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.DATE, task.getDueInDays());

            status.setDate(date.getTime());
            status.setDueDate(cal.getTime().getTime());
        } else if (epds == EProcessDefnStatus.COMPLETE) {
            status.setDate(rs.getTimestamp("dttm").getTime());
        }

        // From here on, any exception, including parse failures from loadParms, is logged and
        // wrapped in StressException.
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

            // Script details are written into the object returned by getScript rather than set as
            // a new one.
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
     * Sets impl and parms only when node_impl_cd names a known BaseParm.ParmType. An empty code
     * returns quietly, and an unknown one is logged and leaves both unset without failing the row.
     */
    private void loadParms(ResultSet rs,
                           ProcessTask task) throws SQLException {

        String implColumnName = "node_impl_cd";
        String impl = rs.getString(implColumnName);
        if (impl == null || impl.length() <= 0) {
            return; // NOTE: No parms specified for this process node
        }

        impl = impl.toLowerCase();
        BaseParm.ParmType parmType = BaseParm.ParmType.valueOfCode(impl);
        
        if( parmType == null )
            log.error("Unrecognized value found in " + implColumnName + " : " + impl);

        if( parmType != null ){
            
            task.setImpl(parmType.getCode());

            String nodeParmTxt = null;
            String parmColumnName = "node_parm_txt";
            try {
                nodeParmTxt = rs.getString(parmColumnName);

                if (nodeParmTxt == null || nodeParmTxt.length() <= 0) {
                    return; // NOTE: No parms specified for this process node
                }

                // node_parm_txt holds the members of a JSON object without its braces; the wrapper
                // adds the braces plus an objectType member naming the parm type. Example: text
                // "x":1 with a type printing as T becomes {"objectType":"T", "x":1}. The type is
                // also set directly on the parsed object.
                nodeParmTxt = "{\"objectType\":\"" + parmType + "\", " + nodeParmTxt + "}";
                BaseParm parm = objectMapper.readValue(nodeParmTxt, BaseParm.class);
                parm.setParmType(parmType);
                task.setParms(parm);

            } catch (Exception e) {
                // Bad JSON is logged with its text, or "<NULL>" if the read itself failed, and
                // rethrown as StressException.
                if (nodeParmTxt == null)
                    nodeParmTxt = "<NULL>";

                log.error("Encountered invalid JSON while parsing text from the " + parmColumnName + " column: "
                        + nodeParmTxt, e);
                throw new StressException(e);
            }
        }
    }
}
