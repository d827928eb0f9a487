package com.ralnoro.risk.modimp.services.jobexecution;

import com.ralnoro.risk.common.config.ConfigurationResolver;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.jobexecution.JobParameters;
import com.ralnoro.risk.modimp.jobexecution.JobRequestResponse;
import com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface;
import com.ralnoro.risk.modimp.jobexecution.RB;
import com.ralnoro.risk.modimp.jobexecution.exceptions.JobExecException;
import com.ralnoro.svcs.jobexecution.client.JobException;
import com.ralnoro.svcs.jobexecution.client.JobExecutionServiceInterface;
import com.ralnoro.svcs.jobexecution.client.JobExecutionType;
import com.ralnoro.svcs.jobexecution.client.JobInterface;
import com.ralnoro.svcs.jobexecution.client.JobPriorityType;
import com.ralnoro.svcs.jobexecution.client.JobQueryOptions;
import com.ralnoro.svcs.jobexecution.client.JobResults;
import com.ralnoro.svcs.jobexecution.client.JobRetrievalException;
import com.ralnoro.svcs.jobexecution.client.JobRetrievalServiceInterface;
import com.ralnoro.svcs.jobexecution.client.JobStatus;
import com.ralnoro.svcs.jobexecution.client.SASTaskInterface;
import com.ralnoro.svcs.jobexecution.client.StoredProcessTaskInterface;
import com.ralnoro.svcs.jobexecution.client.TaskInterface;
import com.ralnoro.svcs.jobexecution.client.TaskResults;
import com.ralnoro.svcs.jobexecution.client.TaskType;
import com.ralnoro.svcs.saslog.client.types.LogLineItem;
import com.ralnoro.svcs.saslog.client.types.ReadSASLogListing;
import com.ralnoro.svcs.saslog.client.types.SASLogSummary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class provides methods for submitting and executing asynchronous jobs including 
 * SAS code and Stored Processes.  
 * This implementation uses JES (The SAS Job Execution Service).
 * 
 */

public class ExecutableJobServiceJESImpl implements ExecutableJobService
{
    private static final Logger logger = Logger.getLogger(ExecutableJobServiceJESImpl.class);

    private JobExecutionServiceInterface    jobExecutionService;
    private JobRetrievalServiceInterface    jobRetrievalService;
    private JobParameters                   jobParameters;
    
    private ConfigurationResolver           configurationResolver;
    
    /**
     * Holds the two JES clients and the shared JobParameters. Every submit call may also write a
     * server context back into JobParameters, so one instance of this class changes parameters
     * that any other holder of them will see.
     */
    public ExecutableJobServiceJESImpl(JobExecutionServiceInterface theExecService, 
                                       JobRetrievalServiceInterface theRetrievalService,
                                       JobParameters theJobParameters)
    {
        super();
        this.jobExecutionService = theExecService;
        this.jobRetrievalService = theRetrievalService;
        this.jobParameters       = theJobParameters;
    }
    
    /**
     * Set this only when JobParameters can lack a server context. Without it, the lookup in
     * intializeConfiguration ends in a NullPointerException, which is caught there and logged as
     * "Unable to obtain server context."
     */
    public void setConfigurationResolver(ConfigurationResolver theResolver)
    {
        configurationResolver = theResolver;
    }

    /**
     * Submits the definition of a JES job for execution.  This method is synchronous - control is 
     * returned to the caller when the job has been submitted.
     * 
     * @param jesJobInterface object that represents the JES job
     * @return object containing the system jobID associated with the submitted job and the initial status of the job
     */
    @Override
    public JobRequestResponseInterface submitJob(JobInterface jesJobInterface) 
    {
        // The response object is created before the try so that every outcome returns a response.
        // A failure after submission keeps the job ID already set, and records the exception
        // beside it.
        JobRequestResponseInterface jrr = new JobRequestResponse();
        
        try
        {
            // Submit the job and track the system jobID
            String jesJobID = jobExecutionService.submitJob(jesJobInterface);
            jrr.setSystemJobID(jesJobID);
            
            // Get the current job status and save it to the return object
            JobStatus jesJobStatus = jobExecutionService.getJobStatus(jesJobID);
            // If this status call fails, the job has still been submitted. The caller then gets a
            // response with both a system job ID and an exception, and may need to cancel or
            // release that job.
            jrr.addJobStatus(jesJobStatus);
            
        } catch (JobException je) {
            jrr.setException(JobExecException.jobSubmitException(RB.getString("JES.returned.exception.txt"),je));
        } catch (Exception e) {
            // catch other problems (i.e. communication errors) so a JobRequestResponseInterface can still be returned
            jrr.setException(JobExecException.jobSubmitException(null,e));
        }
            
        return jrr;  
    }
    
