/*
 * Collects what comes back from one job request: the caller's own job id, the ids the job
 * execution service assigned, SAS log and error log lines, job statuses, results and any
 * exception. The id list and both log lists share one map keyed by private constants, and a
 * missing key reads as null. Statuses work in two modes: setJobStatus and getJobStatus() for a
 * single status, and addJobStatus with getJobStatuses for many. setJobStatus refuses when a status
 * is already held, and getJobStatus() refuses when more than one is held. Error-log lines and a
 * stored exception are tracked separately, so indicatesErrors and hasException can disagree.
 */
package com.ralnoro.risk.modimp.jobexecution;

import com.ralnoro.risk.modimp.jobexecution.exceptions.JobExecException;
import com.ralnoro.svcs.jobexecution.client.JobResults;
import com.ralnoro.svcs.jobexecution.client.JobStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Setters store the given lists as they are, so the caller and this object then share the same
 * list object.
 */
public class JobRequestResponse implements JobRequestResponseInterface, Serializable {
   /**
    * Deserialize compatibility.
    */
   private static final long serialVersionUID = 1L;

   /*
    * Keys into the stringDataListMap
    */
   private static final String JOB_ID_KEY = "systemJobId";   
   private static final String LOG_KEY = "log";   
   private static final String ERROR_LOG_KEY = "errorLog";
   
  /**
   * Stays null until a status is set or added, and the single-status methods treat null and empty
   * alike.
   */
  private List<JobStatus> jobStatuses;
   
   private JobResults jobResults;

   private JobExecException exception;

   private String requesterJobId;
   
