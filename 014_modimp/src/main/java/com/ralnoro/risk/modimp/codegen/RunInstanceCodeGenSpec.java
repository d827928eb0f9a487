package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modimp.common.CollectionUtils;
import com.ralnoro.risk.modimp.services.backtestingmetrics.reps.BacktestingMetricsConfigRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.DebugOptionsRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.Interval;
import com.ralnoro.risk.modimp.services.runinstance.reps.MSAConfigurationRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RiskDataMapRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceType;

import java.sql.Date;
import java.util.List;
import java.util.Map;

/**
 *
 * <p>
 * Bean with all the information needed to generate SAS BASE code file for a
 * run instance
 */
public class RunInstanceCodeGenSpec {

    /**
     * Run instance name
     */
    private String name;

    /**
     * Name of the workgroup for {@code workGroupName}
     */
    private String workGroupName;

    /**
     * Name of the portfolio data for {@code portfolioDataName}
     */
    private String portfolioDataName;

    /**
     * Name of the economic data for {@code economicDataName}
     */
    private String economicDataName;

    /**
     * Name of the economic simulation data for
     * {@code econSimulationDataName}
     */
    private String econSimulationDataName;

    /**
     * Name of the counterparty data for this run instance
     */
    private String counterpartyDataName;

    /**
     * Name of the mitigation data.
     */
    private String mitigationDataName;

    /**
     * Aggregation Interval
     */
    private String interval;

    /**
     * Cube horizon
     */
    private int horizon;

    /**
     * The cube name for this run instance {@code cubeDescriptor}
     */
    private String cubeDescriptor;

    /**
     * Cube name for the run this instance came from when spawn from same run or
     * copy
     */
    private String sourceCubeDescriptor;

    /**
     * Number of simulations
     */
    private int numberSimulations;

    /**
     * Number of simulations in {@code econSimulationDataName}
     */
    private int numberEconSimulations;

    /**
     * The Date this run instance as-of in date format
     */
    private Date runAsOfDate;

    /* Generated SAS BASE code for the run instance */
    private String code;

    /**
     * File where generated SAS BASE code should be written into
     */
    private String codeFilePath;

    /**
     * Generated SAS file for setting the SAS jobs
     */
    private String codeGenSASJobs;

    /**
     * Generated SAS file for setting post-execution code
     */
    private String codeGenPostExecCode;

    /**
     * Directory where generated SAS object is saved
     */
    private String outputDirectoryPath;

    /**
     * {@code true} if debug is on, {@code false} otherwise
     */
    private boolean isDebugOn;

    /**
     * {@code true} if cubes are removed automatically after each run, {@code false} otherwise
     */
    private boolean removeCubeEnabled;

    /**
     * Type of this run instance
     */
    private RunInstanceType runInstanceType;

    /**
     * Number of grid hosts to use in the execution
     */
    private String numberNodes;

    /**
     * Number of threads per grid node
     */
    private int numberThreads;


    /**
     * DebugOptionsRep identifies which portions of the cube should be
     * generated. It is only of interest if {@link #isDebugOn}
     * is {@code true}.
     */
    private DebugOptionsRep debugOptions;

    /**
     * The currency code for the Run Instance.
     */
    private String currencyCode;

    /**
     * Pre-execution program
     */
    private MipProgramRep preExecutionProgram;

    /**
     * Post-execution program
     */
    private MipProgramRep postExecutionProgram;

    /**
     * Postprocess methods
     */
    private List<MipProgramRep> postprocessMethods;

    /**
     * Modeling System for the run instance
     */
    private ModelingSystemRep modelingSystem;

    /**
     * {@code true} to register scenarios for the run instances, {@code false}
     * otherwise. It identifies whether the scenario should be stored in the
     * system.
     */
    private Boolean registerScenarios;

    /**
     * Key-value pairs of advanced options
     */
    private Map<String, String> advancedOptions;

    /**
     * MSA Configuration to be used for MSA computations
     */
    private MSAConfigurationRep msaConfiguration;

    /**
     * Risk data maps needed to be used by this run instance.
     */
    private List<RiskDataMapRep> riskDataMaps;

    /**
     * Set of valid output variables to generate in the report.
     */
    private List<String> outputVariables;

