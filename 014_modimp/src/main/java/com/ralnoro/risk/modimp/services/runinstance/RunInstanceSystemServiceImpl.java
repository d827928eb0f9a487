/*
 * Records the back-end execution of run instances and attribution analyses in the run_execution
 * table and its result and cube-detail tables. Creation inserts one run_execution row per task
 * type, and execution wraps the program code, submits a single job, and stamps the job id and
 * submitted status on the task rows that job covers. Monitoring tasks built by
 * createRunExecutionTask and createAttributeAnalysisExecutionTask get this service as a callback.
 * They later call the update*JobProgress methods, which batch-write changed task rows, rescan
 * result files and record cube details once the tasks end. Two in-memory maps keyed by SK hold the
 * live tasks so abort can reach them; with no live task, abort cancels the job by the id stored in
 * the database and marks the rows canceled.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.modimp.codegen.util.SubmitSASHelper;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.jobexecution.JobRequestResponseInterface;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.attribution.AttributionAnalysisExecutionTask;
import com.ralnoro.risk.modimp.services.attribution.AttributionAnalysisStateResultsSetExtractor;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionAnalysisRep;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionAnalysisStateRep;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.ResultFileInfo;
import com.ralnoro.risk.modimp.services.jobexecution.ExecutableJobService;
import com.ralnoro.risk.modimp.services.runinstance.reps.CubeDetailsRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceStateRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskType;
import com.ralnoro.risk.modimp.services.scenariorepo.ScenarioRegistrationService;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.DirectoryHelper;
import com.ralnoro.svcs.jobexecution.client.JobExecutionServiceInterface;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.FilesInPathType;
import com.ralnoro.svcs.workspace.client.types.ListFilesResponse;
import com.ralnoro.svcs.workspace.client.types.SASFile;
import com.ralnoro.svcs.workspace.client.types.TypeCategoriesType;

import java.math.BigInteger;
import java.sql.Date;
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
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class implements the {@link RunInstanceSystemService} interface to
 * provide run instance processing services that are specific to the back-end
 * run instance processing for internal system use.
 *
 */
public class RunInstanceSystemServiceImpl implements RunInstanceSystemService {
	private static final Log logger = LogFactory.getLog(RunInstanceSystemServiceImpl.class);

	public static final String SQL_KEY = "SQL";

	/**
	 * Matches run_execution rows whose status is initialized, submitted, queued or running. Each
	 * value is a quoted enum name, so the text reads " where re.exec_status_cd in ('initialized',
	 * 'submitted', 'queued', 'running')", and renaming an ExecutionStatus constant changes this
	 * SQL with it.
	 */
	public static final String ACTIVE_STATES_WHERE_CLAUS = new StringBuilder()
			.append(" where re.exec_status_cd in (").append("'" + ExecutionStatus.initialized.name() + "'").append(", ")
			.append("'" + ExecutionStatus.submitted.name() + "'").append(", ").append("'" + ExecutionStatus.queued.name() + "'")
			.append(", ").append("'" + ExecutionStatus.running.name() + "'").append(")").toString();

	/**
	 * The left join yields one row per run_execution task, so one run instance comes back as
	 * several rows. Because the WHERE tests a run_execution column, instances with no matching
	 * task row drop out. The same column list is used by RUN_INSTANCE_QUERY and
	 * RUNNING_RUN_INSTANCES_QUERY, and all three are read by RunInstanceStatusResultsSetExtractor.
	 */
	public static final String ACTIVE_RUN_INSTANCES_QUERY = "select run_instance_sk, work_group_nm, register_scenarios_flg, re.exec_status_cd, "
			+ "re.exec_progress_cd, re.error_type_cd, re.sequence_num, re.exec_job_id, created_user_id, gen_code_only_flg, "
			+ "run_nm, re.completed_dttm, re.submitted_dttm, risk_cube_nm, source_risk_cube_nm, type_cd, re.exec_type_cd "
			+ "from run_instance ri " + "left join run_execution re using(run_instance_sk)" + ACTIVE_STATES_WHERE_CLAUS;

	/**
	 * Appends the SK filter after the active-state clause, leaving one positional parameter, which
	 * getActiveRunInstance binds.
	 */
	public static final String ACTIVE_RUN_INSTANCE_QUERY = ACTIVE_RUN_INSTANCES_QUERY + " AND run_instance_sk=?";

	/**
	 * Has the same columns with no status filter, so completed or canceled instances are still
	 * found, one row per task.
	 */
	public static final String RUN_INSTANCE_QUERY = "select run_instance_sk, work_group_nm, register_scenarios_flg, re.exec_status_cd, "
			+ "re.exec_progress_cd, re.error_type_cd, re.sequence_num, re.exec_job_id, created_user_id, gen_code_only_flg, "
			+ "run_nm, re.completed_dttm, re.submitted_dttm, risk_cube_nm, source_risk_cube_nm, type_cd, re.exec_type_cd "
			+ "from run_instance ri " + "left join run_execution re using(run_instance_sk) where run_instance_sk=?";

	/**
	 * Has no WHERE clause, so it returns every attribution analysis joined to each of its task
	 * rows.
	 */
	public static final String ATTRIBUTE_ANALYSIS_QUERY = "select attribution_analysis_sk, attribution_analysis_nm, work_group_nm, re.exec_status_cd, "
			+ "re.exec_progress_cd, re.error_type_cd, re.sequence_num, re.exec_job_id, created_user_id, gen_code_only_flg, "
			+ "discard_cube_flg, re.completed_dttm, re.submitted_dttm, re.exec_type_cd " + "from attribution_analysis  "
			+ "left join run_execution re using(attribution_analysis_sk)";

	/**
	 * Filters by SK only, so the analysis is returned whatever the state of its tasks;
	 * getAttributionAnalysisState binds the single parameter.
	 */
	public static final String ATTRIBUTE_ANALYSIS_QUERY_SINGLE = "select attribution_analysis_sk, attribution_analysis_nm, work_group_nm, re.exec_status_cd, "
			+ "re.exec_progress_cd, re.error_type_cd, re.sequence_num, re.exec_job_id, created_user_id, gen_code_only_flg, "
			+ "discard_cube_flg, re.completed_dttm, re.submitted_dttm, re.exec_type_cd " + "from attribution_analysis  "
			+ "left join run_execution re using(attribution_analysis_sk) where attribution_analysis_sk=?";

	/**
	 * Combines the active-state clause with the SK filter; abortAttributionAnalysisInternal uses
	 * it to find the job id to cancel.
	 */
	public static final String ATTRIBUTE_ANALYSIS_QUERY_ACTIVE = "select attribution_analysis_sk, attribution_analysis_nm, work_group_nm, re.exec_status_cd, "
			+ "re.exec_progress_cd, re.error_type_cd, re.sequence_num, re.exec_job_id, created_user_id, gen_code_only_flg, "
			+ "discard_cube_flg, re.completed_dttm, re.submitted_dttm, re.exec_type_cd " + "from attribution_analysis  "
			+ "left join run_execution re using(attribution_analysis_sk)" + ACTIVE_STATES_WHERE_CLAUS
			+ " and attribution_analysis_sk=? ";

	/**
	 * Keeps only rows that can have a live job: not code-generation-only ('0' flag), a non-null
	 * job id, and status submitted, queued or running. Initialized rows are excluded because
	 * nothing has been submitted for them yet.
	 */
	public static final String RUNNING_RUN_INSTANCES_CONDITION = " gen_code_only_flg = '0' AND "
			+ "re.exec_job_id IS NOT NULL AND re.exec_status_cd IN ("
			+ SQLHelper.getStringListForSql(ExecutionStatus.submitted.name(), ExecutionStatus.queued.name(), ExecutionStatus.running.name())
			+ ")";

	/**
	 * Read by getRunningRunInstances with no parameters.
	 */
	public static final String RUNNING_RUN_INSTANCES_QUERY = "select run_instance_sk, work_group_nm, register_scenarios_flg, re.exec_status_cd, "
			+ "re.exec_progress_cd, re.error_type_cd, re.sequence_num, re.exec_job_id, created_user_id, gen_code_only_flg, "
			+ "run_nm, re.completed_dttm, re.submitted_dttm, risk_cube_nm, source_risk_cube_nm, type_cd, re.exec_type_cd "
			+ "from run_instance ri " + "left join run_execution re using(run_instance_sk) where "
			+ RUNNING_RUN_INSTANCES_CONDITION;

	public static final String UPDATE_RI_STATUS_CUBE = "UPDATE run_instance SET risk_cube_nm=:riskCubeName WHERE run_instance_sk=:sk";

	/**
	 * The positional order (SK, sequence, type, status, submitted time) must match the Object[]
	 * rows that createRunTasks builds.
	 */
	public static final String CREATE_RUN_TASKS = "INSERT INTO run_execution "
			+ "(run_instance_sk, sequence_num, exec_type_cd, exec_status_cd, submitted_dttm) " + "VALUES (?, ?, ?, ?, ?)";

	/**
	 * Has the same column order as CREATE_RUN_TASKS but keys the row by attribution_analysis_sk;
	 * the Object[] rows in the attribution createRunTasks follow it.
	 */
	public static final String CREATE_ATTR_ANALYSIS_TASKS = "INSERT INTO run_execution "
			+ "(attribution_analysis_sk, sequence_num, exec_type_cd, exec_status_cd, submitted_dttm) " + "VALUES (?, ?, ?, ?, ?)";

