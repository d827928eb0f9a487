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
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 
 * Implements the ExecutableJobService interface to provide job management
 * (submit, cancel, get status, etc) capabilities using JES APIs.
 * 
 *
 */
public class ExecutableJobServiceJESImpl implements ExecutableJobService {

	/**
	 * Shared class logger; writeSASLogToMidtierLog looks up its own logger by runtime class, so
	 * subclasses log SAS logs under their own name.
	 */
	private static final Logger logger = Logger.getLogger(ExecutableJobServiceJESImpl.class);
	private JobExecutionServiceInterface jobExecutionService;
	private JobRetrievalServiceInterface jobRetrievalService;
	private JobParameters jobParameters;
	private ConfigurationResolver configurationResolver;

	/**
	 * The configuration resolver is not a constructor argument. It must be set before any task is
	 * built while the job parameters lack a server context name, or the lookup fails.
	 */
	public ExecutableJobServiceJESImpl(JobExecutionServiceInterface jobExecutionService, JobRetrievalServiceInterface jobRetrievalService,
			JobParameters jobParameters) {
		this.jobExecutionService = jobExecutionService;
		this.jobRetrievalService = jobRetrievalService;
		this.jobParameters = jobParameters;
	}

	public void setConfigurationResolver(ConfigurationResolver configurationResolver) {
		this.configurationResolver = configurationResolver;
	}

	/**
	 * This method submits a JES Job to JES Submit Service
	 * 
	 * @return JobRequestResponse
	 */
	@Override
	public JobRequestResponseInterface submitJob(JobInterface job) {
		JobRequestResponseInterface jrr = new JobRequestResponse();

		try {
			// The status is fetched straight after submission so the response carries both the ID
			// and an initial status. If that lookup throws, the response holds the ID and a submit
			// exception together.
			String jesJobID = this.jobExecutionService.submitJob(job);
			jrr.setSystemJobID(jesJobID);
			JobStatus jesJobStatus = this.jobExecutionService.getJobStatus(jesJobID);
			jrr.addJobStatus(jesJobStatus);
		}
		catch (JobException je) {
			jrr.setException(JobExecException.jobSubmitException(RB.getString("JES.returned.exception.txt"), je));
		}
		catch (Exception e) {
			jrr.setException(JobExecException.jobSubmitException(null, e));
		}

		return jrr;
	}

	/**
	 * Method to create and submit a single SAS Code Task job to JES.
	 * 
	 * @param jobName name of the job. In this case we use this as job name, task
	 *                name, program name
	 * @param sasCode SAS code
	 * 
	 * @return System JobID if successfully submitted.
	 */
	@Override
	public JobRequestResponseInterface submitSASCodeJob(String jobName, String sasCode) {

		// The job name doubles as the single task name, giving one-element task and code lists.
		return submitSASCodeJob(jobName, Arrays.asList(jobName), Arrays.asList(sasCode));

	}

	/**
	 * Method to create and submit a SAS Code Task job to JES.
	 * 
	 * @param jobName   name of the job.
	 * @param taskNames A list of Names for each SAS code block.
	 * @param sasCode   A List of SasCode block to be run
	 * 
	 * @return System JobID if successfully submitted.
	 */
	@Override
	public JobRequestResponseInterface submitSASCodeJob(String jobName, List<String> taskNames, List<String> sasCode) {

		JobInterface jobInterface = null;
		SASTaskInterface taskInterface = null;

		// create the list of tasks
		List<TaskInterface> tasks = null;

		tasks = new ArrayList<TaskInterface>();

		// create single or multiple tasks
		try {

			jobInterface = this.jobRetrievalService.newJob();
			setDefaultJobParameters(jobInterface);

			jobInterface.setName(jobName);

			// The loop is driven by taskNames, so sasCode must have at least as many entries. For
			// example, two names with one code block throws IndexOutOfBoundsException, which is
			// not caught here.
			for (int i = 0; i < taskNames.size(); i++) {
				taskInterface = createSASCodeTask(taskNames.get(i), sasCode.get(i));
				tasks.add(taskInterface);
			}

		}
		catch (JobRetrievalException jre) {
			logger.error(RB.getString("JRS.returned.exception.txt"), jre);
			JobRequestResponseInterface jrr = new JobRequestResponse();
			jrr.setException(JobExecException.jobCreateException(RB.getString("JRS.returned.exception.txt"), jre));
			return jrr;
		}
		catch (IOException e) {
			// An IOException is only logged. Tasks built before it are still submitted and later
			// ones are dropped, so the job may run with fewer tasks than names.
			logger.error(String.format("IOException encountered converting submitted SAS code to a List for run instance %s: %s", jobName, e.getMessage()));
		}

		// If newJob itself threw, the method has already returned, so jobInterface is non-null
		// here.
		jobInterface.setTasks(tasks);

		JobRequestResponseInterface jrr = submitJob(jobInterface);
		return jrr;

	}

