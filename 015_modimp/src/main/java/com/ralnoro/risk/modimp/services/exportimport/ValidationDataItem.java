/*
 * Holds an identifier, a validation message and the comparisons made for one entity. It does not
 * override equals or hashCode, so two items are equal only when they are the same object.
 */
package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonRep;
import java.util.List;

/**
 * One item of an import's validation: which entity and what was found.
 */
public class ValidationDataItem {

    private List<RepComparisonRep> comparisons;
    private String identifier;
    private String validationMessage;

    /**
     * Leaves every field null, for readers that fill the object through the setters.
     */
    public ValidationDataItem() {
    }

    /**
     * Sets only the identifier and the message; comparisons stay null until setComparisons is
     * called.
     */
    public ValidationDataItem(String identifier, String validationMessage) {
        this.identifier = identifier;
        this.validationMessage = validationMessage;
    }

    public List<RepComparisonRep> getComparisons() {
        return comparisons;
    }

    public void setComparisons(List<RepComparisonRep> comparisons) {
        this.comparisons = comparisons;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getValidationMessage() {
        return validationMessage;
    }

    public void setValidationMessage(String validationMessage) {
        this.validationMessage = validationMessage;
    }
}
