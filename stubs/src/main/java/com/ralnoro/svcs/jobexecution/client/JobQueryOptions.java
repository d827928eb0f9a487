// Stand-in for the compute server's job execution client: which jobs a query returns.
package com.ralnoro.svcs.jobexecution.client;

public class JobQueryOptions {
  private ExecutionState executionState;

  public ExecutionState getExecutionState() {
    return executionState;
  }

  public void setExecutionState(ExecutionState executionState) {
    this.executionState = executionState;
  }
}