    /**
     * Computed methods for this run instance.
     */
    private List<MipProgramRep> computedMethods;

    /**
     * Name of the actuals dataset for this run instance
     */
    private String actualsDataSet;

    /**
     * Version of the scenario of {@link #economicDataName}
     */
    private String scenarioVersion;

    /**
     * Whether all cash flow leg variables found in the risk data map are
     * considered
     */
    private Boolean includeAllCashFlowLegs;

    /**
     * Cash flow analysis for this run instance. It contains the minimum
     * settings to calculate cash flows.
     */
    private CashFlowAnalysisRep cashFlowAnalysis;

    /**
     * Backtesting metrics for this run instance
     */
    private BacktestingMetricsConfigRep backtestingMetrics;


    /**
     * {@code true} if all exposure and mitigation output need to be generated by defaults
     * {@code false} if derived lists for both needs to be computed
     */
    private Boolean includeAllOutputVariables;

    /**
     * Default constructor
     */
    public RunInstanceCodeGenSpec() {}

    /**
     * Constructor
     *
     * @param rip Run Instance REP
     */
    public RunInstanceCodeGenSpec(RunInstanceRep rip) {
        // Values are copied by reference from the rep. The lists, the map and the nested reps are
        // shared with it, so changes made through either object show in both.
        // numberEconSimulations, scenarioVersion, code, the code file path, the output directory
        // and the generated code strings are not taken from the rep. They stay 0 or null until
        // their setters run.
        this.name = rip.getName();
        this.workGroupName = rip.getWorkGroupName();
        this.portfolioDataName = rip.getPortfolioDataName();
        this.economicDataName = rip.getEconomicDataName();
        this.econSimulationDataName = rip.getEconSimulationDataName();

        final Interval rdind = rip.getInterval();
        // Interval is stored by its enum constant name, so the string round-trips through
        // Interval.valueOf. A null interval on the rep leaves this field null rather than
        // producing a string.
        if (rdind != null) { // do not want to call name() on a null value
            this.interval = rdind.name();
        }

        this.horizon = rip.getHorizon();
        this.cubeDescriptor = rip.getCubeDescriptor();
        this.sourceCubeDescriptor = rip.getSourceCubeDescriptor();
        this.numberSimulations = rip.getNumberSimulations();
        this.runAsOfDate = rip.getRunAsOfDateDate();
        this.isDebugOn = rip.isDebugOn();
        this.removeCubeEnabled = rip.isRemoveCubeEnabled();
        this.runInstanceType = rip.getType();
        this.numberNodes = rip.getNumberNodes();
        this.numberThreads = rip.getNumberThreads();
        this.debugOptions = rip.getDebugOptions();
        this.currencyCode = rip.getOutputCurrencyCode();
        this.counterpartyDataName = rip.getCounterpartyDataName();
        this.postprocessMethods = rip.getPostProcessMethods();
        this.preExecutionProgram = rip.getPreExecutionProgram();
        this.postExecutionProgram = rip.getPostExecutionProgram();
        this.modelingSystem = rip.getModelingSystem();
        this.mitigationDataName = rip.getMitigationDataName();
        // Boxed Boolean: this holds null when the rep gives none, so callers that unbox it must
        // check first.
        this.registerScenarios = rip.isRegisterScenarios();
        this.advancedOptions = rip.getAdvancedOptions();
        this.msaConfiguration = rip.getMsaConfiguration();
        this.riskDataMaps = rip.getRiskDataMaps();

        this.actualsDataSet = rip.getActualsDataSet();

        this.outputVariables = rip.getOutputVariables();
        this.computedMethods = rip.getComputedMethods();
        this.cashFlowAnalysis = rip.getCashFlowAnalysis();
        this.backtestingMetrics = rip.getBacktestingMetrics();

        // Boxed Boolean: null means the rep gave no choice, which is distinct from an explicit
        // false.
        this.includeAllOutputVariables = rip.getIncludeAllOutputVariables();
        // included all cash flow legs is dependent on cashFlowAnalysis object
        if (cashFlowAnalysis != null) {
            // The flag is read from the cash flow analysis, not from the rep itself. When the rep
            // has no cash flow analysis, includeAllCashFlowLegs stays null, so readers must treat
            // null as "not set" rather than false.
            this.includeAllCashFlowLegs = cashFlowAnalysis.getIncludeAllCashFlowLegs();
        }
    }

