package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.UdlRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.util.Collection;
import java.util.List;

/**
 * Class for comparing two UDL Reps
 */
public class UdlRepComparator extends BaseRepComparator {

	// instance vars
	private UdlRep compareRep;
	private UdlRep compareToRep;

	/**
	 * primary constructor
	 * 
	 * @param comparisonLog a {@link RepComparisonLog} to append new log entries with compare results to
	 * @param compareEntityName string name of the entity being compared from
	 * @param compareToEntityName string name of the entity being compared to
	 */
	public UdlRepComparator(RepComparisonLog<RepComparisonLogEntry> comparisonLog, String compareEntityName,
			String compareToEntityName) {
		super(comparisonLog, compareEntityName, compareToEntityName);
	}

	/**
	 * Compare the two given UDL Reps
	 * 
	 * @param compareRep UDL to compare from
	 * @param compareToRep UDL values to compare to
	 */
	public void compareReps(UdlRep compareRep, UdlRep compareToRep) {
		this.compareRep = compareRep;
		this.compareToRep = compareToRep;
		// The reps are kept in fields so compareEntities reads them; the comparator reuses state
		// across calls, so calls must not overlap.
		compareEntities();
	}

	/**
	 * Internal compare method to compare internal entities
	 * <p>
	 * The {@link #compareRep} and {@link #compareToRep} entities are the ones used for all data value access
	 */
	private void compareEntities() {
		// compare/validate null values
		boolean comparablesNull = checkComparablesNull(compareRep, compareToRep,
				Messages.getString("ComparableRep.UDL.txt")); //$NON-NLS-1$
		// When one or both UDLs are null, that is handled by the null check and nothing else is
		// compared.
		if (comparablesNull) {
			return;
		}

		// compare the UDL Text
		checkEqualsUdlText(Messages.getString("EntityComparator.Udl.Text.txt"), compareRep, //$NON-NLS-1$
				compareRep.getText(), compareToRep, compareToRep.getText(), true);

		/*
		 * Compare the Output Variables contained in the given UDL Rep
		 */
		Collection<OutputVariableRep> compareRepOutputVars = compareRep.getOutputVars();
		Collection<OutputVariableRep> compareToRepOutputVars = compareToRep.getOutputVars();
		// Output-variable collections are compared only when both sides pass checkNotNull; if
		// neither does, nothing is logged.
		boolean okToCompare = checkNotNull(compareRepOutputVars);
		boolean okToCompareTo = checkNotNull(compareToRepOutputVars);
		if (okToCompare) {
			if (okToCompareTo) {
				// both have output variables, pair them accordingly for comparison
				List<ComparableEntityPair<OutputVariableRep, OutputVariableRep>> outVarRepsThatCanBeCompared = determineComparableOutputVariables(
						compareRepOutputVars, compareToRepOutputVars);
				// One comparator is shared by all pairs because compareReps resets its fields on
				// each call.
				OutputVariableRepComparator outVarComparator = new OutputVariableRepComparator(comparisonLog,
						compareEntityName, compareToEntityName);
				for (ComparableEntityPair<OutputVariableRep, OutputVariableRep> comparableOutputVariablePair : outVarRepsThatCanBeCompared) {
					outVarComparator.compareReps(comparableOutputVariablePair.getCompareEntity(),
							comparableOutputVariablePair.getCompareToEntity());
				} // end-for comparable output variable pairs
			} else {
				// compareToRep exists but has no output variables
				// add comment to log
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						Messages.getString("ComparableRep.OutputVariables.txt"), compareRep, false, true);//$NON-NLS-1$
				// reverseEntities false: the variables exist on the compare side and are missing
				// on the compare-to side.
				comparisonLog.add(logEntry);
			} // end-else compareToRep exists but has no output variables
		} else if (okToCompareTo) {
			// compareRep exists but has no output variables
			// add comment to log
			RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
					Messages.getString("ComparableRep.OutputVariables.txt"), compareToRep, true, true);//$NON-NLS-1$
			// reverseEntities true: the variables are missing on the compare side and exist on the
			// compare-to side.
			comparisonLog.add(logEntry);
		} // end-else compareToRepOutputVars exists and compareRepOutputVars does not exist
	}

}
