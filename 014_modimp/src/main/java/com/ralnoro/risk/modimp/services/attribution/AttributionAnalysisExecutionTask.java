package com.ralnoro.risk.modimp.services.attribution;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionAnalysisRep;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionAnalysisStateRep;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.runinstance.JobCompletionInfo;
import com.ralnoro.risk.modimp.services.runinstance.RunDirectoryStructure;
import com.ralnoro.risk.modimp.services.runinstance.RunExecutionTask;
import com.ralnoro.risk.modimp.services.runinstance.RunExecutor;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceProgressResultSetExtractor;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceSystemService;
import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceProgressRep;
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
 * Polls the job execution service every INTERVAL ms until the job completes, is aborted or
 * monitoring gives up. It mirrors status dataset progress onto the attribution analysis state rep
 * and records output files. The loop only ends by return or through completed, so every exit path
 * should go through setCompleted or set completed directly.
 */
public class AttributionAnalysisExecutionTask extends RunExecutionTask implements Runnable, RunExecutor {
	private static final Log logger = LogFactory.getLog(AttributionAnalysisExecutionTask.class );
	
	// interval between progress checks in milliseconds
	private static final int INTERVAL = 3000;
	
	// number of intervals between heartbeat trace messages
	private static final int HEARTBEAT_THRESHOLD = 10;
	
	// custom progress select string - select all task events indicated as important for attribution analysis
	private static final String ALL_PROGRESS_SELECT_STRING = "select * from %s.runstatus where importance_val = 1 order by step_dttm; ";
	
	// name of data preparation task in status dataset and job executor results
	private static final String DATA_PREPARATION_TASK_NM = "DATA_PREPARATION";
	
	// name of run execution task in status dataset and job executor results
	private static final String RUN_EXECUTION_TASK_NM = "RUN_EXECUTION";
	
	// name of query result task in status dataset and job executor results
	private static final String QUERY_RESULT_TASK_NM = "QUERY_RESULT";
	
	//name of clean cube task in status dataset and job executor results
	private static final String CLEAN_CUBE_TASK_NM = "CLEAN_CUBE";
	
	// prefix of task names in status dataset for the HP risk tasks
	private static final String HPRISK_ACTION_NM = "HPR_";
	
	// action name for the start action (not responsible for 
	// progress, but indicative of job execution)
	private static final String START_ACTION_NM = "start";
	
	private AttributionAnalysisRep attributionAnalysisRep;
	private AttributionAnalysisStateRep attributionAnalysisStateRep;

	/**
	 * Base constructor.
	 * @param attributionAnalysisRep Stored definition of run being executed.
	 * @param forecastRunInstanceStateRep Stored state of run being executed.
	 * @param id Execution job ID in job execution system.
	 * @param directoryService Directory service instance.
	 * @param runInstanceSystemService Run instance system service instance.
	 * @param jobExecService Job execution service instance.
	 * @param sasMvaConnectionFactory mva factory
	 */
	public AttributionAnalysisExecutionTask(AttributionAnalysisRep attributionAnalysisRep,
			AttributionAnalysisStateRep forecastRunInstanceStateRep, String id,
			DirectoryService directoryService, RunInstanceSystemService runInstanceSystemService,
			JobExecutionServiceInterface jobExecService,
			SessionCachedMvaConnectionFactory sasMvaConnectionFactory ) {
		super( id, directoryService, runInstanceSystemService, jobExecService, sasMvaConnectionFactory );
		this.attributionAnalysisRep = attributionAnalysisRep;
		this.attributionAnalysisStateRep = forecastRunInstanceStateRep;
		init( directoryService );
	}

