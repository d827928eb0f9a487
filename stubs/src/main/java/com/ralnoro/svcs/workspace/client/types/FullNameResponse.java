// Stand-in for the compute server's full-name answer.
package com.ralnoro.svcs.workspace.client.types;

public class FullNameResponse {

  private String fullPath;

  public String getFullPath() { return fullPath; }
  public void setFullPath(String fullPath) { this.fullPath = fullPath; }
}
