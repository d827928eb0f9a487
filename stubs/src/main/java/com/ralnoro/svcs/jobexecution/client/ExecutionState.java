// Stand-in for the compute server's job execution client: the state of a job or task.
package com.ralnoro.svcs.jobexecution.client;

public enum ExecutionState {
  SUBMITTED, QUEUED, RUNNING, COMPLETED;

  /** The state's name. */
  public String getState() {
    return name();
  }
}
