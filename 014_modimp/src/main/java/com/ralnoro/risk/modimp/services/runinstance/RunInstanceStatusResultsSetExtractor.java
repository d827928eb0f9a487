/*
 * Groups a joined status query into one RunInstanceStateRep per run_instance_sk, kept in order of
 * first appearance, and attaches to each the tasks found on its rows. The first row of an instance
 * maps its status; each row may then add one task, skipped when its sequence number is NULL or
 * already present.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceStateRep;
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

public class RunInstanceStatusResultsSetExtractor implements ResultSetExtractor<List<RunInstanceStateRep>> {

  @Override
  public List<RunInstanceStateRep> extractData(ResultSet rs)
      throws SQLException, DataAccessException {
    RunInstanceStatusRepMapper instanceRepMapper = new RunInstanceStatusRepMapper();
    RunTaskRepMapper executionRepMapper = new RunTaskRepMapper();
   
    LinkedHashMap<Integer, RunInstanceStateRep> runInstanceStatusReps =
        new LinkedHashMap<Integer, RunInstanceStateRep>();
    int rowNum = 0;
    while (rs.next()) {
      // The key comes straight from run_instance_sk; a NULL there reads as 0 and groups such rows
      // together.
      int runInstanceSk = rs.getInt("run_instance_sk");
      
      RunInstanceStateRep runInstanceRep;
      // Later rows of an instance reuse the rep mapped from its first row and only contribute
      // tasks.
      if (runInstanceStatusReps.containsKey(runInstanceSk)) {
        runInstanceRep = runInstanceStatusReps.get(runInstanceSk);

      } else {
        /* Map run instance */
        runInstanceRep = instanceRepMapper.mapRow(rs, rowNum);
        runInstanceStatusReps.put(runInstanceSk, runInstanceRep);
      }

      // Fill tasks information
      int sequence = rs.getInt("sequence_num");
      if (!rs.wasNull()) {
        if (!containAttributionAnalysisExecution(runInstanceRep, sequence)) {
          RunTaskRep runExecRep = executionRepMapper.mapRow(rs, rowNum);
          runInstanceRep.addRunTask(runExecRep);
           }
      }
    
      
      rowNum++;
    }
    return new ArrayList<RunInstanceStateRep>(runInstanceStatusReps.values());
  }
  
 
  /**
   * Returns true if the list of executions contains execution with the given sequence number.
   *
   * @param runInstanceStatusRep Run instance status representation.
   * @param sequence sequence number
   * @return true if the given sequence number is found in the execution collection.
   */
  private static boolean containAttributionAnalysisExecution(RunInstanceStateRep runInstanceStatusRep, int sequence) {
	  // A null or empty task list gives false; otherwise the tasks are scanned linearly for a
	  // matching sequence.
	  RunTaskList<RunTaskRep> taskReps = runInstanceStatusRep.getRunTasks();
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
