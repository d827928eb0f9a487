// Stand-in for the compute server's information about a file.
package com.ralnoro.svcs.workspace.client.types;

public class FileInfo {
  private FileInfoStatus status;

  public FileInfoStatus getStatus() { return status; }
  public void setStatus(FileInfoStatus status) { this.status = status; }
}
