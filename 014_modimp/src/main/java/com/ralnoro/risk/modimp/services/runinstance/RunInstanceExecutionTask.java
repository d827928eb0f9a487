/*
 * Polls the job execution service for one run instance's job until the job ends, and mirrors its
 * progress into a status rep that is handed to the run instance system service. Each pass of run
 * first registers scenarios once the code-generation task completes. It then handles a pending
 * abort or the job's completion; while the job is still running, it reads the run's status dataset
 * through a SAS JDBC libref to update task states and the execution progress key, and then sleeps.
 * Completion gathers job and task results to choose between completed and completed-with-errors.
 * Each way out of monitoring sets completed, which ends the loop.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceProgressRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceStateRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskType;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.jobexecution.client.ExecutionState;
import com.ralnoro.svcs.jobexecution.client.JobException;
import com.ralnoro.svcs.jobexecution.client.JobExecutionException;
import com.ralnoro.svcs.jobexecution.client.JobExecutionServiceInterface;
import com.ralnoro.svcs.jobexecution.client.JobResults;
import com.ralnoro.svcs.jobexecution.client.JobStatus;
import com.ralnoro.svcs.jobexecution.client.TaskResults;
import com.ralnoro.svcs.jobexecution.client.TaskStatus;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to monitor the progress of a currently executing run instance job.
 */
public class RunInstanceExecutionTask extends RunExecutionTask implements Runnable, RunExecutor {

	private static final Log logger = LogFactory.getLog(RunInstanceExecutionTask.class);

	/**
	 * Task names are matched case-insensitively against the task_nm column of the status dataset.
	 * HPR_ is instead matched as a case-sensitive prefix, and start is matched against the action
	 * name.
	 */
	private static final String CODE_GEN_DATA_TASK_NM="CODE_GEN_DATA";
	private static final String RUN_EXECUTION_TASK_NM="RUN_EXECUTION";
	private static final String POST_EXEC_PROGRAM_TASK_NM="POST_EXECUTION";
	private static final String HPRISK_ACTION_NM="HPR_";
	private static final String START_ACTION_NM="start";

	private RunInstanceRep runInstanceRep;
	
	/**
	 * Holds per-task states and the progress key. Changes reach the service only when this rep is
	 * passed to updateStatus, refreshResults or terminateExecutionMonitoring.
	 */
	protected RunInstanceStateRep statusRep;
	
	/**
	 * Fixed at construction; scenariosRegistered makes sure registration is requested at most once
	 * per task.
	 */
	private boolean registerScenarios;
	private boolean scenariosRegistered = false;
	/**
	 * Set through setScenarioVersion and passed to registerScenarios; it stays null until set.
	 */
	private String scenarioVersion;
	private boolean hasPostExecProgram;
	
	/**
	 * init runs last because it reads runInstanceRep, which must already be assigned.
	 */
	public RunInstanceExecutionTask(RunInstanceRep instanceRep, RunInstanceStateRep statusRep, 
    		String jobId, DirectoryService directoryService,
    		RunInstanceSystemService runInstanceSystemService, JobExecutionServiceInterface jobExecutionService, SessionCachedMvaConnectionFactory smcf) {
		super(jobId, directoryService, runInstanceSystemService, jobExecutionService, smcf);
		this.runInstanceRep = instanceRep;
		this.statusRep = statusRep;
		init(directoryService);
	}

	/**
	 * Registration needs a scenario-type run with registration on and cube removal off. A failure
	 * to read the output directories is only logged and leaves runInstanceDirs unchanged for later
	 * libref creation.
	 */
	private void init(DirectoryService directoryService) {
		this.registerScenarios = runInstanceRep.isRunScenarioType() && runInstanceRep.isRegisterScenarios()
				&& !runInstanceRep.isRemoveCubeEnabled();
		try {
			this.runInstanceDirs = directoryService.getOutputDirectories(runInstanceRep.getName(), runInstanceRep.getWorkGroupName());
		} catch (Exception e) {
			logger.error(String.format("Failed to read directories for run \"%s\"", this.runInstanceRep.toString()), e);
		}
		hasPostExecProgram = (runInstanceRep.getPostExecutionProgram() != null);
	}
	
