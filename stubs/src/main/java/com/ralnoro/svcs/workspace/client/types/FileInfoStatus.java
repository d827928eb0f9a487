// Stand-in for the compute server's status element of a file's information.
package com.ralnoro.svcs.workspace.client.types;

public class FileInfoStatus {
  private final FileInfoStatusType value;

  public FileInfoStatus(FileInfoStatusType value) {
    this.value = value;
  }

  public FileInfoStatusType getValue() { return value; }
}
