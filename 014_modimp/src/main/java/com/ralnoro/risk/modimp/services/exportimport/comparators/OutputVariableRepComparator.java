/*
 * Compares two output variable representations field by field and records each result in the
 * comparison log given to the constructor, through checks inherited from BaseRepComparator.
 * compareReps is the entry point and hands both sides to compareEntities. compareEntities stops
 * after the null check when checkComparablesNull reports a null side, and otherwise runs six
 * checks in a fixed order.
 */
package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.util.Messages;

public class OutputVariableRepComparator extends BaseRepComparator
{

	public OutputVariableRepComparator(
			RepComparisonLog<RepComparisonLogEntry> comparisonLog, String compareEntityName, String compareToEntityName)
	{
		super(comparisonLog, compareEntityName, compareToEntityName);
	}

	public void compareReps(OutputVariableRep compareRep, OutputVariableRep compareToRep)
	{
		compareEntities(compareRep, compareToRep);
	}

	private void compareEntities(OutputVariableRep compareRep, OutputVariableRep compareToRep)
	{
		boolean comparablesNull = checkComparablesNull(compareRep, compareToRep, 
			Messages.getString("ComparableRep.OutputVariable.txt"));
		if (comparablesNull) {
			return;
		}
		// The label check treats an empty label like a null one. The enum and boolean fields below
		// are first turned into localized strings, so checkEquals receives and logs that localized
		// text. Every check here passes true as its trailing flag.
		checkEqualsWithEmptyAsNull(Messages.getString("EntityComparator.OutputVariable.Label.fmt"), compareRep, compareRep.getLabel(), compareToRep, compareToRep.getLabel(), true);
		checkEquals(Messages.getString("EntityComparator.OutputVariable.RollupType.fmt"), compareRep, getLocalizedEnumString(compareRep.getRollupType()), compareToRep, getLocalizedEnumString(compareToRep.getRollupType()), true);
		checkEquals(Messages.getString("EntityComparator.OutputVariable.MonetaryFlag.fmt"), compareRep, getLocalizedBooleanString(compareRep.isMonetary()), compareToRep, getLocalizedBooleanString(compareToRep.isMonetary()), true);
		checkEquals(Messages.getString("EntityComparator.OutputVariable.ForeignExchangeFlag.fmt"), compareRep, getLocalizedBooleanString(compareRep.isForeignExchange()), compareToRep, getLocalizedBooleanString(compareToRep.isForeignExchange()), true);
		checkEquals(Messages.getString("EntityComparator.OutputVariable.ComputationType.fmt"), compareRep, getLocalizedEnumString(compareRep.getComputationType()), compareToRep, getLocalizedEnumString(compareToRep.getComputationType()), true);
		checkEquals(Messages.getString("EntityComparator.OutputVariable.ArrayLength.fmt"), compareRep, compareRep.getArrayLength(), compareToRep, compareToRep.getArrayLength(), true);
	}
}