	/**
	 * Builds a SAS code task whose code is the given text split into lines.
	 * 
	 * @param taskName name of the task
	 * @param sasCode  SAS code to run in the task
	 * @return the configured task
	 */
	private SASTaskInterface createSASCodeTask(String taskName, String sasCode) throws JobRetrievalException, IOException {
		List<String> sasCodeLines = new ArrayList<String>();

		// Splits on \n, \r or \r\n, so line endings are normalized and a trailing line break adds
		// no empty line. An empty string yields an empty line list.
		BufferedReader reader = new BufferedReader(new StringReader(sasCode));

		String line;
		while ((line = reader.readLine()) != null) {
			sasCodeLines.add(line);
		}

		reader.close();

		SASTaskInterface taskInterface = (SASTaskInterface) this.jobRetrievalService.newTask(TaskType.SAS_CODE);
		taskInterface.setName(taskName);
		taskInterface.setSASCode(sasCodeLines);

		String serverType = this.jobParameters.getLogicalServerType();
		// An explicit server type in the job parameters overrides the workspace default.
		if (serverType != null) {
			taskInterface.setControl("LOGICAL_SERVER_TYPE", serverType);
		}
		else {
			taskInterface.setControl("LOGICAL_SERVER_TYPE", WORKSPACE_SERVER_TYPE);
		}
		// Must run after the server type control is set, since it may resolve the server context
		// through configuration.
		setDefaultTaskParameters(taskInterface);
		return taskInterface;
	}

	/**
	 * Method to create and submit a stored process job to JES.
	 * 
	 * @param jobName          name of the job
	 * @param storedProcessLoc stored process path
	 * 
	 * @return System JobID if successfully submitted.
	 */
	@Override
	public JobRequestResponseInterface submitStoredProcessJob(String jobName, String storedProcessLoc) {

		JobInterface jobInterface = null;
		StoredProcessTaskInterface taskInterface = null;

		// create the list of tasks

		try {

			jobInterface = this.jobRetrievalService.newJob();
			jobInterface.setName(jobName);
			// Unlike the SAS code path, the name is set before defaults here; defaults touch
			// neither name, so the order is harmless either way.
			setDefaultJobParameters(jobInterface);

			// get stored process task
			taskInterface = (StoredProcessTaskInterface) this.jobRetrievalService.newTask(TaskType.STORED_PROCESS);
			taskInterface.setName(jobName);

			// Stored process tasks ignore the configured logical server type.
			taskInterface.setControl("LOGICAL_SERVER_TYPE", STORED_PROCESS_SERVER_TYPE);
			setDefaultTaskParameters(taskInterface);

		}
		catch (JobRetrievalException jre) {
			logger.error(RB.getString("JRS.returned.exception.txt"), jre);
			JobRequestResponseInterface jrr = new JobRequestResponse();
			jrr.setException(JobExecException.jobCreateException(RB.getString("JRS.returned.exception.txt"), jre));
			return jrr;
		}

		// set stored process path, jes will handle the validity of this path!
		taskInterface.setStoredProcessPath(storedProcessLoc);
		// Repeats the name set inside the try; the task name always equals the job name.
		taskInterface.setName(jobName);

		List<TaskInterface> tasks = new ArrayList<TaskInterface>();
		tasks.add(taskInterface);

		jobInterface.setTasks(tasks);

		JobRequestResponseInterface jrr = submitJob(jobInterface);
		return jrr;
	}

