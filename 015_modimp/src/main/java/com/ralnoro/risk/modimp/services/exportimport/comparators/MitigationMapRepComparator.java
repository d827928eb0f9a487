/*
 * Compares two mitigation maps by name and then item by item, writing results into the comparison
 * log that is passed on to every nested comparator. compareReps stores both maps in fields before
 * compareEntities reads them. Maps with different names are marked non-comparable on both sides
 * with a conflict comment, and nothing else is checked. Otherwise items are paired by type and
 * method name, unpaired items on either side are logged, and each pair goes to one reused
 * MitigationMapItemRepComparator, which in turn compares the two methods.
 */
package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Allows for the efficient comparison between two MitigationMapRep objects.  It will further call
 * the compareEntities method for comparing mitigation map item pairs.
 *
 */
public class MitigationMapRepComparator extends BaseRepComparator {
    private MitigationMapRep compareRep;
    private MitigationMapRep compareToRep;

    public MitigationMapRepComparator(String compareEntityName, String compareToEntityName) {
        super(compareEntityName, compareToEntityName);
    }

    public MitigationMapRepComparator(RepComparisonLog<RepComparisonLogEntry> comparisonLog, String compareEntityName, String compareToEntityName) {
        super(comparisonLog, compareEntityName, compareToEntityName);
    }

    public void compareReps(MitigationMapRep compareRep, MitigationMapRep compareToRep) {
        this.compareRep = compareRep;
        this.compareToRep = compareToRep;
        compareEntities();
    }
    
