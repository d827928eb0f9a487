/*
 * Builds a list of run-instance status reps from a joined result set in which each row holds one
 * instance and at most one of its tasks. Instances are grouped by run_instance_sk in first-seen
 * order. Instance fields, and optionally the post-execution program name, come only from an
 * instance's first row. Every row with a non-null sequence_num not yet seen adds a task, and the
 * constructor flag decides whether the post-execution column is read.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceStatusRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskList;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class RunInstanceStatusResultsSetExtractor implements ResultSetExtractor<List<RunInstanceStatusRep>> {

	/**
	 * When true, post_exec_program_nm is read, so the query must select that column or getString
	 * throws SQLException.
	 */
	private boolean includePostExecutionStatus = false;
	
	public RunInstanceStatusResultsSetExtractor(boolean includePostExecutionStatus) {
		this.includePostExecutionStatus = includePostExecutionStatus;
	}
	
	@Override
	public List<RunInstanceStatusRep>  extractData(ResultSet rs) throws SQLException, DataAccessException {

		RunInstanceStatusRepMapper instanceRepMapper = new RunInstanceStatusRepMapper();
		RunTaskRepMapper executionRepMapper = new RunTaskRepMapper();

		LinkedHashMap<Integer, RunInstanceStatusRep> runInstanceStatusReps = new LinkedHashMap<Integer, RunInstanceStatusRep>();

		int rowNum = 0;
		while (rs.next()) {
			RunInstanceStatusRep runInstanceRep;
			int runInstanceSk = rs.getInt("run_instance_sk");
			if (runInstanceStatusReps.containsKey(runInstanceSk)) {
				runInstanceRep = runInstanceStatusReps.get(runInstanceSk);
			} else {
				runInstanceRep = instanceRepMapper.mapRow(rs, rowNum);
				runInstanceStatusReps.put(runInstanceSk, runInstanceRep);
				// Read only on each instance's first row, together with the other instance fields.
				if(includePostExecutionStatus) {
					String postExecutionProgramName =rs.getString("post_exec_program_nm");			
					runInstanceRep.setPostExecutionProgramName(postExecutionProgramName);
				}
			}

			// a null sequence means the row carries no task
			int sequence = rs.getInt("sequence_num");

			// Checked right after getInt, because a NULL sequence_num reads as 0.
			if (!rs.wasNull() ) {
				// Removes tasks repeated by the join: two rows for instance 4 with sequence 1 give
				// one task.
				if (!containsRunExecution(runInstanceRep, sequence)) {
					RunTaskRep runExecRep = executionRepMapper.mapRow(rs, rowNum);
					runInstanceRep.addRunTask(runExecRep);
				}
			}
			rowNum++;
		}

		return new ArrayList<RunInstanceStatusRep>(runInstanceStatusReps.values());
	}
	
	/**
	 * Returns true when any task already on the instance has this sequence; a null or empty task
	 * list gives false.
	 */
	private static boolean containsRunExecution(RunInstanceStatusRep runInstanceStatusRep, int sequence)
	{
		RunTaskList<RunTaskRep> taskReps = runInstanceStatusRep.getRunTasks();
		if (CollectionUtils.isEmpty(taskReps)) {
			return false;
		}

		for (RunTaskRep taskRep : taskReps)
		{
			if (taskRep.getSequence() == sequence) {
				return true;
			}
		}

		return false;
	}


}
