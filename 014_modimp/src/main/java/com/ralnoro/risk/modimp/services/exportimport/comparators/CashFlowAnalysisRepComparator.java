/*
 * Compares two cash-flow-analysis reps and records every difference in the comparison log
 * inherited from the base comparator. compareReps stores both reps in fields and then runs
 * compareEntities. That method checks the duration and the include-all-legs flag, and matches cash
 * flow legs by name through compareCashFlowLegs. Last, it hands the two time bucket schemes to a
 * TimeBucketSchemeRepComparator built on the same log and entity names, so log entries follow this
 * order.
 */
package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.services.model.reps.CashFlowLegRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.util.ArrayList;
import java.util.List;

/**
 * Compare two {@link CashFlowAnalysisRep} objects.
 */
public class CashFlowAnalysisRepComparator extends BaseRepComparator {
	private CashFlowAnalysisRep compareRep;
	private CashFlowAnalysisRep compareToRep;

	public CashFlowAnalysisRepComparator(String compareEntityName,
			String compareToEntityName) {
		super(compareEntityName, compareToEntityName);
	}

	public CashFlowAnalysisRepComparator(
			RepComparisonLog<RepComparisonLogEntry> comparisonLog,
			String compareEntityName, String compareToEntityName) {
		super(comparisonLog, compareEntityName, compareToEntityName);
	}

	public void compareReps(CashFlowAnalysisRep compareRep,
			CashFlowAnalysisRep compareToRep) {

		this.compareRep = compareRep;
		this.compareToRep = compareToRep;
		compareEntities();
	}

	private void compareEntities() {

		// The section heading is added before the null check, so it appears in the log even when
		// one side is missing.
		addComment(Messages.getString("ComparableRep.CashFlowAnalysis.txt"));

		boolean comparablesNull = checkComparablesNull(compareRep, compareToRep,
				Messages.getString("ComparableRep.CashFlowAnalysis.txt"));

		// The result of checkComparablesNull ends the comparison here, so neither the legs nor the
		// time bucket scheme are examined unless both reps pass.
		if (comparablesNull) {
			return;
		}

		addComparingComment(getCompareType(compareRep), compareRep.getName(),
				getCompareType(compareToRep), compareToRep.getName());

		checkEquals(
				Messages.getString("EntityComparator.CashFlowAnalysis.Duration.fmt"),
				compareRep,
				getLocalizedEnumString(compareRep.getDuration()), compareToRep,
				getLocalizedEnumString(compareToRep.getDuration()), false);
		
		checkEquals(
				Messages.getString("EntityComparator.CashFlowAnalysis.IncludeAllCashflowLegs.fmt"),
				compareRep,
				compareRep.getIncludeAllCashFlowLegs(), compareToRep,
				compareToRep.getIncludeAllCashFlowLegs(), false);

		List<CashFlowLegRep> compareRepCashFlowLegs = compareRep
				.getCashFlowLegs();
		List<CashFlowLegRep> compareToRepCashFlowLegs = compareToRep
				.getCashFlowLegs();

		boolean okToCompare = checkNotNull(compareRepCashFlowLegs);
		boolean okToCompareTo = checkNotNull(compareToRepCashFlowLegs);

		// There are four outcomes. When checkNotNull accepts both lists, they are matched leg by
		// leg. When it accepts only one, a single entry is logged for that side, with the third
		// constructor argument false for the compare side and true for the compare-to side. When
		// it accepts neither, nothing is logged.
		if (okToCompare) {
			if (okToCompareTo) {
				compareCashFlowLegs(compareRepCashFlowLegs,
						compareToRepCashFlowLegs);
			} else {
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						Messages.getString("ComparableRep.TimePoints.txt"),
						compareRep, false, false, true);
				comparisonLog.add(logEntry);
			}
		} else {
			if (okToCompareTo) {
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						Messages.getString("ComparableRep.TimePoints.txt"),
						compareToRep, true, false, true);
				comparisonLog.add(logEntry);
			}
		}

		// Compare time bucket scheme reps.
		TimeBucketSchemeRepComparator pmgComparator = new TimeBucketSchemeRepComparator(
				comparisonLog, compareEntityName, compareToEntityName);
		// The scheme comparison runs whether or not the leg lists could be compared, and it writes
		// into the same comparisonLog.
		pmgComparator.compareReps(compareRep.getTimeBucketScheme(),
				compareToRep.getTimeBucketScheme());
	}

	/**
	 * Pairs legs by exact, case-sensitive name with a nested scan; each compare leg takes the
	 * first compare-to leg with that name. If the compare-to list holds two legs named "A", only
	 * the first is ever paired and the second is logged as unmatched. The collected pairs are not
	 * compared further here; only unmatched legs on either side produce log entries.
	 */
	private void compareCashFlowLegs(List<CashFlowLegRep> compareReps,
			List<CashFlowLegRep> compareToReps) {
		List<CashFlowLegRep> repsThatCanNOTBeCompared = new ArrayList<CashFlowLegRep>();
		List<CashFlowLegRep> compareToRepsNotMatched = new ArrayList<CashFlowLegRep>();

		// Starts as a copy of every compare-to leg and shrinks as matches are found, so whatever
		// remains exists only on the compare-to side.
		compareToRepsNotMatched.addAll(compareToReps);

		List<ComparableEntityPair<CashFlowLegRep, CashFlowLegRep>> comparables = new ArrayList<ComparableEntityPair<CashFlowLegRep, CashFlowLegRep>>();
		for (CashFlowLegRep compareCflRep : compareReps) {
			boolean match = false;
			for (CashFlowLegRep compareToCflRep : compareToReps) {
				if (compareToCflRep.getName()
						.equals(compareCflRep.getName())) {
					ComparableEntityPair<CashFlowLegRep, CashFlowLegRep> cePair = new ComparableEntityPair<CashFlowLegRep, CashFlowLegRep>(
							compareCflRep, compareToCflRep);
					comparables.add(cePair);
					compareToRepsNotMatched.remove(compareToCflRep);

					match = true;
					break;
				}
			}

			if (!match) {
				repsThatCanNOTBeCompared.add(compareCflRep);
			}
		}

		if (repsThatCanNOTBeCompared.size() > 0) {
			RepComparisonLogEntry logEntry;
			for (CashFlowLegRep compareCflRep : repsThatCanNOTBeCompared) {
				logEntry = new RepComparisonLogEntry(
						compareCflRep.getCompareId(), compareCflRep, false,
						false, true);
				comparisonLog.add(logEntry);
			}
		}

		if (compareToRepsNotMatched.size() > 0) {
			RepComparisonLogEntry logEntry;
			for (CashFlowLegRep compareCflRep : compareToRepsNotMatched) {
				logEntry = new RepComparisonLogEntry(
						compareCflRep.getCompareId(), compareCflRep, true,
						false, true);
				comparisonLog.add(logEntry);
			}
		}
	}
}