    @Override
	public void run()
    {
        while (!completed)
        {
            // heartbeatCount counts down to zero and is then reset. Starting from zero, the trace
            // line is written once every HEARTBEAT_THRESHOLD + 1 passes; with a threshold of 3 it
            // logs on passes 1, 5, 9.
            if (heartbeatCount == 0)
            {
            	logger.trace(String.format("Updating instance %d-%s...%dth time)", runInstanceRep.getSk(), runInstanceRep.getName(), Integer.valueOf(HEARTBEAT_THRESHOLD)));
            	heartbeatCount = HEARTBEAT_THRESHOLD;
            }
            else
            {
            	heartbeatCount--;
            }

            // Registration waits until progress rows applied on an earlier pass have marked the
            // code-generation task completed. scenariosRegistered is set right after the call, so
            // the call is made once.
            if (registerScenarios && !scenariosRegistered && statusRep.getRunTask(RunTaskType.codeGenData).isCompleted()) {
            	runInstanceSystemService.registerScenarios(runInstanceRep, scenarioVersion, this);
            	scenariosRegistered = true;
            }

            JobStatus jobStatus;
            try {
            	jobStatus = jobExecutionService.getJobStatus(jobId);
            	// A null status ends monitoring at once, through setCompleted, so the task is
            	// removed from the service and results are refreshed.
            	if(jobStatus == null){
            		setCompleted();
            		return;
            	}
            	
            	ExecutionState execState = jobStatus.getExecutionState();
            	
            	// An abort acts only while the job has not completed. A completed job goes through
            	// normal completion even if aborted is set.
            	if (aborted && (execState != ExecutionState.COMPLETED))
            	{
            		// If the cancel fails, abortInternal clears aborted, so the next pass monitors
            		// the job as if no abort had been asked for.
            		if (abortInternal())
            		{
            			// After a successful cancel, completed is already true, so checkProgress
            			// is skipped and the loop ends after this pass.
            			statusRep.setAllNonCompletedTaskStatus(ExecutionStatus.canceled);            			
            			updateStatus();
            		}
            	}
	            else if (execState == ExecutionState.COMPLETED)
	            {
	            	// When present, the scenario registration thread is joined so that it finishes
	            	// before results are refreshed and recorded. An interrupt while joining is
	            	// ignored and completion goes on.
	            	if (waitForCompletionThread != null) {
	            		logger.debug(String.format("Retrieved scenario registration thread for workgroup \"%s\" run \"%s\".", runInstanceRep.getWorkGroupName(), runInstanceRep.getName()));
	            		try {
	            			logger.debug(String.format("Joining scenario registration thread for workgroup \"%s\" run \"%s\".", runInstanceRep.getWorkGroupName(), runInstanceRep.getName()));
							waitForCompletionThread.join();
		            		logger.debug(String.format("Scenario registration thread for workgroup \"%s\" run \"%s\" completed.", runInstanceRep.getWorkGroupName(), runInstanceRep.getName()));
		            		runInstanceSystemService.refreshResults(statusRep);
						} catch (InterruptedException e) {
						}
	            	}
	            	// doCompletion runs before the job is released because it still reads job
	            	// results from the service.
	            	doCompletion( jobStatus);
		            
		            try {
		            	// A failed release is only logged; monitoring still ends.
		            	jobExecutionService.releaseJob(jobId);
		            }
		            catch (Exception ex2) {
		                logger.error(String.format("Could not release job %s in job execution system for run instance %d: \"%s\"", jobId, runInstanceRep.getSk(), statusRep.getName()), ex2);
		            }
		            
	            	setCompleted();
	            }   
            }
            catch (JobExecutionException ex1) {
                // A status query failure is treated as final: the first unfinished task is marked
                // completed with errors and monitoring stops.
                logger.error(String.format("Exception encountered attempting to get job status from job execution service for job ID %s, run instance ID %d.", jobId, runInstanceRep.getSk()), ex1);
                statusRep.setErrorType(RunInstErrorType.execSystemStateFail);
                statusRep.setErrorCodeChanged(true);
                statusRep.setFirstNonCompletedTaskStatus(ExecutionStatus.completedWithErrors);
                updateStatus();
                setCompleted();
            }

			// Progress rows are read here only while the job is still running; the completion path
			// calls checkProgress itself.
			if (!aborted && !completed) {
				checkProgress();
			}
            
            try
            {            	           	
                // An interrupt during the sleep ends monitoring.
                Thread.sleep(INTERVAL);

            }
            catch (InterruptedException ex)
            {
               	setCompleted();
            }
        }
    }
    
