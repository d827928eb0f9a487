package com.ralnoro.risk.scenariorepo.beans;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.http.MediaType;

/**
 * Read-only view of one stress test: basic cube info plus its variables, with drivers and groups
 * that reference nothing dropped.
 */
public class StressContext {
	/**
	 * MEDIA_TYPE and MEDIA_TYPE_VALUE name the same type; change both together.
	 */
	public static final MediaType MEDIA_TYPE = new MediaType("application", "vnd.sas.risk.stress.context+json", Charset.forName("utf-8"));
	public static final String MEDIA_TYPE_VALUE = "application/vnd.sas.risk.stress.context+json;charset=utf-8";
	public static final String EXECUTION_CONTROL_VARIABLE = "Execution Control Variable";
	
	// Basic test info taken from the CubeInfo (name, label, type and runDate).
	private String name;
	private String label;
	private String type;
	private String runDate;
	
	//----------------------------------
	// Test Variables 
	//----------------------------------
		
	private List<RiskFactor> riskFactors;
	private List<RiskFactorArray> riskFactorArrays;
	private List<RiskFactorGroup> riskFactorGroups;
	
	// The riskFactorDrivers of the stress test that refer to at least one 
	// other driver, riskFactorArray or riskFactor.
	private List<RiskFactorDriver> riskFactorDrivers;
		
	public StressContext() {
	   this.riskFactors      = new ArrayList<RiskFactor>(0);
	   this.riskFactorArrays = new ArrayList<RiskFactorArray>(0);
	   this.riskFactorDrivers = new ArrayList<RiskFactorDriver>(0);
	   this.riskFactorGroups  = new ArrayList<RiskFactorGroup>(0);
	}
	
	/**
	 * Takes the risk factors and arrays from stressVariables as they are, but filters the drivers
	 * and groups; throws if cubeInfo, stressVariables or any of its lists is null.
	 */
	public StressContext(CubeInfo cubeInfo, StressVariables stressVariables) {
		int idx;
		
		//----------------------------------
		// Basic Cube Info 
		//----------------------------------
		
		this.name = cubeInfo.getName(); 
		this.label = cubeInfo.getLabel();
		this.type = cubeInfo.getType();
		   
		// convert the SAS date value into the ISO date format (YYYY-MM-DD).
		LocalDate date = new LocalDate(fromSasDate(cubeInfo.getRunDate()), DateTimeZone.UTC);
		DateTimeFormatter dateFormatter = ISODateTimeFormat.yearMonthDay();
		this.runDate = dateFormatter.print(date); 
		
		//----------------------------------
		// Test Variables 
		//----------------------------------
		
		this.riskFactors = new ArrayList<RiskFactor>(0);
		// Shallow copy: later edits to the list in stressVariables do not show here, but the
		// elements are shared.
		for (idx = 0; idx < stressVariables.getRiskFactors().size(); idx++) {
			this.riskFactors.add(stressVariables.getRiskFactors().get(idx));
		}
		
		this.riskFactorArrays = new ArrayList<RiskFactorArray>(0);
		for (idx = 0; idx < stressVariables.getRiskFactorArrays().size(); idx++) {
			this.riskFactorArrays.add(stressVariables.getRiskFactorArrays().get(idx));
		}
		
		//-----------------------------------------------------------------------------------------------------
		// Drivers that refer to no other driver, array or risk factor are left out. 
		//
		// Groups that contain no riskFactorArray and no riskFactor are left out too, 
		// as is the execution control group. 
		//-----------------------------------------------------------------------------------------------------
		
		this.riskFactorDrivers = new ArrayList<RiskFactorDriver>(0);
		for (idx = 0; idx <  stressVariables.getRiskFactorDrivers().size(); idx++) {
			RiskFactorDriver rfDriver = stressVariables.getRiskFactorDrivers().get(idx);
			
			// A driver is kept when at least one of its three name lists is non-empty.
			if ((rfDriver.getRiskFactorDriverNames().size() > 0) ||
					(rfDriver.getRiskFactorArrayNames().size() > 0)||
					(rfDriver.getRiskFactorNames().size() > 0)) { 
				this.riskFactorDrivers.add(rfDriver);
			}
		}
		
		this.riskFactorGroups = new ArrayList<RiskFactorGroup>(0);
		for (idx = 0; idx <  stressVariables.getRiskFactorGroups().size(); idx++) {
			RiskFactorGroup rfGroup = stressVariables.getRiskFactorGroups().get(idx);
			
			// Skip variable for execution control stuff 
			if (rfGroup.getName().toUpperCase().equals(EXECUTION_CONTROL_VARIABLE.toUpperCase())) continue; 
			
			// Driver names are not checked for groups, only array and factor names.
			if ( (rfGroup.getRiskFactorArrayNames().size() > 0) || 
					(rfGroup.getRiskFactorNames().size() > 0)) {
				this.riskFactorGroups.add(rfGroup);
			}
		}
	}
		
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getRunDate() {
		return runDate;
	}

	public void setRunDate(String runDate) {
		this.runDate = runDate;
	}
	
	public List<RiskFactor> getRiskFactors() {
		return this.riskFactors;
	}
	
	public void setRiskFactors(List<RiskFactor> riskFactors) {
		this.riskFactors = riskFactors;
	}
	
	public List<RiskFactorArray> getRiskFactorArrays() {
		return this.riskFactorArrays;
	}
	
	public void setRiskFactorArrays(List<RiskFactorArray> riskFactorArrays) {
		this.riskFactorArrays = riskFactorArrays;
	}
	
	public List<RiskFactorGroup> getRiskFactorGroups() {
		return this.riskFactorGroups;
	}	
	
	public void setRiskFactorGroups(List<RiskFactorGroup> riskFactorGroups) {
		this.riskFactorGroups = riskFactorGroups;
	}
	
	public List<RiskFactorDriver> getRiskFactorDrivers() {
		return this.riskFactorDrivers;
	}

	public void setRiskFactorDrivers(List<RiskFactorDriver> riskFactorDrivers) {
	    this.riskFactorDrivers = riskFactorDrivers;
	}

    private int version = 1;

	public int getVersion() {
		return version;
	}
	
	public void setVersion(int version) {
		this.version = version;
	}	
	
    // Java uses epoch 0 of 1/1/1970 - SAS uses epoch 0 of 1/1/1960 
	private static final long JAVA_TO_SAS_EPOCH = 3653*24*60*60*1000L;
	
    // Java uses milliseconds as its time base
	private static final long MILLSECS_TO_DAYS = 24*60*60*1000L; 

	
	// Convert a SAS date (days since 1/1/1960) to Java epoch milliseconds
	private long fromSasDate(double date) {
		// The day value is scaled to milliseconds before it is truncated (not rounded).
		return ((long) (date * MILLSECS_TO_DAYS) - JAVA_TO_SAS_EPOCH); 
	}
}
