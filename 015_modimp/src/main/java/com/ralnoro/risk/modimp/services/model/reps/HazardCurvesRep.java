/*
 * Holds a hazard-curve table: header names for the columns and one HazardAgeBasedValuesRep row per
 * age in a fixed-size array. The int constructor creates both. Each array slot stays null until a
 * caller stores a row by index in the array returned by getAllAgeBasedHazardValues.
 */
package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

public class HazardCurvesRep  implements ComparableRep {
	public static final String HEADER_FIELD = "header";
	public static final String ALL_AGEBASED_HAZARD_VALUES_FIELD = "allAgeBasedHazardValues";
	
	private List<String> header; // age and\or baseline strata
	private HazardAgeBasedValuesRep[] allAgeBasedHazardValues;
	/**
	 * Set only through its setter; nothing here ties it to the array length, and toString leaves
	 * it out.
	 */
	private Integer originalLength;
	
	public HazardCurvesRep() {
		
	}
	/**
	 * For numberOfAges 3 the array has length 3 and holds three nulls; a negative count throws
	 * NegativeArraySizeException.
	 */
	public HazardCurvesRep(int numberOfAges) {
		this.header = new ArrayList<String>();
		this.allAgeBasedHazardValues = new HazardAgeBasedValuesRep[numberOfAges];
	}
	/**
	 * @return the header
	 */
	public List<String> getHeader() {
		return header;
	}
	/**
	 * @param header the header to set
	 */
	public void setHeader(List<String> header) {
		this.header = header;
	}
	/**
	 * @return the allAgeBasedHazardValues
	 */
	public HazardAgeBasedValuesRep[] getAllAgeBasedHazardValues() {
		return allAgeBasedHazardValues;
	}
	/**
	 * @param allAgeBasedHazardValues the allAgeBasedHazardValues to set
	 */
	public void setAllAgeBasedHazardValues(HazardAgeBasedValuesRep[] allAgeBasedHazardValues) {
		this.allAgeBasedHazardValues = allAgeBasedHazardValues;
	}
	
	/**
	 * Needs header to be non-null, so after the no-arg constructor setHeader must be called first.
	 */
	public void addHeader(String ageOrStrataName) {
		this.header.add(ageOrStrataName);
	}
	/**
	 * @return the originalLength
	 */
	public Integer getOriginalLength() {
		return originalLength;
	}
	/**
	 * @param originalLength the originalLength to set
	 */
	public void setOriginalLength(Integer originalLength) {
		this.originalLength = originalLength;
	}
	@Override
	public String toString() {
		return "HazardCurvesRep [header=" + header + ", allAgeBasedHazardValues="
				+ Arrays.toString(allAgeBasedHazardValues) + "]";
	}
	
	@Override
	@JsonIgnore
	public String getCompareId() {
		return ""; 
	}
	

}
