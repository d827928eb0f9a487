package com.ralnoro.risk.modimp.util;

import com.ralnoro.svcs.workspace.client.types.SASFile;
import com.ralnoro.svcs.workspace.client.types.TypeCategoriesType;

import org.apache.commons.collections.Predicate;

/**
 *  Used in conjunction with the apache utils package method 'filter' to select
 *  only SAS datasets from a collection. 
 *  
 *  Example:
 *  
 *  List<SASFile> candidates =  dsif.getDirectoryContents().getMemberInfo();
 *  Predicate filter = new SASFileDatasetPredicate();
 *  CollectionUtils.filter(candidates,  filter);
 */
public class SASFileDatasetPredicate implements Predicate {
  /**
   * Used by apache commons CollectionUtils to implement a method to filter out all the
   * sas datasets from an apache collection. 
   */
  @Override
  public boolean evaluate(Object file) {
    // Any element that is not a SASFile throws ClassCastException, so the collection must hold
    // only SASFile objects.
    SASFile sasFile = (SASFile) file;
    // Keeps only members whose type category is the SAS type, which the class describes as
    // datasets.
    return (sasFile.getTypeCategory() == TypeCategoriesType.TYPE_CATEGORY_SAS_TYPE);
  }
}
