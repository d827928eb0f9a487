package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.commons.rest.links.ApplicationBaseUrl;
import com.ralnoro.risk.common.MidtierLocker;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyLineItem;
import com.ralnoro.stress.config.bean.Model;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.config.bean.ServerDir;
import com.ralnoro.stress.config.bean.ServerFile;
import com.ralnoro.stress.config.bean.TimePeriod;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressLoadModelGroupResultsException;
import com.ralnoro.stress.exception.StressObjectNotFoundException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.jdbc.FileLoader.DataSetFileResultSet;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.AccessPermission;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.AccessControls;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.reps.ModelGroup.BusinessAssumption;
import com.ralnoro.stress.rest.reps.ModelGroupCodePreview;
import com.ralnoro.stress.rest.reps.ModelGroupLoadResultsResponse;
import com.ralnoro.stress.rest.reps.ModelGroupLoadResultsResponse.DataPointLineItem;
import com.ralnoro.stress.rest.reps.ModelGroupLoadResultsResponse.LoadedDataPoint;
import com.ralnoro.stress.rest.reps.ModelGroupRun;
import com.ralnoro.stress.rest.reps.ModelGroupRun.HowToRun;
import com.ralnoro.stress.rest.reps.ModelGroupRun.OutputFile;
import com.ralnoro.stress.rest.reps.ModelGroupRun.OutputFileType;
import com.ralnoro.stress.rest.reps.ModelGroupRun.Status;
import com.ralnoro.stress.rest.reps.ModelGroupRunInput;
import com.ralnoro.stress.rest.reps.ModelGroupRunInput.RunType;
import com.ralnoro.stress.rest.reps.ModelGroupRunRequest;
import com.ralnoro.stress.rest.reps.ModelGroupSensitivityRun;
import com.ralnoro.stress.rest.reps.VariableShock;
import com.ralnoro.stress.rest.reps.Workgroup;
import com.ralnoro.stress.rest.services.KeyService.KeyPrefix;
import com.ralnoro.stress.rest.services.event.DataLoadEventDetail;
import com.ralnoro.stress.rest.services.event.EventCode;
import com.ralnoro.stress.rest.services.model_group.CodeGenForExecMg;
import com.ralnoro.stress.rest.services.model_group.CodeGenForLoadResults;
import com.ralnoro.stress.rest.services.model_group.CodeHolder;
import com.ralnoro.stress.rest.services.model_group.SingleRunContext;
import com.ralnoro.stress.runnable.TransactionalRunnable;
import com.ralnoro.stress.util.AppSettings.AppDir;
import com.ralnoro.risk.common.util.PasswordCleaner;
import com.ralnoro.stress.util.ParameterSetDefinition;
import com.ralnoro.stress.util.ParameterSetDefinition.SystemObjectType;
import com.ralnoro.stress.util.PlatformAuthentication;
import com.ralnoro.stress.util.SASCodeExecutorCapture;
import com.ralnoro.stress.util.TimePeriodFinder;
import com.ralnoro.stress.util.Utils;
import com.ralnoro.svcs.streaming.client.BinaryStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.InputStream;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;

import java.io.File;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StreamUtils;

public class ModelGroupExecService extends BaseService implements IModelGroupExecService {
	private static final Log logger = LogFactory.getLog(ModelGroupExecService.class);

	/** Singleton. */
	public static IModelGroupExecService modelGroupExecService;

	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	private AtomikosNonXADataSourceBean dataSource;
	private MidtierLocker locker;

	public static final String SASLOG_FILENAME_MG_EXEC = "model_group_execution_sas.log";
	private static final String SASLOG_FILENAME_LOAD_RESULTS = "load_results_sas.log";
	private static final String NONLOADABLE_DATA = "nonloadable_data";

	/**
	 * Constructor.
	 * 
	 * @param dataSource
	 *            the data source ...
	 */
	@Autowired
	public ModelGroupExecService(AtomikosNonXADataSourceBean dataSource, MidtierLocker locker) {
		this.dataSource = dataSource;
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		this.locker = locker;

		// stash it away for other classes to get at
		modelGroupExecService = this;
	}

	/** {@inheritDoc} */
	@Override
	public List<ModelGroupRun> listRuns(int projectKey) {
		String wgFilter = AccessControlService.accessControlService.getVisibilityWhereClause("model_group_run_sk",
				ObjectType.ModelGroupRun);

		List<ModelGroupRun> runs = jdbcTemplate.query(
				"select runs.*, wg.workgroup_nm " + " from " + "model_group_run" + " runs left join "
						+ "workgroup_membership" + " wg " + "on runs.model_group_run_sk=wg.object_sk and wg.object_type_cd='"
						+ ObjectType.ModelGroupRun.getCode() + "' AND wg.permission_cd = '" + AccessPermission.READ.getCode()
						+ "'" + " where runs.project_definition_sk=? and " + "       runs.object_type_cd='"
						+ ObjectType.ModelGroupRun.getCode() + "' and " + wgFilter + " order by updated_dttm, started_dttm",
				new RunMapper(), projectKey);

		for (ModelGroupRun run : runs)
			addSubtableParts(run);
		return runs;
	}

	/**
	 * Returns the model group run with the given id or {@code null} if not
	 * found.
	 * 
	 * @param runKey
	 *            the model group run id
	 * @param objectType
	 *            the object type
	 * @return the model group run or {@code null} if not found
	 */
	private ModelGroupRun getOptionalRun(int runKey, ObjectType objectType) {
		String wgFilter = AccessControlService.accessControlService.getUserWorkgroupMembershipSubClause();

		List<ModelGroupRun> runs = jdbcTemplate.query("select runs.*, wrkgrp.workgroup_nm " + " from " + "model_group_run"
				+ " runs left join " + "workgroup_membership" + " wrkgrp " + "on runs.model_group_run_sk=wrkgrp.object_sk "
				+ "and wrkgrp.object_type_cd='" + ObjectType.ModelGroupRun.getCode() + "' AND wrkgrp.permission_cd = '"
				+ AccessPermission.READ.getCode() + "'" + " where model_group_run_sk=? and " + wgFilter, new RunMapper(),
				runKey);
		if (runs.size() == 0)
			return null;

		ModelGroupRun run = runs.get(0);
		addSubtableParts(run);
		return run;
	}

	/** {@inheritDoc} */
	@Override
	public ModelGroupRun getRequiredRun(int runKey, ObjectType objectType) {
		ModelGroupRun run = getOptionalRun(runKey, objectType);
		if (run == null)
			throw new StressObjectNotFoundException("services.modelgroup.run.not.found.fmt.txt", runKey, getUserName());

		return run;
	}

	/**
	 * Dig around in the db to find parts of the run that are not part of the
	 * main table row, stick it into the run object.
	 * 
	 * @param run
	 */
	private void addSubtableParts(ModelGroupRun run) {
		int runKey = run.getRunKey();
		run.setOverriddenAssumptions(jdbcTemplate.query(BusinessAssumption.BUS_ASSUMP_QUERY_GROUP_RUN,
				new ModelGroupMgmtService.BusAssumpsMapper(), runKey));

		run.setOutputFiles(jdbcTemplate.query("select * from " + "model_group_run_output_file" + " where model_group_run_sk=?",
				new OutputFileMapper(run.getOutputDir()), runKey));

		run.setShocks(getShocksForRun(runKey));
	}

	/**
	 * Gets the list of variable shocks for the run.
	 * 
	 * @param runKey
	 *            the model group run key
	 * @return the list of variable shocks for a run
	 */
	private List<VariableShock> getShocksForRun(int runKey) {
		List<VariableShock> shocks = jdbcTemplate.query(
				"select * from " + "variable_shock" + " where model_group_run_sk=?", new VariableShockMapper(), runKey);
		return shocks;
	}

	/**
	 * Maps a {@link ModelGroupRun.OutputFile} from a result set.
	 */
	public static class OutputFileMapper implements RowMapper<OutputFile> {
		private String outdir;

		/**
		 * Constructor.
		 */
		public OutputFileMapper(String outdir) {
			// A trailing separator matching the path's style is added, so joining with the file
			// name gives a valid path; a path with neither separator is left unchanged.
			if (outdir == null)
				outdir = "";
			if (outdir.contains("/") && !outdir.endsWith("/"))
				outdir += "/";
			else if (outdir.contains("\\") && !outdir.endsWith("\\"))
				outdir += "\\";
			this.outdir = outdir;
		}

		public OutputFile mapRow(ResultSet rs, int rowNum) throws SQLException {
			OutputFile out = new OutputFile();

			String fn = rs.getString("file_nm");
			out.setFilename(fn);
			out.setFileType(OutputFileType.valueOf(rs.getString("file_type_cd")));
			out.setFullFilePath(outdir + fn);
			out.setSize(rs.getInt("file_size_val"));
			out.setUpdatedTimestamp(rs.getTimestamp("updated_dttm"));
			return out;
		}
	}

