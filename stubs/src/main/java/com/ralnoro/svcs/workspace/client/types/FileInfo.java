// Stand-in for the compute server's file service: what a file reference points at (physical name, size).
package com.ralnoro.svcs.workspace.client.types;

public class FileInfo {

  private String physicalName;
  private long filesize;

  public String getPhysicalName() { return physicalName; }
  public void setPhysicalName(String physicalName) { this.physicalName = physicalName; }
  public long getFilesize() { return filesize; }
  public void setFilesize(long filesize) { this.filesize = filesize; }
}
