// Stand-in for the compute server's file service: request to delete a file.
package com.ralnoro.svcs.workspace.client.types;

public class DeleteFile {

  private String path;

  public String getPath() { return path; }
  public void setPath(String path) { this.path = path; }
}
