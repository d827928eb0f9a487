// Stand-in for the compute server's kinds of file entries.
package com.ralnoro.svcs.workspace.client.types;

public enum TypeCategoriesType {
  TYPE_CATEGORY_FILE,
  TYPE_CATEGORY_DIRECTORY,
  /** A data set (a .sas7bdat file). */
  TYPE_CATEGORY_SAS_TYPE
}
