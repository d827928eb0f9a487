/*
 * Creates a job queue for a user that runs on the given ExecutorService.
 */
package com.ralnoro.risk.common.exec;

import java.util.concurrent.ExecutorService;

public interface RiskJobQueueFactory  {
	
	public RiskJobQueue newJobQueue(String user, ExecutorService executor);

}
