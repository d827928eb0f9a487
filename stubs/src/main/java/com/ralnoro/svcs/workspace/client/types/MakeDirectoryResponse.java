// Stand-in for the compute server's make-directory answer.
package com.ralnoro.svcs.workspace.client.types;

public class MakeDirectoryResponse {

  private String fullPath;

  public String getFullPath() { return fullPath; }
  public void setFullPath(String fullPath) { this.fullPath = fullPath; }
}
