/*
 * Compares two RiskDataObjectReps field by field through checks inherited from BaseRepComparator.
 * compareReps stores the pair in fields and then runs compareEntities. compareEntities first asks
 * checkComparablesNull whether the pair can be compared and, if so, checks the name and the type.
 */
package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectRep;
import com.ralnoro.risk.modimp.util.Messages;

public class RiskDataObjectRepComparator extends BaseRepComparator {
	
	private RiskDataObjectRep compareRep;
	private RiskDataObjectRep compareToRep;
	
	
	public RiskDataObjectRepComparator(RepComparisonLog<RepComparisonLogEntry> comparisonLog, 
			String compareEntityName, String compareToEntityName) {
		super(comparisonLog, compareEntityName, compareToEntityName);
	}
	
	public void compareReps(RiskDataObjectRep compareRep, RiskDataObjectRep compareToRep) {
		this.compareRep = compareRep;
		this.compareToRep = compareToRep;
		compareEntities();
	}
	
	private void compareEntities() {
		
		// When the base check reports a null side, the field comparisons are skipped, since they
		// call getters on both reps.
		boolean comparablesNull = checkComparablesNull(compareRep, compareToRep, Messages.getString("ComparableRep.RiskDataObject.txt"));
		if (comparablesNull) return;
		
		checkEquals(Messages.getString("EntityComparator.RiskDataObject.Name.fmt"), compareRep, compareRep.getName(), compareToRep, compareToRep.getName(), true);
		// Both type enums pass through getLocalizedEnumString before checkEquals, so the values
		// compared are the localized strings.
		checkEquals(Messages.getString("EntityComparator.RiskDataObject.Type.fmt"), 
				compareRep, getLocalizedEnumString(compareRep.getType()), 
				compareToRep, getLocalizedEnumString(compareToRep.getType()), 
				true);
	}
}
