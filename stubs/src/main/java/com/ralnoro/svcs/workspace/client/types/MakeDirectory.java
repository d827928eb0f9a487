// Stand-in for the compute server's file service: request to make a directory.
package com.ralnoro.svcs.workspace.client.types;

public class MakeDirectory {

  private String parentPath;
  private String name;

  public String getParentPath() { return parentPath; }
  public void setParentPath(String parentPath) { this.parentPath = parentPath; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
}
