// Stand-in for the compute server's file service: a path split into parent and short name.
package com.ralnoro.svcs.workspace.client.types;

public class SplitNameResponse {

  private String parentName;
  private String shortName;

  public String getParentName() { return parentName; }
  public void setParentName(String parentName) { this.parentName = parentName; }
  public String getShortName() { return shortName; }
  public void setShortName(String shortName) { this.shortName = shortName; }
}
