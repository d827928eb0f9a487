package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.util.Messages;

/**
 * Compares the key fields of one {@code OutputVariableRep} instance in contrast
 * to another.
 * 
 */
public class OutputVariableRepComparator extends BaseRepComparator {

    /**
     * Constructor for comparison as part of a larger compare.
     * 
     * @param comparisonLog - Objects to hold comparison errors.
     * @param compareEntityName - Name of the entity being compared.
     * @param compareToEntityName - Name of the entity that is being compared to.
     */
    public OutputVariableRepComparator(final RepComparisonLog<RepComparisonLogEntry> comparisonLog,
                       final String compareEntityName, final String compareToEntityName) {
        super(comparisonLog, compareEntityName, compareToEntityName);
    }

    /**
     * Compare the specified entity representations for commonality.
     * 
     * @param compareRep - Entity that is being compared.
     * @param compareToRep - Entity that is being compared to.
     */
    public void compareReps(OutputVariableRep compareRep, OutputVariableRep compareToRep) {
        // No fields are kept here, unlike the sibling comparators. The reps are passed straight
        // down, so instance state is never shared between calls.
        compareEntities(compareRep, compareToRep);
    }

    /**
     * Compare the individual fields of the entity.
     */
    private void compareEntities(OutputVariableRep compareRep, OutputVariableRep compareToRep) {
        
        /* If null values, report and return out of method. */
        final boolean comparablesNull = checkComparablesNull(compareRep, compareToRep, 
        		Messages.getString("ComparableRep.OutputVariable.txt"));
        // A null output variable on either side has already been logged, and none of its fields
        // can be read.
        if (comparablesNull) {
            return;
        }
        
        
        /* Name is not compared. */        
        checkEqualsWithEmptyAsNull(Messages.getString("EntityComparator.OutputVariable.Label.fmt"), 
                compareRep, compareRep.getLabel(), compareToRep, compareToRep.getLabel(), true);
        // Enum values are compared as their localized strings, so the logged conflict text shows
        // the display value.
        checkEquals(Messages.getString("EntityComparator.OutputVariable.RollupType.fmt"), 
                compareRep, getLocalizedEnumString(compareRep.getRollupType()), 
                compareToRep, getLocalizedEnumString(compareToRep.getRollupType()), true);
        checkEquals(Messages.getString("EntityComparator.OutputVariable.Type.fmt"), compareRep, 
                compareRep.getOutvartype(), compareToRep, compareToRep.getOutvartype(), true);
        // Booleans are turned into localized strings so that the conflict message reads naturally.
        // Two equal flags still produce equal strings.
        checkEquals(Messages.getString("EntityComparator.OutputVariable.MonetaryFlag.fmt"), compareRep, 
                getLocalizedBooleanString(compareRep.isMonetary()), compareToRep, getLocalizedBooleanString(
                compareToRep.isMonetary()), true);
        checkEquals(Messages.getString("EntityComparator.OutputVariable.ForeignExchangeFlag.fmt"), 
                compareRep, getLocalizedBooleanString(compareRep.isForeignExchange()), compareToRep,
                getLocalizedBooleanString(compareToRep.isForeignExchange()), true);
        checkEquals(Messages.getString("EntityComparator.OutputVariable.ComputationType.fmt"), 
                compareRep, getLocalizedEnumString(compareRep.getCompType()), compareToRep,
                getLocalizedEnumString(compareToRep.getCompType()), true);
        // This is the last field checked. Every check passes true as its final argument, unlike
        // ModelRepComparator, which passes false.
        checkEquals(Messages.getString("EntityComparator.OutputVariable.ArrayLength.fmt"), 
                compareRep, compareRep.getArrayLength(), compareToRep, compareToRep.getArrayLength(), true);
    }
}
