package com.ralnoro.risk.common.exec;

import com.ralnoro.risk.common.RiskSession;

import java.util.Locale;

/**
 * Represents a task that may be asynchronously executed. 
 *
 */
public interface RiskJob extends Runnable {
		
	/**
	 * Adds a listener to the objects status.
	 */
	public void addStatusListener(ExecutionStatusListener listener);
	
	/**
	 * Cancels execution.
	 */
	public void cancel() throws Exception;
	
	/**
	 * Returns the systems time in milliseconds when 
	 * execution started.
	 */
	public long getStartTime();
	
	/**
	 * Returns the systems time in milliseconds when 
	 * execution ended
	 */
	public long getEndTime();
	
	/**
	 * Returns the id for this object.
	 */
	public String getId();
	
	/**
	 * The name/title of the job. This is also an internationalized property.
	 */
	String getName();
	
	/**
	 * Returns the current status of the execution.
	 */
	public ExecutionStatus getStatus();
	
	/**
	 * Fraction of work done, as reported by the job.
	 */
	public float getProgress();
	
	public void addProgressListener(ProgressListener<RiskJob> listener);
	
	/**
	 * Removes a listener to the objects status.
	 */
	public void removeStatusListener(ExecutionStatusListener listener);
	
	public void removeProgressListener(ProgressListener<RiskJob> listener);
	
	/**
	 * Session the job runs under; it may throw if the session cannot be obtained.
	 */
	public RiskSession getExecutionContext() throws Exception;
		
	/**
	 * Name of the user the job belongs to.
	 */
	public String getUser();
	
	/**
	 * Return's the user's locale assigned to job. 
	 */
	public Locale getLocale();
	
}
