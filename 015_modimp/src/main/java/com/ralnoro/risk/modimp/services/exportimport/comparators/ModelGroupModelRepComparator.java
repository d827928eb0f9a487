package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.util.Messages;

/**
 * Compares the override value of two model group models.
 */
public class ModelGroupModelRepComparator extends BaseRepComparator {

	private ModelGroupModelRep compareRep;
	private ModelGroupModelRep compareToRep;

	public ModelGroupModelRepComparator(
			RepComparisonLog<RepComparisonLogEntry> comparisonLog,
			String compareEntityName, String compareToEntityName) {
		super(comparisonLog, compareEntityName, compareToEntityName);
	}
	
	public void compareReps(ModelGroupModelRep compareRep,
			ModelGroupModelRep compareToRep) {

		this.compareRep = compareRep;
		this.compareToRep = compareToRep;

		compareEntities();
	}

	private void compareEntities() {
		
		boolean comparablesNull = checkComparablesNull(compareRep,
				compareToRep, Messages
						.getString("ComparableRep.ModelGroupModel.txt")); //$NON-NLS-1$
		if (comparablesNull) {
			return;
		}

		// The override is converted to Double on both sides so checkEquals compares numeric
		// values; a null override stays null (two nulls are equal). The trailing true is passed
		// through to checkEquals, unlike the false used for other attributes here.
		checkEquals(Messages
				.getString("EntityComparator.ModelGroupModel.Override.fmt"), //$NON-NLS-1$
				compareRep, compareRep.getOverride() == null ? null : Double.valueOf(compareRep.getOverride().doubleValue()), compareToRep,
				compareToRep.getOverride() == null ? null : Double.valueOf(compareToRep.getOverride().doubleValue()), true);		
	}
}
