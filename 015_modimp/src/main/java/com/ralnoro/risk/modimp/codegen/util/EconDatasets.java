package com.ralnoro.risk.modimp.codegen.util;

/**
 * The purpose of this class is to keep a list of temporary
 * data sets used by the mapping code.
 */
public class EconDatasets {

	/**
	 * The constructor does nothing, so every name except the original data set starts at its field
	 * default.
	 */
	public EconDatasets(){
		// CHECKSTYLE.OFF Indentation
	}
	
	/**
	 * The original data set name from which the intial econ data was read.
	 */
	protected String originalDatasetName;
	
	/**
	 * These defaults are fixed names, so two instances left at their defaults refer to the same
	 * data sets; set distinct names when more than one import can share a session.
	 */
	protected String readVarDatasetName        = "econdata_readvars";
	protected String readRefDatasetName        = "econdata_readrefs";
	
	/**
	 * The scenario, history and current data sets hold separate partitions of the same econ data,
	 * so each needs its own name.
	 */
	protected String scenarioDatasetName       = "econdata_scenarios";
	protected String historyDatasetName        = "econdata_history";
	protected String currentDatasetName        = "econdata_current";
	
	/**
	 * Split and validation errors go to separate data sets so each stage's failures can be read
	 * apart from the other's.
	 */
	protected String splitErrorDatasetName     = "econdata_convert_errors";
	protected String validationErrorDatasetName = "econdata_validation_errors";
	
	/**
	 * Returns null until setOriginalDatasetName is called, because this field has no default
	 * unlike the others.
	 */
	public String getOriginalDatasetName() {
		return originalDatasetName;
	}

	public void setOriginalDatasetName(String originalDatasetName) {
		this.originalDatasetName = originalDatasetName;
	}
	
	/**
	 * The unique name of the temporary data set containing Econ Scenario Data variable mapping values extracted from
	 * scenario economic value column headers.
	 * @return dsname
	 */
	public String getReadVarDatasetName() {
		return readVarDatasetName;
	}
	/**
	 * No check is made here, so an empty or null name is stored and handed on as given.
	 */
	public void setReadVarDatasetName(String readVarDatasetName) {
		this.readVarDatasetName = readVarDatasetName;
	}
	
	/**
	 * The unique name of the temporary data set containing Econ Scenario Data extracted reference column names.
	 * @return
	 */
	public String getReadRefDatasetName() {
		return readRefDatasetName;
	}
	
	public void setReadRefDatasetName(String readRefDatasetName) {
		this.readRefDatasetName = readRefDatasetName;
	}
	
	/**
	 * The unique name of the temporary data set containing Econ Scenario Data mapped to be scenario-based.
	 * @return
	 */
	public String getScenarioDatasetName() {
		return scenarioDatasetName;
	}
	
	public void setScenarioDatasetName(String scenarioDatasetName) {
		this.scenarioDatasetName = scenarioDatasetName;
	}

	/**
	 * The unique name of the temporary data set containing history Econ Scenario Data.
	 * @return
	 */
	public String getHistoryDatasetName() {
		return historyDatasetName;
	}
	
	public void setHistoryDatasetName(String historyDatasetName) {
		this.historyDatasetName = historyDatasetName;
	}
	
	/**
	 * The unique name of the temporary data set containing current Econ Scenario Data.
	 * @return
	 */
	public String getCurrentDatasetName() {
		return currentDatasetName;
	}
	
	public void setCurrentDatasetName(String currentDatasetName) {
		this.currentDatasetName = currentDatasetName;
	}

	/**
	 * The unique name of the data set containing Econ Scenario Data conversion errors.
	 * @return
	 */
	public String getSplitErrorDatasetName() {
		return splitErrorDatasetName;
	}

	public void setSplitErrorDatasetName(String splitErrorDatasetName) {
		this.splitErrorDatasetName = splitErrorDatasetName;
	}


	/**
	 * The unique name of the data set containing Econ Scenario Data validation errors.
	 * @return
	 */
	public String getValidationErrorDatasetName() {
		return validationErrorDatasetName;
	}

	public void setValidationErrorDatasetName(String validationErrorDatasetName) {
		this.validationErrorDatasetName = validationErrorDatasetName;
	}
	

    /** The name of the economic data the data sets belong to. */
    private String economicDataName;

    public String getEconomicDataName() {
        return economicDataName;
    }

    public void setEconomicDataName(String economicDataName) {
        this.economicDataName = economicDataName;
    }
}
