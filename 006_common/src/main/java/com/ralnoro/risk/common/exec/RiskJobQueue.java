/*
 * Contract for one queue of jobs, with listeners for queue events, the job now running, and
 * suspend and resume; adding a job may throw ExecutorNotAvailableException.
 */
package com.ralnoro.risk.common.exec;

import java.util.List;

public interface RiskJobQueue {
	
	public List<RiskJob> getJobs();
	
	public void addQueueListener(JobQueueListener listener);
	
	public void removeQueueListener(JobQueueListener listener);
	
	public void addJob(RiskJob job) throws ExecutorNotAvailableException;
	
	public RiskJob getCurrentExecution();
	
	public int getJobCount();
	
	public void suspend();
	public void resume();
	public boolean isSuspended();
	
}
