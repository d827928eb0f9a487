// Stand-in for the compute server's log client: the size of a task's log and its error and warning lines.
package com.ralnoro.svcs.saslog.client.types;

public class SASLogSummary {
  private String taskID;
  private int numLogLines;
  private final LogLineItemList sasErrors = new LogLineItemList();
  private final LogLineItemList sasWarnings = new LogLineItemList();

  public String getTaskID() {
    return taskID;
  }

  public void setTaskID(String taskID) {
    this.taskID = taskID;
  }

  public int getNumLogLines() {
    return numLogLines;
  }

  public void setNumLogLines(int numLogLines) {
    this.numLogLines = numLogLines;
  }

  public LogLineItemList getSASErrors() {
    return sasErrors;
  }

  public LogLineItemList getSASWarnings() {
    return sasWarnings;
  }
}