	/**
	 * Fills runInstanceDirs from the directory service. On failure it only logs, so
	 * runInstanceDirs keeps whatever the superclass left, and later libref creation in
	 * updateRunProgress has to cope with that.
	 */
	private void init( DirectoryService directoryService ) {
		try {
			this.runInstanceDirs = 
					directoryService.getOutputAttributionAnalysisDirectories(
							attributionAnalysisRep.getName(), 
							attributionAnalysisRep.getWorkGroupName());
		} catch ( Exception ex ) {
			logger.error( String.format( "Failed to read directories for analysis run \"%s\"",
					attributionAnalysisRep.toString() ), ex );
		}		
	}
	
	
	/**
	 * The heartbeat thread fires every INTERVAL milliseconds to update an attribution analysis
	 * run instance's status with latest information from the status dataset.
	 */
	@Override
	public void run() {
		
		while( !completed ) {

			// heartbeatCount counts down from HEARTBEAT_THRESHOLD, so the trace line is written
			// about once every 11 polls (about 33 s at 3000 ms).
			if( heartbeatCount == 0 ) {
				logger.trace( String.format( "Updating attribution analysis instance %d-%s...%dth time)",  
						attributionAnalysisRep.getSk(),
						attributionAnalysisRep.getName(), HEARTBEAT_THRESHOLD ) );
				heartbeatCount = HEARTBEAT_THRESHOLD;
			} else {
				heartbeatCount--;
			}
			
			try {
				JobStatus jobStatus = jobExecutionService.getJobStatus( jobId );
				// A null status means the job is gone. setCompleted is called before returning, so
				// this task is removed from the system service's task list and results are
				// refreshed.
				if( jobStatus == null ) {
					// job no longer exists... stop monitoring
					setCompleted();
					return;
				}
				
				// A non-completed job that is aborted is cancelled and released by abortInternal.
				// Tasks are marked canceled only if that cancel succeeded. If it failed, aborted
				// is reset to false and normal monitoring resumes on the next pass.
				ExecutionState execState = jobStatus.getExecutionState();
				// don't bother checking remaining jobs if run is aborted...
				if( this.aborted && execState != ExecutionState.COMPLETED ) {
					// handle the marking of uncompleted tasks as canceled, and then release job...
					if( abortInternal() ) {
						// step through each task and mark as canceled...
						attributionAnalysisStateRep.setAllNonCompletedTaskStatus( ExecutionStatus.canceled );
						// update state...
						updateStatus();
					}
				} else {
					// check for completion...
					if( execState == ExecutionState.COMPLETED ) {
						// doCompletion must run before releaseJob, because it still reads job
						// results and task status from the job execution service.
						doCompletion( jobStatus );

						// release the completed job in the job execution system
						try {
							jobExecutionService.releaseJob( jobId );
						} catch( Exception e ) {
							logger.error( String.format("Could not release job %s in job execution system for run instance %d: \"%s\"",
								jobId, attributionAnalysisRep.getSk(), attributionAnalysisStateRep.getName() ), e );
						}
						
						// just stop if run is complete after updating results...
						setCompleted();
					}
				}
			} catch ( JobExecutionException e ) {
				// set terminal status if we hit this...
				// reset the state if we get exceptions from the job service
				logger.error( 
					String.format( "Exception encountered attempting to get job status from job execution service for job ID %s, run instance ID %d.", jobId, attributionAnalysisRep.getSk() ),
					e 
				);
				
				// set the error code to a value that will force an update of the state of this attribution run ...
				attributionAnalysisStateRep.setErrorType( RunInstErrorType.execSystemStateFail );
				// Forces the error code to be treated as changed so the next state write persists
				// execSystemStateFail.
				attributionAnalysisStateRep.setErrorCodeChanged( true );
				
				attributionAnalysisStateRep.setFirstNonCompletedTaskStatus( ExecutionStatus.completedWithErrors );
				updateStatus();
				// call setCompleted instead of break so taskState gets updated
				setCompleted();
			}

			// Skipped once completion or abort has been handled on this pass, so no progress query
			// is made against a finished or cancelled job.
			if( !aborted && !completed ) {
				checkProgress();
			}
			try {
				// Sleeps even after completion; the loop condition is rechecked only after the
				// interval.
				Thread.sleep( INTERVAL );
			} catch( InterruptedException ex ) {
				// System exit/shutdown?
				setCompleted();
			}			
		}		
	}

