/*
 * Polls a submitted job every 3 seconds and keeps the run instance's status record in step with
 * it. On each pass it loads the active status record by instance id into currentStatusRep, asks
 * the job execution service for the job's state, and maps that state onto the record through a
 * StateMatcher. When the job first reports COMPLETED, doCompletion works out the final status. It
 * checks the completion code, SYSERR, the result directory, the result tables and the progress
 * table, then writes the logs, records the results and releases the job. After each pass
 * updateStatus persists the record. The loop ends when no active record is found, on a
 * JobExecutionException, on interrupt, or by returning when the job status is null.
 * failedProgressCheckCounter persists across passes, while currentStatusRep is rebuilt every pass.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.domain.ExecutionStatus;
import com.ralnoro.risk.modimp.domain.JobCompletionInfo;
import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.risk.modimp.domain.RunResultType;
import com.ralnoro.risk.modimp.domain.StateMatcher;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceProgressRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceStatusRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskType;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.jobexecution.client.CompletionCode;
import com.ralnoro.svcs.jobexecution.client.ExecutionState;
import com.ralnoro.svcs.jobexecution.client.JobExecutionException;
import com.ralnoro.svcs.jobexecution.client.JobExecutionServiceInterface;
import com.ralnoro.svcs.jobexecution.client.JobResults;
import com.ralnoro.svcs.jobexecution.client.JobStatus;
import com.ralnoro.svcs.jobexecution.client.TaskResults;
import com.ralnoro.svcs.jobexecution.client.TaskStatus;
import com.ralnoro.svcs.saslog.client.types.LogLineItem;
import com.ralnoro.svcs.saslog.client.types.SASLogSummary;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for monitoring the execution of code that was run
 * by the job execution service API. It wakes up periodically to check if an
 * execution is still active and in that case it queries the job execution
 * system for the updated status information. If the new status is
 * 'COMPLETED', this class processes the final job results, including scanning
 * the run instance output directory and recording the results in the model
 * implementation database and indicating if execution completed successfully
 * or with errors.
 * 
 * Completes when no active run instance is found, when getting the job status
 * fails, or when the thread is interrupted.
 */
public class RunExecutionTask implements Runnable {

	/*
	 * Attributes
	 */
	private static final Log logger = LogFactory.getLog(RunExecutionTask.class);

	/**
	 * 3 second interval
	 */
	private static final int INTERVAL = 3000;
	/**
	 * Log a heartbeat every 10th interval
	 */
	private static final int HEARTBEAT_THRESHOLD = 10;
	/**
	 * The number of failed progress checks allowed. The counter is never reset, so once it reaches
	 * 2 checkProgress returns at once for the rest of this task's life.
	 */
	private static int CHECK_COUNT_LIMIT = 2;

	private RunInstanceRep instanceRep;
	private DirectoryService directoryService;
	private RunInstanceSystemService runInstanceSystemService;
	private JobExecutionServiceInterface jobExecutionService;
	/**
	 * The shared record that every private method reads and changes during a pass. It is set to
	 * null at the start of each pass.
	 */
	private RunInstanceStatusRep currentStatusRep;
	/**
	 * It starts at 0, so the first pass logs and resets it to 10. It then counts down through 10
	 * passes, so the trace line appears on every 11th pass.
	 */
	private int heartbeatCount;
	/**
	 * The loop flag. It is set when no active record is found, on a job status exception, or on
	 * interrupt.
	 */
	private boolean completed = false;
	private int failedProgressCheckCounter = 0;
	/**
	 * Only stored and returned here, for the caller that owns the thread.
	 */
	private Thread waitForCompletionThread;

	// end attributes

	/*
	 * Constructors
	 */
	public RunExecutionTask(RunInstanceRep instanceRep,
			DirectoryService directoryService,
			RunInstanceSystemService runInstanceSystemService,
			JobExecutionServiceInterface jobExecutionService) {

		this.instanceRep = instanceRep;
		this.directoryService = directoryService;
		this.runInstanceSystemService = runInstanceSystemService;
		this.jobExecutionService = jobExecutionService;

	}

