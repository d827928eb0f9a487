// Stand-in for the compute server's data service: which facts of a library to report.
package com.ralnoro.svcs.workspace.client.types;

public class LevelInfoType {

  private boolean includePhysicalName;
  private boolean includeInfoPropertyNames;
  private boolean includeInfoPropertyValues;
  private boolean includeLibraryAttrs;

  public boolean isIncludePhysicalName() { return includePhysicalName; }
  public void setIncludePhysicalName(boolean includePhysicalName) { this.includePhysicalName = includePhysicalName; }
  public boolean isIncludeInfoPropertyNames() { return includeInfoPropertyNames; }
  public void setIncludeInfoPropertyNames(boolean includeInfoPropertyNames) { this.includeInfoPropertyNames = includeInfoPropertyNames; }
  public boolean isIncludeInfoPropertyValues() { return includeInfoPropertyValues; }
  public void setIncludeInfoPropertyValues(boolean includeInfoPropertyValues) { this.includeInfoPropertyValues = includeInfoPropertyValues; }
  public boolean isIncludeLibraryAttrs() { return includeLibraryAttrs; }
  public void setIncludeLibraryAttrs(boolean includeLibraryAttrs) { this.includeLibraryAttrs = includeLibraryAttrs; }
}