	/**
	 * Removal from the task list comes before the state refresh, and completed is set last. A
	 * failure in either call therefore leaves the loop running.
	 */
	protected void setCompleted() {
		/* Remove this object from the tasks list in the MIM System, keep the rep 
		 * available to continue normally - status update code only needs info off
		 * the rep...
		 */
		runInstanceSystemService.removeAttributionAnalysisExecutionTask( getExecutionEntityKey() );
		
		// call to refresh the cached state of this attribution analysis run instance with values from 
		// the db...
		runInstanceSystemService.refreshResults( attributionAnalysisStateRep );
		
		completed = true;
	}

	public AttributionAnalysisRep getInstanceRep() {
		return attributionAnalysisRep;
	}
	
	public String getJobId() {
		return jobId;
	}
	
	/**
	 * Order matters. A final progress check and results scan happen before the completion status
	 * is decided, so task states from the status dataset are applied first. Then the first
	 * non-completed task gets completed or completedWithErrors.
	 */
	private void doCompletion( JobStatus jobStatus ) {
		// final check for progress...
		checkProgress();
		// scan and record output files...
		updateResults();
		
		boolean hasErrors = false;
		Date completionTime = jobStatus.getCompletedTime(); 

		String jobIdStr = MessageFormat.format( Messages.getString( "RunExecutionTask.RunID.fmt" ), attributionAnalysisRep.getSk(), attributionAnalysisStateRep.getName() );
		JobCompletionInfo jobCompInfo = new JobCompletionInfo( jobIdStr, jobId );
		// do the common non-task specific updates ...
		jobCompInfo.updateFromJobStatus( jobStatus );
		
		// grab the task results ...
		JobResults jobResults = null;
		// Missing results, by exception or by null, are recorded as an error message instead of
		// being thrown, so completion still goes on and checkSysErr receives a null taskResults.
		try {
			jobResults = jobExecutionService.getJobResults( jobId );
			if ( jobResults == null ) {
				// bad call to convention, but well...
				jobCompInfo.addErrorMessage( Messages.getString( "RunExecutionTask.NoJobResults.txt" ) );
				logger.error( "Job results returned as null for the job " + attributionAnalysisRep.getSk() + ", the run " + attributionAnalysisStateRep.getName() );
			}
		} catch (Exception e ) {
			jobCompInfo.addErrorMessage( Messages.getString( "RunExecutionTask.NoJobResults.txt" ) );
			logger.error( "No results were found for the job " + attributionAnalysisRep.getSk() + ", the run " + attributionAnalysisStateRep.getName() + ", Error: " + e.getMessage() );
		}
		
		TaskResults taskResults = null;
		if ( jobResults != null ) {
			// grab the task results ...
			try {
				taskResults = jobResults.getResultsForTask( attributionAnalysisStateRep.getName() );
				if ( taskResults == null ) {
					// yes, another bad call to convention, but well... 
					jobCompInfo.addErrorMessage( Messages.getString( "RunExecutionTask.NoJobResults.txt" ) );
					logger.error( "No results found found for the task " + attributionAnalysisRep.getSk() + ", the run " + attributionAnalysisStateRep.getName() );
				}
			} catch( Exception e ) {
				jobCompInfo.addErrorMessage( Messages.getString( "RunExecutionTask.NoJobResults.txt" ) );
				logger.error( "No results were found for the task " + attributionAnalysisRep.getSk() + ", the run " + attributionAnalysisStateRep.getName() + ", Error: " + e.getMessage() );
			}					
		}
		
		// Task status is looked up by the run definition name, while task results above use the
		// state rep name. The two lookups rely on these names matching the job's task name.
		TaskStatus taskStatus = jobStatus.getStatusForTask( attributionAnalysisRep.getName() );

		boolean isBadCompletion = checkTaskCompletionCode( taskStatus, jobCompInfo );
		boolean isBadSysErr = checkSysErr( taskResults, jobCompInfo );		

		if( isBadCompletion || isBadSysErr ) {
			hasErrors = true;
		}
		
		if( hasErrors ) {
			attributionAnalysisStateRep.setFirstNonCompletedTaskStatus( ExecutionStatus.completedWithErrors );
			// completionTime comes from the job status and is assumed non-null here; a null value
			// would throw at getTime.
			attributionAnalysisStateRep.setMonitorCompletedDateTime( new Timestamp( completionTime.getTime() ) );
			jobCompInfo.setExecutionStatus( Messages.getDbString( ExecutionStatus.completedWithErrors ) );
		} else {
			attributionAnalysisStateRep.setFirstNonCompletedTaskStatus( ExecutionStatus.completed );
			attributionAnalysisStateRep.setMonitorCompletedDateTime( new Timestamp( completionTime.getTime() ) );
			jobCompInfo.setExecutionStatus( Messages.getDbString( ExecutionStatus.completed ) );
		}
		
		// one more update to propagate any last task/state changes...
		updateStatus();
	}
	
