package com.ralnoro.risk.modimp.services.runinstance.reps;


import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;
import com.ralnoro.risk.modimp.rest.reps.SecurityObject;
import com.ralnoro.risk.modimp.services.backtestingmetrics.reps.BacktestingMetricsConfigRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigInteger;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@ApiModel(
    description = "Analysis run that allows to test, validate, and execute the models"
    )
@JsonIgnoreProperties(ignoreUnknown = true)
public class RunInstanceRep implements SecurityObject {
   
    public static final int API_VERSION = 2;
    
    public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.run";
     
    // the mime type for JSON
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE+"+json";
  
    public static final int NAME_MAX_LENGTH = 32;
    
    /**
     * The version defaults to API_VERSION, which is 2, for newly created reps.
     */
    @ApiModelProperty(value = "Media type version. Supported values in the set {1}.", 
        readOnly = true)
    private Integer version = API_VERSION;
    
    @JsonIgnore
    private int sk;
    
    @ApiModelProperty(value = "Run name", required = true)
    private String name;
    
    @ApiModelProperty(value = "Workgroup name", required = true)
    private String workGroupName;
    
    @ApiModelProperty(value = "Run type", required = true)
    private RunInstanceType type;
    
    @ApiModelProperty(value = "Run type name", readOnly = true)
    private String typeName;
    
    @ApiModelProperty(value = "Portfolio data name (deprecated in 3.1, use datasets field)", required = true)
    private String portfolioDataName;
    
    @ApiModelProperty(value = "Economic data name (deprecated in 3.1, use datasets field)" )
    private String economicDataName;
    
    @ApiModelProperty(value = "Economic simulation data name (deprecated in 3.1, use datasets field)" )
    private String econSimulationDataName;
    
    @ApiModelProperty(value = "Counterparty data name (deprecated in 3.1, use datasets field)" )
    private String counterpartyDataName;
    
    @ApiModelProperty(value = "Mitigation data name (deprecated in 3.1, use datasets field)")
    private String mitigationDataName;

    @ApiModelProperty(value = "Interval", required = true)
    private Interval interval;

    @ApiModelProperty(value = "Interval name", readOnly = true)
    private String intervalName;
    
    @ApiModelProperty(value = "Horizon value")
    private int horizon;
    
    @ApiModelProperty(value = "Cube descriptor", readOnly = true)
    private String cubeDescriptor;
    
    @ApiModelProperty(value = "Source cube descriptor", readOnly = true)
    private String sourceCubeDescriptor;
    
    @ApiModelProperty(value = "If true the source cube was deleted", readOnly = true)
    private boolean sourceCubeDeleted;
    
    @ApiModelProperty(value = "Source cube", readOnly = true)
    private RunInstanceRep sourceCube;
    
    @ApiModelProperty("Model group map")
    private ModelGroupMapRep modelGroupMap;
    
    @ApiModelProperty("Scoring model group map")
    private ModelGroupMapRep scoringModelGroupMap;
    
    @ApiModelProperty("Mitigation map")
    private MitigationMapRep mitigationMap;
    
    @ApiModelProperty("Number of simulations")
    private Integer numberSimulations;
    
    @ApiModelProperty("Run as of date")
    private Date runAsOfDate;

    @ApiModelProperty("If true only code will be generated")
    private boolean genCodeOnly;
    
    @ApiModelProperty("If true and previous run with the same name extits it will be deleted")
    private boolean reSubmit = false;
    
    @ApiModelProperty("If true the debug options are set")
    private boolean debugOn;
    
    @ApiModelProperty("If true the scenarios will be registered")
    private boolean registerScenarios = false;
    
    @ApiModelProperty("Delete the result cube if true")
    private boolean removeCubeEnabled;

    @ApiModelProperty("Error message")
    private String errorMessage;
    
    @ApiModelProperty(value = "ID of the user who created the run", readOnly = true)
    private String createdBy;
    
    @ApiModelProperty(value = "Name of the user who created the run", readOnly = true)
    private String createdByName;
    
    @JsonIgnore
    private Timestamp createdDateTime;

    @ApiModelProperty("Run results")
    private Collection<RunInstanceResultRep> results = new ArrayList<>();
    
    @ApiModelProperty(hidden=true)
    @JsonIgnore
    private Timestamp resultsDateTime;

    @ApiModelProperty("Number of nodes to use")
    private String numberNodes;

    @ApiModelProperty("Number of threads to use per node")
    private int numberThreads;
    
    @ApiModelProperty("PostProcess methods") 
    private List<MipProgramRep> postProcessMethods;
    
    @ApiModelProperty("Computed methods")
    private List<MipProgramRep> computedMethods;
    
    // exposed through the registered scenarios container
    private List<RunInstanceScenarioRep> registeredScenarios;
    
    @ApiModelProperty("Debug options")
    private DebugOptionsRep debugOptions;
    
    @ApiModelProperty("Advanced execution options")
    private Map<String, String> advancedOptions;
    
    @ApiModelProperty("Actuals dataset (deprecated in 3.1, use datasets field)")
    private String actualsDataSet;
    
    @ApiModelProperty("Output currency")
    private CurrencyRep outputCurrency;

    @ApiModelProperty("Pre-execution program")
    private MipProgramRep preExecutionProgram;
    
    @ApiModelProperty("Post-execution program")
    private MipProgramRep postExecutionProgram;
    
    @ApiModelProperty("Dataset validation state")
    private RunInstanceValidationStateRep validationState;
    