   /**
    * Holds the system job id list under JOB_ID_KEY and the log lists under LOG_KEY and
    * ERROR_LOG_KEY; it starts empty, so each getter returns null until its setter runs.
    */
   private Map<String, List<String>> stringDataListMap = new HashMap<String, List<String>>();
   
 
   /*
    * (non-Javadoc)
    * 
    * @see com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface#getRequesterJobId()
    */
   public String getRequesterJobId() {
      return requesterJobId;
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface#setRequesterJobId(java.
    * lang.String)
    */
   public void setRequesterJobId(String requesterJobId) {
      this.requesterJobId = requesterJobId;
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface#getSystemJobID()
    */
    public String getSystemJobID() {
      // A missing list and an empty one both give null, so the get(0) below only runs on a
      // non-empty list.
      if (stringDataListMap.get(JOB_ID_KEY) == null || stringDataListMap.get(JOB_ID_KEY).size() == 0) {
         return null;
      }
      //first element in the SystemJobIDs is ours
      return stringDataListMap.get(JOB_ID_KEY).get(0);
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface#setSystemJobID(java
    * .lang.String)
    */
   public void setSystemJobID(String systemJobID) {
      // Creates the list on first use; each later id is inserted at index 0, pushing earlier ones
      // back. Setting "A" then "B" gives [B, A], so getSystemJobID then returns "B". If the list
      // came from setSystemJobIDs, the insert goes into that caller-supplied list.
      if (stringDataListMap.get(JOB_ID_KEY) == null) {
         List<String> stringDataList = new ArrayList<String>();
         stringDataListMap.put(JOB_ID_KEY, stringDataList);
      }
      //first element in the SystemJobIDs is ours
      stringDataListMap.get(JOB_ID_KEY).add(0,systemJobID);

   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface#getSystemJobIDs()
    */
   public List<String> getSystemJobIDs() {
      return stringDataListMap.get(JOB_ID_KEY);
   }
   
   /*
    * (non-Javadoc)
    * 
    * @see
    * com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface#setSystemJobIDs(java.util.List)
    */
   public void setSystemJobIDs(List<String> systemJobIDs) {
      // Replaces the whole id list and drops any ids set before; passing null resets it, so the
      // next setSystemJobID starts a new list.
      stringDataListMap.put(JOB_ID_KEY, systemJobIDs);
   }
   
   /*
    * (non-Javadoc)
    * @see com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface#getSASLog()
    */
   public List<String> getSASLog() {
      return stringDataListMap.get(LOG_KEY);
   }

   public void setSASLog(List<String> loglines) {
      stringDataListMap.put(LOG_KEY, loglines);
   }
   
   /*
    * (non-Javadoc)
    * @see com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface#getSASErrorLog()
    */
   public List<String> getSASErrorLog() {
      return stringDataListMap.get(ERROR_LOG_KEY);
   }

   /*
    * (non-Javadoc)
    * @see com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface#setSASErrorLog(java.util.List)
    */
   public void setSASErrorLog(List<String> loglines) {
      stringDataListMap.put(ERROR_LOG_KEY, loglines);
   }

   /*
    * (non-Javadoc)
    * @see com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface#indicatesErrors()
    */
   public boolean indicatesErrors() {
      // True only for a non-null, non-empty error log; it does not look at the stored exception.
      List<String> errors = getSASErrorLog();
      return (errors != null && errors.size() > 0);
   }
   
   /*
    * (non-Javadoc)
    * 
    * @see
    * com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface#getJobStatuses()
    */

   public List<JobStatus>getJobStatuses() {
      return jobStatuses;
   }
   
   /*
    * (non-Javadoc)
    * 
    * @see
    * com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface#setJobStatuses(java.util.List)
    */

   public void setJobStatuses(List<JobStatus>jobStatuses) {

      this.jobStatuses = jobStatuses;
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface#getJobStatus()
    */

   public JobStatus getJobStatus() {
      // A null or empty list returns null.
      if (jobStatuses != null && !jobStatuses.isEmpty()) {
      
         // Refuses rather than picking one when several statuses were added. The message text
         // comes from RB, which falls back to the key itself when the bundle or the key is
         // missing.
         if  (this.jobStatuses.size() > 1) {
            throw new IllegalStateException(RB.getString("Job.request.response.set.single.status.exception.txt"));
         }
         return jobStatuses.get(0);
      } else {
         return null;
      }

   }
   /*
    * (non-Javadoc)
    * 
    * @see
    * com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface#getJobStatus(
    * java.lang.String)
    */
   public JobStatus getJobStatus(String systemJobId) {
      // Linear scan returning the first status whose getID equals the given id; no match, a null
      // list or an empty list all give null.
      if (jobStatuses != null && jobStatuses.size() > 0) {
         for (JobStatus jobStatus : jobStatuses) {
            if (jobStatus.getID().equals(systemJobId)) {
               return jobStatus;
            }
         }
      }
      return null;
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface#setJobStatus(
    * JobStatus)
    */
   public void setJobStatus(JobStatus jobStatus) {
      // A null or empty list is replaced by a new list holding the status, and a non-empty list
      // throws.
      if (jobStatuses == null || jobStatuses.isEmpty()) {
         // Builds a new list rather than adding to an empty one, so an empty list handed to
         // setJobStatuses is left untouched and no longer referenced.
         jobStatuses = new ArrayList<JobStatus>();;
         jobStatuses.add(jobStatus);
      } else {
         if (jobStatuses.size() > 0) {
            throw new IllegalStateException(RB.getString("Job.request.response.set.single.status.exception.txt"));
         }
      }
   }
   
   /*
    * (non-Javadoc)
    * 
    * @see
    * com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface#addJobStatus(JobStatus)
    */
   public void addJobStatus(JobStatus jobStatus) {
      // Unlike setJobStatus there is no limit here; after two adds, setJobStatus and
      // getJobStatus() both throw IllegalStateException.
      if (jobStatuses == null) {
         jobStatuses = new ArrayList<JobStatus>();
      }
      jobStatuses.add(jobStatus);
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface#getJobResults()
    */
   public JobResults getJobResults() {
      return jobResults;
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface#setJobResults(com
    * .sas.svcs.jobexecution.client.JobResults)
    */
   public void setJobResults(JobResults jobResults) {
      this.jobResults = jobResults;
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface#getException()
    */
   public JobExecException getException() {
      return exception;
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface#setException(com
    * .sas.risk.modimp.jobexecution.exceptions.JobExecException)
    */
   public void setException(JobExecException exception) {
      this.exception = exception;
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface#hasException()
    */
   public boolean hasException() {
      // Reflects only setException; error log lines alone leave this false.
      return (exception != null);
   }

}
