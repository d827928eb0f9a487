// Stand-in for the compute server's information about a file reference.
package com.ralnoro.svcs.workspace.client.types;

public class FilerefInfo {
  private FileInfo fileInfo;

  public FileInfo getFileInfo() { return fileInfo; }
  public void setFileInfo(FileInfo fileInfo) { this.fileInfo = fileInfo; }
}