	public RunInstanceRep getInstanceRep() {
		return runInstanceRep;
	}

	public String getJobId() {
		return jobId;
	}

	/**
	 * Final progress is applied first, so task states reflect the last rows before the overall
	 * outcome is written to the first unfinished task. Missing job or task results add a message
	 * to jobCompInfo but do not mark errors by themselves. Errors come only from
	 * checkTaskCompletionCode and checkSysErr, and checkSysErr receives a null taskResults in
	 * those cases.
	 */
	@SuppressWarnings("deprecation")
	private void doCompletion(JobStatus jobStatus)
    {
		checkProgress();
		
		// get output directory contents and record it
		updateResults();
		
    	boolean hasErrors = false;
    	
    	// determine overall success of run from the job executive details
    	
    	Date completionTime = jobStatus.getCompletedTime();
    	
    	// Labels the job in messages, formatted from the instance key and the status rep's name.
    	String jobIdStr = MessageFormat.format(Messages.getString("RunExecutionTask.RunID.fmt"), runInstanceRep.getSk(), statusRep.getName());
    	
    	JobCompletionInfo jobCompInfo = new JobCompletionInfo(jobIdStr, jobId);
    	
    	jobCompInfo.updateFromJobStatus( jobStatus);
    		
    	JobResults jobResults = null;
    	try {
    		jobResults = jobExecutionService.getJobResults(jobId);
    		if ( jobResults == null)
    		{
                jobCompInfo.addErrorMessage( Messages.getString("RunExecutionTask.NoJobResults.txt") );
                logger.error("Job results returned as null for the job " + runInstanceRep.getSk() + ", the run " + statusRep.getName());
    		}
    	} catch (Exception ex) {
            jobCompInfo.addErrorMessage( Messages.getString("RunExecutionTask.NoJobResults.txt") );
            logger.error("No results were found for the job " + runInstanceRep.getSk() + ", the run " + statusRep.getName() + ", Error: " + ex.getMessage());
    	}
    
        TaskResults taskResults = null;
        if (jobResults != null) { 
        	try {
        		// Task results are looked up by the status rep's name, while the task status below
        		// uses the instance rep's name.
        		taskResults = jobResults.getResultsForTask(statusRep.getName());
	        	if ( taskResults == null)
	    		{
	                jobCompInfo.addErrorMessage( Messages.getString("RunExecutionTask.NoJobResults.txt") );
	                logger.error("No results found found for the task " + runInstanceRep.getSk() + ", the run " + statusRep.getName());
	    		}
        	} catch (Exception ex2) {
        		jobCompInfo.addErrorMessage( Messages.getString("RunExecutionTask.NoJobResults.txt") );        		
	            logger.error("No results were found for the task " + runInstanceRep.getSk() + ", the run " + statusRep.getName() + ", Error: " + ex2.getMessage());
        	}
        }
    	
    	TaskStatus taskStatus = jobStatus.getStatusForTask(runInstanceRep.getName());
    	
        boolean isBadCompletion = this.checkTaskCompletionCode(taskStatus, jobCompInfo);
        
        boolean isBadSysErr = this.checkSysErr(taskResults, jobCompInfo);
        		
        if (isBadCompletion || isBadSysErr) hasErrors = true;
        
        // In both branches the first task not yet completed takes the overall outcome. The monitor
        // completion time comes from the job's completed time, which must be non-null here because
        // getTime is called on it.
        if (hasErrors) {        	
        	statusRep.setFirstNonCompletedTaskStatus(ExecutionStatus.completedWithErrors);
        	statusRep.setMonitorCompletedDateTime(new java.sql.Timestamp( completionTime.getTime()));            
        	jobCompInfo.setExecutionStatus(Messages.getDbString(ExecutionStatus.completedWithErrors));
        } else {        	
        	statusRep.setFirstNonCompletedTaskStatus(ExecutionStatus.completed);
        	statusRep.setMonitorCompletedDateTime(new java.sql.Timestamp( completionTime.getTime()));         	
        	jobCompInfo.setExecutionStatus(Messages.getDbString(ExecutionStatus.completed));
        }
        
        updateStatus();
    }
    