    /**
     * Wraps the supplied SAS code in a job and submits it for execution.
     * 
     * @param jobName
     * @param sasCode
     * @return object containing the system jobID associated with the submitted job and the initial status of the job
     */
    @Override
    public JobRequestResponseInterface submitSASCodeJob(
            String jobName,
            String sasCode)
    {
        // These stay null when newJob or newTask throws. That case returns early below, so the
        // code after the first try only runs when both objects were created.
        JobInterface jobInterface = null;
        SASTaskInterface taskInterface = null;

        // Create a job
        try
        {
            jobInterface = jobRetrievalService.newJob();
            
            // set the job parameters
            setDefaultJobParameters(jobInterface);
            jobInterface.setName(jobName);
            
            // create the task
            taskInterface = (SASTaskInterface)jobRetrievalService.newTask(TaskType.SAS_CODE);

            // set the task parameters
            taskInterface.setName(jobName);
            // A null logical server type falls back to "workspace". Stored process jobs always use
            // "storedprocess" and never read this setting.
            String serverType = jobParameters.getLogicalServerType();
            if (serverType != null)
            {
                taskInterface.setControl("LOGICAL_SERVER_TYPE", serverType);
            } else {
                taskInterface.setControl("LOGICAL_SERVER_TYPE", "workspace");
            }
            // setDefaultTaskParameters runs after LOGICAL_SERVER_TYPE is set. It may also load the
            // server context from application properties as a side effect.
            setDefaultTaskParameters(taskInterface);

        } catch (JobRetrievalException jre) {
            logger.error(RB.getString("JRS.returned.exception.txt"), jre);
            JobRequestResponseInterface jrr = new JobRequestResponse();
            jrr.setException(JobExecException.jobCreateException(RB.getString("JRS.returned.exception.txt"),jre));
            return jrr;
        }
        
        // Splits the code on line breaks (\n, \r or \r\n), with the terminators dropped. For
        // example, "data a;\nrun;" becomes ["data a;", "run;"]. An empty string yields an empty
        // list, and a null sasCode makes the StringReader constructor throw a
        // NullPointerException, which nothing in this method catches.
        List<String> sasCodeLines = new ArrayList<String>();
        
        // break apart the SAS code into individual lines
        try {
            BufferedReader reader = new BufferedReader(new StringReader(sasCode));
            String line; 
            while ((line = reader.readLine()) != null)
            {
                sasCodeLines.add(line);
            }
            reader.close();
        }
        catch(IOException e){
            // Reading from a StringReader is not expected to fail. If it did, the lines collected
            // so far would still be submitted, and only a log entry would show the failure.
            logger.error(String.format("IOException encountered converting submitted SAS code to a List for run instance %s: %s", jobName, e.getMessage()));
        }
        
        // The task is attached to the job only after its code is set. The job carries exactly one
        // task.
        taskInterface.setSASCode(sasCodeLines);
    
        List<TaskInterface> tasks = new ArrayList<TaskInterface>();
        tasks.add(taskInterface);
        jobInterface.setTasks(tasks);
    
        JobRequestResponseInterface jrr = submitJob(jobInterface);
        return jrr;
    }