	/*
	 * Other public instance methods
	 */

	@Override
	public void run() {

		// Translates between the job service's ExecutionState and the record's ExecutionStatus. It
		// also orders the two, so the record's status is not moved backwards.
		StateMatcher matcher = new StateMatcher();

		while (!completed) {

			if (heartbeatCount == 0) {
				logger.trace(String.format(
						"Updating instance %d-%s...%dth time)",
						instanceRep.getId(), instanceRep.getName(),
						HEARTBEAT_THRESHOLD));
				heartbeatCount = HEARTBEAT_THRESHOLD;

			} else
				heartbeatCount--;

			// The reset keeps a record from an earlier pass from reaching updateStatus when this
			// pass's lookup fails.
			currentStatusRep = null;
			List<RunInstanceStatusRep> instancesToUpdate = null;

			// A lookup exception is logged and swallowed. instancesToUpdate then stays null, and
			// the else branch below ends the loop.
			try {
				instancesToUpdate = runInstanceSystemService
						.getActiveRunInstance(instanceRep.getId());

			} catch (Exception e) {
				logger.error(String
						.format("Run execution task encountered exception getting run instance %d-%s - msg: %s",
								instanceRep.getId(), instanceRep.getName(),
								e.getMessage()));
			}

			if ((instancesToUpdate != null) && (instancesToUpdate.size() > 0)) {

				// Only the first active record is monitored.
				currentStatusRep = instancesToUpdate.get(0);

				try {
					JobStatus jobStatus = jobExecutionService
							.getJobStatus(currentStatusRep.getSystemJobID());

					// A null status returns from run straight away, with no status update and no
					// further polling.
					if (jobStatus == null) {
						return;

					}

					ExecutionState execState = jobStatus.getExecutionState();

					ExecutionStatus instState = currentStatusRep
							.getCurrentTaskStatus();

					// The record changes only when the states differ and the job's state is not
					// earlier than the recorded status. Repeated or stale states therefore leave
					// the record alone.
					if (!matcher.match(instState, execState)
							&& !matcher.isExecutionStatePriorToExecutionStatus(
									execState, instState)) {

						if (execState == ExecutionState.COMPLETED) {

							doCompletion(jobStatus);

							// Release job immediately after completion.
							String jobId = currentStatusRep.getSystemJobID();
							// The release happens after doCompletion. A failed release is only
							// logged and does not alter the status just decided.
							if (StringUtils.isNotEmpty(jobId)) {
								try {
									jobExecutionService.releaseJob(jobId);
								} catch (Exception e) {
									logger.error(
											String.format("Could not release job %s in job execution system for run instance %d: \"%s\"", jobId, currentStatusRep.getId(), currentStatusRep.getName()),
											e);
								}
							}

						}

						else
							currentStatusRep.setCurrentTaskStatus(matcher
									.statusForState(execState));

					}

					// This is evaluated on every pass whatever the branch, so progress is polled
					// while a runExecution task's job maps to running.
					ExecutionStatus statusForState = matcher
							.statusForState(execState);

					if (currentStatusRep.getCurrentExecutionTaskType() == RunTaskType.runExecution && statusForState == ExecutionStatus.running)
						// if this is a run action then check on the progress
						// of any running executions
						checkProgress();

				} catch (JobExecutionException e) {
					logger.error(
							String.format(
									"Exception encountered attempting to get job status from job execution service for job ID %s, run instance ID %d.",
									currentStatusRep.getSystemJobID(),
									currentStatusRep.getId()), e);
					// A failed status query closes the record as completedWithErrors with
					// execSystemStatusFail. The record is still persisted below before the loop
					// exits.
					currentStatusRep
							.setErrorType(RunInstErrorType.execSystemStatusFail);
					currentStatusRep.setErrorCodeChanged(true);
					currentStatusRep
							.setExecutionStatus(ExecutionStatus.completedWithErrors);
					completed = true;
				}

				// The record is persisted on every pass that found one, even when nothing changed.
				if (currentStatusRep != null) {
					updateStatus();
				}

			} else {
				completed = true;
			}

			try {
				// A 3000 ms pause separates passes. An interrupt during the pause ends the loop
				// after the current pass.
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				// means we should shut down if we are interrupted
				completed = true;
			}

		}

	}

