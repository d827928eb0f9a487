package com.ralnoro.risk.modimp.services.runinstance.reps;


import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.risk.modimp.rest.reps.SecurityObject;

import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;
import java.util.List;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Representation of a run execution task and task list.
 */
public abstract class ExecutionStateRep implements SecurityObject {
    /**
     * The key is kept out of JSON; clients see it only as the string id from getId, where 0 means
     * no id.
     */
    @JsonIgnore
    protected int sk;
    @ApiModelProperty(value = "Work group name", required = true)
    protected String workGroupName;
    @ApiModelProperty(value = "Currently running task", readOnly = true)
    protected RunTaskRep currentTask;
    @ApiModelProperty(value = "Task list", readOnly = true)
    protected RunTaskList<RunTaskRep> runTasks;
    @ApiModelProperty(value = "Error message")
    protected String errorMessage;
    @JsonIgnore
    protected boolean cubeSizesCalculated = false;
    @JsonIgnore
    protected boolean backtestingMetricFilesCreated = false;
    @JsonIgnore
    protected String createdBy;
    @JsonIgnore
    protected boolean genCodeOnly;
    @JsonIgnore
    protected String name;
    @JsonIgnore
    protected boolean errorCodeChanged = false;
    @JsonIgnore
    protected boolean removeCubeEnabled;
    @ApiModelProperty(value = "Links", readOnly = true)
    protected List<Link> links;

    /**
     * The task list is created empty for the given execution type; currentTask stays null until
     * the first addRunTask.
     */
    public ExecutionStateRep(RunExecutionType executionType) {
        this.runTasks = new RunTaskList<>(executionType);
    }

    /**
     * @return the sk
     */
    @Override
    public int getSk() {
        return sk;
    }

    public void setSk(int id) {
        this.sk = id;
    }

    @ApiModelProperty(value = "ID of the run", readOnly = true)
    @Nullable
    public String getId() {
        // A key of 0 stands for an unsaved run, so the id is null rather than "0".
        return sk != 0 ? String.valueOf(sk) : null;
    }

    public void setId(@Nullable String id) {
        // Inverse of getId: null maps back to 0, and a non-numeric string throws
        // NumberFormatException.
        this.sk = (id != null ? Integer.parseInt(id) : 0);
    }

    /**
     * @return the workGroupName
     */
    public String getWorkGroupName() {
        return workGroupName;
    }

    /**
     * @param workGroupName the workGroupName to set
     */
    public void setWorkGroupName(String workGroupName) {
        this.workGroupName = workGroupName;
    }

    /**
     * @return flag indicating if this is a code only execution
     */
    public boolean isGenCodeOnly() {
        return genCodeOnly;
    }