    /**
     * Wraps a SAS Stored Process in a job and submits it for execution.
     * 
     * @param jobName
     * @param storedProcessPath
     * @return object containing the system jobID associated with the submitted job and the initial status of the job
     */
    @Override
    public JobRequestResponseInterface submitStoredProcessJob(
            String jobName,
            String storedProcessPath)
    {
        JobInterface jobInterface = null;
        StoredProcessTaskInterface taskInterface = null;

        // Create a job
        try
        {
            jobInterface = jobRetrievalService.newJob();
            // Here the name is set before the job defaults, while submitSASCodeJob sets it after.
            // This does not matter, because setDefaultJobParameters never touches the name.
            jobInterface.setName(jobName);

            // set the job parameters
            setDefaultJobParameters(jobInterface);
            
            // create the task
            taskInterface = (StoredProcessTaskInterface)jobRetrievalService.newTask(TaskType.STORED_PROCESS);
            
            // set task parameters
            taskInterface.setName(jobName);
            taskInterface.setControl("LOGICAL_SERVER_TYPE", "storedprocess");
            setDefaultTaskParameters(taskInterface);

        } catch (JobRetrievalException jre) {
            logger.error(RB.getString("JRS.returned.exception.txt"), jre);
            JobRequestResponseInterface jrr = new JobRequestResponse();
            jrr.setException(JobExecException.jobCreateException(RB.getString("JRS.returned.exception.txt"),jre));
            return jrr;
        }
        
        // The path is set outside the try because setStoredProcessPath declares no
        // JobRetrievalException. The name is set a second time, to the same value already given
        // inside the try.
        taskInterface.setStoredProcessPath(storedProcessPath);
        taskInterface.setName(jobName);
        
        // Add the task to a List
        List<TaskInterface> tasks = new ArrayList<TaskInterface>();
        tasks.add(taskInterface);
        jobInterface.setTasks(tasks);
    
        JobRequestResponseInterface jrr = submitJob(jobInterface);
        return jrr;
    }

    /**
     * Cancels the execution of a job.  Failures reported by JES are returned
     * as an exception in the response object.
     * 
     * @param jobID
     * @return object containing the system jobID of the canceled job
     */
    @Override
    public JobRequestResponseInterface cancelJob(String jobID)
    {
        JobRequestResponseInterface jrr = new JobRequestResponse();
        
        // The ID is set before the cancel call, so a failed cancel still reports which job it was
        // about to cancel.
        jrr.setSystemJobID(jobID);
        
        try
        {
            jobExecutionService.cancelJob(jobID);

        } catch (JobException je) {
            logger.error(RB.getString("JES.returned.exception.txt"), je);
            jrr.setException(JobExecException.jobCancelException(jobID,RB.getString("JES.returned.exception.txt"),je));
        
        } catch (Exception e) {
            logger.error(e);
            jrr.setException(JobExecException.jobCancelException(jobID,null,e));
        }
        
        return jrr;
    }

    /**
     * Gets the current status of a job or set of jobs.
     * 
     * @param jobIDs list of system job IDs of the jobs
     * @return object containing the system jobID and status of each submitted job
     */
    @Override
    public JobRequestResponseInterface getStatusForJobs(List<String> jobIDs)
    {
        JobRequestResponseInterface jrr = new JobRequestResponse();
        
        try
        {
            // get the statuses of all jobs
            List<JobStatus> jesStatuses = jobExecutionService.getStatusForJobs(jobIDs);
            
            // A null or empty result leaves the response without statuses. Callers must treat "no
            // statuses" and "no exception" as one possible outcome.
            if (jesStatuses != null && jesStatuses.size() > 0)
            {
                // save the statuses to the return object
                jrr.setJobStatuses(jesStatuses);
            }
        } 
        catch (JobException je) {
            logger.error(RB.getString("JES.returned.exception.txt"), je);
            // A job ID is attached to the exception only when exactly one was requested. A null
            // jobIDs list would throw a NullPointerException here, inside the catch block, and
            // that exception escapes the method.
            if (jobIDs.size() == 1)
            {
                jrr.setException(JobExecException.getJobStatusException(jobIDs.get(0),RB.getString("JES.returned.exception.txt"),je));
            } else {
                jrr.setException(JobExecException.getJobStatusException(null,RB.getString("JES.returned.exception.txt"),je));
            }
        } catch (Exception e) {
            logger.error(e);
            if (jobIDs.size() == 1)
            {
                jrr.setException(JobExecException.getJobStatusException(jobIDs.get(0),null,e));
            } else {
                jrr.setException(JobExecException.getJobStatusException(null,null,e));
            }
        }
        
        return jrr;
    }

