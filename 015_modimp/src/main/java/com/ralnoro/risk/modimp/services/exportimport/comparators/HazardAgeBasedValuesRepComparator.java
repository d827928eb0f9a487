package com.ralnoro.risk.modimp.services.exportimport.comparators;

import com.ralnoro.risk.modimp.services.model.reps.HazardAgeBasedValuesRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.List;

/**
 * Compares two hazard age-based values entities.
 */
public class HazardAgeBasedValuesRepComparator extends BaseRepComparator {

	/**
	 * The hazard age-based values entity to compare.
	 */
	private HazardAgeBasedValuesRep compareRep;
	
	/**
	 * The hazard age-based values entity to compare to.
	 */
	private HazardAgeBasedValuesRep compareToRep;
	
	/**
	 * The headers for compared entities.
	 */
	private List<String> compareHeader;
	
	/**
	 * The mapping of the hazard value positions of the compared entity to 
	 * those of the compared to entity.
	 */
	private int[] ageValuesMap;
	
	/**
	 * Constructs a hazard age-based values comparator.
	 * 
	 * @param comparisonLog The comparison messages log which results are added to.
	 * @param compareEntityName The name of the entity to compare.
	 * @param compareToEntityName The name of the entity to compare to.
	 */
	public HazardAgeBasedValuesRepComparator(RepComparisonLog<RepComparisonLogEntry> comparisonLog, String compareEntityName, String compareToEntityName) {

		// The shared log is reused, so results from this comparator go into the caller's log.
		super(comparisonLog, compareEntityName, compareToEntityName);
	}

	/**
	 * Sets the headers for the compared entities.
	 * 
	 * @param compareHeader The header entries.
	 */
	public void setCompareHeader(List<String> compareHeader) {
		this.compareHeader = compareHeader;
	}
	
	/**
	 * Sets the mapping of the hazard value positions of the compared entity to 
	 * those of the compared to entity.
	 * 
	 * @param ageValuesMap The mapping.
	 */
	public void setAgeValuesMap(int[] ageValuesMap) {
		this.ageValuesMap = ageValuesMap;
	}
	
	/**
	 * Compares two entities adding results to the log, using the header names 
	 * and the ageValuesMap.
	 * 
	 * @param compareRep The entity to compare.
	 * @param compareToRep The entity to compare to.
	 */
	public void compareReps(HazardAgeBasedValuesRep compareRep, HazardAgeBasedValuesRep compareToRep) {

		this.compareRep = compareRep;
		this.compareToRep = compareToRep;

		this.compareEntities();
	}

	/**
	 * Compares the age and hazard values of the two entities,
	 * and adds results to the comparison result messages log.
	 */
	private void compareEntities(){

		//check comparables are non-null
		boolean comparablesNull = this.checkComparablesNull(this.compareRep, this.compareToRep, Messages.getString("ComparableRep.HazardAgeBasedValues.txt"));
		// Missing entities are already logged by checkComparablesNull, so no field checks follow.
		if (comparablesNull){
			return;
		}
		
		// The ages go through the Object comparison, so they must have the same boxed type and
		// equal value to pass.
		this.checkEquals(Messages.getString("EntityComparator.HazardAgeBasedValues.Age.txt"), this.compareRep, 
				this.compareRep.getAge(), this.compareToRep, this.compareToRep.getAge(), true);
		
		List<BigDecimal> compareRepHazardValues = this.compareRep.getHazardValues();
		
		// checkNotNull with no message logs nothing. A missing list is recorded only by the else
		// branches below.
		boolean okToCompare = this.checkNotNull(compareRepHazardValues);
		if (okToCompare) {
			
			List<BigDecimal> compareToRepHazardValues = this.compareToRep.getHazardValues();
			
			//both must not be null to check for equality
			okToCompare = this.checkNotNull(compareToRepHazardValues);

			//both hazard value containers not null
			if (okToCompare){

				// The map drives the loop. Position i of the compared list and of the header pairs
				// with position map[i] of the compared-to list. For example, the map {0, 2} checks
				// compared value 1 against compared-to value 2. setAgeValuesMap and
				// setCompareHeader must be called first. The header needs at least as many entries
				// as the map, and every index must be valid in both lists.
				for (int compareIndex = 0; compareIndex < this.ageValuesMap.length; compareIndex++) {
					
					int compareToIndex = this.ageValuesMap[compareIndex];
					
					// With two doubles and no delta, Java resolves this call to the Object
					// overload after boxing, so values match only if they are exactly equal as
					// Doubles. doubleValue can drop BigDecimal digits before that test.
					this.checkEquals(MessageFormat.format(Messages.getString("EntityComparator.HazardAgeBasedValues.HazardValue.fmt"), 
							compareHeader.get(compareIndex) + " " + Messages.getString("EntityComparator.HazardAgeBasedValues.Age.txt") + " " + compareRep.getAge()),
							this.compareRep, compareRepHazardValues.get((compareIndex)).doubleValue(), 
							this.compareToRep, compareToRepHazardValues.get(compareToIndex).doubleValue(), true);
				}
			}else{
				
				// This branch runs when the compared-to list is null; the compared entity is
				// logged with the third argument false.
				RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.HazardAgeBasedValues.txt"), this.compareRep, false, true);
				this.comparisonLog.add(logEntry);
			}
		}else{
			
			// This branch runs when the compared list is null; the compared-to entity is logged
			// with the third argument true. The compared-to list is never read in this case.
			RepComparisonLogEntry logEntry = new RepComparisonLogEntry(Messages.getString("ComparableRep.HazardAgeBasedValues.txt"), this.compareToRep, true, true);
			this.comparisonLog.add(logEntry);
		}
	}
}
