/*
 * Callback for queue events, such as a job being added, started or removed.
 */
package com.ralnoro.risk.common.exec;

public interface JobQueueListener {
	public void queueStatusChanged(JobQueueEvent evt);
}