    /**
     * Returns the jobs currently known to the JES system that match the query options.
     *
     * @param jobQueryOptions provide criteria for the query
     * @return object containing the system jobIDs of all jobs currently known to  JES
     */
    @Override
    public JobRequestResponseInterface queryJobs(JobQueryOptions jobQueryOptions)
    {
        JobRequestResponseInterface jrr = new JobRequestResponse();

        try
        {
            // get all of the jobIDs currently in the system
            List<String> jobIDs = jobExecutionService.getJobsInSystem(jobQueryOptions);

            // save the jobIDs in the return object
            jrr.setSystemJobIDs(jobIDs);

        } catch (JobException je) {
            logger.error(RB.getString("JES.returned.exception.txt"), je);
            jrr.setException(JobExecException.queryJobsException(RB.getString("JES.returned.exception.txt"),je));
        } catch (Exception e) {
            logger.error(e);
            jrr.setException(JobExecException.queryJobsException(null,e));
        }

        return jrr;
    }
    
    
    /**
     * Removes information associated with the job from JES. 
     * 
     * @param jobID
     * @return object containing the system jobID of the job that was released
     */
    @Override
    public JobRequestResponseInterface releaseJob(String jobID)
    {
        JobRequestResponseInterface jrr = new JobRequestResponse();
        
        jrr.setSystemJobID(jobID);
        
        try
        {
            jobExecutionService.releaseJob(jobID);
        } catch (JobException je) {
            logger.error(RB.getString("JES.returned.exception.txt"), je);
            jrr.setException(JobExecException.jobReleaseException(jobID,RB.getString("JES.returned.exception.txt"),je));
        } catch (Exception e) {
            // catch other problems (i.e. communication errors) so a JobRequestResponseInterface can still be returned
            logger.error(e);
            jrr.setException(JobExecException.jobReleaseException(jobID,null,e));
        }
        
        return jrr;
    }
    
    /**
     * Gets the SASLog for the specified job/task.
     * 
     * @param jobID
     * @param taskName
     * @return object containing the system jobID and list of SAS log lines
     */
    @Override
    public JobRequestResponseInterface getSASLog(String jobID, String taskName)
    {
        JobRequestResponseInterface jrr = new JobRequestResponse();

        jrr.setSystemJobID(jobID);
        
        try
        {
            // Stays null if no task matches or the list is empty. In that case the response
            // carries only the job ID, with no log and no exception.
            TaskResults taskResultsForLog = null;
    
            // first retrieve the job results for the specified jobID
            JobResults jobResults = jobExecutionService.getJobResults(jobID);
            // A null result or a null task list returns the response with only the job ID set.
            // This is not treated as an error.
            if (jobResults == null) return jrr;  // no results yet, so no logs either!
            
            // now get the TaskResults from the job - either the specific task or the first one in the list
            List<TaskResults> taskResults = jobResults.getTaskResults();
            if (taskResults == null) return jrr;
            
            // If the task name is null, then assume we want the first task.
            //
            if ((taskName == null) && (taskResults.size() > 0))
            {
                taskResultsForLog = taskResults.get(0);
            } else {
                // If a task was specified, then try to find it
                //
                for (TaskResults results : taskResults)
                {
                    if (results.getTaskName().equals(taskName))
                    {
                        taskResultsForLog = results;
                        break;  // found it!
                    }
                }
            }
    
            if (taskResultsForLog != null)
            {
                retrieveLogs(jobID,taskResultsForLog,jrr);
            }
        } catch (JobException je) {
            logger.error(RB.getString("JES.returned.exception.txt"), je);
            jrr.setException(JobExecException.getSASLogException(jobID,RB.getString("JES.returned.exception.txt"),je));
       } catch (Exception e) {
            logger.error(e);
            jrr.setException(JobExecException.getSASLogException(jobID,null,e));
        }
        
        return jrr;
    }
    