	/*
	 * Private instance methods
	 */
	private void doCompletion(JobStatus jobStatus) {

		// Collects every failed check. Its final value decides between completed and
		// completedWithErrors.
		boolean hasErrors = false;
		String errorMessage = null;
		Date completionTime = jobStatus.getCompletedTime();

		// A readable label built from id and name, not the system job ID, which is passed
		// separately.
		String jobId = MessageFormat.format(
				Messages.getString("RunExecutionTask.RunID.fmt"),
				currentStatusRep.getId(), currentStatusRep.getName());

		JobCompletionInfo jobCompInfo = new JobCompletionInfo(jobId,
				currentStatusRep.getSystemJobID());
		jobCompInfo.updateFromJobStatus(jobStatus);

		// Get the job results object
		JobResults jobResults = null;

		// A null result or an exception here only adds a message to jobCompInfo. The status is
		// decided by the checks further down.
		try {
			jobResults = jobExecutionService.getJobResults(currentStatusRep
					.getSystemJobID());

			if (jobResults == null) {

				errorMessage = MessageFormat.format(
						Messages.getString("RunExecutionTask.NoJobResults.fmt"),
						currentStatusRep.getId(), currentStatusRep.getName());
				jobCompInfo.addErrorMessage(errorMessage);
				logger.error(errorMessage);
			}
		}

		catch (Exception e) {

			errorMessage = MessageFormat.format(Messages
					.getString("RunExecutionTask.ExceptionGettingJobResults.fmt"),
					currentStatusRep.getId(), currentStatusRep.getName(),
					e.getMessage());
			jobCompInfo.addErrorMessage(errorMessage);
			logger.error(errorMessage);

		}

		// Get the task results object for our task sequence

		TaskResults taskResults = null;

		if (jobResults != null) {
			try {
				// Task results are looked up by the run instance name. checkJobCompletionCode
				// matches task statuses by the same name.
				taskResults = jobResults.getResultsForTask(currentStatusRep
						.getName());

				if (taskResults == null) {

					errorMessage = MessageFormat
							.format(Messages
									.getString("RunExecutionTask.TaskResultsNull.fmt"),
									currentStatusRep.getId(), currentStatusRep
											.getName());
					jobCompInfo.addErrorMessage(errorMessage);
					logger.error(errorMessage);
				}

			}

			catch (Exception e) {
				errorMessage = MessageFormat
						.format(Messages
								.getString("RunExecutionTask.ExceptionGettingTaskResults.fmt"),
								currentStatusRep.getId(), currentStatusRep
										.getName(), e.getMessage());
				jobCompInfo.addErrorMessage(errorMessage);
				logger.error(errorMessage);

			}
		}

		// Both checks always run, so both the completion code and SYSERR are recorded on
		// jobCompInfo even when the first one fails.
		boolean isBadCompletion = checkJobCompletionCode(jobStatus,
				currentStatusRep, jobCompInfo);

		boolean isBadSysErr = checkSysErr(taskResults, currentStatusRep,
				jobCompInfo);

		// update the run status based on the run results
		if (isBadCompletion || isBadSysErr) {
			hasErrors = true;
		}

		RunInstanceDirectoryStructure results = null;

		try {

			// If this first scan fails, hasErrors is set and results stays null. That keeps the
			// missing-table check below from running on a null structure.
			results = directoryService.scanRunInstanceResults(
					currentStatusRep.getName(),
					currentStatusRep.getWorkGroupName());

		} catch (MimException e) {

			hasErrors = true;
			jobCompInfo.addErrorMessage(e.getMessage());

			logger.error(String
					.format("Exception encountered trying to scan results for run instance ID=\"%d\", job/task ID=\"%s\" : %s.",
							currentStatusRep.getId(),
							currentStatusRep.getName(), e.getMessage()));
		}

		/*
		 * Check for missing result tables, except for portfolio creation,
		 * code generation with data, or runs with advanced options.
		 */
		if (!hasErrors
				&& !currentStatusRep.isCreatePortfolioType()
				&& (currentStatusRep.getCurrentExecutionTask() != null && currentStatusRep
						.getCurrentExecutionTask().getType() != RunTaskType.codeGenData)
				&& MapUtils.isEmpty(instanceRep.getAdvancedOptions())) {

			// Runs only with no earlier errors, a non-null current task that is not codeGenData,
			// no portfolio creation and no advanced options.
			hasErrors = checkForMissingTables(hasErrors, jobCompInfo, results);

		} // If this is a code generation task, ignore missing tables.

		RunTaskType thisRunType = currentStatusRep
				.getCurrentExecutionTaskType();

		// If it completed w/o errors, check the progress table for the log
		// entries and for the successful completion status
		if (!hasErrors && thisRunType != null
						&& thisRunType == RunTaskType.runExecution) {

			// Only a runExecution task with no earlier errors consults the progress table. A
			// non-null message is treated as a failed run.
			errorMessage = runInstanceSystemService.checkProgressDataForErrors(
					currentStatusRep.getName(),
					currentStatusRep.getWorkGroupName());
			if (errorMessage != null) {
				hasErrors = true;
				jobCompInfo.addProgressError(errorMessage);
				jobCompInfo
						.addExecutionStatusMessage(Messages
								.getString("JobCompletionInfo.indication.progresstable.txt"));
			}
		}

		// Both branches stamp the monitor completion time from the job's own completed time, not
		// from the local clock.
		if (hasErrors) {
			currentStatusRep
					.setCurrentTaskStatus(ExecutionStatus.completedWithErrors);
			currentStatusRep.setMonitorCompletedDateTime(new Timestamp(
					completionTime.getTime()));
			jobCompInfo.setExecutionStatus(Messages
					.getDbString(ExecutionStatus.completedWithErrors));

		} else {
			currentStatusRep
					.setCurrentTaskStatus(ExecutionStatus.completed);
			currentStatusRep.setMonitorCompletedDateTime(new Timestamp(
					completionTime.getTime()));
			jobCompInfo.setExecutionStatus(Messages
					.getDbString(ExecutionStatus.completed));
		}

		// Handle logging now
		if (taskResults != null) {

			try {
				writeSASLogs(currentStatusRep, taskResults, jobCompInfo);
			} catch (Exception e) {
				logger.error(
						String.format(
								"Exception encountered trying to write execution log(s) for run instance ID=\"%d\", job/task ID=\"%s\" : %s.",
								currentStatusRep.getId(),
								currentStatusRep.getName(), e.getMessage()));
			}
		}

		// Record the risk cube descriptor for successful runs.
		if (!hasErrors) {
			// The cube descriptor name is fetched and stored only for runs without errors.
			String riskCubeName = runInstanceSystemService
					.getCubeDescriptorName(currentStatusRep.getName(),
							currentStatusRep.getWorkGroupName());

			currentStatusRep.setCubeDescriptor(riskCubeName);
		}

		// The rescan picks up files written since the first scan, such as the logs above. If it
		// fails, results keeps the first scan's structure, which may be null.
		try {

			// Rescan directory to ensure all result and transient files
			// are cataloged.

			results = directoryService.scanRunInstanceResults(
					currentStatusRep.getName(),
					currentStatusRep.getWorkGroupName());

		} catch (MimException e) {

			logger.error(String
					.format("Exception encountered trying to scan results for run instance ID=\"%d\", job/task ID=\"%s\" : %s.",
							currentStatusRep.getId(),
							currentStatusRep.getName(), e.getMessage()));
		}

		if (results != null) {

			// Record run results

			runInstanceSystemService.recordRunInstanceResults(
					currentStatusRep.getId(), results);
		}


		// check for the progress data entries
		if (currentStatusRep.getCurrentExecutionTaskType() == RunTaskType.runExecution)
			checkProgress();

	}

