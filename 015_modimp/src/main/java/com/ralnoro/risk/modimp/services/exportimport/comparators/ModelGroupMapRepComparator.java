/*
 * Compares two model group map representations and records each difference it finds in a
 * comparison log. compareReps stores the pair in fields and runs compareEntities. compareEntities
 * stops if either side is null, and it stops after logging a conflict if the names differ.
 * Otherwise it compares the kind and pairs up the product model group entries of both maps.
 * Matched entry pairs go one at a time to a single ProductModelGroupRepComparator built on the
 * same log, so all findings end up in one log.
 */
package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ModelGroupMapRepComparator extends BaseRepComparator {

	/**
	 * The pair under comparison, overwritten on every compareReps call, so one instance can be
	 * reused for pair after pair.
	 */
	private ModelGroupMapRep compareRep;
	private ModelGroupMapRep compareToRep;

	public ModelGroupMapRepComparator(String compareEntityName,
			String compareToEntityName) {
		super(compareEntityName, compareToEntityName);
	}

	public ModelGroupMapRepComparator(
			RepComparisonLog<RepComparisonLogEntry> comparisonLog,
			String compareEntityName, String compareToEntityName) {
		super(comparisonLog, compareEntityName, compareToEntityName);
	}

	public void compareReps(ModelGroupMapRep compareRep,
			ModelGroupMapRep compareToRep) {

		this.compareRep = compareRep;
		this.compareToRep = compareToRep;

		compareEntities();
	}

	private void compareEntities() {

		addComment(Messages.getString("ComparableRep.ModelGroupMaps.txt")); //$NON-NLS-1$
		boolean comparablesNull = checkComparablesNull(compareRep, compareToRep,
				Messages.getString("ComparableRep.ModelGroupMap.txt")); //$NON-NLS-1$
		// The code below calls methods on both reps, so it must not run once checkComparablesNull
		// has reported a null side.
		if (comparablesNull) {
			return;
		}

		// Maps with different names are logged as conflicting and not compared further.
		boolean canCompare = compareRep.getName().equals(
				compareToRep.getName());
		if (!canCompare) {
			// Both whole reps are logged before the conflict comment that names both compare ids,
			// the compare side with false and the compare-to side with true as third argument.
			RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
					compareRep.getCompareId(), compareRep, false, false);
			comparisonLog.add(logEntry);

			logEntry = new RepComparisonLogEntry(compareToRep.getCompareId(),
					compareToRep, true, false);
			comparisonLog.add(logEntry);

			comparisonLog.addConflictCommentEntry(MessageFormat
					.format(Messages
							.getString("EntityComparator.ModelGroupMap.DidNotCompare.fmt"), //$NON-NLS-1$
							compareRep.getCompareId(), compareToRep
									.getCompareId()));

			return;
		}
		
		addComparingComment(getCompareType(compareRep), compareRep.getName(),
				getCompareType(compareToRep), compareToRep.getName());

		checkEquals(Messages
				.getString("EntityComparator.ModelGroupMap.Kind.fmt"), //$NON-NLS-1$
				compareRep, getLocalizedEnumString((compareRep.getKind())),
				compareToRep,
				getLocalizedEnumString((compareToRep.getKind())), false);

		Collection<ProductModelGroupRep> compareRepProductModelGroups = compareRep
				.getMapEntries();
		Collection<ProductModelGroupRep> compareToRepProductModelGroups = compareToRep
				.getMapEntries();

		// Entry collections are paired only when both are non-null. When exactly one is null, one
		// entry labelled with the product model groups text is logged for the side that has
		// entries. When both are null, nothing is logged.
		boolean okToCompare = checkNotNull(compareRepProductModelGroups);
		boolean okToCompareTo = checkNotNull(compareToRepProductModelGroups);

		if (okToCompare) {
			if (okToCompareTo) { // if both are not null
				List<ComparableEntityPair<ProductModelGroupRep, ProductModelGroupRep>> productModelGroupRepsThatCanBeCompared = determineComparableProductModelGroups(
						compareRepProductModelGroups,
						compareToRepProductModelGroups);

				// One comparator is created and reused for every matched pair, and each
				// compareReps call replaces the pair it holds.
				ProductModelGroupRepComparator pmgComparator = new ProductModelGroupRepComparator(
						comparisonLog, compareEntityName, compareToEntityName);
				for (ComparableEntityPair<ProductModelGroupRep, ProductModelGroupRep> comparePmgRepPair : productModelGroupRepsThatCanBeCompared) {
					pmgComparator.compareReps(
							comparePmgRepPair.getCompareEntity(),
							comparePmgRepPair.getCompareToEntity());
				}
			} else {
				// compare entries not null but compare-to entries null.
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						Messages.getString("ComparableRep.ProductModelGroups.txt"), //$NON-NLS-1$
						compareRep, false, false);
				comparisonLog.add(logEntry);
			}
		} else { // compare entries null
			if (okToCompareTo) { // compare-to entries not null
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						Messages.getString("ComparableRep.ProductModelGroups.txt"), //$NON-NLS-1$
						compareToRep, true, false);
				comparisonLog.add(logEntry);
			}
		}
	}

	private List<ComparableEntityPair<ProductModelGroupRep, ProductModelGroupRep>> determineComparableProductModelGroups(
			Collection<ProductModelGroupRep> compareReps,
			Collection<ProductModelGroupRep> compareToReps) {

		List<ProductModelGroupRep> repsThatCanNOTBeCompared = new ArrayList<ProductModelGroupRep>();
		List<ProductModelGroupRep> compareToRepsNotMatched = new ArrayList<ProductModelGroupRep>();
		// The compare-to entries are copied so matched ones can be removed without touching the
		// map's own collection. Whatever is left afterwards had no partner.
		compareToRepsNotMatched.addAll(compareToReps);

		// Pairs are matched on map entry key and model group name.
		List<ComparableEntityPair<ProductModelGroupRep, ProductModelGroupRep>> comparables = new ArrayList<ComparableEntityPair<ProductModelGroupRep, ProductModelGroupRep>>();

		for (ProductModelGroupRep comparePmgRep : compareReps) {

			boolean match = false;
			for (ProductModelGroupRep compareToPmgRep : compareToReps) {

				// Each compare entry takes the first compare-to entry with an equal key and group
				// name. The scan covers the full compare-to collection, so two compare entries can
				// pair with the same compare-to entry, while remove drops only one occurrence.
				// Example: compare {A/k1, B/k2} and compare-to {A/k1, C/k3} give one pair (A, A),
				// with B logged for the compare side and C for the compare-to side.
				if (compareToPmgRep.getMapEntryKey().equals(
						comparePmgRep.getMapEntryKey())
						&& compareToPmgRep.getModelGroup().getName()
								.equals(
										comparePmgRep.getModelGroup()
												.getName())) {
					ComparableEntityPair<ProductModelGroupRep, ProductModelGroupRep> cePair = new ComparableEntityPair<ProductModelGroupRep, ProductModelGroupRep>(
							comparePmgRep, compareToPmgRep);
					comparables.add(cePair);
					compareToRepsNotMatched.remove(compareToPmgRep);
					
					match = true;
					break;
				}
			}
			if (!match) {
				repsThatCanNOTBeCompared.add(comparePmgRep);
			}
		}

		if (repsThatCanNOTBeCompared.size() > 0) {
			for (ProductModelGroupRep comparePmgRep : repsThatCanNOTBeCompared) {
				// Unmatched entries are logged as a dash plus the model group name with true as
				// fourth argument, compare side first and then compare-to side.
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						"- " + comparePmgRep.getModelGroup().getName() //$NON-NLS-1$
								, comparePmgRep, false, true);
				comparisonLog.add(logEntry);
			}
		}
		
		if (compareToRepsNotMatched.size() > 0) {
			for (ProductModelGroupRep compareToPmgRep : compareToRepsNotMatched) {
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(
						"- " + compareToPmgRep.getModelGroup().getName() //$NON-NLS-1$
								, compareToPmgRep, true, true);
				comparisonLog.add(logEntry);
			}
		}

		return comparables;
	}
}
