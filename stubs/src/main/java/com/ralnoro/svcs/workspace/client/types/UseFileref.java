// Stand-in for the compute server's request to use an assigned file reference.
package com.ralnoro.svcs.workspace.client.types;

public class UseFileref {

  private String name;

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
}
