/*
 * Holds a hazard curve table as a header list of age or strata names plus one
 * HazardAgeBasedValuesRep row per age.
 */
package com.ralnoro.risk.modinv.rest.reps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HazardCurvesRep {
	private List<String> header;
	private HazardAgeBasedValuesRep [] allAgeBasedHazardValues;
	
	
	public HazardCurvesRep() {
	}
	
	/**
	 * The array is made with numberOfAges slots, all null, so callers must fill each one; a
	 * negative count throws NegativeArraySizeException.
	 */
	public HazardCurvesRep(int numberOfAges) {
		this.header = new ArrayList<String>();
		this.allAgeBasedHazardValues =  new HazardAgeBasedValuesRep[numberOfAges];
	}
	
	public List<String> getHeader() {
		return header;
	}
	public void setHeader(List<String> header) {
		this.header = header;
	}
	public HazardAgeBasedValuesRep[] getAllAgeBasedHazardValues() {
		return allAgeBasedHazardValues;
	}
	public void setAllAgeBasedHazardValues(HazardAgeBasedValuesRep[] allAgeBasedHazardValues) {
		this.allAgeBasedHazardValues = allAgeBasedHazardValues;
	}
	
	/**
	 * Needs the header list, which only the sized constructor or setHeader supplies.
	 */
	public void addHeader(String ageOrStrataName){
		this.header.add(ageOrStrataName);
	}
	
	@Override
	public String toString(){
		return "HazardCurvesRep [header=" + header + ", allAgeBasedHazardValues=" + Arrays.toString(allAgeBasedHazardValues) + "]";
	}
}
