// Stand-in for the compute server's file entry of a listing: name, type category and name, size, change time.
package com.ralnoro.svcs.workspace.client.types;

public class SASFile {
  private String fileName;
  private TypeCategoriesType typeCategory;
  private String typeName;
  private long size;
  private long modTime;

  public String getFileName() { return fileName; }
  public void setFileName(String fileName) { this.fileName = fileName; }
  public TypeCategoriesType getTypeCategory() { return typeCategory; }
  public void setTypeCategory(TypeCategoriesType typeCategory) { this.typeCategory = typeCategory; }
  public String getTypeName() { return typeName; }
  public void setTypeName(String typeName) { this.typeName = typeName; }
  public Long getSize() { return size; }
  public void setSize(long size) { this.size = size; }
  public long getModTime() { return modTime; }
  public void setModTime(long modTime) { this.modTime = modTime; }
  /** The modification time as a calendar of the default zone. */
  public java.util.Calendar getModificationTime() {
    java.util.Calendar calendar = java.util.Calendar.getInstance();
    calendar.setTimeInMillis(modTime);
    return calendar;
  }
  /** The text after the last dot of the file name; empty when it has none. */
  public String getExtension() {
    int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
    return dot < 0 ? "" : fileName.substring(dot + 1);
  }
}