	/**
	 * The response carries the given ID even when cancellation fails.
	 */
	@Override
	public JobRequestResponseInterface cancelJob(String jobID) {

		JobRequestResponseInterface jrr = new JobRequestResponse();
		jrr.setSystemJobID(jobID);

		try {
			// request cancellation only; the job status is not fetched here
			this.jobExecutionService.cancelJob(jobID);

		}
		catch (JobException je) {
			logger.error(RB.getString("JES.returned.exception.txt"), je);
			jrr.setException(JobExecException.jobCancelException(jobID, RB.getString("JES.returned.exception.txt"), je));
		}
		catch (Exception e) {
			logger.error(e);
			jrr.setException(JobExecException.jobCancelException(jobID, null, e));
		}

		return jrr;
	}

	@Override
	public JobRequestResponseInterface getStatusForJobs(List<String> jobIDs) {

		JobRequestResponseInterface jrr = new JobRequestResponse();

		try {
			List<JobStatus> jesStatuses = this.jobExecutionService.getStatusForJobs(jobIDs);

			// With a null or empty status list, the response's statuses stay unset rather than
			// becoming an empty list.
			if (jesStatuses != null && jesStatuses.size() > 0) {
				jrr.setJobStatuses(jesStatuses);
			}

		}
		catch (JobException je) {
			logger.error(RB.getString("JES.returned.exception.txt"), je);
			// Only a single requested ID is attached to the exception; with several IDs, none is
			// named. A null jobIDs list would throw again inside this handler.
			if (jobIDs.size() == 1) {
				jrr.setException(JobExecException.getJobStatusException(jobIDs.get(0), RB.getString("JES.returned.exception.txt"), je));
			}
			else {
				jrr.setException(JobExecException.getJobStatusException(null, RB.getString("JES.returned.exception.txt"), je));
			}
		}
		catch (Exception e) {
			logger.error(e);
			if (jobIDs.size() == 1) {
				jrr.setException(JobExecException.getJobStatusException(jobIDs.get(0), null, e));
			}
			else {
				jrr.setException(JobExecException.getJobStatusException(null, null, e));
			}
		}

		return jrr;
	}

	@Override
	public JobRequestResponseInterface queryJobs(JobQueryOptions jobQueryOptions) {

		JobRequestResponseInterface jrr = new JobRequestResponse();

		try {
			List<String> jobIDs = this.jobExecutionService.getJobsInSystem(jobQueryOptions);
			jrr.setSystemJobIDs(jobIDs);

		}
		catch (JobException je) {
			logger.error(RB.getString("JES.returned.exception.txt"), je);
			jrr.setException(JobExecException.queryJobsException(RB.getString("JES.returned.exception.txt"), je));

		}
		catch (Exception e) {
			logger.error(e);
			jrr.setException(JobExecException.queryJobsException(null, e));
		}

		return jrr;
	}

	/**
	 * Returns the requested ID, not a value from the server.
	 */
	@Override
	public JobRequestResponseInterface releaseJob(String jobID) {

		JobRequestResponseInterface jrr = new JobRequestResponse();
		jrr.setSystemJobID(jobID);

		try {
			// request release of the job
			this.jobExecutionService.releaseJob(jobID);

		}
		catch (JobException je) {
			logger.error(RB.getString("JES.returned.exception.txt"), je);
			jrr.setException(JobExecException.jobReleaseException(jobID, RB.getString("JES.returned.exception.txt"), je));
		}

		catch (Exception e) {
			logger.error(e);
			jrr.setException(JobExecException.jobReleaseException(jobID, null, e));
		}

		return jrr;
	}

