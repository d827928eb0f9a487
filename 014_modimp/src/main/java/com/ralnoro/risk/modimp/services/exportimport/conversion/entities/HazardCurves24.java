/*
 * Holds a hazard curve table: a header of age or strata names, one row object per age in a
 * fixed-size array, and an optional original length.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import java.util.ArrayList;
import java.util.List;

public class HazardCurves24 {
	private List<String> header;
	private HazardAgeBasedValues24[] allAgeBasedHazardValues;
	private Integer originalLength;

	/**
	 * Leaves header and the array null, so addHeader throws NullPointerException until setHeader
	 * is called.
	 */
	public HazardCurves24() {
	}

	/**
	 * Creates the row array with numberOfAges slots, all null until filled; a negative count
	 * throws NegativeArraySizeException.
	 */
	public HazardCurves24(int numberOfAges) {
		this.header = new ArrayList<String>();
		this.allAgeBasedHazardValues = new HazardAgeBasedValues24[numberOfAges];
	}

	public List<String> getHeader() {
		return header;
	}

	public void setHeader(List<String> header) {
		this.header = header;
	}

	public HazardAgeBasedValues24[] getAllAgeBasedHazardValues() {
		return allAgeBasedHazardValues;
	}

	public void setAllAgeBasedHazardValues(HazardAgeBasedValues24[] allAgeBasedHazardValues) {
		this.allAgeBasedHazardValues = allAgeBasedHazardValues;
	}

	public void addHeader(String ageOrStrataName) {
		this.header.add(ageOrStrataName);
	}

	public Integer getOriginalLength() {
		return originalLength;
	}

	public void setOriginalLength(Integer originalLength) {
		this.originalLength = originalLength;
	}

}