    /**
     * @return the name of the location of the generated SAS BASE code on the
     * filesystem
     */
    public String getCodeFilePath() {
        // This is null until set; the constructor does not fill it.
        return codeFilePath;
    }

    public void setCodeFilePath(final String codeFilePath) {
        this.codeFilePath = codeFilePath;
    }

    public String getOutputDirectoryPath() {
        return outputDirectoryPath;
    }

    public void setOutputDirectoryPath(final String outputDirectoryPath) {
        this.outputDirectoryPath = outputDirectoryPath;
    }

    public String getCode() {
        // The generated SAS BASE code. It is null until a generator sets it.
        return code;
    }

    public void setCode(final String sasCode) {
        this.code = sasCode;
    }

    public String getSourceCubeDescriptor() {
        return sourceCubeDescriptor;
    }

    public int getNumberSimulations() {
        return numberSimulations;
    }

    public boolean isDebugOn() {
        return isDebugOn;
    }

    public boolean isRemoveCubeEnabled() {
        return removeCubeEnabled;
    }

    /**
     * @return Number of grid hosts
     */
    public String getNumberNodes() {
        // Kept as a String, unlike numberThreads, so it is passed on as text and is not checked as
        // a number here.
        return numberNodes;
    }

    public void setNumberNodes(final String numberNodes) {
        this.numberNodes = numberNodes;
    }

    /**
     * @return Number of threads per grid node
     */
    public int getNumberThreads() {
        return numberThreads;
    }

    public void setNumberThreads(final int numberThreads) {
        this.numberThreads = numberThreads;
    }

    /**
     * @return Run instance type
     */
    public RunInstanceType getRunInstanceType() {
        return runInstanceType;
    }

    public void setRunInstanceType(final RunInstanceType runInstanceType) {
        this.runInstanceType = runInstanceType;
    }

    public void setEconomicDataName(final String economicDataName) {
        this.economicDataName = economicDataName;
    }

    /**
     * @return economic simulation data name or an empty string if null
     */
    public String getEconSimulationDataName() {
        // Null is returned as "", per the method's own contract. The field itself may still hold
        // null.
        return CollectionUtils.emptyIfNull(econSimulationDataName);
    }

    public void setEconSimulationDataName(final String econSimulationDataName) {
        this.econSimulationDataName = econSimulationDataName;
    }

    /**
     * This is only set through the setter; the constructor leaves it at 0.
     */
    public int getNumberEconSimulations() {
        return numberEconSimulations;
    }

    public void setNumberEconSimulations(final int numberEconSimulations) {
        this.numberEconSimulations = numberEconSimulations;
    }

    /**
     * This is only meaningful when isDebugOn is true. It is copied from the rep either way.
     */
    public DebugOptionsRep getDebugOptions() {
        return debugOptions;
    }

