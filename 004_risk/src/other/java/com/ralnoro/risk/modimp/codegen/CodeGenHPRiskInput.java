package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modimp.codegen.util.CodeGenLibrefs;
import com.ralnoro.risk.modimp.codegen.util.EconDatasets;

import java.sql.Date;
import java.util.List;

/**
 * Define the input parameters for a HP Risk model import code generation request.
 */
public class CodeGenHPRiskInput {

	/** Run identifier */
	String runInstanceName = "";
	
	/** Name of the temporary cube */ 
	String cubeName = "";
	
	/** Directory where cube is stored */
	String cubeWorkspaceDirectoryPath = "";
	
	/** Name of the cube used as the source to the temporary cube */
	String sourceCubeName = "";
	
	/** Directory where the source cube is stored */
	String sourceCubeWorkspaceDirectoryPath = "";

	/** Risk Environment Name */
	String riskEnvironmentName = "";

	/** Risk Project Name */
	String riskProjectName = "";

	/** Libref for existing model inventory and intermediate datasets. */
	CodeGenLibrefs librefs = null;
	
	/** Libref for the input data */
	String exportLib = "";
	
	/** Path for the libref for the input data */
	String exportPath = "";
	
	/** Scenario, model inventory and parameter data sets */
	EconDatasets econDatasets = null;
	
	/** Portfolio dataset */
	String portfolioDatasetName = "";
		
	/** Status dataset tracking the model import process */
	String statusDatasetName = null;
	
	/** List of cross-classification variables for the cube */
	List<String> crossClassVarNames = null;
	
	/** List of output variable names in the cube */
	List<String> outputVarNames = null;
	
	/** Run effective date for projects */
	Date runAsOfDate = null;
	
	/** Scenario result name */
	private String scenResResultName;
	
	/** Number of scenario simulations */
	int numOfSimulations = -1;
	
	/** Flag indicating whether to remove the cube when job completes */	
	boolean removeCubeEnabled = false;
	
	/** Library name for portfolio mortmast dataset */
	String portfolioKey = null;


	/**
	 * Constructor
	 */
	public CodeGenHPRiskInput() {
	}

	/**
	 * Constructor to consolidate the data needed to generate 
	 * the setup and execution code for a hp risk cube creation process.
	 * 
	 * @param runInstanceName 			Used to generate cube names and unique keys
	 * @param cubeName 					Name of the cube
	 * @param cubeWorkspaceDirectoryPath Workspace directory for the cube
	 * @param sourceCubeName Name of the source cube
	 * @param sourceCubeWorkspaceDirectoryPath Workspace directory
	 * @param riskEnv Name of the RM environment
	 * @param riskProject Name of the RM project
	 * @param librefs Libraries for the merges and data processing
	 * @param econDatasets Scenario, Current Model Inventory, and Current Parameter data sets for cube initialization
	 * @param portfolioDSFullName Portfolio dataset
	 * @param statusDatasetName Status log dataset
	 * @param crossClassVarNames List of the project cross-classification variables and data set variable names
	 * @param outputVarNames List of the project measures and output data set variable names
	 * @param runAsOfDate "As-of" date for effective dated models
	 * @param numOfSimulations Number of scenario draws for the cube
	 * @param removeCubeEnabled Flag to remove the cube after results copied back
	 * @param portfolioKey Mortmast library variable
	 */
	public CodeGenHPRiskInput(String runInstanceName, String cubeName,
							  String cubeWorkspaceDirectoryPath,
							  String sourceCubeName,
							  String sourceCubeWorkspaceDirectoryPath,
							  String riskEnv, String riskProject,
							  CodeGenLibrefs librefs,
							  EconDatasets econDatasets,
							  String portfolioDSFullName,
							  String statusDatasetName,
							  List<String> crossClassVarNames, List<String> outputVarNames,
							  Date runAsOfDate, int numOfSimulations,
							  boolean modelsChanged,
							  boolean removeCubeEnabled,
							  String portfolioKey) {

		// Every argument is stored as given, with no copying or null checks; the caller keeps
		// ownership of the lists and the date, and later changes to them show through here.
		this.runInstanceName = runInstanceName;
		// A null, empty or all-blank cube name falls back to the run instance name, so " " yields
		// runInstanceName; if runInstanceName is also null the cube name stays null. setCubeName
		// applies no such fallback.
		this.cubeName = (cubeName == null || cubeName.trim().length() == 0) ?  runInstanceName : cubeName;
		this.cubeWorkspaceDirectoryPath = cubeWorkspaceDirectoryPath;
		this.sourceCubeName = sourceCubeName;
		this.sourceCubeWorkspaceDirectoryPath = sourceCubeWorkspaceDirectoryPath;
		// May be null; the field itself defaults to null rather than an empty string.
		this.statusDatasetName = statusDatasetName;
				
		this.riskEnvironmentName = riskEnv;
		this.riskProjectName = riskProject;
		
		this.librefs = librefs;
		
		this.econDatasets = econDatasets;
		
		this.portfolioDatasetName = portfolioDSFullName;
		// Stored alongside the portfolio dataset name; both come straight from the caller.
		this.portfolioKey = portfolioKey;
		
		this.crossClassVarNames = crossClassVarNames;
		this.outputVarNames = outputVarNames;
		
		this.runAsOfDate = runAsOfDate;
		// Stored as given; the field default of -1 only survives through the no-argument
		// constructor.
		this.numOfSimulations = numOfSimulations;
		// The modelsChanged argument is accepted but never stored.
		this.removeCubeEnabled = removeCubeEnabled;
		
	}