	/**
	 * Returns true only if cancelJob succeeded. A JobException restores the previous completed
	 * flag and clears aborted, so the caller keeps polling. A release failure after a successful
	 * cancel is only logged and still counts as success.
	 */
	private boolean abortInternal() {
		boolean currentCompleted = completed;
		try {
			// cancel the job in the job execution system...
			jobExecutionService.cancelJob( jobId );
			completed = true;
		} catch ( JobException je ) {
			completed = currentCompleted;
			aborted = false;
			logger.warn( String.format( "Run Execution Task: Abort/cancel execution for run ID %d - \"%s\" failed.",
					attributionAnalysisRep.getSk(), attributionAnalysisRep.getName() ), je );
			return false;
		}

		// if cancel succeeded then release the job as well...
		try {
			jobExecutionService.releaseJob( jobId );
		} catch ( Exception e ) {
			logger.warn( String.format( "Run Execution Task: Release job for aborted run ID %d - \"%s\" failed - %s.", 
						attributionAnalysisRep.getSk(), attributionAnalysisRep.getName(), e.getMessage() ) );
		}
		
		return true;
	}
	
	private void updateStatus() {
		
		logger.trace( "Checking status update for attribution analysis run instance " + attributionAnalysisRep.getSk() + " ..." );        	

        runInstanceSystemService.updateAttributionAnalysisJobProgress( attributionAnalysisStateRep, attributionAnalysisRep );
	}
	
	/**
	 * Update the progress of the attribution analysis run corresponding to this
	 * task. Establishes a JDBC connection utilizing a cached MVA connection,
	 * and queries the run instance's status dataset for progress status.
	 * @throws Exception
	 */
	@Override
	protected void updateRunProgress() throws Exception {
		
		List<RunInstanceProgressRep> progressReps;
		boolean needToUpdate;
		Connection jdbcConnection = null;
		try {
			jdbcConnection = 
					sasJdbcConnectionFactory.connect( 
						sasMvaConnectionFactory.connect( RiskSessionHolder.getSession() ), 
						null
					);
			// Builds a libref "_m" plus the last six digits of the current millisecond time, e.g.
			// 1700000123456 gives "_m123456". That is 8 characters, within the SAS libref length
			// limit. Two calls in the same millisecond would get the same name.
			String libname = (System.currentTimeMillis() + "");
			libname = "_m" + libname.substring(libname.length() - 6) ;

			// A failed libref is only logged. The query is still attempted, and its failure then
			// counts toward the attempt limit in getLatestProgressReps.
			boolean librefCreationFailed = createLibref(attributionAnalysisRep.getName(), runInstanceDirs, jdbcConnection, libname );
			if ( librefCreationFailed ) {
				logger.error( String.format( "The status dataset check for run instance %s could not create the libref to validate the status dataset. ",
								attributionAnalysisRep.getName() ) );
				int foo = 0;
			}
			
			// This can return null on query failure. updateProgress then throws on the loop, and
			// the catch below turns that into no status update.
			progressReps = getLatestProgressReps( jdbcConnection, libname );
			
			// update the rep based on the progress rep information ...
			needToUpdate = updateProgress( progressReps );
			
		} catch( Exception ex ) {
			logger.warn( String.format( "Exception encountered creating sas jdbc connection for run instance named %s msg: %s", 
					attributionAnalysisRep.getName(), ex.getMessage() ) );
			
			// Any failure here (connection, libref or progress handling) skips the status update
			// for this poll only.
			needToUpdate = false;
		} finally {
			
			if( jdbcConnection != null ) {
				try {
					jdbcConnection.close();
				} catch (Exception w) {
					logger.warn( "Exception encountered trying to close jdbc connection.", w );					
				}
			}
		}
		
		if( needToUpdate ) {
			updateStatus();
		}
	}
	
