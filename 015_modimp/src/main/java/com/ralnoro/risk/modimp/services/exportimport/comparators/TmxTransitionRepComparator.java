/*
 * Compares two lists of TmxTransitionReps by pairing entries that share the same from state and to
 * state, then checking each pair's value with checkEquals. Entries left without a partner on
 * either side are added to the inherited comparisonLog instead of being compared. compareReps
 * stores both lists and runs the pairing and the comparison in one call.
 */
package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.services.model.reps.TmxTransitionRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Compares a list of TmxTransitionReps vs another List
 *
 */
public class TmxTransitionRepComparator extends BaseRepComparator {
	
	private List<TmxTransitionRep> compareRep;
	private List<TmxTransitionRep> compareToRep;
	
	public TmxTransitionRepComparator(RepComparisonLog<RepComparisonLogEntry> comparisonLog, 
			String compareEntityName, String compareToEntityName) {
		super(comparisonLog, compareEntityName, compareToEntityName);
	}

	public void compareReps(List<TmxTransitionRep> compareRep, List<TmxTransitionRep> compareToRep) {
		this.compareRep = compareRep;
		this.compareToRep = compareToRep;
		compareEntities();
	}

	private void compareEntities() {
		
		List<ComparableEntityPair<TmxTransitionRep, TmxTransitionRep>> repsThatCanBeCompared = determineComparableModelTransitionMatrices(
				compareRep, compareToRep);
		
		for (ComparableEntityPair<TmxTransitionRep, TmxTransitionRep> comparePair : repsThatCanBeCompared) {
			checkEquals(Messages.getString("EntityComparator.TmxTransition.Value.fmt"), 
					comparePair.getCompareEntity(), comparePair.getCompareEntity().getValue(), 
					comparePair.getCompareToEntity(), comparePair.getCompareToEntity().getValue(), true);
		}
		
	}
	/**
	 * Both collections must be non-null, and the from and to states of compareTo reps must be
	 * non-null, because equals is called on them. Each compare rep pairs with the first compareTo
	 * rep whose states match. The inner loop scans the full compareToReps, so one compareTo rep
	 * can pair with several compare reps.
	 */
	private List<ComparableEntityPair<TmxTransitionRep, TmxTransitionRep>> determineComparableModelTransitionMatrices(
			Collection<TmxTransitionRep> compareReps,
			Collection<TmxTransitionRep> compareToReps) {

		// Match up compare versus compareTo objects by from and to state

		List<TmxTransitionRep> repsThatCanNOTBeCompared = new ArrayList<TmxTransitionRep>();
		// Starts as a copy of compareToReps and shrinks as matches are found, ending with the
		// compareTo entries that have no partner.
		List<TmxTransitionRep> compareToRepsNotMatched = new ArrayList<TmxTransitionRep>();
		compareToRepsNotMatched.addAll(compareToReps);
		
		List<ComparableEntityPair<TmxTransitionRep, TmxTransitionRep>> comparables = new ArrayList<ComparableEntityPair<TmxTransitionRep, TmxTransitionRep>>();
		
		for (TmxTransitionRep compareTmRep : compareReps) {
			boolean match = false;
			for (TmxTransitionRep compareToTmRep : compareToReps) {
				if (compareToTmRep.getFromState().equals(compareTmRep.getFromState()) && 
					compareToTmRep.getToState().equals(compareTmRep.getToState())) {
					ComparableEntityPair<TmxTransitionRep, TmxTransitionRep> cePair = new ComparableEntityPair<TmxTransitionRep, TmxTransitionRep>(compareTmRep, compareToTmRep);
					comparables.add(cePair);
					compareToRepsNotMatched.remove(compareToTmRep);
					match = true;
					break;
				}
			}
			if (!match) {
				repsThatCanNOTBeCompared.add(compareTmRep);
			}
		}
		
		if (repsThatCanNOTBeCompared.size() > 0) {
			// Log compare entries that have no counterpart
			for (TmxTransitionRep compareTmRep : repsThatCanNOTBeCompared) {
				RepComparisonLogEntry logEntry =
						new RepComparisonLogEntry(compareTmRep.getCompareId(),compareTmRep,false,false);
				super.comparisonLog.add(logEntry);			
			}
		}
		// For example, compare {A→B} against compareTo {A→B, B→C} yields one pair. B→C is logged
		// here with third argument true, while unmatched compare reps above are logged with false.
		if (compareToRepsNotMatched.size() > 0) {
			// Log compareTo entries that have no counterpart
			for (TmxTransitionRep compareToTmRep : compareToRepsNotMatched) {
				RepComparisonLogEntry logEntry =
						new RepComparisonLogEntry(compareToTmRep.getCompareId(),compareToTmRep,true,false);
				super.comparisonLog.add(logEntry);			
			}
		}
		return comparables;
	}

}
