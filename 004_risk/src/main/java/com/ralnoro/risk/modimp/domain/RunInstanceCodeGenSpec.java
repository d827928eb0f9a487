/*
 * Holds the settings of one run, copied from a RunInstanceRep when the object is built, together
 * with the code text and file and output paths that setters fill in later. The run settings have
 * getters only, so they keep the values they had at construction. Two are stored only in reduced
 * form: the interval enum by its name and the model group mapping by its name alone.
 */
package com.ralnoro.risk.modimp.domain;

import com.ralnoro.risk.modimp.rest.reps.RunInstanceRep;

import java.sql.Date;

public class RunInstanceCodeGenSpec {
	
	private String name ;
	
	private String portfolioDataName;
	private String economicDataName;
	private String interval;
	private int horizon ;
	private String cubeDescriptor;
	private String sourceCubeDescriptor;
	private String modelGroupMappingName; 
	private int numberSimulations;
	private Date runAsOfDate;
	
	/**
	 * These three start as null and stay null until their setters are called.
	 */
	private String code ; 
	private String codeFilePath ;
	private String outputDirectoryPath ;
	private boolean isDebugOn ;
	private boolean removeCubeEnabled;

	public String getCodeFilePath() {
		return codeFilePath;
	}

	public void setCodeFilePath(String codeFilePath) {
		this.codeFilePath = codeFilePath;
	}

	public String getOutputDirectoryPath() {
		return outputDirectoryPath;
	}

	public void setOutputDirectoryPath(String outputDirectoryPath) {
		this.outputDirectoryPath = outputDirectoryPath;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Stores the code text that getCode later returns.
	 */
	public void setCode(String sasCode) {
		this.code = sasCode;
	}

	public String getName() {
		return name;
	}

	public String getPortfolioDataName() {
		return portfolioDataName;
	}

	public String getEconomicDataName() {
		return economicDataName;
	}

	public String getInterval() {
		return interval;
	}

	public int getHorizon() {
		return horizon;
	}

	public String getCubeDescriptor() {
		return cubeDescriptor;
	}

	public String getSourceCubeDescriptor() {
		return sourceCubeDescriptor;
	}

	public String getModelGroupMappingName() {
		return modelGroupMappingName;
	}

	public int getNumberSimulations() {
		return numberSimulations;
	}

	public Date getRunAsOfDate() {
		return runAsOfDate;
	}

	public boolean isDebugOn() {
		return isDebugOn;
	}

	public boolean isRemoveCubeEnabled() {
		return removeCubeEnabled;
	}

	/**
	 * rip must not be null. Its getInterval() and getModelGroupMapping() must also be non-null,
	 * because each is dereferenced here and would throw NullPointerException.
	 */
	public RunInstanceCodeGenSpec(RunInstanceRep rip) {

		this.name = rip.getName() ;
		
		this.portfolioDataName = rip.getPortfolioDataName();
		this.economicDataName = rip.getEconomicDataName();
		this.interval = rip.getInterval().name();
		this.horizon = rip.getHorizon();
		this.cubeDescriptor = rip.getCubeDescriptor();
		this.sourceCubeDescriptor = rip.getSourceCubeDescriptor();
		this.modelGroupMappingName = rip.getModelGroupMapping().getName(); 
		this.numberSimulations = rip.getNumberSimulations();
		this.runAsOfDate = rip.getRunAsOfDateDate();
		this.isDebugOn = rip.isDebugOn() ;
		this.removeCubeEnabled = rip.isRemoveCubeEnabled() ;

	}
	
}