    /**
     * Centralizes retrieval and writing of the actual logs
     */
    private void retrieveLogs(String jobId, TaskResults taskResultsForLogs, JobRequestResponseInterface jrr) throws Exception
    {
        if (taskResultsForLogs != null)
        {
            SASLogSummary logSummary = taskResultsForLogs.getSASLogSummary();
            
            int numLines = logSummary.getNumLogLines();
            
            // get all of the log lines
            List<String>sasLog = jobExecutionService.getSASLogLines(jobId,taskResultsForLogs.getTaskName(),1,numLines);
            // The full log is stored in the response before errors are read, so it survives a
            // failure while extracting errors.
            jrr.setSASLog(sasLog);
            writeSASLogToMidtierLog("SASLog",sasLog);

            // Get the SASErrorLog
            List<LogLineItem> sasErrors = logSummary.getSASErrors().getItems();
            // Only error lines are copied, not their other item data. An empty list leaves the
            // error log unset rather than empty.
            if ((sasErrors != null) && (sasErrors.size() > 0))
            {
                List<String> errorLog = new ArrayList<String>(sasErrors.size());
                for (LogLineItem lineItem : sasErrors)
                {
                    errorLog.add(lineItem.getLine());
                }
                jrr.setSASErrorLog(errorLog);
                writeSASLogToMidtierLog("SASErrorLog",errorLog);
            } 
        }
    }
    
    /**
     * Writes out a SAS log to a midtier log file.  The log is written in chunks
     * of roughly 5000 characters.
     * 
     * @param logTitle the title for the log
     * @param saslog the SAS log
     */
    private void writeSASLogToMidtierLog(String logTitle, List<String> saslog)
    {
        try
        {

            if (saslog == null || saslog.size() == 0) return;
            
            // Go 5k at a time
            //
            int batchSize = 5000;
            // A batch is flushed once the buffer goes past 5000 characters, so a batch can exceed
            // that by one full line. For example, a buffer of 4990 characters plus a 100-character
            // line flushes at 5091. A single line longer than 5000 characters goes out alone.
            StringBuilder buffer = new StringBuilder(batchSize);
            // Logged at debug level under the runtime class's logger, so the logs only appear when
            // debug is enabled for that category.
            Logger log = Logger.getLogger(this.getClass());

            buffer.append("\n\n======= " + logTitle + " =======\n");

            int cnt = saslog.size();
            for (int i=0; i < cnt; i++)
            {
                buffer.append('\n');
                buffer.append(saslog.get(i));
                if (buffer.length() > batchSize)
                {
                    log.debug(buffer.toString());
                    buffer.setLength(0);
                }
            }
            
            // Flushes the last partial batch. The title header alone guarantees the buffer is
            // non-empty here, unless a batch was just flushed.
            if (buffer.length() > 0)
                log.debug(buffer.toString());

        } catch (Exception e) {
            // Don't need to trap this - it's just midtier logging
            Logger.getLogger(this.getClass()).warn("Could not write code execution log to midtier log file");
        }
    }
    
    /**
     * Gets the JobResults for a job.  The JobResults object can be queried for
     * various properties - an instance of the JobResults class contains a List of 
     * TaskResults objects, one for each task that was part of the job.  TaskResults objects
     * can be queried for the log summary of the Task. 
     * 
     * @param jobID system job identifier
     * @return object containing system jobID and the job results
     * 
     */
    @Override
    public JobRequestResponseInterface getJobResults(String jobID)
    {
        JobRequestResponseInterface jrr = new JobRequestResponse();

        jrr.setSystemJobID(jobID);

        // get the job results for the specified jobID 
        try
        {
            JobResults jesJobResults = jobExecutionService.getJobResults(jobID);

            // Save the results to the return object
            jrr.setJobResults(jesJobResults);

        } catch (JobException je) {
            logger.error(RB.getString("JES.returned.exception.txt"), je);
            jrr.setException(JobExecException.getJobResultsException(jobID,RB.getString("JES.returned.exception.txt"),je));
        } catch (Exception e) {
            logger.error(e);
            jrr.setException(JobExecException.getJobResultsException(jobID,null,e));
        }

        return jrr;
    }
    
