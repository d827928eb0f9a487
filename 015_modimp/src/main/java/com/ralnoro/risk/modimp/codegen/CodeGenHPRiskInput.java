/*
 * Holds every setting needed to generate the code for one risk run: the run and cube names,
 * workspace paths, input dataset names, run date and simulation count, node and thread counts,
 * trace options and free-form advanced arguments. The full constructor copies its arguments into
 * fields and derives only one value, the cube name, which falls back to the run instance name when
 * blank. The no-arg constructor keeps the field initialisers, and any property can then be set one
 * by one. Getters and setters store and return values as given, with no checks, so a reader sees
 * whatever was last assigned.
 */
package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modimp.codegen.util.CodeGenLibrefs;
import com.ralnoro.risk.modimp.codegen.util.EconDatasets;

import java.sql.Date;
import java.util.List;

/**
 * Every field is plain mutable state with no locking, and a setter called after construction
 * simply replaces the value the constructor stored.
 */
public class CodeGenHPRiskInput {
    
    /**
     * Run instance name; it also becomes the cube name when the constructor receives a null or
     * blank cube name.
     */
    private String runInstanceName = "";
    /**
     * Starts as an empty string, but the full constructor replaces a null or whitespace-only
     * argument with runInstanceName, which may itself be null or blank.
     */
    private String cubeName = "";
    private String cubeWorkspaceDirectoryPath = "";
    private String sourceCubeName = "";
    private String sourceCubeWorkspaceDirectoryPath = "";
    /**
     * Holds a file path, unlike the two directory-path fields; the three source-cube values are
     * stored independently and are not checked against each other.
     */
    private String sourceCubeWorkspaceFilePath = "";
        
    
    private String riskEnvironmentName = "";
    private String riskProjectName = "";
    /**
     * Library reference bundle kept as passed in; null until the full constructor or setLibrefs
     * assigns it.
     */
    private CodeGenLibrefs librefs;
    /**
     * Not a constructor parameter, so it stays false unless setReExportDisabled is called after
     * construction.
     */
    private boolean reExportDisabled = false;

    /**
     * Economic dataset holder; the reference is kept as given.
     */
    private EconDatasets econDatasets;
    /**
     * The four dataset-name fields start as empty strings but take whatever the full constructor
     * receives, null included; their constructor parameters carry full dataset names.
     */
    private String portfolioDatasetName = "";
    private String econSimulationDatasetName = "";
    private String counterpartyDatasetName = "";
    private String mitigationDatasetName = "";
    /**
     * Unlike the dataset names above, this one starts as null rather than empty.
     */
    private String statusDatasetName;
    /**
     * Both lists are held by reference: changes a caller makes to a list after passing it in show
     * through the getters, and changes made to a getter's result alter the list held here.
     */
    private List<String> crossClassVarNames;
    private List<String> outputVarNames;
    /**
     * Typed as java.sql.Date, the JDBC date type; the fully qualified name here and the imported
     * Date refer to the same class.
     */
    private java.sql.Date runAsOfDate;
    /**
     * Not a constructor parameter; null until setScenResResultName is called.
     */
    private String scenResResultName;
    /**
     * -1 is only the value the no-arg constructor leaves; the full constructor overwrites it with
     * its argument unchanged, so zero or any negative int can end up here.
     */
    private int numOfSimulations = -1;
    private boolean  removeCubeEnabled = false; //cube deletion is turned off by default
    /**
     * Null by default; the full constructor stores its argument as given.
     */
    private String portfolioKey = null;
    
    /**
     * The node count is kept as a String, empty by default, while the thread count below is an
     * int, -1 by default; neither is parsed or range-checked here.
     */
    private String numberNodes = "";
    private int numberThreads = -1;
    
    /**
     * Trace level, instance ids and methods are free text, and the max-print value is an Integer,
     * so unlike the int counts above it can hold null.
     */
    private String traceLevel;
    private Integer traceMaxprint;
    private String traceInstids;
    private String traceMethods;
    /**
     * Filled from the constructor's traceSuboridinateMethodsFlag argument and read or written
     * through isSuboridinateMethodsFlag and setSuboridinateMethodsFlag.
     */
    private boolean suboridinateMethodsFlag = false;
    private String currencyCode;
    
    /**
     * Advanced text options are stored verbatim; this class does no parsing or validation of them.
     */
    private String adv_proc_hprisk_args;
    private String adv_cross_class_vars;
    private String adv_output;
    private String adv_query;
    