	/**
	 * Returns true when any required table is missing, otherwise the hasErrors value passed in.
	 * For example, runScenarios with a summary table but no scenresults table adds
	 * "scenresults.sas7bdat" and returns true.
	 */
	private boolean checkForMissingTables(boolean hasErrors,
			JobCompletionInfo jobCompInfo, RunInstanceDirectoryStructure results) {

		ArrayList<String> missingTables = new ArrayList<String>();

		if (results.getResultFile(RunResultType.summaryTable) == null)
			missingTables.add("summary.sas7bdat");

		// Types other than runScenarios and runEconSimulation are checked only for the summary
		// table.
		switch (currentStatusRep.getType()) {
		case runScenarios:

			if (results.getResultFile(RunResultType.scenResultsTable) == null)
				missingTables.add("scenresults.sas7bdat");
			break;
		case runEconSimulation:

			if (results.getResultFile(RunResultType.simstatTable) == null)
				missingTables.add("simstat");

			if (results.getResultFile(RunResultType.simvalTable) == null)
				missingTables.add("simval");

			break;
		default:
			break;
		}

		if (missingTables != null && missingTables.size() > 0) {
			hasErrors = true;
			jobCompInfo.addMissingTables(missingTables);
			jobCompInfo
					.addExecutionStatusMessage(Messages
							.getString("JobCompletionInfo.indication.resultstables.txt"));
		}
		return hasErrors;
	}

