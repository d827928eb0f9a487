package com.ralnoro.risk.modimp.services.jobexecution;

import com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface;
import com.ralnoro.svcs.jobexecution.client.JobInterface;
import com.ralnoro.svcs.jobexecution.client.JobQueryOptions;

import java.util.List;

/**
 * 
 * Declares a set of job management/execution methods that are executed in an
 * Executable job infrastructure.
 * 
 *
 */
public interface ExecutableJobService {
    /**
     * Value passed as the LOGICAL_SERVER_TYPE control on SAS code tasks when the job parameters
     * name no server type.
     */
    public static final String WORKSPACE_SERVER_TYPE = "workspace";
    /**
     * Server type string accepted by LOGICAL_SERVER_TYPE; the implementation never chooses it
     * itself, so it only applies when job parameters supply it.
     */
    public static final String POOLED_WORKSPACE_SERVER_TYPE = "pooledworkspace";
    /**
     * Always used as LOGICAL_SERVER_TYPE for stored process tasks, whatever the job parameters
     * say.
     */
    public static final String STORED_PROCESS_SERVER_TYPE = "storedprocess";

    /**
     * Submits an already built job. Failures are carried in the returned response as an exception
     * rather than thrown, so callers must check the response before reading the job ID or status.
     */
    public JobRequestResponseInterface submitJob(JobInterface job);

    /**
     * Method to create and submit a single SAS Code Task job to JES.
     * 
     * @param jobName name of the job. In this case we use this as job name, task
     *                name, program name
     * @param sasCode SAS code
     * 
     * @return System JobID if successfully submitted.
     */
    public JobRequestResponseInterface submitSASCodeJob(String jobName, String sasCode);

    /**
     * Method to create and submit a SAS Code Task job to JES.
     * 
     * @param jobName   name of the job.
     * @param taskNames A list of Names for each SAS code block.
     * @param sasCode   A List of SasCode block to be run
     * 
     * @return System JobID if successfully submitted.
     */
    public JobRequestResponseInterface submitSASCodeJob(String jobName, List<String> taskNames, List<String> sasCode);

    /**
     * Method to create and submit a stored process job to JES.
     * 
     * @param jobName          name of the job
     * @param storedProcessLoc stored process path
     * 
     * @return System JobID if successfully submitted.
     */
    public JobRequestResponseInterface submitStoredProcessJob(String jobName, String storedProcessLoc);

    /**
     * Method to cancel an already submitted job.
     * 
     * @param jobID JobID to be cancelled
     * @return System JobID if successfully cancelled.
     * 
     */
    public JobRequestResponseInterface cancelJob(String jobID);

    /**
     * Method to get the current status of already submitted jobs.
     * 
     * @param systemJobID System assigned JobIDs, status of which is desired
     * @return JobStatus if successfully got the current status.
     * 
     */
    public JobRequestResponseInterface getStatusForJobs(List<String> systemJobID);

    /**
     * Method to query the status of all Jobs.
     * 
     * @return List of Job IDs for all the jobs in a system (limited by
     *         jobQueryOptions). Returns empty list if there are no jobs existing.
     * 
     * 
     */
    public JobRequestResponseInterface queryJobs(JobQueryOptions jobQueryOptions);

    /**
     * Method to get the results of an already submitted job.
     * 
     * @param jobID JobID, results of which are desired
     * @return JobResults if the job has results.
     * 
     */
    public JobRequestResponseInterface getJobResults(String jobID);

    /**
     * Method to release an already submitted job.
     * 
     * @param jobID System assigned JobID of the job to release
     * @return System JobID of the released job.
     * 
     */
    public JobRequestResponseInterface releaseJob(String jobID);

    /**
     * Method to get the SAS Log of an already submitted job.
     * 
     * @param jobID    JobID, log is needed.
     * @param taskName if null the SAS Log of the first task will be returned
     * @return the SAS Log of the task.
     * 
     */
    public JobRequestResponseInterface getSASLog(String jobID, String taskName);

}