	/**
	 * Update the progress value of each individual step (Data Prep, Run Execution, Query Results
	 * and Clean Cube) corresponding to this task based on the provided progress reps.
	 */
	private boolean updateProgress( List<RunInstanceProgressRep> progressReps ) {
		boolean needToUpdate = false;
		String taskName;
		String actionName;
		RunTaskRep runTaskRep;
		boolean isFailed;
		
		// Each monitored task moves to its finished state on a "completed" action or a failure
		// flag, and to running on "start". A finished task is never changed again, so repeated
		// rows from the status dataset, which is re-read in full every poll, are harmless.
		for ( RunInstanceProgressRep progressRep : progressReps ) {
			taskName = progressRep.getTaskName();
			actionName = progressRep.getActionName();
			isFailed = progressRep.isFailureFlag();
			
			/* 
			 * Differences for the attribution analysis tasks... these tasks do
			 * not have the individual progress bar (completedTasks/totalTasks) that
			 * is utilized in the forecast run tasks. They do have a progress bar that 
			 * combines the progress of the run monitoring tasks (multi-color bar), so that part of the
			 * status change update needs to be retained.
			 * Except for capturing starts, and execution progress, the updates from the
			 * top level tasks are just ignored (if still running or failed).
			 */
			
			if( taskName.equalsIgnoreCase( DATA_PREPARATION_TASK_NM ) ) {
				
				runTaskRep = attributionAnalysisStateRep.getRunTask( RunTaskType.dataPreparation );
				if( actionName.equalsIgnoreCase( ExecutionStatus.completed.name() ) || isFailed ) {
					if( !runTaskRep.isFinished() ) {
						runTaskRep.setUpdateNeeded();
						needToUpdate = true;						
						// last chance to grab any outputs from this task ...
						updateResults();
						runTaskRep.setCompletedDateTime( progressRep.getStepDateTime() );	
						if( !isFailed ) {
							runTaskRep.setState( ExecutionStatus.completed );	
						} else {
							runTaskRep.setState( ExecutionStatus.completedWithErrors );
						}							
					}
					
				} else if( actionName.equalsIgnoreCase( START_ACTION_NM ) ) {
					// last chance that the task/run differ in main status...
					if( !runTaskRep.isFinished() ) {
						runTaskRep.setUpdateNeeded();
						needToUpdate = true;							
						runTaskRep.setSubmittedDateTime( progressRep.getStepDateTime() );	
						runTaskRep.setState( ExecutionStatus.running );																
					}
				}
				
			} else if( taskName.equalsIgnoreCase( RUN_EXECUTION_TASK_NM ) ) {

				runTaskRep = attributionAnalysisStateRep.getRunTask( RunTaskType.runExecution );
				if( actionName.equalsIgnoreCase( ExecutionStatus.completed.name() ) || isFailed ) {
					if( !runTaskRep.isFinished() ) {
						runTaskRep.setUpdateNeeded();
						needToUpdate = true;						
						// last chance to grab any outputs from this task ...
						updateResults();						
						runTaskRep.setCompletedDateTime( progressRep.getStepDateTime() );	
						if( !isFailed ) {
							runTaskRep.setState( ExecutionStatus.completed );	
						} else {
							runTaskRep.setState( ExecutionStatus.completedWithErrors );
						}							
					}
					
				} else if( actionName.equalsIgnoreCase( START_ACTION_NM ) ) {
					// last chance that the task/run differ in main status...
					if( !runTaskRep.isFinished() ) {
						runTaskRep.setUpdateNeeded();
						needToUpdate = true;							
						runTaskRep.setSubmittedDateTime( progressRep.getStepDateTime() );	
						runTaskRep.setState( ExecutionStatus.running );																
					}
				}

                // even though at top level, need to get progress update
                {
					String execProgressKey = 
						    encodeProgressKey( progressRep.getActionName(), progressRep.getStepCount(), progressRep.getTotalCount() );
					// The progress key combines action, step count and total count. An update is
					// flagged only when that combination changes, so unchanged rows seen again on
					// later polls cause no writes.
					if( !StringUtils.equals( execProgressKey, attributionAnalysisStateRep.getExecutionProgressKey() ) ) {
						// progress updated
						attributionAnalysisStateRep.setExecutionProgressKey( execProgressKey );
						runTaskRep.setUpdateNeeded();
						needToUpdate = true;					
					}   	
                }
				
			} else if ( taskName.startsWith( HPRISK_ACTION_NM ) ) {
				// just need to utilize the "control" task for this...
				runTaskRep = attributionAnalysisStateRep.getRunTask( RunTaskType.runExecution );

                {
					String execProgressKey = 
						    encodeProgressKey( progressRep.getActionName(), progressRep.getStepCount(), progressRep.getTotalCount() );
					if( !StringUtils.equals( execProgressKey, attributionAnalysisStateRep.getExecutionProgressKey() ) ) {
						// progress updated
						attributionAnalysisStateRep.setExecutionProgressKey( execProgressKey );
						runTaskRep.setUpdateNeeded();
						needToUpdate = true;					
					}   	
                }
				
			} else if( taskName.equalsIgnoreCase( QUERY_RESULT_TASK_NM ) ) {
				
				runTaskRep = attributionAnalysisStateRep.getRunTask( RunTaskType.queryResult );
				if( actionName.equalsIgnoreCase( ExecutionStatus.completed.name() ) || isFailed  ) {
					if( !runTaskRep.isFinished() ) {
						runTaskRep.setUpdateNeeded();
						needToUpdate = true;						
						// last chance to grab any outputs from this task ...
						updateResults();						
						runTaskRep.setCompletedDateTime( progressRep.getStepDateTime() );
						if( !isFailed ) {
							runTaskRep.setState( ExecutionStatus.completed );	
						} else {
							runTaskRep.setState( ExecutionStatus.completedWithErrors );
						}							
					}
					
				} else if( actionName.equalsIgnoreCase( START_ACTION_NM ) ) {
					// last chance that the task/run differ in main status...
					if( !runTaskRep.isFinished() ) {
						runTaskRep.setUpdateNeeded();
						needToUpdate = true;							
						runTaskRep.setSubmittedDateTime( progressRep.getStepDateTime() );	
						runTaskRep.setState( ExecutionStatus.running );																
					}
				}

			} else if( attributionAnalysisStateRep.isRemoveCubeEnabled() && taskName.equalsIgnoreCase( CLEAN_CUBE_TASK_NM ) ) {
				
				runTaskRep = attributionAnalysisStateRep.getRunTask( RunTaskType.cleanCube );
				if( actionName.equalsIgnoreCase( ExecutionStatus.completed.name() ) || isFailed  ) {
					if( !runTaskRep.isFinished() ) {
						runTaskRep.setUpdateNeeded();
						needToUpdate = true;						
						// last chance to grab any outputs from this task ...
						updateResults();						
						runTaskRep.setCompletedDateTime( progressRep.getStepDateTime() );
						if( !isFailed ) {
							runTaskRep.setState( ExecutionStatus.completed );	
						} else {
							runTaskRep.setState( ExecutionStatus.completedWithErrors );
						}							
					}
					
				} else if( actionName.equalsIgnoreCase( START_ACTION_NM ) ) {
					// last chance that the task/run differ in main status...
					if( !runTaskRep.isFinished() ) {
						runTaskRep.setUpdateNeeded();
						needToUpdate = true;							
						runTaskRep.setSubmittedDateTime( progressRep.getStepDateTime() );	
						runTaskRep.setState( ExecutionStatus.running );																
					}
				}

			}
		}
		
		return needToUpdate;
	}
	
