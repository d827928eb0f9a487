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

  private java.util.Date submittedTime;
  private java.util.Date queuedTime;
  private java.util.Date startedTime;
  private java.util.Date completedTime;

  public java.util.Date getSubmittedTime() {
    return submittedTime;
  }

  public void setSubmittedTime(java.util.Date submittedTime) {
    this.submittedTime = submittedTime;
  }

  public java.util.Date getQueuedTime() {
    return queuedTime;
  }

  public void setQueuedTime(java.util.Date queuedTime) {
    this.queuedTime = queuedTime;
  }

  public java.util.Date getStartedTime() {
    return startedTime;
  }

  public void setStartedTime(java.util.Date startedTime) {
    this.startedTime = startedTime;
  }

  public java.util.Date getCompletedTime() {
    return completedTime;
  }

  public void setCompletedTime(java.util.Date completedTime) {
    this.completedTime = completedTime;
  }
}