    /**
     * Read through isBackTesting and written through setBackTesting, the JavaBeans names for a
     * boolean property called backTesting.
     */
    private boolean isBackTesting = false;

    /**
     * Leaves every field at its initialiser: empty strings for most names and paths, null for the
     * date, lists, trace, currency and advanced values, -1 for both int counts and false for the
     * booleans.
     */
    public CodeGenHPRiskInput() {
    }
    
    /**
     * Copies each argument into its field; scenResResultName and reExportDisabled have no
     * parameter and keep their defaults.
     */
    public CodeGenHPRiskInput(
    		String runInstanceName,
    		String cubeName,
    		String cubeWorkspaceDirectoryPath,
    		String sourceCubeName,
    		String sourceCubeWorkspaceDirectoryPath,
    		String sourceCubeWorkspaceFilePath,
            String riskEnv,
            String riskProject,            
            CodeGenLibrefs librefs,
            EconDatasets econDatasets,
            String portfolioDSFullName,
            String econSimulationDSFullName,
            String counterpartyDSFullName,
            String mitigationDSFullName,
            String statusDatasetName,
            List<String> crossClassVarNames,
            List<String> outputVarNames,
            java.sql.Date runAsOfDate,
            int  numOfSimulations,
            boolean modelsChanged,
            boolean removeCubeEnabled,
            String portfolioKey,
            String numberNodes,
            int numberThreads,
            String currencyCode,
            
            String traceLevel,
            Integer traceMaxprint,
            String traceInstids,
            String traceMethods,
            boolean traceSuboridinateMethodsFlag,
            
            String adv_proc_hprisk_args,
            String adv_cross_class_vars,
            String adv_output,
            String adv_query,
            boolean isBackTesting
            ) {
        
    	this.runInstanceName = runInstanceName;
    	// Blank means null, empty or whitespace-only: cubeName "  " with runInstanceName "RunA"
    	// gives "RunA", while " X " is kept untrimmed as " X ".
    	this.cubeName = cubeName == null || cubeName.trim().length() == 0? runInstanceName : cubeName;
    	this.cubeWorkspaceDirectoryPath = cubeWorkspaceDirectoryPath;
    	this.sourceCubeName = sourceCubeName;
    	this.sourceCubeWorkspaceDirectoryPath = sourceCubeWorkspaceDirectoryPath;
    	this.sourceCubeWorkspaceFilePath = sourceCubeWorkspaceFilePath;

        this.statusDatasetName = statusDatasetName;
        this.riskEnvironmentName = riskEnv;
        this.riskProjectName = riskProject;
        this.librefs = librefs;
        this.econDatasets = econDatasets;
        this.portfolioDatasetName = portfolioDSFullName;
        this.econSimulationDatasetName = econSimulationDSFullName;
        this.counterpartyDatasetName = counterpartyDSFullName;
        this.mitigationDatasetName = mitigationDSFullName;
        this.portfolioKey = portfolioKey;

        this.crossClassVarNames = crossClassVarNames;
        this.outputVarNames = outputVarNames;
        this.runAsOfDate = runAsOfDate;
        this.numOfSimulations = numOfSimulations;
        this.removeCubeEnabled = removeCubeEnabled;
        this.numberNodes = numberNodes;
        this.numberThreads = numberThreads;
        this.currencyCode = currencyCode;
        this.traceLevel     = traceLevel;
        this.traceMaxprint  = traceMaxprint;
        this.traceInstids   = traceInstids;
        this.traceMethods   = traceMethods;
        this.suboridinateMethodsFlag = traceSuboridinateMethodsFlag;
        
        this.adv_proc_hprisk_args = adv_proc_hprisk_args;
        this.adv_cross_class_vars = adv_cross_class_vars;
        this.adv_output = adv_output;
        this.adv_query = adv_query;
        
        this.isBackTesting = isBackTesting; 
    }
    
    public String getCubeName() {
        return cubeName;
    }
    
    /**
     * Stores the value as given, without the constructor's fallback to runInstanceName, so this
     * can leave the cube name null or empty.
     */
    public void setCubeName(String cubeName) {
        this.cubeName = cubeName;
    }

    public EconDatasets getEconDatasets() {
        return econDatasets;
    }

    public void setEconDatasets(EconDatasets econData) {
        this.econDatasets = econData;
    }
    
    public String getPortfolioDatasetName() {
        return portfolioDatasetName;
    }
    
    public void setPortfolioDatasetName(String portfolioDatasetName) {
        this.portfolioDatasetName = portfolioDatasetName;
    }
    
