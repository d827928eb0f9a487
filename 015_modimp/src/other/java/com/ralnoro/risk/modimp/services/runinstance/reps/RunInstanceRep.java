/*
 * Describes one run instance for REST transfer: its input data names, its mappings and programs,
 * its options, its results and the list of run tasks. Status, job id, progress, error type and
 * completion time are not stored here but are read from the run tasks, taking the runExecution
 * task, or the codeGenData task when genCodeOnly is set. The error-type and status setters write
 * to currentTask, which is the first task passed to addRunExecution, so those setters do nothing
 * until a task has been added. Derived getters are hidden from JSON, dates and timestamps travel
 * as strings, and unknown JSON properties are ignored.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.risk.modimp.domain.ExecutionStatus;
import com.ralnoro.risk.modimp.domain.Interval;
import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.risk.modimp.domain.RunInstanceType;
import com.ralnoro.risk.modimp.rest.reps.SecurityObject;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

// Suppress processing of any other attributes that appear in the content
@JsonIgnoreProperties(ignoreUnknown=true)
public class RunInstanceRep implements SecurityObject {
   public static final String RUN_INSTANCE_MEDIA_TYPE = "application/vnd.sas.modimp.rest.run.instance" ;
   /**
    * setName accepts names of any length; this class never checks this limit.
    */
   public static final int NAME_MAX_LENGTH = 32;	
	
	private int id;
	private String name;
	private String workGroupName;
	private RunInstanceType type;
	private String typeName;
	private String portfolioDataName;
	private String economicDataName;
	private String econSimulationDataName;
	private String counterpartyDataName;
	private String cashflowDataName ;
	private String mitigationDataName ;
	private Interval interval;
	private String intervalName;
	private int horizon;
	private String cubeDescriptor;
	private String sourceCubeDescriptor;
	private boolean sourceCubeDeleted;
	/**
	 * A full nested representation of another run, which is serialized together with this one.
	 */
	private RunInstanceRep sourceCube;
	private ModelGroupMapRep modelGroupMapping;
	private ModelGroupMapRep scoringModelGroupMapping;
	private MitigationMapRep mitigationMap;
	/**
	 * Boxed so that an unset count can be told apart from an explicit zero; see
	 * hasNumberOfSimulations and getNumberSimulations.
	 */
	private Integer numberSimulations;
	/**
	 * Stored as java.sql.Date but exchanged in JSON as a string through getRunAsOfDate and
	 * setRunAsOfDate; getRunAsOfDateDate gives the raw value.
	 */
	private Date runAsOfDate;
	private boolean genCodeOnly;
	private boolean reSubmit=false;
	private boolean isDebugOn;
	private boolean registerScenarios = false;
	private String swcName;
	private String swcOutProperty;
	private String runLocation;
	private boolean removeCubeEnabled;
	private String errorMessage;
	private String createdBy;
	private String createdByName;
	private Timestamp createdDateTime;
	/**
	 * Starts as an empty list, but setResults can replace it with null.
	 */
	private Collection<RunInstanceResultRep> results = new ArrayList<>();
	private Timestamp resultsDateTime;
	private String numberNodes;
	private int numberThreads;
	private List<MipProgramRep> postprocessMethodPrograms;
	private List<RunInstanceScenarioRep> registeredScenarios;
	private DebugOptionsRep debugOptions;
	private Map<String,String> advancedOptions;
	private CurrencyRep outputCurrency;
	private MipProgramRep preExecutionProgram;
	private MipProgramRep postExecutionProgram;
	private RunInstanceValidationStatusRep validationStatus;
	/**
	 * The single source for the derived execution state: status, status name, termination, job id,
	 * progress and completion time are all looked up here by task type.
	 */
	private RunTaskList<RunTaskRep> runTasks = new RunTaskList<RunTaskRep>() ;
	/**
	 * Set only by the first addRunExecution call, and null before that; the error-type and status
	 * setters write to this task.
	 */
	private RunTaskRep currentTask;
	private ModelingSystemRep modelingSystem;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getWorkGroupName() {
		return workGroupName;
	}

	public void setWorkGroupName(String workGroup) {
		this.workGroupName = workGroup;
	}

	public RunInstanceType getType() {
		return type;
	}

	public void setType(RunInstanceType type) {
		this.type = type;
	}
	
	@JsonIgnore
	public String getTypeCode() {
		// Unlike getIntervalCode, this does not check for null: calling it before setType throws a
		// NullPointerException.
		return type.name();
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	
	@JsonIgnore
	public boolean isCreatePortfolioType() {
		return type == RunInstanceType.createPortfolioCube;
	}
	
	@JsonIgnore
	public boolean isRunScenarioType() {
		return type == RunInstanceType.runScenarios;
	}
	
	@JsonIgnore
	public boolean isRunSimulationType() {
		return type == RunInstanceType.runEconSimulation;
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

	public String getPortfolioDataName() {
		return portfolioDataName;
	}

	public void setPortfolioDataName(String portfolioDataName) {
		this.portfolioDataName = portfolioDataName;
	}

	public String getEconomicDataName() {
		return economicDataName;
	}

	public void setEconomicDataName(String economicDataName) {
		this.economicDataName = economicDataName;
	}

	public String getEconSimulationDataName() {
		return econSimulationDataName;
	}

	public void setEconSimulationDataName(String econSimulationDataName) {
		this.econSimulationDataName = econSimulationDataName;
	}

	public String getCounterpartyDataName() {
		return counterpartyDataName;
	}

	public void setCounterpartyDataName(String counterpartyDataName) {
		this.counterpartyDataName = counterpartyDataName;
	}

	public String getCashflowDataName() {
		return cashflowDataName;
	}

	public void setCashflowDataName(String cashflowDataName) {
		this.cashflowDataName = cashflowDataName;
	}

	public String getMitigationDataName() {
		return mitigationDataName;
	}

	public void setMitigationDataName(String mitigationDataName) {
		this.mitigationDataName = mitigationDataName;
	}

	public Interval getInterval() {
		return interval;
	}

	public void setInterval(Interval interval) {
		this.interval = interval;
	}
	
	@JsonIgnore
	public String getIntervalCode() {
      // Returns the enum constant name, or null when no interval is set.
      return interval != null ? interval.name() : null;
	}
	
	public String getIntervalName() {
		return intervalName;
	}

	public void setIntervalName(String intervalName) {
		this.intervalName = intervalName;
	}

	public int getHorizon() {
		return horizon;
	}
	
	@JsonIgnore
	public RunInstErrorType getErrorType() {
      // Error type belongs to currentTask, the first added task, and not to the runExecution task
      // that the status and progress getters use.
      if (currentTask != null) {
         return currentTask.getErrorType() ;
      }
      return null;
	}

	public void setErrorType(RunInstErrorType errorType) {
      // With no task added yet, the value is silently discarded.
      if (currentTask != null) {
         currentTask.setErrorType(errorType);
      }
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setHorizon(int horizon) {
		this.horizon = horizon;
	}

	public String getCubeDescriptor() {
		return cubeDescriptor;
	}

	public void setCubeDescriptor(String cubeDescriptor) {
		this.cubeDescriptor = cubeDescriptor;
	}
	
	public String getSourceCubeDescriptor() {
		return sourceCubeDescriptor;
	}

	public void setSourceCubeDescriptor(String sourceCubeDescriptor) {
		this.sourceCubeDescriptor = sourceCubeDescriptor;
	}
	
	public boolean isSourceCubeDeleted() {
	   return sourceCubeDeleted;
	}
	
	public void setSourceCubeDeleted(boolean sourceCubeDeleted) {
	   this.sourceCubeDeleted = sourceCubeDeleted;
	}

	public RunInstanceRep getSourceCube() {
		return sourceCube;
	}
	
	public void setSourceCube(RunInstanceRep sourceCube) {
		this.sourceCube = sourceCube;
	}
	
	public ModelGroupMapRep getModelGroupMapping() {
		return modelGroupMapping;
	}

	public void setModelGroupMapping(ModelGroupMapRep modelGroupMapping) {
		this.modelGroupMapping = modelGroupMapping;
	}
	
    public ModelGroupMapRep getScoringModelGroupMapping() {
        return scoringModelGroupMapping;
    }

    public void setScoringModelGroupMapping(ModelGroupMapRep scoringModelGroupMapping) {
        this.scoringModelGroupMapping = scoringModelGroupMapping;
    }
	
	public MitigationMapRep getMitigationMap() {
		return mitigationMap;
	}

	public void setMitigationMap(MitigationMapRep mitigationMap) {
		this.mitigationMap = mitigationMap;
	}
	
	@JsonIgnore
	public Integer getModelGroupMappingId() {
		// Unwraps the id of the nested mapping rep; null when no mapping is set. The
		// scoring-mapping, mitigation-map, program and modeling-system id getters follow the same
		// pattern.
		return this.modelGroupMapping != null ? Integer.valueOf(modelGroupMapping.getId()) : null;
	}
	
    @JsonIgnore
    public Integer getScoringModelGroupMappingId() {
        return this.scoringModelGroupMapping != null ? Integer.valueOf(scoringModelGroupMapping.getId()) : null;
    }
	
   @JsonIgnore
   public Integer getMitigationMapId() {
      return this.mitigationMap != null ? Integer.valueOf(mitigationMap.getId()) : null;
   }

	public boolean hasNumberOfSimulations() {
		return (this.numberSimulations != null);
	}
	
	public int getNumberSimulations() {
		// An unset count reads as 0, so only hasNumberOfSimulations can tell an unset count from
		// an explicit zero.
		return (this.numberSimulations != null) ? this.numberSimulations : 0;
	}
	
	public void setNumberSimulations(Integer numberSimulations) {
		this.numberSimulations = numberSimulations;
	}

	public String getRunAsOfDate() {
		// Formats as yyyy-mm-dd through java.sql.Date.toString, so JSON carries a plain date
		// string.
		return runAsOfDate != null ? runAsOfDate.toString() : null;
	}

	public void setRunAsOfDate(String runAsOfDate) {
		// Date.valueOf expects the yyyy-[m]m-[d]d format and throws IllegalArgumentException for
		// any other text; null clears the date.
		this.runAsOfDate = runAsOfDate != null ? Date.valueOf(runAsOfDate) : null;
	}
	
	@JsonIgnore
	public Date getRunAsOfDateDate() {
		return runAsOfDate;
	}

	public void setRunAsOfDateDate(Date runAsOfDate) {
		this.runAsOfDate = runAsOfDate;
	}

	public boolean isGenCodeOnly() {
		return genCodeOnly;
	}

	public void setGenCodeOnly(boolean genCodeOnly) {
		this.genCodeOnly = genCodeOnly;
	}

	@JsonIgnore
	public String getExecutionJobID() {
      RunTaskRep runRep = getRunExecutionTask();
      if (runRep != null) {
         return  runRep.getJobID() ;
      }
      return null;
	}

	@JsonIgnore
	public ExecutionStatus getExecutionStatus() {
	   // A gen-code-only run reports the status of its codeGenData task, and any other run reports
	   // its runExecution task.
	   if (this.genCodeOnly)
	      return runTasks.getCurrentExecutionStatusForTask(RunTaskType.codeGenData) ;
	   else
	      return runTasks.getCurrentExecutionStatusForTask(RunTaskType.runExecution) ;
	}
	
	@JsonIgnore
   public ExecutionStatus getRunExecutionStatus() {
      // Always reads the runExecution task, whatever the value of genCodeOnly.
      return runTasks.getCurrentExecutionStatusForTask(RunTaskType.runExecution) ;
  }

	public void setExecutionStatus(ExecutionStatus executionStatus) {
	   // Writes to currentTask, while getExecutionStatus reads by task type through runTasks, so
	   // the two can refer to different tasks.
	   if (this.currentTask != null) {
	      this.currentTask.setStatus(executionStatus);
	   }
	}

	@JsonIgnore
	public RunTaskRep getRunTask(RunTaskType taskType) {
	   return runTasks.getRunTask(taskType) ;
   }
	
	@JsonIgnore
	public String getExecutionStatusName() {
      // The name is kept and resolved by runTasks itself, not taken from currentTask.
      return runTasks.getCurrentExecutionStatusName() ;
	}

	public void setExecutionStatusName(String executionStatusName) {
	   this.runTasks.setCurrentExecutionStatusName( executionStatusName );
	}
	
   @JsonIgnore
	public boolean canBeDeleted() {
	   // A run can be deleted exactly when its task list reports it as terminated.
	   return isTerminated() ;
	}
	
	@JsonIgnore
	public boolean isTerminated() {
	   return runTasks.isTerminated() ;
	}
   
	@JsonIgnore
	public String getExecutionProgressKey() {
      RunTaskRep runRep = getRunExecutionTask();
      if (runRep != null) {
         return runRep.getProgressKey() ;
      }
      return null;
	}
	
	@JsonIgnore
	public String getExecutionProgress() {
      // Progress is the progress name of the runExecution task, or null when that task is absent.
      return getExecutionProgressName();
	}
	
	@JsonIgnore
   private String getExecutionProgressName() {
      RunTaskRep runRep = getRunExecutionTask();
      if (runRep != null) {
         return  runRep.getProgressName() ;
      }
      return null;
   }

	public void setExecutionProgressName(String executionProgress) {
      // Ignored when no runExecution task has been added.
      RunTaskRep runRep = getRunExecutionTask();
      if (runRep != null) {
         runRep.setProgressName(executionProgress);
      }
	}

	@Override
	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	
	public String getCreatedByName() {
   	return createdByName;
   }

	public void setCreatedByName(String createdByName) {
   	this.createdByName = createdByName;
   }
   
   @JsonIgnore
   public Timestamp getCreatedDateTime() {
      return createdDateTime;
   }

   public void setCreatedDateTime(Timestamp createdDateTime) {
      this.createdDateTime = createdDateTime;
   }

   public String getCreatedDateTimeStamp() {
      // Formats the creation time as a string through the commons Timestamp utility; null stays
      // null.
      return createdDateTime != null ? com.ralnoro.commons.rest.util.Timestamp
            .timestamp(this.createdDateTime) : null;
   }

   public void setCreatedDateTimeStamp(String timestamp) {
      // The string is parsed to a date-time, and its milliseconds become a java.sql.Timestamp;
      // null clears the value.
      this.createdDateTime = timestamp != null ? new java.sql.Timestamp(
            com.ralnoro.commons.rest.util.Timestamp.parseTimestampAsDateTime(
                  timestamp).getMillis()) : null;
   }

	@JsonIgnore
	public Timestamp getCompletedDateTime() {
      RunTaskRep runRep ;
	   // Uses the same task choice as getExecutionStatus: codeGenData for gen-code-only runs,
	   // runExecution otherwise.
	   if (this.isGenCodeOnly())
	      runRep = getCodeGenDataTask();
	   else
	      runRep = getRunExecutionTask();
	   if (runRep != null) {
		  return runRep.getCompletedDateTime();	   
	   }
	   return null ;
	}
	
   /**
    * This string form is the only completion time in JSON, because getCompletedDateTime is hidden.
    */
   @JsonProperty("completedDateTimeStamp")
   public String getCompletedDateTimeStamp() {
      Timestamp ts = this.getCompletedDateTime();
      return ts != null ? com.ralnoro.commons.rest.util.Timestamp.timestamp(ts)
            : null;
   }

	public Collection<RunInstanceResultRep> getResults() {
		return results;
	}

	public void setResults(Collection<RunInstanceResultRep> results) {
		this.results = results;
	}
	
	public Timestamp getResultsDateTime() {
		return resultsDateTime;
	}

	public void setResultsDateTime(Timestamp resultsDateTime) {
		this.resultsDateTime = resultsDateTime;
	}

	public boolean isDebugOn() {
		return isDebugOn;
	}

	public void setDebugOn(boolean isDebugOn) {
		this.isDebugOn = isDebugOn;
	}

	public boolean isRegisterScenarios() {
		return registerScenarios;
	}

	public void setRegisterScenarios(boolean registerScenarios) {
		this.registerScenarios = registerScenarios;
	}
	
	public boolean isReSubmit() {
	   return this.reSubmit;
	}
	
	public void setReSubmit( boolean value) {
      this.reSubmit = value;
   }

	public String getSwcName() {
		return swcName;
	}

	public void setSwcName(String swcName) {
		this.swcName = swcName;
	}

   public String getSwcOutProperty() {
      return swcOutProperty;
   }

   public void setSwcOutProperty(String swcOutProperty) {
      this.swcOutProperty = swcOutProperty;
   }

	public String getRunLocation() {
		return runLocation;
	}

	public void setRunLocation(String runLocation) {
		this.runLocation = runLocation;
	}

	public boolean isRemoveCubeEnabled() {
		return removeCubeEnabled;
	}

	public void setRemoveCubeEnabled(boolean removeCubeEnabled) {
		this.removeCubeEnabled = removeCubeEnabled;
	}
	
	public List<MipProgramRep> getPostprocessMethods() {
		return postprocessMethodPrograms;
	}

	public void setPostprocessMethods(List<MipProgramRep> postprocessMethodPrograms) {
		this.postprocessMethodPrograms = postprocessMethodPrograms;
	}
	
	public void addPostprocessMethodProgram( MipProgramRep ppmRep) {
		// Creates the list on first use, so adding works even after setPostprocessMethods(null).
		if (this.postprocessMethodPrograms == null) {
			this.postprocessMethodPrograms = new ArrayList<>();
		}
		
		this.postprocessMethodPrograms.add(ppmRep);
	}
	
	@JsonIgnore
	public List<String> getPostprocessMethodIds() {
		
		List<String> postProcessMethodProgramIds = new ArrayList<>();
		
		if (this.postprocessMethodPrograms == null)  return postProcessMethodProgramIds;
		
		for( MipProgramRep postProcessMethodProgram: postprocessMethodPrograms ) {
			// Despite the method name, this collects program names, not numeric ids. Duplicates
			// are dropped and the order of first occurrence is kept, so programs named A, B, A
			// give [A, B]. A null list gives an empty result.
			String postProcessMethodId = postProcessMethodProgram.getName();
			if ( ! postProcessMethodProgramIds.contains(postProcessMethodId) ) {
				postProcessMethodProgramIds.add(postProcessMethodId);
			}
		}
		
		return postProcessMethodProgramIds;
	}

	@JsonIgnore
	public List<Integer> getPostprocessIds() {
		
		List<Integer> postProcessIds = new ArrayList<>();
		
		if (this.postprocessMethodPrograms == null)  return postProcessIds;
		
		for( MipProgramRep postProcessMethod: postprocessMethodPrograms ) {
			// Duplicate numeric ids are dropped through boxed equals in contains, keeping
			// first-occurrence order, so ids 3, 5, 3 give [3, 5]. A null list gives an empty
			// result.
			int postProcessId = postProcessMethod.getId();
			if ( ! postProcessIds.contains(postProcessId) ) {
				postProcessIds.add(postProcessId);
			}
		}
		
		return postProcessIds;
	}

	/**
	 * Hidden from JSON; the registeredScenarios property is produced by
	 * getRegisteredScenariosContainer instead.
	 */
	@JsonIgnore
	public List<RunInstanceScenarioRep> getRegisteredScenarios() {
		return registeredScenarios;
	}
	
   @JsonProperty("registeredScenarios")
   public RunInstanceScenarioRep.RunInstanceScenarioRepContainer getRegisteredScenariosContainer() {
      if (CollectionUtils.isNotEmpty(this.registeredScenarios)) {
         // The version is taken from the first scenario only, so JSON carries one version for the
         // whole list. For scenarios X and Y, the container holds the first scenario's version and
         // the names [X, Y]. A null or empty list gives null.
         String version = this.registeredScenarios.get(0).getScenarioVersion();
         List<String> scenarioNames = new ArrayList<>(this.registeredScenarios.size());
         for (RunInstanceScenarioRep scenarioRep : this.registeredScenarios) {
            scenarioNames.add(scenarioRep.getScenarioName());
         }
         return new RunInstanceScenarioRep.RunInstanceScenarioRepContainer(version, scenarioNames);
      } else {
         return null;
      }
   }

	public void addScenarioRep(RunInstanceScenarioRep risRep) {
		// Created lazily, so the list stays null until the first scenario is added.
		if (this.registeredScenarios == null) {
			this.registeredScenarios = new ArrayList<RunInstanceScenarioRep>();
		}
		this.registeredScenarios.add(risRep);
	}

	public DebugOptionsRep getDebugOptions() {
		return debugOptions;
	}

	public void setDebugOptions(DebugOptionsRep debugOptions) {
		this.debugOptions = debugOptions;
	}

	public Map<String,String> getAdvancedOptions() {
      return advancedOptions;
   }

   public void setAdvancedOptions(Map<String,String> runOptions) {
      this.advancedOptions = runOptions;
   }

   public CurrencyRep getOutputCurrency() {
		return outputCurrency;
	}

	public void setOutputCurrency(CurrencyRep outputCurrency) {
		this.outputCurrency = outputCurrency;
	}
	
	@JsonIgnore
	public String getOutputCurrencyCode() {
		// Null when no output currency is set.
		return outputCurrency != null ? outputCurrency.getCode() : null;
	}

	public MipProgramRep getPreExecutionProgram() {
		return preExecutionProgram;
	}

	public void setPreExecutionProgram(MipProgramRep preExecutionProgram) {
		this.preExecutionProgram = preExecutionProgram;
	}

	public MipProgramRep getPostExecutionProgram() {
		return postExecutionProgram;
	}

	public void setPostExecutionProgram(MipProgramRep postExecutionProgram) {
		this.postExecutionProgram = postExecutionProgram;
	}
	
	@JsonIgnore
	public Integer getPreExecutionProgramId() {
		return this.preExecutionProgram != null ? Integer.valueOf(preExecutionProgram.getId()) : null;
	}
	
	@JsonIgnore
	public Integer getPostExecutionProgramId() {
		return this.postExecutionProgram != null ? Integer.valueOf(postExecutionProgram.getId()) : null;
	}

	public RunInstanceValidationStatusRep getValidationStatus() {
		return validationStatus;
	}

	public void setValidationStatus(RunInstanceValidationStatusRep validationStatus) {
		this.validationStatus = validationStatus;
	}

	public RunTaskList<RunTaskRep> getRunTasks() {
		// Returns the ordered form produced by RunTaskList rather than the field itself.
		return this.runTasks.asOrderedList();
	}

	public void addRunExecution( RunTaskRep runExecRep) {
	   // Only the first task added becomes currentTask; later additions never replace it.
	   if (this.currentTask == null) {
	      this.currentTask = runExecRep;
	   }
		this.runTasks.add(runExecRep);
	}
	
	private RunTaskRep getRunExecutionTask() {
      // Looks up the task by type; the callers treat a null result as no such task.
      return this.runTasks.getRunTask(RunTaskType.runExecution);
   }
	
	private RunTaskRep getCodeGenDataTask() {
      return this.runTasks.getRunTask(RunTaskType.codeGenData);
	}

	public ModelingSystemRep getModelingSystem() {
		return modelingSystem;
	}

	public void setModelingSystem(ModelingSystemRep modelingSystem) {
		this.modelingSystem = modelingSystem;
	}
	
	@JsonIgnore
	public Integer getModelingSystemId() {
		return this.modelingSystem != null ? Integer.valueOf(modelingSystem.getId()) : null;
	}

	@JsonIgnore
	private transient List<Link> _links = new ArrayList<Link>();

	public void setLinks(List<Link> links) {
		_links = links;
	}

	@JsonIgnore
	public void setLinks(Links links) {
		// A null Links argument stores null, not an empty list.
		_links = links == null ? null : links.getLinks();
	}

	@JsonProperty
	public List<Link> getLinks() {
		return _links;
	}

	@Override
	public String toString() {
		// Lists only the identifying fields: id, name, work group, type and the two cube
		// descriptors.
		return "RunInstanceRep [id=" + id + ", name=" + name + ", workGroupName=" + workGroupName + ", type=" + type
				+ ", cubeDescriptor=" + cubeDescriptor + ", sourceCubeDescriptor=" + sourceCubeDescriptor + "]";
	}
}