    /**
     * Returns true once the job is cancelled, even when the release fails. completed is set right
     * after the cancel, so a cancelled job counts as finished. On JobException, completed is
     * restored and aborted cleared, and false is returned so the caller skips marking tasks
     * canceled.
     */
    private boolean abortInternal() 
    {
    	boolean currentCompleted = this.completed;
    	
    	// the completed status rep will be updated to canceled
    	
    	try {
    		jobExecutionService.cancelJob(jobId);
    		this.completed = true;
    	}
    	catch (JobException je)
    	{
    		this.completed = currentCompleted;
    		this.aborted = false;

    		logger.warn(String.format("Run Execution Task: Abort/cancel execution for run ID %d - \"%s\" failed.", runInstanceRep.getSk(), runInstanceRep.getName()), je);

    		return false;
    	}    	
    	
    	// now try to release the job immediately
    	try {
    		this.jobExecutionService.releaseJob(jobId);
    	} catch (Exception e) {
    		logger.warn(String.format("Run Execution Task: Release job for aborted run ID %d - \"%s\" failed - %s.", runInstanceRep.getSk(), runInstanceRep.getName(), e.getMessage()));
    	}
    	
    	return true;
    }

	/**
	 * Sends statusRep and the instance rep to the service as job progress.
	 */
	private void updateStatus() {
		logger.trace("Checking status update for run instance " + runInstanceRep.getSk() + " ...");
		runInstanceSystemService.updateRunInstanceJobProgress(statusRep, runInstanceRep);
	}

	 	  
	/**
	 * Reads the run's status dataset over a new SAS JDBC connection and applies its rows. The
	 * service is told only if a row changed a task state or the progress key. Any exception is
	 * logged and leaves needToUpdate false. This includes the one raised when a failed query
	 * returns a null list to updateProgress.
	 */
	@Override
	protected void updateRunProgress() throws Exception {
		boolean needToUpdate = false;
		// Create the library to read the status dataset from and load from it.
		// Set needToUpdate to true if there are differences from the previous run status vals.
		Connection jdbcConnection = null;
		try { 
			jdbcConnection	= this.sasJdbcConnectionFactory.connect(this.sasMvaConnectionFactory.connect(RiskSessionHolder.getSession()), null);
			// The libref is _m plus the last six digits of the current millisecond clock;
			// 1234567890123 gives _m890123, eight characters in all.
			String libname = System.currentTimeMillis() + "";
			libname = "_m" + libname.substring(libname.length()-6);
			
			// A failed libref is only logged. The query still runs, and its failure is counted in
			// getLatestProgressReps.
			boolean librefCreationFailed = createLibref(runInstanceRep.getName(), runInstanceDirs, jdbcConnection, libname);
			int count = 0;
           	if (librefCreationFailed) { 
           		logger.error(String.format("The status dataset check for run instance %s could not create the libref to validate the status dataset. ", runInstanceRep.getName()));
           	}
			List<RunInstanceProgressRep> progressReps = getLatestProgressReps(jdbcConnection, libname);
			needToUpdate =updateProgress(progressReps);
	   		
			
		} catch (Exception e) {
			logger.warn(String.format("Exception encountered creating sas jdbc connection for run instance named %s msg: %s", runInstanceRep.getName(), e.getMessage() ));
		} finally {
			// Closed in finally so the connection is released even when reading rows fails.
			if (jdbcConnection != null) {
				try {
					jdbcConnection.close();
				} catch (Exception w) { 
					logger.warn("Exception encountered trying to close jdbc connection.", w);
				}
			}
		}

		if (needToUpdate)
    		updateStatus();
	}

  	
	/**
	 * Applies rows in step-time order, so a start row followed by a completed row for the same
	 * task in one batch ends at completed. Returns true if any row changed a task state or the
	 * progress key; rows with other task names change nothing.
	 */
	private boolean updateProgress(List<RunInstanceProgressRep> progressReps) {
		boolean needToUpdate=false;
		for (RunInstanceProgressRep progressRep : progressReps) {
			String taskName = progressRep.getTaskName();
			String actionName = progressRep.getActionName();
			boolean isFailed = progressRep.isFailureFlag();
			// Each poll reads the whole dataset again. The isFinished guard keeps a finished task
			// from being reopened by rows already seen.
			if (taskName.equalsIgnoreCase(CODE_GEN_DATA_TASK_NM)) {
				RunTaskRep runTaskRep = statusRep.getRunTask(RunTaskType.codeGenData);
				// A set failure flag counts as completion whatever the action name, giving
				// completedWithErrors. Results are rescanned whenever a task finishes.
				if (actionName.equalsIgnoreCase(ExecutionStatus.completed.name()) || isFailed) { 
					if (!runTaskRep.isFinished()) {
						runTaskRep.setUpdateNeeded();
						needToUpdate = true;
						updateResults();
						runTaskRep.setCompletedDateTime(progressRep.getStepDateTime());
						if (!isFailed)
							runTaskRep.setState(ExecutionStatus.completed);
						else 
							runTaskRep.setState(ExecutionStatus.completedWithErrors);												
					}
				} else {
					if (actionName.equalsIgnoreCase(START_ACTION_NM)){
						if (!runTaskRep.isFinished() ) { 
							runTaskRep.setUpdateNeeded();
							needToUpdate = true;
							runTaskRep.setSubmittedDateTime(progressRep.getStepDateTime());
							runTaskRep.setState(ExecutionStatus.running);
	           			}
					}
				}
			} else {
				if (taskName.equalsIgnoreCase(RUN_EXECUTION_TASK_NM)) {				
					RunTaskRep runTaskRep = statusRep.getRunTask(RunTaskType.runExecution);
					if (actionName.equalsIgnoreCase(ExecutionStatus.completed.name()) || isFailed) { 
						if (!runTaskRep.isFinished() ) {
							runTaskRep.setUpdateNeeded();
							needToUpdate = true;
							updateResults();
							runTaskRep.setCompletedDateTime(progressRep.getStepDateTime());
							if (!isFailed) 
								runTaskRep.setState(ExecutionStatus.completed);
							else
								runTaskRep.setState(ExecutionStatus.completedWithErrors);
						}
					} else {					
						if (actionName.equalsIgnoreCase(START_ACTION_NM)) {
							if (!runTaskRep.isFinished() ) { 
								runTaskRep.setUpdateNeeded();
								needToUpdate = true;
								runTaskRep.setSubmittedDateTime(progressRep.getStepDateTime());
								runTaskRep.setState(ExecutionStatus.running);
							}	
						}
					}
						
					// The key is built from the action, step count and total count. Only a change
					// from the stored key marks an update, so repeated rows trigger nothing.
					String execProgressKey = encodeProgressKey(progressRep.getActionName(), progressRep.getStepCount(), progressRep.getTotalCount());
					 
					if (!StringUtils.equals(execProgressKey, statusRep.getExecutionProgressKey())) {
						statusRep.setExecutionProgressKey(execProgressKey);
						runTaskRep.setUpdateNeeded();
						needToUpdate = true;
					}
				} else {
					// Rows with this prefix only move the progress key, and the update is charged
					// to the run-execution task.
					if (taskName.startsWith(HPRISK_ACTION_NM)) {
						RunTaskRep runTaskRep = statusRep.getRunTask(RunTaskType.runExecution);
						String execProgressKey = encodeProgressKey(progressRep.getActionName(), progressRep.getStepCount(), progressRep.getTotalCount());  
						 
						if (!StringUtils.equals(execProgressKey, statusRep.getExecutionProgressKey())) {
							statusRep.setExecutionProgressKey(execProgressKey);
							runTaskRep.setUpdateNeeded();
							needToUpdate = true;
						}						
					} else {
						// Post-execution rows are ignored unless the instance has a post-execution
						// program. Completion here is guarded by isCompleted rather than
						// isFinished, and start by isNotRunningAndNotFinished.
						if (hasPostExecProgram && taskName.equalsIgnoreCase(POST_EXEC_PROGRAM_TASK_NM)) {
							RunTaskRep runTaskRep = statusRep.getRunTask(RunTaskType.postExecProgram);
							if (actionName.equalsIgnoreCase(ExecutionStatus.completed.name()) || isFailed) { 
								if (!runTaskRep.isCompleted()) {
									runTaskRep.setUpdateNeeded();
									needToUpdate = true;
									updateResults();
									runTaskRep.setCompletedDateTime(progressRep.getStepDateTime());
									if (!isFailed) 
										runTaskRep.setState(ExecutionStatus.completed);							
									else
										runTaskRep.setState(ExecutionStatus.completedWithErrors);
								}
							} else {
								if (actionName.equalsIgnoreCase(START_ACTION_NM)){		
									if (runTaskRep.isNotRunningAndNotFinished() ) {
										runTaskRep.setUpdateNeeded();
										needToUpdate = true;
										runTaskRep.setSubmittedDateTime(progressRep.getStepDateTime());
										runTaskRep.setState(ExecutionStatus.running);
				            		}	
								}						
							}
						} 					
					}
				}
			}

		}
		return needToUpdate;
	}

