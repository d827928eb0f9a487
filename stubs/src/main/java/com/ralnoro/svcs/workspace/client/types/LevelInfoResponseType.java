// Stand-in for the compute server's data service: facts of a library (its physical paths).
package com.ralnoro.svcs.workspace.client.types;

public class LevelInfoResponseType {

  private com.ralnoro.svcs.streaming.client.types.ArrayOfStringsType physicalName;

  public com.ralnoro.svcs.streaming.client.types.ArrayOfStringsType getPhysicalName() { return physicalName; }
  public void setPhysicalName(com.ralnoro.svcs.streaming.client.types.ArrayOfStringsType physicalName) { this.physicalName = physicalName; }
}
