// Stand-in for the compute server's request to assign a file reference.
package com.ralnoro.svcs.workspace.client.types;

public class AssignFileref {

  private String requestedName;
  private String accessMethodOrDevice;

  public String getRequestedName() { return requestedName; }
  public void setRequestedName(String requestedName) { this.requestedName = requestedName; }
  public String getAccessMethodOrDevice() { return accessMethodOrDevice; }
  public void setAccessMethodOrDevice(String accessMethodOrDevice) { this.accessMethodOrDevice = accessMethodOrDevice; }
}
