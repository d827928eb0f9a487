// Stand-in for the compute server's job execution client: the state of a job and its tasks.
package com.ralnoro.svcs.jobexecution.client;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JobStatus {
  private final String id;
  private final ExecutionState executionState;
  private final Date submittedTime;
  private final Date queuedTime;
  private final Date startedTime;
  private final Date completedTime;
  private final List<TaskStatus> taskStatus;

  public JobStatus(String id, ExecutionState executionState, Date submittedTime, Date queuedTime, Date startedTime,
      Date completedTime, List<TaskStatus> taskStatus) {
    this.id = id;
    this.executionState = executionState;
    this.submittedTime = submittedTime;
    this.queuedTime = queuedTime;
    this.startedTime = startedTime;
    this.completedTime = completedTime;
    this.taskStatus = taskStatus == null ? new ArrayList<TaskStatus>() : taskStatus;
  }

  public String getID() {
    return id;
  }

  public ExecutionState getExecutionState() {
    return executionState;
  }

  public Date getSubmittedTime() {
    return submittedTime;
  }

  public Date getQueuedTime() {
    return queuedTime;
  }

  public Date getStartedTime() {
    return startedTime;
  }

  public Date getCompletedTime() {
    return completedTime;
  }

  public List<TaskStatus> getTaskStatus() {
    return taskStatus;
  }

  /** The status of the named task, or null. */
  public TaskStatus getStatusForTask(String taskName) {
    for (TaskStatus status : taskStatus) {
      if (status.getName() != null && status.getName().equals(taskName)) {
        return status;
      }
    }
    return null;
  }
}
