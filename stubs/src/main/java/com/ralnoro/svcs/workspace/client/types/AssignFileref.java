// Stand-in for the compute server's request to assign a file reference.
package com.ralnoro.svcs.workspace.client.types;

public class AssignFileref {
  private String requestedName;
  private String accessMethodOrDevice;
  private String externalFile;
  private String hostOptions;

  public String getRequestedName() { return requestedName; }
  public void setRequestedName(String requestedName) { this.requestedName = requestedName; }
  public String getAccessMethodOrDevice() { return accessMethodOrDevice; }
  public void setAccessMethodOrDevice(String accessMethodOrDevice) { this.accessMethodOrDevice = accessMethodOrDevice; }
  /** Path of the file or directory on the server. */
  public String getExternalFile() { return externalFile; }
  public void setExternalFile(String externalFile) { this.externalFile = externalFile; }
  public String getHostOptions() { return hostOptions; }
  public void setHostOptions(String hostOptions) { this.hostOptions = hostOptions; }
}
