/*
 * Keeps the run_instance and run_execution tables in step with the jobs launched for a run
 * instance, and reads progress, cube and log files through a workspace connection tied to the
 * current session. createRunTasks inserts one row per task, numbered by sequence. executeTask then
 * submits the code for a task and stamps that row with its submit time, job id and any error. A
 * monitor feeds status snapshots to updateRunInstanceJobExecutionStatus, which writes status,
 * rescans result files when a task ends and starts the task with the next sequence number.
 * Scenario registration runs on a thread stored in the caller's RunExecutionTask and is joined
 * once the chain ends or the run execution fails. The error type set on a RunInstanceRep by
 * submitJob is how a submit failure reaches updateRunExecutionTable, so submitJob must run before
 * the row update.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.modimp.domain.ExecutionStatus;
import com.ralnoro.risk.modimp.domain.JobProgressDataHelper;
import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.risk.modimp.domain.RunResultType;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryServiceImpl;
import com.ralnoro.risk.modimp.services.jobexecution.ExecutableJobService;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceProgressRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceStatusRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskType;
import com.ralnoro.risk.modimp.services.scenariorepo.ScenarioRegistrationService;
import com.ralnoro.svcs.streaming.client.GeneralServiceExceptionHolder;
import com.ralnoro.svcs.streaming.client.TextStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.types.ArrayOfStringsType;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;
import com.ralnoro.svcs.streaming.client.types.TextStreamOpenMode;
import com.ralnoro.svcs.streaming.client.types.WriteLines;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;
import com.ralnoro.svcs.workspace.client.types.FilesInPathType;
import com.ralnoro.svcs.workspace.client.types.ListFilesResponse;
import com.ralnoro.svcs.workspace.client.types.SASFile;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provides services to manage run instances. This implementation requires JDBC and the underlying database
 * maintained by the {@link DataSourceProvider} to persist run instance information.
 *
 */
public class RunInstanceSystemServiceImpl implements RunInstanceSystemService {

	private static final Log logger = LogFactory.getLog(RunInstanceSystemServiceImpl.class);
    /**
     * Map key under which buildSqlAndParameters stores the UPDATE statement it builds, next to the
     * named parameters. Callers read the statement back with this key and pass the same map as the
     * parameter source.
     */
    public static final String SQL_KEY = "SQL";
    /**
     * Selects the active execution rows: those that have a job id and are submitted, queued or
     * running. The status literals come from ExecutionStatus names, so stored codes must equal the
     * enum names. The WHERE test on re columns drops instances that have no execution row, even
     * though the join is a left join.
     */
    public static final String ACTIVE_RUN_INSTANCES_QUERY = "select run_instance_sk, work_group_nm, " +
        "register_scenarios_flg, re.exec_status_cd, re.exec_progress_cd, " +
        "re.error_type_cd, re.sequence_num, re.exec_job_id, created_user_id, gen_code_only_flg, run_nm, re.completed_dttm, re.submitted_dttm, risk_cube_nm, source_risk_cube_nm, type_cd, post_exec_program_nm, re.exec_type_cd from run_instance ri left join run_execution re using(run_instance_sk) where re.exec_job_id IS NOT NULL AND re.exec_status_cd in ('" +
        ExecutionStatus.submitted.name() + "', " + "'" + ExecutionStatus.queued.name() + "', " + "'" +
        ExecutionStatus.running.name() + "')";
    /**
     * Adds one positional placeholder for the run instance key, bound in getActiveRunInstance.
     */
    public static final String ACTIVE_RUN_INSTANCE_QUERY = ACTIVE_RUN_INSTANCES_QUERY +
            " AND run_instance_sk=?";
    /**
     * Only running rows with a job id count, and gen-code-only runs (flag '0' required) are left
     * out.
     */
    public static final String RUNNING_RUN_INSTANCES_CONDITION = " gen_code_only_flg = '0' AND re.exec_job_id IS NOT NULL AND re.exec_status_cd = '" + 
        ExecutionStatus.running.name() + "'";
    /**
     * Uses the same column list as ACTIVE_RUN_INSTANCES_QUERY, so one result-set extractor can map
     * both queries.
     */
    public static final String RUNNING_RUN_INSTANCES_QUERY = "select run_instance_sk, work_group_nm, " +
        "register_scenarios_flg, re.exec_status_cd, re.exec_progress_cd, " +
        "re.error_type_cd, re.sequence_num, re.exec_job_id, created_user_id, gen_code_only_flg, run_nm, re.completed_dttm, re.submitted_dttm, risk_cube_nm, source_risk_cube_nm, type_cd, post_exec_program_nm, re.exec_type_cd from run_instance ri left join run_execution re using(run_instance_sk) where " +
        RUNNING_RUN_INSTANCES_CONDITION;
    /**
     * Named parameters riskCubeName and id. It runs only when a status snapshot carries a cube
     * descriptor.
     */
    public static final String UPDATE_RI_STATUS_CUBE = "UPDATE run_instance SET risk_cube_nm=:riskCubeName " +
        "WHERE run_instance_sk=:id";
    /**
     * Positional order: instance key, sequence, task type name, status name, submit time.
     */
    public static final String CREATE_RUN_TASKS = "INSERT INTO run_execution " +
        "(run_instance_sk, sequence_num, exec_type_cd, exec_status_cd, submitted_dttm) " +
        "VALUES (?, ?, ?, ?, ?)";
    /**
     * Fails every unfinished task of one instance at once. The literal codes must match the
     * ExecutionStatus names written elsewhere.
     */
    public static final String TERMINATE_TASKS = "update run_execution set " +
        "exec_status_cd = 'completedWithErrors' where run_instance_sk=:id and exec_status_cd in ('submitted', 'queued', 'running')";