    /**
     * @param genCodeOnly flag to set to indicate this is a code only execution
     */
    public void setGenCodeOnly(boolean genCodeOnly) {
        this.genCodeOnly = genCodeOnly;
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
     * @return the createdBy
     */
    @Override
    public String getCreatedBy() {
        return createdBy;
    }

    /**
     * @return the removeCubeEnabled
     */
    public boolean isRemoveCubeEnabled() {
        return removeCubeEnabled;
    }

    /**
     * @param removeCubeEnabled the removeCubeEnabled to set
     */
    public void setRemoveCubeEnabled(boolean removeCubeEnabled) {
        this.removeCubeEnabled = removeCubeEnabled;
    }

    /**
     * @param createdBy the createdBy to set
     */
    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * @return the execution status from the task list
     */
    @JsonIgnore
    public ExecutionStatus getCurrentExecutionStatus() {
        // Delegates to the task list, so this can differ from the state of currentTask.
        return runTasks.getCurrentExecutionStatus();
    }

    /**
     * @return the current task from the task list
     */
    @JsonIgnore
    public RunTaskRep getCurrentTask() {
        return currentTask;
    }

    /**
     * @param currentTask set the current task from the task list
     */
    public void setCurrentTask(RunTaskRep currentTask) {
        this.currentTask = currentTask;
    }

    /**
     *
     * @param monitorExecutionStatus the status to set
     */
    public void setCurrentTaskStatus(ExecutionStatus monitorExecutionStatus) {
        // update current task status
        if (currentTask != null) {
            // With no current task the status is dropped silently.
            this.currentTask.setState(monitorExecutionStatus);
        }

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
        // Both checks are needed: a task may exist before its state is set, and name() on a null
        // state would throw.
        if (currentTask != null && currentTask.getState() != null) {
            return currentTask.getState().name();
        }
        return null;
    }

    /**
     * @return the execution status for the main run execution task
     */
    @JsonIgnore
    public ExecutionStatus getRunExecutionStatus() {
        // Reads the runExecution task's status, not the current task's.
        return runTasks.getCurrentExecutionStatusForTask(RunTaskType.runExecution);
    }

    /**
     * @param state the state to set
     */
    public void setRunExecutionStatus(ExecutionStatus state) {
        runTasks.setCurrentExecutionStatusForTask(RunTaskType.runExecution, state);
    }

    /**
     * @return RunTaskRep for the task
     */
    @JsonIgnore
    public RunTaskRep getRunTask(RunTaskType taskType) {
        return runTasks.getRunTask(taskType);
    }

    /**
     * @return the errorMessage
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @param errorMessage the errorMessage to set
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * @return flag to indicate if the error code changed
     */
    public boolean isErrorCodeChanged() {
        return errorCodeChanged;
    }

    /**
     * @param errorCodeChanged flag to indicate if the error code changed
     */
    public void setErrorCodeChanged(boolean errorCodeChanged) {
        this.errorCodeChanged = errorCodeChanged;
    }

    /**
     * @return execution task representation for the main execution task
     */
    @JsonIgnore
    public RunTaskRep getRunExecutionTask() {
        return runTasks.getRunTask(RunTaskType.runExecution);
    }

    /**
     * set the links for the run instance
     * 
     * @param links List of {@linkplain Link}
     */
    public void setLinks(List<Link> links) {
        this.links = links;
    }

    /**
     * Get the links for the run instance
     *
     * @return the links for the run instance
     */

    public List<Link> getLinks() {
        return this.links;
    }
    /**
     * @param executionStatus the execution status to set for current task
     */
    public void setExecutionStatus(ExecutionStatus executionStatus) {
        if (currentTask != null) {
            currentTask.setState(executionStatus);
        }
    }

    /**
     * This is the serialized progress value; it exposes the progress name, while the key stays
     * hidden.
     */
    @ApiModelProperty("Execution progress state")
    public String getExecutionProgress() {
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

    /**
     * @param executionProgressKey the execution Progress key to set for execution task
     */
    public void setExecutionProgressKey(String executionProgressKey) {
        RunTaskRep runRep = getRunExecutionTask();
        if (runRep != null) {
            runRep.setProgressKey(executionProgressKey);
            // Only the key change marks the task for update; setExecutionProgressName does not.
            runRep.setUpdateNeeded();

        }
    }

    private String getExecutionProgressName() {
        RunTaskRep runRep = getRunExecutionTask();
        if (runRep != null) {
            return runRep.getProgressName();
        }
        return null;
    }

    /**
     * @param executionProgress the execution Progress name to set for execution task
     */
    public void setExecutionProgressName(String executionProgress) {
        RunTaskRep runRep = getRunExecutionTask();
        if (runRep != null) {
            runRep.setProgressName(executionProgress);
        }
    }

    /**
     * @return the error type from currently active task
     */
    @JsonIgnore
    public RunInstErrorType getErrorType() {
        if (currentTask != null) {
            return currentTask.getErrorType();
        }
        return null;
    }

    /**
     * @param errorType set the error type from currently active task
     */
    public void setErrorType(RunInstErrorType errorType) {
        if (currentTask != null) {
            currentTask.setErrorType(errorType);
        }

    }

    /**
     *
     * @return completed date/time of the last completed task
     */
    @JsonIgnore
    public Timestamp getMonitorCompletedDateTime() {
        RunTaskRep lastCompletedTask = getLastCompletedTask();
        if (lastCompletedTask != null) {
            return lastCompletedTask.getCompletedDateTime();
        }
        return null;
    }

    /**
     * @param monitorCompletedDateTime the completed date/time to set on the last completed task
     */
    public void setMonitorCompletedDateTime(Timestamp monitorCompletedDateTime) {
        RunTaskRep lastCompletedTask = getLastCompletedTask();
        // Nothing is written while there is no current task, even if a completed task exists.
        if (currentTask != null && lastCompletedTask != null) {
            lastCompletedTask.setCompletedDateTime(monitorCompletedDateTime);
        }
    }

    /**
     * @return date/time from currently active task
     */
    @JsonIgnore
    public Timestamp getCompletedDateTime() {
        if (currentTask != null) {
            return currentTask.getCompletedDateTime();
        }
        return null;
    }

    public RunTaskList<RunTaskRep> getRunTasks() {
        // Returns the tasks in order through asOrderedList rather than the stored field.
        return runTasks.asOrderedList();
    }

    public void setRunTasks(RunTaskList<RunTaskRep> runTasks) {
        this.runTasks = runTasks;
    }

    /**
     * add an execution task
     *
     * @param runExecRep
     */
    public void addRunTask(RunTaskRep runExecRep) {
        // first added task is current
        if (currentTask == null) {
            // Only the first task added becomes current; later adds leave currentTask unchanged.
            currentTask = runExecRep;
        }
        // add to list
        runTasks.add(runExecRep);
    }

    /**
     *
     * @return the current task
     */
    @JsonIgnore
    public RunTaskRep getCurrentExecutionTask() {
        return currentTask;
    }

    /**
     *
     * @return the current task type
     */
    @JsonIgnore
    public RunTaskType getCurrentExecutionTaskType() {

        if (currentTask != null) {
            return currentTask.getType();
        }

        return null;
    }

    /**
     *
     * @return task rep for the last completed task
     */
    @JsonIgnore
    public RunTaskRep getLastCompletedTask() {

        // Walks tasks in order and stops at the first open one, so a completed task after a gap is
        // never returned. Example: states done, done, open, done give the second task.
        RunTaskRep lastTask = null;
        for (RunTaskRep taskRep : runTasks.asOrderedList()) {
            if (taskRep.isCompleted() || taskRep.isCompletedWithErrors()) {
                lastTask = taskRep;
            } else {
                // Stopping here keeps the result to the unbroken completed prefix.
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
        // Sequences appear to run from 1 to size, so the next task exists while sequence + 1 <=
        // size. Example: 3 tasks with the last completed at 2 give task 3; at 3 give null.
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
            // The loop starts at the first open task's own sequence, so that task is set twice;
            // the bound is inclusive because sequences run up to size.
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
            // Same range as setAllNonCompletedTaskStatus; every task from the first open one on
            // gets the state and the timestamp.
            for (int i = sequence; i <= runTasks.size(); i++) {
                RunTaskRep taskToModify = runTasks.getRunTaskSequence(i);
                taskToModify.setState(state);
                taskToModify.setCompletedDateTime(completedDateTime);
                taskToModify.setUpdateNeeded();
            }
        }
    }

    @JsonIgnore
    public String getSystemJobID() {
        // The job id comes from the current task, not the runExecution task.
        RunTaskRep runRep = getCurrentExecutionTask();
        if (runRep != null) {
            return runRep.getJobID();
        }
        return null;
    }

    /**
     * @return if the cube size calculated
     */
    public boolean isCubeSizesCalculated() {
        return cubeSizesCalculated;
    }

    /**
     * @param cubeSizesCalculated the flag indicating whether cube sizes are calculated
     */
    public void setCubeSizesCalculated(boolean cubeSizesCalculated) {
        this.cubeSizesCalculated = cubeSizesCalculated;
    }

    /**
     * @return if the metric files are created
     */
    public boolean isBacktestingMetricFilesCreated() {
        return backtestingMetricFilesCreated;
    }

    /**
     * @param backtestingMetricFilesCreated the flag to determine if metric files are created
     */
    public void setBacktestingMetricFilesCreated(boolean backtestingMetricFilesCreated) {
        this.backtestingMetricFilesCreated = backtestingMetricFilesCreated;
    }

}