    public String getEconSimulationDatasetName() {
        return econSimulationDatasetName;
    }
    
    public void setEconSimulationDatasetName(String econSimulationDatasetName) {
        this.econSimulationDatasetName = econSimulationDatasetName;
    }
    
    public String getCounterpartyDatasetName() {
        return counterpartyDatasetName;
    }
    
    public void setCounterpartyDatasetName(String counterpartyDatasetName) {
        this.counterpartyDatasetName = counterpartyDatasetName;
    }
    
    public List<String> getCrossClassVarNames() {
        return crossClassVarNames;
    }
    
    public void setCrossClassVarNames(List<String> crossClassVarNames) {
        this.crossClassVarNames = crossClassVarNames;
    }

    public List<String> getOutputVarNames() {
        return outputVarNames;
    }

    public void setOutputVarNames(List<String> outputVarNames) {
        this.outputVarNames = outputVarNames;
    }

    public java.sql.Date getRunAsOfDate() {
        return runAsOfDate;
    }
    
    public void setRunAsOfDate(java.sql.Date runAsOfDate) {
        this.runAsOfDate = runAsOfDate;
    }
    
    public String getScenResResultName() {
        return scenResResultName;
    }

    public void setScenResResultName(String scenResResultName) {
        this.scenResResultName = scenResResultName;
    }

    public String getRiskEnvironmentName() {
        return riskEnvironmentName;
    }    
    
    public void setRiskEnvironmentName(String riskEnvironmentName) {
        this.riskEnvironmentName = riskEnvironmentName;
    }

    public String getRiskProjectName() {
        return riskProjectName;
    }

    public void setRiskProjectName(String riskProjectName) {
        this.riskProjectName = riskProjectName;
    }

    public String getCubeWorkspaceDirectoryPath() {
        return cubeWorkspaceDirectoryPath;
    }

    /**
     * The parameter is named as a server path but fills cubeWorkspaceDirectoryPath;
     * setSourceCubeWorkspaceDirectoryPath pairs its names the same way.
     */
    public void setCubeWorkspaceDirectoryPath(String cubeWorkspaceServerPath) {
        this.cubeWorkspaceDirectoryPath = cubeWorkspaceServerPath;
    }

    public int getNumOfSimulations() {
        return numOfSimulations;
    }

    /**
     * No range check: zero or negative values are stored as given.
     */
    public void setNumOfSimulations(int numOfSimulations) {
        this.numOfSimulations = numOfSimulations;
    }

    public boolean isRemoveCubeEnabled() {
        return removeCubeEnabled;
    }

    public void setRemoveCubeEnabled(boolean removeCubeEnabled) {
        this.removeCubeEnabled = removeCubeEnabled;
    }

    /**
     * Returns the held bundle itself, which is null when neither the full constructor nor
     * setLibrefs supplied one.
     */
    public CodeGenLibrefs getLibrefs() {
        return librefs;
    }

    public String getSourceCubeName() {
        return sourceCubeName;
    }

    public void setSourceCubeName(String sourceCubeName) {
        this.sourceCubeName = sourceCubeName;
    }

    public String getSourceCubeWorkspaceDirectoryPath() {
        return sourceCubeWorkspaceDirectoryPath;
    }

    public void setSourceCubeWorkspaceDirectoryPath(
            String sourceCubeWorkspaceServerPath) {
        this.sourceCubeWorkspaceDirectoryPath = sourceCubeWorkspaceServerPath;
    }

    public String getStatusDatasetName() {
        return statusDatasetName;
    }

    public void setStatusDatasetName(String statusDatasetName) {
        this.statusDatasetName = statusDatasetName;
    }

    public String getRunInstanceName() {
        return runInstanceName;
    }

    public void setRunInstanceName(String runInstanceJobName) {
        this.runInstanceName = runInstanceJobName;
    }

    public String getPortfolioKey() {
        return portfolioKey;
    }

    public void setPortfolioKey(String portfolioKey) {
        this.portfolioKey = portfolioKey;
    }

    public boolean isReExportDisabled() {
        return reExportDisabled;
    }

    /**
     * The only way to set this flag, since the full constructor does not take it.
     */
    public void setReExportDisabled(boolean reexportDisabled) {
        this.reExportDisabled = reexportDisabled;
    }

    public String getNumberNodes() {
        return numberNodes;
    }

    public void setNumberNodes(String numberNodes) {
        this.numberNodes = numberNodes;
    }

    public int getNumberThreads() {
        return numberThreads;
    }

