package com.ralnoro.risk.modimp.domain;

import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.DebugOptionsRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;

import java.sql.Date;
import java.util.List;
import java.util.Map;

/**
 * Holds the settings used to generate and run the SAS code for one run instance. The constructor
 * copies them from a RunInstanceRep, and the generated code and file paths are set later through
 * setters. Collections and program reps are held by reference, not copied, so later changes to the
 * source rep's lists or maps show through here.
 */
public class RunInstanceCodeGenSpec {

	private String name;
	private String workGroupName;
	private String portfolioDataName;
	private String economicDataName;
	private String econSimulationDataName;
	private String counterpartyDataName;
	private String cashflowDataName;
	private String mitigationDataName;
	private String cubeDescriptor;
	private String sourceCubeDescriptor;
	/**
	 * A primitive int, so it is 0 both when it is unset and when it is explicitly zero.
	 */
	private int numberSimulations;
	/**
	 * The constructor never sets this, so it stays 0 until setNumberEconSimulations is called.
	 */
	private int numberEconSimulations;
	/**
	 * Holds the Interval enum constant name (for example "monthly" would be stored as that exact
	 * name), or null when the rep had no interval.
	 */
	private String interval;
	private int horizon;
	private Date runAsOfDate;

	private String code;
	private String codeFilePath;
	private String codeGenSASJobs;
	private String codeGenPostExecCode;
	private String outputDirectoryPath;
	private boolean isDebugOn;
	private boolean removeCubeEnabled;
	private RunInstanceType runInstanceType;
	/**
	 * Kept as a String rather than an int, so callers are responsible for validating or parsing
	 * it.
	 */
	private String numberNodes;
	private int numberThreads;
	private List<String> postprocessMethodIds;
	private DebugOptionsRep debugOptions;
	private String currencyCode;
	private MipProgramRep preExecutionProgram;
	private MipProgramRep postExecutionProgram;
	private String modelingSystemName;
	private String modelingSystemVersion;
	/**
	 * A boxed Boolean, so null is possible and distinct from false. Callers that unbox it must
	 * handle null.
	 */
	private Boolean registerScenarios;
	private Map<String,String> advancedOptions;

	/**
	 * Create a new run instance spec
	 */
	public RunInstanceCodeGenSpec() {
	}

	/**
	 * Create a new run instance spec using the supplied representation of a run instance in client facing format
	 * @param rip a run instance representation including a client facing set of attributes
	 */
	public RunInstanceCodeGenSpec(RunInstanceRep rip) {
		// Fields not copied here (code, codeFilePath, codeGenSASJobs, codeGenPostExecCode,
		// outputDirectoryPath, numberEconSimulations) keep their defaults until their setters are
		// called.
		this.name = rip.getName();
		this.workGroupName = rip.getWorkGroupName();
		this.portfolioDataName = rip.getPortfolioDataName();
		this.economicDataName = rip.getEconomicDataName();
		this.econSimulationDataName = rip.getEconSimulationDataName();
		Interval runInstanceInterval = rip.getInterval();
		// Guards against a null interval, which leaves this.interval null instead of throwing on
		// name().
		if (runInstanceInterval!=null) {
			this.interval = runInstanceInterval.name();
		}
		this.horizon = rip.getHorizon();
		this.cubeDescriptor = rip.getCubeDescriptor();
		this.sourceCubeDescriptor = rip.getSourceCubeDescriptor();
		this.numberSimulations = rip.getNumberSimulations();
		// Takes the java.sql.Date form of the as-of date, not its string form.
		this.runAsOfDate = rip.getRunAsOfDateDate();
		this.isDebugOn = rip.isDebugOn();
		this.removeCubeEnabled = rip.isRemoveCubeEnabled();
		this.runInstanceType = rip.getType();
		this.numberNodes = rip.getNumberNodes();
		this.numberThreads = rip.getNumberThreads();
		// This is a shared reference, so mutations of the rep's list are visible here.
		this.postprocessMethodIds = rip.getPostprocessMethodIds();
		this.debugOptions = rip.getDebugOptions();
		this.currencyCode = rip.getOutputCurrencyCode();
		this.counterpartyDataName = rip.getCounterpartyDataName();
		this.cashflowDataName = rip.getCashflowDataName();
		this.preExecutionProgram = rip.getPreExecutionProgram();
		this.postExecutionProgram = rip.getPostExecutionProgram();
		// Without a modeling system both name and version stay null, and their getters then return
		// "".
		if (rip.getModelingSystem() != null) {
			this.modelingSystemName = rip.getModelingSystem().getName();
			this.modelingSystemVersion = rip.getModelingSystem().getVersion();
		}
		this.mitigationDataName = rip.getMitigationDataName();
		this.registerScenarios = rip.isRegisterScenarios();
		// This is a shared reference to the rep's map and may be null.
		this.advancedOptions = rip.getAdvancedOptions();
	}