	/**
	 * Moves only submitted, queued or running rows to completedWithErrors; initialized and already
	 * finished rows keep their state, and completed_dttm is left unchanged.
	 */
	public static final String TERMINATE_TASKS = "update run_execution set exec_status_cd = 'completedWithErrors' "
			+ "where run_instance_sk=:sk and exec_status_cd in " + "('submitted', 'queued', 'running')";

	/**
	 * The %s is filled with the key column by String.format in handleAbortedTask before the named
	 * parameters are bound. Unlike TERMINATE_TASKS, it also catches initialized rows and stamps
	 * the cancel time.
	 */
	public static final String ABORT_TASKS = "update run_execution set exec_status_cd = 'canceled', completed_dttm=:canceledDateTime "
			+ "where %s=:sk and exec_status_cd in ('initialized', 'submitted', 'queued', 'running')";

	private static Map<String, Integer> powersMap = new HashMap<String, Integer>();

	@Autowired
	private DirectoryService directoryService;

	@Autowired
	private ExecutableJobService execJobService;

	@Autowired
	private JobExecutionServiceInterface jobExecutionService;

	@Autowired
	private ScenarioRegistrationService scenarioRegistrationService;

	@Autowired
	private WorkGroupService workgroupService;

	/**
	 * Used only to build the RiskCubeDataHelper that reads cube details.
	 */
	@Autowired
	private SessionCachedJdbcConnectionFactory sasJDBCFactory;

	static {
		powersMap.put("TB", Integer.valueOf(4));
		powersMap.put("GB", Integer.valueOf(3));
		powersMap.put("MB", Integer.valueOf(2));
		powersMap.put("KB", Integer.valueOf(1));
	}

	/**
	 * Runs the positional-parameter statements; namedParameterJdbcTemplate runs the ":name"
	 * statements, and both wrap the same DataSource.
	 */
	private final JdbcTemplate jdbcTemplate;
	private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	/**
	 * Opens a workspace connection for the current session; it is also handed to each execution
	 * task this service creates.
	 */
	private final SessionCachedMvaConnectionFactory sasConnectionFactory;

	/**
	 * Key is run instance SK, value is the execution task that is managing
	 * the run execution
	 */
	private Map<Integer, RunInstanceExecutionTask> executionTasks;

	/**
	 * Keyed by attribution analysis SK, like executionTasks. Each SK holds at most one task, and a
	 * later add replaces an earlier one.
	 */
	private Map<Integer, AttributionAnalysisExecutionTask> attributionAnalysisExecutionTasks;

	@Autowired
	protected RunInstanceSystemServiceImpl(DataSourceProvider dataSourceProvider, SessionCachedMvaConnectionFactory sasConnectionFactory) {
		this.jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSourceProvider.getDataSource());
		this.sasConnectionFactory = sasConnectionFactory;

