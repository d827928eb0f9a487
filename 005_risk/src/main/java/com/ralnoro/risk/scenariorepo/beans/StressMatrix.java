package com.ralnoro.risk.scenariorepo.beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.persistence.Transient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * This class represents the full stress perturbations for a stress test.
 * <p>
 * The object doesn't <i>create</i> any values; cells without a value 
 * hold NaN.
 */
public class StressMatrix {

	/** The list of dates that have any values in the test */
	private List<Period> periods = new ArrayList<Period>();

	/** The list of dates that have any values in the test */
	public List<Period> getPeriods() {
		// The returned view cannot change the list, so periods stay sorted and in line with every
		// Stress.
		return Collections.unmodifiableList(periods);
	}

	/**
	 * A utility method to maintain the dates in the test. If this is the
	 * first time the date is used in the test - a "NaN" column will be added
	 * with this date into the table (and the current list of dates will be
	 * altered). Otherwise - the index of the existing column will be returned.
	 * 
	 * @param period - the date to add 
	 * @return the index of the requested date
	 */
	public int addPeriod(Period period) {
		// The binary search relies on periods staying sorted, which holds because new periods only
		// enter at their insertion point.
		int idx = Collections.binarySearch(periods, period);
		if(idx < 0) {
			// A negative result encodes the insertion point as -(point) - 1.
			idx  = -idx - 1;
			doAddPeriod(idx, period);
		}
		return idx;
	}

	/**
	 * The table of values. Every stress is aligned against the periods table
	 * (i.e. the i-th value in a stress is for the i-th period). 
	 * Any undefined cell contains NaN (see "addPeriod").
	 * <p>
	 * Once a period is added to the list (and all relevant stresses) they 
	 * are not removed (even if that column is empty).
	 * <p>
	 * The stresses are mapped from their name (case insensitive) 
	 * to the <code>Stress</code> object.
	 */ 
	private Map<String, Stress> stresses = new LinkedCaseInsensitiveMap();
	
	/** Returns the <code>Stress</code> associated with the given macro-variable */
	public Stress getStress(String variableName)
	{
		return stresses.get(variableName);
	}
	
	
	@Transient @JsonIgnore
	public List<String> getVariables()
	{
		// The keys are copied, so the returned list does not follow later changes to the map.
		List<String> keys = new ArrayList<String>(stresses.keySet());
		return Collections.unmodifiableList(keys);
	}
	
	
	/** Tests whether there is a defined value for the given macro-variable / date */
	public boolean hasValue(String variableName, Period period)
	{
		int idx = Collections.binarySearch(periods, period);
		if(idx < 0) return false;
		Stress stress = getStress(variableName);
		if(stress == null) return false;
		List<Double> perts = stress.getPerturbations();
		// A stress list can be shorter than periods, so an index past its end counts as no value.
		if(idx >= perts.size()) return false;
		Double value = perts.get(idx);
		if(value == null || value.isNaN()) return false;
		return true;
	}
	
	/** Returns the stress value for the given macro-variable / date 
	 * <p>
	 * Throws an <code>IllegalArgumentException</code> if the variable or the date is unknown.
	 */
	public double getValue(String variableName, Period period)
	{
		Stress stress = getStress(variableName);
		if(stress == null) throw new IllegalArgumentException();
		List<Double> perts = stress.getPerturbations();
		int idx = Collections.binarySearch(periods, period);
		// The value returned can still be NaN when the cell was never set.
		if(idx < 0 || idx >= perts.size()) throw new IllegalArgumentException();
		return perts.get(idx);
	}
	

	public void setValue(String variableName, Period period, double value) {
		int idx = Collections.binarySearch(periods, period);
		if (idx < 0) {
			idx = -idx - 1;
			doAddPeriod(idx, period);
		} else {
			// The period already stored is kept, so the instance passed in is not used after this.
			period = periods.get(idx);
		}

		Stress stress = getStress(variableName);
		if (stress == null) {
			// A new Stress is created only after any new column is added, so doAddPeriod does not
			// pad it; it is padded here with NaN to the current period count.
			stress = new Stress();
			stress.setVariable(variableName);
			for (int i = 0; i < periods.size(); i++) stress.addPerturbation(i, Double.NaN);
			stresses.put(variableName, stress);
		}
		
		stress.setPerturbation(idx, value);
	}
	
	private void doAddPeriod(int idx, Period period) {
		periods.add(idx, period);
		// Each existing stress gets NaN at idx so its values stay aligned with periods.
		for(Stress stress: stresses.values()) stress.addPerturbation(idx, Double.NaN);
	}

}
