/*
 * Runs SAS model groups for a project and keeps a record of each run in the model_group_run
 * tables. runUserModelGroups checks every run input and builds one SingleRunContext per input.
 * createRuns then inserts all run rows in a new transaction. launch makes a numbered output
 * directory, generates the SAS code and starts a ModelGroupRunnable, and the runnable marks the
 * row Running and calls runGroup. runGroup executes the code, writes the code, log and output file
 * list to that directory, and stores the final status. The context carries runKey, outputDir,
 * codeHolder and authInfo between these steps, so runKey must be set before the directory is made.
 * loadRunResultsIntoProjectData later runs load-results code, under a per-run lock, and passes the
 * loadable dataset to the data load service.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.commons.rest.links.ApplicationBaseUrl;
import com.ralnoro.risk.common.MidtierLocker;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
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
import com.ralnoro.stress.jdbc.FileLoader;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.AccessPermission;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.AccessControls;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.reps.ModelGroupCodePreview;
import com.ralnoro.stress.rest.reps.ModelGroupLoadResultsResponse;
import com.ralnoro.stress.rest.reps.ModelGroupRun;
import com.ralnoro.stress.rest.reps.ModelGroupRunInput;
import com.ralnoro.stress.rest.reps.ModelGroupRunRequest;
import com.ralnoro.stress.rest.reps.Workgroup;
import com.ralnoro.stress.rest.services.event.DataLoadEventDetail;
import com.ralnoro.stress.rest.services.event.EventCode;
import com.ralnoro.stress.rest.services.model_group.CodeGenForExecMg;
import com.ralnoro.stress.rest.services.model_group.CodeGenForLoadResults;
import com.ralnoro.stress.rest.services.model_group.CodeHolder;
import com.ralnoro.stress.rest.services.model_group.SingleRunContext;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.BeanGetter;
import com.ralnoro.stress.util.BetterPasswordCleaner;
import com.ralnoro.stress.util.PlatformAuthentication;
import com.ralnoro.stress.util.SASCodeExecutorCapture;
import com.ralnoro.stress.util.TimePeriodFinder;
import com.ralnoro.stress.util.Utils;
import com.ralnoro.svcs.streaming.client.BinaryStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.InputStream;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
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
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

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
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.FileCopyUtils;

public class ModelGroupExecService extends BaseService
		implements IModelGroupExecService
{
	private static final Log log = LogFactory.getLog(ModelGroupExecService.class);

	/**
	 * Built in the constructor on the same data source as namedParameterJdbcTemplate, so both
	 * issue statements against one database.
	 */
	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	private AtomikosNonXADataSourceBean dataSource;
	private JdbcUtil jdbcUtil;
	private IConfigService configService;
	/**
	 * Matches "ERROR" at the start of any line, with an optional colon, because of MULTILINE. For
	 * example, "ERROR: File not found" matches, but "NOTE: no ERROR here" does not. runGroup and
	 * the results loader use a match to treat the SAS log as failed.
	 */
	public static final Pattern errorPattern = Pattern.compile("^ERROR:?", Pattern.MULTILINE);
	private IEventService eventService;
	private IModelGroupMgmtService modelGroupMgmtService;
	private IModelMgmtService modelMgmtService;
	private IScenarioService scenService;
	private IHierarchyService hierService;
	private MidtierLocker locker;
	private SessionCachedMvaConnectionFactory cachedWorkspaceFactory;
	IAccessControlService accessControlService;

	private IServerFileService serverFileService;

	/**
	 * Name of the SAS log that runGroup writes into the run's output directory.
	 */
	public static final String SASLOG_FILENAME_MG_EXEC = "model_group_execution_sas.log";
	/**
	 * Name of the out_lib dataset that the results loader inspects. If it has rows, the load is
	 * reported as partial; if it is empty, it is dropped.
	 */
	private static final String NONLOADABLE_DATA = "nonloadable_data";


	/**
	 * dataSource is kept as well as wrapped, because CodeGenForExecMg receives the raw data source
	 * when code is generated.
	 */
	@Autowired
	public ModelGroupExecService(AtomikosNonXADataSourceBean dataSource,
			IModelGroupMgmtService modelGroupMgmtService, JdbcUtil jdbcUtil, IConfigService configService, IEventService eventService,
			IScenarioService scenarioService, IModelMgmtService modelMgmtService, IHierarchyService hierService,
			MidtierLocker locker, SessionCachedMvaConnectionFactory cachedWorkspaceFactory,
			IAccessControlService accessControlService, IServerFileService serverFileService
			)
	{
		this.dataSource = dataSource;
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		this.jdbcUtil = jdbcUtil;
		this.configService = configService;
		this.eventService = eventService;
		this.modelGroupMgmtService = modelGroupMgmtService;
		this.scenService = scenarioService;
		this.modelMgmtService = modelMgmtService;
		this.hierService = hierService;
		this.locker = locker;
		this.cachedWorkspaceFactory = cachedWorkspaceFactory;
		this.accessControlService = accessControlService;
		this.serverFileService = serverFileService;
	}

	/**
	 * Lists the runs of a project that the current user may see, with each run's overridden
	 * assumptions and output files attached. Two more queries run per listed run.
	 */
	@Override
	public List<ModelGroupRun> listRuns(
			int projectKey
			) throws Exception
	{
		// User access control filter
		String wgFilter = accessControlService.getVisibilityWhereClause("model_group_run_sk", ObjectType.ModelGroupRun);
		// The left join on READ membership rows fills workgroup_nm, and a run with no such row
		// still appears with a null name. The access-control clause is appended to the WHERE
		// clause, and rows are ordered by updated time and then start time.
		List<ModelGroupRun> runs = jdbcTemplate.query(
				"select runs.*, wg.workgroup_nm "
				+" from model_group_run runs"
				+" left join workgroup_membership wg"
				+" on runs.model_group_run_sk=wg.object_sk"
				+" and wg.object_type='" + ObjectType.ModelGroupRun.getCode() + "' AND wg.permission_cd = '" + AccessPermission.READ.getCode() + "'"
				+" where runs.project_definition_sk=? and "
				+"       runs.object_type='"+ObjectType.ModelGroupRun.getCode()+"' and "
				+ wgFilter
				+" order by updated_dttm, started_dttm"
				,
				new RunMapper(),
				new Object[]{projectKey}
				);
		for(ModelGroupRun run: runs){ addSubtableParts(run); }
		return runs;
	}

	/**
	 * Returns null when no row passes the user's workgroup membership clause. A run that does not
	 * exist and a run the user cannot see are therefore treated the same.
	 */
	private ModelGroupRun getOptionalRun(int runKey, ObjectType objectType)
	{
		// User access control filter
		String wgFilter = accessControlService.getUserWorkgroupMembershipSubClause();
		List<ModelGroupRun> runs = jdbcTemplate.query(
				"select runs.*, wrkgrp.workgroup_nm "+
				" from model_group_run runs"+
				" left join workgroup_membership wrkgrp"+
				" on runs.model_group_run_sk=wrkgrp.object_sk"+
				" and wrkgrp.object_type='" + ObjectType.ModelGroupRun.getCode() + "' AND wrkgrp.permission_cd = '" + AccessPermission.READ.getCode() + "'"+
				" where model_group_run_sk=? and "+
				wgFilter,
				new RunMapper(),
				runKey
				);
		if (runs.size() == 0)
		{
			return null;
		}

		// Only the first joined row is used, and its child rows are then loaded into it.
		ModelGroupRun run = runs.get(0);
		addSubtableParts(run);
		return run;
	}

	/**
	 * Turns the null from getOptionalRun into a not-found exception whose message gets the run key
	 * and the current user name.
	 */
	@Override
	public ModelGroupRun getRequiredRun(int runKey, ObjectType objectType)
	{
		ModelGroupRun run = getOptionalRun(runKey, objectType);
		if (run == null)
		{
			throw new StressObjectNotFoundException("services.modelgroup.run.not.found.fmt.txt",
					new Object[]{runKey,getUserName()}
			);
		}
		return run;
	}

	/**
	 * Fills the two child lists of a run. Assumptions are sorted by order_no, which createRun
	 * writes as the list index. Output files get full paths built from the run's stored output
	 * directory.
	 */
	private void addSubtableParts(ModelGroupRun run)
	{
		int runKey = run.getRunKey();
		run.setOverriddenAssumptions(jdbcTemplate.query(
				"select assumption_nm, value_txt, value_desc "+
						" from model_group_business_assumptn where model_group_run_sk=? order by order_no",
						new ModelGroupMgmtService.BusAssumpsMapper(),
						runKey
				)
		);

		run.setOutputFiles(jdbcTemplate.query(
				"select * from model_group_run_output_file where model_group_run_sk=?",
				new OutputFileMapper(run.getOutputDir()),
				runKey
				)
		);
	}

	/**
	 * Maps model_group_run_output_file rows to OutputFile objects. Each full path is the
	 * normalized output directory followed by the stored file name.
	 */
	public static class OutputFileMapper implements RowMapper<ModelGroupRun.OutputFile>
	{
		private String outdir;

		/**
		 * Adds a trailing separator when it is missing. For example, "/runs/42/3" becomes
		 * "/runs/42/3/", and "C:\runs\42" gets a trailing backslash. A forward slash is tested
		 * first, so a path that contains both kinds ends up with "/". A null value, or a path with
		 * no separator, is left as it is.
		 */
		public OutputFileMapper(String outdir)
		{
			if (outdir != null && outdir.contains("/") && !outdir.endsWith("/"))
			{
				outdir += "/";
			}
			else if (outdir != null && outdir.contains("\\") && !outdir.endsWith("\\"))
			{
				outdir += "\\";
			}

			this.outdir = outdir;
		}

		@Override
		public ModelGroupRun.OutputFile mapRow(ResultSet rs, int rowNum)
				throws SQLException
		{
			ModelGroupRun.OutputFile out = new ModelGroupRun.OutputFile();
			String fn = rs.getString("file_nm");
			out.setFilename(fn);
			// file_type_cd holds an enum constant name, as noteOutputDirFiles writes it. Any other
			// text makes valueOf throw.
			out.setFileType(ModelGroupRun.OutputFileType.valueOf(rs.getString("file_type_cd")));
			out.setFullFilePath(outdir+fn);
			out.setSize(rs.getInt("file_size_val"));
			out.setUpdatedTimestamp(rs.getTimestamp("updated_dttm"));
			return out;
		}
	}

	/**
	 * Maps model_group_run rows, plus the joined workgroup_nm column, to ModelGroupRun objects.
	 */
	private static class RunMapper implements RowMapper<ModelGroupRun>
	{
		@Override
		public ModelGroupRun mapRow(ResultSet rs, int rowNum)
				throws SQLException
		{
			ModelGroupRun out = new ModelGroupRun();

			out.setRunKey(rs.getInt("model_group_run_sk"));
			out.setProjectKey(rs.getInt("project_definition_sk"));
			out.setCreated(rs.getTimestamp("created_dttm"));
			out.setUpdated(rs.getTimestamp("updated_dttm"));
			// Status is stored by enum name, so valueOf reverses what the writers store with
			// Status.name().
			out.setStatus(ModelGroupRun.Status.valueOf(rs.getString("run_status_cd")));
			out.setStarted(rs.getTimestamp("started_dttm"));
			out.setEnded(rs.getTimestamp("ended_dttm"));
			out.setRunByUserId(rs.getString("run_by_user_id"));
			out.setRunByUserName(rs.getString("run_by_user_nm"));
			out.setResultsHaveBeenLoaded(rs.getBoolean("results_loaded_flg"));

			// run_error_txt is split on newlines into one entry per line. A null or blank value
			// gives an empty list rather than a list holding one empty string.
			String errors = rs.getString("run_error_txt");
			String[] errs = (errors==null || errors.trim().length() == 0)
					? new String[0]
							: errors.split("\n");
					out.setErrors(Arrays.asList(errs));

					out.setModelGroupKey(rs.getInt("model_group_definition_sk"));
					out.setName(rs.getString("run_nm"));
					out.setDescription(rs.getString("run_desc"));

					String runTypeCd = rs.getString("run_type_cd");
					// A null run type column stays null instead of being passed to valueOf.
					out.setRunType((runTypeCd==null) ? null : ModelGroupRunInput.RunType.valueOf(runTypeCd));

					// getInt turns SQL NULL into 0 for these integer columns. Only the scenario
					// key is checked for NULL.
					out.setEntityHierarchyKey(rs.getInt("entity_hierarchy_definition_sk"));
					out.setEntityLIKey(rs.getString("entity_li_key"));
					out.setScenarioKey(rs.getInt("scenario_definition_sk"));
					// wasNull refers to the last column read, scenario_definition_sk, so a run
					// without a scenario gets a null key rather than 0.
					if (rs.wasNull()){ out.setScenarioKey(null); }
					out.setAsOfDate(rs.getDate("as_of_dt"));
					out.setOutputDir(rs.getString("output_dir_val"));
					out.setDebug(rs.getInt("debug_run_mask_no"));
					out.setWorkgroupName(rs.getString("workgroup_nm"));
					return out;
		}

	}

	/**
	 * Looks the run up through the access-filtered query, so a run the user cannot see is left
	 * alone without an error. Output directories are removed while the run's outputDir is still
	 * known, then the row is deleted, and then the workgroup membership is updated with the
	 * two-argument form.
	 */
	@Override
	public void deleteRun(int runKey, ObjectType objectType)
	{
		ModelGroupRun run = getOptionalRun(runKey, objectType);
		if (run != null)
		{
			deleteRunOutputSubDirs(run);
			jdbcTemplate.update(
					"delete from model_group_run where model_group_run_sk = ?",
					runKey
					);
			// Update workgroup_membership table
			accessControlService.setWorkgroupNames(objectType,runKey);

		}
	}

	/**
	 * NOT_SUPPORTED runs this method outside any surrounding transaction, so each deletion stands
	 * on its own instead of waiting on one commit. Null or empty input does nothing.
	 */
	@Override
	@Transactional(propagation=Propagation.NOT_SUPPORTED)
	public void deleteRunsForProjects(List<Integer> projectKeys)
	{
		// deleteRun() is called for both model group runs and script runs.
		if (projectKeys==null || projectKeys.size()==0){ return; }

		// Collects every run key of the given projects. The key list is placed into an IN clause
		// by Utils.toLists.
		String sql =
			"select model_group_run_sk "+
				"  from model_group_run "+
				"  where project_definition_sk in " + Utils.toLists(projectKeys, Utils.VM.Parens);
		List<Integer> runKeys = jdbcTemplate.queryForList(sql, Integer.class);

		// deleteRun() also cleans up the workgroup membership.
		for (int runKey : runKeys)
		{
			deleteRun(runKey, ObjectType.ModelGroupRun);
			deleteRun(runKey, ObjectType.ScriptRun);
		}
	}

	/**
	 * Treats an EmptyResultDataAccessException from the config service the same as a null result:
	 * both end in the not-found exception, with the key and user name.
	 */
	@Override
	public Project getRequiredProject(int projectKey)
	{
		Project p = null;
		try { p = configService.getProject(projectKey); }
		catch (EmptyResultDataAccessException e){}
		if (p == null)
		{
			throw new StressObjectNotFoundException("services.modelgroup.project.not.found.fmt.txt",
					new Object[]{projectKey,getUserName()}
			);
		}
		return p;
	}

	/**
	 * Same pattern as getRequiredProject, but only the scenario key goes into the message.
	 */
	private Scenario getRequiredScenario(int scenKey)
	{
		Scenario s = null;
		try { s = scenService.getScenario(scenKey); }
		catch (EmptyResultDataAccessException e){}
		if (s == null)
		{
			throw new StressObjectNotFoundException("services.modelgroup.scenario.with.key.not.found.fmt.txt",
					new Object[]{scenKey}
			);
		}
		return s;
	}

	/**
	 * Checks and starts one run per input in the request. The project must not be locked, and a
	 * named workgroup must be one of the user's. Model groups, entities and scenarios are all
	 * resolved before any row is inserted, so a bad input aborts the whole request.
	 * DataAccessException does not roll back this transaction.
	 */
	@Override
	@Transactional(noRollbackFor=DataAccessException.class)
	public void runUserModelGroups(int projectKey, ModelGroupRunRequest request, String workGroupName)
			throws Exception
			{
		{
			// Any non-empty text from getLockedProjects counts as locked, and running is refused.
			String lockedProjects = configService.getLockedProjects(String.valueOf(projectKey));
			if (!lockedProjects.isEmpty()) {
				throw new StressException("services.modelgroup.cannot.run.on.locked.project.txt");
			}
		}
		// Workgroup names are compared in upper case, so "Risk" matches a membership of "RISK". A
		// null workgroup skips the check and later selects the public runs directory.
		if (workGroupName !=null && !accessControlService.getUserWorkgroupsUpperCase().contains(workGroupName.toUpperCase()))
		{
			throw new StressException("services.modelgroup.cannot.run.user.not.in.given.workgroup.fmt.txt",
					new Object[]{workGroupName}
			);
		}

		List<ModelGroupRunInput> runInputs = request.getRunInputs();
		// A request with no inputs returns quietly, before the project or hierarchy is looked up.
		if (runInputs==null || runInputs.size()==0){ return; }

		Project proj = getRequiredProject(projectKey); // for asOfDate
		// The entity hierarchy is chosen from the first input's raw entity key, and every input is
		// then bound to it.
		Hierarchy entityHier = hierService.getHierarchyWithLiKey(projectKey, runInputs.get(0).getEntityLIKey());

		// find the model groups, scenarios, and entities
		Map<String, HierarchyLineItem> entityKeyToEntity = new HashMap<String, HierarchyLineItem>();
		Map<Integer, Scenario> scenKeyToScen = new HashMap<Integer, Scenario>();
		Map<Integer,ModelGroup> mgKeyToMg = new HashMap<Integer, ModelGroup>();
		{
			// Each model group must exist, or getRequiredModelGroup throws. An input that repeats
			// a key loads the group again and replaces the same map entry.
			for (ModelGroupRunInput runInput: runInputs)
			{
				int mgKey = runInput.getModelGroupKey();
				ModelGroup mg = modelGroupMgmtService.getRequiredModelGroup(mgKey, ObjectType.ModelGroup);
				mgKeyToMg.put(mgKey, mg);
				// all run inputs use the entity hierarchy of the first run input
				runInput.setEntityHierarchyKey(entityHier.getKey());
			}
			// Entity keys are trimmed and written back to their inputs, so the later map lookup
			// uses the same form. Null or blank keys are rejected with the input's name. The set
			// removes repeated keys before the query.
			Set<String> entityKeys = new HashSet<String>();
			for (ModelGroupRunInput runInput: runInputs)
			{
				String entityKey = runInput.getEntityLIKey();
				if (entityKey != null)
				{
					entityKey = entityKey.trim();
					runInput.setEntityLIKey(entityKey);
					if (entityKey.length() > 0)
					{
						entityKeys.add(entityKey); 
					}
					else
					{
						throw new StressException("services.modelgroup.entity.key.not.specified.txt",
								new Object[]{runInput.getName()}
						);
					}
				}
				else
				{
					throw new StressException("services.modelgroup.entity.key.not.specified.txt",
							new Object[]{runInput.getName()}
					);
				}
			}

			// A single hierarchy query fetches the line items for all distinct keys in the shared
			// hierarchy.
			List<HierarchyLineItem> entities =
					hierService.listHierarchyLineItems(
							runInputs.get(0).getEntityHierarchyKey(),
							entityKeys.toArray(new String[entityKeys.size()])
							);

			// Every requested key must match a returned item exactly. The first key without a
			// match ends the request.
			for (String entityKey: entityKeys)
			{
				HierarchyLineItem entity = findEntityForLikey(entities, entityKey);
				if (entity == null)
				{
					throw new StressException("services.modelgroup.entity.with.key.not.found.fmt.txt",
							new Object[]{entityKey}
					);
				}
				entityKeyToEntity.put(entityKey, entity);
			}

			// Scenarios are optional per input, so only non-null keys are collected.
			Set<Integer> scenKeys = new HashSet<Integer>();
			for (ModelGroupRunInput runInput: runInputs)
			{
				Integer scenKey = runInput.getScenarioKey();
				if (scenKey != null){ scenKeys.add(scenKey); }
			}

			List<Scenario> scens = new ArrayList<Scenario>();
			if (scenKeys.size() > 0) { scens = scenService.getScenarios(new ArrayList<Integer>(scenKeys)); }
			// If fewer scenarios come back than were asked for, the keys that were found are
			// removed and one leftover key is reported. For example, asking for {3, 7} and getting
			// back only 3 reports 7. If the sizes differ but nothing is left over, no error is
			// raised.
			if (scens.size() != scenKeys.size())
			{
				for (Scenario scen: scens) { scenKeys.remove(scen.getScenarioKey()); }
				if (scenKeys.size() > 0)
				{
					throw new StressException("services.modelgroup.scenario.with.key.not.found.fmt.txt",
							new Object[]{scenKeys.iterator().next()}
					);
				}
				else
				{
					scenKeys = null;
				}
			}
			for (Scenario scen: scens) { scenKeyToScen.put(scen.getScenarioKey(), scen); }
		}

		// Builds every context before anything is created. A mismatch in period type for any
		// input, compared without regard to case, therefore throws before createRunsAndLaunch
		// inserts a single row.
		List<SingleRunContext> runContexts = new ArrayList<SingleRunContext>();
		for (ModelGroupRunInput runInput: runInputs)
		{
			ModelGroup mg = mgKeyToMg.get(runInput.getModelGroupKey());
			// Looked up by the input's key, trimmed above as the map's keys are.
			HierarchyLineItem entity = entityKeyToEntity.get(runInput.getEntityLIKey());
			Integer scenKey = runInput.getScenarioKey();
			Scenario scen = null;
			if (scenKey != null) { scen = scenKeyToScen.get(scenKey); }

			SingleRunContext context = newRunContext(runInput, proj, mg, entity, scen, workGroupName);
			runContexts.add(context);

			if (scen != null && !mg.getPeriodType().equalsIgnoreCase(scen.getPeriodType()))
			{
				throw new StressException("services.modelgroup.interval.mismatch.with.scenario.fmt.txt",
						new Object[] {mg.getPeriodType(), scen.getPeriodType()}
				);
			}
		}

		createRunsAndLaunch(runContexts);
	}

	/**
	 * createRuns is called on the bean fetched by name rather than on this object, so the call
	 * goes through the container's bean and its REQUIRES_NEW setting. The rows are committed and
	 * each context has its runKey before launch builds directories named after that key.
	 */
	private void createRunsAndLaunch(List<SingleRunContext> runContexts)
			throws Exception
	{
		IModelGroupExecService exec = (IModelGroupExecService) getBean("modelGroupExecService");
		exec.createRuns(runContexts);
		launch(runContexts);
	}

	/**
	 * Linear search with an exact, case-sensitive match on the line-item key. Returns null when no
	 * item matches.
	 */
	private HierarchyLineItem findEntityForLikey(List<HierarchyLineItem> entities, String entityLikey)
	{
		for (HierarchyLineItem entity: entities) { if (entityLikey.equals(entity.getLiKey())) {return entity;}}
		return null;
	}


	/**
	 * Copies the input's fields into a new context and loads every model of the group by key. The
	 * effective assumptions are the group's default runtime assumptions overlaid with the input's
	 * overrides, and combineForRuntime throws on an unknown override name.
	 */
	private SingleRunContext newRunContext(ModelGroupRunInput runInput, Project proj, ModelGroup mg, HierarchyLineItem entity, Scenario scen, String workGroupName)
			throws Exception
	{
		SingleRunContext context = new SingleRunContext();

		context.project = proj;
		context.debug = runInput.getDebug();
		context.mg = mg;
		context.entity = entity;
		context.scenario = scen;
		context.workGroupName = workGroupName;
		context.name = runInput.getName();
		context.description = runInput.getDescription();
		context.runType = runInput.getRunType();
		context.entityHierKey = runInput.getEntityHierarchyKey();
		context.entityLIKey = runInput.getEntityLIKey();
		for (int modelKey: mg.getModelKeys())
		{
			context.modelKeyToModel.put(modelKey, modelMgmtService.getModel(modelKey));
		}
		context.overriddenAssumptions = runInput.getOverriddenAssumptions();
		context.effectiveBusinessAssumptions = combineForRuntime(runInput.getOverriddenAssumptions(), mg.getDefaultRuntimeBusinessAssumptions());

		return context;
	}

	/**
	 * Starts a finished run again under the same run key. Only runs in Completed or Error may be
	 * rerun. The input is rebuilt from the stored run, reuseRun resets the row in its own
	 * transaction, and launch then makes a fresh numbered subdirectory and starts a background
	 * thread. The returned object was read before the reset, so it still shows the previous status
	 * and times.
	 */
	@Override
	@Transactional
	public ModelGroupRun rerun(int runKey)
			throws Exception
			{
		ModelGroupRun run = getRequiredRun(runKey, ObjectType.ModelGroupRun);
		if (ModelGroupRun.Status.Completed != run.getStatus() && ModelGroupRun.Status.Error != run.getStatus())
		{
			throw new StressException("services.modelgroup.cannot.rerun.mgrun.that.is.not.finished.fmt.txt",
					new Object[]{run.getName()}
			);
		}

		int mgKey = run.getModelGroupKey();
		Project proj = getRequiredProject(run.getProjectKey()); // for asOfDate
		ModelGroup mg = modelGroupMgmtService.getRequiredModelGroup(mgKey, ObjectType.ModelGroup);

		// The entity is found again from the stored hierarchy key and line-item key. When nothing
		// matches, the rerun fails, and when there are several matches the first is used.
		List<HierarchyLineItem> entities =
				hierService.listHierarchyLineItems(run.getEntityHierarchyKey(), run.getEntityLIKey());

		if (entities.size() == 0)
		{
			throw new StressException("services.modelgroup.entity.with.key.not.found.fmt.txt",
					new Object[]{run.getEntityLIKey()}
			);
		}
		HierarchyLineItem entity = entities.get(0);

		Integer scenKey = run.getScenarioKey();
		Scenario scen = null;
		if (scenKey != null) { scen = getRequiredScenario(scenKey); }

		ModelGroupRunInput runInput = new ModelGroupRunInput();
		runInput.setName(run.getName());
		runInput.setDescription(run.getDescription());
		runInput.setRunType(run.getRunType());
		runInput.setEntityHierarchyKey(run.getEntityHierarchyKey());
		runInput.setEntityLIKey(run.getEntityLIKey());
		runInput.setDebug(run.getDebug());
		runInput.setOverriddenAssumptions(run.getOverriddenAssumptions());

		// The workgroup comes from the run's access controls rather than the request, so the rerun
		// writes under the same workgroup's directory tree.
		SingleRunContext context = newRunContext(runInput, proj, mg, entity, scen, getWorkGroupName(run));
		// Setting the existing key lets createOutputSubdir place the new subdirectory beside the
		// earlier ones under the same run directory.
		context.runKey = run.getRunKey();
		IModelGroupExecService exec = (IModelGroupExecService) getBean("modelGroupExecService");
		exec.reuseRun(context);
		launch(context, false);
		return run;
			}

	/**
	 * Returns the first workgroup marked as selected in the run's access controls, or null when
	 * none is selected, which selects the public directory.
	 */
	private String getWorkGroupName(ModelGroupRun run) {
		AccessControls ac = accessControlService.getAccessControls(ObjectType.ModelGroupRun, run.getRunKey());
		String wgName = null;
		Collection<Workgroup> wgs = ac.getWorkgroups();
		for(Workgroup wg: wgs)
		{
			if (wg.isSelected()){
				wgName = wg.getName();
				break;
			}
		}
		return wgName;
	}

	/**
	 * Puts a finished run back to ReadyToRun in a separate committed transaction. It clears
	 * started_dttm, records the current user, takes the as-of date from the project again, and
	 * empties output_dir_val until runGroup writes the new directory.
	 */
	@Override
	@Transactional(propagation=Propagation.REQUIRES_NEW)
	public void reuseRun(final SingleRunContext context)
	{
		jdbcTemplate.update(
				"update model_group_run "+
						" set run_status_cd=?, "+
						"started_dttm=?, "+
						"run_by_user_id=?, "+
						"run_by_user_nm=?, "+
						"as_of_dt=?, "+
						"output_dir_val=? "+
						"where model_group_run_sk=? ",

						new Object[]{
								ModelGroupRun.Status.ReadyToRun.name(),
								null,
								RiskSessionHolder.getSession().getUser().getName(),
								RiskSessionHolder.getSession().getUser().getDisplayName(),
								context.project.getAsOfDate(),
								"",
								context.runKey
						}
		);
	}

	/**
	 * Merges the assumptions into one map with lower-cased names. The stored defaults go in first,
	 * in their order, and each override replaces the value of a matching name in place. For
	 * example, defaults [Rate=0.05, Horizon=12] with the override [rate=0.07] give {rate=0.07,
	 * horizon=12}. An override whose name is not among the defaults is accepted, and appended,
	 * only when internalFlg is set; otherwise it throws.
	 */
	@Override
	public Map<String, String> combineForRuntime(
			List<ModelGroup.BusinessAssumption> overlayWith,
			List<ModelGroup.BusinessAssumption> persisted)
	{
		ModelGroupMgmtService.validate(overlayWith);
		Map<String,String> settings = new LinkedHashMap<String,String>();
		for (ModelGroup.BusinessAssumption ba: persisted)
		{
			settings.put(ba.getName().toLowerCase(), ba.getValue());
		}
		for (ModelGroup.BusinessAssumption ba: overlayWith)
		{
			String overriddenName = ba.getName().toLowerCase();
			String prev = settings.put(overriddenName, ba.getValue());
			// allow hidden name override only for internal system values
			if( prev == null && !ba.internalFlg )
			{
				throw new StressException("services.modelgroup.undefined.bus.assoc.name.to.override.fmt.txt",
						new Object[] {overriddenName}
				);
			}
		}
		return settings;
	}

	/**
	 * Inserts every run row in one new transaction, which commits before the caller goes on to
	 * launch.
	 */
	@Override
	@Transactional(propagation=Propagation.REQUIRES_NEW)
	public void createRuns(List<SingleRunContext> runContexts)
	{
		for (SingleRunContext context: runContexts)
		{
			createRun(context);
		}
	}

	/**
	 * Inserts one run row in ReadyToRun state, stores the generated key in context.runKey, saves
	 * the request's overridden assumptions, and records the workgroup membership. Callers read
	 * context.runKey after this returns.
	 */
	@Override
	public void createRun(final SingleRunContext context)
	{
		ModelGroupRun run = new ModelGroupRun();

		run.setModelGroupKey(context.mg.getId());
		run.setProjectKey(context.project.getKey());
		// Created and updated start with the same timestamp.
		run.setCreated(new Timestamp(System.currentTimeMillis()));
		run.setUpdated(run.getCreated());
		run.setStatus(ModelGroupRun.Status.ReadyToRun);
		run.setName(context.name);
		run.setDescription(context.description);
		run.setRunByUserId(RiskSessionHolder.getSession().getUser().getName());
		run.setRunByUserName(RiskSessionHolder.getSession().getUser().getDisplayName());
		run.setRunType(context.runType);
		run.setEntityHierarchyKey(context.entityHierKey);
		run.setEntityLIKey(context.entityLIKey);
		run.setScenarioKey(  (context.scenario != null) ? context.scenario.getScenarioKey() : null );
		run.setAsOfDate(new java.sql.Date(context.project.getAsOfDate().getTime()));
		// For a new run, launch sets the context's outputDir only after this insert. runGroup's
		// final update writes the real directory.
		run.setOutputDir(context.outputDir);
		run.setDebug(context.debug);

		KeyHolder keyHolder = new GeneratedKeyHolder();
		// The named parameters are read from the run bean's getters. The enum-valued properties
		// are registered as VARCHAR so that they are bound as text columns.
		SqlParameterSource parms = new BeanPropertySqlParameterSource(run);
		((BeanPropertySqlParameterSource)parms).registerSqlType("status", Types.VARCHAR);
		((BeanPropertySqlParameterSource)parms).registerSqlType("runType", Types.VARCHAR);
		((BeanPropertySqlParameterSource)parms).registerSqlType("objectType", Types.VARCHAR);
		namedParameterJdbcTemplate.update(
				"insert into model_group_run "
						+"(model_group_definition_sk, project_definition_sk, created_dttm, updated_dttm, "
						+"run_status_cd, run_nm, run_desc, run_by_user_id, run_by_user_nm, "
						+"run_type_cd, entity_hierarchy_definition_sk, entity_li_key, scenario_definition_sk, "
						+"as_of_dt, output_dir_val, debug_run_mask_no, object_type) "
						+" values("
						+     ":modelGroupKey, :projectKey, :created, :updated, "
						+     ":status, :name, :description, :runByUserId, :runByUserName, "
						+     ":runType, :entityHierarchyKey, :entityLIKey, :scenarioKey, "
						+     ":asOfDate, :outputDir, :debug, :objectType)",
						parms,
						keyHolder,
						new String[]{"model_group_run_sk"}
				);
		// The generated key is read by column name and cast to Number, because drivers may return
		// it as Long, Integer or BigDecimal.
		final int runKey = ((Number)keyHolder.getKeys().get("model_group_run_sk")).intValue();
		context.runKey = runKey;

		// Only the request's overrides are stored, not the merged effective set. order_no is the
		// list index starting at 0, which addSubtableParts later sorts on.
		final List<ModelGroup.BusinessAssumption> overriddenBAs = context.overriddenAssumptions;
		if (overriddenBAs != null && overriddenBAs.size() > 0)
		{
			String sql = "insert into model_group_business_assumptn "
					+"(model_group_definition_sk, model_group_run_sk, order_no, assumption_nm, value_txt) "
					+"values (?,?,?,?,?)";

			jdbcTemplate.batchUpdate(
					sql,
					new BatchPreparedStatementSetter()
			{
				@Override
				public void setValues(PreparedStatement ps, int index)
						throws SQLException
				{
					ModelGroup.BusinessAssumption ba = overriddenBAs.get(index);
					int i = 1;
					ps.setInt(i++, context.mg.getId());
					ps.setInt(i++, runKey);
					ps.setInt(i++, index);
					ps.setString(i++, ba.getName());
					ps.setString(i++, ba.getValue());
				}

				@Override
				public int getBatchSize()
				{
					return overriddenBAs.size();
				}
			}
					);
		}

		// Update into the workgroup_membership table
		setWorkGroupNames(context.workGroupName,runKey);
	}

	/**
	 * Without a workgroup name the two-argument form is used, the same one deleteRun calls. A
	 * given name is passed through to the access control service.
	 */
	private void setWorkGroupNames(String wgName, int runKey)
	{
		if (wgName == null)
		{
			accessControlService.setWorkgroupNames(ObjectType.ModelGroupRun,runKey);
		}
		else
		{
			accessControlService.setWorkgroupNames(ObjectType.ModelGroupRun,runKey, wgName);
		}
	}

	/**
	 * Starts the runs one after another, each asynchronously. If launch throws for one context,
	 * the later contexts are never launched and their rows stay ReadyToRun.
	 */
	private void launch(List<SingleRunContext> runContexts)
			throws Exception
	{
		for (SingleRunContext runContext: runContexts)
		{
			launch(runContext, false);
		}

	}

	/**
	 * Prepares one run and then executes it, either on the calling thread or on a new thread. The
	 * output directory is created and set on the context before code generation, and a CAS
	 * ticket-granting ticket is stored for runGroup to use and later delete.
	 */
	@Override
	public void launch(SingleRunContext runContext, boolean synchronously)
	{
		// Built first, on the request thread, because its constructor captures that thread's
		// RiskSession, Spring Security authentication and base URL for the worker thread.
		final ModelGroupRunnable runner = new ModelGroupRunnable(runContext);

		runContext.outputDir = createOutputSubdir(runContext);
		try
		{
			CodeGenForExecMg generator = new CodeGenForExecMg(
					runContext, runContext.mg, jdbcTemplate, dataSource, jdbcUtil, hierService, accessControlService
					);
			runContext.codeHolder = generator.genCode();

			runContext.authInfo.casTGT = PlatformAuthentication.getCasTicketGrantingTicket();
		}
		catch (StressException e)
		{
			// on stress exception, delete the just-created output directory (if it looks safe to do so)
			String[] mainRunDirAndChild = Utils.splitLastPathElement(runContext.outputDir);
			// The directory just created is split into its parent run directory and the numbered
			// child.
			String mainRunDir = mainRunDirAndChild[0];
			String childDir = mainRunDirAndChild[1];
			// The child is deleted only when the path two levels above the run directory, as
			// Utils.getParentPath computes it, is longer than five characters. Only a
			// StressException triggers this cleanup, and the exception is then rethrown.
			if (Utils.getParentPath(Utils.getParentPath(mainRunDir)).length() > 5)
			{
				serverFileService.deleteDirectory(mainRunDir + "/" + childDir);
			}			
			throw e;
		}
		
		log.debug("Run will use just-created output directory: " + runContext.outputDir);

		// A synchronous call runs the work on the caller's thread. Otherwise each run gets its own
		// new, unpooled thread.
		if (synchronously)
		{
			runner.run();
		}
		else
		{
			new Thread(runner).start();
		}
	}

	/**
	 * Carries one run into a worker thread. It restores the caller's session and authentication
	 * there, marks the row Running, and hands the work to runGroup.
	 */
	private class ModelGroupRunnable implements Runnable
	{
		private SingleRunContext runContext;
		private RiskSession session;
		private Authentication auth;
		private String baseUrl;

		public ModelGroupRunnable(SingleRunContext runContext)
		{
			super();
			this.runContext = runContext;
			this.session = RiskSessionHolder.getSession();
			this.auth = SecurityContextHolder.getContext().getAuthentication();
			this.baseUrl = ApplicationBaseUrl.getUrl();

		}

		@Override
		public void run()
		{
			// Registers the task as headless work on the captured session for as long as it runs.
			// The finally block always removes it, even when runGroup throws.
			session.addHeadlessWork(this);
			try
			{
				if (log.isDebugEnabled()){ log.debug("BEGIN run() for ModelGroupRunnable: "+Utils.toLogString(runContext)); }
				// ensure the new thread has an associated RiskSession for the task of running model group
				RiskSessionHolder.setSession(session);
				// set the same authentication object as the main session to ensure accurate capture of actual user
				SecurityContextHolder.getContext().setAuthentication(auth);

				// Marks the run Running and stamps its start time. It resets results_loaded_flg to
				// 0, so a rerun's earlier results no longer count as loaded, and records the user
				// and as-of date again.
				Timestamp started = new Timestamp(System.currentTimeMillis());
				jdbcTemplate.update(
						"update model_group_run "
								+" set run_status_cd=?, started_dttm=?, results_loaded_flg=?, "
								+"run_by_user_id=?, run_by_user_nm=?, as_of_dt=? "
								+"  where model_group_run_sk=? ",
								new Object[] {
										ModelGroupRun.Status.Running.name(),
										started, 0,
										session.getUser().getName(),
										session.getUser().getDisplayName(),
										new java.sql.Date(runContext.project.getAsOfDate().getTime()),
										runContext.runKey
											});
				// Goes through the container bean, as the other self-calls in this class do,
				// rather than calling runGroup on this object directly.
				IModelGroupExecService exec = (IModelGroupExecService) getBean("modelGroupExecService");
				exec.runGroup(runContext, baseUrl);
				if (log.isDebugEnabled()){ log.debug("END run() for ModelGroupRunnable: "+Utils.toLogString(runContext)); }
			}
			finally
			{
				// always de-register
				session.removeHeadlessWork(this);
			}
		}
	}

	/**
	 * Executes one run's generated code and records the outcome. The password-cleaned code and log
	 * are written to the output directory, an event is added, the output files are noted, and the
	 * row gets its final status, errors and directory. Any exception stores Error with a localized
	 * message and is rethrown wrapped in a StressException.
	 */
	@Override
	public void runGroup(SingleRunContext context, String baseUrl)
	{
		SASCodeExecutorCapture execToCleanup = null;

		try
		{
			ApplicationBaseUrl.setUrl(baseUrl);

			String saslog;
			ModelGroup mg = context.mg;
			SASCodeExecutorCapture exec = null;
			// An executor already set on the context is used and belongs to its caller, so only an
			// executor created here is cleaned up in finally.
			if (context.exec != null)
			{
				// testing, unit testing or integration testing ... will have set the executor to use ... which is reused
				exec = context.exec;
			}
			else
			{
				// real product logic, create and clean up an executor
				exec = new SASCodeExecutorCapture(RiskSessionHolder.getSession());
				execToCleanup = exec;
			}

			exec.startModel();
			// Passwords are stripped from the code before it is saved as code.sas in the run's
			// directory.
			copyTextToServerFile(
					BetterPasswordCleaner.clean(context.codeHolder.code),
					context.outputDir, "code.sas");
			saslog = doExecute(context, exec);
			// The log is cleaned before it is searched for errors, written to the server and
			// logged.
			saslog = BetterPasswordCleaner.clean(saslog);

			// Example: "modelGroup=MG1, scenario=Base, project=P1, entity=Bank[E1]". The scenario
			// and entity parts are left out when they are null.
			String eventDesc = "modelGroup="+mg.getName()
					+(context.scenario == null ? "" : ", scenario=" + context.scenario.getName())
					+", project="+context.project.getProjectName()
					+(context.entity == null ? "" : ", entity="+context.entity.getMemberName()+"["+context.entity.getLiKey()+"]");

			eventService.addEvent(EventCode.ModelGroupRun, eventDesc);

			ModelGroupRun.Status runStatus = ModelGroupRun.Status.Completed;
			// The run is marked Error only when a log line starts with ERROR. exec.getErrors() is
			// stored in run_error_txt whatever the status is.
			if (errorPattern.matcher(saslog).find())
			{
				log.info("Model Group execution failed.  SAS Log follows:\n " + saslog);
				runStatus = ModelGroupRun.Status.Error;
			}
			copyTextToServerFile(saslog, context.outputDir, SASLOG_FILENAME_MG_EXEC);

			// Replaces the run's recorded output file list with what the directory now holds,
			// including the log just written.
			noteOutputDirFiles(context.runKey, context.outputDir);

			log.debug("Making final update of run runkey="+context.runKey+", status="+runStatus.name()+", outdir="+context.outputDir);
			jdbcTemplate.update(
					"update model_group_run "
							+" set run_status_cd=?,  ended_dttm=?, updated_dttm=?, run_error_txt=?, output_dir_val=? "
							+"where model_group_run_sk=? ",
							new Object[]{
									runStatus.name(), new Timestamp(System.currentTimeMillis()),
									new Timestamp(System.currentTimeMillis()),
									exec.getErrors(),
									context.outputDir,
									context.runKey
									}
			);
		}
		catch(Exception e)
		{
			// Recording the failure is itself guarded, so that an error while writing the Error
			// status cannot hide the original exception that is logged and rethrown.
			try
			{
				// Uses the session that ModelGroupRunnable set on this thread to localize the
				// error message.
				Locale locale = RiskSessionHolder.getSession().getLocale();
				String err = I18NResolver.getText(
						"services.modelgroup.midtier.error.running.mg.fmt.txt", locale,
						new Object[]{context.mg.getName(), e.getMessage()});
				jdbcTemplate.update(
						"update model_group_run "
								+" set run_status_cd=?,  ended_dttm=?, updated_dttm=?, run_error_txt=?, output_dir_val=? "
								+"where model_group_run_sk=? ",
								new Object[]{
										ModelGroupRun.Status.Error.name(), new Timestamp(System.currentTimeMillis()),
										new Timestamp(System.currentTimeMillis()),
										err,
										context.outputDir,
										context.runKey
										}
				);
			}
			catch(Exception exc){}
			log.error("Error while executing model group", e);
			throw new StressException(e);
		}
		finally
		{
			if (execToCleanup != null){ execToCleanup.cleanup(); }
			// The ticket is deleted whether the run succeeded or failed, and then cleared so the
			// context no longer holds it.
			if (context.authInfo.casTGT != null)
			{
				PlatformAuthentication.deleteTicketGrantingTicket(context.authInfo.casTGT);
				context.authInfo.casTGT = null;
			}
		}
	}

	/**
	 * Writes the text as UTF-8 to a temporary file on the mid-tier, copies it to the given server
	 * directory under the given name, and deletes the temporary file.
	 */
	private void copyTextToServerFile(String text, String serverDir, String serverFilename)
			throws Exception
	{
		File midFile = File.createTempFile("textfile", "txt");
		Writer writer = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(midFile), "utf-8"
				));
		writer.write(text);
		writer.flush();
		writer.close();
		serverFileService.copyMidTierFileToServer(
				midFile.getAbsolutePath(), serverDir, serverFilename
				);
		midFile.delete();
	}

	/**
	 * Replaces the run's output file rows with one row per file in the directory. Each row holds
	 * the original name, a type taken from the lower-cased extension, the size cast to int, and
	 * the file's timestamp.
	 */
	private void noteOutputDirFiles(final int runKey, String outputDir)
			throws Exception
	{
		jdbcTemplate.update("delete from model_group_run_output_file where model_group_run_sk = ?", runKey);
		final List<ServerFile> files = serverFileService.listFiles(new ServerDir(outputDir, "unused_surrogate_path"));
		String sql = "insert into model_group_run_output_file (model_group_run_sk, file_nm, file_type_cd, file_size_val, updated_dttm) values (?,?,?,?,?)";

		jdbcTemplate.batchUpdate(
				sql,
				new BatchPreparedStatementSetter()
		{
			@Override
			public void setValues(PreparedStatement ps, int index)
					throws SQLException
			{
				ServerFile f = files.get(index);
				int i = 1;
				String lowName = f.getName();
				lowName = (lowName==null) ? "" : lowName.toLowerCase();
				ModelGroupRun.OutputFileType type = ModelGroupRun.OutputFileType.Unknown;
				// Examples: "RESULTS.sas7bdat" is SasDataset, "model_group_execution_sas.log" is
				// SasLog, "code.sas" is SasCode, and "notes.txt" is Unknown. A null name is
				// treated as "" and gives Unknown.
				if (lowName.endsWith(".sas7bdat"))
				{
					lowName = lowName.substring(0, lowName.length()-".sas7bdat".length());
					type = ModelGroupRun.OutputFileType.SasDataset;
				}
				else if (lowName.endsWith(".log"))
				{
					type = ModelGroupRun.OutputFileType.SasLog;
				}
				else if (lowName.endsWith(".sas"))
				{
					type = ModelGroupRun.OutputFileType.SasCode;
				}
				ps.setInt(i++, runKey);
				ps.setString(i++, f.getName());
				ps.setString(i++, type.name());
				ps.setInt(i++, (int)f.getSize());
				ps.setTimestamp(i++, f.getUpdated_dttm());
			}

			@Override
			public int getBatchSize()
			{
				return files.size();
			}
		});
	}

	/**
	 * Builds the text returned as the run's log. It is two blank lines, then each code-generation
	 * message on its own line, then the SAS log of the main code.
	 */
	private String doExecute(SingleRunContext context, SASCodeExecutorCapture sasCodeExecutorCapture)
			throws Exception
	{
		CodeHolder codeHolder = context.codeHolder;

		StringBuilder log = new StringBuilder();
		log.append("\n\n");
		for(String s: codeHolder.logMsgs)
		{
			log.append(s + "\n");
		}

		String tgt = context.authInfo.casTGT;
		if (tgt != null)
		{
			// When a ticket exists, the ticket macro code is run first. Its return value is
			// discarded, so nothing from this step appears in the assembled log.
			String hiddenMacroCode = CodeGenForExecMg.genTGTCode(context.authInfo.casTGT);
			sasCodeExecutorCapture.execute(hiddenMacroCode, false);
		}

		String saslog = sasCodeExecutorCapture.execute(codeHolder.code, true);
		log.append(saslog);

		return log.toString();
	}

	/**
	 * Creates the run's numbered output directory. The method is synchronized on this instance and
	 * also holds a mid-tier lock named after the run key, so two launches of the same run cannot
	 * pick the same number. Without a workgroup the public runs directory is the parent; otherwise
	 * it is <workgroups dir>/<name>/model_group_runs.
	 */
	private synchronized String createOutputSubdir(SingleRunContext context)
	{
		final int runKey = context.runKey;
		String workGroupName = context.workGroupName;

		String lockName = "stress.model.group.output.subdir.creation" + runKey;
		locker.lock(lockName);
		try
		{
			String mainRunsDir = null;
			if (workGroupName == null)
			{
				mainRunsDir = AppSettings.getPublicModelGroupRunsDir();
			}
			else
			{
				mainRunsDir = AppSettings.getWorkGroupsDir()+"/"+workGroupName+"/"+"model_group_runs";
			}
			return createRunDir(mainRunsDir, runKey);
		}
		finally
		{
			locker.unlock(lockName);
		}
	}

	/**
	 * The parent runs directory must already exist. Under it, a directory named after the run key
	 * is created, and the first free number from 1 upward is made inside it. For example, if 42/1
	 * and 42/2 exist, the run gets 42/3. The path returned by the server file service is the
	 * result.
	 */
	private String createRunDir(String mainRunsDir, final int runKey)
	{
		if (!serverFileService.exists(mainRunsDir))
		{
			throw new StressException("services.modelgroup.cannot.create.model.group.run.directory.missing.parent.fmt.txt",
					new Object[] { mainRunsDir }
			);
		}
		serverFileService.createDirectory(mainRunsDir, ""+runKey);
		int subdir = 1;
		while (serverFileService.exists(mainRunsDir+"/"+runKey, ""+subdir)){ subdir++; }
		return serverFileService.createDirectory(mainRunsDir+"/"+runKey, ""+subdir);
	}


	/**
	 * Name of the SAS log written next to the run's output when results are loaded.
	 */
	private static final String SASLOG_FILENAME_LOAD_RESULTS = "load_results_sas.log";
	/**
	 * Holds a mid-tier lock named after the run key for the whole load, so two loads of the same
	 * run never overlap. The lock is released in finally.
	 */
	@Override
	@Transactional
	public ModelGroupLoadResultsResponse loadRunResultsIntoProjectData(final int runKey, Timestamp resultsFileTimestamp)
			throws Exception
	{
		final String lockName = "stress.load.model.group.results" + runKey;
		try 
		{
			locker.lock(lockName);
			return _loadRunResultsIntoProjectData(runKey,resultsFileTimestamp);
		} 
		finally 
		{
			locker.unlock(lockName);
		}

	}


	/**
	 * Loads the results of a finished run into project data. The project must not be locked, the
	 * model group must define output variables, and out_lib must contain a results table. The
	 * generated load code is written and run, and its log is checked. Nonloadable rows mark the
	 * load as partial, and work.loadable_data is passed to the data load service. The run is then
	 * flagged as loaded.
	 */
	@SuppressWarnings("resource")
	private ModelGroupLoadResultsResponse _loadRunResultsIntoProjectData(final int runKey, Timestamp resultsFileTimestamp)
			throws Exception
	{
		ModelGroupLoadResultsResponse out = new ModelGroupLoadResultsResponse();

		ModelGroupRun run = getRequiredRun(runKey, ObjectType.ModelGroupRun);
		{
			String lockedProjects = configService.getLockedProjects(String.valueOf(run.getProjectKey()));
			if (!lockedProjects.isEmpty()) {
				throw new StressException("services.modelgroup.cannot.load.on.locked.project.txt");
			}
		}
		String outputDir = run.getOutputDir();
		ModelGroup mg = modelGroupMgmtService.getRequiredModelGroup(run.getModelGroupKey(), ObjectType.ModelGroup);

		// The entity hierarchy must exist, but the scenario is looked up only when the run has
		// one.
		Hierarchy entityHier = getRequiredHierarchy(run.getEntityHierarchyKey());

		// scenario is not required
		Scenario scen = null;
		if (run.getScenarioKey() != null)
		{
			scen = getRequiredScenario(run.getScenarioKey());
		}

		if (mg.getOutputVars().isEmpty())
		{
			throw new StressException("services.modelgroup.no.output.variables.defined.fmt.txt",
					new Object[]{mg.getName()}
			);
		}

		SASCodeExecutorCapture exec = null;
		Connection conn = null;
		Statement stmt = null;
		try
		{
			// The executor's own connection is used for direct SQL against the SAS libraries, such
			// as the table listing, row counts and the drop.
			exec = new SASCodeExecutorCapture(RiskSessionHolder.getSession());
			conn = exec.getConnection();
			stmt = conn.createStatement();
			exec.startModel();

			CodeGenForLoadResults codeGen = new CodeGenForLoadResults(run, mg, entityHier, scen);

			// Assigns out_lib first, so that the presence of the results table can be checked
			// before any load code is generated or run.
			stmt.executeUpdate(codeGen.getOutLibAssignment());
			if (! JdbcHelper.getTablesInLib(stmt, "out_lib").contains("results") )
			{
				throw new StressLoadModelGroupResultsException(null,
						"services.modelgroup.results.file.is.missing.txt", new ArrayList<String>());
			}

			String code = codeGen.genCode();
			// The generated load code is saved with passwords stripped, beside the run's other
			// files.
			copyTextToServerFile(
					BetterPasswordCleaner.clean(code), outputDir, "load_results_code.sas");

			String saslog = exec.execute(code, true);
			copyTextToServerFile(saslog, outputDir, SASLOG_FILENAME_LOAD_RESULTS);

			// When the log matches but exec.getErrors() is empty, nothing is thrown, and
			// processing continues without setting the partial-load flag.
			if (errorPattern.matcher(saslog).find())
			{
				log.debug(
						"Error preparing the result data for loading ... see SAS errors in file "
								+ run.getOutputDir() + "/" + SASLOG_FILENAME_LOAD_RESULTS
								);
				String errors = exec.getErrors();
				if ((errors != null) && (errors.length() > 0))
				{
					throw new StressLoadModelGroupResultsException(null,
							"services.modelgroup.loadingresults.errors.in.sas.code.txt",
							Arrays.asList(errors.split("\n")));
				}
			}
			else
			{
				out.setPartialDataLoad(false);
				// Rows in nonloadable_data mark the load as partial. An empty table is dropped,
				// and a failed drop is only logged.
				if (JdbcHelper.getTablesInLib(stmt, "out_lib").contains(NONLOADABLE_DATA))
				{
					if (getRowCount(stmt, "out_lib."+NONLOADABLE_DATA) > 0)
						out.setPartialDataLoad(true);
					else{
						try{
							//Drop nonloadable_data table in out_lib
							stmt.execute("drop table out_lib."+NONLOADABLE_DATA + ";");
						}catch (Exception e){
							// tolerantly ignore this extra sas data set
							log.debug(e);
						}
					}
				}
			}


			// Records the output files again so that the load code and log just written appear in
			// the run's file list.
			noteOutputDirFiles(runKey, run.getOutputDir());

			String dsToLoad="work.loadable_data";
			// With no loadable rows, the count is 0 and no data is handed over, but the run is
			// still flagged as loaded below.
			if (getRowCount(stmt, dsToLoad) == 0)
			{
				out.dataValuesCountLoaded = 0;
			}
			else
			{
				String sql = "select * from "+dsToLoad;
				FileLoader.DataSetFileResultSet dsrs =
						new FileLoader.DataSetFileResultSet(exec.getJdbcTemplate(), sql, codeGen.getColNameOverrides());

				IDataLoadService dataLoadService = (IDataLoadService)BeanGetter.getBean("dataLoadService");

				List<DataPointValue> data = null;

				try
				{
					// Label for the load event, for example "risk/Q1 run : work.loadable_data".
					// "public" is used when the run has no workgroup or an empty one.
					String synthesizedFileName = (run.getWorkgroupName() != null && !run.getWorkgroupName().isEmpty()) ? run.getWorkgroupName() : "public"; 
					synthesizedFileName += "/" + run.getName() + " : " + dsToLoad;
					// Called with a base event key of -1, no conversion on read, and the
					// model-execution source, and tagged with the run's model group key.
					data = dataLoadService.handleProjectDataAsResultSet(
							run.getProjectKey(),
							synthesizedFileName,
							dsrs,
							-1L /*baseEventKey*/,
							DataLoadEventDetail.DataLoadFileLocationType.modelGroupRunLoad,
							false /* convert on Read */,
							DataPointValue.DataPointSource.modelExecution,
							run.getModelGroupKey() 
							);
				}
				catch (StressValidationException e)
				{
					log.debug("Errors validating the result data to load ... throwing exception");

					// Validation failures are wrapped with their messages localized for the
					// session's locale, so the caller can show each problem.
					throw new StressLoadModelGroupResultsException (e,
							"services.modelgroup.loadingresults.errors.in.data.validation.txt",
							e.getValidationErrors(RiskSessionHolder.getSession().getLocale()));
				}
				captureLocationOfOneLoadedDataPoint(out, data, run.getProjectKey());
			}

			// Stamps the update time and sets results_loaded_flg to 1. ModelGroupRunnable resets
			// the flag to 0 when the run executes again.
			jdbcTemplate.update(
					"update model_group_run set updated_dttm=?, results_loaded_flg=? where model_group_run_sk=?",
					new Object[]{ new Timestamp(System.currentTimeMillis()), 1, runKey });

		}
		finally
		{
			// Close errors on the connection are ignored, and the executor is always cleaned up
			// after the connection is closed.
			if (conn != null) { try { conn.close(); } catch (Exception e) {} }
			if (exec != null) { exec.cleanup(); }
		}

		return out;
	}

	/**
	 * Runs a count(*) through the SAS connection and reads the single row it returns.
	 */
	private int getRowCount(Statement stmt, String table ) throws SQLException
	{
		ResultSet rs = stmt.executeQuery("select count(*) from " + table + ";");
		rs.next();
		int rowCount = rs.getInt(1);
		return rowCount;
	}

	/**
	 * Same pattern as the project and scenario lookups: an empty result and null both end in a
	 * not-found exception with the key and user name.
	 */
	private Hierarchy getRequiredHierarchy(int hierKey)
	{
		Hierarchy hier = null;
		try{ hier = hierService.getHierarchy(hierKey); }
		catch (EmptyResultDataAccessException e){}
		if (hier == null)
		{
			throw new StressObjectNotFoundException("services.modelgroup.hierarchy.doesnot.exist.fmt.txt",
					new Object[]{hierKey,getUserName()});
		}
		return hier;
	}

	/**
	 * Sets the loaded count and describes the first loaded value as a sample: its value, its time
	 * period's interval and dates, and a name for each of its line-item keys. Keys starting with
	 * "_S_" are matched against the project's scenarios and named from the scenario hierarchy.
	 * Other keys are found in the project hierarchy that contains them. An item with no match
	 * keeps null fields.
	 */
	private void captureLocationOfOneLoadedDataPoint(ModelGroupLoadResultsResponse out, List<DataPointValue> data, int projectKey)
	{
		out.dataValuesCountLoaded = data.size();
		if (data.size() > 0)
		{
			DataPointValue dpv = data.get(0);
			ModelGroupLoadResultsResponse.LoadedDataPoint ldp = new ModelGroupLoadResultsResponse.LoadedDataPoint();
			out.sampleDataPointLoaded = ldp;
			ldp.value = dpv.getDataValue();
			String tpId = dpv.getTimePeriodId();
			if (tpId != null)
			{
				TimePeriodFinder finder = new TimePeriodFinder();
				TimePeriod tp = finder.getTimePeriodById(tpId);
				ldp.interval = tp.getType();
				ldp.intervalStartDate = new java.sql.Date(tp.getStartDate().getTime());
				ldp.intervalEndDate = new java.sql.Date(tp.getEndDate().getTime());
			}
			List<ModelGroupLoadResultsResponse.DataPointLineItem> dplis = new ArrayList<ModelGroupLoadResultsResponse.DataPointLineItem>();
			ldp.lineItems = dplis;
			for (String liKey : dpv.getLiKeys())
			{
				ModelGroupLoadResultsResponse.DataPointLineItem dpli = new ModelGroupLoadResultsResponse.DataPointLineItem();
				dplis.add(dpli);
				if (liKey.startsWith("_S_"))
				{
					// The project's scenarios are listed again for each such key, and only an
					// exact key match fills the item.
					List<Scenario> scens = scenService.getScenarios(projectKey);
					for(Scenario scen : scens)
					{
						if (liKey.equals(scen.getLiKey()))
						{
							Hierarchy scenHier = hierService.getHierarchy(hierService.getScenarioHierarchyKey());
							dpli.hierarchyName = scenHier.getName();
							dpli.liKey = liKey;
							dpli.name = scen.getName();
							break;
						}
					}
				}
				else
				{
					Hierarchy hier = hierService.getHierarchyWithLiKey(projectKey, liKey);
					dpli.hierarchyName = hier.getName();
					dpli.liKey = liKey;
					List<HierarchyLineItem> lis =
							hierService.listHierarchyLineItems(hier.getHierarchyKey());
					// Linear scan of the whole hierarchy for the key. Without a match, name stays
					// null while liKey and hierarchyName are set.
					for(HierarchyLineItem li : lis)
					{
						if (liKey.equals(li.getLiKey()))
						{
							dpli.name = li.getMemberName();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Deletes the parent of the run's last output directory, which removes every numbered
	 * subdirectory of the run. For example, ".../42/3" leads to deleting ".../42". The same depth
	 * test as in launch guards the delete, and a null or empty directory skips it.
	 */
	private void deleteRunOutputSubDirs(ModelGroupRun run)
	{
		String lastOutputDir = run.getOutputDir();
		if (lastOutputDir != null && lastOutputDir.length() > 0)
		{
			String mainRunDir = Utils.getParentPath(lastOutputDir);
			// deleting a directory too high up would remove a large part of the directory tree,
			// so the parent directory path must be reasonably far down the directory tree.
			if (Utils.getParentPath(Utils.getParentPath(mainRunDir)).length() > 5)	{
				serverFileService.deleteDirectory(mainRunDir);
			}
		}
	}

	/**
	 * Builds preview code with no run context. It is the generated macros of every model in the
	 * group, a separator, a "User Defined Logic" block comment and the group's glue code, with
	 * passwords stripped.
	 */
	@Override
	public ModelGroupCodePreview previewModelGroup(ModelGroup mg)
			throws Exception
			{
		List<Model> models = new ArrayList<Model>();
		for (int modelKey: mg.getModelKeys())
		{
			models.add(modelMgmtService.getModel(modelKey));
		}
		CodeGenForExecMg generator = new CodeGenForExecMg(
				null, mg, jdbcTemplate, dataSource, jdbcUtil, hierService, accessControlService
				);
		String code = generator.genModelMacros(models)
				+ "\n\n/* ... */\n\n"
				+ Utils.blockComment(" User Defined Logic  ")
				+ mg.getUdlGlueCode();
		code = BetterPasswordCleaner.clean(code);
		return new ModelGroupCodePreview(code);
			}

	/**
	 * Only files recorded for a run the user can see may be downloaded, matched by exact,
	 * case-sensitive file name. The file's media type is used for streaming and also returned.
	 */
	@Override
	public String downloadRunFile(int runKey, String fn, OutputStream stream)
			throws Exception
			{
		ModelGroupRun.OutputFile of = null;
		ModelGroupRun run = getRequiredRun(runKey, ObjectType.ModelGroupRun);
		List<ModelGroupRun.OutputFile> outfiles = run.getOutputFiles();
		for(ModelGroupRun.OutputFile of2 : outfiles)
		{
			if (of2.getFilename().equals(fn))
			{
				of = of2;
				break;
			}
		}

		if (of == null)
		{
			throw new StressObjectNotFoundException("services.modelgrouprun.output.file.not.found.fmt.txt",
					new Object[]{runKey,fn});
		}

		FilerefServiceInterface resultsFile = getRunFile(of);
		streamFile(resultsFile, fn, of.getFileType().getMediaTypeString(), stream);
		return of.getFileType().getMediaTypeString();
			}

	/**
	 * Confirms through the workspace file service that the recorded full path exists, then assigns
	 * a fileref to it for reading.
	 */
	private FilerefServiceInterface getRunFile(ModelGroupRun.OutputFile of) throws Exception {

		String fullPath = of.getFullFilePath();
		FileServiceInterface fileService = getFileService();
		if(!fileService.doesFileExist(fullPath)){
			throw new StressObjectNotFoundException("services.modelgroup.output.file.not.found.fmt.txt",
					new Object[]{of.getFilename()});
		}
		AssignFileref assignment = new AssignFileref();
		assignment.setExternalFile(fullPath);
		FilerefServiceInterface fileRefService = fileService.assignFileref(assignment);
		return fileRefService;
	}

	/**
	 * The factory returns a workspace connection tied to the current session.
	 */
	private WorkspaceServiceInterface getWorkspaceServiceInterface() throws Exception{
		return cachedWorkspaceFactory.connect(RiskSessionHolder.getSession());
	}

	private FileServiceInterface getFileService() throws Exception {
		FileServiceInterface fileService = getWorkspaceServiceInterface().getFileService();
		return fileService;
	}

	/**
	 * Opens the fileref as a binary stream in READ mode and copies it to the caller's stream.
	 * FileCopyUtils.copy closes both streams when it finishes, so outStream is closed on return.
	 * The closing in finally ignores any error.
	 */
	private void streamFile(FilerefServiceInterface fileToRead, String transferFileName, String mediaType, OutputStream outStream)
			throws Exception
			{

		InputStream inStream2 = null;
		BinaryStreamServiceInterface inStream = null;
		try{
			StreamOpenModeType mode = StreamOpenModeType.READ;
			inStream = fileToRead.openBinaryStream(mode);
			inStream2 = new InputStream(inStream);
			FileCopyUtils.copy(inStream2, outStream);
		} finally{
			try{
				if (inStream2 != null)
					inStream2.close();
			}
			catch (Exception e){
				//Closing ... ignore this exception
			}
		}
			}

}