	/**
	 * @return the fully qualified local file and directory path for the file where code will be saved
	 */
	public String getCodeFilePath() {
		return codeFilePath;
	}

	/**
	 * @param codeFilePath the fully qualified local file and directory path for the file where code will be saved
	 */
	public void setCodeFilePath(String codeFilePath) {
		this.codeFilePath = codeFilePath;
	}

	/**
	 * @return the fully qualified local directory path for worker files
	 */
	public String getOutputDirectoryPath() {
		return outputDirectoryPath;
	}

	/**
	 * @param outputDirectoryPath the fully qualified local directory path for worker files
	 */
	public void setOutputDirectoryPath(String outputDirectoryPath) {
		this.outputDirectoryPath = outputDirectoryPath;
	}

	/**
	 * @return the generated SAS code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param sasCode  the generated SAS code
	 */
	public void setCode(String sasCode) {
		this.code  = sasCode;
	}

	/**
	 * @return the source cube descriptor
	 */
	public String getSourceCubeDescriptor() {
		return sourceCubeDescriptor;
	}

	/**
	 * @return the number of simulations to run
	 */
	public int getNumberSimulations() {
		return numberSimulations;
	}

	/**
	 * @return {@code true} if debug is on {@code false} if not
	 */
	public boolean isDebugOn() {
		return isDebugOn;
	}

	/**
	 * @return {@code true} if the cube removal is enabled {@code false} if not
	 */
	public boolean isRemoveCubeEnabled() {
		return removeCubeEnabled;
	}

	/**
	 * @return the number of nodes to distribute the work for this run instance
	 */
	public String getNumberNodes() {
		return numberNodes;
	}

	/**
	 * @param numberNodes the number of nodes to distribute the work for this run instance
	 */
	public void setNumberNodes(String numberNodes) {
		this.numberNodes = numberNodes;
	}

	/**
	 * @return the number of threads to use when executing the run instance
	 */
	public int getNumberThreads() {
		return numberThreads;
	}

	/**
	 * @param numberThreads the number of threads to use when executing the run instance
	 */
	public void setNumberThreads(int numberThreads) {
		this.numberThreads = numberThreads;
	}

	/**
	 * @return the run instance type
	 */
	public RunInstanceType getRunInstanceType() {
		return runInstanceType;
	}

	/**
	 * @param runInstanceType the run instance type
	 */
	public void setRunInstanceType(RunInstanceType runInstanceType) {
		this.runInstanceType = runInstanceType;
	}

	/**
	 * @param economicDataName the name of the economic data used by this run instance
	 */
	public void setEconomicDataName(String economicDataName) {
		this.economicDataName = economicDataName;
	}
	
	/**
	 * @return the postprocess method ids
	 */
	public List<String> getPostprocessMethodIds() {
		return postprocessMethodIds;
	}
	
	/**
	 * @param idList the postprocess method ids
	 */
	public void setPostProcessMethodIds(List<String> idList) {
		postprocessMethodIds = idList;
	}
	
	/**
	 * @return the name of the econ simulation data the run instance uses
	 */
	public String getEconSimulationDataName() {
		return econSimulationDataName;
	}
	
	/**
	 * @param econSimDataName  the name of the econ simulation data this run instance uses
	 */
	public void setEconSimulationDataName(String econSimDataName) {
		econSimulationDataName = econSimDataName;
	}
	
	/**
	 * @return the number of econ simulations the run instance will use
	 */
	public int getNumberEconSimulations() {
		return numberEconSimulations;
	}
	
