// Stand-in for the compute server's file service: request to rename (move) a file.
package com.ralnoro.svcs.workspace.client.types;

public class RenameFile {

  private String oldPath;
  private String newPath;

  public String getOldPath() { return oldPath; }
  public void setOldPath(String oldPath) { this.oldPath = oldPath; }
  public String getNewPath() { return newPath; }
  public void setNewPath(String newPath) { this.newPath = newPath; }
}