    public void setNumberThreads(int numberThreads) {
        this.numberThreads = numberThreads;
    }

    /**
     * @return the traceLevel
     */
    public String getTraceLevel() {
        return traceLevel;
    }

    /**
     * @param traceLevel the traceLevel to set
     */
    public void setTraceLevel(String traceLevel) {
        this.traceLevel = traceLevel;
    }

    /**
     * @return the currencyCode
     */
    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * @param currencyCode the currencyCode to set
     */
    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * @return the traceMaxprint
     */
    public Integer getTraceMaxprint() {
        // Returns the boxed value; unboxing it to int while it is null throws
        // NullPointerException.
        return traceMaxprint;
    }

    /**
     * @param traceMaxprint the traceMaxprint to set
     */
    public void setTraceMaxprint(Integer traceMaxprint) {
        this.traceMaxprint = traceMaxprint;
    }

    /**
     * @return the traceInstids
     */
    public String getTraceInstids() {
        return traceInstids;
    }

    /**
     * @param traceInstids the traceInstids to set
     */
    public void setTraceInstids(String traceInstids) {
        this.traceInstids = traceInstids;
    }

    /**
     * @return the traceMethods
     */
    public String getTraceMethods() {
        return traceMethods;
    }

    /**
     * @param traceMethods the traceMethods to set
     */
    public void setTraceMethods(String traceMethods) {
        this.traceMethods = traceMethods;
    }

    /**
     * @return the suboridinateMethodsFlag
     */
    public boolean isSuboridinateMethodsFlag() {
        return suboridinateMethodsFlag;
    }

    /**
     * @return the mitigationDatasetName
     */
    public String getMitigationDatasetName() {
        return mitigationDatasetName;
    }
    
    /**
     * @return the adv_proc_hprisk_args
     */
    public String getAdv_proc_hprisk_args() {
        return adv_proc_hprisk_args;
    }

    /**
     * @param adv_proc_hprisk_args the adv_proc_hprisk_args to set
     */
    public void setAdv_proc_hprisk_args(String adv_proc_hprisk_args) {
        this.adv_proc_hprisk_args = adv_proc_hprisk_args;
    }

    /**
     * @return the adv_cross_class_vars
     */
    public String getAdv_cross_class_vars() {
        return adv_cross_class_vars;
    }

    /**
     * @param adv_cross_class_vars the adv_cross_class_vars to set
     */
    public void setAdv_cross_class_vars(String adv_cross_class_vars) {
        this.adv_cross_class_vars = adv_cross_class_vars;
    }

    /**
     * @return the adv_output
     */
    public String getAdv_output() {
        return adv_output;
    }

    /**
     * @param adv_output the adv_output to set
     */
    public void setAdv_output(String adv_output) {
        this.adv_output = adv_output;
    }

    /**
     * @return the adv_query
     */
    public String getAdv_query() {
        return adv_query;
    }

    /**
     * @param adv_query the adv_query to set
     */
    public void setAdv_query(String adv_query) {
        this.adv_query = adv_query;
    }

    /**
     * @param librefs the librefs to set
     */
    public void setLibrefs(CodeGenLibrefs librefs) {
        this.librefs = librefs;
    }

    /**
     * @param mitigationDatasetName the mitigationDatasetName to set
     */
    public void setMitigationDatasetName(String mitigationDatasetName) {
        this.mitigationDatasetName = mitigationDatasetName;
    }

    /**
     * @param suboridinateMethodsFlag the suboridinateMethodsFlag to set
     */
    public void setSuboridinateMethodsFlag(boolean suboridinateMethodsFlag) {
        this.suboridinateMethodsFlag = suboridinateMethodsFlag;
    }

    /**
     * @return the sourceCubeWorkspaceFilePath
     */
    public String getSourceCubeWorkspaceFilePath() {
        return sourceCubeWorkspaceFilePath;
    }

    /**
     * @param sourceCubeWorkspaceFilePath the sourceCubeWorkspaceFilePath to set
     */
    public void setSourceCubeWorkspaceFilePath(String sourceCubeWorkspaceFilePath) {
        this.sourceCubeWorkspaceFilePath = sourceCubeWorkspaceFilePath;
    }

	/**
	 * @return the isBackTesting
	 */
	public boolean isBackTesting() {
		// Reflects the constructor's last argument or the latest setBackTesting call.
		return isBackTesting;
	}

	/**
	 * @param isBackTesting the isBackTesting to set
	 */
	public void setBackTesting(boolean isBackTesting) {
		this.isBackTesting = isBackTesting;
	}
}
