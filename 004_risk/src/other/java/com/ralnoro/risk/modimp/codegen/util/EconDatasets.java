/*
 * Keeps a set of eight dataset names as plain mutable strings, seven of them given fixed defaults
 * by the constructor and the eighth left unset. Each name has its own getter and setter, and the
 * fields are protected so subclasses can read or replace them directly.
 */
package com.ralnoro.risk.modimp.codegen.util;

public class EconDatasets {
	
	/**
	 * Gets no default, so its getter returns null until the setter is called.
	 */
	protected String originalDatasetName;
	protected String readVarDatasetName;
	protected String readRefDatasetName;
	protected String scenarioDatasetName;
	protected String historyDatasetName;
	protected String currentDatasetName;
	protected String splitErrorDatasetName;
	protected String validationErrorDatasetName;
	
	/**
	 * Fills every name except the original one; callers that need other names must call the
	 * setters after construction.
	 */
	public EconDatasets() {
		readVarDatasetName = "econdata_readvars";
		readRefDatasetName = "econdata_readrefs";
		scenarioDatasetName = "econdata_scenarios";
		historyDatasetName = "econdata_history";
		currentDatasetName = "econdata_current";
		// The default for the split error name ends in convert_results, so it does not match its
		// field name.
		splitErrorDatasetName = "econdata_convert_results";
		validationErrorDatasetName = "econdata_validation_results";
	}
	
	public String getOriginalDatasetName() {
		return originalDatasetName;
	}

	/**
	 * Stores the value as given, with no check for null, empty or a name already used by another
	 * field.
	 */
	public void setOriginalDatasetName(String originalDatasetName) {
		this.originalDatasetName = originalDatasetName;
	}
	
	public String getReadVarDatasetName() {
		return readVarDatasetName;
	}
	
	public void setReadVarDatasetName(String readVarDatasetName) {
		this.readVarDatasetName = readVarDatasetName;
	}
	
	public String getReadRefDatasetName() {
		return readRefDatasetName;
	}

	public void setReadRefDatasetName(String readRefDatasetName) {
		this.readRefDatasetName = readRefDatasetName;
	}

	public String getScenarioDatasetName() {
		return scenarioDatasetName;
	}

	public void setScenarioDatasetName(String scenarioDatasetName) {
		this.scenarioDatasetName = scenarioDatasetName;
	}

	public String getHistoryDatasetName() {
		return historyDatasetName;
	}

	public void setHistoryDatasetName(String historyDatasetName) {
		this.historyDatasetName = historyDatasetName;
	}

	public String getCurrentDatasetName() {
		return currentDatasetName;
	}

	public void setCurrentDatasetName(String currentDatasetName) {
		this.currentDatasetName = currentDatasetName;
	}
	
	public String getSplitErrorDatasetName() {
		return splitErrorDatasetName;
	}

	public void setSplitErrorDatasetName(String splitErrorDatasetName) {
		this.splitErrorDatasetName = splitErrorDatasetName;
	}

	public String getValidationErrorDatasetName() {
		return validationErrorDatasetName;
	}

	public void setValidationErrorDatasetName(String validationErrorDatasetName) {
		this.validationErrorDatasetName = validationErrorDatasetName;
	}
	
}