	/**
	 * Query the run instance's status dataset for progress status messages and return the 
	 * results. We return a list of all important progress messages for any step in the
	 * analytics program, and try to match them in the calling function. 
	 * @param jdbcConnection JDBC connection used for querying status dataset.
	 * @param libname Libref assigned to the run instance's status dataset location.
	 * @return List of any status messages from this run instance's execution, or null on failure.
	 */	
	private List<RunInstanceProgressRep> getLatestProgressReps( Connection jdbcConnection, String libname) {
		String sql = String.format( ALL_PROGRESS_SELECT_STRING, libname );
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			stmt = jdbcConnection.createStatement();
			rs = stmt.executeQuery( sql );
			List<RunInstanceProgressRep> progressReps = 
					new RunInstanceProgressResultSetExtractor().extractData( rs );
			
			// made it to a query... reset the check counter...
			this.failedProgressCheckCounter = 0;
			
			return progressReps;
			
		} catch (Exception e) {
			
			logger.warn( String.format( "Exception encountered retrieving progress for attribution analysis run named %s msg: %s\nsql=%s",
					attributionAnalysisRep.getName(), e.getMessage(), sql ) );
			checkAttemptCount();
			
		} finally {
			
			if( rs != null ) {
				try {
					rs.close();
				} catch( Exception w ) {
					logger.warn( "Exception encountered trying to close result set.", w );		
				}
			}

			if( stmt != null ) {
				try {
					stmt.close();
				} catch( Exception w ) {
					logger.warn( "Exception encountered trying to close statement.", w );		
				}
			}
		}

