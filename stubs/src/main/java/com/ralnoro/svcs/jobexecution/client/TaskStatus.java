// Stand-in for the compute server's job execution client: the state of one task of a job.
package com.ralnoro.svcs.jobexecution.client;

public class TaskStatus {
  private String name;
  private ExecutionState executionState;
  private CompletionCode completionCode;
  private Exception exception;

  public TaskStatus(String name, ExecutionState executionState, CompletionCode completionCode, Exception exception) {
    this.name = name;
    this.executionState = executionState;
    this.completionCode = completionCode;
    this.exception = exception;
  }

  public String getName() {
    return name;
  }

  public ExecutionState getExecutionState() {
    return executionState;
  }

  public CompletionCode getCompletionCode() {
    return completionCode;
  }

  public Exception getException() {
    return exception;
  }
}
