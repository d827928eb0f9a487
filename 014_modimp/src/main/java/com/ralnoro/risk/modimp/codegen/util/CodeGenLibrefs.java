/*
 * Holds the library names that generated code refers to, one mutable field per library, each with
 * a default fixed when the object is built. Some defaults are literals and others are taken from
 * DirectoryType constants and lowercased. Callers read each name through its getter and may
 * replace it through its setter, and nothing checks length, case or uniqueness. The constructor
 * that takes an AttributionAnalysisDirectoryStructure also fills a map from each data
 * sub-directory to a name made of a prefix plus a hex index. That map uses the prefix in effect
 * when it is filled, so changing the prefix later does not rename entries already in it.
 */
package com.ralnoro.risk.modimp.codegen.util;

import com.ralnoro.risk.modimp.services.attribution.AttributionAnalysisDirectoryStructure;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class CodeGenLibrefs {

	private String sasEnvLibname = "mimp_sas".toLowerCase();
	private String baseEnvLibname = "mimp_env".toLowerCase();
	/**
	 * Names from DirectoryType are lowercased as each instance is created, so every default in
	 * this class is lowercase, whatever case DirectoryType returns.
	 */
	private String portfolioDataLibname = DirectoryType.INPUT_PORFOLIO
			.getLibname().toLowerCase();
	private String econSimulationDataLibname = DirectoryType.INPUT_ECON_SIMULATION_DATA
			.getLibname().toLowerCase();

	private String counterpartyDataLibname = DirectoryType.INPUT_COUNTERPARTY_DATA
			.getLibname().toLowerCase();
	private String cashflowDataLibname = DirectoryType.INPUT_CASHFLOW_DATA
			.getLibname().toLowerCase();

	private String mitigatinDataLibname = DirectoryType.INPUT_MITIGATION_DATA
			.getLibname().toLowerCase();
	private String customDataLibname = DirectoryType.CUSTOM_DATA.getLibname()
			.toLowerCase();

	private String economicDataLibname = "mipecon";
	private String economicDirLibname = "mipecons";
	private String summaryReportCfgLibname = "mipcfg";

	/**
	 * Read and written through getOutputLibname and setOutputLibname, not through accessors named
	 * after the field.
	 */
	private String baseOutputLibname = "mipjob";
	private String generatedDataLibname = "mipdata";
	/**
	 * The results and export names share the default "miprslt", so by default both resolve to the
	 * same library until one of them is set.
	 */
	private String resultsLibname = "miprslt";
	private String hpExportLibname = "miprslt";
	private String logLibname = "miplogs";
	/**
	 * Exposed through getEnvLibname and setEnvLibname.
	 */
	private String riskEnvironmentLibname = "mipenv";

	private String pmxDataLibname = DirectoryType.INPUT_PMX_DATA.getLibname()
			.toLowerCase();
	private String valueDataLibname = DirectoryType.INPUT_VALUE_DATA
			.getLibname().toLowerCase();
	private String functionsSetLibname = DirectoryType.INPUT_FUNCTION_SETS
			.getLibname().toLowerCase();
	private String modelingSystemFuncsLibname = "mipmsfun";

	private String workGroupLibname = "mipwkgrp";

	/**
	 * These three defaults begin with an underscore, unlike the "mip" names above.
	 */
	private String encryptionLibname = "_encrpkg";
	private String encryptionDataLibname = "_encrdat";
	private String tmxLibname = "_miptmx";

	// libname for attribution analysis
	private String attributionAnalysisBaseOutputLibname = "mipaajob";
	private String attributionAnalysisDataLibnam = "mipaadat";
	/**
	 * As with the non-attribution pair, the results and export names start out equal ("mipaarsl").
	 */
	private String attributionAnalysisResultsLibname = "mipaarsl";
	private String attributionAnalysisHpExportLibname = "mipaarsl";
	private String attributionAnalysislogLibname = "mipaalog";
	private String attributionAnalysisRiskEnvLibname = "mipaaenv";
	/**
	 * The run-specific defaults end in a digit, which keeps them distinct from the plain
	 * "miprslt", "mipdata" and "mipecon" names.
	 */
	private String attributionAnalysisRun1ResultLibname = "miprslt1";

	private String attributionAnalysisRun2DataLibname = "mipdata2";
	private String attributionAnalysisRun2EconLibname = "mipecon2";

	/**
	 * Prefix that setDataSubDirMap joins with a hex counter, for example index 1 gives "mipaad1",
	 * index 10 gives "mipaada" and index 16 gives "mipaad10".
	 */
	private String attributionAnalysisSubDataLibnamePrevix = "mipaad";

	/**
	 * Owned by this instance and empty until setDataSubDirMap receives a non-empty list.
	 */
	private Map<String, String> dataSubDirMap = new HashMap<String, String>();

	/**
	 * Leaves only the field defaults in place, so the sub-directory map stays empty and every
	 * sub-directory lookup returns null.
	 */
	public CodeGenLibrefs() {

	}

	public CodeGenLibrefs(
			AttributionAnalysisDirectoryStructure directoryStructure) {
		// Field initializers have already run, so the map is built with the default "mipaad"
		// prefix. A null directoryStructure throws NullPointerException here.
		List<String> subDataDirs = directoryStructure.getDataSubDirectories();
		setDataSubDirMap(subDataDirs);
	}

	public String getSasEnvLibname() {
		return sasEnvLibname;
	}

	public String getBaseEnvLibname() {
		return baseEnvLibname;
	}

	public String getOutputLibname() {
		return baseOutputLibname;
	}

	public void setOutputLibname(String outputLibname) {
		this.baseOutputLibname = outputLibname;
	}

	public String getGeneratedDataLibname() {
		return generatedDataLibname;
	}

	public void setGeneratedDataLibname(String outputLibname) {
		this.generatedDataLibname = outputLibname;
	}

	public String getLogLibname() {
		return logLibname;
	}

	public void setLogLibname(String libnameLog) {
		this.logLibname = libnameLog;
	}

	public String getResultsLibname() {
		return resultsLibname;
	}

	public void setResultsLibname(String outputLibname) {
		this.resultsLibname = outputLibname;
	}

	public String getPortfolioDataLibname() {
		return portfolioDataLibname;
	}

	public void setPortfolioDataLibname(String libnamePortfolio) {
		this.portfolioDataLibname = libnamePortfolio;
	}

	public String getEconomicDataLibname() {
		return economicDataLibname;
	}

	public void setEconomicDataLibname(String libnameEcon) {
		this.economicDataLibname = libnameEcon;
	}

	public String getEconSimulationDataLibname() {
		return econSimulationDataLibname;
	}

	public void setEconSimulationDataLibname(String libnameStoch) {
		this.econSimulationDataLibname = libnameStoch;
	}

	public String getEnvLibname() {
		return riskEnvironmentLibname;
	}

	public void setEnvLibname(String libnameEnv) {
		this.riskEnvironmentLibname = libnameEnv;
	}

	public String getHpExportLibname() {
		return hpExportLibname;
	}

	public void setHpExportLibname(String hpExportLibname) {
		this.hpExportLibname = hpExportLibname;
	}

	/**
	 * The lowercase "s" after get and set is part of the method names that callers must use.
	 */
	public String getsummaryReportCfgLibname() {
		return summaryReportCfgLibname;
	}

	public void setsummaryReportCfgLibname(String summaryReportCfgLibname) {
		this.summaryReportCfgLibname = summaryReportCfgLibname;
	}

	public String getCounterpartyDataLibname() {
		return this.counterpartyDataLibname;
	}

	public void setCounterpartyDataLibname(String counterpartyDataLibname) {
		this.counterpartyDataLibname = counterpartyDataLibname;
	}

	public String getCashflowDataLibname() {
		return cashflowDataLibname;
	}

	public void setCashflowDataLibname(String cashflowDataLibname) {
		this.cashflowDataLibname = cashflowDataLibname;
	}

	/**
	 * The spelling "Mitigatin" is part of the public method names, so callers must use it as
	 * written.
	 */
	public String getMitigatinDataLibname() {
		return mitigatinDataLibname;
	}

	public void setMitigatinDataLibname(String mitigatinDataLibname) {
		this.mitigatinDataLibname = mitigatinDataLibname;
	}

	public String getCustomDataLibname() {
		return customDataLibname;
	}

	public void setCustomDataLibname(String customDataLibname) {
		this.customDataLibname = customDataLibname;
	}

	public String getEconomicDirLibname() {
		return economicDirLibname;
	}

	public void setEconomicDirLibname(String economicDirLibname) {
		this.economicDirLibname = economicDirLibname;
	}

	public String getPmxDataLibname() {
		return pmxDataLibname;
	}

	public void setPmxDataLibname(String pmxDataLibname) {
		this.pmxDataLibname = pmxDataLibname;
	}

	public String getValueDataLibname() {
		return valueDataLibname;
	}

	public void setValueDataLibname(String valueDataLibname) {
		this.valueDataLibname = valueDataLibname;
	}

	public String getFunctionsSetLibname() {
		return functionsSetLibname;
	}

	public void setFunctionsSetLibname(String functionsSetLibname) {
		this.functionsSetLibname = functionsSetLibname;
	}

	public String getModelingSystemFuncsLibname() {
		return modelingSystemFuncsLibname;
	}

	public void setModelingSystemFuncsLibname(String modelingSystemFuncsLibname) {
		this.modelingSystemFuncsLibname = modelingSystemFuncsLibname;
	}

	public String getWorkGroupLibname() {
		return workGroupLibname;
	}

	public void setWorkGroupLibname(String workGroupLibname) {
		this.workGroupLibname = workGroupLibname;
	}

	public String getEncryptionLibname() {
		return encryptionLibname;
	}

	public void setEncryptionLibname(String encryptionLibname) {
		this.encryptionLibname = encryptionLibname;
	}

	public String getEncryptionDataLibname() {
		return encryptionDataLibname;
	}

	public void setEncryptionDataLibname(String encryptionDataLibname) {
		this.encryptionDataLibname = encryptionDataLibname;
	}

	public String getTmxLibname() {
		return tmxLibname;
	}

	public void setTmxLibname(String tmxLibname) {
		this.tmxLibname = tmxLibname;
	}

	public String getAttributionAnalysisBaseOutputLibname() {
		return attributionAnalysisBaseOutputLibname;
	}

	public void setAttributionAnalysisBaseOutputLibname(
			String attributionAnalysisBaseOutputLibname) {
		this.attributionAnalysisBaseOutputLibname = attributionAnalysisBaseOutputLibname;
	}

	/**
	 * The method names end in "Libnam", matching the field.
	 */
	public String getAttributionAnalysisDataLibnam() {
		return attributionAnalysisDataLibnam;
	}

	public void setAttributionAnalysisDataLibnam(
			String attributionAnalysisDataLibnam) {
		this.attributionAnalysisDataLibnam = attributionAnalysisDataLibnam;
	}

	public String getAttributionAnalysisResultsLibname() {
		return attributionAnalysisResultsLibname;
	}

	public void setAttributionAnalysisResultsLibname(
			String attributionAnalysisResultsLibname) {
		this.attributionAnalysisResultsLibname = attributionAnalysisResultsLibname;
	}

	public String getAttributionAnalysisHpExportLibname() {
		return attributionAnalysisHpExportLibname;
	}

	public void setAttributionAnalysisHpExportLibname(
			String attributionAnalysisHpExportLibname) {
		this.attributionAnalysisHpExportLibname = attributionAnalysisHpExportLibname;
	}

	public String getAttributionAnalysislogLibname() {
		return attributionAnalysislogLibname;
	}

	public void setAttributionAnalysislogLibname(
			String attributionAnalysislogLibname) {
		this.attributionAnalysislogLibname = attributionAnalysislogLibname;
	}

	public String getAttributionAnalysisRiskEnvLibname() {
		return attributionAnalysisRiskEnvLibname;
	}

	public void setAttributionAnalysisRiskEnvLibname(
			String attributionAnalysisRiskEnvLibname) {
		this.attributionAnalysisRiskEnvLibname = attributionAnalysisRiskEnvLibname;
	}

	/**
	 * The setter only affects later calls to setDataSubDirMap, not names already stored in the
	 * map.
	 */
	public String getAttributionAnalysisSubDataLibnamePrevix() {
		return attributionAnalysisSubDataLibnamePrevix;
	}

	public void setAttributionAnalysisSubDataLibnamePrevix(
			String attributionAnalysisSubDataLibnamePrevix) {
		this.attributionAnalysisSubDataLibnamePrevix = attributionAnalysisSubDataLibnamePrevix;
	}

	/**
	 * Data libname for the 2nd run.
	 */
	public String getAttributionAnalysisRun2DataLibname() {
		return attributionAnalysisRun2DataLibname;
	}

	public void setAttributionAnalysisRun2DataLibname(
			String attributionAnalysisRun2DataLibname) {
		this.attributionAnalysisRun2DataLibname = attributionAnalysisRun2DataLibname;
	}

	/**
	 * Economic data libname for the 2nd run.
	 */
	public String getAttributionAnalysisRun2EconLibname() {
		return attributionAnalysisRun2EconLibname;
	}

	public void setAttributionAnalysisRun2EconLibname(
			String attributionAnalysisRun2EconLibname) {
		this.attributionAnalysisRun2EconLibname = attributionAnalysisRun2EconLibname;
	}

	public String getAttributionAnalysisRun1ResultLibname() {
		return attributionAnalysisRun1ResultLibname;
	}

	public void setAttributionAnalysisRun1ResultLibname(
			String attributionAnalysisRun1ResultLibname) {
		this.attributionAnalysisRun1ResultLibname = attributionAnalysisRun1ResultLibname;
	}

	/**
	 * Map from sub data directory to its libname
	 */
	public Map<String, String> getDataSubDirMap() {
		// Returns the field itself rather than a copy, so a caller that changes the returned map
		// changes what getAttributionAnalysisSubDataLibname finds.
		return dataSubDirMap;
	}

	// each sub directory gets the prefix followed by its 1-based position in hex
	public void setDataSubDirMap(List<String> subDataDirs) {
		// A null or empty list leaves the map as it is. A non-empty list adds to or overwrites the
		// existing entries but never clears them, and numbering restarts at 1 on every call.
		if (CollectionUtils.isNotEmpty(subDataDirs)) {
			int i = 1;
			// A directory that appears twice keeps the index of its last position, and the counter
			// still advances past the earlier one. For example, ["a","b","a"] yields a→"mipaad3"
			// and b→"mipaad2", and "mipaad1" is not used.
			for (String subDir : subDataDirs) {
				dataSubDirMap.put(subDir,
						(attributionAnalysisSubDataLibnamePrevix + Integer
								.toHexString(i)));
				// The index is the list position starting at 1, not the map size, so names depend
				// only on the order of the list.
				i++;
			}
		}
	}

	/**
	 * @param key sub data directory
	 * @return libname for the given sub data directory
	 */
	public String getAttributionAnalysisSubDataLibname(String key) {
		// Looks up the exact directory string used when the map was filled and returns null for
		// any key that was never added, including every key after the no-argument constructor.
		return dataSubDirMap.get(key);
	}

}