    @ApiModelProperty("Run tasks")
    private RunTaskList<RunTaskRep> runTasks = new RunTaskList<RunTaskRep>(RunExecutionType.instanceRun);
    
    @ApiModelProperty("Currently running task")
    private RunTaskRep currentTask;
    
    @ApiModelProperty("Modeling system this run is created from")
    private ModelingSystemRep modelingSystem;
    
    @ApiModelProperty("MSA configuration")
    private MSAConfigurationRep msaConfiguration;
    
    @ApiModelProperty(value = "True if MSA configuration is present",
        readOnly = true )
    private boolean msaConfigPresent;
  
    @ApiModelProperty("Dataset names for risk data objects (deprecated in 3.1, use datasets field)")
    private List<RiskDataMapRep> riskDataMaps;
    
    @ApiModelProperty("If true all output variables will be generated. If false, only output variables specified for the run will be generated.")
    private Boolean includeAllOutputVariables ;
    
    @ApiModelProperty("Subset of output variables to generate (if includeAllOutputVariables is false).")
    private List<String> outputVariables ;
    
    @ApiModelProperty("Cash flow analysis parameters")
    private CashFlowAnalysisRep cashFlowAnalysis;
    
    @ApiModelProperty("Backtesting metrics configuration")
    private BacktestingMetricsConfigRep backtestingMetrics;
    
    @ApiModelProperty("Run datasets; if set for submission these will take precedence over deprecated *DataName fields")
    private RunDatasetsRep datasets;
    
    @ApiModelProperty("Cube relative path")
    private String cubeRelativePath;
    
    @ApiModelProperty("Approximate total size of all risk cubes")
    private BigInteger totalCubeSize;
    
    @ApiModelProperty("Risk cube details")
    private List<CubeDetailsRep> cubeDetails;
    
