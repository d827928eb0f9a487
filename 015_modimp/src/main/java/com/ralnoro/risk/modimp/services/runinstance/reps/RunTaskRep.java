/*
 * Describes one task of a run: its place in the sequence, its type, status, progress, error and
 * submit and completion times. Status is kept both as an enum and as a separately set name; the
 * State methods read and write those same two fields. isFinished, isCompleted and
 * isCompletedWithErrors are computed from the enum. Times are held as Timestamp, but JSON carries
 * them as strings through the DateTimeStamp getters and setters, because the raw Timestamp getters
 * are ignored.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.risk.modimp.domain.RunInstErrorType;

import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Fixes the order of the properties in written JSON; properties not listed follow them.
 */
@JsonPropertyOrder({"sequence","type","stepName","status","statusName","progressName","submittedDateTimeStamp","completedDateTimeStamp", "criticalTask"})
public class RunTaskRep {

  private int sequence;
  private RunTaskType type;
  private String stepName;
  private String jobID;
  private ExecutionStatus status;
  // Kept apart from status: setStatus does not update it, so the two can disagree unless callers
  // set both.
  private String statusName;
  private String progressKey;
  private String progressName; 
  private RunInstErrorType errorType;
  private Timestamp submittedDateTime;
  private Timestamp completedDateTime; 
  // Taken from the type when setType is called, so calling setType after setCriticalTask
  // overwrites a value set by hand.
  private boolean criticalTask;
  private boolean updateNeeded;
  private int attributionAnalysisKey;
  private String errorTypeName;
 

  public RunTaskRep() {
  }

  
  public int getSequence() { 
    return this.sequence;
  }

  public void setSequence(int sequence) { 
    this.sequence = sequence;
  } 

  public RunTaskType getType() {
    return this.type;
  }

  public void setType(RunTaskType type) {
    this.type = type;
    // A null type leaves the earlier critical flag unchanged.
    if ( type!=null) { 
      this.criticalTask = type.isCriticalTask();
    }
  }

  @JsonIgnore
  public String getJobID() {
    return jobID;
  }

  public void setJobID(String jobID) {
    this.jobID = jobID; 
  }

  public ExecutionStatus getStatus() {
    return status;
  }

  public String getStatusName() {
    return statusName;
  }

  public void setStatusName(String statusName) {
    this.statusName = statusName;
  }

  public void setStatus(ExecutionStatus status) {
    this.status = status;
  }

  /** The status under the name the newer services call it by; the same value as getStatus. */
  @JsonIgnore
  public ExecutionStatus getState() {
    return status;
  }

  @JsonIgnore
  public void setState(ExecutionStatus state) {
    this.status = state;
  }

  @JsonIgnore
  public void setStateName(String stateName) {
    this.statusName = stateName;
  }

  @JsonIgnore
  public String getStateName() {
    return statusName;
  }

  /** Whether the task waits to run: neither running nor finished. */
  @JsonIgnore
  public boolean isNotRunningAndNotFinished() {
    // Also true when status is null: null is not running and not finished.
    return status != ExecutionStatus.running && !isFinished();
  }

  /** The attribution analysis the task belongs to, when it is a task of one. */
  public int getAttributionAnalysisKey() {
    return attributionAnalysisKey;
  }

  public void setAttributionAnalysisKey(int attributionAnalysisKey) {
    this.attributionAnalysisKey = attributionAnalysisKey;
  }

  /** Marks the task as changed since it was read, so that it is written back. */
  public void setUpdateNeeded() {
    this.updateNeeded = true;
  }

  @JsonIgnore
  public boolean isUpdateNeeded() {
    return updateNeeded;
  }

  public String getStepName() {
    return stepName;
  }

  public void setStepName(String stepName) {
    this.stepName = stepName;
  }


  public boolean isCriticalTask() {
    return criticalTask;
  }


  public void setCriticalTask(boolean criticalTask) {
    this.criticalTask = criticalTask;
  }

  @JsonIgnore
  public String getProgressKey() { 
    return progressKey;
  } 

  public void setProgressKey(String progressKey) { 
    this.progressKey = progressKey;
  } 

  public String getProgressName() { 
    return progressName;
  } 

  public void setProgressName(String progressName) { 
    this.progressName = progressName;
  } 

  public RunInstErrorType getErrorType() { 
    return errorType;
  } 
  
  @JsonIgnore
  public void setErrorTypeName(String errorTypeName) {
    this.errorTypeName = errorTypeName;
  }

  public String getErrorTypeName() { 
    // A name set explicitly takes precedence over the enum; with no name set and errorType X, the
    // result is "X".
    if ( errorTypeName != null ) {
      return errorTypeName;
    }
    if ( errorType!= null ) { 
      return errorType.name();
    }
    return null;
  }  


  public void setErrorType(RunInstErrorType errorType) {
    this.errorType = errorType;
  } 

  @JsonIgnore
  public Timestamp getSubmittedDateTime() {
    return submittedDateTime;
  } 


  public String getSubmittedDateTimeStamp()
  {
   // Formatting is left to the shared REST timestamp utility; a missing time stays null instead of
   // being formatted.
   return  this.submittedDateTime != null ? com.ralnoro.commons.rest.util.Timestamp.timestamp(this.submittedDateTime) : null;
  }
  
  public void setSubmittedDateTime(Timestamp submittedDateTime) {
    this.submittedDateTime = submittedDateTime;
  } 
  
  public void setSubmittedDateTimeStamp(String timestamp)
  {
    // Parses the string into a date-time and keeps its milliseconds as a java.sql.Timestamp; null
    // clears the time.
    this.submittedDateTime =  timestamp!= null ? new Timestamp(com.ralnoro.commons.rest.util.Timestamp.parseTimestampAsDateTime(timestamp).getMillis()) : null ;
  }
  
  @JsonIgnore
  public Timestamp getCompletedDateTime() { 
    return completedDateTime;
  } 

  public String getCompletedDateTimeStamp()
  {
   return  this.completedDateTime != null ? com.ralnoro.commons.rest.util.Timestamp.timestamp(this.completedDateTime) : null;
  }
  
  public void setCompletedDateTime(Timestamp completedDateTime) {
    this.completedDateTime = completedDateTime;
  } 
  
  public void setCompletedDateTimeStamp(String timestamp)
  {
    this.completedDateTime =  timestamp!= null ? new Timestamp(com.ralnoro.commons.rest.util.Timestamp.parseTimestampAsDateTime(timestamp).getMillis()) : null ;
  }
  
  @JsonIgnore
  public boolean isFinished()
  {
    // A task with a null status counts as not finished.
    return status == ExecutionStatus.completed  || status == ExecutionStatus.completedWithErrors; 
  }
  
  @JsonIgnore
  public boolean isCompleted(){
     return status == ExecutionStatus.completed ;  
  }
  
  @JsonIgnore
  public boolean isCompletedWithErrors(){
     return status == ExecutionStatus.completedWithErrors;  
  }
  
}
