package com.ralnoro.risk.common.exec;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.services.information.metadata.PathUrl;

import java.util.Map;

/**
 * Interface definition that defines how a Stored Process Task should be implemented.
 *
 */
public interface StoredProcessRunner extends Runnable {
	/**
	 * Cancels execution of the task if possible
	 */
	void cancel();

	/**
	 * Gets the status of the executing task
	 */
	ExecutionStatus getStatus();

	/**
	 * Sets the execution context object for this task. All tasks must
	 * have a valid execution context.
	 *
	 */
	void setExecutionContext(RiskSession session);

	/**
	 * Gets the execution context object for this task. May be null if not set
	 */
	RiskSession getExecutionContext();

	/**
	 * Get the unique id of this task
	 */
	String getId();

	/**
	 * Get the exceptions raised during task execution
	 */
	Exception[] getExceptions();

	/**
	 * Get the start time for this task
	 */
	long getStartTime();

	/**
	 * Get the ending time for this task
	 */
	long getEndTime();

	/**
	 * Set a collection of name/value parameters for the task
	 */
	void setParameters(Map<String, String> parms);

	/**
	 * Set a single name/value pair as a parameter for the task
	 */
	void setParameter(String name, String value);

	/**
	 * Add a status listener
	 */
	void addStatusListener(ExecutionStatusListener l);

	/**
	 * Remove a status listener
	 */
	void removeStatusListener(ExecutionStatusListener l);

	/**
	 * Get the Foundation StoredProcessFactory
	 */
	public StoredProcessFactory getStoredProcessFactory();

    /**
     * Metadata path of the stored process the task runs.
     */
    public PathUrl getPath();

	/**
	 * runTask reads these before overlaying job parameters, then sets them back on top.
	 */
	public Map<String, String> getParameters();
}
