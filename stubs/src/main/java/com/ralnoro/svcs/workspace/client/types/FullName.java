// Stand-in for the compute server's file service: a file's name, as parent directory and short name, and its full path.
package com.ralnoro.svcs.workspace.client.types;

public class FullName {

  private String parentName;
  private String shortName;
  private String fullPath;

  public String getParentName() { return parentName; }
  public void setParentName(String parentName) { this.parentName = parentName; }
  public String getShortName() { return shortName; }
  public void setShortName(String shortName) { this.shortName = shortName; }
  public String getFullPath() { return fullPath; }
  public void setFullPath(String fullPath) { this.fullPath = fullPath; }
}