	/**
	 * Returns only importance_val = 1 rows in step-time order, or null on any failure. Success
	 * resets failedProgressCheckCounter and failure increments it through checkAttemptCount, so
	 * only consecutive failures count toward the limit.
	 */
	private List<RunInstanceProgressRep> getLatestProgressReps(Connection jdbcConnection, String libname) {
		

		String sql = String.format("select * from %s.runstatus where importance_val = 1 " +
				"order by step_dttm; ", libname);		
						
    	Statement stmt = null;
    	ResultSet rs = null;
    	try	{
    		stmt = jdbcConnection.createStatement();
    		rs = stmt.executeQuery(sql);
			List<RunInstanceProgressRep> progressReps = 
				new RunInstanceProgressResultSetExtractor().extractData(rs);
			
			failedProgressCheckCounter = 0;
		
			return progressReps;
		} catch (Exception e) {
			logger.warn(String.format("Exception encountered retrieving execution progress for run instance named %s msg: %s\nsql=%s", runInstanceRep.getName(), e.getMessage(), sql));
		  	checkAttemptCount();
		} finally { 
			if (rs != null) { 
				try {
					rs.close();
				} catch (Exception w) { 
					logger.warn("Exception encountered trying to close result set.", w);
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception w) { 
					logger.warn("Exception encountered trying to close statement.", w);
				}
			}
		}
		return null;
	}
	
