// Stand-in for the compute server's log client: which stored log and listing of a task to delete.
package com.ralnoro.svcs.saslog.client.types;

public class LogListingDeleteRequest {
  private String taskID;
  private boolean deleteLog;
  private boolean deleteListing;

  public String getTaskID() { return taskID; }
  public void setTaskID(String taskID) { this.taskID = taskID; }
  public boolean isDeleteLog() { return deleteLog; }
  public void setDeleteLog(boolean deleteLog) { this.deleteLog = deleteLog; }
  public boolean isDeleteListing() { return deleteListing; }
  public void setDeleteListing(boolean deleteListing) { this.deleteListing = deleteListing; }
}
