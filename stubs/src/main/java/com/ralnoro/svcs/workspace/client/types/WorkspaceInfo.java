// Stand-in for the compute server's description of a workspace.
package com.ralnoro.svcs.workspace.client.types;

public class WorkspaceInfo {

  private final String id;

  public WorkspaceInfo(String id) {
    this.id = id;
  }

  public String getID() { return id; }
}
