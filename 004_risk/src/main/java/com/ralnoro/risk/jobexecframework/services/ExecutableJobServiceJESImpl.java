/*
 * Adapts a job execution service and a job retrieval service to ExecutableJobService, catching
 * their exceptions and reporting them inside the returned response. The SAS code and stored
 * process paths build a one-task job with the retrieval service, apply defaults from the shared
 * JobParameters and hand the job to submitJob, which submits it and records the status fetched
 * right after. The other operations call the execution service once and store either its result or
 * a JobExecFrameworkException built by the matching factory. The task server context name is
 * loaded lazily from application properties the first time a task needs it, which depends on
 * setConfigurationResolver having been called.
 */
package com.ralnoro.risk.jobexecframework.services;

import com.ralnoro.risk.common.config.ConfigurationResolver;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.jobexecframework.JobParameters;
import com.ralnoro.risk.jobexecframework.JobRequestResponse;
import com.ralnoro.risk.jobexecframework.JobRequestResponseInterface;
import com.ralnoro.risk.jobexecframework.RB;
import com.ralnoro.risk.jobexecframework.exceptions.JobExecFrameworkException;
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

public class ExecutableJobServiceJESImpl implements ExecutableJobService  
{
	private final static Logger logger = Logger.getLogger(ExecutableJobServiceJESImpl.class);

	private JobExecutionServiceInterface jobExecutionService = null;
	private JobRetrievalServiceInterface jobRetrievalService = null;
	/**
	 * Shared defaults for jobs and tasks; setDefaultTaskParameters may also write the loaded
	 * server context name back into it, so later tasks reuse that value.
	 */
	private JobParameters jobParameters = null;
	/**
	 * Set only through setConfigurationResolver and read only when the server context name is
	 * still missing.
	 */
	private ConfigurationResolver configurationResolver;
	
	public ExecutableJobServiceJESImpl(JobExecutionServiceInterface jobExecutionService, JobRetrievalServiceInterface jobRetrievalService, JobParameters jobParameters)
	{
		this.jobExecutionService = jobExecutionService;
		this.jobRetrievalService = jobRetrievalService;
		this.jobParameters = jobParameters;
	}
	
	public void setConfigurationResolver(ConfigurationResolver configurationResolver)
	{
		this.configurationResolver = configurationResolver;
	}

	
	/* (non-Javadoc)
	 * @see com.ralnoro.risk.jobexecframework.services.ExecutableJobService#submitJob(com.ralnoro.svcs.jobexecution.client.JobInterface)
	 */
	@Override
	public JobRequestResponseInterface submitJob(JobInterface jesJobInterface) 
	{
		String jesJobID = null;
		JobRequestResponseInterface jrr = new JobRequestResponse();
		
		try
		{
			// The ID is stored before the status lookup, so a failure fetching the status still
			// leaves the submitted job's ID in the response.
			jesJobID = jobExecutionService.submitJob(jesJobInterface);
			jrr.setSystemJobID(jesJobID);
		
			// Fetch the status of the submitted job
			JobStatus jesJobStatus = jobExecutionService.getJobStatus(jesJobID);
		
			jrr.addJobStatus(jesJobStatus);
		}
		catch(JobException je)
		{
			// A JobException gets the service-specific text appended after the generic submit
			// message with a colon; any other exception gets only the generic message.
			jrr.setException(JobExecFrameworkException.jobSubmitException(RB.getString("JES.returned.exception.txt"), je));
		}
		catch(Exception e)
		{
			jrr.setException(JobExecFrameworkException.jobSubmitException(null, e));
		}
		
		return jrr;
	}

