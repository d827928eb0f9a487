// Stand-in for the compute server's file service: request to split a path into parent and short name.
package com.ralnoro.svcs.workspace.client.types;

public class SplitName {

  private String path;

  public String getPath() { return path; }
  public void setPath(String path) { this.path = path; }
}