	/**
	 * The trace message is built before the trace level is checked, and it dereferences the
	 * current execution task, so the record must carry one. Passing this gives the service access
	 * to the running task.
	 */
	private void updateStatus() {
		logger.trace("Updating status for " + currentStatusRep.getId()
				+ " to "
				+ currentStatusRep.getCurrentExecutionTask().getStatus().name());
		runInstanceSystemService.updateRunInstanceJobExecutionStatus(
				currentStatusRep, this);
	}

	/**
	 * Looks for the task status whose name equals the run instance name. A non-NORMAL code adds an
	 * indication message and marks the completion as bad. If the task status carries an exception,
	 * its text is also recorded. If several statuses share the name, each is processed and the
	 * last one's code is left on jobCompInfo.
	 */
	private boolean checkJobCompletionCode(JobStatus jobStatus,
			RunInstanceStatusRep instanceRep, JobCompletionInfo jobCompInfo) {

		CompletionCode compCode = null;
		boolean isBadCompletion = false;

		if (jobStatus == null)
			return isBadCompletion;

		List<TaskStatus> taskStatuses = jobStatus.getTaskStatus();

		if (taskStatuses.size() > 0) {

			for (TaskStatus thisStatus : taskStatuses) {

				if (thisStatus.getName().equals(instanceRep.getName())) {

					compCode = thisStatus.getCompletionCode();
					jobCompInfo.setCompletionCode(compCode.name());

					if (logger.isDebugEnabled()) {
						logger.debug(String
								.format("Task completion code '%s' returned for run instance ID=\"%d\", job/task ID=\"%s\".",
										compCode.name(), instanceRep.getId(),
										instanceRep.getName()));

					}

					if (compCode != CompletionCode.NORMAL) {

						jobCompInfo
								.addExecutionStatusMessage(Messages
										.getString("JobCompletionInfo.indication.compcode.txt"));

						isBadCompletion = true;

						String runJobErrMsg = String
								.format("Code submission failed. Exception returned in TaskStatus (code=%s) for run instance ID=\"%d\", job/task ID=\"%s\" ",
										compCode.name(), instanceRep.getId(),
										instanceRep.getName());

						Exception exception = thisStatus.getException();

						if (exception != null) {

							String executionErrorMsg = exception.toString();
							logger.error(executionErrorMsg, exception);

							jobCompInfo.addCompletionErrorMessage(executionErrorMsg);

						} else
							logger.error(runJobErrMsg);

					}

				}
			}
		}

		return isBadCompletion;

	}

