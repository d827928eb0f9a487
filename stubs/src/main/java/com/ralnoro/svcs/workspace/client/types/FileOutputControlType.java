// Stand-in for the compute server's file service: which facts a file listing carries.
package com.ralnoro.svcs.workspace.client.types;

public class FileOutputControlType {

  private boolean names;
  private boolean sizes;
  private boolean typeCategories;
  private boolean typeNames;
  private boolean modTimes;
  private boolean engines;

  public boolean isNames() { return names; }
  public void setNames(boolean names) { this.names = names; }
  public boolean isSizes() { return sizes; }
  public void setSizes(boolean sizes) { this.sizes = sizes; }
  public boolean isTypeCategories() { return typeCategories; }
  public void setTypeCategories(boolean typeCategories) { this.typeCategories = typeCategories; }
  public boolean isTypeNames() { return typeNames; }
  public void setTypeNames(boolean typeNames) { this.typeNames = typeNames; }
  public boolean isModTimes() { return modTimes; }
  public void setModTimes(boolean modTimes) { this.modTimes = modTimes; }
  public boolean isEngines() { return engines; }
  public void setEngines(boolean engines) { this.engines = engines; }
}
