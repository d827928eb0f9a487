/*
 * Records one progress step of a task: its task and action names, a description, two counts, a
 * failure flag and when the step happened. Each value is set independently, and nothing checks
 * that the counts agree.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

import java.sql.Timestamp;

/**
 * One progress step reported by a running task.
 */
public class RunInstanceProgressRep {

    private String taskName;
    private String actionName;
    private String description;
    /**
     * stepCount and totalCount are ints with no range checks. When unset they are 0, which cannot
     * be told apart from a real zero.
     */
    private int stepCount;
    private int totalCount;
    private boolean failureFlag;
    /**
     * The Timestamp is stored and returned as the same object, so changing it outside also changes
     * this step's time.
     */
    private Timestamp stepDateTime;

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStepCount() {
        return stepCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public boolean isFailureFlag() {
        return failureFlag;
    }

    public void setFailureFlag(boolean failureFlag) {
        this.failureFlag = failureFlag;
    }

    public Timestamp getStepDateTime() {
        return stepDateTime;
    }

    public void setStepDateTime(Timestamp stepDateTime) {
        this.stepDateTime = stepDateTime;
    }
}
