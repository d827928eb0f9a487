/*
 * Folds a joined result set, where each row pairs one run instance with at most one of its tasks,
 * into a list of run instances that carry their tasks. Rows are grouped by run_instance_sk, and
 * instances come back in the order their first row appears. Instance columns are mapped only from
 * that first row. Task columns are mapped from every row whose sequence_num is not null and not
 * yet seen for that instance.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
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

public class RunInstanceShallowResultsSetExtractor implements ResultSetExtractor<List<RunInstanceRep>> {

	@Override
	public List<RunInstanceRep> extractData(ResultSet rs) throws SQLException, DataAccessException {

		RunInstanceRepMapper instanceRepMapper = new RunInstanceRepMapper();
		RunTaskRepMapper executionRepMapper = new RunTaskRepMapper();

		// Keyed by run_instance_sk; the insertion order of LinkedHashMap keeps the returned list
		// in result-set order.
		LinkedHashMap<Integer, RunInstanceRep> runInstanceReps = new LinkedHashMap<Integer, RunInstanceRep>();

		int rowNum = 0;
		while (rs.next()) {
			RunInstanceRep runInstanceRep;
			int runInstanceSk = rs.getInt("run_instance_sk");
			if (runInstanceReps.containsKey(runInstanceSk)) {
				runInstanceRep = runInstanceReps.get(runInstanceSk);
			} else {
				runInstanceRep = instanceRepMapper.mapRow(rs, rowNum);
				// Set only on an instance's first row; later rows for the same instance never
				// reset it.
				runInstanceRep.setPostProcessMethods(new ArrayList<>());
				runInstanceReps.put(runInstanceSk, runInstanceRep);
			}

			// a null sequence means the row carries no task
			int sequence = rs.getInt("sequence_num");
			// wasNull must be checked right after getInt, because getInt returns 0 for SQL NULL
			// and a real sequence 0 would otherwise look the same as no task.
			if (!rs.wasNull()) {
				// Skips a task that is already present: if the join repeats instance 7 with
				// sequence 2 on two rows, only the first row for (7, 2) is mapped.
				if (!containsRunExecution(runInstanceRep, sequence)) {
					RunTaskRep runExecRep = executionRepMapper.mapRow(rs, rowNum);
					runInstanceRep.addRunExecution(runExecRep);
				}
			}
			rowNum++;
		}

		return new ArrayList<RunInstanceRep>(runInstanceReps.values());
	}

	/**
	 * Scans the instance's tasks linearly, comparing sequence numbers; a null or empty task list
	 * means no match.
	 */
	private static boolean containsRunExecution(RunInstanceRep runInstanceRep, int sequence) {
		RunTaskList<RunTaskRep> taskReps = runInstanceRep.getRunTasks();
		if (CollectionUtils.isEmpty(taskReps)) {
			return false;
		}

		for (RunTaskRep taskRep : taskReps) {
			if (taskRep.getSequence() == sequence) {
				return true;
			}
		}

		return false;
	}


}
