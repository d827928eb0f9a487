/*
 * Declares job operations that all answer with a JobRequestResponseInterface. A job can be
 * submitted as a job object, as SAS code text, or as a stored process by program path. Other
 * operations cancel, release, query and check status, or fetch a named log and the results by job
 * id.
 */
package com.ralnoro.risk.modimp.services.jobexecution;

import com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface;
import com.ralnoro.svcs.jobexecution.client.JobInterface;
import com.ralnoro.svcs.jobexecution.client.JobQueryOptions;

import java.util.List;

public interface ExecutableJobService
{
    /**
     * String constants naming three server types, and none of the methods declared here takes one
     * as a parameter.
     */
    public static final String WORKSPACE_SERVER_TYPE = "workspace";
    public static final String POOLED_WORKSPACE_SERVER_TYPE = "pooledworkspace";
    public static final String STORED_PROCESS_SERVER_TYPE = "storedprocess";


    public JobRequestResponseInterface submitJob(JobInterface job);

    public JobRequestResponseInterface submitSASCodeJob(String jobName, String codeText);

    public JobRequestResponseInterface submitStoredProcessJob(String jobName, String programPath);
    
    public JobRequestResponseInterface cancelJob(String jobId);

    public JobRequestResponseInterface queryJobs(JobQueryOptions options);

    public JobRequestResponseInterface getStatusForJobs(List<String> jobIds);

    public JobRequestResponseInterface releaseJob(String jobId);

    public JobRequestResponseInterface getSASLog(String jobId, String logName);

    public JobRequestResponseInterface getJobResults(String jobId);

}
