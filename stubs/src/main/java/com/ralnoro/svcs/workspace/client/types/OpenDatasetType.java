// Stand-in for the compute server's data service: request to open a table for reading.
package com.ralnoro.svcs.workspace.client.types;

public class OpenDatasetType {

  private String datasetName;
  private boolean isReadonly;
  private boolean isSequential;

  public String getDatasetName() { return datasetName; }
  public void setDatasetName(String datasetName) { this.datasetName = datasetName; }
  public boolean isReadonly() { return isReadonly; }
  public void setIsReadonly(boolean isReadonly) { this.isReadonly = isReadonly; }
  public boolean isSequential() { return isSequential; }
  public void setIsSequential(boolean isSequential) { this.isSequential = isSequential; }
}
