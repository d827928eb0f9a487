// Stand-in for the compute server's file service: one entry of a file listing (name, type, size, change time).
package com.ralnoro.svcs.workspace.client.types;

public class SASFile {

  private String fileName;
  private String typeName;
  private String typeCategory;
  private long size;
  private long modTime;

  public String getFileName() { return fileName; }
  public void setFileName(String fileName) { this.fileName = fileName; }
  public String getTypeName() { return typeName; }
  public void setTypeName(String typeName) { this.typeName = typeName; }
  public String getTypeCategory() { return typeCategory; }
  public void setTypeCategory(String typeCategory) { this.typeCategory = typeCategory; }
  public long getSize() { return size; }
  public void setSize(long size) { this.size = size; }
  public long getModTime() { return modTime; }
  public void setModTime(long modTime) { this.modTime = modTime; }
}
