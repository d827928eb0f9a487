/*
 * Compares the mitigation methods of two mitigation map items. A method missing on either side is
 * logged, and a present pair is delegated to MipProgramRepComparator with the same shared log.
 * compareReps stores the two items in fields and then runs compareEntities, which reads them.
 */
package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.util.Messages;

/**
 * Allows for the efficient comparison between two MitigationMapItemRep
 * objects. 
 *
 */
public class MitigationMapItemRepComparator extends BaseRepComparator {
    private MitigationMapItemRep compareRep;
    private MitigationMapItemRep compareToRep;

    public MitigationMapItemRepComparator(RepComparisonLog<RepComparisonLogEntry> comparisonLog, String compareEntityName, String compareToEntityName) {
        super(comparisonLog, compareEntityName, compareToEntityName);
    }
    
    public void compareReps(MitigationMapItemRep compareRep, MitigationMapItemRep compareToRep) {
        this.compareRep = compareRep;
        this.compareToRep = compareToRep;
        compareEntities();
    }
    
    /**
     * The section comment is added only after the null check passes, so a pair stopped by
     * checkComparablesNull gets no section comment from this method.
     */
    private void compareEntities() {
        boolean comparablesNull = checkComparablesNull(compareRep, compareToRep, Messages.getString("ComparableRep.MitigationMapItem.txt"));
        if (comparablesNull) {
            return;
        }
        addComment(Messages.getString("ComparableRep.MitigationMapItems.txt"));
        
        // Compare the mitigation method if they are present.
        MipProgramRep compareMitigationMethod = compareRep.getMethod();
        MipProgramRep compareToMitigationMethod = compareToRep.getMethod();
        boolean okToCompare = checkNotNull(compareMitigationMethod);
        boolean okToCompareTo = checkNotNull(compareToMitigationMethod);
        // Four cases. When both methods are present they are compared in depth. When only one is
        // present, a single entry is logged against the item that has it, with the flag false for
        // the compare side and true for the compare-to side. When neither is present, nothing is
        // logged.
        if (okToCompare) {
            if (okToCompareTo) {
                // Compare the programs.
                MipProgramRepComparator mitigationMethodComparator = 
                                                 new MipProgramRepComparator(comparisonLog, compareEntityName, compareToEntityName);
                mitigationMethodComparator.compareReps(compareMitigationMethod, compareToMitigationMethod);
            }
            else {
                RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.MitigationMapItem.txt"), compareRep, 
                                                                           false, true);
                comparisonLog.add(logEntry);
            }
        }
        else if (okToCompareTo) {
            RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.MitigationMapItem.txt"), compareToRep, 
                                                                       true, true);
            comparisonLog.add(logEntry);
        }
    }
}