    /**
     * Supplies run directories, output locations, result scans and file reads for this service.
     */
    @Autowired
	private DirectoryService directoryService;
	@Autowired
	private ExecutableJobService execJobService;
	@Autowired
	private ScenarioRegistrationService scenarioRegistrationService;

	/**
	 * Both JDBC templates are built from the same data source in the constructor.
	 */
	private final JdbcTemplate jdbcTemplate;
	private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	/**
	 * Opens the workspace connection for the current risk session, used for file listing, progress
	 * data and log writing.
	 */
	private final SessionCachedMvaConnectionFactory sasConnectionFactory;

	@Autowired
	protected RunInstanceSystemServiceImpl(DataSourceProvider dataSourceProvider, 
        SessionCachedMvaConnectionFactory sasConnectionFactory) {
		// Each call to getDataSource is taken as-is; both templates talk to whatever source the
		// provider returns.
		this.jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
        this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSourceProvider.getDataSource());
        this.sasConnectionFactory = sasConnectionFactory;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.risk.modimp.services.runinstance.RunInstanceSystemService#
		getActiveRunInstance(int)
	 */
	@Override
	public List<RunInstanceStatusRep> getActiveRunInstance(int runInstanceId) {

		// Binds the id to the single placeholder. Rows come from the active-status query only, so
		// a finished instance yields no status entries.
		List<RunInstanceStatusRep> runInstanceStatusReps = this.jdbcTemplate.query(ACTIVE_RUN_INSTANCE_QUERY,
            new Object[] { runInstanceId }, new RunInstanceStatusResultsSetExtractor(false));                                     
		return runInstanceStatusReps;

    }