		// null signals failure to the caller, in place of an empty list.
		return null;
	}	
	
	/**
	 * Scans the output directory for the run instance results and records them
	 * with the run instance system service. Blocks until the scan returns.
	 */
	public void updateResults() {
		
		RunDirectoryStructure results = null;
		try {
			results = 
					directoryService.scanAttributionAnalysisRunInstanceResults( attributionAnalysisStateRep.getName(), attributionAnalysisStateRep.getWorkGroupName() );
	
		} catch ( MimException e ) {
			logger.error( String.format( "Exception encountered trying to scan results for attribution analysis run ID=\"%d\", job/task ID=\"%s\" : %s.",
								attributionAnalysisRep.getSk(), attributionAnalysisStateRep.getName(), e.getMessage() ) );
		}
		// A failed scan leaves results null, and nothing is recorded for that scan.
		if( results != null ) {
			runInstanceSystemService.recordAttributionAnalysisRunInstanceResults( attributionAnalysisRep.getSk(), results );
		}
	}

	@Override
	protected int getExecutionEntityKey() {
		return attributionAnalysisRep.getSk();
	}

	@Override
	protected String getExecutionEntityName() {
		return attributionAnalysisRep.getName();
	}	
	
	@Override
	protected void checkAttemptCount() {
		this.failedProgressCheckCounter++;
		// Once CHECK_COUNT_LIMIT consecutive progress queries fail, monitoring is terminated
		// through the system service and the poll loop stops. setCompleted is not called.
		if( failedProgressCheckCounter >= CHECK_COUNT_LIMIT ) {
			logger.error( String.format( "Progress check count exceeded for attribution analysis run \"%s\". Terminating run monitoring.",
					attributionAnalysisRep.getName() ) );		
			runInstanceSystemService.terminateExecutionMonitoring( attributionAnalysisStateRep, attributionAnalysisRep );
			completed = true;
		}	
	}

}