	/**
	 * Scans the output directories by the status rep's name and workgroup and records them under
	 * the instance key; nothing is recorded if the scan throws. Called at completion and whenever
	 * updateProgress sees a task finish.
	 */
	public void updateResults() {

		RunDirectoryStructure results=null;
		try {
			results = directoryService.scanRunInstanceResults(statusRep.getName(), statusRep.getWorkGroupName());
		} catch (MimException e) {
			logger.error(String.format("Exception encountered trying to scan results for run instance ID=\"%d\", job/task ID=\"%s\" : %s.", runInstanceRep.getSk(), statusRep.getName(), e.getMessage()));
		}
		if (results != null)
			runInstanceSystemService.recordRunInstanceResults(runInstanceRep.getSk(), results);

	}

	/**
	 * The version is used only by the single registration call, so it must be set before the
	 * code-generation task completes.
	 */
	public void setScenarioVersion(String scenarioVersion) {
		this.scenarioVersion = scenarioVersion;
	}

	@Override
	protected int getExecutionEntityKey() {
		return runInstanceRep.getSk();
	}

	@Override
	protected String getExecutionEntityName() {
		return runInstanceRep.getName();
	}

	/**
	 * After CHECK_COUNT_LIMIT consecutive failed progress reads, monitoring is terminated through
	 * the service. completed is then set directly, without the removal and refresh that
	 * setCompleted does.
	 */
	@Override
	protected void checkAttemptCount() {
		failedProgressCheckCounter++;
    	if (failedProgressCheckCounter >= CHECK_COUNT_LIMIT) {
    		logger.error(String.format("Progress check count exceeded for run \"%s\". Terminating run monitoring.", runInstanceRep.getName()));
			runInstanceSystemService.terminateExecutionMonitoring(statusRep, runInstanceRep);
    		completed = true;
    	}		
	}
	
	/**
	 * Removes this task from the service by instance key and refreshes results, then sets the flag
	 * that ends the loop.
	 */
	protected void setCompleted() {
		runInstanceSystemService.removeExecutionTask(getExecutionEntityKey());		
		runInstanceSystemService.refreshResults(statusRep);
        completed = true;

	}
}