	/**
	 * Reads the SYSERR output parameter. A missing, empty or "0" value passes, and any other
	 * value, such as "3", marks the run bad. The value is recorded on jobCompInfo even when it
	 * passes.
	 */
	private boolean checkSysErr(TaskResults taskResults,
			RunInstanceStatusRep instanceRep, JobCompletionInfo jobCompInfo) {

		String sysErr = null;
		boolean isBadSysErr = false;

		if (taskResults == null)
			return isBadSysErr;

		Map<String, String> parms = taskResults.getOutputParameters();

		if (parms != null) {

			sysErr = parms.get("SYSERR");
			jobCompInfo.setSysErrCode(sysErr);

			if (logger.isDebugEnabled())
				logger.debug(String.format(
						"SYSERR code '%s' returned for run instance ID=\"%d\", job/task ID=\"%s\".",
						sysErr, instanceRep.getId(), instanceRep.getName()));

			if (StringUtils.isNotEmpty(sysErr) && !sysErr.equals("0")) {

				// This indicates a bad error in SAS. If this occurs, we fail
				// the run.

				jobCompInfo.addExecutionStatusMessage(Messages
						.getString("JobCompletionInfo.indication.syserr.txt"));
				isBadSysErr = true;

				logger.error(String
						.format("Code submission failed. SYSERR code '%s' returned for run instance ID=\"%d\", job/task ID=\"%s\".",
								sysErr, instanceRep.getId(),
								instanceRep.getName()));

			}
		}

		return isBadSysErr;
	}

	private void writeSASLogs(RunInstanceStatusRep instanceRep,
			TaskResults taskResultsForLog, JobCompletionInfo jobCompInfo)
			throws Exception {

		List<String> log = null;
		List<String> errorLog = null;

		String repName = instanceRep.getName();
		int repId = instanceRep.getId();

		try {

			// Get the summary, to find log length, and include errors for
			// error log

			SASLogSummary logSummary = taskResultsForLog.getSASLogSummary();
			int numLines = logSummary.getNumLogLines();

			log = jobExecutionService.getSASLogLines(
					instanceRep.getSystemJobID(), repName, 1, numLines);

			List<LogLineItem> sasErrors = logSummary.getSASErrors().getItems();

			if (sasErrors != null && sasErrors.size() > 0) {
				errorLog = new ArrayList<String>(sasErrors.size());

				for (LogLineItem logItem : sasErrors) {

					errorLog.add(logItem.getLine());
				}

			}

			// Write the execution log

			if (log == null) {
				logger.error(String
						.format("Job execution system did not return SAS execution log for run instance ID=\"%d\", job/task ID=\"%s\".",
								repId, repName));
			}

			if (log != null) {

				try {

					// Determine what type of execution this was. The type
					// determines the log type.

					RunResultType resultType = null;

					RunTaskType execType = instanceRep
							.getCurrentExecutionTaskType();

					// Task types other than these three leave resultType null when the log is
					// written.
					if (execType == RunTaskType.codeGenData)
						resultType = RunResultType.genCodeLog;
					else if (execType == RunTaskType.runExecution)
						resultType = RunResultType.runLog;
					else if (execType == RunTaskType.postExecProgram)
						resultType = RunResultType.postExecutionProgramLog;

					// Appends the completion details to the fetched lines, so the stored log ends
					// with them, keyed by the task type's database string.
					log.add(jobCompInfo.getLogData(Messages
							.getDbString(execType)));
					runInstanceSystemService.writeRunInstanceLog(
							instanceRep.getName(),
							instanceRep.getWorkGroupName(), resultType, log);

					if (logger.isDebugEnabled()) {

						StringBuffer writeLog = new StringBuffer();
						writeLog.append(String
								.format("Execution log for run instance ID=\"%d\", job/task ID=\"%s\":",
										repId, repName));
						writeLog.append('\n');

						for (String logLine : log) {
							writeLog.append(logLine);
							writeLog.append('\n');
						}
						logger.debug(writeLog.toString());
					}

				} catch (MimException me) {

					logger.error(
							String.format(
									"Exception encountered writing SAS execution log for run instance ID=\"%d\", job/task ID=\"%s\".",
									repId, repName), me);

				}
			}

			// Write the execution error log, if there are any errors
			if (errorLog != null && errorLog.size() > 0) {

				try {
					runInstanceSystemService.writeRunInstanceLog(
							instanceRep.getName(),
							instanceRep.getWorkGroupName(),
							RunResultType.runErrorsFile, errorLog);

				} catch (MimException me) {
					logger.error(
							String.format(
									"Exception encountered writing SAS execution error log for run instance ID=\"%d\", job/task ID=\"%s\".",
									repId, repName), me);
				}

			}

		} catch (Exception e) {

			throw e;
		}

	}

