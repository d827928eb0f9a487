package com.ralnoro.risk.jobexecframework;

import com.ralnoro.risk.jobexecframework.exceptions.JobExecFrameworkException;
import com.ralnoro.svcs.jobexecution.client.JobResults;
import com.ralnoro.svcs.jobexecution.client.JobStatus;

import java.util.List;

/**
 * Interface specification for JobRequestResponse object.
 *
 */
public interface JobRequestResponseInterface {

    /* JobId related methods */

    /**
     * @return job id requested
     */
    public String getRequesterJobId();

    /**
     * @param requesterJobId job id requested
     */
    public void setRequesterJobId(String requesterJobId);

    /**
     * @return the system job id
     */
    public String getSystemJobID();

    /**
     * @param systemJobID the system job id to set
     */
    public void setSystemJobID(String systemJobID);

    /**
     * @return A <code>List<String></code> of system job Ids assigned to the job submitted
     */
    public List<String> getSystemJobIDs();
    
    /**
     * Set the job IDs for the job submission.
     * @param systemJobIDs
     */
    public void setSystemJobIDs(List<String> systemJobIDs);

    /**
     * @return the JobExecution SAS log
     */
    public List<String> getSASLog();

    /**
     * @param loglines
     */
    public void setSASLog(List<String> loglines);

    /**
     * @return the Job's error log
     */
    public List<String> getSASErrorLog();

    /**
     * @param loglines
     */
    public void setSASErrorLog(List<String> loglines);

    /**
     * @return are there error messages in this job?
     */
    public boolean indicatesErrors();

    /**
     * @return job statuses of jobs associated to this object
     */
    public List<JobStatus> getJobStatuses();

    /**
     * Sets all job statuses for this object. Not recommended to use this settor;
     * rather use {@link #setJobStatus(JobStatus)} or {@link #addJobStatus(JobStatus)}.
     * @param jobStatuses to set
     */
    public void setJobStatuses(List<JobStatus> jobStatuses);

    /**
     * If there is only one {@link JobStatus} object associated to this request-response object, it is returned. 
     * If there is more than one, this method throws {@link IllegalStateException}. Status
     * may be null.
     * @return the status of the job associated to this
     */
    public JobStatus getJobStatus();

    /**
     * Retrieve job status for specified job
     * @param systemJobId The id of the job
     * @return The JobStatus for a specific job id
     */
    public JobStatus getJobStatus(String systemJobId);

    /**
     * Sets the JobStatus on this request/response object. It is an error to set the job status when statuses
     * are already present.
     * @param jobStatus
     * @see #setJobStatuses(List)
     */
    public void setJobStatus(JobStatus jobStatus);

    /**
     * @see #setJobStatus(JobStatus)
     * @param jobStatus
     */
    public void addJobStatus(JobStatus jobStatus);

    /**
     * @return results of the job execution
     */
    public JobResults getJobResults();

    /**
     * @param jobResults the results of the job execution
     */
    public void setJobResults(JobResults jobResults);

    /**
     * @return a {@link JobExecFrameworkException} that was thrown in the midst of the job's execution
     */
    public JobExecFrameworkException getException();

    /**
     * @param exception an {@link JobExecFrameworkException} that was thrown in the midst of the job's execution
     */
    public void setException(JobExecFrameworkException exception);

    /**
     * @return are there exceptions in this object?
     */
    public boolean hasException();

}
