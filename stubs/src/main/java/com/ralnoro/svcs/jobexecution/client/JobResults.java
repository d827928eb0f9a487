// Stand-in for the compute server's job execution client: the results of the tasks of a job.
package com.ralnoro.svcs.jobexecution.client;

import java.util.ArrayList;
import java.util.List;

public class JobResults {
  private final List<TaskResults> taskResults;

  public JobResults(List<TaskResults> taskResults) {
    this.taskResults = taskResults == null ? new ArrayList<TaskResults>() : taskResults;
  }

  public List<TaskResults> getTaskResults() {
    return taskResults;
  }

  /** The results of the named task, or null. */
  public TaskResults getResultsForTask(String taskName) {
    for (TaskResults results : taskResults) {
      if (results.getTaskName() != null && results.getTaskName().equals(taskName)) {
        return results;
      }
    }
    return null;
  }
}