	/**
	 * Maps a {@link ModelGroupRun} from a result set.
	 */
	private static class RunMapper implements RowMapper<ModelGroupRun> {
		public ModelGroupRun mapRow(ResultSet rs, int rowNum) throws SQLException {
			ModelGroupRun out = new ModelGroupRun();

			out.setRunKey(rs.getInt("model_group_run_sk"));
			out.setProjectKey(rs.getInt("project_definition_sk"));
			out.setCreated(rs.getTimestamp("created_dttm"));
			out.setUpdated(rs.getTimestamp("updated_dttm"));
			out.setStatus(Status.valueOf(rs.getString("run_status_cd")));

			out.setStarted(rs.getTimestamp("started_dttm"));
			out.setEnded(rs.getTimestamp("ended_dttm"));
			out.setRunByUserId(rs.getString("run_by_user_id"));
			out.setRunByUserName(rs.getString("run_by_user_nm"));
			out.setResultsHaveBeenLoaded(rs.getBoolean("results_loaded_flg"));

			String errors = rs.getString("run_error_txt");
			String[] errs;
			// A null or blank error text maps to an empty list; otherwise each line becomes one
			// error entry.
			if (errors == null || errors.trim().length() == 0)
				errs = new String[] {};
			else
				errs = errors.split("\n");

			out.setErrors(Arrays.asList(errs));
			out.setModelGroupKey(rs.getInt("model_group_definition_sk"));
			out.setName(rs.getString("run_nm"));
			out.setDescription(rs.getString("run_desc"));
			String runTypeCd = rs.getString("run_type_cd");
			// A null run type code stays null, because Enum.valueOf would throw on it.
			out.setRunType(runTypeCd == null ? null : RunType.valueOf(runTypeCd));
			out.setEntityHierarchyKey(rs.getInt("entity_hierarchy_definition_sk"));
			out.setEntityLIKey(rs.getString("entity_li_key"));
			out.setScenarioKey(rs.getInt("scenario_definition_sk"));
			// wasNull tells a SQL NULL scenario apart from key 0, because getInt returns 0 for
			// both.
			if (rs.wasNull())
				out.setScenarioKey(null);
			out.setAsOfDate(rs.getDate("as_of_dt"));
			out.setOutputDir(rs.getString("output_dir_val"));
			out.setDebug(rs.getInt("debug_run_mask_no"));
			out.setWorkgroupName(rs.getString("workgroup_nm"));
			out.setCountOfDataValuesLoaded(rs.getInt("data_values_loaded_no"));
			out.setPartialDataLoad(rs.getBoolean("partial_data_load_flg"));
			return out;
		}
	}

	/** Maps SQL results to {@link VariableShock} objects. */
	public static class VariableShockMapper implements RowMapper<VariableShock> {

		@Override
		public VariableShock mapRow(ResultSet rs, int rowNum) throws SQLException {
			VariableShock shock = new VariableShock();
			shock.setId(rs.getInt("variable_shock_sk"));
			shock.setScenarioKey(rs.getInt("scenario_definition_sk"));
			shock.setModelGroupRunId(rs.getInt("model_group_run_sk"));
			if (rs.wasNull())
				shock.setModelGroupRunId(null);
			shock.setLiKey(rs.getString("li_key"));
			shock.setOrderNum(rs.getInt("shock_order_no"));
			shock.setShockName(rs.getString("shock_nm"));
			shock.setSourceName(rs.getString("source_nm"));
			shock.setSourceType(rs.getString("source_type_cd"));
			shock.setPerturbType(rs.getString("change_type_cd"));
			shock.setShockValue(rs.getBigDecimal("shock_val"));
			shock.setCap(rs.getBigDecimal("cap_val"));
			shock.setFloor(rs.getBigDecimal("floor_val"));
			shock.setFadeIn(rs.getInt("fade_in_horizon_no"));
			if (rs.wasNull())
				shock.setFadeIn(null);
			shock.setFadeOut(rs.getInt("fade_out_horizon_no"));
			if (rs.wasNull())
				shock.setFadeOut(null);
			shock.setDataLoaded(rs.getBoolean("data_loaded_flg"));
			return shock;
		}

	}

	/** {@inheritDoc} */
	@Override
	public void deleteRun(int runKey, ObjectType objectType) {
		ModelGroupRun run = getOptionalRun(runKey, objectType);
		if (run != null) {
			// The output directories are removed before the row, while the stored path is still
			// known.
			this.deleteRunOutputSubDirs(run);

			jdbcTemplate.update("delete from " + "model_group_run" + " where model_group_run_sk = ?", runKey);
			// detach the run's variable shocks instead of deleting them
			jdbcTemplate.update("update " + "variable_shock" + " set " + "model_group_run_sk"
					+ "=NULL where model_group_run_sk = ?", runKey);

			// clear the workgroup assignments of the deleted run
			AccessControlService.accessControlService.setWorkgroupNames(objectType, runKey);
		}
	}

	/**
	 * Delete all runs for the given projects.
	 * 
	 * @param projectKeys
	 *            the project keys
	 */
	@Override
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	public void deleteRunsForProjects(List<Integer> projectKeys) {
		if (projectKeys == null || projectKeys.size() == 0)
			return;

		String sql = "select " + "model_group_run_sk" + "   from " + "model_group_run" + "   where "
				+ "project_definition_sk" + " in " + Utils.toLists(projectKeys, Utils.VM.Parens);
		List<Integer> runKeys = jdbcTemplate.queryForList(sql, Integer.class);
		// Each key is deleted both as a model group run and as a script run, so access-control
		// rows of either type are cleared.
		for (int runKey : runKeys) {
			deleteRun(runKey, ObjectType.ModelGroupRun);
			// the same key is also deleted as a script run
			deleteRun(runKey, ObjectType.ScriptRun);
		}
	}

	/**
	 * Returns the project with the given key.
	 * 
	 * @param projectKey
	 *            the project key
	 * @return the project
	 * @throws StressObjectNotFoundException
	 *             when the project is not found
	 */
	@Override
	public Project getRequiredProject(int projectKey) {
		Project p = null;

		try {
			p = ConfigService.configService.getProject(projectKey);
		} catch (EmptyResultDataAccessException exc) {
		}
		if (p == null)
			throw new StressObjectNotFoundException("services.project.id.not.exist.fmt.txt", projectKey);
		return p;
	}

	/**
	 * Returns the scenario given the key.
	 * 
	 * @param scenKey
	 *            the scenario key
	 * @return the scenario
	 * @throws StressObjectNotFoundException
	 *             when the scenario is not found
	 */
	private Scenario getRequiredScenario(int scenKey) {
		Scenario s = null;

		try {
			s = ScenarioService.scenarioService.getScenario(scenKey);
		} catch (EmptyResultDataAccessException exc) {
		}
		if (s == null)
			throw new StressObjectNotFoundException("services.modelgroup.scenario.with.key.not.found.fmt.txt", scenKey);
		return s;
	}

	/** {@inheritDoc} */
	@Override
	@Transactional(noRollbackFor = DataAccessException.class)
	public List<ModelGroupRun> createStandardMGRuns(int projectKey, ModelGroupRunRequest request, String workGroupName,
			HowToRun howToRun) throws Exception {
		// A non-empty locked-projects result means this project is locked, and runs are refused.
		String lockedProjects = ConfigService.configService.getLockedProjects(String.valueOf(projectKey));
		if (!lockedProjects.isEmpty()) {
			throw new StressException("services.modelgroup.cannot.run.on.locked.project.txt");
		}
		// validate that user is in workgroup
		if (workGroupName != null) {
			if (!AccessControlService.accessControlService.getUserWorkgroups().contains(workGroupName)) {
				throw new StressException("services.modelgroup.cannot.run.user.not.in.given.workgroup.fmt.txt", workGroupName);
			}
		}

		List<ModelGroupRunInput> runInputs = request.getRunInputs();
		if (runInputs == null || runInputs.size() == 0)
			return new ArrayList<ModelGroupRun>();

		Project proj = getRequiredProject(projectKey);

		// fetch the model group(s)
		Map<String, HierarchyLineItem> entityKeyToEntity = new HashMap<String, HierarchyLineItem>();
		Map<Integer, Scenario> scenKeyToScen = new HashMap<Integer, Scenario>();
		Map<Integer, ModelGroup> mgKeyToMg = new HashMap<Integer, ModelGroup>();
		for (ModelGroupRunInput runInput : runInputs) {
			// model group(s) needed
			int mgKey = runInput.getModelGroupKey();
			ModelGroup mg = ModelGroupMgmtService.modelGroupMgmtService.getRequiredModelGroup(mgKey, ObjectType.ModelGroup);
			mgKeyToMg.put(mgKey, mg);

			// resolve entity(ies)
			String entityLIKey = runInput.getEntityLIKey();
			if (entityLIKey != null) {
				entityLIKey = entityLIKey.trim();
				runInput.setEntityLIKey(entityLIKey);
			}
			if (entityLIKey == null || entityLIKey.length() == 0) {
				throw new StressException("services.modelgroup.entity.key.not.specified.txt", runInput.getName());
			}
			// A hierarchy key of 0 means none was given; the first hierarchy in the project whose
			// line-item key matches, ignoring case, is used.
			if (runInput.getEntityHierarchyKey() == 0) {
				// user did not give us the hier key, find first hier in project
				// with right LIkey
				List<Hierarchy> eHiers = HierarchyService.hierarchyService.getHierarchiesWithLiKeyCaseInsensitive(projectKey,
						entityLIKey);
				if (eHiers.size() == 0) {
					throw new StressException("services.modelgroup.entity.likey.not.found.fmt.txt", entityLIKey);
				}
				runInput.setEntityHierarchyKey(eHiers.get(0).getId());
			}
			List<HierarchyLineItem> entities = HierarchyService.hierarchyService
					.listHierarchyLineItems(runInput.getEntityHierarchyKey(), entityLIKey);
			if (entities.size() == 0) {
				throw new StressException("services.modelgroup.entity.with.key.not.found.fmt.txt", entityLIKey);
			}
			// Inputs are keyed by the trimmed entity key, so two inputs with the same key but
			// different hierarchies share the entity found first.
			entityKeyToEntity.put(entityLIKey, entities.get(0));
			// Every input here is forced to Standard, whatever run type the caller sent.
			runInput.setRunType(RunType.Standard);
		}

		// get a copy that does not have duplicates
		Set<Integer> scenKeys = new HashSet<Integer>();
		for (ModelGroupRunInput runInput : runInputs) {
			Integer scenKey = runInput.getScenarioKey();
			if (scenKey != null) {
				scenKeys.add(scenKey);
			}
		}

		// find the scenario(s)
		List<Scenario> scens = new ArrayList<Scenario>();
		if (scenKeys.size() > 0) {
			scens = ScenarioService.scenarioService.getScenarios(new ArrayList<Integer>(scenKeys));
		}
		// A size mismatch means some keys were not found; the first missing one is reported. If
		// none is missing, the set is cleared and not read again.
		if (scens.size() != scenKeys.size()) {
			for (Scenario scen : scens) {
				scenKeys.remove(scen.getScenarioKey());
			}
			if (scenKeys.size() > 0) {
				throw new StressException("services.modelgroup.scenario.with.key.not.found.fmt.txt", scenKeys.iterator().next());
			}
			scenKeys = null;
		}
		for (Scenario scen : scens) {
			scenKeyToScen.put(scen.getScenarioKey(), scen);
		}

		// make context details for running
		List<SingleRunContext> runContexts = new ArrayList<SingleRunContext>();
		for (ModelGroupRunInput runInput : runInputs) {
			ModelGroup mg = mgKeyToMg.get(runInput.getModelGroupKey());
			HierarchyLineItem entity = entityKeyToEntity.get(runInput.getEntityLIKey());
			Integer scenKey = runInput.getScenarioKey();
			Scenario scen = null;
			if (scenKey != null) {
				scen = scenKeyToScen.get(scenKey);
			}

			SingleRunContext context = newRunContext(runInput.getName(), runInput.getDescription(), runInput.getRunType(),
					runInput.getEntityHierarchyKey(), runInput.getEntityLIKey(), runInput.getOverriddenAssumptions(),
					runInput.getDebug(), proj, mg, entity, scen, workGroupName);
			runContexts.add(context);

			// The run context is added to the list before the interval check, but a mismatch
			// throws, so no run is created for any input.
			if (scen != null) {
				// is model group interval and scenario interval the same?
				if (!mg.getPeriodType().equalsIgnoreCase(scen.getPeriodType())) {
					// no match, barf!
					throw new StressException("services.modelgroup.interval.mismatch.with.scenario.fmt.txt",
							mg.getPeriodType(), scen.getPeriodType());
				}
			}
		}

		return createRunsAndLaunch(runContexts, howToRun);

	}

