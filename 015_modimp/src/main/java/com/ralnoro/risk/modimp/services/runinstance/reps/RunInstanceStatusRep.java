/*
 * Carries a run instance's status to and from JSON: run-level settings sit in plain fields, while
 * status, error, completion time and job id come from the current task. Progress values come from
 * the task typed runExecution instead. The first task passed to addRunTask becomes the current
 * task and stays so until setCurrentTask replaces it, so task-level setters do nothing before a
 * task is added. Most getters carry @JsonIgnore, so JSON output holds only a few properties, and
 * unknown properties on input are skipped. REST links are kept apart from the status data and are
 * written out through getLinks.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceType;
import com.ralnoro.risk.modimp.rest.reps.SecurityObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RunInstanceStatusRep implements SecurityObject {

  public static final String RUN_INSTANCE_STATUS_MEDIA_TYPE = "application/vnd.sas.modimp.rest.run.instance.status";

  private int id;
  private RunInstanceType type;

  private String workGroupName;
  private String errorMessage;
  private String createdBy;
  private boolean genCodeOnly;
  private String name;

  private String cubeDescriptor;
  private String sourceCubeDescriptor;
  private boolean errorCodeChanged = false;
  private String postExecutionProgramName;
  private boolean registerScenarios = true;
  private boolean removeCubeEnabled;

  /**
   * Starts empty rather than null, so the lookups that delegate to it can run before any task is
   * added and just return null.
   */
  private RunTaskList<RunTaskRep> runTasks = new RunTaskList<RunTaskRep>();
  /**
   * Assigned by addRunTask for the first task only, or by setCurrentTask; it need not be the
   * runExecution task that the progress accessors use.
   */
  private RunTaskRep currentTask; 


  public RunInstanceStatusRep() {
  }

  public int getId() {
    return id;
  }

  /** The key under the name the newer services call it by; the same value as getId. */
  @Override
  @JsonIgnore
  public int getSk() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getWorkGroupName() {
    return workGroupName;
  }

  public void setWorkGroupName(String workGroupName) {
    this.workGroupName = workGroupName;
  }

  @JsonIgnore
  public String getSystemJobID() { 
    // Reads the current task, not the runExecution task, so the job id follows whichever task
    // setCurrentTask last chose.
    RunTaskRep runRep = getCurrentExecutionTask();
    if ( runRep != null )
      return runRep.getJobID(); 
    else
      return null;
  }

  @JsonIgnore
  @Override
  public String getCreatedBy() {
    return createdBy;
  }

  @JsonIgnore
  public boolean isGenCodeOnly() {
    return genCodeOnly;
  }

  public void setGenCodeOnly(boolean genCodeOnly) {
    this.genCodeOnly = genCodeOnly;
  }

  @JsonIgnore
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public RunInstanceType  getType()
  {
    return this.type;  
  }

  public void setType(RunInstanceType type)
  {
    this.type = type;  
  }

  @JsonIgnore
  public String getTypeCode() {
    // Requires a type to be set; with type null, calling name() throws NullPointerException.
    return this.type.name();
  }

  @JsonIgnore
  public boolean isCreatePortfolioType()
  {
    return (this.type !=null && this.type == RunInstanceType.createPortfolioCube);
  }

  @JsonIgnore
  public boolean isRunScenarioType()
  {
    return (this.type !=null && this.type == RunInstanceType.runScenarios);
  }

  @JsonIgnore 
  public boolean isRunSimulationType()
  {
    return (this.type !=null && this.type == RunInstanceType.runEconSimulation);
  }

  public boolean isRegisterScenarios() {
    return registerScenarios;
  }

  public void setRegisterScenarios(boolean registerScenarios) {
    this.registerScenarios = registerScenarios;
  }

  @JsonIgnore
  public boolean isRemoveCubeEnabled() {
    return removeCubeEnabled;
  }

  public void setRemoveCubeEnabled(boolean removeCubeEnabled) {
    this.removeCubeEnabled = removeCubeEnabled;
  }

  

  public void setCreatedBy(String createdBy) {
    this.createdBy = createdBy;
  }

  @JsonIgnore
  public ExecutionStatus getCurrentTaskStatus() {
    if ( currentTask!= null) {
      return currentTask.getStatus(); 
    }
    return null;
  }

  @JsonIgnore
  public String getCurrentTaskStatusName() {
    // Null both when there is no current task and when that task has no status yet.
    if ( currentTask!= null && currentTask.getStatus() != null ) {
      return currentTask.getStatus().name(); 
    }
    return null;
  }

  @JsonIgnore
  public RunTaskRep getCurrentTask() {
    return currentTask;
  }

  public void setCurrentTask( RunTaskRep currentTask) {
    this.currentTask = currentTask;
  }

  /**
   * Does the same thing as setExecutionStatus and, like it, silently drops the value when no task
   * has been added.
   */
  public void setCurrentTaskStatus(ExecutionStatus monitorExecutionStatus) {
    if ( currentTask!= null) {
      currentTask.setStatus( monitorExecutionStatus ); 
    } 
  }


  @JsonIgnore
  public ExecutionStatus getRunExecutionStatus() { 
    // Finds the runExecution task by type, whatever the current task is; gives null when the list
    // is empty or holds no such task.
    return runTasks.getCurrentExecutionStatusForTask( RunTaskType.runExecution );
  }

  @JsonIgnore 
  public RunTaskRep getRunTask( RunTaskType taskType) {
    return runTasks.getRunTask(taskType );
  }

  @JsonIgnore
  public String getExecutionStatusCode() {
    // Returns the task's separately stored status name, which is not derived from its status enum
    // and can differ from it.
    RunTaskRep runRep = getRunExecutionTask();
    if ( runRep != null)   
      return runRep.getStatusName();

    return null;
  }

  public void setExecutionStatus(ExecutionStatus executionStatus) { 
    if ( currentTask!= null) {
      currentTask.setStatus( executionStatus ); 
    } 
  }

  public String getExecutionProgress() { 
    return getExecutionProgressName();
  }

  @JsonIgnore
  public String getExecutionProgressKey() { 
    RunTaskRep runRep = getRunExecutionTask();
    if ( runRep != null)   
      return runRep.getProgressKey();

    return null;
  }

  /**
   * A no-op until a runExecution task is in the list, so tasks must be added before progress is
   * recorded.
   */
  public void setExecutionProgressKey(String executionProgressKey) { 
    RunTaskRep runRep = getRunExecutionTask();
    if ( runRep != null)   
      runRep.setProgressKey(executionProgressKey);
  }

  private String getExecutionProgressName() {

    RunTaskRep runRep = getRunExecutionTask();
    if ( runRep != null)   
      return runRep.getProgressName();

    return null;
  }

  public void setExecutionProgressName(String executionProgress) { 
    RunTaskRep runRep = getRunExecutionTask();
    if ( runRep != null)   
      runRep.setProgressName(executionProgress); 
  }
  
  /**
   * The error type is stored on the current task rather than on the run, so it is lost when
   * currentTask is null.
   */
  @JsonIgnore
  public RunInstErrorType getErrorType() {
    if (currentTask != null) {
      return currentTask.getErrorType();
    }
    return null;
  }

  public void setErrorType(RunInstErrorType errorType) {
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
  
  @JsonIgnore
  public Timestamp getMonitorCompletedDateTime() {
    if (currentTask != null) {
      return currentTask.getCompletedDateTime();
    }
    return null;
  }

  public void setMonitorCompletedDateTime(Timestamp monitorCompletedDateTime) {
    if (currentTask != null) {
      currentTask.setCompletedDateTime(monitorCompletedDateTime);
    }
  }

  @JsonIgnore
  public String getCubeDescriptor() {
    return cubeDescriptor;
  }

  public void setCubeDescriptor(String cubeDescriptor) {
    this.cubeDescriptor = cubeDescriptor;
  }

  @JsonIgnore
  public String getSourceCubeDescriptor() {
    return sourceCubeDescriptor;
  }

  public void setSourceCubeDescriptor(String sourceCubeDescriptor) {
    this.sourceCubeDescriptor = sourceCubeDescriptor;
  }

  @JsonIgnore
  public String getPostExecutionProgramName() {
    return postExecutionProgramName;
  }

  public void setPostExecutionProgramName(String postExecutionProgramName) {
    this.postExecutionProgramName = postExecutionProgramName;
  }
  @JsonIgnore
  public boolean isErrorCodeChanged() {
    return errorCodeChanged;
  }

  public void setErrorCodeChanged(boolean errorCodeChanged) {
    this.errorCodeChanged = errorCodeChanged;
  }

  /**
   * Returns the same value as getMonitorCompletedDateTime, the current task's completion time.
   */
  @JsonIgnore
  public Timestamp getCompletedDateTime() {
    if (this.currentTask != null) {
      return this.currentTask.getCompletedDateTime();
    }
    return null;
  }

  public RunTaskList<RunTaskRep> getRunTasks() {
    // Sorts the shared list in place by sequence and returns that same list, so every call
    // reorders runTasks. For example, tasks added with sequences 3, 1, 2 end up stored as 1, 2, 3;
    // equal sequences keep their prior order.
    return runTasks.asOrderedList();
  }

  /**
   * Only the first task added becomes current; later additions leave currentTask as it is.
   */
  public void addRunTask( RunTaskRep runExecRep) { 
    if ( currentTask == null )
      currentTask = runExecRep;
    runTasks.add(runExecRep);
  }

  @JsonIgnore
  public RunTaskRep getCurrentExecutionTask() {
    return currentTask;
  }

  @JsonIgnore
  public RunTaskType getCurrentExecutionTaskType() {
    if  ( currentTask!=null ) { 
      return currentTask.getType();
    }
    return null;
  }

  @JsonIgnore 
  public RunTaskRep getRunExecutionTask() { 
     // When the list holds several runExecution tasks, the first in the list's present order wins,
     // and that order changes after getRunTasks sorts it.
     return runTasks.getRunTask( RunTaskType.runExecution);
  }

  @JsonIgnore
  private transient List<Link> _links = new ArrayList<Link>();

  public void setLinks(final List<Link> links) {
    _links = links;
  }

  @JsonIgnore
  public void setLinks(final Links links) {
    // A null Links object leaves the links null rather than empty.
    _links = links == null ? null : links.getLinks();
  }

  /**
   * Rest API links
   */
  @JsonProperty
  public List<Link> getLinks() {
    return _links;
  }

  @Override
  public String toString() {
    // Leaves out tasks, links and status, so it shows only the identity and cube settings.
    return "RunInstanceStatusRep [id=" + id + ", name=" + name + ", workGroupName=" + workGroupName + ", type=" + type + ", cubeDescriptor=" + cubeDescriptor + ", sourceCubeDescriptor=" + sourceCubeDescriptor + "]";
  }

}
