package com.ralnoro.risk.modimp.services.runinstance.reps;

import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * The type parameter D is never used; elements are always RunTaskRep.
 */
public class RunTaskList<D> extends ArrayList<RunTaskRep> {
  private static final long serialVersionUID = 202672150835363595L;
  /**
   * Public and not final, so reassigning it changes the order every instance walks.
   */
  public static List<RunTaskType>  TASK_ORDER =  RunTaskType.typesInOrder(RunExecutionType.instanceRun); 

  /** The order of the tasks of this list's run; null for TASK_ORDER. */
  private final List<RunTaskType> taskOrder;

  public RunTaskList() {
    this.taskOrder = null;
  }

  /** The tasks of a run of the execution type, in that type's order. */
  public RunTaskList(RunExecutionType executionType) {
    this.taskOrder = RunTaskType.typesInOrder(executionType);
  }

  private List<RunTaskType> taskOrder() {
    return taskOrder != null ? taskOrder : TASK_ORDER;
  }

  @JsonIgnore
  public ExecutionStatus getCurrentExecutionStatus() {  
    if ( this.isEmpty() == true )
      return null;

    RunTaskRep current = getCurrentTask();
    if ( current!= null ) {
      return current.getStatus(); 
    }
      
    return null;
  }

  /**
   * gets the current execution status for a task
   * @param taskType RunTaskType
   * @return current task ExecutionStatus or null
   */
  @JsonIgnore
  public ExecutionStatus getCurrentExecutionStatusForTask(RunTaskType taskType) {
    if (this.isEmpty() == true)
      return null;

    RunTaskRep task = getRunTask(taskType);
    if (task != null) {
      return task.getStatus();
    }

    return null;
  }

  @JsonIgnore
	  public String getCurrentExecutionStatusName() {
	    if (this.isEmpty() == true)
	      return null;

	    RunTaskRep current = getCurrentTask();
	    if (current != null) {
	      return current.getStatusName();
	    }

	    return null;
	  }
    
    @JsonIgnore
    public void setCurrentExecutionStatusName(String statusName) {
      if ( this.isEmpty() == false ) { 
        RunTaskRep current = getCurrentTask();
        if ( current!= null ) {
          current.setStatusName(statusName);
        }
      }  
    }

    /**
     * returns RunTaskRep for current task. If that task is completed then the next task will be returned if not null
     */
    private RunTaskRep getCurrentTask() {
	    RunTaskRep current = null; 
	    RunTaskRep last = null;
	    for (RunTaskType key : taskOrder()) {
	      current = getRunTask(key);
	      if ( current != null ) { 
	        last = current;
	        if (current.isFinished() == false ) {
	          return current;
	        }
	      }
        else {
          return last; 
        } 
      }
      return last;
    } 

  @SuppressWarnings("unchecked")
  public RunTaskList<RunTaskRep> asOrderedList() {
    Collections.sort(this, new Comparator<RunTaskRep>() {
      public int compare(RunTaskRep runTaskRep1, RunTaskRep runTaskRep2) {
        return Integer.valueOf(runTaskRep1.getSequence()).compareTo(Integer.valueOf(runTaskRep2.getSequence()));
      }
    });

    // The cast is unchecked but holds because D is unused and the list holds only RunTaskRep.
    return (RunTaskList<RunTaskRep>) this;
  }

  /**
   * get the run task for a given type
   * @param taskType RunTaskType
   */
  public RunTaskRep getRunTask(RunTaskType taskType) {
    Iterator<RunTaskRep> itr = this.iterator();
    while (itr.hasNext()) {
      RunTaskRep rep = itr.next();
      if (rep.getType() == taskType) {
        return rep;
      }
    }
    return null;
  }
  
  /**
   * True as soon as any task ended with errors; otherwise true only if the last present type is
   * finished. An empty list counts as terminated.
   */
  @JsonIgnore
  public boolean isTerminated()
  { 
    RunTaskRep current = null;
    RunTaskRep last = null;
    
    for (RunTaskType key : taskOrder()) {
      current = getRunTask(key);
      if (current != null) {
        last= current; 
        if (current.isCompletedWithErrors() == true) {
          return true;
        } 
      }
    }
    return  last!=null ? last.isFinished() : true;
  }
   

  /** The task of the sequence number, or null. */
  public RunTaskRep getRunTaskSequence(int sequence) {
    for (RunTaskRep rep : this) {
      if (rep.getSequence() == sequence) {
        return rep;
      }
    }
    return null;
  }

  /** Sets the state of the task of the type, when the list holds one. */
  @JsonIgnore
  public void setCurrentExecutionStatusForTask(RunTaskType taskType, ExecutionStatus state) {
    RunTaskRep task = getRunTask(taskType);
    if (task != null) {
      task.setState(state);
    }
  }

  /** The name of the current task's state, under the name the newer services call it by. */
  @JsonIgnore
  public void setCurrentExecutionStateName(String stateName) {
    setCurrentExecutionStatusName(stateName);
  }
}
