/*
 * Compares two hazard curve reps and records every difference in the comparison log, which is
 * shared with the base class and with the nested age-based comparator. compareReps stores both
 * reps and the age variable name in fields, and compareEntities then reads them, so
 * compareEntities relies on compareReps having run first and an instance handles one pair at a
 * time. The headers must have the same size and the same entries, in any order. Only then are the
 * age-based value arrays sorted by age, paired by position and handed, together with a column
 * index map, to HazardAgeBasedValuesRepComparator.
 */
package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.services.model.reps.HazardAgeBasedValuesRep;
import com.ralnoro.risk.modimp.services.model.reps.HazardCurvesRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Allows for the efficient comparison between two HazardCurvesRep objects.
 *
 */
public class HazardCurvesRepComparator extends BaseRepComparator {
    private HazardCurvesRep                            compareRep;
    private HazardCurvesRep                            compareToRep;
    /**
     * Header entry naming the age column, which is dropped from both headers before the age-based
     * values are compared; a null here removes nothing, because String.equals(null) is false.
     */
    private String                                     ageVariableName;

    public HazardCurvesRepComparator(RepComparisonLog<RepComparisonLogEntry> comparisonLog, String compareEntityName, String compareToEntityName) {
        super(comparisonLog, compareEntityName, compareToEntityName);
    }
    
    public void compareReps(HazardCurvesRep compareRep, HazardCurvesRep compareToRep, String ageVariableName) {
        this.compareRep = compareRep;
        this.compareToRep = compareToRep;
        this.ageVariableName = ageVariableName;
        compareEntities();
    }
    