	/**
	 * Create and launch a block of runs (sequentially or in parallel as
	 * requested).
	 * 
	 * @param runContexts
	 *            list of runs to make and start
	 * @param howToRun
	 *            how to start the runs: block or in parallel, do not start them
	 *            at all, etc.
	 * @return the new runs created
	 */
	private List<ModelGroupRun> createRunsAndLaunch(List<SingleRunContext> runContexts, HowToRun howToRun) {
		// create run tracking row
		IModelGroupExecService exec = (IModelGroupExecService) getBean("modelGroupExecService");
		// createAndPrepRuns is called through the Spring bean, not "this", so its REQUIRES_NEW
		// transaction applies and the run rows are committed before any launch starts to update
		// them.
		List<ModelGroupRun> runs = exec.createAndPrepRuns(runContexts, false, howToRun);

		// now kick off execution of the runs in sequence or parallel
		if (howToRun == HowToRun.RunSyncSerial) {
			// all runs are started on caller's thread
			for (SingleRunContext runContext : runContexts) {
				runOne(runContext, true);
			}
		}

		else if (howToRun == HowToRun.RunAsyncParallel || howToRun == HowToRun.RunAsyncSerial) {
			LauncherThread launcher = new LauncherThread(runContexts, howToRun);
			launcher.start();
		}

		// get fresh runs now as outgoing stuff to the caller
		return getFreshRuns(runs);
	}

	/**
	 * Background thread that starts the model group runs: either in sequence or
	 * parallel.
	 */
	class LauncherThread extends Thread {
		List<SingleRunContext> runContexts;
		HowToRun howToRun;
		String baseUrl;
		RiskSession session;

		/**
		 * The base URL and session are read on the request thread, because they are only reachable
		 * there.
		 */
		LauncherThread(List<SingleRunContext> runContexts, HowToRun howToRun) {
			this.runContexts = runContexts;
			this.howToRun = howToRun;
			this.baseUrl = ApplicationBaseUrl.getUrl();
			this.session = RiskSessionHolder.getSession();
		}