	/**
	 * Builds a one-task SAS code job named jobName, splits sasCode into lines and submits it
	 * through submitJob; a JobRetrievalException while building returns a response holding a
	 * create exception without submitting anything.
	 */
	@Override
	public JobRequestResponseInterface submitSASCodeJob(String jobName, String sasCode) 
	{	
		JobInterface jobInterface = null;
		SASTaskInterface taskInterface = null;

		try 
		{
			jobInterface = jobRetrievalService.newJob();
			
			setDefaultJobParameters(jobInterface);
			
			jobInterface.setName(jobName);

			// newTask is asked for SAS_CODE, so its result is used as a SASTaskInterface to reach
			// setSASCode later.
			taskInterface = (SASTaskInterface)jobRetrievalService.newTask(TaskType.SAS_CODE);
			
			taskInterface.setName(jobName);

			// A configured logical server type wins; when none is set the task runs on the pooled
			// workspace server type.
			String serverType = jobParameters.getLogicalServerType();
			if(serverType != null)
				taskInterface.setControl("LOGICAL_SERVER_TYPE", serverType);
			else
				taskInterface.setControl("LOGICAL_SERVER_TYPE", ExecutableJobService.POOLED_WORKSPACE_SERVER_TYPE);
			
			// May trigger the one-time server context load described in setDefaultTaskParameters.
			setDefaultTaskParameters(taskInterface);
		} 
		catch (JobRetrievalException jre) 
		{
			logger.error(RB.getString("JRS.returned.exception.txt"), jre);

			JobRequestResponseInterface jrr = new JobRequestResponse();
			jrr.setException(JobExecFrameworkException.jobCreateException(RB.getString("JRS.returned.exception.txt"), jre));
			return jrr;
		}
		
		// Splits the code on line terminators, so "a\r\nb\nc" becomes three entries and an empty
		// string gives an empty list.
		List<String>sasCodeLines = new ArrayList<String>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new StringReader(sasCode));
			String line;
			while ((line = reader.readLine()) != null) {
				sasCodeLines.add(line);
			}
			reader.close();
		} catch (IOException e) {
			// On a read failure the lines collected so far are still set and the job is still
			// submitted.
			logger.error(String.format("IOException encountered converting submitted SAS code to a List for run instance %s: %s", jobName, e.getMessage()));
		}
		taskInterface.setSASCode(sasCodeLines);
		
		// Add the task to the job then submit
		List<TaskInterface>tasks = new ArrayList<TaskInterface>();
		tasks.add(taskInterface);
		jobInterface.setTasks(tasks);
		

		// Submission errors come back inside the response from submitJob rather than as
		// exceptions.
		JobRequestResponseInterface jrr = submitJob(jobInterface);
		
		return jrr;
	}

	
	/**
	 * Same flow as submitSASCodeJob, but the single task is a stored process task that always runs
	 * on the stored process server type and points at applicationPath.
	 */
	@Override
	public JobRequestResponseInterface submitStoredProcessJob(String jobIdentifierPrefix, String applicationPath) 
	{
		JobInterface jobInterface = null;
		StoredProcessTaskInterface taskInterface = null;
		
		try 
		{
			jobInterface = jobRetrievalService.newJob();
			jobInterface.setName(jobIdentifierPrefix);
			
			setDefaultJobParameters(jobInterface);
			
			taskInterface = (StoredProcessTaskInterface)jobRetrievalService.newTask(TaskType.STORED_PROCESS);
			taskInterface.setName(jobIdentifierPrefix);
			taskInterface.setControl("LOGICAL_SERVER_TYPE", STORED_PROCESS_SERVER_TYPE);
			
			setDefaultTaskParameters(taskInterface);
		} 
		catch (JobRetrievalException jre) 
		{
			logger.error(RB.getString("JRS.returned.exception.txt"), jre);
			JobRequestResponseInterface jrr = new JobRequestResponse();
			jrr.setException(JobExecFrameworkException.jobCreateException(RB.getString("JRS.returned.exception.txt"), jre));
			
			return jrr;
		}
		
		// The path is set only after creation succeeded, since the error branch returns early.
		taskInterface.setStoredProcessPath(applicationPath);
		taskInterface.setName(jobIdentifierPrefix);
				
		// Add the task to the job then submit
		List<TaskInterface>tasks = new ArrayList<TaskInterface>();
		tasks.add(taskInterface);
		jobInterface.setTasks(tasks);
		
		JobRequestResponseInterface jrr = submitJob(jobInterface);

		return jrr;
	}
	
	
	/* (non-Javadoc)
	 * @see com.ralnoro.risk.jobexecframework.services.ExecutableJobService#cancelJob(java.lang.String)
	 */
	@Override
	public JobRequestResponseInterface cancelJob(String systemID) 
	{
		JobRequestResponseInterface jrr = new JobRequestResponse();
		// The ID is recorded before the call so the response identifies the job even when
		// cancelling fails.
		jrr.setSystemJobID(systemID);
		
		try
		{
			jobExecutionService.cancelJob(systemID);
		}
		catch(JobException je)
		{
			logger.error(RB.getString("JES.returned.exception.txt"), je);
			// jobCancelException has only a format key, so its message always has systemID
			// substituted in, even when it is null.
			jrr.setException(JobExecFrameworkException.jobCancelException(systemID, RB.getString("JES.returned.exception.txt"), je));
		}
		catch(Exception e)
		{
			logger.error(e);
			jrr.setException(JobExecFrameworkException.jobCancelException(systemID, null, e));
		}
		
		return jrr;
	}

	
	/* (non-Javadoc)
	 * @see com.ralnoro.risk.jobexecframework.services.ExecutableJobService#getStatusForJobs(java.util.List)
	 */
	@Override
	public JobRequestResponseInterface getStatusForJobs(List<String> jobIDs) 
	{
		JobRequestResponseInterface jrr = new JobRequestResponse();
		
		try
		{
			List<JobStatus> jesStatuses = jobExecutionService.getStatusForJobs(jobIDs);
			
			// A null or empty result leaves the response's status list unset rather than setting
			// an empty list.
			if(jesStatuses != null && jesStatuses.size() > 0)
			{
				jrr.setJobStatuses(jesStatuses);	
			}
		}
		catch(JobException je)
		{
			logger.error(RB.getString("JES.returned.exception.txt"), je);
			// With exactly one ID the message names that job; otherwise null selects the generic
			// status text. For example ["J1"] gives the per-job format with J1, while ["J1","J2"]
			// gives the generic text.
			if(jobIDs.size() == 1)
				jrr.setException(JobExecFrameworkException.getJobStatusException(jobIDs.get(0), RB.getString("JES.returned.exception.txt"), je));
			else
				jrr.setException(JobExecFrameworkException.getJobStatusException(null, RB.getString("JES.returned.exception.txt"), je));

		}
		catch(Exception e)
		{
			logger.error(e);
			if(jobIDs.size() == 1)
				jrr.setException(JobExecFrameworkException.getJobStatusException(jobIDs.get(0), null, e));
			else
				jrr.setException(JobExecFrameworkException.getJobStatusException(null, null, e));
		}
		
		return jrr;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.risk.jobexecframework.services.ExecutableJobService#queryJobs(com.ralnoro.svcs.jobexecution.client.JobQueryOptions)
	 */
	@Override
	public JobRequestResponseInterface queryJobs(JobQueryOptions jobQueryOpts) 
	{
		JobRequestResponseInterface jrr = new JobRequestResponse();
		List<String> jobIDs = null;
		
		try
		{
			jobIDs = jobExecutionService.getJobsInSystem(jobQueryOpts);
			// The IDs are stored as returned, with no null or empty check as in getStatusForJobs.
			jrr.setSystemJobIDs(jobIDs);
		}
		catch(JobException je)
		{
			logger.error(RB.getString("JES.returned.exception.txt"), je);
			jrr.setException(JobExecFrameworkException.queryJobsException(RB.getString("JES.returned.exception.txt"), je));
		}
		catch(Exception e)
		{
			logger.error(e);
			jrr.setException(JobExecFrameworkException.queryJobsException(null, e));
		}
		
		return jrr;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.risk.jobexecframework.services.ExecutableJobService#releaseJob(java.lang.String)
	 */
	@Override
	public JobRequestResponseInterface releaseJob(String jobID) 
	{
		JobRequestResponseInterface jrr = new JobRequestResponse();
		// Recorded before the call, as in cancelJob, so a failed release still reports which job
		// it was.
		jrr.setSystemJobID(jobID);
		
		try
		{
			jobExecutionService.releaseJob(jobID);
		}
		catch(JobException je)
		{
			logger.error(RB.getString("JES.returned.exception.txt"), je);
			// jobReleaseException always formats jobID into its text, with no generic fallback.
			jrr.setException(JobExecFrameworkException.jobReleaseException(jobID, RB.getString("JES.returned.exception.txt"), je));
		}
		catch(Exception e)
		{
			logger.error(e);
			jrr.setException(JobExecFrameworkException.jobReleaseException(jobID, null, e));
		}
		
		return jrr;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.risk.jobexecframework.services.ExecutableJobService#getSASLog(java.lang.String, java.lang.String)
	 */
	@Override
	public JobRequestResponseInterface getSASLog(String jobID, String taskName) 
	{
		JobRequestResponseInterface jrr = new JobRequestResponse();
		jrr.setSystemJobID(jobID);
		
		try
		{
			TaskResults taskResultsForLog = null; // Task we will look at for the SAS logs

			// The log is located through the job's results; a null result or null task list
			// returns the response with only the job ID set.
			JobResults jobResults = jobExecutionService.getJobResults(jobID);
			if(jobResults == null)
				return jrr;

			List<TaskResults> taskResults = jobResults.getTaskResults();
			if( taskResults == null)
				return jrr;

			// Use the first task if no taskname was specified
			if(taskName == null && taskResults.size() > 0)
				taskResultsForLog = taskResults.get(0);
			else
			{
				// Reached with a task name, or with no name and an empty task list where there is
				// nothing to scan; the first task whose name exactly equals taskName is taken.
				for(TaskResults results : taskResults)
					if(results.getTaskName().equals(taskName))
					{
						taskResultsForLog = results;
						break;
					}
			}

			// When no task matches, the response carries neither a log nor an exception.
			if(taskResultsForLog != null)
				retrieveLogs(jobID, taskResultsForLog, jrr);
		} 
		catch(JobException je)
		{
			logger.error(RB.getString("JES.returned.exception.txt"), je);
			// getSASLogException uses only its plain-text key, so jobID does not appear in this
			// message.
			jrr.setException(JobExecFrameworkException.getSASLogException(jobID, RB.getString("JES.returned.exception.txt"), je));
		} 
		catch(Exception e)
		{
			logger.error(e);
			jrr.setException(JobExecFrameworkException.getSASLogException(jobID, null, e));
		}

		return jrr;
	}


	/**
	 * Reads every log line of the chosen task into the response, then collects the lines of the
	 * summary's SAS error items into a separate error log, echoing both to the debug log;
	 * exceptions propagate to getSASLog, which wraps them.
	 */
	private void retrieveLogs(String jobId, TaskResults taskResultsForLogs, JobRequestResponseInterface jrr) throws Exception 
	{
		if (taskResultsForLogs != null) { // Task we will look at for the SAS logs
			SASLogSummary logSummary = taskResultsForLogs.getSASLogSummary();
			int numLines = logSummary.getNumLogLines();
			List<String> log = jobExecutionService.getSASLogLines(jobId, taskResultsForLogs.getTaskName(), 1, numLines);

			jrr.setSASLog(log);
			// Also write to the midtier log for debug purposes...
			writeSASLogToMidtierLog("SASLog", log);

			List<LogLineItem> sasErrors = logSummary.getSASErrors().getItems();
			// The error log is set only when at least one error item exists, so a run without
			// errors leaves it unset.
			if (sasErrors != null && sasErrors.size() > 0) 
			{
				List<String> errorLog = new ArrayList<>(sasErrors.size());
				for (LogLineItem lineItem : sasErrors) 
				{
					errorLog.add(lineItem.getLine());
				}
				jrr.setSASErrorLog(errorLog);
				// Also write error log to the midtier log for debug purposes...
				writeSASLogToMidtierLog("SASErrorLog", errorLog);
			}
		}
	}

	// Debug routine to write SAS log to the midtier log in chunks
	private void writeSASLogToMidtierLog(String logTitle, List<String> saslog) {
		try {
			if (saslog == null || saslog.size() == 0) {
				// Nothing to do
				return;
			}
			// The buffer is flushed as soon as its length passes 5000, so a message can exceed
			// 5000 by up to one line; with 3000-character lines each flush holds two lines (about
			// 6000 characters).
			StringBuilder buffer = new StringBuilder(5000);
			Logger log = Logger.getLogger(getClass());

			buffer.append("\n\n======= " + logTitle + " =======\n");
			int cnt = saslog.size();
			for (int i = 0; i < cnt; i++) {
				buffer.append('\n');
				buffer.append(saslog.get(i));

				// Write out...
				if (buffer.length() > 5000) {
					log.debug(buffer.toString());
					// Resetting the length keeps the buffer's capacity for the next batch.
					buffer.setLength(0); // reset
				}
			}
			// Write last bit...
			if (buffer.length() > 0)
				log.debug(buffer.toString());

		} catch (Exception e) {
			// Any failure is only logged as a warning, so echoing the log never breaks retrieval
			// of the log itself.
			Logger.getLogger(getClass()).warn("Could not write code execution log to midtier log file");
		}
	}


	/* (non-Javadoc)
	 * @see com.ralnoro.risk.jobexecframework.services.ExecutableJobService#getJobResults(java.lang.String)
	 */
	@Override
	public JobRequestResponseInterface getJobResults(String jobID) 
	{
		JobRequestResponseInterface jrr = new JobRequestResponse();
		jrr.setSystemJobID(jobID);
		
		try
		{
			JobResults jesJobResults = jobExecutionService.getJobResults(jobID);
			jrr.setJobResults(jesJobResults);
		}
		catch(JobException je)
		{
			logger.error(RB.getString("JES.returned.exception.txt"), je);
			// getJobResultsException has only a format key, so jobID is formatted into the message
			// in both branches.
			jrr.setException(JobExecFrameworkException.getJobResultsException(jobID, RB.getString("JES.returned.exception.txt"), je));
		}
		catch(Exception e)
		{
			logger.error(e);
			jrr.setException(JobExecFrameworkException.getJobResultsException(jobID, null, e));
		}
		
		return jrr;
	}

	
	/**
	 * Set the default job parameters in the specified job interface
	 */
	private void setDefaultJobParameters(JobInterface jesJobInterface)
	{
		// Defaults are in jobParameters
		JobExecutionType jet = jobParameters.getJobExecutionType();
		// Each job default is copied only when non-null, so an unset default leaves whatever value
		// the job already had from newJob.
		if(jet != null)
			jesJobInterface.setExecutionType(jet);

		JobPriorityType jpt = jobParameters.getJobPriorityType();
		if(jpt != null)
			jesJobInterface.setPriorityType(jpt);

		Long maxExecTime = jobParameters.getJobMaxExecutionTime();
		if(maxExecTime != null)
			jesJobInterface.setMaxExecutionTime(maxExecTime);
		
		Long maxQueueTime = jobParameters.getJobMaxQueuedTime();
		if(maxQueueTime != null)
			jesJobInterface.setMaxQueuedTime(maxQueueTime);

		Long maxTasksExecTime = jobParameters.getJobMaxExecutionTimeForTasks();
		if(maxTasksExecTime != null)
			jesJobInterface.setMaxExecutionTimeForTasks(maxTasksExecTime);
		
		Long maxTasksQueueTime = jobParameters.getJobMaxQueuedTimeForTasks();
		if(maxTasksQueueTime != null)
			jesJobInterface.setMaxQueuedTimeForTasks(maxTasksQueueTime);
	}
		
	
	/**
	 * Copies task defaults into the task: the server context name is always set, possibly to null
	 * when loading fails, the read log and listing flags are always copied, and the time limits
	 * only when configured.
	 */
	private void setDefaultTaskParameters(TaskInterface task)
	{
		String serverContext = jobParameters.getJobExecutonServerContextName();
		// A missing context triggers a lazy load; once found it is stored in jobParameters so
		// later tasks skip this step, but if nothing is found every task retries the load.
		if(serverContext == null)
		{
			// Ensure the configurations are read
			intializeConfiguration();
			serverContext = jobParameters.getJobExecutonServerContextName();
		}
		
		task.setServerContextName(serverContext);
	
		ReadSASLogListing readLogListing = new ReadSASLogListing();
		readLogListing.setReadLog(jobParameters.getTaskReadLogSetting());
		readLogListing.setReadListing(jobParameters.getTaskReadListingSetting());
		task.setReadSASLogListingFromServer(readLogListing);

		
		Long maxExecTime = jobParameters.getTaskMaxExecutionTime();
		if(maxExecTime != null)
			task.setMaxExecutionTime(maxExecTime);
		
		Long maxQueueTime = jobParameters.getTaskMaxQueuedTime();
		if(maxQueueTime != null)
			task.setMaxQueuedTime(maxQueueTime);

	}
	
	/**
	 * Initializes the server context
	 */

	private void intializeConfiguration() // Ensures that the configuration has been initialized on the first run.
	   {
	    	Properties applicationProperties = null;
	    	try
	    	{
	    		// Any failure here, including a resolver that was never set, is only logged and
	    		// leaves the context unset.
	    		applicationProperties = configurationResolver.getApplicationProperties(RiskSessionHolder.getSession());
	    	}
	    	catch(Exception e)
	    	{
	    		logger.error("Unable to obtain server context.", e);
	    		return;
	    	}

	    	String context = null;

	    	// Scans the properties for the exact key risk.server.context and stops at the first
	    	// match.
	    	for(Map.Entry<Object, Object> entry : applicationProperties.entrySet())
	    	{
	    		if(entry.getKey().equals("risk.server.context"))
	    		{	
	    			context = (String)entry.getValue();
	    			break;
	    		}
	    	}
	    	
	    	// Only a found value is stored; otherwise the context name stays null.
	    	if(context != null)
	    		jobParameters.setJobExecutonServerContextName(context);
	    }
}
