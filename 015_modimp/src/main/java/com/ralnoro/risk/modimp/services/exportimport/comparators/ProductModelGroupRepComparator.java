package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.util.Messages;

/**
 * Compares the key fields of one {@code ProductModelGroupRep} instance in contrast to another.
 * 
 */
public class ProductModelGroupRepComparator extends BaseRepComparator {

    private ProductModelGroupRep compareRep;
    private ProductModelGroupRep compareToRep;

    /**
     * Constructor for comparison as part of a larger compare.
     * 
     * @param comparisonLog - Objects to hold comparison errors.
     * @param compareEntityName - Name of the entity being compared.
     * @param compareToEntityName - Name of the entity that is being compared to.
     */
    public ProductModelGroupRepComparator(final RepComparisonLog<RepComparisonLogEntry> comparisonLog,
            final String compareEntityName, final String compareToEntityName) {
        super(comparisonLog, compareEntityName, compareToEntityName);
    }

    /**
     * Compare the specified entity representations for commonality.
     * 
     * @param compareRep - Entity that is being compared.
     * @param compareToRep - Entity that is being compared to.
     */
    public void compareReps(final ProductModelGroupRep compareRep, final ProductModelGroupRep compareToRep) {
        this.compareRep = compareRep;
        this.compareToRep = compareToRep;
        compareEntities();
    }

    /**
     * Compare the individual fields of the entity.
     */
    private void compareEntities() {
        /* If null values, report and return out of method. */
        final boolean comparablesNull = checkComparablesNull(compareRep, compareToRep, 
        		Messages.getString("ComparableRep.ProductModelGroup.txt"));
        if (comparablesNull) {
            return;
        }
        // The section comment is added before the model group is compared, so that any nested
        // conflicts group under it.
        addComment(Messages.getString("ComparableRep.ProductModelGroups.txt"));
       
        /* Handle the model group if both are not null. */
        final ModelGroupRep compareModelGroupRep = compareRep.getModelGroup();
        final ModelGroupRep compareToModelGroupRep = compareToRep.getModelGroup();
        // Both presence flags are computed up front, so the branches below can tell whether only
        // one side has a group or neither does. When both are missing, nothing is logged.
        final boolean okToCompare = checkNotNull(compareModelGroupRep);
        final boolean okToCompareTo = checkNotNull(compareToModelGroupRep);
        if (okToCompare) {
            if (okToCompareTo) {
                final ModelGroupRepComparator mgComparator = new ModelGroupRepComparator(comparisonLog, 
                        compareEntityName, compareToEntityName);
                mgComparator.compareReps(compareModelGroupRep, compareToModelGroupRep);
            } else {
                // The final argument true marks a conflict on this entity itself, whereas the
                // model comparator passes false for its missing-part entries.
                final RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
                        Messages.getString("ComparableRep.ProductModelGroupModelGroup.txt"), 
                        compareRep, false, true);
                comparisonLog.add(logEntry);
            }
        } else if (okToCompareTo) {
            final RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
                    Messages.getString("ComparableRep.ProductModelGroupModelGroup.txt"), 
                    compareToRep, true, true);
            comparisonLog.add(logEntry);
        }
    }
}
