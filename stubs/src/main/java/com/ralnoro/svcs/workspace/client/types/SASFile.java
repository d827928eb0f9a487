// Stand-in for the compute server's file entry of a listing.
package com.ralnoro.svcs.workspace.client.types;

public class SASFile {

  private String fileName;
  private TypeCategoriesType typeCategory;

  public String getFileName() { return fileName; }
  public void setFileName(String fileName) { this.fileName = fileName; }
  public TypeCategoriesType getTypeCategory() { return typeCategory; }
  public void setTypeCategory(TypeCategoriesType typeCategory) { this.typeCategory = typeCategory; }
}
