/*
 * Stores and reads scripts and script runs in the model group tables, using the object_type column
 * to tell script rows apart from other rows. A script read maps the definition row and then loads
 * its default business assumptions. A run read maps the run row and then loads its overridden
 * parameters and output files. Creating a run inserts a ReadyToRun row plus its overridden
 * assumptions. Running one builds a context from the stored run and the request, hands it to the
 * exec service, then rereads the run. The SAS log is copied from the server tier to a temporary
 * file, read as UTF-8, and the temporary file is deleted.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressObjectNotFoundException;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.CreateScriptRunRequest;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.reps.ModelGroupRun;
import com.ralnoro.stress.rest.reps.RunScriptRequest;
import com.ralnoro.stress.rest.reps.SASLog;
import com.ralnoro.stress.rest.reps.Script;
import com.ralnoro.stress.rest.reps.ScriptRun;
import com.ralnoro.stress.rest.services.model_group.SingleRunContext;
import com.ralnoro.stress.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.annotation.Transactional;

public class ScriptService extends BaseService implements IScriptService {
	
	/**
	 * Both templates wrap the same data source given to the constructor, so plain and
	 * named-parameter statements use one pool.
	 */
	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	
	/**
	 * Matches log lines that start with ERROR, with or without a trailing colon.
	 */
	public static final Pattern errorPattern  = Pattern.compile("^ERROR:?", Pattern.MULTILINE);

	private IConfigService configService;
	private IServerFileService serverFileService;
	
	private IModelGroupMgmtService modelGroupMgmtService;
	private IModelGroupExecService modelGroupExecService;
	
	// for access control
	IAccessControlService accessControlService;
	
	/**
	 * Builds both JDBC templates from the single Atomikos non-XA data source and keeps the
	 * collaborating services for later calls.
	 */
	@Autowired
	public ScriptService(AtomikosNonXADataSourceBean dataSource, 
			IModelGroupMgmtService modelGroupMgmtService,
			IModelGroupExecService modelGroupExecService,
			IConfigService configService,
			IServerFileService serverFileService) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		this.configService = configService;
		this.serverFileService = serverFileService;
		this.modelGroupMgmtService = modelGroupMgmtService;
		this.modelGroupExecService = modelGroupExecService;
	}
	
	@Override
	public List<Script> listScripts() throws Exception {
		// Sorted by updated_dttm ascending; the object_type parameter limits rows to scripts.
		String sql = "SELECT *  FROM model_group_definition WHERE object_type=? ORDER BY updated_dttm";		
		List<Script> scrs = jdbcTemplate.query(sql, new ScriptBasicsMapper(), ObjectType.Script.getCode());
		// Runs one extra assumptions query per returned script, so the cost grows with the number
		// of scripts.
		addSubtableParts(scrs);
		return scrs;
	}
	
	
	@Override
	public Script getRequiredScript(int scriptId) {
		// Throws not-found with the key and the current user name instead of returning null.
		Script scr = getOptionalScript(scriptId);
		if (scr == null) {
			throw new StressObjectNotFoundException("services.script.not.found.fmt.txt",
					new Object[] {scriptId, getUserName()});
		}
		return scr;
	}
	
	/**
	 * Maps only columns of model_group_definition; the assumption list is filled afterwards by
	 * addSubtableParts.
	 */
	private static class ScriptBasicsMapper implements RowMapper<Script> {
		@Override
		public Script mapRow(ResultSet rs, int rowNum) throws SQLException {
			Script scr = new Script();
			
			// no subarrays here - these will be set later
			
			scr.setCreated(rs.getTimestamp("created_dttm"));
			scr.setCreatedByUserId(rs.getString("created_user_id"));
			scr.setDescription(rs.getString("model_group_desc"));
			scr.setKey(rs.getInt("model_group_definition_sk"));
			scr.setName(rs.getString("model_group_nm"));
			scr.setPeriodType(rs.getString("period_type_cd"));
			scr.setUdlGlueCode(rs.getString("udl_glue_code_txt"));
			scr.setUpdated(rs.getTimestamp("updated_dttm"));
			scr.setUpdatedByUserId(rs.getString("updated_user_id"));
			// The stored version text is converted by Utils.fromPersistedVersion, not used as
			// read.
			scr.setVersion(Utils.fromPersistedVersion(rs.getString("model_group_version_txt")));
			
			return scr;
		}
	}
	
	
	public Script getOptionalScript(int scriptKey) {
		List<Script> scrs = jdbcTemplate.query(
				"select * from model_group_definition \n" +
				" where model_group_definition_sk=? AND object_type=?\n" 
				, new ScriptBasicsMapper()
				, scriptKey, ObjectType.Script.getCode());
		Script scr = null;
		// Only exactly one matching row yields a script; zero rows (or more than one) return null,
		// and the assumptions query is skipped.
		if (scrs.size() == 1) {
			addSubtableParts(scrs);
			scr = scrs.get(0);
		}
		return scr;
	}
	
	
	// populates the sub-collections of all elements within the supplied list
	private void addSubtableParts(List<Script> scrs) {
		for (Script scr : scrs) {
			// The model_group_run_sk is null condition selects the definition's defaults, not any
			// run's overrides, ordered by order_no.
			scr.setDefaultRuntimeBusinessAssumptions(jdbcTemplate.query(
					"select assumption_nm, value_txt, value_desc "
					+" from model_group_business_assumptn"
					+" where model_group_definition_sk=? and model_group_run_sk is null "
					+" order by order_no"
					, new ModelGroupMgmtService.BusAssumpsMapper(), scr.getKey()));
		}
	}
	
	
	@Override
	@Transactional
	public ScriptRun createScriptRun(CreateScriptRunRequest request) {
		
		// Both lookups throw when the project or script is missing, before any insert runs.
		Project proj = modelGroupExecService.getRequiredProject(request.getProjectId());
		Script scr = getRequiredScript(request.getScriptId());
		
		SingleRunContext context = newRunContext(request, proj, scr);
		return createNewRun(context);
	}
	
	
	private ScriptRun createNewRun(SingleRunContext context) {
		ScriptRun run = new ScriptRun();
		
		run.setScriptId(context.mg.getId());
		run.setProjectId(context.project.getKey());
		// Created and updated get the same instant, so a new run shows no later change.
		run.setCreated(new Timestamp(System.currentTimeMillis()));
		run.setUpdated(run.getCreated());
		run.setStatus(ModelGroupRun.Status.ReadyToRun);
		run.setName(context.name);
		run.setDescription(context.description);
		
		KeyHolder keyHolder = new GeneratedKeyHolder();
		// Named parameters resolve from the run's bean getters; status and objectType are
		// registered so they bind as VARCHAR.
		BeanPropertySqlParameterSource parms = new BeanPropertySqlParameterSource(run);
		parms.registerSqlType("status", Types.VARCHAR);
		parms.registerSqlType("objectType", Types.VARCHAR);
		// The column-name array asks the driver to return the generated model_group_run_sk in the
		// key holder.
		namedParameterJdbcTemplate.update("insert into model_group_run (model_group_definition_sk, project_definition_sk, created_dttm, updated_dttm,"
				+" run_status_cd, run_nm, run_desc, object_type"
				+")" 
				+" values("
				+":scriptId, :projectId, :created, :updated, :status, :name, :description, :objectType"
				+")"
			, parms
			, keyHolder
			,new String [] {"model_group_run_sk"});
		// Read through Number because the driver may return any numeric type for the key.
		int key = ((Number) keyHolder.getKeys().get("model_group_run_sk")).intValue();
		run.setId(key);
		
		//
		// add the overridden business assumptions (parameters)
		//
		final List<ModelGroup.BusinessAssumption> overriddenBAs = context.overriddenAssumptions;
		// A null or empty override list skips the batch, so only the run row is written.
		if (overriddenBAs != null && overriddenBAs.size() > 0) {
			
			// Final copies let the anonymous batch setter read the run and context.
			final ScriptRun run2 = run;
			final SingleRunContext context2 = context;
			
			String sql =
					"insert into model_group_business_assumptn ("
					+" model_group_definition_sk, model_group_run_sk, order_no, assumption_nm, value_txt"
					+") values (?,?,?,?,?)";
			jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {

				public void setValues(PreparedStatement ps, int index) throws SQLException {
					ModelGroup.BusinessAssumption ba = overriddenBAs.get(index);
					int i  = 1;
					ps.setInt(i++, context2.mg.getId());
					ps.setInt(i++, run2.getId());
					// order_no is the list index, starting at 0; overrides [A, B] are stored as
					// 0=A and 1=B, and the run read's order by order_no returns them in that
					// order.
					ps.setInt(i++, index);
					ps.setString(i++, ba.getName());
					ps.setString(i++, ba.getValue());
				}

				public int getBatchSize() {
					return overriddenBAs.size();
				}				
			});			
		}
		
		return run;
	}
	
	@Override
	@Transactional
	public ScriptRun run(RunScriptRequest request) {
		// A null request returns null without reading or writing anything.
		if (request == null) {
			return null;
		}
		
		int runKey = request.getScriptRunId();
		ScriptRun run = getRequiredRun(runKey);

		// disallow running a run on a locked project
		String lockedProjects = configService.getLockedProjects(String.valueOf(run.getProjectId()));
		// Any non-empty result for this project id counts as locked, and the launch is refused.
		if (!lockedProjects.isEmpty()) {
			throw new StressException("services.modelgroup.cannot.run.on.locked.project.txt");
		}

		SingleRunContext runContext  = newRunContext(request, run);
		modelGroupExecService.launch(runContext, true);
		
		// Rereads the run so the caller sees whatever launch wrote to the row.
		return getRequiredRun(runKey);
	}

	@Override
	public void deleteScriptRun(int scriptRunKey) {
		// Passing ObjectType.ScriptRun lets the exec service treat the key as a script run.
		modelGroupExecService.deleteRun(scriptRunKey, ObjectType.ScriptRun);	
	}
	
	
	@Override
	public ScriptRun getRequiredRun(int runKey) {
		ScriptRun run = getOptionalRun(runKey);
		if (run == null) {
			throw new StressObjectNotFoundException("services.modelgroup.run.not.found.fmt.txt", new Object[] {runKey, getUserName()});
		}
		
		return run;
	}

	
	private ScriptRun getOptionalRun(int runKey) {
		// The object_type filter keeps rows of other types with this key out; the first row is
		// used.
		List<ScriptRun> runs = jdbcTemplate.query("select runs.* from model_group_run runs where model_group_run_sk=? and object_type=?", new ScriptRunMapper(), runKey,
				ObjectType.ScriptRun.getCode());
		if (runs.size() == 0) {
			return null;
		} else {
			ScriptRun run = runs.get(0);
			addSubtableParts(run);
			return run;
		}
	}
	
	
	private void addSubtableParts(ScriptRun run) {
		final int runKey = run.getRunKey();
		
		// overridden parameters
		run.setOverriddenParameters(jdbcTemplate.query("select assumption_nm, value_txt, value_desc "
			+" from model_group_business_assumptn where model_group_run_sk=? order by order_no"
			, new ModelGroupMgmtService.BusAssumpsMapper(), runKey));

		// output files
		run.setOutputFiles(jdbcTemplate.query(
				"select * from model_group_run_output_file where model_group_run_sk=?"
				, new ModelGroupExecService.OutputFileMapper(run.getOutputDir())
				, run.getId()));
		
	}

	
	
	private static class ScriptRunMapper implements RowMapper<ScriptRun> {
		
		@Override
		public ScriptRun mapRow(ResultSet rs, int rowNum) throws SQLException {
			ScriptRun out = new ScriptRun();
			
			out.setRunKey(rs.getInt("model_group_run_sk"));
			out.setProjectId(rs.getInt("project_definition_sk"));
			out.setCreated(rs.getTimestamp("created_dttm"));
			out.setUpdated(rs.getTimestamp("updated_dttm"));
			
			// valueOf throws IllegalArgumentException if the stored code is not a Status constant
			// name.
			out.setStatus(ModelGroupRun.Status.valueOf(rs.getString("run_status_cd")));
			out.setStarted(rs.getTimestamp("started_dttm"));
			out.setEnded(rs.getTimestamp("ended_dttm"));
			out.setRunByUserId(rs.getString("run_by_user_id"));
			out.setRunByUserName(rs.getString("run_by_user_nm"));
	
			// one per line (maybe blank lines too) 
			String errors = rs.getString("run_error_txt");
			// Null or whitespace-only text gives no errors; otherwise each line is one entry, so
			// "e1\n\ne2" gives ["e1", "", "e2"], while trailing empty lines are dropped by split.
			String [] errs = (errors == null || errors.trim().length() == 0) ? new String[0] : errors.split("\n");
			// Arrays.asList gives a fixed-size list backed by the array.
			out.setErrors(Arrays.asList(errs));

			out.setScriptId(rs.getInt("model_group_definition_sk"));
			out.setName(rs.getString("run_nm"));
			out.setDescription(rs.getString("run_desc"));
			
			out.setAsOfDate(rs.getDate("as_of_dt"));
			out.setOutputDir(rs.getString("output_dir_val"));
	
			return out;
		}
	}
	
	
	// context for a single model group run
	private SingleRunContext newRunContext(CreateScriptRunRequest request, Project proj, ModelGroup mg) {
		// Context for creating a run: no run key, exec or urlBase is set here.
		SingleRunContext context = new SingleRunContext();
		
		context.project = proj;
		context.mg  = mg;
		context.workGroupName = null;

		context.name = request.getName();
		context.description = request.getDescription();
		
		// Only the request's overrides are kept for storage, while the effective list is combined
		// with the script's defaults by combineForRuntime.
		context.overriddenAssumptions = request.getOverriddenParameters();
		context.effectiveBusinessAssumptions  = modelGroupExecService.combineForRuntime(
			request.getOverriddenParameters(),
			mg.getDefaultRuntimeBusinessAssumptions());
		
		return context;
	}
	
	
	/**
	 * Project and script come from the stored run, but the overrides come from the current request
	 * rather than those saved with the run.
	 */
	private SingleRunContext newRunContext(RunScriptRequest request, ScriptRun run) {
		Project proj = modelGroupExecService.getRequiredProject(run.getProjectId());
		Script scr = getRequiredScript(run.getScriptId());

		SingleRunContext context = new SingleRunContext();
		
		context.runKey = run.getId();
		context.project = proj;
		context.mg  = scr;
		context.workGroupName = null;

		context.name = run.getName();
		context.description = run.getDescription();
		
		context.overriddenAssumptions = request.getOverriddenParameters();
		context.effectiveBusinessAssumptions  = modelGroupExecService.combineForRuntime(
			request.getOverriddenParameters(),
			scr.getDefaultRuntimeBusinessAssumptions());
		
		// Exec and urlBase are set only in this variant, taken straight from the request.
		context.exec = request.getExec();
		context.urlBase = request.getUrlBase();
		
		return context;
	}

	
	//
	// MODEL GROUP RUN
	//
	
	
	@Override
	public SASLog getSasLog(int runKey) throws Exception {
		SASLog out = null;

		// call will throw exception if not found
		ScriptRun run = getRequiredRun(runKey);
		
		ModelGroupRun.OutputFile logFile  = null;
		// The first output file typed SasLog is used; any later ones are ignored.
		for (ModelGroupRun.OutputFile of : run.getOutputFiles()) {
			if (of.getFileType() == ModelGroupRun.OutputFileType.SasLog) {
				logFile = of;
				break;
			}
		}

		if (logFile != null) {
			// copy the log from the server tier to a temporary mid-tier file
			File tempFile = serverFileService.copyServerTierFileToMidTier(run.getOutputDir(), logFile.getFilename());
			
			try {
				// Reads the whole copied file as UTF-8 text into the log object.
				String logText = Utils.readTextFile(new FileInputStream(tempFile), "utf-8");
				out = new SASLog(logText);
			} finally {
				// Deletion runs even if reading fails, and any exception from delete is swallowed
				// so it cannot hide the result.
				try {
					tempFile.delete();
				} catch (Exception e) {}
			}
		} else {
			// A run without a log file gets an empty log rather than an error.
			out = new SASLog("");
		}
		
		return out;
	}
	
	/**
	 * Deletes the scripts specified by scriptKeys.
	 */
	@Override
	@Transactional
	public void deleteScripts(List<Integer> scriptKeys) throws Exception {

		// refuse if any of the scripts is still in use
		IProcessOrchestrationService procOrchService = (IProcessOrchestrationService) getBean("processOrchestrationService");
		// The in-use service is looked up by bean name on each call.
		List<Integer> inUseScriptKeys = procOrchService.isInUse(scriptKeys);
		// If any key is in use, the exception lists all in-use keys and nothing is deleted.
		if (inUseScriptKeys != null && !inUseScriptKeys.isEmpty())
			throw new StressException("services.scripts.in.use.fmt.txt", new Object[] {inUseScriptKeys.toString()});

		// Delete scripts
		modelGroupMgmtService.deleteModelGroups(scriptKeys, ObjectType.Script);

	}
	
	/**
	 * Returns the scriptKey given the script name and version.
	 */
	@Override
	public int getScriptKey(String scriptName, String scriptVersion) {
		// A missing key maps to 0, so callers must treat 0 as not found.
		Integer key = modelGroupMgmtService.getModelGroupKey(scriptName, scriptVersion, ObjectType.Script);
		if (key == null) 
			return 0;
		else
			return key;
	}

}