    @ApiModelProperty(value = "Links",readOnly = true)
    private List<Link> links;
    
     
    @Override
    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }


    /**
     * @return id
     */
    @Override
    public int getSk() {
        return sk;
    }
    
    /**
     * @param id the id to set
     */
    public void setSk(int id) {
        this.sk = id;
    }
    
    @JsonProperty("id")
    @ApiModelProperty(value = "ID of the run", readOnly = true)
    public @Nullable String getId() {
    	// An sk of 0 means the run has no id yet, so it is serialized as null rather than "0".
    	return sk != 0 ? String.valueOf(sk) : null;
    }

    /**
     * A null id maps back to 0. A non-numeric id string throws NumberFormatException from
     * Integer.parseInt.
     */
    public void setId(final @Nullable String id) {
    	this.sk = id != null ? Integer.parseInt( id ) : 0;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
    
    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * @return the workGroupName
     */
    public String getWorkGroupName() {
        return this.workGroupName;
    }
    
    /**
     * @param workGroup the workGroupName to set
     */
    public void setWorkGroupName(String workGroup) {
        this.workGroupName = workGroup;
    }

	/**
     * @return the type
     */
    public RunInstanceType getType() {
        return type;
    }
    
    /**
     * @param type the type to set
     */
    public void setType(RunInstanceType type) {
        this.type = type;
    }

    @JsonIgnore
    public String getTypeCode() {
    	// This throws NullPointerException when type has not been set, unlike getIntervalCode,
    	// which tolerates a null interval.
    	return this.type.name();
    }
    
    /**
     * @return the typeName
     */
    public String getTypeName() {
        return typeName;
    }
    
    /**
     * @param typeName the typeName to set
     */
    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    @JsonIgnore
    public boolean isCreatePortfolioType() {
        return this.type == RunInstanceType.createPortfolioCube;
    }
    
    @JsonIgnore
    public boolean isRunScenarioType() {
        return this.type == RunInstanceType.runScenarios;
    }

    @JsonIgnore
    public boolean isRunSimulationType() {
        return this.type == RunInstanceType.runEconSimulation;
    }
    
    /**
     * @return the numberNodes
     */
    public String getNumberNodes() {
        return this.numberNodes;
    }

    /**
     * @param numberNodes the numberNodes to set
     */
    public void setNumberNodes(String numberNodes) {
        this.numberNodes = numberNodes;
    }

    /**
     * @return the numberThreads
     */
    public int getNumberThreads() {
        return this.numberThreads;
    }

    /**
     * @param numberThreads the numberThreads to set
     */
    public void setNumberThreads(int numberThreads) {
        this.numberThreads = numberThreads;
    }
    
    /**
     * @return the portfolioDataName
     */
    public String getPortfolioDataName() {
        return portfolioDataName;
    }
    
    /**
     * @param portfolioDataName the portfolioDataName to set
     */
    public void setPortfolioDataName(String portfolioDataName) {
        this.portfolioDataName = portfolioDataName;
    }
    
    /**
     * @return the economicDataName
     */
    public String getEconomicDataName() {
        return economicDataName;
    }
    
    /**
     * @param economicDataName the economicDataName to set
     */
    public void setEconomicDataName(String economicDataName) {
        this.economicDataName = economicDataName;
    }
    
    /**
     * @return the econSimulationDataName
     */
    public String getEconSimulationDataName() {
        return econSimulationDataName;
    }
    
    /**
     * @param econSimulationDataName the econSimulationDataName to set
     */
    public void setEconSimulationDataName(String econSimulationDataName) {
        this.econSimulationDataName = econSimulationDataName;
    }
    
    /**
     * @return the counterpartyDataName
     */
    public String getCounterpartyDataName() {
        return counterpartyDataName;
    }
    
    /**
     * @param counterpartyDataName the counterpartyDataName to set
     */
    public void setCounterpartyDataName(String counterpartyDataName) {
        this.counterpartyDataName = counterpartyDataName;
    }
    
    /**
     * @return the mitigationDataName
     */
    public String getMitigationDataName() {
        return mitigationDataName;
    }
    
    /**
     * @param mitigationDataName the mitigationDataName to set
     */
    public void setMitigationDataName(String mitigationDataName) {
        this.mitigationDataName = mitigationDataName;
    }
    
    /**
     * @return the interval
     */
    public Interval getInterval() {
        return interval;
    }
    
    /**
     * @param interval the interval to set
     */
    public void setInterval(Interval interval) {
        this.interval = interval;
    }

    @JsonIgnore
    public String getIntervalCode() {
    	return interval != null ? interval.name() : null;
    }
    
    /**
     * @return the intervalName
     */
    public String getIntervalName() {
        return this.intervalName;
    }
    
    /**
     * @param intervalName the intervalName to set
     */
    public void setIntervalName(String intervalName) {
        this.intervalName = intervalName;
    }

    /**
     * @return the horizon
     */
    public int getHorizon() {
        return horizon;
    }
    
    /**
     * @return the run error type
     */
    @JsonIgnore
    public RunInstErrorType getErrorType() {
        // The error type lives on the current task, not on the run. It reads as null, and setting
        // it has no effect, until a task has been added.
        if( this.currentTask != null ) {
            return this.currentTask.getErrorType();
        }
        return null;
    }

    /**
     * @param errorType the errorType to set
     */
    public void setErrorType( RunInstErrorType errorType ) {
        if( this.currentTask != null ) {
            this.currentTask.setErrorType( errorType );
        }
    }
    /**
     * @return the error message
     */
    public String getErrorMessage() {
        return this.errorMessage;
    }
    
    /**
     * @param errorMessage the errorMessage to set
     */
    public void setErrorMessage( String errorMessage ) {
        this.errorMessage = errorMessage;
    }
    
    /**
     * @param horizon the horizon to set
     */
    public void setHorizon(int horizon) {
        this.horizon = horizon;
    }
    
    /**
     * @return the cubeDescriptor
     */
    public String getCubeDescriptor() {
        return cubeDescriptor;
    }
    
    /**
     * @param cubeDescriptor the cubeDescriptor to set
     */
    public void setCubeDescriptor(String cubeDescriptor) {
        this.cubeDescriptor = cubeDescriptor;
    }

    /**
     * @return the sourceCubeDescriptor
     */
    public String getSourceCubeDescriptor() {
        return sourceCubeDescriptor;
    }
    
    /**
     * @param sourceCubeDescriptor the sourceCubeDescriptor to set
     */
    public void setSourceCubeDescriptor(String sourceCubeDescriptor) {
        this.sourceCubeDescriptor = sourceCubeDescriptor;
    }
    
    /**
     * @return the sourceCubeDeleted
     */
    public boolean isSourceCubeDeleted() {
        return this.sourceCubeDeleted;
    }
    
    /**
     * @param deleted  the sourceCubeDeleted to set
     */
    public void setSourceCubeDeleted( boolean deleted ) {
        this.sourceCubeDeleted = deleted;
    }

    /**
     * @return the sourceCube
     */
    public RunInstanceRep getSourceCube() {
        return sourceCube;
    }
    
    /**
     * @param sourceCube the sourceCube to set
     */
    public void setSourceCube(RunInstanceRep sourceCube) {
        this.sourceCube = sourceCube;
    }
    
    /**
     * @return the modelGroupMap
     */
    public ModelGroupMapRep getModelGroupMap() {
        return modelGroupMap;
    }
    
    /**
     * @param modelGroupMap the modelGroupMap to set
     */
    public void setModelGroupMap(ModelGroupMapRep modelGroupMap) {
        this.modelGroupMap = modelGroupMap;
    }

    /**
     * @return the scoringModelGroupMap
     */
    public ModelGroupMapRep getScoringModelGroupMap() {
        return this.scoringModelGroupMap;
    }
    
    /**
     * @param scoringModelGrMap the scoringModelGroupMap to set
     */
    public void setScoringModelGroupMap(ModelGroupMapRep scoringModelGrMap) {
        this.scoringModelGroupMap = scoringModelGrMap;
    }

    /**
     * @return the mitigationMap
     */
    public MitigationMapRep getMitigationMap() {
        return this.mitigationMap;
    }
    
    /**
     * @param mitigationMap the mitigationMap to set
     */
    public void setMitigationMap(MitigationMapRep mitigationMap) {
        this.mitigationMap = mitigationMap;
    }
    
    /**
     * @return the modelGroupMapId
     */
    @JsonIgnore
    public Integer getModelGroupMapId() {
        return modelGroupMap != null ? Integer.valueOf( modelGroupMap.getSk()) : null;
    }
    
    /**
     * @return the scoringModelGroupMapId
     */
    @JsonIgnore
    public Integer getScoringModelGroupMapId() {
        return scoringModelGroupMap != null ? Integer.valueOf( scoringModelGroupMap.getSk()) : null;
    }
    
    /**
     * @return a list with modelGroupMapId and scoringModelGroupMapId
     */
    @JsonIgnore
    public List<Integer> getAllModelGroupMapIds() {
        // The result holds at most two ids: the model group map first, then the scoring map. Null
        // maps are skipped, so the list can be empty.
        ArrayList<Integer> ids = new ArrayList<Integer>(2);
        if( modelGroupMap != null ) {
            ids.add( Integer.valueOf( modelGroupMap.getSk() ) );
        }
        if( scoringModelGroupMap != null ) {
            ids.add( Integer.valueOf( scoringModelGroupMap.getSk() ) );
        }
        return ids;
    }
    
    /**
     * @return the mitigationMapId
     */
    @JsonIgnore
    public Integer getMitigationMapId() {
        return mitigationMap != null ? Integer.valueOf( mitigationMap.getSk()) : null;
    }
    
    public boolean hasNumberOfSimulations() {
        return numberSimulations != null;
    }
        
    /**
     * An unset count reads as 0. Use hasNumberOfSimulations to tell an unset count from an
     * explicit 0.
     */
    public int getNumberSimulations() {
        return numberSimulations != null ? numberSimulations.intValue() : 0;
    }
    
    public void setNumberSimulations( Integer numberSimulations ) {
        this.numberSimulations = numberSimulations;
    }

    /**
     * The date defined by the user for the run
     * @return the run as of date as string
     */
    public String getRunAsOfDate() {
        // The date is serialized as the yyyy-mm-dd text of java.sql.Date, the same form the setter
        // accepts.
        return this.runAsOfDate != null ? this.runAsOfDate.toString() : null;
    }
    
    public void setRunAsOfDate(String runAsOfDate) {
        // The string must be in yyyy-[m]m-[d]d form, or Date.valueOf throws
        // IllegalArgumentException. A null string clears the date.
        this.runAsOfDate = runAsOfDate != null ? Date.valueOf( runAsOfDate ) : null;
    }

    @JsonIgnore
    public Date getRunAsOfDateDate() {
        return this.runAsOfDate;
    }
    
    public void setRunAsOfDateDate(Date runAsOfDate) {
        this.runAsOfDate = runAsOfDate;
    }
    
    /**
     * @return the genCodeOnly
     */
    public boolean isGenCodeOnly() {
        return this.genCodeOnly;
    }
    
    /**
     * @param codeGenOnly the genCodeOnly to set
     */
    public void setGenCodeOnly( boolean codeGenOnly ) {
        this.genCodeOnly = codeGenOnly;
    }

    /**
     * @return the msaConfiguration
     */
    public MSAConfigurationRep getMsaConfiguration() {
        return this.msaConfiguration;
    }

    /**
     * @param msaConfig the msaConfiguration to set
     */
    public void setMsaConfiguration( MSAConfigurationRep msaConfig ) {
        this.msaConfiguration = msaConfig;
    }
    
    /**
     * @return true if an MSA configuration is present for the run
     */
    public boolean isMsaConfigPresent() {
        return this.msaConfigPresent;
    }
    
    /**
     * @param msaConfigFlag set to true if an MSA configuration is present for the run
     */
    public void setMsaConfigPresent( boolean msaConfigFlag ) {
        this.msaConfigPresent = msaConfigFlag;
    }

    /**
     * @return the riskDataMap
     */
    public List<RiskDataMapRep> getRiskDataMaps() {
        return this.riskDataMaps;
    }
    
    /**
     * @param riskDataMap the riskDataMap to set
     */
    public void setRiskDataMaps(List<RiskDataMapRep> riskDataMap) {
        this.riskDataMaps = riskDataMap;
    }

    /**
     * @return the outputVariables
     */
    public List<String> getOutputVariables() {
        return this.outputVariables;
    }
    
    /**
     * @param outputVars the outputVariables to set
     */
    public void setOutputVariables(List<String> outputVars) {
        this.outputVariables = outputVars;
    }
    
    /**
     * @return the backtestingMetrics
     */
    public BacktestingMetricsConfigRep getBacktestingMetrics() {
        return this.backtestingMetrics;
    }
    
    /**
     * @param backtestingMetricsConfigRep the backtestingMetrics to set
     */
    public void setBacktestingMetrics(BacktestingMetricsConfigRep backtestingMetricsConfigRep) {
        this.backtestingMetrics = backtestingMetricsConfigRep;
    }

    
    /**
     * @return the status of the submit run instance request
     */
    @JsonIgnore
    public ExecutionStatus getCurrentExecutionStatus() {
        return this.runTasks.getCurrentExecutionStatus();
    }

    /**
     * @return the run execution job id
     */
    @JsonIgnore
    public String getExecutionJobID() {
       RunTaskRep runRep = getRunExecutionTask();
       return runRep != null ? runRep.getJobID() : null;
    }

    /**
     * @return the status of the last submit run instance request of type 'codeGenData' for generate only runs or
     *         'runExecution' for the other types.
     */
    @JsonIgnore
    public ExecutionStatus getExecutionStatus() {
        // Generate-only runs report the codeGenData task status; all other runs report the
        // runExecution task status.
        if( this.genCodeOnly ) {
            return this.runTasks.getCurrentExecutionStatusForTask( RunTaskType.codeGenData );
        }
        else {
            return this.runTasks.getCurrentExecutionStatusForTask( RunTaskType.runExecution );
        }
    }
    
    /**
     * @return the status of the last submit run instance request of type 'runExecution'.
     */
    @JsonIgnore
    public ExecutionStatus getRunExecutionStatus() {
        return this.runTasks.getCurrentExecutionStatusForTask( RunTaskType.runExecution );
    }
    
    /**
     * The state is written only to the current task. With no task added, the call is silently
     * ignored.
     */
    public void setExecutionStatus( ExecutionStatus state ) {
        if( this.currentTask != null ) {
            this.currentTask.setState( state );
        }
    }
    
    @JsonIgnore
    public RunTaskRep getRunTask( RunTaskType taskType ) {
        return this.runTasks.getRunTask( taskType );
    }
    
    @JsonIgnore
    public void setExecutionStateName( String stateName ) {
        this.runTasks.setCurrentExecutionStateName( stateName );
    }

    @JsonIgnore
    public boolean canBeDeleted() {
        return isTerminated();
    }
    
    @JsonIgnore
    public boolean isTerminated() {
        return this.runTasks.isTerminated();
    }
    
    /**
     * @return the progress key of the run execution task
     */
    @JsonIgnore
    public String getExecutionProgressKey() {
        RunTaskRep runRep = getRunExecutionTask();
        return runRep != null ? runRep.getProgressKey() : null;
    }
    
    /**
     * @return the progress name of the run execution task
     */
    @JsonIgnore
    public String getExecutionProgress() {
        return getExecutionProgressName();
    }
    
    @JsonIgnore
    private String getExecutionProgressName() {
        RunTaskRep runRep = getRunExecutionTask();
        return runRep != null ? runRep.getProgressName() : null;
    }
    
    /**
     * @param executionProgress the progress name of the run execution task to set
     */
    public void setExecutionProgressName(String executionProgress) {
        // The progress name is stored on the run execution task. It is silently dropped when that
        // task does not exist yet.
        RunTaskRep runRep = getRunExecutionTask();
        if( runRep != null ) {
            runRep.setProgressName( executionProgress );
        }
    }

    /**
     * @return the createdBy
     */
    @Override
    public String getCreatedBy() {
        return createdBy;
    }
    
    /**
     * @param createdBy the createdBy to set
     */
    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }
    
    /**
     * @return the createdByName
     */
    public String getCreatedByName() {
        return createdByName;
    }
    
    /**
     * @param createdByName the createdByName to set
     */
    public void setCreatedByName(String createdByName) {
        this.createdByName = createdByName;
    }
    
    /**
     * @return the createdDateTime
     */
    @JsonIgnore
    public Timestamp getCreatedDateTime() {
        return createdDateTime;
    }

    /**
     * @param creationDateTime the createdDateTime to set
     */
    public void setCreatedDateTime(Timestamp creationDateTime) {
        this.createdDateTime = creationDateTime;
    }
    
    /**
     * @return the creation date time as string - used for serialization
     */
    @ApiModelProperty(
            value = "Timestamp when the run was created",
            readOnly = true)
    public String getCreationTimeStamp() {
        // The creation time goes out and comes back as a string. The Timestamp field itself is
        // excluded from JSON.
        return SecuredMipEntityBase.getTimeString( createdDateTime );
    }
    
    /**
     * @param timestamp the creation date time as string - used for deserialization
     */
    public void setCreationTimeStamp(String timestamp) {
        createdDateTime = SecuredMipEntityBase.getTimeFromString( timestamp );
    }
    
    /**
     * @return the completedDateTime
     */
    @JsonIgnore
    public Timestamp getCompletedDateTime() {
        // Generate-only runs take their completion time from the codeGenData task. Other runs use
        // the first failed code generation task, or else the run execution task.
        RunTaskRep runRep;
        if( isGenCodeOnly() ) {
            runRep = getCodeGenDataTask();
        }
        else {
            // code generation task that completed with errors, otherwise the run execution task
            runRep = getLastCompletedRunTask();
        }
        
        if( runRep != null ) {
            return runRep.getCompletedDateTime();
        }
        
        return null;
    }
    
    /**
     * The order of the checks matters. A codeGen task that completed with errors is preferred over
     * a codeGenData task that completed with errors, and only when neither failed does the run
     * execution task supply the completion time. The result may be null if no run execution task
     * exists.
     */
    private RunTaskRep getLastCompletedRunTask() {
        RunTaskRep task = getRunTask(RunTaskType.codeGen);
        if (task!=null && task.getState() == ExecutionStatus.completedWithErrors) {
            return task;
        }

        task = getRunTask(RunTaskType.codeGenData);
        if (task!=null && task.getState() == ExecutionStatus.completedWithErrors) {
            return task;
        }

        return getRunTask(RunTaskType.runExecution);
    }
    
    /**
     * @return the completed date time as string - used for serialization
     */ 
    @JsonProperty("completedTimeStamp")
    @ApiModelProperty(
            value = "Run completion timestamp",
            readOnly = true)
    public String getCompletedTimeStamp() {
        Timestamp ts = getCompletedDateTime();
        // The completion time is derived from the run tasks, so it has a getter but no setter and
        // is output only.
        return ts != null ? com.ralnoro.commons.rest.util.Timestamp.timestamp( ts ) : null;
    }
    
    
    /**
     * @return the results
     */
    public Collection<RunInstanceResultRep> getResults() {
        return this.results;
    }
    
    /**
     * @param results the results to set
     */
    public void setResults( Collection<RunInstanceResultRep> results ) {
        this.results = results;
    }
    
    /**
     * @return the resultsDateTime
     */
    public Timestamp getResultsDateTime() {
        return resultsDateTime;
    }
    
    /**
     * @param resultsDateTime the resultsDateTime to set
     */
    public void setResultsDateTime(Timestamp resultsDateTime) {
        this.resultsDateTime = resultsDateTime;
    }
    
    /**
     * @return the resultsTimeStamp as string - used for serialization
     */
    @ApiModelProperty(
            value = "Lastest results timestamp",
            readOnly = true)
    public String getResultsTimeStamp() {
        // Like the creation time, the results time is exchanged only as a string. The raw
        // Timestamp field is JSON-ignored.
        return SecuredMipEntityBase.getTimeString( resultsDateTime );
    }
    
    /**
     * @param timestamp the resultsTimeStamp as string - used for deserialization
     */
    public void setResultsTimeStamp(String timestamp) {
        resultsDateTime = SecuredMipEntityBase.getTimeFromString( timestamp );
    }
    
    /**
     * @return the debugOn
     */
    public boolean isDebugOn() {
        return this.debugOn;
    }
    
    /**
     * @param isDebugOn the debugOn to set
     */
    public void setDebugOn( boolean isDebugOn ) {
        this.debugOn = isDebugOn;
    }
    
    /**
     * @return the registerScenarios
     */
    public boolean isRegisterScenarios() {
        return this.registerScenarios;
    }
    
    /**
     * @param registerScenarios the registerScenarios to set
     */
    public void setRegisterScenarios( boolean registerScenarios ) {
        this.registerScenarios = registerScenarios;
    }
    
    /**
     * @return the reSubmit
     */
    public boolean isReSubmit() {
        return this.reSubmit;
    }
    
    /**
     * @param reSubmit enable/disable resubmit
     */
    public void setReSubmit( boolean reSubmit ) {
        this.reSubmit = reSubmit;
    }
    
    /**
     * @return the removeCubeEnabled flag
     */
    public boolean isRemoveCubeEnabled() {
        return this.removeCubeEnabled;
    }
    
    /**
     * @param removeCube set the flag to true to delete the result cube
     */
    public void setRemoveCubeEnabled( boolean removeCube ) {
        this.removeCubeEnabled = removeCube;
    }
    
    /**
     * @return the post process methods
     */
    public List<MipProgramRep> getPostProcessMethods() {
        return this.postProcessMethods;
    }
    
    /**
     * @param postprocessMethodPrograms the post process methods to set
     */
    public void setPostProcessMethods( List<MipProgramRep> postprocessMethodPrograms ) {
        this.postProcessMethods = postprocessMethodPrograms;
    }
    
    /**
     * @return the computedMethods
     */
    public List<MipProgramRep> getComputedMethods() {
        return this.computedMethods;
    }
    
    /**
     * @param computedMethods the computed methods to set
     */
    public void setComputedMethods( List<MipProgramRep> computedMethods ) {
        this.computedMethods = computedMethods;
    }
    
    public void addPostprocessMethodProgram( MipProgramRep ppmRep ) {
        if( postProcessMethods == null ) {
            this.postProcessMethods = new ArrayList<>();
        }
        this.postProcessMethods.add( ppmRep );
    }

    /**
    * @return the list of post process method names
    */
    @JsonIgnore
    public List<String> getPostprocessMethodIds() {
        // Duplicate program names are collapsed while the first-seen order is kept. The contains
        // check on a list makes this quadratic in the number of methods.
        List<String> postProcessMethodProgramIds = new ArrayList<>();
        if( this.postProcessMethods == null ) {
            return postProcessMethodProgramIds;
        }
            
        for( MipProgramRep postProcessMethodProgram : this.postProcessMethods ) {
                
            String postProcessMethodId = postProcessMethodProgram.getName();
            // add the unique ids
            if( !postProcessMethodProgramIds.contains( postProcessMethodId ) ) {
                postProcessMethodProgramIds.add( postProcessMethodId );
            } 
        }
        return postProcessMethodProgramIds;
    }
    
    /**
     * @return the list of post process method ids
     */
    @JsonIgnore
    public List<Integer> getPostprocessIds() {
        // Duplicate sk values are dropped while the first-seen order is kept. Example: sks 5, 7, 5
        // give [5, 7].
        List<Integer> postProcessIds = new ArrayList<>();
        if( this.postProcessMethods == null ) {
            return postProcessIds;
        }
        for( MipProgramRep postProcessMethod : this.postProcessMethods ) {
            int postProcessId = postProcessMethod.getSk();
            // add the unique ids
            if( !postProcessIds.contains( postProcessId ) ) {
                postProcessIds.add( postProcessId );
            } 
        }
        return postProcessIds;
    }
 
    /**
     * @return the list of computed method ids
     */
    @JsonIgnore
    public List<Integer> getComputedMethodIds() {
        // Duplicate computed method sks are dropped while order is kept. A null list gives an
        // empty, non-null result.
        List<Integer> computedMethodIds = new ArrayList<>();
        if( this.computedMethods == null ) {
            return computedMethodIds;
        }
        for( MipProgramRep computedMethod : this.computedMethods ) {
            int computedMethodId = computedMethod.getSk();
            // add the unique ids
            if( !computedMethodIds.contains( computedMethodId ) ) {
                computedMethodIds.add( computedMethodId );
            } 
        }
        return computedMethodIds;
    }

    /**
     * @return the list of backtesting methods ids
     */
    @JsonIgnore
    public List<Integer> getBacktestingMetricIds() {
        // Metric sks are de-duplicated in order. A missing backtesting config, or a null or empty
        // metrics list, yields an empty list.
        List<Integer> computedMethodIds = new ArrayList<>();
        if (this.backtestingMetrics == null || CollectionUtils.isEmpty(this.backtestingMetrics.getMetrics())) {
            return computedMethodIds;
        }
        for( MipProgramRep computedMethod : this.backtestingMetrics.getMetrics() ) {
            int computedMethodId = computedMethod.getSk();
            // add the unique ids
            if( !computedMethodIds.contains( computedMethodId ) ) {
                computedMethodIds.add( computedMethodId );
            } 
        }
        return computedMethodIds;
    }
    
    /**
     * @return the registeredScenarios
     */
    @JsonIgnore
    public List<RunInstanceScenarioRep> getRegisteredScenarios() {
        return this.registeredScenarios;
    }
    
    @ApiModelProperty("Registered scenarios")
    @JsonProperty("registeredScenarios")
    public RunInstanceScenarioContainerRep getRegisteredScenariosContainer() {
        // The scenario version comes from the first registered scenario only, and all names are
        // reported under that single version. When the list is null or empty, null is returned and
        // the JSON field holds no container.
        if( CollectionUtils.isNotEmpty( this.registeredScenarios ) ) {
            String version = this.registeredScenarios.get( 0 ).getScenarioVersion();
            
            List<String> scenarioNames = new ArrayList<>( this.registeredScenarios.size() );
            for( RunInstanceScenarioRep scenarioRep : this.registeredScenarios ) {
                scenarioNames.add( scenarioRep.getScenarioName() );
            }
            
            return new RunInstanceScenarioContainerRep( version, scenarioNames );
        }
        
        return null;
    }
    
    /**
     * @param risRep the scenario rep to set
     */
    public void addScenarioRep( RunInstanceScenarioRep risRep ) {
        if( registeredScenarios == null ) {
            this.registeredScenarios = new ArrayList<>();
        }
        this.registeredScenarios.add( risRep );
    }
    
    /**
     * @return the debugOptions
     */
    public DebugOptionsRep getDebugOptions() {
        return this.debugOptions;
    }
    
    /**
     * @param debugOptions the debugOptions to set
     */
    public void setDebugOptions( DebugOptionsRep debugOptions ) {
        this.debugOptions = debugOptions;
    }
    
    /**
     * @return the run options
     */
    public Map<String, String> getAdvancedOptions() {
        return this.advancedOptions;
    }
    
    /**
     * @param runOptions the run options to set
     */
    public void setAdvancedOptions(Map<String, String> runOptions) {
        this.advancedOptions = runOptions;
    }
    
    /**
     * @return the actualsDataSet
     */
    public String getActualsDataSet() {
        return this.actualsDataSet;
    }
    
    /**
     * @param actualsDataSet the actualsDataSet to set
     */
    public void setActualsDataSet( String actualsDataSet ) {
        this.actualsDataSet = actualsDataSet;
    }
    
    /**
     * @return the outputCurrency
     */
    public CurrencyRep getOutputCurrency() {
        return this.outputCurrency;
    }
    
    /**
     * @param outputCurrency the outputCurrency to set
     */
    public void setOutputCurrency( CurrencyRep outputCurrency ) {
        this.outputCurrency = outputCurrency;
    }
    
    /**
     * @return the 'id' of the target currency
     */
    @JsonIgnore
    public String getOutputCurrencyCode() {
        return this.outputCurrency != null ? this.outputCurrency.getId() : null;
    }

    /**
     * @return the 'id' of the target currency, USD if none is set
     */
    @JsonIgnore
    public String getNormalizedOutputCurrencyCode() {
        // When no output currency is set, this falls back to "USD", unlike getOutputCurrencyCode,
        // which returns null.
        return this.outputCurrency != null ? this.outputCurrency.getId() : "USD";
    }

    /**
     * @return the preExecutionProgram
     */
    public MipProgramRep getPreExecutionProgram() {
        return this.preExecutionProgram;
    }
    
    /**
     * @param program the preExecutionProgram to set
     */
    public void setPreExecutionProgram( MipProgramRep program ) {
        this.preExecutionProgram = program;
    }

    /**
     * @return the postExecutionProgram
     */
    public MipProgramRep getPostExecutionProgram() {
        return this.postExecutionProgram;
    }
    
    /**
     * @param program the postExecutionProgram to set
     */
    public void setPostExecutionProgram( MipProgramRep program ) {
        this.postExecutionProgram = program;
    }
    
    /**
     * @return the preExecutionProgramId
     */
    @JsonIgnore
    public Integer getPreExecutionProgramId() {
        return this.preExecutionProgram != null ? Integer.valueOf(this.preExecutionProgram.getSk()) : null;
    }
    
    /**
     * @return the postExecutionProgramId
     */
    @JsonIgnore
    public Integer getPostExecutionProgramId() {
        return this.postExecutionProgram != null ? Integer.valueOf(this.postExecutionProgram.getSk()) : null;
    }
    
    /**
     * @return the validation status
     */
    public RunInstanceValidationStateRep getValidationState() {
        return this.validationState;
    }
    
    /**
     * @param validationState the validation status
     */
    public void setValidationState( RunInstanceValidationStateRep validationState ) {
        this.validationState = validationState;
    }
    
    /**
     * @return runTasks
     */
    public RunTaskList<RunTaskRep> getRunTasks() {
        return this.runTasks;
    }

    /**
     * @param runExecRep the run execution rep
     */
    public synchronized void addRunExecution( RunTaskRep runExecRep ) {
        
        if( this.currentTask == null ) {
            this.currentTask = runExecRep;
        }
        
        this.runTasks.add( runExecRep );
        // This keeps the task list ordered after each insertion. It is synchronized, like the add
        // itself, so that concurrent adds do not interleave the add with the reordering.
        this.runTasks.asOrderedList();
    }
        
    private RunTaskRep getRunExecutionTask() {
        return this.runTasks.getRunTask( RunTaskType.runExecution );
    }
    
    private RunTaskRep getCodeGenDataTask() {
        return this.runTasks.getRunTask( RunTaskType.codeGenData );
    }

    /**
     * @return the modelingSystem this run was created
     */
    public ModelingSystemRep getModelingSystem() {
        return modelingSystem;
    }
    
    /**
     * @param modelingSystem the modelingSystem this run was created
     */
    public void setModelingSystem( ModelingSystemRep modelingSystem ) {
        this.modelingSystem = modelingSystem;
    }
    
    /**
     * @return the modelingSystemId this run was created
     */
    @JsonIgnore
    public Integer getModelingSystemId() {
        return modelingSystem != null ? Integer.valueOf(this.modelingSystem.getSk()) : null;
    }
    
    /**
     * @return the cashFlowAnalysis
     */
    public CashFlowAnalysisRep getCashFlowAnalysis() {
        return cashFlowAnalysis;
    }
    
    /**
     * @param cashFlowAnalysis the cashFlowAnalysis to set
     */
    public void setCashFlowAnalysis( CashFlowAnalysisRep cashFlowAnalysis ) {
        this.cashFlowAnalysis = cashFlowAnalysis;
    }
    
    /**
     * @return the includeAllOutputVariables
     */
    public Boolean getIncludeAllOutputVariables() {
        return this.includeAllOutputVariables;
    }

    /**
     * @param includeAll set to true if all output variables will be genearated, or false for only those defined for the run
     */
    public void setIncludeAllOutputVariables( Boolean includeAll ) {
        this.includeAllOutputVariables = includeAll;
    }
    
    /**
     * @return datasets names for the run
     */
    public RunDatasetsRep getDatasets() {
        return this.datasets;
    }

    /**
     * @param datasets the modeling system datasets names to set
     */
    public void setDatasets( RunDatasetsRep datasets ) {
        this.datasets = datasets;
    }
    
    /**
     * @return the cubeRelativePath
     */
    public String getCubeRelativePath() {
        
        return cubeRelativePath;
    }
    
    /**
     * @param cubeRelativePath the cubeRelativePath to set
     */
    public void setCubeRelativePath( String cubeRelativePath ) {
        
        this.cubeRelativePath = cubeRelativePath;
    }

    /**
     * @return the cubeDetails
     */
    public List<CubeDetailsRep> getCubeDetails() {
        return cubeDetails;
    }
    
    /**
     * @param cubeDetails the cubeDetails to set
     */
    public void setCubeDetails( List<CubeDetailsRep> cubeDetails ) {
        // Setting the list recomputes the total at once. addCubeDetail does not do this, so a
        // total that is already computed goes stale after later additions.
        this.cubeDetails = cubeDetails;
        computeTotalCubeSize();
    }
    
    /**
     * @param detailsRep the cube details to add
     */
    public void addCubeDetail( CubeDetailsRep detailsRep ) {
        // The list is created lazily on the first add. The cached totalCubeSize is not updated, so
        // callers needing a fresh total must call setCubeDetails.
        if( this.cubeDetails == null ) {
            this.cubeDetails = new ArrayList<>();
        }
        
        this.cubeDetails.add( detailsRep );
    }
    
    /**
     * Sums the sizes of all cube details, skipping entries whose size is null. Example: sizes 100,
     * null and 250 give a total of 350. When the list is null or empty the stored total is left
     * untouched rather than reset, so a total set earlier through setTotalCubeSize survives an
     * empty list.
     */
    private void computeTotalCubeSize() {
        if( CollectionUtils.isNotEmpty( cubeDetails ) ) {
            totalCubeSize = BigInteger.valueOf(0);
            BigInteger cubeSize = null;
            for( CubeDetailsRep cubeDetail : cubeDetails ) {
                cubeSize = cubeDetail.getCubeSize();
                if( cubeSize != null ) {
                    totalCubeSize = totalCubeSize.add( cubeSize );
                }
            }
        }
    }
    
    /**
     * The total is computed lazily, only while it is still null. Once it has a value, whether
     * computed or set directly, later changes to cubeDetails made through addCubeDetail are not
     * reflected here.
     */
    public BigInteger getTotalCubeSize() {
        if( totalCubeSize == null ) {
            computeTotalCubeSize();
        }
        
        return totalCubeSize;
    }
    
    /**
     * @param totalCubeSize the totalCubesize to set
     */
    public void setTotalCubeSize( BigInteger totalCubeSize) {
        this.totalCubeSize = totalCubeSize;
    }
    
    /**
     * @param links
     *            the links to set
     */
    public void setLinks(List<Link> links) {
        this.links = links;
     }
 
    /**
     * @return the links
     */
    public List<Link> getLinks() {
        return links;
    }
    
    /**
     * The hash uses only name and sk, matching equals. Both are mutable, so changing them while
     * the object sits in a hash-based collection breaks lookup.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (( name == null ) ? 0 : name.hashCode());
        result = prime * result + sk;
        return result;
    }

    /**
     * Two reps are equal when they have the same class, the same sk and the same name, where both
     * names may be null. All other fields are ignored.
     */
    @Override
    public boolean equals( Object obj ) {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        RunInstanceRep other = (RunInstanceRep)obj;
        if( name == null ) {
            if( other.name != null )
                return false;
        }
        else if( !name.equals( other.name ) )
            return false;
        if( sk != other.sk )
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "RunInstanceRep [id=" + sk + ", name=" + name + ", workGroupName=" + workGroupName + ", type=" + type + ", sourceCubeDescriptor=" + sourceCubeDescriptor + ", codeGenOnly=" + genCodeOnly + "]";
    }
}
