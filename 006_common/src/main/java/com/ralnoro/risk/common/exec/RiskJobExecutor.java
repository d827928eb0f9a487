/*
 * Contract for running jobs within a session, reaching each user's queue, suspending and resuming,
 * canceling jobs chosen by a filter, and restarting a user's job.
 */
package com.ralnoro.risk.common.exec;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.util.Filter;

public interface RiskJobExecutor  {

	public void execute(RiskSession context, RiskJob risk) throws Exception;
	
	public RiskJobQueue getUserQueue(String user);	
	
	public void suspend(Object mutex) throws Exception;
	public void resume(Object mutex) throws Exception;
	
	public void cancelJobs(Filter<RiskJob> filter, boolean expectedToRun) throws Exception;
	
	public void restart(String user, RiskJob job) throws Exception;
	
}
