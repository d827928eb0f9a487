package com.ralnoro.risk.modinv.beans.models;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Import Model type: Single Hazards curve in a strata within a hazards model. The object has a single {strataName | hazardAgeValuePairs}
 * map entry.
 */
public class HazardsCurve {
	private String strataName;

	public class HazardValuePair {
		public int age;
		public BigDecimal value;
	}


	/**
	 * Kept in insertion order until getHazardValues sorts it in place.
	 */
	private List<HazardValuePair> hazardAgeValuePairs = new ArrayList<HazardValuePair>();


	public String getStrataName() {
		return strataName;
	}

	public void setStrataName(String strataName) {
		this.strataName = strataName;
	}

	public List<HazardValuePair> getHazardAgeValuePairs() {
		return hazardAgeValuePairs;
	}

	public void addHazardCurveValue(int age, BigDecimal value) {
		HazardValuePair newPair = new HazardValuePair();
		newPair.age = age;
		newPair.value = value;
		hazardAgeValuePairs.add(newPair);
	}

	/**
	 * This method sorts the list based on age first, then returns the value portion (order preserved)
	 */

	public List<BigDecimal> getHazardValues() {

		// Sorts the stored list itself, so later reads of getHazardAgeValuePairs also see age
		// order. Equal ages never compare as 0, which breaks the Comparator contract; with
		// duplicate ages the order is not defined and the sort may throw IllegalArgumentException.
		Collections.sort(hazardAgeValuePairs, new Comparator<HazardValuePair>() {
			@Override
			public int compare(HazardValuePair obj1, HazardValuePair obj2) {
				return (obj1.age > obj2.age ? 1 : -1);
			}
		});

		List<BigDecimal> hazardValues = new ArrayList<BigDecimal>();
		for (HazardValuePair pair : hazardAgeValuePairs) {
			hazardValues.add(pair.value);
		}
		return hazardValues;
	}

	@Override
	public String toString() {
		// Calling toString sorts the pairs as a side effect.
		return " strataName=" + strataName + " hazardValues="
				+ getHazardValues();
	}

	/**
	 * Builds a hazards curve for the given stratum from its rows, sorted by hazard age.
	 */
    public static HazardsCurve createHazardsCurve(String strataName, List<HazardCurveValue> rawCurves) {
		HazardsCurve hazardsCurve = new HazardsCurve();
		// Sorts the caller's list in place, so the caller sees it reordered. Duplicate ages have
		// the same tie problem as in getHazardValues.
		Collections.sort(rawCurves, new Comparator<HazardCurveValue>() {
			@Override
			public int compare(HazardCurveValue obj1, HazardCurveValue obj2) {
				return (obj1.getHazardAge() > obj2.getHazardAge()) ? 1 : -1;
			}
		});
		hazardsCurve.setStrataName(strataName);

		// Runs before any pairs are added, so here it sorts an empty list and its result is
		// discarded.
		hazardsCurve.getHazardValues();
		// Pairs are added in the sorted row order; for example, rows with ages 3, 1, 2 become
		// pairs in age order 1, 2, 3.
		for (HazardCurveValue hazardsCurveValue : rawCurves) {
			hazardsCurve.addHazardCurveValue(hazardsCurveValue.getHazardAge(),hazardsCurveValue.getHazardValue());
		}
		return hazardsCurve;
	}

}
