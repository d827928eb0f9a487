// Stand-in for the compute server's choice of file attributes a listing returns.
package com.ralnoro.svcs.workspace.client.types;

public class FileOutputControlType {

  private boolean names;

  public boolean isNames() { return names; }
  public void setNames(boolean names) { this.names = names; }
}