	/**
	 * @param numSims the number of econ simulations the run instance will use
	 */
	public void setNumberEconSimulations(int numSims) {
		numberEconSimulations = numSims;
	}
	
	/**
	 * @return the debug options
	 */
	public DebugOptionsRep getDebugOptions() {
		return debugOptions;
	}
	
	/**
	 * @param debugOptions the debug options to set
	 */
	public void setDebugOptions(DebugOptionsRep debugOptions) {
		this.debugOptions = debugOptions;
	}

	/**
	 * @return the currency code for run instance outputs
	 */
	public String getCurrencyCode() {
		return currencyCode;
	}
	
	/**
	 * @param currencyCode the currency code for run instance outputs
	 */
	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}
	
	/**
	 * @return the name of the counterparty data the run instance uses
	 */
	public String getCounterpartyDataName() {
		return counterpartyDataName;
	}
	
	/**
	 * @param counterpartyDataName the name of the counterparty data the run instance uses
	 */
	public void setCounterpartyDataName(String counterpartyDataName) {
		this.counterpartyDataName = counterpartyDataName;
	}
	
	/**
	 * @return the name of the cashflow data the run instance uses
	 */
	public String getCashflowDataName() {
		return cashflowDataName;
	}
	
	/**
	 * @param cashflowDataName the name of the cashflow data the run instance uses
	 */
	public void setCashflowDataName(String cashflowDataName) {
		this.cashflowDataName = cashflowDataName;
	}
	
	/**
	 * @return the SAS jobs used to create the code
	 */
	public String getCodeGenSASJobs() {
		return codeGenSASJobs;
	}
	
	/**
	 * @param jobList the SAS jobs used to create the code
	 */
	public void setCodeGenSASJobs(String jobList){
		codeGenSASJobs = jobList;
	}

	/**
	 * @return the interval
	 */
	public String getInterval() {
		return interval;
	}

	/**
	 * @param interval the interval to set
	 */
	public void setInterval(String interval) {
		this.interval = interval;
	}
	
	/**
	 * @return the horizon
	 */
	public int getHorizon() {
		return horizon;
	}

	/**
	 * @param horizon the horizon to set
	 */
	public void setHorizon(int horizon) {
		this.horizon = horizon;
	}
	
	/**
	 * @return the name of the run instance
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name of the run instance
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the name of the work group the data or modeling system is associated with
	 */
	public String getWorkGroupName() {
		return workGroupName;
	}

	/**
	 * @param workGroupName the name of work group the data or modeling system is associated with
	 */
	public void setWorkGroupName(String workGroupName) {
		this.workGroupName = workGroupName;
	}

	/**
	 * @return the name of the portfolio data used by the run instance
	 */
	public String getPortfolioDataName() {
		return portfolioDataName;
	}

	/**
	 * @param portfolioDataName the name of the portfolio data used by the run instance
	 */
	public void setPortfolioDataName(String portfolioDataName) {
		this.portfolioDataName = portfolioDataName;
	}

	/**
	 * @return the cube descriptor for the run instance
	 */
	public String getCubeDescriptor() {
		return cubeDescriptor;
	}

	/**
	 * @param cubeDescriptor the cube descriptor for the run instance
	 */
	public void setCubeDescriptor(String cubeDescriptor) {
		this.cubeDescriptor = cubeDescriptor;
	}

	/**
	 * @return the economic data name used by the run instance
	 */
	public String getEconomicDataName() {
		return economicDataName;
	}

	/**
	 * @return the as-of date that the run instance outputs are to be evaluated
	 */
	public Date getRunAsOfDate() {
		return runAsOfDate;
	}

	/**
	 * @param runAsOfDate the as-of date that the run instance outputs are to be evaluated
	 */
	public void setRunAsOfDate(Date runAsOfDate) {
		this.runAsOfDate = runAsOfDate;
	}
	
	/**
	 * @return the pre-execution program
	 */
	public MipProgramRep getPreExecutionProgram() {
		return preExecutionProgram;
	}

	/**
	 * @param program the pre-execution program to set
	 */
	public void setPreExecutionProgram(MipProgramRep program) {
		this.preExecutionProgram = program;	
	}

	/**
	 * @return the name of the pre-execution program if present
	 */
	public String getPreExecutionProgramName() {
		// Returns "" when there is no program or the program has no name, so callers never get
		// null.
		if (preExecutionProgram == null) {
			return "";
		} else {
			return preExecutionProgram.getName() == null ? "" : preExecutionProgram.getName();
		}
	}

	/**
	 * @return the code for the pre-execution program if present
	 */
	public String getPreExecutionProgramCode() {
		// Returns "" when there is no program or its code text is null. Note that
		// hasPreExecutionProgram may be true while this returns "".
		if (preExecutionProgram == null) {
			return "";
		} else {
			return preExecutionProgram.getCodeText() == null ? "" : preExecutionProgram.getCodeText();
		}
	}

	/**
	 * @return the hasPreExecutionProgram program flag
	 */
	public boolean hasPreExecutionProgram() {
		// True whenever a program object is set, even if its name or code is null.
		return preExecutionProgram != null;	
	}

	/**
	 * @return the post-execution program
	 */
	public MipProgramRep getPostExecutionProgram() {
		return postExecutionProgram;
	}

	/**
	 * @param program the post-execution program to set
	 */
	public void setPostExecutionProgram(MipProgramRep program) {
		this.postExecutionProgram = program;	
	}

	/**
	 * @return the name of the post-execution program if present
	 */
	public String getPostExecutionProgramName() {
		// Returns "" when there is no program or the program has no name.
		if (postExecutionProgram == null) {
			return "";
		} else {
			return postExecutionProgram.getName() == null ? "" : postExecutionProgram.getName();
		}
	}

	/**
	 * @return the code for the post-execution program if present
	 */
	public String getPostExecutionProgramCode() {
		// Returns "" when there is no program or its code text is null.
		if (postExecutionProgram == null) {
			return "";
		} else {
			return postExecutionProgram.getCodeText() == null ? "" : postExecutionProgram.getCodeText();
		}
	}

	/**
	 * @return the hasPostExecutionProgram program flag
	 */
	public boolean hasPostExecutionProgram() {
		// True whenever a program object is set, regardless of its contents.
		return postExecutionProgram != null;	
	}

	/**
	 * @return the code gen post execution code
	 */
	public String getCodeGenPostExecCode() {
		return codeGenPostExecCode;
	}
	
	/**
	 * @param codeGenPostExecCode the code gen post execution code to set
	 */
	public void setCodeGenPostExecCode(String codeGenPostExecCode) {
		this.codeGenPostExecCode = codeGenPostExecCode;
	}

	/**
	 * @return the modeling system name
	 */
	public String getModelingSystemName() {
		// Never returns null. An unset name gives "".
		return modelingSystemName == null ? "" : modelingSystemName;
	}

	/**
	 * @param name the modeling system name to set
	 */
	public void setModelingSystemName(String name) {
		this.modelingSystemName = name;
	}

	/**
	 * @return the modeling system version
	 */
	public String getModelingSystemVersion() {
		// Never returns null. An unset version gives "".
		return modelingSystemVersion == null ? "" : modelingSystemVersion;
	}

	/**
	 * @param version the modeling system version to set
	 */
	public void setModelingSystemVersion(String version) {
		this.modelingSystemVersion = version;
	}

	/**
	 * @return the name of the mitigation data used by the run instance
	 */
	public String getMitigatinDataName() {
		return mitigationDataName;
	}

	/**
	 * @param mitigationDataName the name of the mitigation data used by the run instance
	 */
	public void setMitigatinDataName(String mitigationDataName) {
		this.mitigationDataName = mitigationDataName;
	}

	/**
	 * @return the registerScenarios flag value
	 */
	public Boolean isRegisterScenarios() {
		// May return null, because the field is a Boolean copied directly from the rep.
		return registerScenarios;
	}

	/**
	 * @return the advanced options
	 */
	public Map<String, String> getAdvancedOptions() {
		return advancedOptions;
	}

	/**
	 * @param advancedOptions the advanced options to set
	 */
	public void setAdvancedOptions(Map<String, String> advancedOptions) {
		this.advancedOptions = advancedOptions;
	}

}