    public void setDebugOptions(final DebugOptionsRep debugOptions) {
        this.debugOptions = debugOptions;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(final String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * @return String representing the name of the counterparty dataset, or
     * an empty string if not set.
     */
    public String getCounterpartyDataName() {
        // Null is returned as "", per the method's own contract.
        return CollectionUtils.emptyIfNull(counterpartyDataName);
    }

    public void setCounterpartyDataName(final String counterpartyDataName) {
        this.counterpartyDataName = counterpartyDataName;
    }

    public String getCodeGenSASJobs() {
        return codeGenSASJobs;
    }

    public void setCodeGenSASJobs(final String codeGenSASJobs) {
        this.codeGenSASJobs = codeGenSASJobs;
    }

    public String getInterval() {
        // This holds an Interval constant name when filled by the constructor. The setter accepts
        // any string.
        return interval;
    }

    public void setInterval(final String interval) {
        this.interval = interval;
    }

    public int getHorizon() {
        return horizon;
    }

    public void setHorizon(final int horizon) {
        this.horizon = horizon;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getWorkGroupName() {
        return workGroupName;
    }

    public void setWorkGroupName(final String workGroupName) {
        this.workGroupName = workGroupName;
    }

    public String getPortfolioDataName() {
        // Passed through CollectionUtils.emptyIfNull, unlike most plain string getters here, which
        // can return null.
        return CollectionUtils.emptyIfNull(portfolioDataName);
    }

    public void setPortfolioDataName(final String portfolioDataName) {
        this.portfolioDataName = portfolioDataName;
    }

    public String getCubeDescriptor() {
        return cubeDescriptor;
    }

    public void setCubeDescriptor(final String cubeDescriptor) {
        this.cubeDescriptor = cubeDescriptor;
    }

    public String getEconomicDataName() {
        // Passed through CollectionUtils.emptyIfNull, so the setter may store null while this
        // getter returns the helper's result.
        return CollectionUtils.emptyIfNull(economicDataName);
    }

    public Date getRunAsOfDate() {
        return runAsOfDate;
    }

    public void setRunAsOfDate(final Date runAsOfDate) {
        this.runAsOfDate = runAsOfDate;
    }

    public MipProgramRep getPreExecutionProgram() {
        return preExecutionProgram;
    }

    public void setPreExecutionProgram(final MipProgramRep preExecutionProgram) {
        this.preExecutionProgram = preExecutionProgram;
    }

    /**
     * @return the preExecutionProgramName, could be an empty string
     */
    public String getPreExecutionProgramName() {
        // Null-safe read: both a missing program and a program with no name give "", so callers
        // can't tell the two apart. Use hasPreExecutionProgram for that.
        if (this.preExecutionProgram == null) {
            return "";
        }
        return CollectionUtils.emptyIfNull(this.preExecutionProgram.getName());
    }

    /**
     * @return the preExecutionProgramCode, could be an empty string
     */
    public String getPreExecutionProgramCode() {
        // Same rule as the name: a missing program and a program without code both give "".
        if (this.preExecutionProgram == null) {
            return "";
        }
        return CollectionUtils.emptyIfNull(this.preExecutionProgram.getCode());
    }

    public boolean hasPreExecutionProgram() {
        // True whenever a program object is set, even if its name and code are empty.
        return this.preExecutionProgram != null;
    }

    public MipProgramRep getPostExecutionProgram() {
        return postExecutionProgram;
    }

    public void setPostExecutionProgram(final MipProgramRep postExecutionProgram) {
        this.postExecutionProgram = postExecutionProgram;
    }

    /**
     * @return the postExecutionProgramName, could be an empty string
     */
    public String getPostExecutionProgramName() {
        // Null-safe read: both a missing program and a program with no name give "". Use
        // hasPostExecutionProgram to tell them apart.
        if (this.postExecutionProgram == null) {
            return "";
        }
        return CollectionUtils.emptyIfNull(this.postExecutionProgram.getName());
    }

    /**
     * @return the postExecutionProgramCode could be an empty string
     */
    public String getPostExecutionProgramCode() {
        // A missing program and a program without code both give "".
        if (this.postExecutionProgram == null) {
            return "";
        }
        return CollectionUtils.emptyIfNull(this.postExecutionProgram.getCode());
    }

    public boolean hasPostExecutionProgram() {
        // True whenever a program object is set, even if its name and code are empty.
        return this.postExecutionProgram != null;
    }

    public String getCodeGenPostExecCode() {
        return codeGenPostExecCode;
    }

    public void setCodeGenPostExecCode(final String codeGenPostExecCode) {
        this.codeGenPostExecCode = codeGenPostExecCode;
    }

    public String getModelingSystemName() {
        // A missing modeling system and an unnamed one both give "".
        if (this.modelingSystem == null) {
            return "";
        }
        return CollectionUtils.emptyIfNull(this.modelingSystem.getName());
    }

    public String getModelingSystemVersion() {
        // The version comes from the system's entity version. A missing system gives "".
        if (this.modelingSystem == null) {
            return "";
        }
        return CollectionUtils.emptyIfNull(this.modelingSystem.getEntityVersion());
    }

    public ModelingSystemRep getModelingSystem() {
        return modelingSystem;
    }

    public void setModelingSystem(final ModelingSystemRep system) {
        this.modelingSystem = system;
    }

    public String getMitigatinDataName() {
        // The getter and setter use this spelling while the field is mitigationDataName. Renaming
        // either side changes the property name that callers bind to.
        return CollectionUtils.emptyIfNull(mitigationDataName);
    }

    public void setMitigatinDataName(final String mitigationDataName) {
        this.mitigationDataName = mitigationDataName;
    }

    public Boolean isRegisterScenarios() {
        // The getter returns the boxed value, which can be null.
        return registerScenarios;
    }

    public Map<String, String> getAdvancedOptions() {
        // The map is returned as held, with no copy, and may be null.
        return advancedOptions;
    }

    public void setAdvancedOptions(final Map<String, String> advancedOptions) {
        this.advancedOptions = advancedOptions;
    }

    public MSAConfigurationRep getMsaConfiguration() {
        return msaConfiguration;
    }

    public void setMsaConfiguration(final MSAConfigurationRep msaConfiguration) {
        this.msaConfiguration = msaConfiguration;
    }

    public List<RiskDataMapRep> getRiskDataMaps() {
        // The list is returned as held, with no copy, so callers can change this object's contents
        // through it.
        return riskDataMaps;
    }

    public void setRiskDataMaps(final List<RiskDataMapRep> riskDataMaps) {
        this.riskDataMaps = riskDataMaps;
    }

    public String getActualsDataSet() {
        // Passed through CollectionUtils.emptyIfNull, like the other dataset names.
        return CollectionUtils.emptyIfNull(actualsDataSet);
    }

    public void setActualsDataSet(final String actualsDataSet) {
        this.actualsDataSet = actualsDataSet;
    }

    public List<String> getOutputVariables() {
        // The list is returned as held, with no copy, and may be null.
        return outputVariables;
    }

    public void setOutputVariables(final List<String> outputVariables) {
        this.outputVariables = outputVariables;
    }

    public List<MipProgramRep> getComputedMethods() {
        return computedMethods;
    }

    public void setComputedMethods(final List<MipProgramRep> computedMethods) {
        this.computedMethods = computedMethods;
    }

    public List<MipProgramRep> getPostprocessMethods() {
        return postprocessMethods;
    }

    public void setPostprocessMethods(final List<MipProgramRep> postprocessMethods) {
        this.postprocessMethods = postprocessMethods;
    }

    /**
     * @return the runExecCode, could be null if not set
     */
    public String getCodeGenRunExecCode() {
        // This is only set through the setter; the constructor leaves it null.
        return codeGenRunExecCode;
    }

    /**
     * @param codeGenRunExecCode the new runExecCode to set, could be empty string
     */
    public void setCodeGenRunExecCode(final String codeGenRunExecCode) {
        this.codeGenRunExecCode = codeGenRunExecCode;
    }

    /**
     * Generated run exec code
     */
    private String codeGenRunExecCode;

    public String getScenarioVersion() {
        // This is only set through the setter; the constructor leaves it null.
        return scenarioVersion;
    }

    public void setScenarioVersion(final String scenarioVersion) {
        this.scenarioVersion = scenarioVersion;
    }

    public CashFlowAnalysisRep getCashFlowAnalysis() {
        return cashFlowAnalysis;
    }

    public void setCashFlowAnalysis(final CashFlowAnalysisRep cashFlowAnalysis) {
        // This does not refresh includeAllCashFlowLegs. Set that separately if it should follow
        // the new analysis.
        this.cashFlowAnalysis = cashFlowAnalysis;
    }

    public BacktestingMetricsConfigRep getBacktestingMetrics() {
        return backtestingMetrics;
    }

    public void setBacktestingMetrics(final BacktestingMetricsConfigRep backtestingMetrics) {
        this.backtestingMetrics = backtestingMetrics;
    }

    public Boolean getIncludeAllOutputVariables() {
        return includeAllOutputVariables;
    }

    public void setIncludeAllOutputVariables(Boolean includeAllOutputVariables) {
        this.includeAllOutputVariables  = includeAllOutputVariables;
    }

    public Boolean getIncludeAllCashFlowLegs() {
        // This is null when it was not set and no cash flow analysis was present at construction.
        // Replacing cashFlowAnalysis through its setter does not update this flag.
        return includeAllCashFlowLegs;
    }

    public void setIncludeAllCashFlowLegs(Boolean includeAllCashFlowLegs) {
        this.includeAllCashFlowLegs = includeAllCashFlowLegs;
    }

}
