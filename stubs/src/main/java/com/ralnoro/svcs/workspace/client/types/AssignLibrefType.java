// Stand-in for the compute server's data service: request to assign a library to a path.
package com.ralnoro.svcs.workspace.client.types;

public class AssignLibrefType {

  private String librefName;
  private String path;

  public String getLibrefName() { return librefName; }
  public void setLibrefName(String librefName) { this.librefName = librefName; }
  public String getPath() { return path; }
  public void setPath(String path) { this.path = path; }
}