	/* (non-Javadoc)
	 * @see com.ralnoro.risk.modimp.services.runinstance.RunInstanceSystemService#
		getRunningRunInstances()
	 */
    @Override
    public List<RunInstanceStatusRep> getRunningRunInstances() {
        // Takes no parameters; filtering is entirely in RUNNING_RUN_INSTANCES_CONDITION.
        List<RunInstanceStatusRep> runInstanceStatusReps = this.jdbcTemplate.query(RUNNING_RUN_INSTANCES_QUERY,
            new RunInstanceStatusResultsSetExtractor(false));
        return runInstanceStatusReps;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.risk.modimp.services.runinstance.RunInstanceSystemService#
     * updateRunInstanceJobExecutionStatus(com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceStatusRep, 
     * com.ralnoro.risk.modimp.services.runinstance.RunExecutionTask)
     */
    @Override
    public void updateRunInstanceJobExecutionStatus(RunInstanceStatusRep runInstanceStatusRep, 
        RunExecutionTask runExecTask) {
    
        // An error-code change takes priority: only the error code is written and nothing is
        // chained. Otherwise status and completion time are stored, results are rescanned on a
        // terminal state, and the next step is chosen from the status.
        ExecutionStatus currentStatus = runInstanceStatusRep.getCurrentTaskStatus();
        // updateRunInstanceJobErrorCode always writes execSystemStatusFail, whatever error the
        // snapshot carries.
        if (runInstanceStatusRep.isErrorCodeChanged()) {
            updateRunInstanceJobErrorCode(runInstanceStatusRep);
        } else {
            // Both terminal states rescan the run's result files before the row update, so results
            // are recorded for failed runs too.
            if (currentStatus != null && (currentStatus == ExecutionStatus.completed || 
                currentStatus == ExecutionStatus.completedWithErrors)) {
                refreshResults(runInstanceStatusRep);
            } 
            RunTaskRep currentRep = runInstanceStatusRep.getCurrentExecutionTask();
            if (currentRep != null && currentRep.getType() != null) {
                // No error type or progress key is passed, so the SET list holds at most the
                // status and the completion time.
                Map<String, Object> parms = buildSqlAndParameters(runInstanceStatusRep.getId(), currentRep.getType(), 
                    currentStatus, null, runInstanceStatusRep.getMonitorCompletedDateTime(), null);
                String sql = null;
                String riskCubeName = runInstanceStatusRep.getCubeDescriptor();
                // The cube name goes to run_instance as a separate statement that shares the same
                // parameter source. Keys that the statement does not name are simply not used.
                if (riskCubeName != null) {
                    parms.put("riskCubeName", riskCubeName);
                    sql = UPDATE_RI_STATUS_CUBE;
                }
                MapSqlParameterSource runInstanceParamSource = new MapSqlParameterSource(parms);
                // This guard makes sure the generated SET list is not empty, because status and
                // completion time are the only columns this call can add.
                if (currentStatus != null || runInstanceStatusRep.getMonitorCompletedDateTime() != null) {
                    this.namedParameterJdbcTemplate.update((String)parms.get(SQL_KEY), runInstanceParamSource);
                }
                if (sql != null) {
                    this.namedParameterJdbcTemplate.update(sql, runInstanceParamSource);
                }
            }
            if (currentStatus != null) {
                // A successful task always moves on to the task with the next sequence number.
                if (currentStatus == ExecutionStatus.completed) {
                    executeNextJobIfAny(runInstanceStatusRep, runExecTask);
                } else if (currentStatus == ExecutionStatus.completedWithErrors) {
                    RunTaskRep currentTask = runInstanceStatusRep.getCurrentTask();
                    if (currentTask != null) {
                        // This condition matches the one in executeRunExecution that starts the
                        // registration thread. A failed run execution therefore waits for that
                        // thread and then unregisters the scenarios (true).
                        if (currentTask.getType() == RunTaskType.runExecution && 
                                runInstanceStatusRep.isRunScenarioType() && 
                                runInstanceStatusRep.isRegisterScenarios() && 
                                !runInstanceStatusRep.isRemoveCubeEnabled()) {
                            waitForRegistrationCompletion(runExecTask, runInstanceStatusRep, true);
                        } else if (!currentTask.isCriticalTask()) {
                            executeNextJobIfAny(runInstanceStatusRep, runExecTask);
                        }
                    } else {
                        // With no current task there is nothing to chain, so the failure is only
                        // logged.
                        logger.error(String.format("Current task detected as null for run instance %s. Run " +
                            "execution monitoring is stopped.", runInstanceStatusRep.getName()));
                    }
                }
            }
        }
    }

    /**
     * Blocks the caller until the registration thread stored in runExecTask finishes, then rescans
     * results. When the flag is set, it also unregisters the run's scenarios. With no stored
     * thread it does nothing, and no unregistration happens either.
     */
    private void waitForRegistrationCompletion(RunExecutionTask runExecTask, 
        RunInstanceStatusRep runInstanceStatusRep, boolean scenariosShouldBeDeleted) {

        Thread scenarioRegistrationThread = runExecTask.getWaitForCompletionThread();
        if (scenarioRegistrationThread != null) { 
            logger.debug(String.format("Retrieved scenario registration thread for workgroup \"%s\" " +
                "run \"%s\".", runInstanceStatusRep.getWorkGroupName(), runInstanceStatusRep.getName()));
            if (scenarioRegistrationThread != null) {
                try {
                    logger.debug(String.format("Joining scenario registration thread for workgroup \"%s\" " +
                        "run \"%s\".", runInstanceStatusRep.getWorkGroupName(), runInstanceStatusRep.getName()));
                    // join has no timeout, so the caller waits for as long as registration runs.
                    scenarioRegistrationThread.join();
                    logger.debug(String.format("Scenario registration thread for workgroup \"%s\" " +
                        "run \"%s\" completed.", runInstanceStatusRep.getWorkGroupName(), runInstanceStatusRep.getName()));
                    // Results are rescanned only after registration ends, so the recorded file
                    // list reflects the directory at that point.
                    refreshResults(runInstanceStatusRep);
                } catch (InterruptedException e) {
                    // do nothing
                }
                // This sits outside the try, so unregistration still happens when the join was
                // interrupted.
                if (scenariosShouldBeDeleted) {
                    // unRegisterScenarios receives a rep that carries only id, name and workgroup.
                    RunInstanceRep tempRunInstanceRep = new RunInstanceRep();
                    tempRunInstanceRep.setId(runInstanceStatusRep.getId());
                    tempRunInstanceRep.setName(runInstanceStatusRep.getName());
                    tempRunInstanceRep.setWorkGroupName(runInstanceStatusRep.getWorkGroupName());
                    this.scenarioRegistrationService.unRegisterScenarios(tempRunInstanceRep);
                }
            }
        }
    }

    /**
     * Scans the run's result directory and replaces the stored result rows with what was found.
     */
    private void refreshResults(RunInstanceStatusRep runInstanceStatusRep) {

        RunInstanceDirectoryStructure results = this.directoryService.scanRunInstanceResults( 
            runInstanceStatusRep.getName(), runInstanceStatusRep.getWorkGroupName());
        recordRunInstanceResults(runInstanceStatusRep.getId(), results);

    }
		
	/* (non-Javadoc)
	 * @see com.ralnoro.risk.modimp.services.runinstance.RunInstanceSystemService#
		updateRunInstanceJobExecutionStatus(int, com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskType,
		com.ralnoro.risk.modimp.domain.ExecutionStatus, com.ralnoro.risk.modimp.domain.RunInstErrorType,
		java.sql.Timestamp)
	 */
	@Override
	public void updateRunInstanceJobExecutionStatus(int runInstanceId, RunTaskType taskType,
			@Nullable ExecutionStatus status, @Nullable RunInstErrorType errorType, 
			@Nullable Timestamp completedTimestamp) {

		// With neither status nor error type there is no update, even when a completion timestamp
		// was given.
		if (status == null && errorType == null) {
			return;
		}
		
        // Example: status completed, no error type, and a timestamp give "UPDATE run_execution SET
        // exec_status_cd=:execStatus,completed_dttm=:completedDateTime WHERE run_instance_sk=:id
        // AND exec_type_cd=:execType".
        Map<String, Object> parms = buildSqlAndParameters(runInstanceId, taskType, status, errorType, 
                completedTimestamp, null);
        
		MapSqlParameterSource runInstanceParamSource = new MapSqlParameterSource(parms);
		this.namedParameterJdbcTemplate.update((String)parms.get(SQL_KEY), runInstanceParamSource);

	}
	
	/**
	 * Builds the SET list from the non-null arguments, in the fixed order status, error type,
	 * completed time, progress key. The WHERE clause always selects the row for this instance and
	 * task type. The returned map holds the named values plus the statement under "SQL".
	 */
	private HashMap<String, Object> buildSqlAndParameters(int runInstanceId, RunTaskType taskType, 
        @Nullable ExecutionStatus status, @Nullable RunInstErrorType errorType, 
		@Nullable Timestamp completedTimestamp, @Nullable String execProgressKey) {
		
		HashMap<String, Object> parms = new HashMap<String, Object>();
		
		parms.put("id", runInstanceId);
		// The task type is stored by enum name, matching what createRunTasks inserts into
		// exec_type_cd.
		parms.put("execType", taskType.name());
		List<String> setStrings = new ArrayList<String>();

		if(status != null) {
			parms.put("execStatus", status.name());
			setStrings.add("exec_status_cd=:execStatus");
		}

		if(errorType != null) {
			parms.put("errorType", errorType.name());
			setStrings.add("error_type_cd=:errorType");
		}

		if (completedTimestamp != null) {
			parms.put("completedDateTime", completedTimestamp);
			setStrings.add("completed_dttm=:completedDateTime");
		}

		if (execProgressKey != null) {
			parms.put("execProgressKey", execProgressKey);
			setStrings.add("exec_progress_cd=:execProgressKey");
		}

		String sql = "UPDATE run_execution SET ";
		// Joins the column assignments with commas and no spaces.
		sql += StringUtils.join(setStrings.toArray(new String[setStrings.size()]), ",");
		sql += " WHERE run_instance_sk=:id AND exec_type_cd=:execType";
		// Uses the same literal as SQL_KEY, which callers use to read the statement back.
		parms.put("SQL", sql);
		return parms;
	}

	/**
	 * Looks up the execution row numbered one past the task that just ended. Example: a finished
	 * task with sequence 2 leads to a query for sequence 3. If the row exists, that task is
	 * submitted. If not, the chain is over: the method waits for scenario registration and keeps
	 * the scenarios.
	 */
	private void executeNextJobIfAny(RunInstanceStatusRep runInstanceStatusRep, 
        RunExecutionTask runExecTask) {

		RunTaskRep currentRep = runInstanceStatusRep.getCurrentExecutionTask();
        if (currentRep != null) {

    		int finishedSequence = currentRep.getSequence();
    		
            String sql = "select * from run_execution where run_instance_sk=? AND sequence_num=?";
            // Two positional values: instance key and next sequence. RunTaskRepMapper turns each
            // row into a RunTaskRep.
            List<RunTaskRep> executionReps = this.jdbcTemplate.query(sql, 
                new Object[] { runInstanceStatusRep.getId(), (finishedSequence + 1)},
                new RunTaskRepMapper());
    		
    		if (CollectionUtils.isNotEmpty(executionReps)) {
    			// Only the first matching row is used; its type decides which execute path runs.
    			RunTaskRep nextExecutionRep = executionReps.get(0);
    			RunTaskType nextExecutionType = nextExecutionRep.getType();
                // executeTask needs a RunInstanceRep, so one is rebuilt from the status snapshot.
                // Of the post-execution program, only its name is carried over.
                RunInstanceRep runInstanceRep = new RunInstanceRep();
                runInstanceRep.setId(runInstanceStatusRep.getId());
                runInstanceRep.setName(runInstanceStatusRep.getName());
                runInstanceRep.setWorkGroupName(runInstanceStatusRep.getWorkGroupName());
                runInstanceRep.setType(runInstanceStatusRep.getType());
                runInstanceRep.setCreatedBy(runInstanceStatusRep.getCreatedBy());
                runInstanceRep.setRegisterScenarios(runInstanceStatusRep.isRegisterScenarios());
                String postExecProgramName = runInstanceStatusRep.getPostExecutionProgramName();
                if (StringUtils.isNotEmpty(postExecProgramName)) {
                    MipProgramRep postExecProgram = new MipProgramRep();
                    postExecProgram.setName(postExecProgramName);
                    runInstanceRep.setPostExecutionProgram(postExecProgram);
                }
                // The run location, component name and metadata key must be set before the next
                // task loads its code from the run directory.
                populateFieldsForHpRisk(runInstanceRep);
                // No code is passed, and the returned error type is dropped. Submit failures still
                // reach the task row through updateRunExecutionTable.
                executeTask(runInstanceRep, nextExecutionType, null, runExecTask);
    		} else {
        		// False keeps the registered scenarios, because this branch is reached after a
        		// task completed or failed non-critically.
        		waitForRegistrationCompletion(runExecTask, runInstanceStatusRep, false);
    		}
        }
	}

    /**
     * Copies the directory service's component name, root metadata key and run directory onto the
     * rep, the last of these resolved from run name and workgroup.
     */
    private void populateFieldsForHpRisk(RunInstanceRep runInstanceRep) {

        runInstanceRep.setSwcName(this.directoryService.getSoftwareComponentName());
        runInstanceRep.setSwcOutProperty(this.directoryService.getRootDirMetadataKey());
        String runInstanceDir = this.directoryService.getRunDirectoryName( 
            runInstanceRep.getName(), runInstanceRep.getWorkGroupName());
        runInstanceRep.setRunLocation(runInstanceDir);

    }

	/* (non-Javadoc)
	 * @see com.ralnoro.risk.modimp.services.runinstance.RunInstanceSystemService#
		updateRunInstanceJobProgress(com.ralnoro.risk.modimp.
		services.runinstance.reps.RunInstanceStatusRep)
	 */
	@Override
	public void updateRunInstanceJobProgress(RunInstanceStatusRep runInstanceStatusRep) {
        // Writes error type and progress key for the task type of getRunExecutionTask and leaves
        // status and times untouched.
        Map<String, Object> parms = buildSqlAndParameters(runInstanceStatusRep.getId(), runInstanceStatusRep.
            getRunExecutionTask().getType(), null, runInstanceStatusRep.getErrorType(), null, 
            runInstanceStatusRep.getExecutionProgressKey());
		MapSqlParameterSource runInstanceParamSource = new MapSqlParameterSource(parms);
		this.namedParameterJdbcTemplate.update((String)parms.get(SQL_KEY), runInstanceParamSource);
	}
	
	private void updateRunInstanceJobErrorCode(RunInstanceStatusRep runInstanceStatusRep) {
        // Targets the current execution task's row. It takes the progress key from the snapshot
        // but fixes the error type.
        Map<String, Object> parms = buildSqlAndParameters(runInstanceStatusRep.getId(), runInstanceStatusRep.
            getCurrentExecutionTask().getType(), null, RunInstErrorType.execSystemStatusFail, null, 
            runInstanceStatusRep.getExecutionProgressKey());
		MapSqlParameterSource runInstanceParamSource = new MapSqlParameterSource(parms);
		this.namedParameterJdbcTemplate.update((String)parms.get(SQL_KEY), runInstanceParamSource);
	}

    @Override
    public RunInstanceProgressRep getLatestRunProgress(String runInstanceName, String workGroupName) {
        try {
        	// A new helper is built per call over a fresh workspace connection for the session.
        	// Any failure is logged and gives null, so callers must treat null as "no progress
        	// available".
        	JobProgressDataHelper progressHelper = new JobProgressDataHelper(this.getWorkspaceServiceInterface());
			OutputLocation outputLocation = this.directoryService.getOutputDirectories(runInstanceName, workGroupName);
			return progressHelper.getLatestRunProgress(runInstanceName, outputLocation);
		} catch (Exception e) {
			logger.error(String.format("Exception encountered getting latest progress data for run instance named %s - " +
				"msg: %s", runInstanceName, e.getMessage()), e);
			return null;
		}
    }

    @Override
    public String checkProgressDataForErrors(String runInstanceName, String workGroupName) {
        try {
        	// Same pattern as getLatestRunProgress: a fresh helper and connection, with null
        	// returned on any failure.
        	JobProgressDataHelper progressHelper = new JobProgressDataHelper(this.getWorkspaceServiceInterface());
			OutputLocation outputLocation = this.directoryService.getOutputDirectories(runInstanceName, workGroupName);
			return progressHelper.checkProgressDataForErrors(runInstanceName, outputLocation);
		} catch (Exception e) {
			logger.error(String.format("Exception encountered checking progress data table for errors for " +
				"run instance named %s - msg: %s", runInstanceName, e.getMessage()), e);
			return null;
		}
    }

	@Override
	public String getCubeDescriptorName(String runInstanceName, String workGroupName) {
		// Lists the run's "results" directory and returns the name of the first file ending in
		// ".rskcdesc", cut at the first such suffix. Example: "cubeA.rskcdesc" gives "cubeA". It
		// returns null when no file matches or any step fails.
		try {
			RunInstanceDirectoryStructure runInstanceDirectoryStructure = 
				this.directoryService.getRunInstanceDirectoryStructure(runInstanceName, workGroupName);
			String cubeWorkspaceDirPath = runInstanceDirectoryStructure.getDirectoryPath("results");
			FilesInPathType fipType = new FilesInPathType();
			fipType.setPath(cubeWorkspaceDirPath);
			ListFilesResponse fileListResponse = this.getFileService().listFilesInPath(fipType);

			List<SASFile> fileList = fileListResponse.getFiles();
			for (SASFile checkFile :  fileList) {
			    if (StringUtils.endsWith(checkFile.getFileName(), ".rskcdesc")) {
			    	return StringUtils.substringBefore(checkFile.getFileName(), ".rskcdesc");
			    }
			}
		} catch (Exception e) {
			logger.error(String.format("Exception encountered getting cube name from file for run instance named %s " +
				"- msg: %s", runInstanceName, e.getMessage()), e);
		}
		return null;
	}
    
	@Override
	public void writeRunInstanceLog(String runInstanceName, String workGroupName, 
		RunResultType runResultType, List<String> log) throws MimException {
		
		// Starts empty so the error message has a value when resolving the output location itself
		// fails.
		String logDirPath = "";
		TextStreamServiceInterface outStream = null;
		try {
			AssignFileref assignment = new AssignFileref();
			OutputLocation outputLocation = this.directoryService.getOutputDirectories(runInstanceName, workGroupName);
			// Each result type has its own log file path under the run's output location.
			logDirPath =  outputLocation.getLogFilePathForResultType(runResultType);
			assignment.setExternalFile(logDirPath);
			FilerefServiceInterface newFile = this.getFileService().assignFileref(assignment);

			TextStreamOpenMode mode = new TextStreamOpenMode();
			// Append mode means repeated calls add lines after earlier ones instead of replacing
			// the file.
			mode.setOpenMode(StreamOpenModeType.APPEND);
			outStream = newFile.openTextStream(mode);
			ArrayOfStringsType logLines = new ArrayOfStringsType();
			logLines.setItem(log);
			WriteLines writeLines = new WriteLines();
			writeLines.setTextLines(logLines);
			outStream.writeLines(writeLines);
		} catch (Exception e) {
			String msg = String.format("Could not write log of type %s to file %s for run instance %s - msg: %s",
				runResultType.name(), logDirPath, runInstanceName, e.getMessage());
			logger.error(msg, e);
			throw new MimInternalErrorException(MimErrorType.UNKNOWN_EROR, msg);
		} finally {
			// The stream is destroyed on success and failure alike. A failure to destroy is only
			// logged, so it never replaces an exception already being thrown.
			if (outStream != null) {
				try {
					outStream.destroy();
				} catch (GeneralServiceExceptionHolder e) {
					logger.warn(String.format("Exception encountered when destroying output stream for log of type " +
						"%s for run instance %s -  msg: %s",runResultType.name(), runInstanceName, e.getMessage()), e);
				}
			}
		}
	}
	
	/**
	 * Replaces the recorded result files of a run instance execution in the database and updates the results
	 * timestamp of the run instance.
	 * 
	 * @param runInstanceId The unique identifier of the run instance for which results were recorded.
	 * @param results The directory structure holding the result files of the run instance.
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED)
	public void recordRunInstanceResults(int runInstanceId, @Nonnull RunInstanceDirectoryStructure results) {
		
        // delete current results
		this.jdbcTemplate.update("delete from run_instance_result where run_instance_sk = ?", runInstanceId);
		
        // insert records for each result file
		String sql = "insert into run_instance_result (run_instance_sk, result_nm, result_type_cd, file_size)"
				+ " values (?, ?, ?, ?)";
		// One argument array per result file, in the column order of the insert statement.
		List<Object[]> batchArgs = new ArrayList<Object[]>();
		for (DirectoryServiceImpl.ResultFileInfo file : results.getResultFiles().values()) {			
			// The result type is stored by enum name, or as null when the scan gave a file no
			// type.
			batchArgs.add(new Object[] { runInstanceId, file.getPath(), (file.getType() != null ? file.getType().name() : null), file.getSize() });
		}

		// With no result files the batch is empty, so after the delete the instance has no result
		// rows.
		this.jdbcTemplate.batchUpdate(sql, batchArgs);
        
        // update results timestamp on run_instance table
		sql = "update run_instance set results_dttm = ? where run_instance_sk = ?";
		// The timestamp comes from the scan, not the clock.
		this.jdbcTemplate.update(sql, results.getResultsTimestamp(), runInstanceId);

	}

    @Override
    public void createRunTasks(@Nonnull RunInstanceRep runInstanceRep) {
        // Rows go in sequence order. codeGen starts as submitted with the current time; later
        // tasks are initialized with no submit time. A gen-code-only run gets only codeGen and
        // codeGenData. postExecProgram is added only when a program is set. Chaining looks for
        // sequence plus one, so these sequence values decide the order in which tasks run.
        int runInstanceId = runInstanceRep.getId();
		List<Object[]> batchArgs = new ArrayList<Object[]>();
		batchArgs.add(new Object[] { runInstanceId, RunTaskType.codeGen.getSequence(), 
			RunTaskType.codeGen.name(), ExecutionStatus.submitted.name(), 
			new Timestamp(System.currentTimeMillis()) });
		batchArgs.add(new Object[] { runInstanceId, RunTaskType.codeGenData.getSequence(), 
			RunTaskType.codeGenData.name(), ExecutionStatus.initialized.name(), null });
        if (!runInstanceRep.isGenCodeOnly()) {
            batchArgs.add(new Object[] { runInstanceId, RunTaskType.runExecution.getSequence(), 
    			RunTaskType.runExecution.name(), ExecutionStatus.initialized.name(), null });
            if (runInstanceRep.getPostExecutionProgram() != null) {
                batchArgs.add(new Object[] { runInstanceId, RunTaskType.postExecProgram.getSequence(), 
        			RunTaskType.postExecProgram.name(), ExecutionStatus.initialized.name(), null });
            }
        }
        // All rows go in one batch on the positional CREATE_RUN_TASKS statement.
        this.jdbcTemplate.batchUpdate(CREATE_RUN_TASKS, batchArgs);
	}

    @Override
    public RunInstErrorType executeTask(RunInstanceRep runInstanceRep, RunTaskType executionType, 
        @Nullable String code, RunExecutionTask runExecTask) {

    	// Dispatches on task type. Any type without a branch, such as codeGen, returns null and
    	// submits nothing.
    	if (executionType == RunTaskType.codeGenData) {
    		return executeCodeGenData(runInstanceRep, code);
    	} else if (executionType == RunTaskType.runExecution) {
			return executeRunExecution(runInstanceRep, code, runExecTask);
    	} else if (executionType == RunTaskType.postExecProgram) {
			return executePostExecutionProgram(runInstanceRep, runExecTask);
    	}
    	return null;
    }
    
    private RunInstErrorType executeCodeGenData(RunInstanceRep runInstanceRep, String code) {
		// submitJob may set an error type on the rep, and updateRunExecutionTable then reads it,
		// so this order is required.
		String jobId = submitJob(runInstanceRep, code);
		RunInstErrorType errorType = updateRunExecutionTable(runInstanceRep, RunTaskType.codeGenData, jobId);
		return errorType;
    }

    private RunInstErrorType executeRunExecution(RunInstanceRep runInstanceRep, String code, 
        RunExecutionTask runExecTask) {
	    
	    // Registration starts before the code is loaded or submitted. Its thread is stored in
	    // runExecTask so a later monitor call can join it.
	    Thread scenarioRegistrationThread = null;
        if (runInstanceRep.isRunScenarioType() && runInstanceRep.isRegisterScenarios() && 
            !runInstanceRep.isRemoveCubeEnabled()) {
            // A null version skips registration, so no thread is stored.
            String version = this.scenarioRegistrationService.preRegisterScenarios(runInstanceRep);
            if (version != null) {
                scenarioRegistrationThread = this.scenarioRegistrationService.
                    registerScenarios(version, runInstanceRep);
                if (scenarioRegistrationThread != null) {
                    logger.debug(String.format("Adding scenario registration thread for workgroup \"%s\" " +
                        "run \"%s\".", runInstanceRep.getWorkGroupName(), runInstanceRep.getName()));
                    runExecTask.setWaitForCompletionThread(scenarioRegistrationThread);
                }
            }
        }

		StringBuilder buffer = new StringBuilder( 100 );
		OutputLocation outputLocation = null;
		try {
			// Reads the run program from the server into buffer. A failure marks a submit failure
			// and stamps the row without a job id.
			outputLocation = this.directoryService.getOutputDirectories(runInstanceRep.getName(), 
			    runInstanceRep.getWorkGroupName());
			String runExecProgramSasCodePath = outputLocation.getSASProgramFilePath();
			this.directoryService.readFromServerFile(runExecProgramSasCodePath, buffer);
		} catch (Exception e) {
			logger.error(String.format("Exception encountered attempting to load run execution code for " +
				"run %s: %s", runInstanceRep.getName(), e.getMessage()), e);
			// A code-load failure is recorded as a submit failure: nothing is submitted and the
			// task row carries the error.
			runInstanceRep.setErrorType(RunInstErrorType.execSystemSubmitFail);
			return updateRunExecutionTable(runInstanceRep, RunTaskType.runExecution, null);
		}

		StringBuilder runExecCode = new StringBuilder(1000);
		String logFile = outputLocation.getCodeExecutionLogFilePath();
		// The loaded program is wrapped. ERRORABEND is set and the log is sent to the execution
		// log file. After the program, a quit runs, the default log is restored and the fileref is
		// cleared.
		runExecCode.append("option ERRORABEND;\n");
	    
	    // The fileref is always assigned, but the log is redirected only when the path is
	    // non-empty.
	    runExecCode.append("filename _execlog \"" + logFile + "\" encoding=\"UTF-8\";\n");
	    
	    if (!StringUtils.isEmpty(logFile)) {
	        runExecCode.append("proc printto log=_execlog; run;\n");
	    }
	    
	    runExecCode.append(buffer.toString());
	    
       // The blank lines and quit end any procedure the loaded program left open before the log is
       // switched back.
       runExecCode.append("\n\n\n\nquit;\n"); // Force all procs and function to end.
	    runExecCode.append("proc printto log=log; run;\n");
	    runExecCode.append("filename _execlog clear;");
	    
	    // Same order as executeCodeGenData: submit first, then record the job id and any error
	    // type on the runExecution row.
	    String jobId = submitJob(runInstanceRep, runExecCode.toString());
        RunInstErrorType errorType = updateRunExecutionTable(runInstanceRep, RunTaskType.runExecution, jobId);
        return errorType;
	}

    private RunInstErrorType executePostExecutionProgram(RunInstanceRep runInstanceRep, 
        RunExecutionTask runExecTask) {

		// Same steps as executeRunExecution, using the post-execution program file, its own log
		// path and the _postlog fileref. It starts no scenario registration.
		StringBuilder buffer = new StringBuilder( 100 );
		OutputLocation outputLocation = null;
		try {
			outputLocation = this.directoryService.getOutputDirectories(runInstanceRep.getName(), 
			    runInstanceRep.getWorkGroupName());
			String postExecProgramSasCodePath = outputLocation.getPostExecutionProgramSasCodeFilePath();
			this.directoryService.readFromServerFile(postExecProgramSasCodePath, buffer);
		} catch (Exception e) {
			logger.error(String.format("Exception encountered attempting to load post-execution program code for " +
				"run %s: %s", runInstanceRep.getName(), e.getMessage()), e);
			runInstanceRep.setErrorType(RunInstErrorType.execSystemSubmitFail);
			return updateRunExecutionTable(runInstanceRep, RunTaskType.postExecProgram, null);
		}

		StringBuilder postExecCode = new StringBuilder(1000);
		String logFile = outputLocation.getPostExecutionProgramLogFilePath();
		postExecCode.append("option ERRORABEND;\n");
	    
        postExecCode.append("filename _postlog \"" + logFile + "\" encoding=\"UTF-8\";\n");
	    
	    if (!StringUtils.isEmpty(logFile)) {
        	postExecCode.append("proc printto log=_postlog; run;\n");
	    }
	    
	    postExecCode.append(buffer.toString());
	    
       postExecCode.append("\n\n\n\nquit;\n"); // Force all procs and function to end.
        postExecCode.append("proc printto log=log; run;\n");
        postExecCode.append("filename _postlog clear;");

        // Stays null when nothing is submitted; otherwise it holds the error type that the row
        // update reads from the rep.
        RunInstErrorType errorType = null;
        String sasCode = postExecCode.toString();
        if (StringUtils.isNotEmpty(sasCode)) {
    	    String jobId = submitJob(runInstanceRep, sasCode);
            errorType = updateRunExecutionTable(runInstanceRep, RunTaskType.postExecProgram, jobId);
        } else {
            logger.error(String.format("No code found in post-execution program code file for run %s", 
                runInstanceRep.getName()));
        }

        return errorType;
	}

	@Override
	public void terminateExecutionTasks(int runInstanceId) {
		// Only the id is bound; the status change is fixed in TERMINATE_TASKS.
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("id", runInstanceId);
		this.namedParameterJdbcTemplate.update(TERMINATE_TASKS, parms);
	}

	private String submitJob(RunInstanceRep runInstanceRep, String code) {
        // The job is submitted under the run name. A flagged exception or a missing job id both
        // set execSystemSubmitFail on the rep. The job id, which may be null, is the only return
        // value, so the rep is how errors are reported.
        JobRequestResponseInterface jobRequestResponse = 
    		this.execJobService.submitSASCodeJob(runInstanceRep.getName(), code);
        String jobId = jobRequestResponse.getSystemJobID();
		RunInstErrorType errorType = null;
        if(jobRequestResponse.hasException()) {
        	errorType = RunInstErrorType.execSystemSubmitFail;
        	runInstanceRep.setErrorType(errorType);
        } else if (jobId == null) {
        	errorType = RunInstErrorType.execSystemSubmitFail;
        	runInstanceRep.setErrorType(errorType);
        } 
        return jobId;
    }

    private RunInstErrorType updateRunExecutionTable(RunInstanceRep runInstanceRep, RunTaskType runTaskType,
    	String jobId) {

    	// Every call writes submitted_dttm and sets the status to submitted, even on failure. Job
    	// id and error type are added only when present. Example: job id present and no error
    	// gives "SET submitted_dttm=..., exec_job_id=..., exec_status_cd=...".
    	RunInstErrorType errorType = runInstanceRep.getErrorType();
         Map<String, Object> parms = new HashMap<String, Object>();

    	parms.put("id", runInstanceRep.getId());
    	parms.put("execType", runTaskType.name());
         String sql = "UPDATE run_execution SET ";
         parms.put("submittedDateTime", new Timestamp(System.currentTimeMillis()));
         sql += "submitted_dttm=:submittedDateTime ";
    	if(jobId != null) {
    		parms.put("executionJobID", jobId);
            sql += ", exec_job_id=:executionJobID ";
    	}

         // The error type is the one already on the rep, set by submitJob or by a failed code
         // load.
         if(errorType != null) {
            parms.put("errorType", errorType.name());
            sql += ", error_type_cd=:errorType";
         }

         parms.put("execStatus", ExecutionStatus.submitted.name());
         sql += ", exec_status_cd=:execStatus";
    	sql += " WHERE run_instance_sk=:id AND exec_type_cd=:execType";
         MapSqlParameterSource runInstanceParamSource = new MapSqlParameterSource(parms);
         this.namedParameterJdbcTemplate.update(sql, runInstanceParamSource);
         return errorType;
    }
	
	private WorkspaceServiceInterface getWorkspaceServiceInterface() throws Exception {
		// Each call asks the factory for a connection for the session held by RiskSessionHolder
		// for the current request.
		WorkspaceServiceInterface wsi = this.sasConnectionFactory.connect(RiskSessionHolder.getSession());
		return wsi;
	}

	private FileServiceInterface getFileService() throws Exception {
		// File operations go through the file service of that session's workspace connection.
		FileServiceInterface fileService = this.getWorkspaceServiceInterface().getFileService();
		return fileService;
	}

}