		@Override
		public void run() {
			// The background thread has no request context, so the caller's session and base URL
			// are copied onto it before any run starts.
			RiskSessionHolder.setSession(session);
			// The thread is registered as headless work on the session and always removed in the
			// finally block, even if a run throws.
			session.addHeadlessWork(this);
			try {
				ApplicationBaseUrl.setUrl(baseUrl);
			} catch (MalformedURLException e) {
				logger.error(e.getMessage(), e);
			}

			try {
				// all runs are started on this background thread
				for (SingleRunContext runContext : runContexts) {
					// For RunAsyncSerial each run executes on this thread in turn; for
					// RunAsyncParallel each runOne call starts its own thread.
					runOne(runContext, howToRun == HowToRun.RunAsyncSerial);
				}
			} finally {
				session.removeHeadlessWork(this);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public List<ModelGroupRun> createAndPrepRuns(List<SingleRunContext> runContexts, boolean reuseRun, HowToRun howToRun) {
		List<ModelGroupRun> runs = new ArrayList<ModelGroupRun>();
		boolean first = true;
		for (SingleRunContext runContext : runContexts) {
			// With serial launch only the first run starts as ReadyToRun and every later one is
			// QueuedToRun. Parallel runs all start as ReadyToRun, and DoNotRun marks every run
			// NotRun.
			Status status = Status.ReadyToRun;
			if (howToRun == HowToRun.DoNotRun) {
				status = Status.NotRun;
			} else if (howToRun == HowToRun.RunAsyncSerial || howToRun == HowToRun.RunSyncSerial) {
				if (!first) {
					status = Status.QueuedToRun;
				}
			}
			first = false;

			if (reuseRun) {
				jdbcTemplate.update("update " + "model_group_run" + "  set run_status_cd=?"
						+ ", started_dttm=?, run_by_user_id=?, run_by_user_nm=?, as_of_dt=?, output_dir_val=? "
						+ "where model_group_run_sk=? ", status.name(), null,
						RiskSessionHolder.getSession().getUser().getName(), RiskSessionHolder.getSession().getUser().getDisplayName(),
						runContext.project.getAsOfDate(), "", runContext.runKey);
			} else {
				runs.add(createRun(runContext, status));
			}
			// The output directory and the code are prepared even for DoNotRun, so a later launch
			// finds both ready.
			createOutDirAndGenCode(runContext);
		}
		return runs;
	}

	/**
	 * Read and return a new up-to-date set of run objects corresponding to the
	 * given list provided by the user.
	 * 
	 * @param runs
	 *            list of runs for which a fresh set is returned
	 * @return the fresh set
	 */
	private List<ModelGroupRun> getFreshRuns(List<ModelGroupRun> runs) {
		// Assumes a non-empty list whose runs all belong to one project. The project's runs are
		// re-read, and only those whose ids were in the given list are kept.
		List<ModelGroupRun> out = listRuns(runs.get(0).getProjectKey());
		for (ListIterator<ModelGroupRun> lit = out.listIterator(); lit.hasNext();) {
			ModelGroupRun mgr = lit.next();
			boolean found = false;
			for (ModelGroupRun run : runs) {
				if (run.getId() == mgr.getId()) {
					found = true;
					break;
				}
			}
			if (!found)
				lit.remove();
		}
		return out;
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public List<ModelGroupRun> createSensitivityAnalysisMGRuns(ModelGroupSensitivityRun mgSensRunInput, String workGroupName,
			HowToRun howToRun) {
		// validate that user is in workgroup
		if (workGroupName != null) {
			if (!AccessControlService.accessControlService.getUserWorkgroups().contains(workGroupName)) {
				throw new StressException("services.modelgroup.cannot.run.user.not.in.given.workgroup.fmt.txt", workGroupName);
			}
		}

		// user selects one or move modelruns to run vs. multiple shocks
		List<Integer> baseModelGroupRunIds = mgSensRunInput.baseModelGroupRunIds;
		if (baseModelGroupRunIds == null || baseModelGroupRunIds.size() == 0)
			return new ArrayList<ModelGroupRun>(0);

		List<ModelGroupRun> baseRuns = new ArrayList<ModelGroupRun>();
		int projectId = -1;
		for (int baseId : baseModelGroupRunIds) {
			ModelGroupRun baseRun = getRequiredRun(baseId, ObjectType.ModelGroupRun);
			baseRuns.add(baseRun);

			// -1 marks that no project has been seen yet; every base run must share the first
			// run's project and must have a scenario.
			if (projectId == -1) {
				projectId = baseRun.getProjectKey();
			} else {
				if (projectId != baseRun.getProjectKey()) {
					throw new StressException("services.modelgroup.sens.analysis.all.mgruns.not.from.same.project.fmt.txt");
				}
			}
			if (baseRun.getScenarioKey() == null) {
				throw new StressException("services.modelgroup.sens.analysis.cannot.use.mgrun.having.no.scenario.fmt.txt",
						baseRun.getName(), baseRun.getId());
			}
		}

		String lockedProjects = ConfigService.configService.getLockedProjects(String.valueOf(projectId));
		if (!lockedProjects.isEmpty()) {
			throw new StressException("services.modelgroup.cannot.run.on.locked.project.txt");
		}

		// group the shocks by case-insensitive shock name; each group becomes
		// one run
		Map<String, List<VariableShock>> shockNameToShocks = new LinkedHashMap<String, List<VariableShock>>();
		for (VariableShock shock : mgSensRunInput.getShocks()) {
			String shockName = shock.getShockName();
			String lowerShockName = shockName.toLowerCase();
			List<VariableShock> shocks = shockNameToShocks.get(lowerShockName);
			if (shocks == null) {
				shocks = new ArrayList<VariableShock>();
				shockNameToShocks.put(lowerShockName, shocks);
			}
			shocks.add(shock);
		}

		// make context details for running: (>= 1 base run) * (>= 1 shock)
		// single run per combo of base * shock
		List<SingleRunContext> runContexts = new ArrayList<SingleRunContext>();
		// Runs are created for every base run crossed with every shock-name group: 2 base runs and
		// 3 names give 6 runs.
		for (ModelGroupRun baseRun : baseRuns) {
			for (String shockName : shockNameToShocks.keySet()) {
				List<VariableShock> shocks = shockNameToShocks.get(shockName);

				// form the run context to run with the given shock, base model
				// group
				SingleRunContext context = newMSARunContext(baseRun, shocks, workGroupName);
				runContexts.add(context);
			}
		}
		return createRunsAndLaunch(runContexts, howToRun);
	}

	/**
	 * Deeply new up the run context for MSA runs.
	 * 
	 * @param baseRun
	 *            the base run for this one
	 * @param shocks
	 *            the variable shocks for the run
	 * @param workGroupName
	 *            the work group for the run
	 * @return the new up run context
	 */
	private SingleRunContext newMSARunContext(ModelGroupRun baseRun, List<VariableShock> shocks, String workGroupName) {
		Project proj = getRequiredProject(baseRun.getProjectKey());
		ModelGroup mg = ModelGroupMgmtService.modelGroupMgmtService.getRequiredModelGroup(baseRun.getModelGroupKey(),
				ObjectType.ModelGroup);
		Scenario scen = getRequiredScenario(baseRun.getScenarioKey());
		String entityKey = baseRun.getEntityLIKey();
		List<HierarchyLineItem> entities = HierarchyService.hierarchyService.listHierarchyLineItems(baseRun.getEntityHierarchyKey(),
				entityKey);
		HierarchyLineItem entity = findEntityForLikey(entities, entityKey);
		if (entity == null) {
			throw new StressException("services.modelgroup.entity.with.key.not.found.fmt.txt", entityKey);
		}

		SingleRunContext context = newRunContext(baseRun.getName(), baseRun.getDescription(), RunType.Sensitivity,
				baseRun.getEntityHierarchyKey(), baseRun.getEntityLIKey(), baseRun.getOverriddenAssumptions(), baseRun.getDebug(),
				proj, mg, entity, scen, workGroupName);
		// The shocks are attached after the context is built, and createRun gives each shock its
		// line-item key and order number.
		context.shocks = shocks;
		return context;
	}

	/**
	 * Finds the entity.
	 * 
	 * @param entities
	 *            list of entities
	 * @param entityLikey
	 *            the line item key, compared case-insensitively
	 * @return the found entity or {@code null} if not found
	 */
	private HierarchyLineItem findEntityForLikey(List<HierarchyLineItem> entities, String entityLikey) {
		for (HierarchyLineItem entity : entities) {
			if (entityLikey.equalsIgnoreCase(entity.getLiKey()))
				return entity;
		}

		return null;
	}

	/**
	 * Deeply new up a run context as found for all runs, standard and
	 * sensitivity.
	 * 
	 * @param runName
	 *            the current name for the run
	 * @param runDesc
	 *            the description for the current run
	 * @param runType
	 *            either Sensitivity or Standard
	 * @param entityHierKey
	 *            the entity hierarchy key
	 * @param entityLIKey
	 *            the entity lineitem key name
	 * @param overriddenBAs
	 *            the overridden business assumptions
	 * @param debug
	 *            debug flag: bit-masked
	 * @param proj
	 *            the project for the running model group
	 * @param mg
	 *            the model group to run
	 * @param entity
	 *            the entity
	 * @param scen
	 *            the scenario
	 * @param workGroupName
	 *            the workgroup name
	 * @return the new up run context
	 */
	private SingleRunContext newRunContext(String runName, String runDesc, RunType runType, int entityHierKey, String entityLIKey,
			List<BusinessAssumption> overriddenBAs, int debug, Project proj, ModelGroup mg, HierarchyLineItem entity,
			Scenario scen, String workGroupName) {
		SingleRunContext context = new SingleRunContext();
		context.project = proj;
		context.debug = debug;
		context.mg = mg;
		context.entity = entity;
		context.scenario = scen;
		context.workGroupName = workGroupName;
		context.name = runName;
		context.description = runDesc;
		context.runType = runType;
		context.entityHierKey = entityHierKey;
		context.entityLIKey = entityLIKey;
		for (int modelKey : mg.getModelKeys()) {
			context.modelKeyToModel.put(modelKey, ModelMgmtService.modelMgmtService.getModel(modelKey));
		}

		// get a combined set of overridden business associations and model group
		// runtime bus assoc
		// Note: this method also does validation on the overridden bus assocs
		context.overriddenAssumptions = overriddenBAs;
		context.effectiveBusinessAssumptions = combineForRuntime(overriddenBAs, mg.getDefaultRuntimeBusinessAssumptions());

		return context;
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public ModelGroupRun rerun(int runKey, HowToRun howToRun) throws Exception {
		ModelGroupRun run = getRequiredRun(runKey, ObjectType.ModelGroupRun);

		// A run that is ReadyToRun, QueuedToRun or Running cannot be rerun; any other status is
		// allowed.
		if (run.getStatus() != Status.ReadyToRun && run.getStatus() != Status.QueuedToRun && run.getStatus() != Status.Running) {

			// stuff from modelgroup to stime run
			int mgKey = run.getModelGroupKey();
			Project proj = getRequiredProject(run.getProjectKey());
			ModelGroup mg = ModelGroupMgmtService.modelGroupMgmtService.getRequiredModelGroup(mgKey, ObjectType.ModelGroup);
			List<HierarchyLineItem> entities = HierarchyService.hierarchyService
					.listHierarchyLineItems(run.getEntityHierarchyKey(), run.getEntityLIKey());
			if (entities.size() == 0) {
				throw new StressException("services.modelgroup.entity.with.key.not.found.fmt.txt", run.getEntityLIKey());
			}
			HierarchyLineItem entity = entities.get(0);
			Integer scenKey = run.getScenarioKey();
			Scenario scen = null;
			if (scenKey != null) {
				scen = getRequiredScenario(scenKey);
			}

			// make context details for rerunning this run
			ModelGroupRunInput runInput = new ModelGroupRunInput();
			runInput.setDebug(run.getDebug());
			runInput.setOverriddenAssumptions(run.getOverriddenAssumptions());
			SingleRunContext context = null;
			if (run.getRunType() == RunType.Sensitivity) {
				List<VariableShock> shocks = getShocksForRun(run.getId());
				context = newMSARunContext(run, shocks, getWorkGroupName(run));
			} else {
				// A standard rerun takes name, description, run type, hierarchy key and entity key
				// from the stored run; debug and the overrides come from the input copied above.
				context = newRunContext(run.getName(), run.getDescription(), run.getRunType(),
						run.getEntityHierarchyKey(), run.getEntityLIKey(), runInput.getOverriddenAssumptions(),
						runInput.getDebug(), proj, mg, entity, scen, getWorkGroupName(run));
			}
			context.runKey = run.getRunKey();

			// now kick off execution of the run
			IModelGroupExecService exec = (IModelGroupExecService) getBean("modelGroupExecService");
			// reuseRun is true, so the existing row is reset to the new status instead of a new
			// row being inserted; its output_dir_val is blanked until runGroup writes the new
			// directory.
			exec.createAndPrepRuns(Arrays.asList(context), true, howToRun);
			// Only RunSyncSerial runs on the caller's thread; DoNotRun does not start the run, and
			// every other mode starts a new thread here.
			if (howToRun != HowToRun.DoNotRun)
				runOne(context, howToRun == HowToRun.RunSyncSerial);

			return getRequiredRun(runKey, ObjectType.ModelGroupRun);
		} else {
			throw new StressException("services.modelgroup.cannot.rerun.mgrun.that.is.not.finished.fmt.txt", run.getName());
		}
	}

	/**
	 * get the workgroup name associated with the run. returns the workgroup
	 * name marked as selected in the ModelGroupRun object
	 * 
	 * @param run
	 *            the run
	 * @return the name of the workgroup.
	 */
	private String getWorkGroupName(ModelGroupRun run) {
		AccessControls ac = AccessControlService.accessControlService.getAccessControls(ObjectType.ModelGroupRun,
				run.getRunKey());

		String wgName = null;
		Collection<Workgroup> wgs = ac.getWorkgroups();
		for (Workgroup wg : wgs) {
			if (wg.isSelected()) {
				wgName = wg.getName();
				break;
			}
		}
		return wgName;
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, String> combineForRuntime(List<BusinessAssumption> overlayWith, List<BusinessAssumption> persisted) {
		// first, validate the overlaywith list of business associations given
		// by user
		ModelGroupMgmtService.validate(overlayWith);

		// overlay the user modified bus assns list over the model group definition
		Map<String, String> settings = new LinkedHashMap<String, String>();
		for (BusinessAssumption ba : persisted) {
			// Names are lowercased, so an override matches a default that differs only in case,
			// and the override replaces its value.
			settings.put(ba.getName().toLowerCase(), ba.getValue());
		}
		for (BusinessAssumption ba : overlayWith) {
			String overriddenName = ba.getName().toLowerCase();
			String prev = settings.put(overriddenName, ba.getValue());
			// allow business associations that are marked as internal to
			// silently pass through
			if (prev == null && !ba.internalFlg) {
				throw new StressException("services.modelgroup.undefined.bus.assoc.name.to.override.fmt.txt", overriddenName);
			}
		}

		// expand any user object parameter or builtin params from
		// SystemObjectType enum
		final String objectPropertiesDelimiter = "\n";
		Set<String> systemObjects = new HashSet<String>();
		for (Entry<String, String> item : settings.entrySet()) {
			// indexOf > 0 is used, so a value that starts with the delimiter is not expanded.
			if (item.getValue().indexOf(objectPropertiesDelimiter) > 0) {
				systemObjects.add(item.getKey());
			}
		}
		// Keys are collected first and expanded afterwards, because expanding puts into and
		// removes from the map being iterated.
		for (String systemObject : systemObjects) {
			String objectParams = settings.get(systemObject);
			// The expected value is type, id, name and an optional version, each on its own line,
			// e.g. "Project\n7\nP1" gives _id=7 and _nm=P1 with no _ver.
			List<String> objectProperties = Arrays.asList(objectParams.split(objectPropertiesDelimiter));
			expandVersionedObjectParameters(systemObject, objectProperties, settings);
		}
		return settings;
	}

	/**
	 * Expands the user object parameters or built-in parameters.
	 * 
	 * @param systemObject
	 *            the system object
	 * @param objectProperties
	 *            the object properties
	 * @param settings
	 *            the settings
	 */
	private void expandVersionedObjectParameters(String systemObject, List<String> objectProperties, Map<String, String> settings) {
		assert (objectProperties.size() > 1);
		String base = systemObject.toLowerCase();
		SystemObjectType sot = ParameterSetDefinition.SystemObjectType.valueOf(objectProperties.get(0));
		settings.put(base + "_id", objectProperties.get(1));
		settings.put(base + "_nm", objectProperties.get(2));
		String version = "";
		if (objectProperties.size() > 3) {
			version = objectProperties.get(3);
		}
		// project has no version
		if (sot != SystemObjectType.Project) {
			settings.put(base + "_ver", version);
		}
		// remove the bus assumption parameter_set_<pset obj> entries as these
		// are going to be useless in
		// final macro list for including in the code, all those params should
		// have been expanded by now.
		settings.remove(systemObject);
	}

	/**
	 * Build up a set of models and model group run tracking rows, but do not
	 * run the group yet.
	 * 
	 * @param runContexts
	 *            describe the runs to do
	 * @return the baby un-processed runs
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public List<ModelGroupRun> createRuns(List<SingleRunContext> runContexts) {
		List<ModelGroupRun> runs = new ArrayList<ModelGroupRun>();
		for (SingleRunContext context : runContexts) {
			runs.add(createRun(context, Status.ReadyToRun));
		}
		return runs;
	}

	/**
	 * Tracking run kept until code is ready to be executed.
	 * 
	 * @param context
	 *            describes the run to do
	 * @param status
	 *            ready to run or not run
	 * @return the baby un-processed run
	 */
	private ModelGroupRun createRun(SingleRunContext context, Status status) {
		ModelGroupRun run = new ModelGroupRun();
		run.setModelGroupKey(context.mg.getId());
		run.setProjectKey(context.project.getKey());
		run.setCreated(new Timestamp(System.currentTimeMillis()));
		run.setUpdated(run.getCreated());
		run.setStatus(status);
		run.setName(context.name);
		run.setDescription(context.description);
		run.setRunByUserId(RiskSessionHolder.getSession().getUser().getName());
		run.setRunByUserName(RiskSessionHolder.getSession().getUser().getDisplayName());
		run.setRunType(context.runType);
		run.setEntityHierarchyKey(context.entityHierKey);
		run.setEntityLIKey(context.entityLIKey);
		run.setScenarioKey(context.scenario == null ? null : context.scenario.getScenarioKey());
		run.setAsOfDate(new java.sql.Date(context.project.getAsOfDate().getTime()));
		run.setOutputDir(context.outputDir);
		run.setDebug(context.debug);
		// set shocks
		run.setShocks(context.shocks);

		KeyHolder keyHolder = new GeneratedKeyHolder();
		SqlParameterSource parms = new BeanPropertySqlParameterSource(run);

		((BeanPropertySqlParameterSource) parms).registerSqlType("status", Types.VARCHAR);
		((BeanPropertySqlParameterSource) parms).registerSqlType("runType", Types.VARCHAR);
		((BeanPropertySqlParameterSource) parms).registerSqlType("objectType", Types.VARCHAR);

		namedParameterJdbcTemplate.update(
				"insert into "
						+ "model_group_run"
						+ " ("
						+ "model_group_definition_sk, project_definition_sk, created_dttm, updated_dttm, run_status_cd, "
						+ "run_nm, run_desc, run_by_user_id, run_by_user_nm, run_type_cd, entity_hierarchy_definition_sk, "
						+ "entity_li_key, scenario_definition_sk, as_of_dt, output_dir_val, debug_run_mask_no, object_type_cd)  "
						+ "values(:modelGroupKey, :projectKey, :created, :updated, :status, "
						+ ":name, :description, :runByUserId, :runByUserName, :runType, :entityHierarchyKey, "
						+ ":entityLIKey, :scenarioKey, :asOfDate, :outputDir, :debug, :objectType)", parms, keyHolder,
				new String[] { "model_group_run_sk" });
		// The database generates the run key; context.runKey must be set here before the
		// assumption and shock batches below, which write it as their foreign key.
		context.runKey = ((Number) keyHolder.getKeys().get("model_group_run_sk")).intValue();

		// write overridden business associations to separate subtable
		final List<BusinessAssumption> overriddenBAs = context.overriddenAssumptions;
		if (overriddenBAs != null && overriddenBAs.size() > 0) {
			String sql = "insert into " + "model_group_business_assumptn" + " (" + "model_group_definition_sk" + ", "
					+ "model_group_run_sk" + ", order_no, assumption_nm, value_txt) values (?,?,?,?,?)";
			jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
				@Override
				public void setValues(PreparedStatement ps, int index) throws SQLException {
					BusinessAssumption ba = overriddenBAs.get(index);
					int i = 1;
					ps.setInt(i++, context.mg.getId());
					ps.setInt(i++, context.runKey);
					// The assumption order is the 0-based list index, so the stored order matches
					// the request's order.
					ps.setInt(i++, index);
					ps.setString(i++, ba.getName());
					ps.setString(i++, ba.getValue());
				}

				@Override
				public int getBatchSize() {
					return overriddenBAs.size();
				}
			});
		}

		// write shocks given for MSA runs
		final List<VariableShock> shocks = context.shocks;
		if (shocks != null && shocks.size() > 0) {
			int order = 1;
			// Order numbers start at 1 in list order. The key is derived from the scenario name
			// and version plus the shock name, and a scenario is required here.
			for (VariableShock shock : shocks) {
				Scenario scen = context.scenario;
				String liKey = KeyService.keyService.getLiKey(KeyPrefix.VariableShock, scen.getName(), scen.getVersion(),
						shock.getShockName());
				shock.setLiKey(liKey);
				shock.setOrderNum(order++);
			}
			String sql = "insert into " + "variable_shock" + " (" + "scenario_definition_sk" + ", "
					+ "model_group_run_sk"
					+ ", li_key, shock_order_no, shock_nm, source_nm, source_type_cd, change_type_cd, "
					+ "shock_val, cap_val, floor_val, fade_in_horizon_no, fade_out_horizon_no) "
					+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
			jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
				@Override
				public void setValues(PreparedStatement ps, int index) throws SQLException {
					VariableShock shock = shocks.get(index);
					int i = 1;
					ps.setInt(i++, context.scenario.getScenarioKey());
					ps.setInt(i++, context.runKey);

					ps.setString(i++, shock.getLiKey());
					ps.setInt(i++, shock.getOrderNum());

					ps.setString(i++, shock.getShockName());
					ps.setString(i++, shock.getSourceName());
					ps.setString(i++, shock.getSourceType());
					ps.setString(i++, shock.getPerturbType());

					ps.setBigDecimal(i++, shock.getShockValue());
					ps.setBigDecimal(i++, shock.getCap());
					ps.setBigDecimal(i++, shock.getFloor());
					// setObject is used for fade-in and fade-out so that a null horizon is stored
					// as SQL NULL and not 0.
					ps.setObject(i++, shock.getFadeIn());
					ps.setObject(i++, shock.getFadeOut());
				}

				@Override
				public int getBatchSize() {
					return shocks.size();
				}
			});
		}

		// set the workgroup if provided
		setWorkGroupNames(context.workGroupName, context.runKey);

		// set the generated key in the run being returned
		run.setId(context.runKey);
		return run;
	}

	/** {@inheritDoc} */
	@Override
	public List<VariableShock> listProjectVariableShocks(int projectId) {
		String sql = " select *" + " from " + "variable_shock" + " vs " + " inner join " + "model_group_run" + " mgr "
				+ "on vs." + "model_group_run_sk" + "=mgr." + "model_group_run_sk" + " where "
				+ "mgr.project_definition_sk" + "=?";
		return jdbcTemplate.query(sql, new VariableShockMapper(), projectId);

	}

	/**
	 * Set the workgroup names.
	 * 
	 * @param wgName
	 *            the workgroup name
	 * @param runKey
	 *            the run key
	 */
	private void setWorkGroupNames(String wgName, int runKey) {
		// A null workgroup or "public" in any case clears the assignments; any other name assigns
		// the run to that workgroup.
		if (wgName == null || "public".equalsIgnoreCase(wgName)) {
			AccessControlService.accessControlService.setWorkgroupNames(ObjectType.ModelGroupRun, runKey);
		} else {
			AccessControlService.accessControlService.setWorkgroupNames(ObjectType.ModelGroupRun, runKey, wgName);
		}
	}

	/**
	 * Get the group run started.
	 * 
	 * @param runContext
	 *            what to run
	 * @param synchronously
	 *            {@code true} means run on the caller's thread
	 */
	@Override
	public void launch(SingleRunContext runContext, boolean synchronously) {
		createOutDirAndGenCode(runContext);
		runOne(runContext, synchronously);
	}

	/**
	 * Start running just one perpared run - synchronously or asynchronously.
	 * 
	 * @param runContext
	 *            the run to start
	 * @param synchronously
	 *            {@code true} means run on the caller's thread
	 */
	private void runOne(SingleRunContext runContext, boolean synchronously) {
		ModelGroupRunnable runner = new ModelGroupRunnable(runContext);
		if (synchronously) {
			runner.run();
		} else {
			// Asynchronous runs get an unmanaged thread each, with no limit on how many can run at
			// once.
			new Thread(runner).start();
		}
	}

	/**
	 * Create the output directory for a run and generate its SAS code.
	 * 
	 * @param runContext     the run whose output directory is created
	 */
	private void createOutDirAndGenCode(SingleRunContext runContext) {
		// The directory depends on runKey, so it must be created after the run row has been
		// inserted.
		runContext.outputDir = createOutputDirectory(runContext.runKey, runContext.workGroupName);
		genCodeForRunning(runContext);
	}

	/**
	 * Creates the output directory for a run while holding a lock named after the run.
	 * 
	 * @param runKey the run key
	 * @return the created output directory for this run
	 */
	private synchronized String createOutputDirectory(int runKey, String workGroupName) {
		// The lock name ends with the run key, so only callers preparing the same run wait on each
		// other; the method is also synchronized on this singleton.
		String lockName = "com.ralnoro.risk.stress.model.group.output.subdir.creation" + runKey;
		locker.lock(lockName);
		try {
			String mainRunsDir = ServerFileService.getPath(AppDir.model_group_runs, workGroupName);
			return createRunDir(mainRunsDir, runKey);
		} finally {
			locker.unlock(lockName);
		}
	}

	/**
	 * Really create the child run directory.
	 * 
	 * @param mainRunsDir     the parent directory for runs
	 * @param runKey          the run key
	 * @return the path to the one and only run dir
	 */
	private String createRunDir(String mainRunsDir, int runKey) {
		if (!ServerFileService.serverFileService.exists(mainRunsDir))
			throw new StressException("services.modelgroup.cannot.create.model.group.run.directory.missing.parent.fmt.txt",
					mainRunsDir);

		// find a deeply unique directory
		ServerFileService.serverFileService.createDirectory(mainRunsDir, "" + runKey);
		int subdir = 1;
		// If the run key is 42 and child directories 1 and 2 exist, the loop stops at 3 and
		// creates .../42/3.
		while (ServerFileService.serverFileService.exists(mainRunsDir + "/" + runKey, "" + subdir)) {
			subdir++;
		}
		return ServerFileService.serverFileService.createDirectory(mainRunsDir + "/" + runKey, "" + subdir);
	}

	/**
	 * Generate all SAS code in preparation for run the model group.
	 * 
	 * @param runContext     the run about to start running
	 */
	private void genCodeForRunning(SingleRunContext runContext) {
		try {
			CodeGenForExecMg generator = new CodeGenForExecMg(runContext, runContext.mg, jdbcTemplate, dataSource);
			runContext.codeHolder = generator.genCode();
			// The ticket-granting ticket is obtained only after code generation succeeds. runGroup
			// deletes it in its finally block, so it never outlives one run.
			runContext.authInfo.casTGT = PlatformAuthentication.getCasTicketGrantingTicket();
		} catch (StressException exc) {
			// On a generation failure only the child directory created for this attempt is
			// removed. The parent-depth check allows the delete only when the grandparent path of
			// the run directory is longer than 5 characters.
			String[] mainRunDirAndChild = Utils.splitLastPathElement(runContext.outputDir);
			String mainRunDir = mainRunDirAndChild[0];
			String childDir = mainRunDirAndChild[1];
			// paranoia: double check that we are deleting in a good place
			String p2main = Utils.getParentPath(mainRunDir);
			String p3main = Utils.getParentPath(p2main);
			if (p3main.length() > 5)
				ServerFileService.serverFileService.deleteDirectory(mainRunDir + "/" + childDir);
			throw exc;
		}
	}

	/**
	 * Make all data ready for one run, run it, and clean it up.
	 */
	private class ModelGroupRunnable extends TransactionalRunnable {
		private SingleRunContext runContext;
		private String baseUrl;

		/**
		 * Constructor initializes run context and base URL.
		 * 
		 * @param runContext
		 *            the model group run context
		 */
		public ModelGroupRunnable(SingleRunContext runContext) {
			super(logger);

			this.runContext = runContext;
			// The base URL is captured in the constructor, on the launching thread, and replayed
			// in runGroup on the executing thread.
			this.baseUrl = ApplicationBaseUrl.getUrl();
		}

		@Override
		protected void runInTransaction() {
			if (logger.isDebugEnabled())
				logger.debug("BEGIN run() for ModelGroupRunnable: " + Utils.toLogString(runContext));

			// markAsRunning and runGroup are called through the bean proxy so that their
			// transaction annotations take effect; a direct call would skip them.
			IModelGroupExecService exec = (IModelGroupExecService) getBean("modelGroupExecService");
			// markAsRunning uses REQUIRES_NEW, so the Running status is committed at once and
			// stays visible even if runGroup later fails.
			exec.markAsRunning(runContext, session);
			exec.runGroup(runContext, baseUrl);

			if (logger.isDebugEnabled())
				logger.debug("END run() for ModelGroupRunnable: " + Utils.toLogString(runContext));
		}
	}

	/** {@inheritDoc} */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void markAsRunning(SingleRunContext runContext, RiskSession session) {
		// we are really starting now, not when submitted
		Timestamp started = new Timestamp(System.currentTimeMillis());

		jdbcTemplate.update(
				"update " + "model_group_run"
						+ "  set run_status_cd=?, started_dttm=?, results_loaded_flg=?, run_by_user_id=?, run_by_user_nm=?, as_of_dt=?  "
						+ " where model_group_run_sk=? ", Status.Running.name(), started, 0, session.getUser().getName(),
				session.getUser().getDisplayName(), new java.sql.Date(runContext.project.getAsOfDate().getTime()),
				runContext.runKey);
	}

	/** {@inheritDoc} */
	@Override
	public void runGroup(SingleRunContext context, String baseUrl) {
		SASCodeExecutorCapture execToCleanup = null;
		try {
			ApplicationBaseUrl.setUrl(baseUrl);
			ModelGroup mg = context.mg;
			SASCodeExecutorCapture exec = null;
			if (context.exec != null) {
				// Use existing exec if available (possibly a long running exec
				// with multiple run steps this one of them)
				exec = context.exec;
			} else {
				String usedBy = "Running " + context.mg.getClass().getSimpleName() + "=" + mg.getName() + ", runName="
						+ context.name;
				exec = new SASCodeExecutorCapture(usedBy);
				execToCleanup = exec;
			}

			// copy the code to the server
			ServerFileService.serverFileService.copyTextToServerFile(PasswordCleaner.clean(context.codeHolder.code),
					context.outputDir, "code.sas");

			// run code
			File logFile = doExecute(context, exec);
			// write off the log file to the server dir
			try {
				logger.info("Start copying sas log file to server tier");
				ServerFileService.serverFileService.copyMidTierFileToServer(logFile.getAbsolutePath(), context.outputDir,
						SASLOG_FILENAME_MG_EXEC);
				logger.info("Done copying sas log file");
			} finally {
				// The mid-tier log file is deleted even if the copy to the server fails.
				logFile.delete();
				logFile = null;
			}

			String eventDesc = "modelGroup=" + mg.getName() + (context.scenario == null ? "" : ", scenario=" + context.scenario.getName())
					+ ", project=" + context.project.getProjectName()
					+ (context.entity == null ? "" : ", entity=" + context.entity.getName() + "[" + context.entity.getLiKey() + "]");
			EventService.eventService.addEvent(EventCode.ModelGroupRun, eventDesc);

			Status runStatus = Status.Completed;
			// The run counts as Error whenever the SAS log reports errors, even though execution
			// returned normally.
			if (exec.hasErrors()) {
				// errors in the SAS log mark the run as failed
				logger.info(
						"Model Group execution failed.  See SAS Log file " + context.outputDir + "/" + SASLOG_FILENAME_MG_EXEC);
				runStatus = Status.Error;
			}

			// Output files are recorded before the final status update, so a failure here falls
			// into the catch block and marks the run Error.
			noteOutputDirFiles(context.runKey, context.outputDir);

			// final write: status and SAS errors
			logger.debug("Making final update of run runkey=" + context.runKey + ", status=" + runStatus.name() + ", outdir="
					+ context.outputDir);

			jdbcTemplate.update(
					"update " + "model_group_run" + "  set run_status_cd=?,  ended_dttm=?, updated_dttm=?"
							+ ", run_error_txt=?, output_dir_val=? where model_group_run_sk=? ",
					runStatus.name(), new Timestamp(System.currentTimeMillis()), new Timestamp(System.currentTimeMillis()),
					exec.getErrors(), context.outputDir, context.runKey);

		} catch (Exception e) {
			// record the failure on the run, then fail out
			try {
				// RiskSessionHolder must hold a session on this thread; LauncherThread sets it
				// before calling runOne.
				Locale locale = RiskSessionHolder.getSession().getLocale();
				String err = I18NResolver.getText("services.modelgroup.midtier.error.running.mg.fmt.txt", locale,
						context.mg.getName(), e.getMessage());
				jdbcTemplate.update(
						"update " + "model_group_run" + "  set run_status_cd=?,  ended_dttm=?, updated_dttm=?"
								+ ", run_error_txt=?, output_dir_val=? where model_group_run_sk=? ",
						Status.Error.name(), new Timestamp(System.currentTimeMillis()), new Timestamp(System.currentTimeMillis()),
						err, context.outputDir, context.runKey);
			} catch (Exception exc) {
				;
			}
			logger.error("Error while executing model group", e);
			throw new StressException(e);
		} finally {
			// An executor passed in through the context belongs to the caller and is left open;
			// only one created here is cleaned up.
			if (execToCleanup != null) {
				// destroy executor/connection only if it was locally acquired
				execToCleanup.cleanup();
			}
			// The ticket is cleared on both success and failure, and the field is nulled so a
			// second cleanup does nothing.
			if (context.authInfo.casTGT != null) {
				PlatformAuthentication.deleteTicketGrantingTicket(context.authInfo.casTGT);
				context.authInfo.casTGT = null;
			}
		}
	}

	/**
	 * Notes all the output files the SAS process wrote out.
	 * 
	 * @param runKey
	 *            the model group run key
	 * @param outputDir
	 *            the output dir
	 * @throws Exception
	 *             when transfer fails
	 */
	private void noteOutputDirFiles(int runKey, String outputDir) throws Exception {
		// forget previously noted files
		jdbcTemplate.update("delete from " + "model_group_run_output_file" + " where model_group_run_sk = ?", runKey);

		// insert set into db
		List<ServerFile> files = ServerFileService.serverFileService
				.listFiles(new ServerDir(outputDir, "unused_surrogate_path"));
		String sql = "insert into " + "model_group_run_output_file" + " (" + "model_group_run_sk"
				+ ", file_nm, file_type_cd, file_size_val, updated_dttm) values (?,?,?,?,?)";
		jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps, int index) throws SQLException {
				ServerFile f = files.get(index);
				int i = 1;
				String lowName = f.getName();
				lowName = lowName == null ? "" : lowName.toLowerCase();
				OutputFileType type = OutputFileType.Unknown;
				if (lowName.endsWith(".sas7bdat")) {
					// Only the local copy of the name is trimmed and used for typing; the stored
					// file name keeps its .sas7bdat extension.
					lowName = lowName.substring(0, lowName.length() - ".sas7bdat".length());
					type = OutputFileType.SasDataset;
				} else if (lowName.endsWith(".log")) {
					type = OutputFileType.SasLog;
				} else if (lowName.endsWith(".sas")) {
					type = OutputFileType.SasCode;
				}

				ps.setInt(i++, runKey);
				ps.setString(i++, f.getName());
				ps.setString(i++, type.name());
				// The file size is stored as an int, so files of 2 GB or more overflow this column
				// value.
				ps.setInt(i++, (int) f.getSize());
				ps.setTimestamp(i++, f.getUpdated_dttm());
			}

			@Override
			public int getBatchSize() {
				return files.size();
			}
		});
	}

	/**
	 * Executes the generated code, first passing on the ticket granting ticket
	 * when there is one.
	 * 
	 * @param context
	 *            the model group run context
	 * @param sasCodeExecutorCapture
	 *            executor for SAS code
	 * @return the SAS logfile capturing progress of the run
	 * @throws Exception
	 *             when anything goes wrong
	 */
	private File doExecute(SingleRunContext context, SASCodeExecutorCapture sasCodeExecutorCapture) throws Exception {
		logger.info("Starting doExecute() ...");
		CodeHolder codeHolder = context.codeHolder;

		{
			// The log prefix begins with two newlines, followed by one line for each generator
			// message, and is handed to the executor with the main code.
			StringBuilder logPrefix = new StringBuilder("\n\n");
			for (String s : codeHolder.logMsgs) {
				logPrefix.append(s + "\n");
			}

			// The ticket is first sent in a separate execution whose log is deleted, so it never
			// appears in the run log that is copied to the server.
			String tgt = context.authInfo.casTGT;
			if (tgt != null) {
				String hiddenMacroCode = CodeGenForExecMg.genTGTCode(context.authInfo.casTGT);
				File logFile = sasCodeExecutorCapture.execute(hiddenMacroCode);
				logFile.delete(); // we don't want to see this file.
			}
			// run code
			File logFile = sasCodeExecutorCapture.execute(codeHolder.code, logPrefix.toString());
			logger.info("Done doExecute()");
			return logFile;
		}
	}

	/** {@inheritDoc} */
	@Override
	@Transactional
	public ModelGroupLoadResultsResponse loadRunResultsIntoProjectData(int runKey, Timestamp resultsFileTimestamp) throws Exception {
		// Synchronize multiple requests to load the same model group result
		String lockName = "com.ralnoro.risk.stress.load.model.group.results" + runKey;
		try {
			// The lock is keyed by run, so concurrent load requests for one run are serialized,
			// while loads of different runs can proceed side by side.
			locker.lock(lockName);
			return _loadRunResultsIntoProjectData(runKey, resultsFileTimestamp);
		} finally {
			locker.unlock(lockName);
		}
	}

	/**
	 * 1st, deeply check for problems with the SAS output data which represents
	 * a model group run. 2nd, if no errors found, load the data file from the
	 * preceding model group run into the base data tables.
	 * 
	 * @param runKey
	 *            the model group run key
	 * @param resultsFileTimestamp
	 *            timestamp of the results to be loaded
	 * @return the returned D.T.O. to client GUI
	 * @throws Exception
	 *             when anything goes wrong.
	 */
	private ModelGroupLoadResultsResponse _loadRunResultsIntoProjectData(int runKey, Timestamp resultsFileTimestamp)
			throws Exception {
		ModelGroupLoadResultsResponse out = new ModelGroupLoadResultsResponse();

		boolean partialDataLoad = false;
		int countOfDataValuesLoaded = 0;
		ModelGroupRun run = getRequiredRun(runKey, ObjectType.ModelGroupRun);
		String lockedProjects = ConfigService.configService.getLockedProjects(String.valueOf(run.getProjectKey()));
		if (!lockedProjects.isEmpty()) {
			throw new StressException("services.modelgroup.cannot.load.on.locked.project.txt");
		}
		String outputDir = run.getOutputDir();

		ModelGroup mg = ModelGroupMgmtService.modelGroupMgmtService.getRequiredModelGroup(run.getModelGroupKey(),
				ObjectType.ModelGroup);
		Hierarchy entityHier = getRequiredHierarchy(run.getEntityHierarchyKey());
		Scenario scen = null;
		Integer scenKey = run.getScenarioKey();
		if (scenKey != null) {
			scen = getRequiredScenario(run.getScenarioKey());
		}

		// A model group with no output variables is rejected before any SAS session is opened.
		validateOutputVarsForLoading(mg);

		SASCodeExecutorCapture exec = null;
		Connection conn = null;
		Statement stmt = null;
		try {
			String usedBy = "Loading MGRun results from model group " + mg.getName() + ", runName=" + run.getName();
			exec = new SASCodeExecutorCapture(usedBy);
			conn = exec.getConnection();
			stmt = conn.createStatement();
			CodeGenForLoadResults codeGen = new CodeGenForLoadResults(run, mg, entityHier, scen);

			// error 1: file not found
			stmt.executeUpdate(codeGen.getOutLibAssignment());
			// A missing results table in out_lib is reported as its own error before any generated
			// load code runs.
			if (!JdbcHelper.getTablesInLib(stmt, "out_lib").contains("results")) {
				throw new StressLoadModelGroupResultsException(null, "services.modelgroup.results.file.is.missing.txt",
						new ArrayList<String>());
			}

			// run the code to catch all subsequent errors (bad var names,
			// non-numeric)
			String code = codeGen.genCode();
			ServerFileService.serverFileService.copyTextToServerFile(PasswordCleaner.clean(code), outputDir,
					"load_results_code.sas");
			File logFile = exec.execute(code);
			try {
				ServerFileService.serverFileService.copyMidTierFileToServer(logFile.getAbsolutePath(), outputDir,
						SASLOG_FILENAME_LOAD_RESULTS);
			} finally {
				logFile.delete();
			}

			// SAS log errors stop the load before anything is written to project data; each line
			// of the error text becomes a separate message.
			if (exec.hasErrors()) {
				logger.debug("Error preparing the result data for loading ... see SAS errors in file " + outputDir + "/"
						+ SASLOG_FILENAME_LOAD_RESULTS);
				// mix of errors and warnings
				String errors = exec.getErrors();
				throw new StressLoadModelGroupResultsException(null, "services.modelgroup.loadingresults.errors.in.sas.code.txt",
						Arrays.asList(errors.split("\n")));
			}

			// This SAS dataset CAN exist when user sees all kinds of problems
			// with his data: extra
			// columns, wrong column names, bad data types, missing columns,
			// etc. We never even look at
			// this if earlier errors occurred.
			if (JdbcHelper.getTablesInLib(stmt, "out_lib").contains(NONLOADABLE_DATA)) {
				if (getRowCount(stmt, "out_lib" + "." + NONLOADABLE_DATA) > 0) {
					partialDataLoad = true;
				} else {
					try {
						stmt.execute("drop table " + "out_lib" + "." + NONLOADABLE_DATA + ";");
					} catch (Exception ignore) {
						logger.debug(ignore);
					}
				}
			}

			// make sure we store the found files now so user is aware of the
			// situation if something later goes wrong
			noteOutputDirFiles(runKey, run.getOutputDir());

			String dsToLoad = "work.loadable_data";
			// An empty loadable table skips the data load, but the run is still marked as loaded
			// with a count of zero.
			if (getRowCount(stmt, dsToLoad) == 0) {
				// NOP when results are empty!
			} else {
				// load data ...
				String sql = "select * from " + dsToLoad;
				DataSetFileResultSet dsrs = null;
				List<DataPointValue> data = null;
				dsrs = new DataSetFileResultSet(exec.getJdbcTemplate(), sql, codeGen.getColNameOverrides());
				try {
					// A run with no workgroup name, or an empty one, is filed under "public" in
					// the synthesized source name.
					String synthesizedFileName = (run.getWorkgroupName() == null || run.getWorkgroupName().isEmpty() ? "public"
							: run.getWorkgroupName()) + "/" + run.getName() + " : " + dsToLoad;
					data = DataLoadService.dataLoadService.handleProjectDataAsResultSet(run.getProjectKey(), synthesizedFileName,
							dsrs, -1L, DataLoadEventDetail.DataLoadFileLocationType.modelGroupRunLoad, false,
							DataPointValue.DataPointSource.modelExecution, run.getModelGroupKey());
				} catch (StressValidationException exc) {
					throw new StressLoadModelGroupResultsException(exc, "services.modelgroup.loadingresults.errors.in.data.validation.txt",
							exc.getValidationErrors(RiskSessionHolder.getSession().getLocale()));
				} finally {
					// The dataset result set is closed even when validation fails, and validation
					// errors are rethrown with the session locale's messages.
					dsrs.close();
				}
				countOfDataValuesLoaded = data.size();
				out.sampleDataPointLoaded = captureLocationOfOneLoadedDataPoint(data, run.getProjectKey());

				boolean loadingMSAResults = run.getShocks() != null && run.getShocks().size() > 0;
				// for MSA only, add read-only "model group run results Loaded"
				// flag
				if (loadingMSAResults) {
					// Shocks are saved per run, and all shocks of one sensitivity run share a
					// shock name ignoring case, so the first shock's name flags all of them.
					String shockName = run.getShocks().get(0).getShockName();
					jdbcTemplate.update("update " + "variable_shock" + " set " + "data_loaded_flg"
							+ "=1 where " + "scenario_definition_sk" + "=? and " + "model_group_run_sk"
							+ "=? and upper(" + "shock_nm" + ")=upper(?)", scenKey, runKey, shockName);
				}
			}
			jdbcTemplate.update("update " + "model_group_run" + " set " + "updated_dttm" + "=?, "
					+ "results_loaded_flg" + "=?, " + "data_values_loaded_no" + "=?, "
					+ "partial_data_load_flg" + "=? where model_group_run_sk=?", new Timestamp(System.currentTimeMillis()),
					1, countOfDataValuesLoaded, partialDataLoad ? 1 : 0, runKey);
			out.run = getRequiredRun(runKey, ObjectType.ModelGroupRun);
		} finally {
			// The connection belongs to the executor; it is closed before the executor is cleaned
			// up, and errors while closing are ignored.
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
					;
				}
			}
			if (exec != null)
				exec.cleanup();
		}
		return out;
	}

	/**
	 * This routine detects if there is anything to load from the model group.
	 * 
	 * @param mg
	 *            the model group
	 */
	private void validateOutputVarsForLoading(ModelGroup mg) {
		if (mg.getOutputVars().isEmpty()) {
			throw new StressException("services.modelgroup.no.output.variables.defined.fmt.txt", mg.getName());
		}
	}

	/**
	 * Gets the count of rows in the SAS dataset WORK dataset specified as the
	 * table parameter.
	 * 
	 * @param stmt
	 *            SQL statement for querying the database
	 * @param table
	 *            the work table to count
	 * @return the count from {@code select count(*) from <table>}
	 * @throws SQLException
	 *             when failure occurs
	 */
	private int getRowCount(Statement stmt, String table) throws SQLException {
		ResultSet rs = stmt.executeQuery("select count(*) from " + table + ";");
		try {
			rs.next();
			int rowCount = rs.getInt(1);
			return rowCount;
		} finally {
			try {
				rs.close();
			} catch (SQLException ignore) {
			}
		}
	}

	/**
	 * Returns the hierarchy with the given id or blows up.
	 * 
	 * @param hierKey
	 *            the hierarchy id
	 * @return the hierarchy
	 * @throws StressObjectNotFoundException
	 *             when hierarchy is not found
	 */
	private Hierarchy getRequiredHierarchy(int hierKey) {
		Hierarchy hier = null;
		try {
			hier = HierarchyService.hierarchyService.getHierarchy(hierKey);
		} catch (EmptyResultDataAccessException exc) {
		}
		if (hier == null)
			throw new StressObjectNotFoundException("services.modelgroup.hierarchy.doesnot.exist.fmt.txt", hierKey,
					getUserName());
		return hier;
	}

	/**
	 * Sample data point loaded into STD data tables.
	 * 
	 * @param data
	 *            the loaded data points
	 * @param projectKey
	 *            the project key
	 * @return the D.T.O. beast
	 */
	private LoadedDataPoint captureLocationOfOneLoadedDataPoint(List<DataPointValue> data, int projectKey) {
		// Only the first loaded data point is described; an empty load returns null.
		if (data.size() == 0)
			return null;

		DataPointValue dpv = data.get(0);
		LoadedDataPoint ldp = new LoadedDataPoint();
		ldp.value = dpv.getDataValue();

		String tpId = dpv.getTimePeriodId();
		if (tpId != null) {
			TimePeriodFinder finder = new TimePeriodFinder();
			TimePeriod tp = finder.getTimePeriodById(tpId);
			ldp.interval = tp.getType();
			ldp.intervalStartDate = new java.sql.Date(tp.getStartDate().getTime());
			ldp.intervalEndDate = new java.sql.Date(tp.getEndDate().getTime());
		}

		List<DataPointLineItem> dplis = new ArrayList<DataPointLineItem>();
		ldp.lineItems = dplis;

		// for each LI, embellish it with more pertinent stuff ...
		for (String liKey : dpv.getLiKeys()) {
			DataPointLineItem dpli = new DataPointLineItem();
			dplis.add(dpli);

			if (KeyPrefix.Scenario.is(liKey)) {
				List<Scenario> scens = ScenarioService.scenarioService.listScenarios(projectKey);
				for (Scenario scen : scens) {
					if (liKey.equals(scen.getLiKey())) {
						Hierarchy scenHier = HierarchyService.hierarchyService
								.getHierarchy(HierarchyService.hierarchyService.getScenarioHierarchyKey());
						dpli.dimName = scenHier.getDimensionName();
						dpli.hierarchyName = scenHier.getName();
						dpli.liKey = liKey;
						dpli.name = scen.getName();
						break;
					}
				}
			} else if (KeyPrefix.VariableShock.is(liKey)) {
				List<VariableShock> shocks = modelGroupExecService.listProjectVariableShocks(projectKey);
				for (VariableShock shock : shocks) {
					if (liKey.equals(shock.getLiKey())) {
						Hierarchy shockHier = HierarchyService.hierarchyService
								.getHierarchy(HierarchyService.hierarchyService.getShockHierarchyKey());
						dpli.dimName = shockHier.getDimensionName();
						dpli.hierarchyName = shockHier.getName();
						dpli.liKey = liKey;
						dpli.name = shock.getShockName();
						break;
					}
				}
			} else {
				dpli.liKey = liKey;

				// 1 - let's find in the project hierarchies first
				Hierarchy hier = HierarchyService.hierarchyService.getHierarchyWithLiKey(projectKey, liKey);
				// Falls back to the hierarchies under project key 0 when the project has no
				// hierarchy holding this line-item key.
				if (hier == null)
					hier = HierarchyService.hierarchyService.getHierarchyWithLiKey(0, liKey);

				dpli.dimName = hier.getDimensionName();
				dpli.hierarchyName = hier.getName();
				List<HierarchyLineItem> lis = HierarchyService.hierarchyService.listHierarchyLineItems(hier.getHierarchyKey());
				for (HierarchyLineItem li : lis) {
					if (liKey.equals(li.getLiKey())) {
						dpli.name = li.getName();
						break;
					}
				}
			}
		}
		return ldp;
	}

	/**
	 * Delete related artifacts from the server.
	 * 
	 * @param run
	 *            the run to work over
	 */
	private void deleteRunOutputSubDirs(ModelGroupRun run) {
		String lastOutputDir = run.getOutputDir();
		if (lastOutputDir != null && lastOutputDir.length() > 0) {
			// This removes the per-run parent directory, which holds every numbered child from
			// earlier attempts, not only the last output directory.
			String mainRunDir = Utils.getParentPath(lastOutputDir);
			String p2main = Utils.getParentPath(mainRunDir);
			String p3main = Utils.getParentPath(p2main);
			// The delete happens only when the path three levels up is longer than 5 characters,
			// so a short or near-root output path never triggers deleting its parent.
			if (p3main.length() > 5)
				ServerFileService.serverFileService.deleteDirectory(mainRunDir);
		}
	}

	/** {@inheritDoc} */
	@Override
	public ModelGroupCodePreview previewModelGroup(ModelGroup mg) throws Exception {
		List<Model> models = new ArrayList<Model>();
		for (int modelKey : mg.getModelKeys()) {
			models.add(ModelMgmtService.modelMgmtService.getModel(modelKey));
		}
		CodeGenForExecMg generator = new CodeGenForExecMg(null, mg, jdbcTemplate, dataSource);
		String code = generator.genModelMacros(models) + "\n\n/* ... */\n\n" + Utils.blockComment(" User Defined Logic  ")
				+ mg.getUdlGlueCode();
		code = PasswordCleaner.clean(code);
		return new ModelGroupCodePreview(code);
	}

	/**
	 * Download a SAS log or output dataset.
	 * 
	 * @param runKey
	 *            the run key
	 * @param fn
	 *            the output file to download
	 * @param response
	 *            HTTP response
	 */
	@Override
	public void downloadRunFile(int runKey, String fn, HttpServletResponse response) throws Exception {
		OutputFile of = null;

		ModelGroupRun run = getRequiredRun(runKey, ObjectType.ModelGroupRun);
		List<OutputFile> outfiles = run.getOutputFiles();
		for (OutputFile of2 : outfiles) {
			// The name must match a recorded output file exactly, so only files listed for the run
			// can be downloaded.
			if (of2.getFilename().equals(fn)) {
				of = of2;
				break;
			}
		}
		if (of == null)
			throw new StressObjectNotFoundException("services.modelgrouprun.output.file.not.found.fmt.txt", runKey, fn);

		// download the file
		response.setContentType(of.getFileType().getMediaTypeString());
		FilerefServiceInterface resultsFile = getRunFile(of);
		streamFile(resultsFile, fn, of.getFileType().getMediaTypeString(), response.getOutputStream());
	}

	/**
	 * Get the full file path to the file.
	 * 
	 * @param of
	 *            the output file of interest
	 * @return the full file path to this output file
	 * @throws Exception
	 *             when such file doesn't exist
	 */
	private FilerefServiceInterface getRunFile(OutputFile of) throws Exception {
		String fullPath = of.getFullFilePath();
		FileServiceInterface fileService = getFileService();
		// The recorded row can outlive the file, so existence is checked again before the fileref
		// is assigned.
		if (!fileService.doesFileExist(fullPath)) {
			throw new StressObjectNotFoundException("services.modelgroup.output.file.not.found.fmt.txt", of.getFilename());
		}
		// assign the fileref to the file
		AssignFileref assignment = new AssignFileref();
		assignment.setExternalFile(fullPath);
		return fileService.assignFileref(assignment);
	}

	/**
	 * Helper to get a very particular SAS service.
	 */
	private FileServiceInterface getFileService() throws Exception {
		return WorkspaceService.workspaceService.getSessionCachedWorkspace().getFileService();
	}

	/**
	 * Use SAS to download results file to client.
	 * 
	 * @param fileToRead
	 *            the server side file to pass to the client
	 * @param transferFileName
	 *            name of thing written out
	 * @param mediaType
	 *            type of thing written out
	 * @param outStream
	 *            where the file contents are written
	 */
	private void streamFile(FilerefServiceInterface fileToRead, String transferFileName, String mediaType, OutputStream outStream)
			throws Exception {
		InputStream inStream2 = null;
		BinaryStreamServiceInterface inStream = null;

		try {
			com.ralnoro.svcs.streaming.client.types.StreamOpenModeType mode = com.ralnoro.svcs.streaming.client.types.StreamOpenModeType.READ;

			inStream = fileToRead.openBinaryStream(mode);
			inStream2 = new InputStream(inStream);

			StreamUtils.copy(inStream2, outStream);
		} finally {
			// Only the wrapper stream is closed, and errors while closing are ignored; the
			// response stream is left to the container.
			try {
				if (inStream2 != null)
					inStream2.close();
			} catch (Exception e) {
			}
		}
	}
}
