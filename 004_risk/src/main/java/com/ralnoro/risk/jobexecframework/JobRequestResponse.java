package com.ralnoro.risk.jobexecframework;

import com.ralnoro.risk.jobexecframework.exceptions.JobExecFrameworkException;
import com.ralnoro.svcs.jobexecution.client.JobResults;
import com.ralnoro.svcs.jobexecution.client.JobStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the request and response data of a job submission: job ids, statuses, results, logs and any exception.
 *
 */
public class JobRequestResponse implements JobRequestResponseInterface, Serializable {

    private static final long serialVersionUID = 1L;
    private static final String JOB_ID_KEY = "systemJobId";
    private static final String LOG_KEY = "log";
    private static final String ERROR_LOG_KEY = "errorLog";

    /**
     * Container for a {@link JobStatus} list with some convenience methods ("getJobStatus(...)").
     */
    private List<JobStatus> jobStatuses;

    /**
     * The results of the job execution.
     */
    private JobResults jobResults;

    /**
     * An exception reached during processing of the job.
     */
    private JobExecFrameworkException exception;

    /**
     * The job id given by the requester.
     */
    private String requesterJobId;

    /**
     * Map string data key/value pairs
     */
    private Map<String, List<String>> stringDataListMap = new HashMap<String, List<String>>();

    /**
     * @return the requesterJobId
     */
    @Override
    public String getRequesterJobId() {
        return requesterJobId;
    }

    /**
     * @param requesterJobId the requesterJobId to set
     */
    @Override
    public void setRequesterJobId(String requesterJobId) {
        this.requesterJobId = requesterJobId;
    }

    /**
     * @return the first system job id, or null if none is set
     */
    @Override
    public String getSystemJobID() {
        // A missing list and an empty list are treated alike, so callers get null rather than an
        // IndexOutOfBoundsException.
        if (stringDataListMap.get(JOB_ID_KEY) == null || stringDataListMap.get(JOB_ID_KEY).size() == 0) {
            return null;
        }
        else {
            return stringDataListMap.get(JOB_ID_KEY).get(0);
        }
    }

    /**
     * @param systemJobID the systemJobID to set
     */
    @Override
    public void setSystemJobID(String systemJobID) {
        if (stringDataListMap.get(JOB_ID_KEY) == null) {
            List<String> stringDataList = new ArrayList<String>();
            stringDataListMap.put(JOB_ID_KEY, stringDataList);
        }
        // Each new id is inserted at index 0, so the most recent id is always first; after setting
        // "a" then "b" the list is [b, a] and getSystemJobID returns "b".
        stringDataListMap.get(JOB_ID_KEY).add(0, systemJobID);
    }

    /**
     * @return A <code>List<String></code> of system job Ids assigned to the job
     *         submitted
     */
    @Override
    public List<String> getSystemJobIDs() {
        // The stored list itself is returned, so changes made by the caller change this object's
        // ids; the value is null until an id is set.
        return stringDataListMap.get(JOB_ID_KEY);
    }

    /**
     * Set the job IDs for the job submission.
     * @param systemJobIDs
     */
    @Override
    public void setSystemJobIDs(List<String> systemJobIDs) {
        // The given list is stored as is and later setSystemJobID calls insert into that same
        // list.
        stringDataListMap.put(JOB_ID_KEY, systemJobIDs);
    }

    /**
     * @return the SAS log that resulted from the execution of this job
     */
    @Override
    public List<String> getSASLog() {
        return stringDataListMap.get(LOG_KEY);
    }

    /**
     * @param loglines the SAS log
     */
    @Override
    public void setSASLog(List<String> loglines) {
        stringDataListMap.put(LOG_KEY, loglines);
    }

    /**
     * @return the SAS error log that resulted from the execution of this job
     */
    @Override
    public List<String> getSASErrorLog() {
        return stringDataListMap.get(ERROR_LOG_KEY);
    }

    /**
     * @param loglines the SAS error log
     */
    @Override
    public void setSASErrorLog(List<String> loglines) {
        stringDataListMap.put(ERROR_LOG_KEY, loglines);
    }

