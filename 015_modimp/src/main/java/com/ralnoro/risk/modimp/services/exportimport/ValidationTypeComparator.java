package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.util.anno.NotNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.util.CollectionUtils;

/**
 * <p>This class compares two different list of validation items and determines the differences
 * between the items, if there is any.
 */
public class ValidationTypeComparator {

  /**
   * Each conflict is flattened to "type - dataType - identifier _ message", and both sides must
   * produce the same text for a match.
   */
  private static final String VAL_STRING_FORMAT = "%s - %s - %s _ %s";

  private List<String> currentConflictItems;
  private List<String> previousConflictItems;

  private List<String> conflictDifferencesPreviousNotCurrent;
  private List<String> conflictDifferencesCurrentNotPrevious;

  private List<ValidationType> currentConflicts;
  /**
   * Previous conflicts arrive as untyped parsed JSON: a list of maps keyed by the field-name
   * constants.
   */
  private List<?> previousConflicts;

  /**
   * Checks validation items for items that are same from previously submitted item
   * 
   * @param currentConflicts the currently submitted items
   * @param previousConflicts the previous items used for current evaluation
   * @return true if there are differences between the previous conflicts and the current conflicts,
   *         otherwise false
   */
  public boolean checkSameConflicts(@NotNull List<ValidationType> currentConflicts,
      @NotNull List<?> previousConflicts) {

    // Two empty lists count as no difference, and the difference lists stay as they were.
    if (CollectionUtils.isEmpty(currentConflicts) && CollectionUtils.isEmpty(previousConflicts)) {
      return false;
    }

    this.currentConflicts = currentConflicts;
    this.previousConflicts = previousConflicts;

    // Reset on every call so results from an earlier comparison don't leak in.
    this.currentConflictItems = new ArrayList<>();
    this.previousConflictItems = new ArrayList<>();
    this.conflictDifferencesPreviousNotCurrent = new ArrayList<>();
    this.conflictDifferencesCurrentNotPrevious = new ArrayList<>();

    createPreviousConflictItems();
    createCurrentConflictItems();
    boolean hasDifferences = checkForDifferences();

    return hasDifferences;

  }

  /*
   * <p> creates a list of the previous item string representation each item will be made up of the
   * validation item type, data type, identifier (name of the data item e.g.
   * record that failed), and the validation message.
   */
  private void createPreviousConflictItems() {
    LinkedHashMap map;
    // Unchecked casts; a previous list that does not hold maps of this shape fails with a
    // ClassCastException.
    List<LinkedHashMap> items = (List<LinkedHashMap>) previousConflicts;
    Iterator<LinkedHashMap> itr = items.iterator();
    while (itr.hasNext()) {
      map = itr.next();
      ImportDataStatusType validationType = ImportDataStatusType
          .fromString((String) map.get(ValidationType.VALIDATION_TYPE));
      List<LinkedHashMap> validationItems = (List)map.get(ValidationType.VALIDATION_ITEMS);
      Iterator<LinkedHashMap> viItr = validationItems.iterator();
      while(viItr.hasNext()){
        LinkedHashMap viMap = viItr.next();
        ExportDataType dataType = ExportDataType
            .fromString((String) viMap.get(ValidationTypeItem.DATA_TYPE));

        List<LinkedHashMap> dataItems = (List)viMap.get(ValidationTypeItem.DATA_ITEMS);
        Iterator<LinkedHashMap> diItr = dataItems.iterator();
        while (diItr.hasNext()) {
          LinkedHashMap dataItem = diItr.next();
          // These literal keys must match the JSON names produced for a data item.
          String identifier = (String)dataItem.get("identifier");
          String validationMsg = (String)dataItem.get("validationMessage");
          String validationStr = String.format(VAL_STRING_FORMAT, validationType, dataType,
              identifier, validationMsg);
          previousConflictItems.add(validationStr);
        }
      }
    }

  }

  private void createCurrentConflictItems() {
    String validationStr;
    for (ValidationType validationType : currentConflicts) {
      for (ValidationTypeItem validationTypeItem : validationType.getValidationItems()) {
        for (ValidationDataItem validationDataItem : validationTypeItem.getDataItems()) {
          // The type is written by name(), while the data type relies on its toString, which must
          // match the text the previous side produces through fromString.
          validationStr = String.format(VAL_STRING_FORMAT, validationType.getValidationType().name(),
              validationTypeItem.getDataType(),
              validationDataItem.getIdentifier(),
              validationDataItem.getValidationMessage());
          currentConflictItems.add(validationStr);
        }
      }
    }
  }

  private boolean checkForDifferences() {
    // A multiset difference: each match removes a single occurrence, so duplicates count. For
    // example, previous [A, A] against current [A] leaves one A in previous-not-current.
    for (String previousConflictItem : previousConflictItems) {
      if (!currentConflictItems.contains(previousConflictItem)) {
        conflictDifferencesPreviousNotCurrent.add(previousConflictItem);
      } else {
        // This changes currentConflictItems, so whatever remains afterwards is exactly what is new
        // in the current list.
        currentConflictItems.remove(previousConflictItem);
      }
    }

    if (currentConflictItems.size() > 0) {
      conflictDifferencesCurrentNotPrevious.addAll(currentConflictItems);
    }

    return conflictDifferencesPreviousNotCurrent.size() > 0 ||
        conflictDifferencesCurrentNotPrevious.size() > 0;
  }

  /**
   * Gets all items in the previous conflicts that are not part of the current conflict.
   * 
   * @return a list of missing previous items.
   */
  public List<String> getConflictDifferencesPreviousNotCurrent() {
    return conflictDifferencesPreviousNotCurrent;
  }

  /**
   * Gets the list of items in the current conflict item list that is not in the previous
   * 
   * @return a list of new items in the current
   */
  public List<String> getConflictDifferencesCurrentNotPrevious() {
    return conflictDifferencesCurrentNotPrevious;
  }
}
