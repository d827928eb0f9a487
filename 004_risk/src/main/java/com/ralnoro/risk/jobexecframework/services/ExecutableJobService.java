/*
 * Declares the job operations callers use to submit, cancel, release, query and inspect jobs, each
 * returning a JobRequestResponseInterface instead of a raw service result. The string constants
 * name logical server types that an implementation can write into a task's LOGICAL_SERVER_TYPE
 * control.
 */
package com.ralnoro.risk.jobexecframework.services;

import com.ralnoro.risk.jobexecframework.JobRequestResponseInterface;
import com.ralnoro.svcs.jobexecution.client.JobInterface;
import com.ralnoro.svcs.jobexecution.client.JobQueryOptions;

import java.util.List;

public interface ExecutableJobService {
	
	/**
	 * Values for a task's LOGICAL_SERVER_TYPE control; the JES implementation uses the pooled
	 * value when no server type is configured and the stored process value for stored process
	 * tasks.
	 */
	public static final String WORKSPACE_SERVER_TYPE = "workspace";
	public static final String POOLED_WORKSPACE_SERVER_TYPE = "pooledworkspace";
	public static final String STORED_PROCESS_SERVER_TYPE = "storedprocess";
	
	abstract JobRequestResponseInterface submitJob(JobInterface jesJobInterface);
	abstract JobRequestResponseInterface submitSASCodeJob(String jobIdentifier, String sasCode);
	abstract JobRequestResponseInterface submitStoredProcessJob(String jobIdentifierPrefix, String applicationPath);
	abstract JobRequestResponseInterface cancelJob(String systemID);
	abstract JobRequestResponseInterface queryJobs(JobQueryOptions jobQueryOpts);
	abstract JobRequestResponseInterface getStatusForJobs(List<String> systemJobID);
	abstract JobRequestResponseInterface releaseJob(String jobID);
	abstract JobRequestResponseInterface getSASLog(String jobid, String taskname);
	abstract JobRequestResponseInterface getJobResults(String jobid);
}