    /**
     * @return true if there are error messages in this job
     */
    @Override
    public boolean indicatesErrors() {
        List<String> errors = getSASErrorLog();
        // Only the error log is checked; an empty error log list counts as no errors, the same as
        // null.
        return errors != null && errors.size() > 0;
    }

    /**
     * @return List of {@link JobStatus} attached to this object
     */
    @Override
    public List<JobStatus> getJobStatuses() {
        return jobStatuses;
    }

    /**
     * Sets the {@link JobStatus} objects for this job. Discouraged for most uses; it's better to add single statuses
     * one at a time with {@link #addJobStatus(JobStatus)}
     * @param jobStatuses List of statuses to set
     */
    @Override
    public void setJobStatuses(List<JobStatus> jobStatuses) {
        this.jobStatuses = jobStatuses;
    }

    /**
     * Retrieves the only job's status attached to this request. If more than one is attached, throws
     * {@link IllegalStateException}.
     * @return the only job status, or null if there is none
     */
    @Override
    public JobStatus getJobStatus() {
        if (jobStatuses != null && !jobStatuses.isEmpty()) {
            if (jobStatuses.size() > 1) {
                // With several statuses there is no single answer, so the caller must use
                // getJobStatuses or getJobStatus(String) instead.
                throw new IllegalStateException(RB.getString("Job.request.response.set.single.status.exception.txt"));
            }
            else {
                return jobStatuses.get(0);
            }
        }
        else {
            return null;
        }
    }

    /**
     * Get the job status for the specified job
     * @param systemJobId The id of the job
     * @return The {@link JobStatus} for the specified job
     */
    @Override
    public JobStatus getJobStatus(String systemJobId) {
        if (jobStatuses != null && jobStatuses.size() > 0) {
            for (JobStatus jobStatus : jobStatuses) {
                // The first status whose id matches is returned; if several share an id, later
                // ones are never found by this method.
                if (jobStatus.getID().equals(systemJobId)) {
                    return jobStatus;
                }
            }
        }
        return null;
    }

    /**
     * Sets the single JobStatus on this object. If no status list exists yet, one is created holding jobStatus;
     * if the list already has entries, throws {@link IllegalStateException}. To hold several statuses, use
     * {@link #addJobStatus(JobStatus)}
     * @param jobStatus
     */
    @Override
    public void setJobStatus(JobStatus jobStatus) {
        // Only a missing or empty list gets the status; once any status is present, this call throws
        // instead of replacing it.
        if (jobStatuses == null) {
            this.jobStatuses = new ArrayList<JobStatus>();
            jobStatuses.add(jobStatus);
        }
        else if (jobStatuses.size() > 0) {
            throw new IllegalStateException(RB.getString("Job.request.response.set.single.status.exception.txt"));
        }
        else {
            jobStatuses.add(jobStatus);
        }
    }

    /**
     * Adds a {@link JobStatus} object to the {@link #jobStatuses} member variable, creating the list if needed.
     * Calling {@link #setJobStatus(JobStatus)} afterwards throws {@link IllegalStateException}.
     * @param jobStatus
     * @see #setJobStatus(JobStatus)
     */
    @Override
    public void addJobStatus(JobStatus jobStatus) {
        if (jobStatuses == null) {

            this.jobStatuses = new ArrayList<JobStatus>();
        }
        jobStatuses.add(jobStatus);
    }

    /**
     * @return The JobResults object on this request-response object.
     */
    @Override
    public JobResults getJobResults() {
        return jobResults;
    }

    /**
     * @param jobResults the results of the job execution
     */
    @Override
    public void setJobResults(JobResults jobResults) {
        this.jobResults = jobResults;
    }

    /**
     * @return the job exception that was returned during processing
     */
    @Override
    public JobExecFrameworkException getException() {
        return exception;
    }

    /**
     * @param exception the exception thrown during processing
     */
    @Override
    public void setException(JobExecFrameworkException exception) {
        this.exception = exception;
    }

    /**
     * @return are there exceptions in this object?
     */
    @Override
    public boolean hasException() {
        return exception != null;
    }
}