	@Override
	public JobRequestResponseInterface getSASLog(String jobID, String taskName) {

		JobRequestResponseInterface jrr = new JobRequestResponse();
		jrr.setSystemJobID(jobID);

		try {
			TaskResults taskResultsForLog = null;
			JobResults jobResults = this.jobExecutionService.getJobResults(jobID);
			if (jobResults == null) {
				return jrr;
			}

			List<TaskResults> taskResults = jobResults.getTaskResults();

			if (null == taskResults) {
				return jrr;
			}
			// A named task is matched exactly; if none matches, no log is set and no error is
			// raised. The size check means an empty list goes through the search, so get(0) on it
			// is never reached.
			if ((taskName != null) || taskResults.size() <= 0) {
				for (TaskResults results : taskResults) {
					// Matching calls equals on each result's task name, so a result with a null
					// name throws and lands in the generic handler.
					if (results.getTaskName().equals(taskName)) {
						taskResultsForLog = results;
						break;
					}
				}
			}
			else {
				// use the first task
				taskResultsForLog = taskResults.get(0);
			}

			if (null != taskResultsForLog) {
				retrieveLogs(jobID, taskResultsForLog, jrr);
			}

		}
		catch (JobException je) {
			logger.error(RB.getString("JES.returned.exception.txt"), je);
			jrr.setException(JobExecException.getSASLogException(jobID, RB.getString("JES.returned.exception.txt"), je));
		}
		catch (Exception e) {
			logger.error(e);
			jrr.setException(JobExecException.getSASLogException(jobID, null, e));
		}

		return jrr;
	}

	/**
	 * Reads the whole log from line 1 up to the summary's line count, then keeps only the error
	 * lines separately. The SASErrors holder is assumed non-null here.
	 */
	private void retrieveLogs(String jobId, TaskResults taskResultsForLogs, JobRequestResponseInterface jrr) throws Exception {

		if (null != taskResultsForLogs) {

			SASLogSummary logSummary = taskResultsForLogs.getSASLogSummary();
			int numLines = logSummary.getNumLogLines();
			List<String> log = jobExecutionService.getSASLogLines(jobId, taskResultsForLogs.getTaskName(), 1, numLines);
			jrr.setSASLog(log);

			writeSASLogToMidtierLog("SASLog", log);

			List<LogLineItem> sasErrors = logSummary.getSASErrors().getItems();
			if (sasErrors != null && sasErrors.size() > 0) {
				List<String> errorLog = new ArrayList<String>(sasErrors.size());
				for (LogLineItem lineItem : sasErrors) {
					errorLog.add(lineItem.getLine());
				}
				jrr.setSASErrorLog(errorLog);

				writeSASLogToMidtierLog("SASErrorLog", errorLog);
			}
		}
	}

	private void writeSASLogToMidtierLog(String logTitle, List<String> saslog) {

		try {

			if (saslog == null || saslog.size() == 0) {
				return;
			}

			// Output is flushed whenever the buffer passes 5000 characters. One entry may exceed
			// that, so debug messages are roughly, not strictly, 5000 characters.
			final int LEN = 5000;
			StringBuilder buffer = new StringBuilder(LEN);
			// Logs at debug level only, so nothing shows unless debug is enabled for this class.
			Logger log = Logger.getLogger(getClass());

			buffer.append("\n\n======= " + logTitle + " =======\n");

			int cnt = saslog.size();
			for (int i = 0; i < cnt; i++) {
				buffer.append('\n');
				buffer.append(saslog.get(i));
				if (buffer.length() > LEN) {
					log.debug(buffer.toString());
					buffer.setLength(0);
				}
			}
			if (buffer.length() > 0) {
				log.debug(buffer.toString());
			}
		}
		catch (Exception e) {
			Logger.getLogger(getClass()).warn("Could not write code execution log to midtier log file");
		}
	}

	/**
	 * Method to get the results of an already submitted job.
	 * 
	 * @param jobID System assigned JobID, results of which are desired
	 * @return JobResults if the job has results.
	 * 
	 */
	@Override
	public JobRequestResponseInterface getJobResults(String jobID) {

		// Results are stored as returned, so they may be null without an exception.
		JobRequestResponseInterface jrr = new JobRequestResponse();
		jrr.setSystemJobID(jobID);

		try {
			JobResults jesJobResults = this.jobExecutionService.getJobResults(jobID);
			jrr.setJobResults(jesJobResults);
		}
		catch (JobException je) {
			logger.error(RB.getString("JES.returned.exception.txt"), je);
			jrr.setException(JobExecException.getJobResultsException(jobID, RB.getString("JES.returned.exception.txt"), je));
		}
		catch (Exception e) {
			logger.error(e);
			jrr.setException(JobExecException.getJobResultsException(jobID, null, e));
		}

		return jrr;
	}