	/**
	 * Returns the resolved name, which after the full constructor is never blank unless
	 * runInstanceName is.
	 */
	public String getCubeName() {
		return cubeName;
	}

	public void setCubeName(String cubeName) {
		this.cubeName = cubeName;
	}

	public EconDatasets getEconDatasets() {
		return econDatasets;
	}

	public void setEconDatasets(EconDatasets econData) {
		this.econDatasets = econData;
	}

	/**
	 * Despite its name this returns the portfolio dataset name and changes nothing; it is the only
	 * read access to that field.
	 */
	public String setPortfolioDatasetName() {
		return portfolioDatasetName;
	}

	public void setPortfolioDatasetName(String portfolioDatasetName) {
		this.portfolioDatasetName = portfolioDatasetName;
	}


	public List<String> getCrossClassVarNames() {
		return crossClassVarNames;
	}

	/**
	 * Set the list of cube cross-classification variables and the output data set names.
	 * @param crossClassVarNames
	 */
	public void setCrossClassVarNames(List<String> crossClassVarNames) {
		this.crossClassVarNames = crossClassVarNames;
	}

	public List<String> getOutputVarNames() {
		return outputVarNames;
	}

	/**
	 * Set the list of cube output variables and the output data set names.
	 * @param outputVarNames
	 */
	public void setOutputVarNames(List<String> outputVarNames) { 
		this.outputVarNames = outputVarNames;
	}

	public Date getRunAsOfDate() {
		return runAsOfDate;
	}

	public void setRunAsOfDate(Date runAsOfDate) {
		this.runAsOfDate = runAsOfDate;
	}

	/**
	 * scenResResultName is never set by either constructor, so this is null until
	 * setScenResResultName is called.
	 */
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

	public void setCubeWorkspaceDirectoryPath(String cubeWorkspaceServerPath) {
		this.cubeWorkspaceDirectoryPath = cubeWorkspaceServerPath;
	}

	public int getNumOfSimulations() {
		return numOfSimulations;
	}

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
	 * There is no setter for librefs, so after the no-argument constructor this always returns
	 * null.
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

	/**
	 * @return the statusDatasetName
	 */
	public String getStatusDatasetName() {
		return statusDatasetName;
	}

	/**
	 * (Optionally) set the name for a work status dataset to track the status of the jobs.
	 * 
	 * @param statusDatasetName the statusDatasetName to set
	 */
	public void setStatusDatasetName(String statusDatasetName) {
		this.statusDatasetName = statusDatasetName;
	}

	/**
	 * @return the runInstanceName
	 */
	public String getRunInstanceName() {
		return runInstanceName;
	}

	/**
	 * @param runInstanceJobName the runInstanceName to set
	 */
	public void setRunInstanceName(String runInstanceJobName) {
		// Changing the run instance name here does not update a cube name already derived from it.
		this.runInstanceName = runInstanceJobName;
	}
	
	
	/**
	 * @return the portfolioKey
	 */
	public String getPortfolioKey() {
		return portfolioKey;
	}

	/**
	 * @param portfolioKey the portfolioKey to set
	 */
	public void setPortfolioKey(String portfolioKey) {
		this.portfolioKey = portfolioKey;
	}


}
