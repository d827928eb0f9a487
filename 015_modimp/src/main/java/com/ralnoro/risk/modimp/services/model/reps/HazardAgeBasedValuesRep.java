/*
 * One row of a hazard curve: an integer age plus the list of BigDecimal values for that age, built
 * with the int constructor and then filled in order by addValue.
 */
package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class HazardAgeBasedValuesRep implements ComparableRep {
	/**
	 * Both constants equal the bean property names that Jackson derives from getAge and
	 * getHazardValues.
	 */
	public static final String AGE_FIELD = "age";
	public static final String HAZARD_VALUES_FIELD = "hazardValues";

	private int age;
	private List<BigDecimal> hazardValues;

	/**
	 * Leaves hazardValues null, so setHazardValues must be called before addValue, which otherwise
	 * throws NullPointerException.
	 */
	public HazardAgeBasedValuesRep() {

	}

	public HazardAgeBasedValuesRep(int age) {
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

	@Override
	public String toString() {
		return "HazardAgeBasedValuesRep [age=" + age + ", hazardValues=" + hazardValues + "]";
	}

	@Override
	@JsonIgnore
	public String getCompareId() {
		return ""; 
	}

}
