/*
 * Holds the state of one run instance as a REST representation that Jackson serializes: an integer
 * key, run type, work group, several flags and an ordered list of run tasks. Most task-related
 * accessors delegate to one of two tasks. One is currentTask, which is the first task added unless
 * setCurrentTask replaces it. The other is the runExecution task, looked up by type in runTasks.
 * When the chosen task is absent, getters return null and setters do nothing. The methods at the
 * end walk the ordered task list to find the completed prefix and the first open task, then set
 * state, completion time and the update flag on the open tasks.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;


import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.modimp.rest.reps.SecurityObject;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;
import java.util.List;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@ApiModel(description="A run instance state")
@JsonIgnoreProperties(ignoreUnknown = true)
public class RunInstanceStateRep implements SecurityObject {
	
	/**
	 * Default for the version field; the version property's documentation builds its list of
	 * supported values from this constant, so it currently lists only 1.
	 */
	public static final int API_VERSION = 1;
	
	public static final String MEDIA_TYPE      = "application/vnd.sas.modimp.run.state";
	public static final String MEDIA_TYPE_JSON = "application/vnd.sas.modimp.run.state+json";

	@ApiModelProperty(value="Media type version. Supported values in the set {" + API_VERSION + "}.", readOnly=true)
	private Integer version = API_VERSION;

	/**
	 * Numeric key of the run, kept out of JSON and exposed instead as the string id; 0 means no
	 * key has been assigned yet.
	 */
	@JsonIgnore
	private int sk;
	
	@ApiModelProperty(value="Run type", required=true)
	private RunInstanceType type;
	
	@ApiModelProperty(value="Work group name", required=true)
	private String workGroupName;
	
	@ApiModelProperty(value="Error message")
	private String errorMessage;
	
	@ApiModelProperty(value="If true scenarios were registered", readOnly=true)
    private boolean registerScenarios = true;
	
	@ApiModelProperty(value="Currently running task", readOnly=true)
	private RunTaskRep currentTask;
	
	/**
	 * Starts as an empty list so the delegating methods below can be called before any task is
	 * added; setRunTasks replaces the whole list.
	 */
	@ApiModelProperty(value="Task list", readOnly=true)
	private RunTaskList<RunTaskRep> runTasks = new RunTaskList<>();
	
    @JsonIgnore
    private String createdBy;
    
    @JsonIgnore
	private boolean genCodeOnly;
	
	@JsonIgnore
	private String name;
	
	@JsonIgnore
	private String cubeDescriptor;

	private boolean cubeSizesCalculated = false;

	private boolean backtestingMetricFilesCreated = false;

	@JsonIgnore
	private boolean errorCodeChanged = false;
	
    @JsonIgnore
    private boolean removeCubeEnabled;
    
    @ApiModelProperty(value="Links", readOnly=true)
    private List<Link> links;
    
    @Override
    public int getSk() {
        return sk;
    }
	
	public void setSk(final int id) {
        this.sk = id;
    }

	@ApiModelProperty(value="ID of the run", readOnly=true)
	@Nullable
    public String getId() {
        // Example: sk 42 gives "42", while sk 0 gives null, so a run without a key shows no id.
        return sk != 0 ? String.valueOf(sk) : null;
    }

    public void setId(@Nullable String id) {
        // A null id resets the key to 0; a non-numeric string makes Integer.parseInt throw
        // NumberFormatException.
        this.sk = id != null ? Integer.parseInt(id) : 0;
    }
	
	@Override
	public Integer getVersion() {
	    return this.version;
	}
	
	public void setVersion(Integer version) {
	    this.version = version;
	}
    
	public String getWorkGroupName() {
		return workGroupName;
	}

	public void setWorkGroupName(String workGroupName) {
		this.workGroupName = workGroupName;
	}

	public boolean isGenCodeOnly() {
		return genCodeOnly;
	}
	
	public void setGenCodeOnly (boolean genCodeOnly) {
		this.genCodeOnly = genCodeOnly;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public RunInstanceType getType() {
		return type;
	}

	public void setType(RunInstanceType type) {
		this.type = type;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	@JsonIgnore
    public String getSystemJobID() {
    	// The job ID comes from currentTask, not from the runExecution task, and is null when
    	// there is no current task.
    	RunTaskRep runRep = getCurrentExecutionTask();
    	if (runRep != null) {
    		return runRep.getJobID();    		
    	}
    	return null;
    }
    
    @Override
    public String getCreatedBy() {
        return this.createdBy;
    }
	
    public boolean isRegisterScenarios() {
        return registerScenarios;
    }

    public void setRegisterScenarios(boolean registerScenarios) {
        this.registerScenarios = registerScenarios;
    }

    public boolean isRemoveCubeEnabled() {
        return removeCubeEnabled;
    }

    public void setRemoveCubeEnabled(boolean removeCubeEnabled) {
        this.removeCubeEnabled = removeCubeEnabled;
    }

	public void setCreatedBy(final String createdBy) {
	    this.createdBy = createdBy;
	}
	
	@JsonIgnore
	public ExecutionStatus getCurrentExecutionStatus() {
        // The status is worked out by the task list itself, so it need not match currentTask's
        // state.
        return runTasks.getCurrentExecutionStatus();
    }

	@JsonIgnore
    public RunTaskRep getCurrentTask() {
    	return currentTask;
    }

    public void setCurrentTask(RunTaskRep currentTask) {
    	this.currentTask = currentTask;
    }
	
    /**
     * Does nothing when there is no current task, and unlike the sequence-based setters below it
     * does not call setUpdateNeeded on the task.
     */
    public void setCurrentTaskStatus(ExecutionStatus monitorExecutionStatus) {
    	if (currentTask != null) {
    		currentTask.setState(monitorExecutionStatus);
    	}
    }
    
    @JsonIgnore
    public boolean isCreatePortfolioType() {
    	return (type != null && type == RunInstanceType.createPortfolioCube);
    }

    @JsonIgnore
    public boolean isRunScenarioType() {
        return (type != null && type == RunInstanceType.runScenarios);
    }
    
    @JsonIgnore
    public boolean isRunSimulationType() {
        return (type != null && type == RunInstanceType.runEconSimulation);
    }
    
	@JsonIgnore
	public ExecutionStatus getCurrentTaskStatus() {
		if (currentTask != null) {
			return currentTask.getState();
		}
		return null;
	}
	
	@JsonIgnore
	public String getCurrentTaskStatusName() {
		// Both checks are needed so that name() is never called on a null state.
		if (currentTask != null && currentTask.getState() != null) {
			return currentTask.getState().name();
		}
		return null;
	}
	
	@JsonIgnore
	public ExecutionStatus getRunExecutionStatus() {
		// Found by task type in the list, independently of whichever task is current.
		return runTasks.getCurrentExecutionStatusForTask(RunTaskType.runExecution);
	}
	
	@JsonIgnore
	public RunTaskRep getRunTask(RunTaskType taskType) {
		return runTasks.getRunTask(taskType);
	}
	
	@JsonIgnore
	public String getExecutionStatusCode() {
		// Reads the state name of the runExecution task, not of currentTask.
		RunTaskRep runRep = getRunExecutionTask();
    	if (runRep != null) {
    		return runRep.getStateName();
    	}
    	return null;
	}
	
    public void setExecutionStatus(ExecutionStatus executionStatus) {
    	if (currentTask != null) {
    		currentTask.setState(executionStatus);
    	}
    }

    @ApiModelProperty(value="Execution progress state")
    public String getExecutionProgress() {
        // This is the only execution-progress value in the JSON form: the runExecution task's
        // progress name, or null when that task does not exist.
        return getExecutionProgressName();
    }

    @JsonIgnore
    public String getExecutionProgressKey() {
    	RunTaskRep runRep = getRunExecutionTask();
    	if (runRep != null) {
    		return runRep.getProgressKey();
    	}
        return null;
    }

    public void setExecutionProgressKey(String executionProgressKey) {
    	// Silently ignored until a runExecution task is in the list, so the task must be added
    	// before the progress key is set.
    	RunTaskRep runRep = getRunExecutionTask();
    	if (runRep != null) {
    		runRep.setProgressKey(executionProgressKey);
    	}
   }

    private String getExecutionProgressName() {
    	RunTaskRep runRep = getRunExecutionTask();
    	if (runRep != null) {
    		return runRep.getProgressName();
    	}
        return null;
    }

    public void setExecutionProgressName(String executionProgress) {
    	RunTaskRep runRep = getRunExecutionTask();
    	if (runRep != null) {
    		runRep.setProgressName(executionProgress);
    	}
    }

    @JsonIgnore
    public RunInstErrorType getErrorType() {
        // The error type is stored on the current task, so without one getErrorType returns null
        // and setErrorType is a no-op.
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

    public String getCubeDescriptor() {
        return cubeDescriptor;
    }

    public void setCubeDescriptor(String cubeDescriptor) {
        this.cubeDescriptor = cubeDescriptor;
    }

    public boolean isErrorCodeChanged() {
        return errorCodeChanged;
    }

    public void setErrorCodeChanged(boolean errorCodeChanged) {
        this.errorCodeChanged = errorCodeChanged;
    }
    
    @JsonIgnore
    public Timestamp getCompletedDateTime() {
    	if (currentTask != null) {
    		return currentTask.getCompletedDateTime();
    	}
    	return null;
    }
    
    public RunTaskList<RunTaskRep> getRunTasks() {
		// Returns the tasks in the order that asOrderedList produces, rather than the field
		// itself; the completion-walking methods below rely on the same order.
		return runTasks.asOrderedList();
	}

    public void addRunTask(RunTaskRep runExecRep) {
    	// Only the first task added becomes current; later tasks are just appended, so currentTask
    	// changes afterwards only through setCurrentTask.
    	if (currentTask == null) {
    		currentTask = runExecRep;
    	}
    	runTasks.add(runExecRep);
    }
    
    @JsonIgnore
    public RunTaskRep getCurrentExecutionTask() {
    	return currentTask;
    }
    
    @JsonIgnore
    public RunTaskType getCurrentExecutionTaskType() {
    	if (currentTask != null) {
    		return currentTask.getType();
    	}
    	return null;
    }
    
	@JsonIgnore
    public RunTaskRep getRunExecutionTask() {
    	return runTasks.getRunTask(RunTaskType.runExecution);
    }
	
    public void setLinks(List<Link> links) {
        this.links = links;
    }
    
    public List<Link> getLinks() {
        return links;
    }
    
    @Override
    public String toString() {
		// Shows the key, name, work group, type and cube descriptor, but not the tasks.
		return "RunInstanceStateRep [id=" + sk + ", name=" + name + ", workGroupName=" + workGroupName + ", type=" + type
				+ ", cubeDescriptor=" + cubeDescriptor + "]";
	}
	

    // The members below are those of the newer services' execution state.

    /**
     *
     * @return task rep for the last completed task
     */
    @JsonIgnore
    public RunTaskRep getLastCompletedTask() {

        // Example: with tasks completed, completed-with-errors, running, completed, the result is
        // the second task, because the loop stops at the running task and ignores the completed
        // one after it. An empty list, or an open first task, gives null.
        RunTaskRep lastTask = null;
        for (RunTaskRep taskRep : runTasks.asOrderedList()) {
            if (taskRep.isCompleted() || taskRep.isCompletedWithErrors()) {
                lastTask = taskRep;
            } else {
                break;
            }
        }
        return lastTask;
    }

    /**
     * get the first noncompleted task
     *
     * @return the first noncompleted task
     */
    @JsonIgnore
    public RunTaskRep getFirstNoncompletedTask() {

        RunTaskRep lastCompletedTask = getLastCompletedTask();
        // With no completed prefix this returns the first task, or null when there are no tasks.
        if (lastCompletedTask == null) {
            for (RunTaskRep taskRep : runTasks.asOrderedList()) {
                return taskRep;
            }
            return null;
        }

        // get task after last completed task
        int sequence = lastCompletedTask.getSequence();
        // The size check treats sequences as running from 1 to size. Example: with 4 tasks and the
        // last completed at sequence 2, 4 >= 3 holds and sequence 3 is fetched. If the last
        // completed is at sequence 4, 4 >= 5 fails and null shows that every task is done.
        if (runTasks.size() >= sequence + 1) {
            return runTasks.getRunTaskSequence(sequence + 1);
        }

        return null;

    }

    /**
     * set the first non completed task status
     *
     * @param state
     */
    @JsonIgnore
    public void setFirstNonCompletedTaskStatus(ExecutionStatus state) {

        // When every task is complete the state goes to the last completed task instead; with no
        // tasks at all nothing changes.
        RunTaskRep firstNcTask = getFirstNoncompletedTask();
        if (firstNcTask != null) {
            firstNcTask.setState(state);
            firstNcTask.setUpdateNeeded();
        } else {
            // no open task left, set the state on the last completed task
            RunTaskRep lastCompletedRep = getLastCompletedTask();
            if (lastCompletedRep != null) {
                lastCompletedRep.setState(state);
                lastCompletedRep.setUpdateNeeded();
            }
        }
    }

    /**
     * set all non completed task status to state
     *
     * @param state
     */
    @JsonIgnore
    public void setAllNonCompletedTaskStatus(ExecutionStatus state) {

        RunTaskRep firstNcTask = getFirstNoncompletedTask();
        // only cancel if there we have an open task
        if (firstNcTask != null) {
            // set first open to cancel
            firstNcTask.setState(state);
            firstNcTask.setUpdateNeeded();
            // cancel all subsequent open tasks
            int sequence = firstNcTask.getSequence();
            // The loop runs from the first open task's sequence through size inclusive, so it sets
            // the first open task again and every later task whether completed or not. Example:
            // with five tasks and the first open at 3, it sets sequences 3, 4 and 5.
            for (int i = sequence; i <= runTasks.size(); i++) {
                RunTaskRep taskToCancel = runTasks.getRunTaskSequence(i);
                taskToCancel.setState(state);
                taskToCancel.setUpdateNeeded();
            }
        }
    }

    /**
     * set all non completed task status to state and set the completion time for all tasks
     *
     * @param state
     * @param completedDateTime
     */
    @JsonIgnore
    public void setAllNonCompletedTaskStatusCompletionTime(ExecutionStatus state, Timestamp completedDateTime) {

        RunTaskRep firstNcTask = getFirstNoncompletedTask();
        // only modify if we have an open task
        if (firstNcTask != null) {
            // set first open task
            firstNcTask.setState(state);
            firstNcTask.setCompletedDateTime(completedDateTime);
            firstNcTask.setUpdateNeeded();
            // set all subsequent open tasks
            int sequence = firstNcTask.getSequence();
            // Same range as in setAllNonCompletedTaskStatus: every task from the first open
            // sequence up to size gets both the state and the completion time.
            for (int i = sequence; i <= runTasks.size(); i++) {
                RunTaskRep taskToModify = runTasks.getRunTaskSequence(i);
                taskToModify.setState(state);
                taskToModify.setCompletedDateTime(completedDateTime);
                taskToModify.setUpdateNeeded();
            }
        }
    }

    /**
     * @param state the state to set
     */
    public void setRunExecutionStatus(ExecutionStatus state) {
        // Targets the runExecution task through the list, whereas setExecutionStatus changes
        // currentTask.
        runTasks.setCurrentExecutionStatusForTask(RunTaskType.runExecution, state);
    }

    public void setRunTasks(RunTaskList<RunTaskRep> runTasks) {
        this.runTasks = runTasks;
    }

    /** Whether the name of the run's cube has been recorded. */
    @JsonIgnore
    public boolean isCubeIdentified() {
        // A blank descriptor counts as unidentified: "  " trims to empty and gives false, as does
        // null.
        return cubeDescriptor != null && !cubeDescriptor.trim().isEmpty();
    }

    public boolean isCubeSizesCalculated() {
        return cubeSizesCalculated;
    }

    public void setCubeSizesCalculated(boolean cubeSizesCalculated) {
        this.cubeSizesCalculated = cubeSizesCalculated;
    }

    public boolean isBacktestingMetricFilesCreated() {
        return backtestingMetricFilesCreated;
    }

    public void setBacktestingMetricFilesCreated(boolean backtestingMetricFilesCreated) {
        this.backtestingMetricFilesCreated = backtestingMetricFilesCreated;
    }
}
