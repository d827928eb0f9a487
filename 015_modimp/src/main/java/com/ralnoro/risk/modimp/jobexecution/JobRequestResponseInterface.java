package com.ralnoro.risk.modimp.jobexecution;

import com.ralnoro.risk.modimp.jobexecution.exceptions.JobExecException;
import com.ralnoro.svcs.jobexecution.client.JobResults;
import com.ralnoro.svcs.jobexecution.client.JobStatus;

import java.util.List;

/**
 * Response of a job request as seen by the requesting module. It keeps the module's own job id
 * apart from the ids assigned by the SAS Job Execution Service.
 */
public interface JobRequestResponseInterface {
      
   /**
    * Returns the associated JobID - the ID from the module's perspective, not the SAS Job Execution Service's.
    * @return the requester's job id
    */
   public abstract String getRequesterJobId();

   /**
    * Sets the associated JobID - the ID from the module's perspective, not the SAS Job Execution Service's.
    * @param jobId
    */
   public abstract void setRequesterJobId(String jobId);

   /**
    * 
    * @return the ID that the SAS Job Execution Service gets assigned
    */
   public abstract String getSystemJobID();

   /**
    * This is the ID that the SAS Job Execution Service gets assigned
    * @param systemJobID
    */
   public abstract void setSystemJobID(String systemJobID);
   
   /**
    * 
    * @return A list of system job ids.  
    */
   public abstract List<String>getSystemJobIDs();
      /**
    * 
    * @param systemJobIDs A list of system job ids.  
    */
   public abstract void setSystemJobIDs(List<String>systemJobIDs);
   
   /**
    * Contains all the SAS logs associated with a job.  
    * @return the SAS log lines, or null if none were set
    */
   public abstract List<String> getSASLog();
   
   /**
    * Sets any logs associated with the Job.
    * @param loglines
    */
   public abstract void setSASLog(List<String> loglines);
   
   
   /**
    * Contains any SAS error logs associated with a job - possible occurring even if no exception.
    * @return the SAS error log lines, or null if none were set
    */
   public abstract List<String> getSASErrorLog();

   /**
    * Some issues are logged as an error but don't force a thrown exception.
    * @param loglines
    */
   public abstract void setSASErrorLog(List<String> loglines);

   /**
    * Some issues are logged as an error but don't force a thrown exception.
    * @return true if error log message are found in the job response sent
    * back from SAS.
    */
   public abstract boolean indicatesErrors();

   /**
    * @return a list of JobStatus objects.  
    */
   public abstract List<JobStatus> getJobStatuses();

   /**
    * @param jobStatuses
    */
   public abstract void setJobStatuses(List<JobStatus> jobStatuses);

   /**
    * This method is appropriate where a single jobStatus object is anticipated to be associated with this response.  
    * Otherwise, getJobStatuses should be used.
    * @return the job status for the assigned job id, or null if no job statuses are set
    * @throws IllegalStateException if multiple job statuses are associated with the response 
    */
   public abstract JobStatus getJobStatus();

   /**
    * @param systemJobId the system job id to look up
    * @return the job status for the given systemJobId, or null if none matches
    */
   public abstract JobStatus getJobStatus(String systemJobId);

   /**
    * Set a JobStatus object associated with this jobRequestResponse.  
    * This method is appropriate where a single jobStatus object is anticipated to be associated with this response.  
    *   
    * @param jobStatus The job status for this response.  
    * 
    * @throws IllegalStateException if a job status is already associated with the response 
    */
   public abstract void setJobStatus(JobStatus jobStatus );

   /**
    * Adds a JobStatus object associated with this response.  
    *   
    * @param jobStatus The job status to add.  
    */
   public abstract void addJobStatus(JobStatus jobStatus);

   /**
    * @return The results of a completed job or task.  
    */
   public abstract JobResults getJobResults();
   
   /**
    * @param jobResults The results the job retrieved from a completed remote job execution submission
    */
   public abstract void setJobResults(JobResults jobResults);
   
   
   /**
    * @return the thrown exception that occurred while executing the job.  
    */
   public abstract JobExecException getException();

   /**
    * The JobExecException contains the Exception that was thrown while executing the SAS job
    * or an exception in JobExecutionService itself such as a request timeout.
    * @param exception
    */
   public abstract void setException(JobExecException exception);

   /**
    * @return boolean where true indicates an exception was thrown
    * while executing the SAS job or an exception in JobExecutionService itself
    * such as a request timeout.  
    * @see JobRequestResponse#getException()
    */
   public abstract boolean hasException();
}