		// Creates the maps up front so that add, remove and abort never see a null map.
		initializeTasksMaps();
	}

	/**
	 * Retrieve the specified active instance (IE an instance that is currently
	 * being worked on by the back-end services)
	 *
	 * This method is used by services that are implementing the back-end
	 * execution monitoring and reporting for run instances
	 *
	 * @param runInstanceId the SK of the instance to retrieve
	 *
	 * @return list of {@link RunInstanceStateRep}
	 */
	@Override
	public List<RunInstanceStateRep> getActiveRunInstance(int runInstanceId) {
		// Returns whatever list the extractor builds, which may be empty. abortInternal reads
		// element 0 only when the list is non-empty.
		List<RunInstanceStateRep> runInstanceStatusReps = jdbcTemplate.query(ACTIVE_RUN_INSTANCE_QUERY,
				new Object[] { Integer.valueOf(runInstanceId) }, new RunInstanceStatusResultsSetExtractor());

		return runInstanceStatusReps;
	}

	/**
	 * Retrieve the specified run instance even if it's not active (i.e. even
	 * if it's status is completed or canceled)
	 *
	 * This method is used by services that are implementing the back-end
	 * execution monitoring and reporting for run instances
	 *
	 * @param runInstanceId the SK of the instance to retrieve
	 *
	 * @return {@link RunInstanceStateRep}
	 */
	@Override
	public RunInstanceStateRep getRunInstanceState(int runInstanceId) {
		// The SK filter selects at most one instance, so only the first element is returned. With
		// no rows the method returns null, not an empty rep.
		List<RunInstanceStateRep> runInstanceStatusReps = jdbcTemplate.query(RUN_INSTANCE_QUERY, new Object[] { Integer.valueOf(runInstanceId) },
				new RunInstanceStatusResultsSetExtractor());

		if (CollectionUtils.isNotEmpty(runInstanceStatusReps)) {
			return runInstanceStatusReps.get(0);
		}

		return null;
	}

	/**
	 * Retrieve the specified attribution analysis instance even if it's not
	 * active (i.e. even if it's status is completed or canceled)
	 *
	 * This method is used by services that are implementing the back-end
	 * execution monitoring and reporting for run instances
	 *
	 * @param attributionAnalysisId the SK of the attribution analysis to retrieve
	 *
	 * @return {@link AttributionAnalysisStateRep}
	 */
	public AttributionAnalysisStateRep getAttributionAnalysisState(int attributionAnalysisId) {
		// Follows the same pattern as getRunInstanceState: first element or null.
		List<AttributionAnalysisStateRep> attributionAnalysisStateReps = jdbcTemplate.query(ATTRIBUTE_ANALYSIS_QUERY_SINGLE,
				new Object[] { Integer.valueOf(attributionAnalysisId) }, new AttributionAnalysisStateResultsSetExtractor());

		if (CollectionUtils.isNotEmpty(attributionAnalysisStateReps)) {
			return attributionAnalysisStateReps.get(0);
		}

		return null;
	}

	/**
	 * Retrieve all of the run instances currently being executed
	 *
	 * @return List<RunInstanceStateRep> list of currently running instances
	 */
	@Override
	public List<RunInstanceStateRep> getRunningRunInstances() {
		// Lists every run with a live job across all instances, keeping the joined per-task rows.
		List<RunInstanceStateRep> runInstanceStatusReps = jdbcTemplate.query(RUNNING_RUN_INSTANCES_QUERY,
				new RunInstanceStatusResultsSetExtractor());
		return runInstanceStatusReps;
	}

	/**
	 * Writes a partial update to one task row chosen by run instance SK and task type; only the
	 * non-null arguments among status, error type and completion time go into the SET clause.
	 */
	@Override
	public void updateRunInstanceJobExecutionStatus(int runInstanceId, RunTaskType taskType, @Nullable ExecutionStatus status,
			@Nullable RunInstErrorType errorType, @Nullable Timestamp completedTimestamp) {

		// With neither a status nor an error type there is nothing worth writing. A completed
		// timestamp given alone is therefore never stored.
		if (status == null && errorType == null) {
			return;
		}

		// Submitted time and progress key are passed as null, so only status, error type and
		// completion time can appear. Example: status=running with no error or time gives "UPDATE
		// run_execution SET exec_status_cd=:execStatus WHERE run_instance_sk=:sk AND
		// exec_type_cd=:execType".
		Map<String, Object> parms = buildSqlAndParameters(Integer.valueOf(runInstanceId), "run_instance_sk", taskType, status, errorType, null,
				completedTimestamp, null);
		MapSqlParameterSource runInstanceParamSource = new MapSqlParameterSource(parms);
		// The statement travels in the same map under key "SQL". That entry is never referenced as
		// a named parameter, so it is simply not bound.
		namedParameterJdbcTemplate.update((String) parms.get("SQL"), runInstanceParamSource);
	}

	/**
	 * Does the same as updateRunInstanceJobExecutionStatus, with the row keyed by
	 * attribution_analysis_sk.
	 */
	@Override
	public void updateAttributionAnalysisJobExecutionStatus(int attributionAnalysisId, RunTaskType taskType, @Nullable ExecutionStatus status,
			@Nullable RunInstErrorType errorType, @Nullable Timestamp completedTimestamp) {

		if (status == null && errorType == null) {
			return;
		}

		Map<String, Object> parms = buildSqlAndParameters(Integer.valueOf(attributionAnalysisId), "attribution_analysis_sk", taskType, status,
				errorType, null, completedTimestamp, null);

		MapSqlParameterSource runInstanceParamSource = new MapSqlParameterSource(parms);
		namedParameterJdbcTemplate.update((String) parms.get("SQL"), runInstanceParamSource);
	}

	/**
	 * Builds an UPDATE whose SET clause lists only the non-null fields, in the order status, error
	 * type, completed, submitted, progress, and adds their values as named parameters. keyField is
	 * pasted into the SQL text, so it must be a column name; the callers pass literal names. The
	 * returned map holds both the bound values and the statement under "SQL". If every optional
	 * field were null the SET list would be empty, which is why the public callers return early.
	 */
	private HashMap<String, Object> buildSqlAndParameters(Integer key, String keyField, RunTaskType taskType, @Nullable ExecutionStatus status,
			@Nullable RunInstErrorType errorType, @Nullable Timestamp submittedTimestamp, @Nullable Timestamp completedTimestamp,
			@Nullable String execProgressKey) {
		HashMap<String, Object> parms = new HashMap<String, Object>();
		parms.put("sk", key);
		parms.put("execType", taskType.name());

		List<String> setStrings = new ArrayList<String>();

		if (status != null) {
			parms.put("execStatus", status.name());
			setStrings.add("exec_status_cd=:execStatus");
		}

		if (errorType != null) {
			parms.put("errorType", errorType.name());
			setStrings.add("error_type_cd=:errorType");
		}

		if (completedTimestamp != null) {
			parms.put("completedDateTime", completedTimestamp);
			setStrings.add("completed_dttm=:completedDateTime");
		}

		if (submittedTimestamp != null) {
			parms.put("submittedDateTime", submittedTimestamp);
			setStrings.add("submitted_dttm=:submittedDateTime");
		}

		if (execProgressKey != null) {
			parms.put("execProgressKey", execProgressKey);
			setStrings.add("exec_progress_cd=:execProgressKey");
		}

		String sql = "UPDATE run_execution SET ";
		// Joins with commas and no spaces; status plus completion time gives
		// "exec_status_cd=:execStatus,completed_dttm=:completedDateTime".
		sql = sql + StringUtils.join(setStrings.toArray(new String[setStrings.size()]), ",");
		// Restricts the update to one task row: the entity's key plus the task type name, e.g.
		// codeGenData.
		sql = sql + String.format(" WHERE %s=:sk AND exec_type_cd=:execType", new Object[] { keyField });

		parms.put("SQL", sql);

		return parms;
	}

	/**
	 * Supplies every named parameter of the fixed full-row UPDATE used by the progress methods. A
	 * null field is put as null, so that column is overwritten with NULL, whereas
	 * buildSqlAndParameters leaves such a column out.
	 */
	private HashMap<String, Object> buildParameters(Integer key, RunTaskRep runTask) {
		HashMap<String, Object> parms = new HashMap<String, Object>();
		parms.put("sk", key);
		parms.put("execType", runTask.getType().name());

		if (runTask.getState() != null) {
			parms.put("execStatus", runTask.getState().name());
		} else {
			// getState() is null on this branch, so execStatus is bound as null and exec_status_cd
			// is cleared.
			parms.put("execStatus", runTask.getState());
		}
		if (runTask.getErrorType() != null) {
			parms.put("errorType", runTask.getErrorType().name());
		} else {
			parms.put("errorType", null);
		}

		parms.put("completedDateTime", runTask.getCompletedDateTime());
		parms.put("submittedDateTime", runTask.getSubmittedDateTime());
		parms.put("execProgressKey", runTask.getProgressKey());

		return parms;
	}

	/**
	 * Persists the in-memory run task state for the codeGenData, runExecution and postExecProgram
	 * tasks, writing only those flagged isUpdateNeeded; the codeGen row is never written here.
	 * When the tasks have terminated, it also records cube details and backtesting files, and
	 * after a completed run execution it looks up the cube descriptor name.
	 */
	@Override
	public void updateRunInstanceJobProgress(RunInstanceStateRep runInstanceStatusRep, RunInstanceRep runInstanceRep) {
		List<SqlParameterSource> sources = new ArrayList<SqlParameterSource>();

		RunTaskRep taskRep = runInstanceStatusRep.getRunTask(RunTaskType.codeGenData);
		if ((taskRep != null) && (taskRep.isUpdateNeeded())) {
			// When data generation failed and scenario registration was requested, the placeholder
			// entry is removed through the scenario registration service before the row is queued
			// for update.
			if ((taskRep.getState() == ExecutionStatus.completedWithErrors) && runInstanceRep.isRegisterScenarios()) {
				scenarioRegistrationService.deleteVersionPlaceholderEntry(runInstanceRep);
			}
			Map<String, Object> parms = buildParameters(runInstanceStatusRep.getSk(), taskRep);
			MapSqlParameterSource runInstanceParamSource = new MapSqlParameterSource(parms);
			sources.add(runInstanceParamSource);
		}

		RunTaskRep runExecutionTask = runInstanceStatusRep.getRunTask(RunTaskType.runExecution);
		if ((runExecutionTask != null) && (runExecutionTask.isUpdateNeeded())) {
			Map<String, Object> parms = buildParameters(runInstanceStatusRep.getSk(), runExecutionTask);
			MapSqlParameterSource runInstanceParamSource = new MapSqlParameterSource(parms);
			sources.add(runInstanceParamSource);
		}

		taskRep = runInstanceStatusRep.getRunTask(RunTaskType.postExecProgram);
		if ((taskRep != null) && (taskRep.isUpdateNeeded())) {
			Map<String, Object> parms = buildParameters(runInstanceStatusRep.getSk(), taskRep);
			MapSqlParameterSource runInstanceParamSource = new MapSqlParameterSource(parms);
			sources.add(runInstanceParamSource);
		}

		// Checked before the batch write, so it uses the in-memory task states. The flags on the
		// state rep stop cube details and backtesting files from being produced again on later
		// monitoring calls.
		if (runInstanceStatusRep.getRunTasks().isTerminated()) {
			// setCubeSizesCalculated(true) is set only when details were found and inserted, so an
			// empty or failed lookup is tried again on the next call.
			if (!runInstanceStatusRep.isCubeSizesCalculated()) {
				recordRunInstanceRiskCubeDetails(runInstanceStatusRep);
			}

			// Runs only when a modelling system and backtesting metrics are configured and the
			// files were not made yet.
			if ((runInstanceRep.getModelingSystem() != null) && (runInstanceRep.getBacktestingMetrics() != null)
					&& (!runInstanceStatusRep.isBacktestingMetricFilesCreated())) {
				generateBacktestingMetricsFiles(runInstanceRep);
				// Set right after the call, even if generation logged an error, because
				// generateBacktestingMetricsFiles catches its own exceptions; the files are
				// attempted once per state rep.
				runInstanceStatusRep.setBacktestingMetricFilesCreated(true);
				// Rescans the results so the newly written CSV shows up in run_instance_result.
				refreshResults(runInstanceStatusRep);
			}
		}

		// One statement is batched for all changed tasks. Each row is matched by SK and task type,
		// and all five columns are written from buildParameters.
		if (sources.size() > 0) {
			String sql = "UPDATE run_execution SET ";
			sql = sql + "exec_status_cd=:execStatus, error_type_cd=:errorType, completed_dttm=:completedDateTime, "
					+ "submitted_dttm=:submittedDateTime, exec_progress_cd=:execProgressKey";
			sql = sql + String.format(" WHERE %s=:sk AND exec_type_cd=:execType", new Object[] { "run_instance_sk" });

			namedParameterJdbcTemplate.batchUpdate(sql, sources.toArray(new SqlParameterSource[0]));
			// Every progress write is followed by a results rescan, so result rows track the task
			// updates.
			refreshResults(runInstanceStatusRep);
		}

		// The cube descriptor is looked up only once the run execution task has completed, the
		// source cube is still present and no cube was identified yet.
		if ((!runInstanceRep.isSourceCubeDeleted()) && (runExecutionTask != null) && (runExecutionTask.isCompleted())
				&& (!runInstanceStatusRep.isCubeIdentified())) {
			String riskCubeName = getCubeDescriptorName(runInstanceRep.getName(), runInstanceRep.getWorkGroupName());
			// A null name means no matching descriptor file or a failed listing; nothing is
			// written, and the lookup is tried again on the next call if the cube is still
			// unidentified.
			if (riskCubeName != null) {
				runInstanceStatusRep.setCubeDescriptor(riskCubeName);
				HashMap<String, Object> parameters = new HashMap<String, Object>();
				String sql = "UPDATE run_instance SET risk_cube_nm=:riskCubeName WHERE run_instance_sk=:sk";
				parameters.put("sk", runInstanceRep.getSk());
				parameters.put("riskCubeName", riskCubeName);

				MapSqlParameterSource runInstanceParamSource = new MapSqlParameterSource(parameters);
				namedParameterJdbcTemplate.update(sql, runInstanceParamSource);
			}
		}
	}

	/**
	 * Does for attribution analyses what updateRunInstanceJobProgress does for run instances. The
	 * tasks written are dataPreparation, runExecution, queryResult, and cleanCube only when cube
	 * removal is enabled. There is no scenario, backtesting or cube-name step.
	 */
	@Override
	public void updateAttributionAnalysisJobProgress(AttributionAnalysisStateRep attributionAnalysisStateRep,
			AttributionAnalysisRep attributionAnalysisRep) {
		List<SqlParameterSource> sources = new ArrayList<SqlParameterSource>();

		RunTaskRep taskRep = attributionAnalysisStateRep.getRunTask(RunTaskType.dataPreparation);
		if ((taskRep != null) && (taskRep.isUpdateNeeded())) {
			Map<String, Object> parms = buildParameters(attributionAnalysisStateRep.getSk(), taskRep);
			MapSqlParameterSource runInstanceParamSource = new MapSqlParameterSource(parms);
			sources.add(runInstanceParamSource);
		}

		RunTaskRep runExecutionTask = attributionAnalysisStateRep.getRunTask(RunTaskType.runExecution);
		if ((runExecutionTask != null) && (runExecutionTask.isUpdateNeeded())) {
			Map<String, Object> parms = buildParameters(attributionAnalysisStateRep.getSk(), runExecutionTask);
			MapSqlParameterSource runInstanceParamSource = new MapSqlParameterSource(parms);
			sources.add(runInstanceParamSource);
		}

		taskRep = attributionAnalysisStateRep.getRunTask(RunTaskType.queryResult);
		if ((taskRep != null) && (taskRep.isUpdateNeeded())) {
			Map<String, Object> parms = buildParameters(attributionAnalysisStateRep.getSk(), taskRep);
			MapSqlParameterSource runInstanceParamSource = new MapSqlParameterSource(parms);
			sources.add(runInstanceParamSource);
		}

		// The cleanCube row is only considered when cube removal is on; otherwise its state is
		// never written here.
		if (attributionAnalysisStateRep.isRemoveCubeEnabled()) {
			taskRep = attributionAnalysisStateRep.getRunTask(RunTaskType.cleanCube);
			if ((taskRep != null) && (taskRep.isUpdateNeeded())) {
				Map<String, Object> parms = buildParameters(attributionAnalysisStateRep.getSk(), taskRep);
				MapSqlParameterSource runInstanceParamSource = new MapSqlParameterSource(parms);
				sources.add(runInstanceParamSource);
			}
		}

		// Cube details are recorded before the batch write, based on the in-memory termination
		// state; this does not depend on whether any row needed an update.
		if ((!attributionAnalysisStateRep.isCubeSizesCalculated()) && (attributionAnalysisStateRep.getRunTasks().isTerminated())) {
			recordAttributionAnalysisRiskCubeDetails(attributionAnalysisStateRep);
		}

		if (sources.size() > 0) {
			String sql = "UPDATE run_execution SET ";
			sql = sql + "exec_status_cd=:execStatus, error_type_cd=:errorType, completed_dttm=:completedDateTime, "
					+ "submitted_dttm=:submittedDateTime, exec_progress_cd=:execProgressKey";
			sql = sql + String.format(" WHERE %s=:sk AND exec_type_cd=:execType", new Object[] { "attribution_analysis_sk" });

			namedParameterJdbcTemplate.batchUpdate(sql, sources.toArray(new SqlParameterSource[0]));

			// Runs only when at least one task row was written.
			refreshResults(attributionAnalysisStateRep);
		}
	}

	/**
	 * Retrieve a listing of result directory files and attempt to locate a
	 * file that appears to be for the run instance currently being monitored
	 *
	 * @param runInstanceName the name of the run instance
	 * @param workGroupName the name of the work group of the run instance
	 *
	 * @return the cube descriptor name, or null if no cube descriptor exists
	 */
	@Override
	public String getCubeDescriptorName(String runInstanceName, String workGroupName) {
		// Returns the run instance name itself when a file named exactly "<name>.rskcdesc" exists
		// in the results directory. For example, run "Q1" matches "Q1.rskcdesc" and returns "Q1";
		// descriptors with other names are ignored.
		try {
			RunDirectoryStructure runInstanceDirectoryStructure = directoryService.getRunInstanceDirectoryStructure(runInstanceName,
					workGroupName);

			String cubeWorkspaceDirPath = runInstanceDirectoryStructure.getDirectoryPath("results");

			FilesInPathType fipType = new FilesInPathType();
			fipType.setPath(cubeWorkspaceDirPath);

			// Each call opens a workspace connection for the current session through
			// sasConnectionFactory.
			ListFilesResponse fileListResponse = getFileService().listFilesInPath(fipType);
			List<SASFile> fileList = fileListResponse.getFiles();

			for (SASFile checkFile : fileList) {
				// Uses a case-sensitive exact match, so "q1.rskcdesc" does not match a run named
				// "Q1".
				if (checkFile.getFileName().equals(runInstanceName + ".rskcdesc")) {
					return StringUtils.substringBefore(checkFile.getFileName(), ".rskcdesc");
				}
			}
		} catch (Exception e) {
			// Any failure, including connection or directory lookup errors, is logged and turned
			// into a null result, so callers retry later rather than fail.
			logger.error(String.format("Exception encountered getting cube name from file for run instance named %s - msg: %s",
					new Object[] { runInstanceName, e.getMessage() }), e);
		}

		return null;
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED)
	public void recordRunInstanceResults(int runInstanceId, @Nonnull RunDirectoryStructure results) {
		// Deleting first means the stored rows always mirror the latest scan, with no duplicates
		// from earlier scans.
		jdbcTemplate.update("delete from run_instance_result where run_instance_sk = ?", new Object[] { Integer.valueOf(runInstanceId) });

		String sql = "insert into run_instance_result (run_instance_sk, result_nm, result_type_cd, file_size) "
				+ "values (?, ?, ?, ?)";
		List<Object[]> batchArgs = new ArrayList<Object[]>();

		for (ResultFileInfo file : results.getResultFiles().values()) {
			// A file with no type stores NULL in result_type_cd; the size is boxed as a Long.
			batchArgs.add(new Object[] { Integer.valueOf(runInstanceId), file.getPath(),
					file.getType() != null ? file.getType().name() : null, Long.valueOf(file.getSize()) });
		}

		jdbcTemplate.batchUpdate(sql, batchArgs);

		// Only run instances get a results timestamp; the attribution analysis variant has no such
		// step.
		sql = "update run_instance set results_dttm = ? where run_instance_sk = ?";
		jdbcTemplate.update(sql, new Object[] { results.getResultsTimestamp(), Integer.valueOf(runInstanceId) });
	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED)
	public void recordAttributionAnalysisRunInstanceResults(int attributionAnalysisRunId, @Nonnull RunDirectoryStructure results) {
		jdbcTemplate.update("delete from run_instance_result where attribution_analysis_sk = ?",
				new Object[] { Integer.valueOf(attributionAnalysisRunId) });

		String sql = "insert into run_instance_result (attribution_analysis_sk, result_nm, result_type_cd, file_size) values ("
				+ "?, ?, ?, ?)";
		List<Object[]> batchArgs = new ArrayList<Object[]>();

		for (ResultFileInfo file : results.getResultFiles().values()) {
			batchArgs.add(new Object[] { Integer.valueOf(attributionAnalysisRunId), file.getPath(),
					file.getType() != null ? file.getType().name() : null, Long.valueOf(file.getSize()) });
		}

		jdbcTemplate.batchUpdate(sql, batchArgs);
	}

	@Override
	public void createRunTasks(@Nonnull RunInstanceRep runInstanceRep) {
		int runInstanceId = runInstanceRep.getSk();
		List<Object[]> batchArgs = new ArrayList<Object[]>();

		// Code generation starts as submitted at the current time; every other task starts
		// initialized with a null submitted time until updateRunExecutionTable stamps it.
		batchArgs.add(new Object[] { Integer.valueOf(runInstanceId), Integer.valueOf(RunTaskType.codeGen.getSequence()),
				RunTaskType.codeGen.name(), ExecutionStatus.submitted.name(), new Timestamp(System.currentTimeMillis()) });
		batchArgs.add(new Object[] { Integer.valueOf(runInstanceId), Integer.valueOf(RunTaskType.codeGenData.getSequence()),
				RunTaskType.codeGenData.name(), ExecutionStatus.initialized.name(), null });

		// A code-only run never gets execution or post-execution rows, so later updates by task
		// type find no row to change for them.
		if (!runInstanceRep.isGenCodeOnly()) {
			batchArgs.add(new Object[] { Integer.valueOf(runInstanceId), Integer.valueOf(RunTaskType.runExecution.getSequence()),
					RunTaskType.runExecution.name(), ExecutionStatus.initialized.name(), null });
			if (runInstanceRep.getPostExecutionProgram() != null) {
				batchArgs.add(new Object[] { Integer.valueOf(runInstanceId), Integer.valueOf(RunTaskType.postExecProgram.getSequence()),
						RunTaskType.postExecProgram.name(), ExecutionStatus.initialized.name(), null });
			}
		}

		jdbcTemplate.batchUpdate(CREATE_RUN_TASKS, batchArgs);
	}

	@Override
	public void createRunTasks(@Nonnull AttributionAnalysisRep attributionAnalysisRep) {
		int attributionAnalysisId = attributionAnalysisRep.getSk();
		List<Object[]> batchArgs = new ArrayList<Object[]>();

		batchArgs.add(new Object[] { Integer.valueOf(attributionAnalysisId), Integer.valueOf(RunTaskType.codeGen.getSequence()),
				RunTaskType.codeGen.name(), ExecutionStatus.submitted.name(), new Timestamp(System.currentTimeMillis()) });

		if (!attributionAnalysisRep.isGenerateCodeOnly()) {
			batchArgs.add(new Object[] { Integer.valueOf(attributionAnalysisId), Integer.valueOf(RunTaskType.dataPreparation.getSequence()),
					RunTaskType.dataPreparation.name(), ExecutionStatus.initialized.name(), null });
			batchArgs.add(new Object[] { Integer.valueOf(attributionAnalysisId), Integer.valueOf(RunTaskType.runExecution.getSequence()),
					RunTaskType.runExecution.name(), ExecutionStatus.initialized.name(), null });
			batchArgs.add(new Object[] { Integer.valueOf(attributionAnalysisId), Integer.valueOf(RunTaskType.queryResult.getSequence()),
					RunTaskType.queryResult.name(), ExecutionStatus.initialized.name(), null });

			if (attributionAnalysisRep.isDiscardCube()) {
				batchArgs.add(new Object[] { Integer.valueOf(attributionAnalysisId), Integer.valueOf(RunTaskType.cleanCube.getSequence()),
						RunTaskType.cleanCube.name(), ExecutionStatus.initialized.name(), null });
			}
		}

		jdbcTemplate.batchUpdate(CREATE_ATTR_ANALYSIS_TASKS, batchArgs);
	}

	/**
	 * Reads the run-execution program from the run's output location and wraps it. The wrapper
	 * sets abend-on-error, sets a macro flag, routes the log to the code execution log file,
	 * appends the program, then closes it and restores the log. Any read failure is logged and
	 * returns null, which executeSingleTask turns into execSystemSubmitFail.
	 */
	private String getRunExecutionCode(RunInstanceRep runInstanceRep) {
		StringBuilder buffer = new StringBuilder(100);
		OutputLocation outputLocation = null;

		try {
			outputLocation = directoryService.getOutputDirectories(runInstanceRep.getName(), runInstanceRep.getWorkGroupName());
			String runExecProgramSasCodePath = outputLocation.getSASProgramFilePath();

			directoryService.readFromServerFile(runExecProgramSasCodePath, buffer);
		} catch (Exception e) {
			logger.error(String.format("Exception encountered attempting to load run execution code for run %s: %s",
					new Object[] { runInstanceRep.getName(), e.getMessage() }), e);

			return null;
		}

		// The wrapper is built only after the read succeeded, so outputLocation is non-null here.
		StringBuilder runExecCode = new StringBuilder(1000);
		String logFile = outputLocation.getCodeExecutionLogFilePath();
		runExecCode.append("option ERRORABEND;\n");
		runExecCode.append("%let _submit_in_mip_ = 1;\n");
		runExecCode.append("filename _execlog \"" + logFile + "\" encoding=\"UTF-8\";\n");

		// The log is redirected only when a log path exists; otherwise output stays in the default
		// log.
		if (!StringUtils.isEmpty(logFile)) {
			runExecCode.append("proc printto log=_execlog; run;\n");
		}

		runExecCode.append(buffer.toString());
		// The blank lines and quit keep the appended program separate from the trailing statements
		// that restore the log and clear the fileref.
		runExecCode.append("\n\n\n\nquit;\n");
		runExecCode.append("proc printto log=log; run;\n");
		runExecCode.append("filename _execlog clear;");

		return runExecCode.toString();
	}

	/**
	 * Has the same wrapping as getRunExecutionCode for the post-execution program. It uses the
	 * fileref _postlog and its own log path, so both wrappers can sit in one submission without
	 * clashing; each clears its own fileref.
	 */
	private String getPostExecutionProgramCode(RunInstanceRep runInstanceRep) {
		StringBuilder buffer = new StringBuilder(100);
		OutputLocation outputLocation = null;

		try {
			outputLocation = directoryService.getOutputDirectories(runInstanceRep.getName(), runInstanceRep.getWorkGroupName());
			String postExecProgramSasCodePath = outputLocation.getPostExecutionProgramSasCodeFilePath();

			directoryService.readFromServerFile(postExecProgramSasCodePath, buffer);
		} catch (Exception e) {
			logger.error(String.format("Exception encountered attempting to load post-execution program code for run %s: %s",
					new Object[] { runInstanceRep.getName(), e.getMessage() }), e);

			return null;
		}

		StringBuilder postExecCode = new StringBuilder(1000);
		String logFile = outputLocation.getPostExecutionProgramLogFilePath();
		postExecCode.append("option ERRORABEND;\n");
		postExecCode.append("%let _submit_in_mip_ = 1;\n");
		postExecCode.append("filename _postlog \"" + logFile + "\" encoding=\"UTF-8\";\n");

		if (!StringUtils.isEmpty(logFile)) {
			postExecCode.append("proc printto log=_postlog; run;\n");
		}

		postExecCode.append(buffer.toString());
		postExecCode.append("\n\n\n\nquit;\n");
		postExecCode.append("proc printto log=log; run;\n");
		postExecCode.append("filename _postlog clear;");

		return postExecCode.toString();
	}

	@Override
	public void terminateExecutionTasks(int runInstanceId) {
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("sk", Integer.valueOf(runInstanceId));

		namedParameterJdbcTemplate.update(TERMINATE_TASKS, parms);

		removeExecutionTask(Integer.valueOf(runInstanceId));
	}

	/**
	 * Submits the combined code as one job named after the run. When the response carries an
	 * exception or no job id, execSystemSubmitFail is recorded on the rep. The job id, possibly
	 * null, is returned either way.
	 */
	private String submitJob(RunInstanceRep runInstanceRep, String code) {
		JobRequestResponseInterface jobRequestResponse = execJobService.submitSASCodeJob(runInstanceRep.getName(), code);
		String jobId = jobRequestResponse.getSystemJobID();
		RunInstErrorType errorType = null;

		if (jobRequestResponse.hasException()) {
			errorType = RunInstErrorType.execSystemSubmitFail;
			runInstanceRep.setErrorType(errorType);
		} else if (jobId == null) {
			errorType = RunInstErrorType.execSystemSubmitFail;
			runInstanceRep.setErrorType(errorType);
		}

		return jobId;
	}

	/**
	 * Returns the job id reported by the submission response; no error type is set on the analysis
	 * here.
	 */
	private String submitJob(AttributionAnalysisRep attributionAnalysisRep, String code) {
		JobRequestResponseInterface jobRequestResponse = execJobService.submitSASCodeJob(attributionAnalysisRep.getName(), code);
		String jobId = jobRequestResponse.getSystemJobID();

		return jobId;
	}

	private WorkspaceServiceInterface getWorkspaceServiceInterface() throws Exception {
		// Uses the session held by RiskSessionHolder, so the file-listing and cube helpers below
		// need a current session to connect.
		WorkspaceServiceInterface wsi = sasConnectionFactory.connect(RiskSessionHolder.getSession());
		return wsi;
	}

	private FileServiceInterface getFileService() throws Exception {
		FileServiceInterface fileService = getWorkspaceServiceInterface().getFileService();
		return fileService;
	}

	private void initializeTasksMaps() {
		executionTasks = new HashMap<Integer, RunInstanceExecutionTask>();
		attributionAnalysisExecutionTasks = new HashMap<Integer, AttributionAnalysisExecutionTask>();
	}

	@Override
	public void addExecutionTask(Integer runInstanceId, RunInstanceExecutionTask executionTask) {
		if (executionTasks.containsKey(runInstanceId)) {
			executionTasks.remove(runInstanceId);
		}

		executionTasks.put(runInstanceId, executionTask);
	}

	@Override
	public void removeExecutionTask(Integer runInstanceId) {
		// Removing an SK that is not registered only logs and changes nothing.
		logger.debug(String.format("System Service: Task removal for run ID %d requested.", new Object[] { runInstanceId }));
		if (executionTasks.containsKey(runInstanceId)) {
			executionTasks.remove(runInstanceId);
		}
	}

	/**
	 * Has two paths. A task registered in this service is aborted directly and its cube details
	 * recorded. Otherwise the job id is looked up in the database, the job is cancelled and
	 * released, and all open task rows are marked canceled.
	 */
	@Override
	public void abortExecutionTask(Integer runInstanceId) {
		logger.debug(String.format("System Service: Abort run task for ID %d requested.", new Object[] { runInstanceId }));

		// Removing before aborting means the task is unreachable through the map even if abort
		// throws.
		RunInstanceExecutionTask executingTask = executionTasks.remove(runInstanceId);

		if (executingTask != null) {
			try {
				// This path does not call handleAbortedTask. Any exception from abort or from
				// recording cube details is logged, not rethrown.
				executingTask.abort();

				RunInstanceRep runInstanceRep = executingTask.getInstanceRep();
				if (runInstanceRep != null) {
					recordRunInstanceRiskCubeDetails(runInstanceRep);
				}
			} catch (Exception e) {
				logger.error(String.format("Run Execution Task: Abort/cancel execution for run ID %d failed - %s.",
						new Object[] { runInstanceId, e.getMessage() }));
			}

		} else {
			// No live task is held for this SK, so the database state alone drives the cancel.
			abortInternal(runInstanceId);
			// The rows are marked canceled even when no active row or job id was found.
			handleAbortedTask(runInstanceId, "run_instance_sk");
		}
	}

	@Override
	public void addAttributionAnalysisExecutionTask(Integer attributionAnalysisId, AttributionAnalysisExecutionTask executionTask) {
		if (attributionAnalysisExecutionTasks.containsKey(attributionAnalysisId)) {
			attributionAnalysisExecutionTasks.remove(attributionAnalysisId);
		}

		attributionAnalysisExecutionTasks.put(attributionAnalysisId, executionTask);
	}

	@Override
	public void removeAttributionAnalysisExecutionTask(Integer attributionAnalysisId) {
		logger.debug(String.format("System Service: Task removal for attribution analysis run ID %d requested.",
				new Object[] { attributionAnalysisId }));
		if (attributionAnalysisExecutionTasks.containsKey(attributionAnalysisId)) {
			attributionAnalysisExecutionTasks.remove(attributionAnalysisId);
		}
	}

	@Override
	public void abortAttributionAnalysisExecutionTask(Integer attributionAnalysisId) {
		logger.debug(String.format("System Service: Abort attribution analysis run task for ID %d requested.",
				new Object[] { attributionAnalysisId }));
		AttributionAnalysisExecutionTask executingTask = attributionAnalysisExecutionTasks
				.remove(attributionAnalysisId);

		if (executingTask != null) {
			try {
				executingTask.abort();

				AttributionAnalysisRep analysisRep = executingTask.getInstanceRep();
				if (analysisRep != null) {
					recordAttributionAnalysisRiskCubeDetails(analysisRep);
				}
			} catch (Exception e) {
				logger.error(String.format("Attribution Analysis Run Execution Task: Abort/cancel execution for run ID %d failed - %s.",
						new Object[] { attributionAnalysisId, e.getMessage() }));
			}

		} else {
			abortAttributionAnalysisInternal(attributionAnalysisId);
			handleAbortedTask(attributionAnalysisId, "attribution_analysis_sk");
		}
	}

	@Override
	public void terminateExecutionMonitoring(RunInstanceStateRep stateRep, RunInstanceRep runInstanceRep) {
		Timestamp terminateTime = new Timestamp(System.currentTimeMillis());
		stateRep.setAllNonCompletedTaskStatusCompletionTime(ExecutionStatus.completedWithErrors, terminateTime);
		// Stores a fixed progress key, which the progress write puts into exec_progress_cd.
		stateRep.setExecutionProgressKey("completed::0::0");
		stateRep.setRunExecutionStatus(ExecutionStatus.completedWithErrors);
		stateRep.getRunExecutionTask().setErrorType(RunInstErrorType.progressDataNotAvailable);
		stateRep.getRunExecutionTask().setCompletedDateTime(terminateTime);

		// Since all tasks are now terminated, this call can also trigger cube-detail recording and
		// backtesting file generation.
		updateRunInstanceJobProgress(stateRep, runInstanceRep);
		removeExecutionTask(runInstanceRep.getSk());
		refreshResults(stateRep);
	}

	@Override
	public void terminateExecutionMonitoring(AttributionAnalysisStateRep attributionAnalysisStateRep,
			AttributionAnalysisRep attributionAnalysisRep) {
		// Does for attribution analyses what the run instance terminateExecutionMonitoring does,
		// using updateAttributionAnalysisJobProgress and the attribution task map.
		Timestamp terminateTime = new Timestamp(System.currentTimeMillis());
		attributionAnalysisStateRep.setAllNonCompletedTaskStatusCompletionTime(ExecutionStatus.completedWithErrors, terminateTime);
		attributionAnalysisStateRep.setExecutionProgressKey("completed::0::0");
		attributionAnalysisStateRep.setRunExecutionStatus(ExecutionStatus.completedWithErrors);
		attributionAnalysisStateRep.getRunExecutionTask().setErrorType(RunInstErrorType.progressDataNotAvailable);
		attributionAnalysisStateRep.getRunExecutionTask().setCompletedDateTime(terminateTime);

		updateAttributionAnalysisJobProgress(attributionAnalysisStateRep, attributionAnalysisRep);
		removeAttributionAnalysisExecutionTask(attributionAnalysisRep.getSk());
		refreshResults(attributionAnalysisStateRep);
	}

	/**
	 * Formats the key column into ABORT_TASKS, then binds the SK and the current time as the
	 * cancel time. Errors are logged and swallowed, so the abort callers never see a failure from
	 * this step.
	 */
	private void handleAbortedTask(int executionEntitySk, String executionEntitySkField) {
		try {
			Map<String, Object> parms = new HashMap<String, Object>();
			parms.put("sk", Integer.valueOf(executionEntitySk));
			parms.put("canceledDateTime", new Timestamp(System.currentTimeMillis()));

			String sql = String.format(ABORT_TASKS, new Object[] { executionEntitySkField });
			namedParameterJdbcTemplate.update(sql, parms);
		} catch (Exception e) {
			logger.error(String.format("Error encountered updating run execution tasks while attempting to abort run ID %d - %s ",
					new Object[] { Integer.valueOf(executionEntitySk), e.getMessage() }));
		}
	}

	/**
	 * Uses the job id from the first active row. The job is released only after a successful
	 * cancel, and either failure is logged as a warning. An instance with no active rows, or an
	 * empty job id (nothing submitted yet), causes no job-service call.
	 */
	private void abortInternal(Integer runInstanceId) {
		List<RunInstanceStateRep> runStatusReps = getActiveRunInstance(runInstanceId.intValue());
		if (runStatusReps.size() > 0) {
			String cancelJobId = runStatusReps.get(0).getSystemJobID();

			if (StringUtils.isNotEmpty(cancelJobId)) {
				JobRequestResponseInterface jrr = execJobService.cancelJob(cancelJobId);

				if (jrr.hasException()) {
					logger.warn(String.format("Run Execution Task: Force abort/cancel job for run ID %d - \"%s\" failed - %s",
							new Object[] { Integer.valueOf(runStatusReps.get(0).getSk()), runStatusReps.get(0).getName(), jrr.getException().getMessage() }));
				} else {
					jrr = execJobService.releaseJob(cancelJobId);
					if (jrr.hasException()) {
						logger.warn(String.format("Run Execution Task: Force release job for aborted run ID %d - \"%s\" failed - %s.",
								new Object[] { Integer.valueOf(runStatusReps.get(0).getSk()), runStatusReps.get(0).getName(), jrr.getException().getMessage() }));
					}
				}
			}
		}
	}

	/**
	 * Follows the abortInternal pattern, reading the active analysis rows directly with
	 * ATTRIBUTE_ANALYSIS_QUERY_ACTIVE.
	 */
	private void abortAttributionAnalysisInternal(Integer attributionAnalysisId) {
		List<AttributionAnalysisStateRep> attributionAnalysisStateReps = jdbcTemplate.query(ATTRIBUTE_ANALYSIS_QUERY_ACTIVE,
				new Object[] { attributionAnalysisId }, new AttributionAnalysisStateResultsSetExtractor());

		if (attributionAnalysisStateReps.size() > 0) {
			String cancelJobId = attributionAnalysisStateReps.get(0).getSystemJobID();

			if (StringUtils.isNotEmpty(cancelJobId)) {
				JobRequestResponseInterface jrr = execJobService.cancelJob(cancelJobId);

				if (jrr.hasException()) {
					logger.warn(String.format("Attribution Analysis Run Execution Task: Force abort/cancel job for run ID %d - \"%s\" failed - %s",
							new Object[] { Integer.valueOf(attributionAnalysisStateReps.get(0).getSk()), attributionAnalysisStateReps.get(0).getName(), jrr.getException().getMessage() }));
				} else {
					jrr = execJobService.releaseJob(cancelJobId);
					if (jrr.hasException()) {
						logger.warn(String.format("Attribution Analysis Run Execution Task: Force release job for aborted run ID %d - \"%s\" failed - %s.",
								new Object[] { Integer.valueOf(attributionAnalysisStateReps.get(0).getSk()), attributionAnalysisStateReps.get(0).getName(), jrr.getException().getMessage() }));
					}
				}
			}
		}
	}

	@Override
	public String executeSingleTask(RunInstanceRep runInstanceRep, String generatedSasCode) {
		String runExecutionCode = null;
		boolean hasPostExecProgram = runInstanceRep.getPostExecutionProgram() != null;
		List<String> runTaskTypesToUpdate = new ArrayList<String>();

		StringBuilder sasCode = new StringBuilder(1000);
		sasCode.append(generatedSasCode);
		runTaskTypesToUpdate.add(RunTaskType.codeGenData.name());
		if (!runInstanceRep.isGenCodeOnly()) {
			runExecutionCode = getRunExecutionCode(runInstanceRep);
			// A missing program aborts before any submission or row update, leaving the error type
			// on the rep for the caller.
			if (runExecutionCode == null) {
				runInstanceRep.setErrorType(RunInstErrorType.execSystemSubmitFail);
				return null;
			}
			sasCode.append(runExecutionCode);
			runTaskTypesToUpdate.add(RunTaskType.runExecution.name());

			if (hasPostExecProgram) {
				String postExecProgramCode = getPostExecutionProgramCode(runInstanceRep);
				if (postExecProgramCode == null) {
					runInstanceRep.setErrorType(RunInstErrorType.execSystemSubmitFail);
					return null;
				}
				sasCode.append(postExecProgramCode);
				runTaskTypesToUpdate.add(RunTaskType.postExecProgram.name());
			}
		}

		String jobId = submitJob(runInstanceRep, sasCode.toString());

		// Rows are stamped even when submission failed, with a null job id in that case. The
		// failure travels as the error type that submitJob set on the rep.
		updateRunExecutionTable(runInstanceRep, runTaskTypesToUpdate, jobId, hasPostExecProgram);

		return jobId;
	}

	@Override
	public String executeSingleTask(AttributionAnalysisRep attributionAnalysisRep, String generatedSasCode) {
		List<String> runTaskTypesToUpdate = new ArrayList<String>();

		StringBuilder sasCode = new StringBuilder(1000);
		sasCode.append(generatedSasCode);

		runTaskTypesToUpdate.add(RunTaskType.runExecution.name());

		String jobId = submitJob(attributionAnalysisRep, sasCode.toString());
		updateRunExecutionTable(attributionAnalysisRep, runTaskTypesToUpdate, jobId);

		return jobId;
	}

	@Override
	public RunInstErrorType updateRunExecutionTable(RunInstanceRep runInstanceRep, List<String> runTaskTypes, String jobId,
			boolean hasPostExec) {
		RunInstErrorType errorType = runInstanceRep.getErrorType();

		String sql = "UPDATE run_execution SET ";
		sql = sql + "submitted_dttm=? ";
		sql = sql + ", exec_job_id=? ";
		sql = sql + ", exec_status_cd=?";
		// The IN list is built from the task type names by SQLHelper, so only rows for the tasks
		// the job actually covers are changed.
		sql = sql + " WHERE run_instance_sk=? AND exec_type_cd IN (" + SQLHelper.getStringListForSql(runTaskTypes) + ")";

		jdbcTemplate.update(sql,
				new Object[] { new Timestamp(System.currentTimeMillis()), jobId, ExecutionStatus.submitted.name(),
						Integer.valueOf(runInstanceRep.getSk()) });

		return errorType;
	}

	@Override
	public RunInstErrorType updateRunExecutionTable(AttributionAnalysisRep attributionAnalysisRep, List<String> runTaskTypes,
			String jobId) {
		RunInstErrorType errorType = null;

		String sql = "UPDATE run_execution SET ";
		sql = sql + "submitted_dttm=? ";
		sql = sql + ", exec_job_id=? ";
		sql = sql + ", exec_status_cd=?";
		sql = sql + " WHERE attribution_analysis_sk=? AND exec_type_cd IN (" + SQLHelper.getStringListForSql(runTaskTypes) + ")";

		jdbcTemplate.update(sql, new Object[] { new Timestamp(System.currentTimeMillis()), jobId, ExecutionStatus.submitted.name(),
				Integer.valueOf(attributionAnalysisRep.getSk()) });

		return errorType;
	}

	@Override
	public void registerScenarios(RunInstanceRep runInstanceRep, String scenarioVersion, RunExecutor runExecTask) {
		Thread scenarioRegistrationThread = scenarioRegistrationService.registerScenarios(scenarioVersion, runInstanceRep);
		if (scenarioRegistrationThread != null) {
			logger.debug(String.format("Adding scenario registration thread for workgroup \"%s\" run \"%s\".",
					new Object[] { runInstanceRep.getWorkGroupName(), runInstanceRep.getName() }));
			runExecTask.setWaitForCompletionThread(scenarioRegistrationThread);
		}
	}

	@Override
	public void refreshResults(RunInstanceStateRep runInstanceStatusRep) {
		if (runInstanceStatusRep != null) {
			RunDirectoryStructure results = directoryService.scanRunInstanceResults(runInstanceStatusRep.getName(),
					runInstanceStatusRep.getWorkGroupName());

			recordRunInstanceResults(runInstanceStatusRep.getSk(), results);
		}
	}

	@Override
	public void refreshResults(AttributionAnalysisStateRep attributionAnalysisStateRep) {
		if (attributionAnalysisStateRep != null) {
			RunDirectoryStructure results = directoryService.scanAttributionAnalysisRunInstanceResults(
					attributionAnalysisStateRep.getName(), attributionAnalysisStateRep.getWorkGroupName());

			recordAttributionAnalysisRunInstanceResults(attributionAnalysisStateRep.getSk(), results);
		}
	}

	@Override
	public void refreshResults(AttributionAnalysisRep attributionAnalysisRep) {
		if (attributionAnalysisRep != null) {
			RunDirectoryStructure results = directoryService.scanAttributionAnalysisRunInstanceResults(attributionAnalysisRep.getName(),
					attributionAnalysisRep.getWorkGroupName());

			recordAttributionAnalysisRunInstanceResults(attributionAnalysisRep.getSk(), results);
		}
	}

	@Override
	public RunInstanceExecutionTask createRunExecutionTask(RunInstanceRep runInstanceRep, @Nullable String scenarioVersion, String jobId) {
		try {
			RunInstanceStateRep runInstanceStateRep = getRunInstanceState(runInstanceRep.getSk());
			RunInstanceExecutionTask runExecTask = new RunInstanceExecutionTask(runInstanceRep, runInstanceStateRep, jobId, directoryService,
					this, jobExecutionService, sasConnectionFactory);

			runExecTask.setScenarioVersion(scenarioVersion);
			return runExecTask;
		} catch (Exception e) {
			logger.error(String.format("Exception encountered creating run execution task for run instance named %s - msg: %s",
					new Object[] { runInstanceRep.getName(), e.getMessage() }));
		}

		return null;
	}

	@Override
	public AttributionAnalysisExecutionTask createAttributeAnalysisExecutionTask(AttributionAnalysisRep attributionAnalysisRep,
			String jobId) {
		try {
			AttributionAnalysisStateRep attributionAnalysisStateRep = getAttributionAnalysisState(attributionAnalysisRep.getSk());
			AttributionAnalysisExecutionTask runExecTask = new AttributionAnalysisExecutionTask(attributionAnalysisRep,
					attributionAnalysisStateRep, jobId, directoryService, this, jobExecutionService, sasConnectionFactory);

			return runExecTask;
		} catch (Exception e) {
			logger.error(String.format("Exception encountered creating attribute analysis execution task for run instance named %s - msg: %s",
					new Object[] { attributionAnalysisRep.getName(), e.getMessage() }));
		}

		return null;
	}

	/**
	 * Inserts one run_instance_cube_detail row per cube descriptor found in the run's results. It
	 * is skipped for code-only runs, and for runs with cube removal enabled that have no
	 * post-execution task.
	 */
	private void recordRunInstanceRiskCubeDetails(RunInstanceStateRep runInstanceStatusRep) {
		if ((runInstanceStatusRep.isGenCodeOnly()) || ((runInstanceStatusRep.isRemoveCubeEnabled())
				&& (runInstanceStatusRep.getRunTask(RunTaskType.postExecProgram) == null))) {
			return;
		}
		// The work group comes from workgroupService.getWorkingWorkGroup(), not from the rep.
		RunDirectoryStructure runDirectoryStructure = directoryService.getRunInstanceDirectoryStructure(runInstanceStatusRep.getName(),
				workgroupService.getWorkingWorkGroup());
		runDirectoryStructure.setCubeDescriptor(runInstanceStatusRep.getName());

		try {
			List<CubeDetailsRep> cubeDetails = getRiskCubeDetails(runDirectoryStructure, false);

			if (CollectionUtils.isNotEmpty(cubeDetails)) {
				List<Object[]> batchArgs = new ArrayList<Object[]>();

				for (CubeDetailsRep detailsRep : cubeDetails) {
					// A missing first-node size stores NULL. BigInteger.longValue keeps only the
					// low 64 bits of larger values.
					BigInteger firstNodeSize = detailsRep.getFirstNodeSize();
					batchArgs
							.add(new Object[] { Integer.valueOf(runInstanceStatusRep.getSk()), detailsRep.getName(),
									detailsRep.getInstrumentsCount(), detailsRep.getNodesCount(),
									(firstNodeSize != null) ? Long.valueOf(firstNodeSize.longValue()) : null });
				}

				String sql = "insert into run_instance_cube_detail (run_instance_sk, cube_nm, instruments_cnt, nodes_cnt, first_node_size) "
						+ "values (?, ?, ?, ?, ?)";
				jdbcTemplate.batchUpdate(sql, batchArgs);
				// The flag is set only after a successful insert of a non-empty list. An exception
				// or an empty result leaves it false, so the caller tries again later.
				runInstanceStatusRep.setCubeSizesCalculated(true);
			}
		} catch (Exception e) {
			logger.error(String.format("Exception encountered getting cube details for run instance %s.",
					new Object[] { runInstanceStatusRep.getName() }), e);
		}
	}

	/**
	 * Adapts a run definition into a minimal state rep, carrying SK, name, flags and run tasks, so
	 * the same recording path can run after an abort.
	 */
	private void recordRunInstanceRiskCubeDetails(RunInstanceRep runInstance) {
		if ((runInstance.isGenCodeOnly()) || ((runInstance.isRemoveCubeEnabled()) && (runInstance.getPostExecutionProgram() == null))) {
			return;
		}
		RunInstanceStateRep runInstanceStateRep = new RunInstanceStateRep();
		runInstanceStateRep.setSk(runInstance.getSk());
		runInstanceStateRep.setName(runInstance.getName());
		runInstanceStateRep.setGenCodeOnly(runInstance.isGenCodeOnly());
		runInstanceStateRep.setRemoveCubeEnabled(runInstance.isRemoveCubeEnabled());
		// The run tasks are copied so the postExecProgram check in the state-based overload sees
		// this run's tasks.
		runInstanceStateRep.setRunTasks(runInstance.getRunTasks());

		recordRunInstanceRiskCubeDetails(runInstanceStateRep);
	}

	private void recordAttributionAnalysisRiskCubeDetails(AttributionAnalysisStateRep attributionAnalysisStateRep) {
		// For attribution analyses, cube removal alone skips recording, whatever the other tasks
		// are.
		if ((attributionAnalysisStateRep.isGenCodeOnly()) || (attributionAnalysisStateRep.isRemoveCubeEnabled())) {
			return;
		}
		RunDirectoryStructure runDirectoryStructure = directoryService.getAttributionAnalysisRunDirectoryStructure(
				attributionAnalysisStateRep.getName(), workgroupService.getWorkingWorkGroup());
		try {
			List<CubeDetailsRep> cubeDetails = getRiskCubeDetails(runDirectoryStructure, true);

			if (CollectionUtils.isNotEmpty(cubeDetails)) {
				List<Object[]> batchArgs = new ArrayList<Object[]>();

				for (CubeDetailsRep detailsRep : cubeDetails) {
					batchArgs.add(new Object[] { Integer.valueOf(attributionAnalysisStateRep.getSk()), detailsRep.getName(),
							detailsRep.getInstrumentsCount(), detailsRep.getNodesCount(), Long.valueOf(detailsRep.getFirstNodeSize().longValue()) });
				}

				String sql = "insert into run_instance_cube_detail (attribution_analysis_sk, cube_nm, instruments_cnt, nodes_cnt, first_node_size) "
						+ "values (?, ?, ?, ?, ?)";
				jdbcTemplate.batchUpdate(sql, batchArgs);
				attributionAnalysisStateRep.setCubeSizesCalculated(true);
			}
		} catch (Exception e) {
			logger.error(String.format("Exception encountered getting cube details for attribution analysis run instance %s.",
					new Object[] { attributionAnalysisStateRep.getName() }), e);
		}
	}

	/**
	 * Maps isGenerateCodeOnly and isDiscardCube onto the state rep's code-only and remove-cube
	 * flags, then reuses the state-based recording.
	 */
	private void recordAttributionAnalysisRiskCubeDetails(AttributionAnalysisRep attributionAnalysisInstance) {
		if ((attributionAnalysisInstance.isGenerateCodeOnly()) || (attributionAnalysisInstance.isDiscardCube())) {
			return;
		}
		AttributionAnalysisStateRep attributionAnalysisStateRep = new AttributionAnalysisStateRep();
		attributionAnalysisStateRep.setName(attributionAnalysisInstance.getName());
		attributionAnalysisStateRep.setSk(attributionAnalysisInstance.getSk());
		attributionAnalysisStateRep.setGenCodeOnly(attributionAnalysisInstance.isGenerateCodeOnly());
		attributionAnalysisStateRep.setRemoveCubeEnabled(attributionAnalysisInstance.isDiscardCube());

		recordAttributionAnalysisRiskCubeDetails(attributionAnalysisStateRep);
	}

	/**
	 * For each cube descriptor in the results directory, it builds a cube info data set named
	 * after the descriptor, reads its details through RiskCubeDataHelper, then deletes the data
	 * set. It returns null when no descriptors are found; callers test the result with
	 * CollectionUtils.isNotEmpty, which treats null and empty alike. Exceptions propagate to the
	 * recording methods, which log them.
	 */
	private List<CubeDetailsRep> getRiskCubeDetails(RunDirectoryStructure runDirectoryStructure, boolean attributionAnalysisFlag)
			throws Exception {
		WorkspaceServiceInterface workspaceServiceInterface = getWorkspaceServiceInterface();
		RiskCubeDataHelper cubeHelper = null;

		List<String> cubeFilenames = getCubeDescriptorNames(runDirectoryStructure.getRunInstanceName(),
				runDirectoryStructure.getWorkGroupName(), attributionAnalysisFlag);

		if (CollectionUtils.isNotEmpty(cubeFilenames)) {
			List<CubeDetailsRep> allCubeDetails = new ArrayList<CubeDetailsRep>();
			cubeHelper = new RiskCubeDataHelper(sasJDBCFactory, workspaceServiceInterface);

			for (String cubeDesc : cubeFilenames) {
				String cubeDescPath = runDirectoryStructure.getCubeDescFullPath(cubeDesc);
				// The data set takes the descriptor's base name, e.g. "Q1" for Q1.rskcdesc.
				String outputDataSetName = cubeDesc;
				CubeInfoDataHelper.generateCubeInfoDataSet(cubeDescPath, outputDataSetName, workspaceServiceInterface);

				List<CubeDetailsRep> cubeDetails = cubeHelper.retrieveCubeDetails(runDirectoryStructure.getRunInstanceName(),
						runDirectoryStructure.getWorkGroupName(), outputDataSetName, attributionAnalysisFlag);

				allCubeDetails.addAll(cubeDetails);

				// Deleted once its details are read, so each descriptor's data set exists only
				// while it is being processed.
				CubeInfoDataHelper.deleteDataSet(outputDataSetName, workspaceServiceInterface);
			}

			cubeHelper.close();
			return allCubeDetails;
		}

		return null;
	}

	@Override
	public synchronized void generateBacktestingMetricsFiles(RunInstanceRep runInstance) {
		String runInstanceName = runInstance.getName();
		String workgroupName = workgroupService.getWorkingWorkGroup();

		RunDirectoryStructure instanceDirectoryStructure = directoryService.getRunInstanceDirectoryStructure(runInstanceName,
				workgroupName);

		String resultsDirPath = instanceDirectoryStructure.getDirectoryPath("results");

		String csvFile = directoryService.getFastSubDirPath(resultsDirPath, "backtest_metrics.csv");
		// The execution date is the current day as a java.sql.Date.
		Date executionDate = new Date(System.currentTimeMillis());

		String tempLibrefName = null;
		try {
			// Assigned inside the try so the finally block can tell whether a libref was created;
			// an exception before this point leaves it null.
			tempLibrefName = DirectoryHelper.getIndexedLibname("_MIPBT");

			String libnameStmt = JdbcUtil.createLibnameStatement(resultsDirPath, tempLibrefName);
			WorkspaceServiceInterface wsi = getWorkspaceServiceInterface();

			SubmitSASHelper sh = new SubmitSASHelper(wsi, libnameStmt + ";");
			sh.submitSASCode();

			// Resolves to "<libref>.backtest_metrics" inside the results directory just assigned.
			String outputDatasetName = tempLibrefName + "." + "backtest_metrics";
			BacktestingMrmCsvReportHelper.createBacktestingMetricsCSVReport(csvFile, outputDatasetName, instanceDirectoryStructure,
					runInstance, executionDate, directoryService, wsi);
		} catch (Exception e) {
			logger.error(String.format("Exception encountered when generating backtesting metrics results dataset and CSV file for run %s - %s",
					new Object[] { runInstance.getName(), e.getMessage() }));
		} finally {
			// Always release the temporary libref assigned above
			if (tempLibrefName != null) {
				try {
					String libnameStmt = String.format("libname %s;", new Object[] { tempLibrefName });
					// A fresh workspace interface is requested, because the one from the try block
					// is out of scope here.
					SubmitSASHelper sh = new SubmitSASHelper(getWorkspaceServiceInterface(), libnameStmt);
					sh.submitSASCode();
				} catch (Exception e) {
					logger.error(String.format("Failed to clear libname %s - %s", new Object[] { tempLibrefName, e.getMessage() }));
				}
			}
		}
	}

	/**
	 * Lists the instance's results directory and returns the base names of files whose extension
	 * is exactly "rskcdesc". The flag picks the attribution analysis or run instance directory
	 * layout. If the listing fails, the error is logged and null is returned; callers treat that
	 * like an empty list.
	 */
	private List<String> getCubeDescriptorNames(String instanceName, String workgroupName, boolean attributionAnalysisFlag) {
		List<String> cubeFilenames = null;
		try {
			RunDirectoryStructure instanceDirectoryStructure = null;
			if (attributionAnalysisFlag) {
				instanceDirectoryStructure = directoryService.getAttributionAnalysisRunDirectoryStructure(instanceName, workgroupName);
			} else {
				instanceDirectoryStructure = directoryService.getRunInstanceDirectoryStructure(instanceName, workgroupName);
			}

			String cubeWorkspaceDirPath = instanceDirectoryStructure.getDirectoryPath("results");

			FilesInPathType fipType = new FilesInPathType();
			fipType.setPath(cubeWorkspaceDirPath);

			ListFilesResponse fileListResponse = getFileService().listFilesInPath(fipType);
			List<SASFile> fileList = fileListResponse.getFiles();

			cubeFilenames = new ArrayList<String>();
			String extension = null;
			for (SASFile checkFile : fileList) {
				// Directories are skipped, so only files count as descriptors.
				if (checkFile.getTypeCategory() != TypeCategoriesType.TYPE_CATEGORY_DIRECTORY) {
					extension = checkFile.getExtension();
					if ((extension != null) && (extension.equals("rskcdesc"))) {
						cubeFilenames.add(StringUtils.substringBefore(checkFile.getFileName(), ".rskcdesc"));
					}
				}
			}
		} catch (Exception e) {
			logger.error(String.format("Exception encountered getting cube names for instance named %s.", new Object[] { instanceName }), e);
		}

		return cubeFilenames;
	}
}
