// Stand-in for the compute server's log client: whether a task's log and listing are read back.
package com.ralnoro.svcs.saslog.client.types;

public class ReadSASLogListing {
  private boolean readLog;
  private boolean readListing;

  public boolean isReadLog() {
    return readLog;
  }

  public void setReadLog(boolean readLog) {
    this.readLog = readLog;
  }

  public boolean isReadListing() {
    return readListing;
  }

  public void setReadListing(boolean readListing) {
    this.readListing = readListing;
  }
}
