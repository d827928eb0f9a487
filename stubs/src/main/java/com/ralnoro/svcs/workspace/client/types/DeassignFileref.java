// Stand-in for the compute server's request to release a file reference.
package com.ralnoro.svcs.workspace.client.types;

public class DeassignFileref {
  private String name;

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
}
