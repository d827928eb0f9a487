/*
 * Records what an import's validation found for one entity: an identifier, a message and the
 * comparisons made. It can also keep the entity itself for lookups, but that entity is never
 * written to JSON. Equality and hashing use the identifier alone, so a set holds at most one item
 * per identifier.
 */
package com.ralnoro.risk.modimp.services.exportimport.reps;

import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import java.util.List;
import java.util.Objects;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * One item of an import's validation: which entity and what was found. Items of the same identifier are equal.
 */
public class ValidationDataItemRep {

    /**
     * The sole basis of equals and hashCode; changing it while the item sits in a hash set or map
     * breaks lookups of that item.
     */
    private String identifier;
    private String validationMessage;
    private List<RepComparisonRep> comparisons;

    /**
     * Leaves the entity null, so an item built this way reports isEntityHidden as false.
     */
    public ValidationDataItemRep() {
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

    public List<RepComparisonRep> getComparisons() {
        return comparisons;
    }

    public void setComparisons(List<RepComparisonRep> comparisons) {
        this.comparisons = comparisons;
    }

    /** The entity to import; not written out. */
    @JsonIgnore
    private Object entity;

    /**
     * The only way to set the entity, since the class has no setter for it.
     */
    public ValidationDataItemRep(String identifier, Object entity, String validationMessage) {
        this.identifier = identifier;
        this.entity = entity;
        this.validationMessage = validationMessage;
    }

    /** Whether the entity to import is a hidden model group or model. */
    @JsonIgnore
    public boolean isEntityHidden() {
        // Gives true only for a ModelGroupRep or ModelRep whose isHidden is true. A null entity or
        // any other type gives false.
        return (entity instanceof ModelGroupRep && ((ModelGroupRep) entity).isHidden())
            || (entity instanceof ModelRep && ((ModelRep) entity).isHidden());
    }

    /**
     * Two items with the same identifier are equal even if their messages differ. For example,
     * ("A", x, "ok") equals ("A", y, "missing"), and two items with null identifiers are equal
     * too.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ValidationDataItemRep && Objects.equals(identifier, ((ValidationDataItemRep) obj).identifier);
    }

    /**
     * Objects.hashCode gives 0 for a null identifier, consistent with equals treating two nulls as
     * equal.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(identifier);
    }
}
