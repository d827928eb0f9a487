/*
 * Holds one age row of a hazard curve table: the age number and its hazard values, kept in the
 * order addValue was called.
 */
package com.ralnoro.risk.modinv.rest.reps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class HazardAgeBasedValuesRep {

	private int age; //first-year implies age  = 1, second-year implies age = 2 and so on
	private List <BigDecimal> hazardValues;
	
	public HazardAgeBasedValuesRep(){
	}
	
	/**
	 * Only this constructor creates the value list; after the no-argument one, setHazardValues
	 * must run before addValue.
	 */
	public HazardAgeBasedValuesRep(int age){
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
	
	public void addValue(BigDecimal value){
		this.hazardValues.add(value);
	}
	
	@Override
	public String toString(){
		return "HazardAgeBasedValuesRep [age=" + age + ", hazardValues=" + hazardValues + "]";
	}
}
