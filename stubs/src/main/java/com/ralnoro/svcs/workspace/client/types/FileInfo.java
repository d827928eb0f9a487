// Stand-in for the compute server's information about a file: status, physical name and size.
package com.ralnoro.svcs.workspace.client.types;

public class FileInfo {
  private FileInfoStatus status;
  private String physicalName;
  private double filesize;

  public FileInfoStatus getStatus() { return status; }
  public void setStatus(FileInfoStatus status) { this.status = status; }
  public String getPhysicalName() { return physicalName; }
  public void setPhysicalName(String physicalName) { this.physicalName = physicalName; }
  public double getFilesize() { return filesize; }
  /** The extension of the physical name (after its last dot), or an empty text. */
  public String getExtension() {
    int dot = physicalName == null ? -1 : physicalName.lastIndexOf('.');
    return dot < 0 ? "" : physicalName.substring(dot + 1);
  }
  private long modified;
  /** The change time, milliseconds since 1970. */
  public void setModified(long modified) { this.modified = modified; }
  /** The change time as a calendar of the default zone. */
  public java.util.Calendar getModifiedTime() {
    java.util.Calendar calendar = java.util.Calendar.getInstance();
    calendar.setTimeInMillis(modified);
    return calendar;
  }
  public void setFilesize(double filesize) { this.filesize = filesize; }
}