	/**
	 * Check on the current progress of this run instance by polling the
	 * progress data.
	 */
	private void checkProgress() {
	
		// Limit the number of times we will try.

		if (failedProgressCheckCounter >= CHECK_COUNT_LIMIT)
			return; // Just give up!!

		// A missing progress row or any exception counts as a failed attempt through
		// checkAttemptCount.
		try {

			String execProgressKey = null;

			RunInstanceProgressRep latestProgressRep = runInstanceSystemService
					.getLatestRunProgress(currentStatusRep.getName(),
							currentStatusRep.getWorkGroupName());

			if (latestProgressRep != null) {

				execProgressKey = encodeProgressKey(
						latestProgressRep.getActionName(),
						latestProgressRep.getStepCount(),
						latestProgressRep.getTotalCount());

				// The record is persisted only when the key changes. For example, action "load" at
				// step 3 of 10 gives "load::3::10", and repeated polls showing the same step write
				// nothing.
				if (!StringUtils.equals(execProgressKey,
						currentStatusRep.getExecutionProgressKey())) {

					currentStatusRep
							.setExecutionProgressKey(execProgressKey);

					runInstanceSystemService
							.updateRunInstanceJobProgress(currentStatusRep);
				}

			} else {

				checkAttemptCount();
			}

		}

		catch (Exception e) {

			String errorMsg = MessageFormat.format(
					Messages.getString("JobProgressMonitor.Error.GeneralException.fmt"),
					currentStatusRep.getId(), currentStatusRep.getName(),
					e.getMessage());
			logger.error(errorMsg, e);

			checkAttemptCount();
		}

	}

	private void checkAttemptCount() {

		// The second failure reaches the limit. It then stores the sentinel key and
		// progressDataNotAvailable, and from then on checkProgress returns before polling.
		if (++failedProgressCheckCounter >= CHECK_COUNT_LIMIT) {

			currentStatusRep.setExecutionProgressKey("completed::0::0");
			currentStatusRep
					.setErrorType(RunInstErrorType.progressDataNotAvailable);

			runInstanceSystemService
					.updateRunInstanceJobProgress(currentStatusRep);
		}
	}

	private String encodeProgressKey(String actionKey, int stepCount,
			int totalCount) {
		// The parts are joined with "::", the same layout the sentinel key in checkAttemptCount
		// uses.
		return String.format("%s%s%d%s%d", actionKey, "::", stepCount, "::",
				totalCount);
	}

	public Thread getWaitForCompletionThread() {
		return waitForCompletionThread;
	}

	public void setWaitForCompletionThread(Thread waitForCompletionThread) {
		this.waitForCompletionThread = waitForCompletionThread;
	}
	

}