    /**
     * Each limit is applied only when it is configured. A null leaves the JES job's own default in
     * place.
     */
    private void setDefaultJobParameters(JobInterface jesJobInterface)
    {
        JobExecutionType jet = jobParameters.getJobExecutionType();
        if (jet != null)
            jesJobInterface.setExecutionType(jet);
        
        JobPriorityType jpt = jobParameters.getJobPriorityType();
        if (jpt != null)
            jesJobInterface.setPriorityType(jpt);
            
        Long maxExecTime = jobParameters.getJobMaxExecutionTime();
        if (maxExecTime != null)
            jesJobInterface.setMaxExecutionTime(maxExecTime);
        
        Long maxQueueTime = jobParameters.getJobMaxQueuedTime();
        if (maxQueueTime != null)
            jesJobInterface.setMaxQueuedTime(maxQueueTime);

        Long maxTasksExecTime = jobParameters.getJobMaxExecutionTimeForTasks();
        if (maxTasksExecTime != null)
            jesJobInterface.setMaxExecutionTimeForTasks(maxTasksExecTime);

        Long maxTasksQueueTime = jobParameters.getJobMaxQueuedTimeForTasks();
        if (maxTasksQueueTime != null)
            jesJobInterface.setMaxQueuedTimeForTasks(maxTasksQueueTime);
    }
    
    private void setDefaultTaskParameters(TaskInterface task)
    {
        // The misspelled getter is the real API name. A null context triggers a one-time load from
        // application properties, and a successful load is cached in jobParameters for later
        // calls.
        String serverContext = jobParameters.getJobExecutonServerContextName();
        if (serverContext == null)
        {
            intializeConfiguration();
            serverContext = jobParameters.getJobExecutonServerContextName();
        }
        
        // Can still be null if the properties lack "risk.server.context" or the lookup failed. In
        // that case a null context is passed to the task.
        task.setServerContextName(serverContext);

        ReadSASLogListing readLogListing = new ReadSASLogListing();
        // Unlike the time limits, these settings are applied without a null check.
        readLogListing.setReadLog(jobParameters.getTaskReadLogSetting());
        readLogListing.setReadListing(jobParameters.getTaskReadListingSetting());
        task.setReadSASLogListingFromServer(readLogListing);

        task.setRunAsClientIdentityOnServer(jobParameters.getRunAsClientIdentity());

        Long maxExecTime = jobParameters.getTaskMaxExecutionTime();
        if (maxExecTime != null)
            task.setMaxExecutionTime(maxExecTime);
        
        Long maxQueueTime = jobParameters.getTaskMaxQueuedTime();
        if (maxQueueTime != null)
            task.setMaxQueuedTime(maxQueueTime);
    }
    
    private void intializeConfiguration()
    {
        Properties applicationProperties = null;
        try
        {
            // Failure here is logged and ignored, so the task is built without a context instead
            // of failing the submission.
            applicationProperties = configurationResolver.getApplicationProperties(RiskSessionHolder.getSession());
        } catch (Exception e) {
            logger.error("Unable to obtain server context.",e);
            return;
        }
        
        String context = null;
        // This scan is equivalent to a key lookup when keys are strings. The value is cast to
        // String, so a non-string value throws a ClassCastException, which is not caught here.
        for (Map.Entry<Object, Object> entry : applicationProperties.entrySet())
        {
            if (entry.getKey().equals("risk.server.context"))
            {
                context = (String)entry.getValue();
                break;
            }
        }

        // Store the server context found in the application properties
        // in the job parameters.
        //
        if (context != null)
        {
            jobParameters.setJobExecutonServerContextName(context);
        }
    }
}
