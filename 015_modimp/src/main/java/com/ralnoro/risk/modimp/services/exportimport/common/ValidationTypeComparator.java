/*
 * Compares a current list of validation conflicts with a previous list that arrives as nested
 * maps, and reports which conflicts appear on only one side. checkSameConflicts turns both sides
 * into strings of one shared format, one string per data item. It then matches them as multisets
 * in checkForDifferences. The two difference lists are instance state, rebuilt by each call that
 * gets past the empty check and read through the getters afterwards.
 */
package com.ralnoro.risk.modimp.services.exportimport.common;


import com.ralnoro.risk.modimp.services.exportimport.ImportDataStatusType;
import com.ralnoro.risk.modimp.services.exportimport.reps.ValidationDataItemRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ValidationTypeItemRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ValidationTypeRep;
import com.ralnoro.util.anno.NotNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.util.CollectionUtils;

/**
 * This class compares a set of validation types against a previous set of validation types, and determines if there are any differences.
 * The previous set of validations is a list of maps built from a previous set of validation conflicts.
 * The previous set is compared to the current set and the differences in each direction are available through the getters.
 */
public class ValidationTypeComparator {
    /**
     * Key for one data item, made of validation type, data type, identifier and message. Two items
     * match only when all four parts render to the same text, and a null part renders as "null".
     */
    private static final String VAL_STRING_FORMAT = "%s - %s - %s _ %s";

    private List<ValidationTypeRep> currentConflicts;

    /**
     * Elements are cast to LinkedHashMap and read through the keys validationType,
     * validationItems, dataType, dataItems, identifier and validationMessage. Any other element
     * type fails with ClassCastException.
     */
    private List<?> previousConflicts;

    private List<String> currentConflictItems;
    private List<String> previousConflictItems;

    private List<String> conflictDifferencesPreviousNotCurrent;
    private List<String> conflictDifferencesCurrentNotPrevious;

    /**
     * Returns true when the two sides differ in either direction and false when every item on one
     * side has a matching copy on the other.
     */
    public boolean checkSameConflicts(@NotNull List<ValidationTypeRep> currentConflicts, @NotNull List<?> previousConflicts) {
        // When both sides are empty, it returns false at once without rebuilding the lists. The
        // getters then still return the results of an earlier call, or null on a fresh instance.
        if (CollectionUtils.isEmpty(currentConflicts) && CollectionUtils.isEmpty(previousConflicts)) {
            return false;
        }
        this.currentConflicts = currentConflicts;
        this.previousConflicts = previousConflicts;

        // New lists for each call keep the results of an earlier comparison out of this one.
        currentConflictItems = new ArrayList<String>();
        previousConflictItems = new ArrayList<String>();
        conflictDifferencesPreviousNotCurrent = new ArrayList<String>();
        conflictDifferencesCurrentNotPrevious = new ArrayList<String>();

        // Both sides must be built before checkForDifferences runs, because it consumes the
        // current list.
        createPreviousConflictItems();
        createCurrentConflictItems();
        boolean hasDifferences = checkForDifferences();

        return hasDifferences;
    }

    @SuppressWarnings("unchecked")
    private void createPreviousConflictItems() {
        List<LinkedHashMap> items = (List<LinkedHashMap>) previousConflicts;
        Iterator itr = items.iterator();
        while(itr.hasNext()) {
            LinkedHashMap map = (LinkedHashMap) itr.next();
            ImportDataStatusType validationType = ImportDataStatusType.fromString((String) map.get("validationType"));
            List<LinkedHashMap> validationItems = (List) map.get("validationItems");
            // A missing validationItems or dataItems entry yields null here, and the iterator call
            // then throws NullPointerException.
            Iterator viItr = validationItems.iterator();
            while (viItr.hasNext()) {
                LinkedHashMap viMap = (LinkedHashMap) viItr.next();
                ExportDataType dataType = ExportDataType.fromString((String) viMap.get("dataType"));
                List<LinkedHashMap> dataItems = (List) viMap.get("dataItems");
                Iterator diItr = dataItems.iterator();
                while(diItr.hasNext()) {
                    LinkedHashMap dataItem = (LinkedHashMap) diItr.next();
                    String identifier = (String) dataItem.get("identifier");
                    String validationMsg = (String) dataItem.get("validationMessage");
                    // The parsed type values pass through %s, so they appear as their toString
                    // text.
                    String validationStr = String.format(VAL_STRING_FORMAT, validationType, dataType, identifier, validationMsg);
                    previousConflictItems.add(validationStr);
                }
            }
        }
    }

    private void createCurrentConflictItems() {
        for (ValidationTypeRep validationType : currentConflicts) {
            for (ValidationTypeItemRep validationTypeItem : validationType.getValidationItems()) {
                for (ValidationDataItemRep validationDataItem : validationTypeItem.getDataItems()) {
                    // The current side renders the validation type with name(). It matches a
                    // previous string only when the previous side's toString gives the same text.
                    String validationStr = String.format(VAL_STRING_FORMAT, validationType.getValidationType().name(),
                        validationTypeItem.getDataType(), validationDataItem.getIdentifier(), validationDataItem.getValidationMessage());
                    currentConflictItems.add(validationStr);
                }
            }
        }
    }

    /**
     * Works as a multiset comparison: each previous string that is found removes one equal copy
     * from the current list, and whatever remains there is new. Example: previous [A, A, B],
     * current [A, C]. The first A removes A from current, the second A and B go to
     * previous-not-current, and C is left as current-not-previous, so the result is true.
     */
    private boolean checkForDifferences() {
        for (String previousConflictItem : previousConflictItems) {
            if (!currentConflictItems.contains(previousConflictItem)) {
                conflictDifferencesPreviousNotCurrent.add(previousConflictItem);
            }
            else {
                // remove drops only the first equal copy, which is what lets duplicates be counted
                // one by one. It also leaves currentConflictItems holding only the unmatched
                // strings.
                currentConflictItems.remove(previousConflictItem);
            }
        }
        if (currentConflictItems.size() > 0) {
            conflictDifferencesCurrentNotPrevious.addAll(currentConflictItems);
        }
        return ((conflictDifferencesPreviousNotCurrent.size() > 0) || (conflictDifferencesCurrentNotPrevious.size() > 0));
    }

    /**
     * Returns the list filled by the last call that got past the empty check; a later such call
     * replaces it with a new list.
     */
    public List<String> getConflictDifferencesPreviousNotCurrent() {
        return conflictDifferencesPreviousNotCurrent;
    }

    public List<String> getConflictDifferencesCurrentNotPrevious() {
        return conflictDifferencesCurrentNotPrevious;
    }
}