	/**
	 * This method is to be used for setting all Job level related parameters
	 * provided in jobParameters to the jesJob.
	 * 
	 * @param jesJobInterface The JobInterface object to be used for job submission.
	 */
	private void setDefaultJobParameters(JobInterface jesJobInterface) {

		// set the execution type
		JobExecutionType jet = this.jobParameters.getJobExecutionType();
		if (jet != null) {
			jesJobInterface.setExecutionType(jet);
		}

		// set priority type
		JobPriorityType jpt = this.jobParameters.getJobPriorityType();
		if (jpt != null) {
			jesJobInterface.setPriorityType(jpt);
		}

		// set job level execution time
		Long maxExecTime = this.jobParameters.getJobMaxExecutionTime();
		if (maxExecTime != null) {
			jesJobInterface.setMaxExecutionTime(maxExecTime);
		}

		// set job level queueing time
		Long maxQueueTime = this.jobParameters.getJobMaxQueuedTime();
		if (maxQueueTime != null) {
			jesJobInterface.setMaxQueuedTime(maxQueueTime);
		}

		// set tasks execution time
		Long maxTasksExecTime = this.jobParameters.getJobMaxExecutionTimeForTasks();
		if (maxTasksExecTime != null) {
			jesJobInterface.setMaxExecutionTimeForTasks(maxTasksExecTime);
		}

		// set tasks queueing time
		Long maxTasksQueueTime = this.jobParameters.getJobMaxQueuedTimeForTasks();
		if (maxTasksQueueTime != null) {
			jesJobInterface.setMaxQueuedTimeForTasks(maxTasksQueueTime);
		}

	}

	/**
	 * This method is to be used for setting all task level related parameters
	 * provided in jobParameters to the task.
	 * 
	 * @param task The taskInterface object to be used for performing task
	 *             operations
	 */
	private void setDefaultTaskParameters(TaskInterface task) {

		// The server context is looked up lazily on first need and cached in the shared
		// jobParameters. Later tasks reuse it, and if the lookup fails the context stays null.
		String serverContext = this.jobParameters.getJobExecutonServerContextName();
		if (serverContext == null) {

			intializeConfiguration();
			serverContext = this.jobParameters.getJobExecutonServerContextName();

		}
		task.setServerContextName(serverContext);

		ReadSASLogListing readLogListing = new ReadSASLogListing();
		readLogListing.setReadLog(this.jobParameters.getTaskReadLogSetting());
		readLogListing.setReadListing(this.jobParameters.getTaskReadListingSetting());
		task.setReadSASLogListingFromServer(readLogListing);
		task.setRunAsClientIdentityOnServer(this.jobParameters.getRunAsClientIdentity());

		// set task level execution time
		Long maxExecTime = this.jobParameters.getTaskMaxExecutionTime();
		if (maxExecTime != null) {
			task.setMaxExecutionTime(maxExecTime);
		}

		// set task level queueing time
		Long maxQueueTime = this.jobParameters.getTaskMaxQueuedTime();
		if (maxQueueTime != null) {
			task.setMaxQueuedTime(maxQueueTime);
		}

	}

	/**
	 * Initialize JES specific configurations for server context name.
	 */
	private void intializeConfiguration() {
		// Uses the current session, so it must run on a thread where RiskSessionHolder has a
		// session.
		Properties applicationProperties = null;
		try {
			applicationProperties = this.configurationResolver.getApplicationProperties(RiskSessionHolder.getSession());
		}
		catch (Exception e) {
			// A failed lookup leaves the context null; the task is still built with a null server
			// context name.
			logger.error("Unable to obtain server context.", e);
			return;
		}

		String context = null;

		Iterator<Map.Entry<Object, Object>> iter = applicationProperties.entrySet().iterator();
		Map.Entry<Object, Object> entry;
		while (iter.hasNext()) {
			entry = iter.next();

			// Only the key risk.server.context is read. A non-String value would throw
			// ClassCastException out of task creation.
			if (entry.getKey().equals("risk.server.context")) {
				context = (String) entry.getValue();
				break;
			}

		}

		if (context != null) {
			jobParameters.setJobExecutonServerContextName(context);
		}
	}
}
