/*
 * Compares two transition matrix representations by name, by how many to-states each has, and by
 * the to-states at each position both lists contain. Every difference is written to the comparison
 * log passed to the constructor. The includeVersion choice is given to the base class when the
 * comparator is built, before any comparison runs.
 */
package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.services.model.reps.ModelTransitionMatrixRep;
import com.ralnoro.risk.modimp.util.Messages;

/**
 * Compares the key fields of one {@code ModelTransitionMatrixRep} instance in contrast to another.
 * 
 */
public class ModelTransitionMatrixRepComparator extends BaseRepComparator {
	/**
	 * Set by compareReps and read by compareEntities, so one comparison runs at a time per
	 * instance.
	 */
	private ModelTransitionMatrixRep compareRep;
	private ModelTransitionMatrixRep compareToRep;
		
	public ModelTransitionMatrixRepComparator(final RepComparisonLog<RepComparisonLogEntry> comparisonLog,
			                                  final String compareEntityName, final String compareToEntityName, final boolean includeVersion) {
		super(comparisonLog, compareEntityName, compareToEntityName);
		setIncludeVersion(includeVersion);
	}
		
	public void compareReps(ModelTransitionMatrixRep compareRep, ModelTransitionMatrixRep compareToRep) {
		this.compareRep = compareRep;
		this.compareToRep = compareToRep;
		compareEntities();
	}
	
	private void compareEntities() {
		
        /* If null values, report and return out of method. */
        final boolean comparablesNull = checkComparablesNull(compareRep, compareToRep, Messages.getString("ComparableRep.TransitionMatrix.txt"));
        if (comparablesNull) {
            return;
        }

		checkEquals(Messages.getString("EntityComparator.ModelTransitionMatrix.Name.fmt"), compareRep, compareRep.getName(),
								compareToRep, compareToRep.getName(), true);
		
		/* Compare number of toStates, then the toStates present in both. */
		final int compareToRepToStatesSize = compareToRep.getToStates().size();
		final int compareRepToStatesSize = compareRep.getToStates().size();
						
		checkEquals(Messages.getString("EntityComparator.ModelTransitionMatrix.ToStatesSize.fmt"), compareRep, compareRepToStatesSize,
				compareToRep, compareToRepToStatesSize, true);
		
		// The loop runs over the compare-to list and skips any index the compare list lacks.
		// Example: sizes 3 and 2 compare indices 0 and 1 only, and the extra state shows up only
		// in the size entry. Because states are matched by position, the same states in a
		// different order are reported as differences.
		for (int i = 0; i < compareToRepToStatesSize; i++) {
			if (compareRepToStatesSize >= i + 1) {
				checkEquals(Messages.getString("EntityComparator.ModelTransitionMatrix.ToState.fmt"), compareRep, compareRep.getToStates().get(i),
										compareToRep, compareToRep.getToStates().get(i), true);
			}
		}
	}
}
