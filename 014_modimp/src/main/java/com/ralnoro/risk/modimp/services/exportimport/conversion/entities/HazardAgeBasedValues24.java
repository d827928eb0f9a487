/*
 * Holds one age together with the hazard values for that age, built up one value at a time through
 * addValue.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class HazardAgeBasedValues24 {

	private int age;
	private List<BigDecimal> hazardValues;

	/**
	 * Leaves hazardValues null, so addValue throws NullPointerException until setHazardValues is
	 * called; the int constructor starts with an empty list instead.
	 */
	public HazardAgeBasedValues24() {
	}

	public HazardAgeBasedValues24(int age) {
		this.age = age;
		this.hazardValues = new ArrayList<BigDecimal>();
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public List<BigDecimal> getHazardValues() {
		return hazardValues;
	}

	public void setHazardValues(List<BigDecimal> hazardValues) {
		this.hazardValues = hazardValues;
	}

	public void addValue(BigDecimal value) {
		this.hazardValues.add(value);
	}

}