    /**
     * Public, but it reads the fields set by compareReps; on a fresh instance it passes two nulls
     * to checkComparablesNull.
     */
    public void compareEntities() {
        boolean comparablesNull = checkComparablesNull(compareRep, compareToRep, Messages.getString("ComparableRep.HazardCurves.txt"));
        // When checkComparablesNull reports true nothing else runs, since every step below
        // dereferences both reps.
        if (comparablesNull) {
            return;
        }
        
        // Compare the header entries.
        List<String> compareHeader = compareRep.getHeader();
        // A null header on one side is logged as missing from that side, and the header check and
        // the age-based value comparison are skipped, but missing age-based values are still logged below.
        boolean okToCompare = checkNotNull(compareHeader);
        if (!okToCompare) {
            RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.HazardCurvesHeaders.txt"), compareToRep, 
                                                                       true, true);
            comparisonLog.add(logEntry);
        }
        List<String> compareToHeader = compareToRep.getHeader();
        boolean okToCompareTo = checkNotNull(compareToHeader);
        if (!okToCompareTo) {
            RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.HazardCurvesHeaders.txt"), compareRep, 
                                                                       false, true);
            comparisonLog.add(logEntry);
            
        }
        
        // Stays false when either header is null, which later blocks the age-based comparison even
        // if both value arrays exist.
        boolean headersOk = false;
        if (okToCompare && okToCompareTo) {
            // Check that the sizes are the same.
            headersOk = checkEquals(Messages.getString("EntityComparator.HazardCurves.HeaderSizeDifferent.fmt"), compareRep, compareHeader.size(), 
                                    compareToRep, compareToHeader.size(), false);
            if (!headersOk) {
                // Who knows what is going on?  Leave the building!
                return;
            }
            
            // Now make sure all of the "headers" match.
            for (String compareHeaderStr : compareHeader) {
                boolean matched = false;
                for (String compareToHeaderStr : compareToHeader) {
                    if (compareToHeaderStr.equals(compareHeaderStr)) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    checkEquals(Messages.getString("EntityComparator.HazardCurves.HeaderEntry.fmt"), compareRep, compareHeaderStr, 
                                compareToRep, (String) null, false);
                    // Who knows what is going on?  Leave the building!
                    return;
                }
            }
        }

        // Compare the age-based values.
        Comparator<HazardAgeBasedValuesRep> ageComparator = getAgeComparator();
        HazardAgeBasedValuesRep[] compareAgeBasedValues = compareRep.getAllAgeBasedHazardValues();
        okToCompare = checkNotNull(compareAgeBasedValues);
        if (!okToCompare) {
            RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.HazardAgeBasedValues.txt"), compareToRep, 
                                                                       true, true);
            comparisonLog.add(logEntry);
        }
        HazardAgeBasedValuesRep[] compareToAgeBasedValues = compareToRep.getAllAgeBasedHazardValues();
        okToCompareTo = checkNotNull(compareToAgeBasedValues);
        if (!okToCompareTo) {
            RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.HazardAgeBasedValues.txt"), compareRep, 
                                                                       false, true);
            comparisonLog.add(logEntry);
        }
        if (headersOk && okToCompare && okToCompareTo) {
            // Sort the based values by age.
            Arrays.sort(compareAgeBasedValues, ageComparator);
            Arrays.sort(compareToAgeBasedValues, ageComparator);
            okToCompare = checkEquals(Messages.getString("EntityComparator.HazardCurves.AgeBasedValuesSize.fmt"), 
                                      compareRep, compareAgeBasedValues.length, compareToRep, compareToAgeBasedValues.length, false);
            if (!okToCompare) {
                // There is a problem, so we should bail.
                return;
            }
            // Go through and compare each of the age based values.
            HazardAgeBasedValuesRepComparator ageBasedValuesComparator = new HazardAgeBasedValuesRepComparator(comparisonLog, 
                                                                                                               compareEntityName, 
                                                                                                               compareToEntityName);
            // Set the compare header.
            ageBasedValuesComparator.setCompareHeader(removeAgeVariable(compareHeader));
            // Set the age based values map.
            ageBasedValuesComparator.setAgeValuesMap(getAgeValuesMap());
            // The lengths were checked equal above, so index i is in range for both arrays.
            for (int i = 0; i < compareAgeBasedValues.length; ++i) {
                HazardAgeBasedValuesRep compareValuesRep = compareAgeBasedValues[i];
                HazardAgeBasedValuesRep compareToValuesRep = compareToAgeBasedValues[i];
                ageBasedValuesComparator.compareReps(compareValuesRep, compareToValuesRep);
            }
        }
    }
    
    /**
     * Builds, for each non-age column of the compare header, the index of the same name in the
     * compare-to header. With compare header [age, a, b], compare-to header [b, age, a] and age
     * variable age, the reduced lists are [a, b] and [b, a], giving [1, 0]. A name with no match
     * adds no entry, but compareEntities only calls this after every compare header entry was
     * matched.
     */
    private int[] getAgeValuesMap() {
        List<String> compareHeaders = removeAgeVariable(compareRep.getHeader());
        List<String> compareToHeaders = removeAgeVariable(compareToRep.getHeader());
        List<Integer> ageValueMap= new ArrayList<Integer>();
        for (String compareHeaderStr : compareHeaders) {
            for (int i = 0; i < compareToHeaders.size(); ++i) {
                if (compareToHeaders.get(i).equals(compareHeaderStr)) {
                    ageValueMap.add(Integer.valueOf(i));
                    break;
                }
            }
        }
        // Apache Commons Lang unboxes the Integer list into an int array of the same order.
        return ArrayUtils.toPrimitive(ageValueMap.toArray(new Integer[0]));
    }
    
    /**
     * Returns a new list in the original order without any entry equal to the age variable name;
     * the input list is left as it is.
     */
    private List<String> removeAgeVariable(List<String> headers) {
        List<String> headersWithoutAgeVariable = new ArrayList<String>();
        for (String header : headers) {
            if (!header.equals(ageVariableName)) {
                headersWithoutAgeVariable.add(header);
            }
        }
        return headersWithoutAgeVariable;
    }
    
    /**
     * Orders by ascending age. Equal ages compare as 0, and since Arrays.sort on objects is
     * stable, such entries keep their original relative order.
     */
    private Comparator<HazardAgeBasedValuesRep> getAgeComparator() {
        return new Comparator<HazardAgeBasedValuesRep>(){
            @Override
            public int compare(HazardAgeBasedValuesRep o1, HazardAgeBasedValuesRep o2) {
                return Integer.valueOf(o1.getAge()).compareTo(Integer.valueOf(o2.getAge()));
            }
        };
    }
}
