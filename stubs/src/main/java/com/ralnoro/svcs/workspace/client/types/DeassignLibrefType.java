// Stand-in for the compute server's data service: request to drop a library.
package com.ralnoro.svcs.workspace.client.types;

public class DeassignLibrefType {

  private String librefName;

  public String getLibrefName() { return librefName; }
  public void setLibrefName(String librefName) { this.librefName = librefName; }
}
