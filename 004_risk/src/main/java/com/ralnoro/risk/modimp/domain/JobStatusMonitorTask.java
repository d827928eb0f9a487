/*
 * Lets a java.util.Timer run a JobStatusMonitorHelper: set the helper through the setter before
 * the task is scheduled, and each run hands off to it.
 */
package com.ralnoro.risk.modimp.domain;

import java.util.TimerTask;

import org.apache.log4j.Logger;

public class JobStatusMonitorTask extends TimerTask {
	
	private static final Logger logger = Logger.getLogger(JobStatusMonitorTask.class) ;

	public JobStatusMonitorHelper jobStatusMonitorHelper ;
	
	public void setJobStatusMonitorHelper(JobStatusMonitorHelper jobStatusMonitorHelper) {
		this.jobStatusMonitorHelper = jobStatusMonitorHelper;
	}
	
	@Override
	public void run() {
		try {
			jobStatusMonitorHelper.run() ;
		} catch(Exception e_) {
			logger.error(e_) ;
		}
	}
}
