/*
 * Holds the variable definitions of a stress test: risk factors, arrays, groups, drivers,
 * instrument variables and risk analyses, each as a list, plus a version number. The StressContext
 * constructor takes an instance, copies its risk factors and arrays, and keeps only the drivers
 * and groups that name other entries. Every list starts empty and can be replaced whole through
 * its setter.
 */
package com.ralnoro.risk.scenariorepo.beans;

import com.ralnoro.analytics.riskhp.api.TypedVariable;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.MediaType;

public class StressVariables {
	/**
	 * The same media type appears as an object here and as a string below; a change to one must be
	 * made to the other.
	 */
	public final static MediaType MEDIA_TYPE = new MediaType("application", "vnd.sas.risk.stressVariables+json", Charset.forName("utf-8"));
	public final static String MEDIA_TYPE_VALUE = "application/vnd.sas.risk.stressVariables+json;charset=utf-8";
	
	/**
	 * Starts at 1 for every new instance until a setter changes it.
	 */
	private int version = 1;
	
	private List<RiskFactor>      riskFactors; 
	private List<RiskFactorArray> riskFactorArrays;
	private List<RiskFactorGroup> riskFactorGroups;
	private List<RiskFactorDriver> riskFactorDrivers; 
	
	private List<TypedVariable> instrumentVariables; 
	
	private List<RiskAnalysis>  riskAnalyses;
	
	/**
	 * Each list starts empty rather than null, because StressContext calls size() on each getter's
	 * result and would throw NullPointerException on null.
	 */
	public StressVariables() {
		this.riskFactors = new ArrayList<RiskFactor>(0);
		this.riskFactorArrays = new ArrayList<RiskFactorArray>(0);
		this.riskFactorGroups = new ArrayList<RiskFactorGroup>(0);
		this.riskFactorDrivers = new ArrayList<RiskFactorDriver>(0);
		this.instrumentVariables = new ArrayList<TypedVariable>(0);
		this.riskAnalyses = new ArrayList<RiskAnalysis>(0);
	}
	
	public int getVersion() {
		return version;
	}
	
	public void setVersion(int version) {
		this.version = version;
	}

	public List<RiskFactor> getRiskFactors() {
		return riskFactors;
	}

	/**
	 * The given list is stored as is, not copied, so later changes the caller makes to it show
	 * through this object; the other setters work the same way.
	 */
	public void setRiskFactors(List<RiskFactor> riskFactors) {
		this.riskFactors = riskFactors;
	}

	public List<RiskFactorArray> getRiskFactorArrays() {
		return riskFactorArrays;
	}

	public void setRiskFactorArrays(List<RiskFactorArray> riskFactorArrays) {
		this.riskFactorArrays = riskFactorArrays;
	}

	public List<RiskFactorGroup> getRiskFactorGroups() {
		return riskFactorGroups;
	}

	public void setRiskFactorGroups(List<RiskFactorGroup> riskFactorGroups) {
		this.riskFactorGroups = riskFactorGroups;
	}

	public List<RiskFactorDriver> getRiskFactorDrivers() {
		return riskFactorDrivers;
	}

	public void setRiskFactorDrivers(List<RiskFactorDriver> riskFactorDrivers) {
		this.riskFactorDrivers = riskFactorDrivers;
	}
	
	public List<TypedVariable> getInstrumentVariables() {
		return this.instrumentVariables;
	}
	

	public void setInstrumentVariables(List<TypedVariable> instrumentVariables) {
		this.instrumentVariables = instrumentVariables;
	}
	
	public List<RiskAnalysis> getRiskAnalyses() {
		return this.riskAnalyses;
	}
	

	public void setRiskAnalyses(List<RiskAnalysis> riskAnalyses) {
		this.riskAnalyses = riskAnalyses;
	}	

}
