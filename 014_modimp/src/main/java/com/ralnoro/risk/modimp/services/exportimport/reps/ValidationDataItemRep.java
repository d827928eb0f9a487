package com.ralnoro.risk.modimp.services.exportimport.reps;

import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonRep;
import java.util.List;

/**
 * One item of an import's validation: which entity, whether it is hidden, and what was found.
 */
public class ValidationDataItemRep {

    private List<RepComparisonRep> comparisons;
    private String identifier;
    private boolean entityHidden;
    private String validationMessage;

    public ValidationDataItemRep() {
    }

    public ValidationDataItemRep(String identifier, boolean entityHidden, String validationMessage) {
        this.identifier = identifier;
        this.entityHidden = entityHidden;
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

    public boolean isEntityHidden() {
        return entityHidden;
    }

    public void setEntityHidden(boolean entityHidden) {
        this.entityHidden = entityHidden;
    }

    public String getValidationMessage() {
        return validationMessage;
    }

    public void setValidationMessage(String validationMessage) {
        this.validationMessage = validationMessage;
    }
}