    private void compareEntities() {
        // The section comment is written before the null check, so it appears even when one map is
        // null.
        addComment(Messages.getString("ComparableRep.MitigationMaps.txt"));
        
        boolean comparablesNull = checkComparablesNull(compareRep, compareToRep, Messages.getString("ComparableRep.MitigationMap.txt"));
        if (comparablesNull) {
            return;
        }
        
        // Make sure the names are the same, for a proper comparison.
        if (!compareRep.getName().equals(compareToRep.getName())) {
            // Add to the comparison log so both objects will be considered non-comparable.
            RepComparisonLogEntry logEntry = new RepComparisonLogEntry(compareRep.getCompareId(), compareRep, false, false);
            comparisonLog.add(logEntry);
            logEntry = new RepComparisonLogEntry(compareToRep.getCompareId(), compareToRep, true, false);
            comparisonLog.add(logEntry);
            
            comparisonLog.addConflictCommentEntry(MessageFormat.format(Messages.getString("EntityComparator.MitigationMap.DidNotCompare.fmt"), 
                                                                       compareRep.getCompareId(), compareToRep.getCompareId()));
            return;
        }
        
        // Only reached when the names are equal, so both name arguments carry the same value.
        addComparingComment(getCompareType(compareRep), compareRep.getName(), getCompareType(compareToRep), compareToRep.getName());
        // Compare the MitigationMapItem objects.
        Collection<MitigationMapItemRep> compareRepMitigationMapItems = compareRep.getMapEntries();
        Collection<MitigationMapItemRep> compareToRepMitigationMapItems = compareToRep.getMapEntries();
        boolean okToCompare = checkNotNull(compareRepMitigationMapItems);
        boolean okToCompareTo = checkNotNull(compareToRepMitigationMapItems);
        // Same four-way split as for methods. Both collections present are matched and compared,
        // one missing logs one entry against the map that has items, and neither present logs
        // nothing. The last flag is false here, whereas the item comparator passes true for its
        // missing-method entries.
        if (okToCompare) {
            if (okToCompareTo) {
                // Get the comparable pairs that can be compared.
                List<ComparableEntityPair<MitigationMapItemRep, MitigationMapItemRep>> mitigationMapItemRepsThatCanBeCompared = 
                                             determineComparableMitigationMapItemReps(compareRepMitigationMapItems, compareToRepMitigationMapItems);
                // Reused for every pair; each compareReps call replaces its stored items before
                // comparing.
                MitigationMapItemRepComparator mitigationMapItemRepComparator = 
                                               new MitigationMapItemRepComparator(comparisonLog, compareEntityName, compareToEntityName);
                for (ComparableEntityPair<MitigationMapItemRep, MitigationMapItemRep> compareMapItemRepPair : 
                                          mitigationMapItemRepsThatCanBeCompared) 
                {
                    mitigationMapItemRepComparator.compareReps(compareMapItemRepPair.getCompareEntity(), 
                                                               compareMapItemRepPair.getCompareToEntity());
                }
            }
            else {
                RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.MitigationMapItems.txt"), compareRep, 
                                                                           false, false);
                comparisonLog.add(logEntry);
            }
        }
        else if (okToCompareTo) {
            RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.MitigationMapItems.txt"), compareToRep, 
                                                                       true, false);
            comparisonLog.add(logEntry);
        }
    }
    
    /**
     * Pairs each compare item with the first compare-to item of the same type whose method has the
     * same name, then logs the leftovers on both sides. For compare items [(T1, m1), (T2, m2)] and
     * compare-to items [(T1, m1), (T1, m3)], the result is one pair for m1, plus the compare-side
     * entry - m2 and the compare-to entry - m3.
     */
    private List<ComparableEntityPair<MitigationMapItemRep, MitigationMapItemRep>> determineComparableMitigationMapItemReps(Collection<MitigationMapItemRep> compareReps, Collection<MitigationMapItemRep> compareToReps) {
        // Do an intelligent match to see which MitigationMapItemRep entries can be compared.
        List<MitigationMapItemRep> repsThatCanNOTBeCompared = new ArrayList<MitigationMapItemRep>();
        List<MitigationMapItemRep> compareToRepsNotMatched = new ArrayList<MitigationMapItemRep>();
        // Starts as a copy of every compare-to item; each paired item is removed, so what is left
        // at the end are the compare-to items that found no partner.
        compareToRepsNotMatched.addAll(compareToReps);
        List<ComparableEntityPair<MitigationMapItemRep, MitigationMapItemRep>> comparables 
                                      = new ArrayList<ComparableEntityPair<MitigationMapItemRep, MitigationMapItemRep>>();
        for (MitigationMapItemRep comparePmgRep : compareReps) {
            boolean match = false;
            for (MitigationMapItemRep compareToPmgRep  : compareToReps) {
                // Type is checked first and method name second; both the type and the method are
                // dereferenced, so items reaching this matcher need a type and a method.
                if (compareToPmgRep.getType().equals(comparePmgRep.getType())) {
                    // Compare the names of the method entities.
                    if (compareToPmgRep.getMethod().getName().equals(comparePmgRep.getMethod().getName())) {
                        ComparableEntityPair<MitigationMapItemRep, MitigationMapItemRep> cePair = 
                                new ComparableEntityPair<MitigationMapItemRep, MitigationMapItemRep>(comparePmgRep, compareToPmgRep);
                        comparables.add(cePair);
                        // List.remove drops the first element equal to this item.
                        compareToRepsNotMatched.remove(compareToPmgRep);
                        match = true;
                        // Stops at the first fitting compare-to item, so if several share a type
                        // and method name, only the earliest is paired with this compare item.
                        break;
                    }
                }
            }
            if (!match) {
                // Didn't match it to anything in the compareToReps array.  Add it to the reps that can't be compared.
                repsThatCanNOTBeCompared.add(comparePmgRep);
            }
        }
        
        // Anything unmatched is not in common.
        if (repsThatCanNOTBeCompared.size() > 0) {
            // Add to the comparison log.
            for (MitigationMapItemRep comparePmgRep : repsThatCanNOTBeCompared) {
                // Use indentation to add the non-comparable mitigation map item.
                RepComparisonLogEntry logEntry = new RepComparisonLogEntry("- " + comparePmgRep.getMethod().getName(), comparePmgRep, false, true);
                comparisonLog.add(logEntry);
            }
        }
        if (compareToRepsNotMatched.size() > 0) {
            // Add to the comparison log.
            for (MitigationMapItemRep compareToPmgRep : compareToRepsNotMatched) {
                // Same format for the compare-to leftovers, with the flag true as for every
                // compare-to entry here.
                RepComparisonLogEntry logEntry = new RepComparisonLogEntry("- " + compareToPmgRep.getMethod().getName(), compareToPmgRep, true, true);
            comparisonLog.add(logEntry);
            }
        }
        // Pairs come out in the iteration order of the compare collection.
        return comparables;
    }
}
