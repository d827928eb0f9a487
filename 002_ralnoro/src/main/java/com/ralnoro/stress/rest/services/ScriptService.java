/*
 * Stores and serves scripts and their runs in the model group tables, with each row told apart by
 * an ObjectType code. Reads go through JdbcTemplate row mappers, and addSubtableParts then adds
 * business assumptions and, for runs, output files. createScriptRun inserts a ReadyToRun row plus
 * any overridden assumptions. run rebuilds a SingleRunContext from that stored row and the
 * request, then hands it to ModelGroupExecService. Create, update, delete and lookup by name and
 * version are passed to ModelGroupMgmtService with ObjectType.Script, and the constructor
 * publishes the instance through a static field.
 */
package com.ralnoro.stress.rest.services;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.exception.StressObjectNotFoundException;
import com.ralnoro.stress.exception.StressValidationException;
import com.ralnoro.stress.nls.I18NMessage;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.CreateScriptRunRequest;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.reps.ModelGroupRun;
import com.ralnoro.stress.rest.reps.RunScriptRequest;
import com.ralnoro.stress.rest.reps.SASLog;
import com.ralnoro.stress.rest.reps.Script;
import com.ralnoro.stress.rest.reps.ScriptRun;
import com.ralnoro.stress.rest.services.model_group.SingleRunContext;
import com.ralnoro.stress.util.MessageLoggingArrayList;
import com.ralnoro.stress.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
   * Positional-parameter template used for every read and for the batch insert of overridden
   * assumptions.
   */
  private JdbcTemplate jdbcTemplate;

  /**
   * Named-parameter template used only for the run insert, where values come from ScriptRun
   * getters.
   */
  private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
  
  /**
   * Because of MULTILINE, ^ matches at the start of every line, so this finds any line that begins
   * with "ERROR", with or without a colon.
   */
  public static final Pattern errorPattern = Pattern.compile("^ERROR:?", Pattern.MULTILINE);
  
  /**
   * Static handle to the most recently constructed instance; it stays null until the constructor
   * has run.
   */
  public static IScriptService scriptService;

  @Autowired
  public ScriptService(AtomikosNonXADataSourceBean dataSource) {
    // Both templates wrap the same data source, so they share its connections and transaction
    // enlistment.
    this.jdbcTemplate = new JdbcTemplate(dataSource);
    this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    ScriptService.scriptService = this;
  }

  @Override
  public List<Script> listScripts() {
	    // Lists every script definition, oldest update first, with no workgroup filter, unlike the
	    // single-script read.
	    final String sql = "SELECT * "
	    		+ " FROM model_group_definition"
	            + " WHERE object_type_cd=?"
	            + " ORDER BY updated_dttm";
	    List<Script> scrs = jdbcTemplate.query(sql, 
	    									 new ScriptBasicsMapper(), 
	    		                             ObjectType.Script.getCode());
	    // Runs one extra query per script to attach its default assumptions.
	    addSubtableParts(scrs);
	    return scrs;
  }
  
  public Script getRequiredScript(final int scriptId, final boolean omitParameters) {
	  Script scr = getOptionalScript(scriptId, omitParameters);
	  if (scr==null) { 
	      // Raised both for a missing key and for a script the workgroup-filtered read leaves out;
	      // the message carries the id and the user name.
	      throw new StressObjectNotFoundException("services.script.not.found.fmt.txt", new Object[]{ scriptId, getUserName()});
	  } else
		  return scr;
  }
  
  @Override
  public Script getRequiredScript(final int scriptId) {
	  return getRequiredScript(scriptId, false);
  }
  
  /**
   * Maps the shared columns of a model_group_definition row onto a Script; it reads no
   * assumptions.
   */
  private static class ScriptBasicsMapper implements RowMapper<Script> {

	@Override
	public Script mapRow(ResultSet rs, int rowNum) throws SQLException {
		Script scr = new Script();
		scr.setCreated(rs.getTimestamp("created_dttm"));
		scr.setCreatedByUserId(rs.getString("created_user_id"));
		scr.setDescription(rs.getString("model_group_desc"));
		scr.setKey(rs.getInt("model_group_definition_sk"));
		scr.setName(rs.getString("model_group_nm"));
		scr.setPeriodType(rs.getString("period_type_cd"));
		scr.setUdlGlueCode(rs.getString("udl_glue_code_txt"));
		scr.setUpdated(rs.getTimestamp("updated_dttm"));
		scr.setUpdatedByUserId(rs.getString("updated_user_id"));
		// The stored version text is converted by Utils.fromPersistedVersion rather than copied as
		// is.
		scr.setVersion(Utils.fromPersistedVersion(rs.getString("model_group_version_txt")));
		scr.setDeveloperName(rs.getString("developer_nm"));
		
        return scr;
	}

  }
  
  public Script getOptionalScript(int scriptKey) {
	  return getOptionalScript(scriptKey, false);
  }
  
  public Script getOptionalScript(int scriptKey, boolean omitParametersFlg) {
      // The argument order must match the placeholders: join object type, script key, definition
      // object type. The AccessControlService text completes the WHERE clause after the final AND.
      List<Script> scrs 
      = jdbcTemplate.query("select * from model_group_definition mg \n"
                      		+ " left join workgroup_membership wrkgrp on mg.model_group_definition_sk=wrkgrp.object_sk and wrkgrp.object_type_cd=? \n"
                      		+ " where mg.model_group_definition_sk=? AND mg.object_type_cd=? AND "
                      		+ AccessControlService.accessControlService.getUserWorkgroupMembershipSubClause()
                      		+"\n", 
                      		new ScriptBasicsMapper(),
                      	   ObjectType.Script.getCode(),
                      	   scriptKey,
                      	   ObjectType.Script.getCode());
	  Script scr=null;
	  // A result is returned only when exactly one row matches; zero rows, or several rows from
	  // the membership join, give null.
	  if (scrs.size()==1) {
		  // With omitParametersFlg set, the assumption query is skipped and defaults stay unset.
		  if (!omitParametersFlg) { 
			  addSubtableParts(scrs);
		  }
		  scr = scrs.get(0);
	  }
      return scr;
  }
  
  private void addSubtableParts(List<Script> scrs) {
      for (Script scr:scrs) {
    	  scr.setDefaultRuntimeBusinessAssumptions(
    	    jdbcTemplate.query(ModelGroup.BusinessAssumption.BUS_ASSUMP_NO_RUN, 
    	    					 new ModelGroupMgmtService.BusAssumpsMapper(),
    	    					 scr.getKey()));
      }	  

  }
  

  @Override
  @Transactional
  public ScriptRun createScriptRun(CreateScriptRunRequest request)  {
    // Project and script are loaded first, so a missing or inaccessible one throws before anything
    // is inserted.
    Project proj = ModelGroupExecService.modelGroupExecService.getRequiredProject(request.getProjectId());
    Script scr = getRequiredScript(request.getScriptId());
    final SingleRunContext context = newRunContext(request, proj, scr);
    return createNewRun(context);
  }

  private ScriptRun createNewRun(final SingleRunContext context) {
    ScriptRun run = new ScriptRun();
    
    run.setScriptId(context.mg.getId());
    run.setProjectId(context.project.getKey());
    // Created and updated share one timestamp, so a new run shows no update yet.
    run.setCreated(new Timestamp(System.currentTimeMillis()));
    run.setUpdated(run.getCreated());
    run.setStatus(ModelGroupRun.Status.ReadyToRun);
    run.setName(context.name);
    run.setDescription(context.description);

    KeyHolder keyHolder = new GeneratedKeyHolder();
    BeanPropertySqlParameterSource parms = new BeanPropertySqlParameterSource(run);
    // Status and objectType are bound as VARCHAR text instead of a type inferred from the bean
    // property.
    parms.registerSqlType("status", Types.VARCHAR);
    parms.registerSqlType("objectType", Types.VARCHAR);
    // The insert asks the driver to return model_group_run_sk through the key holder.
    namedParameterJdbcTemplate.update("insert into model_group_run " 
        + " (model_group_definition_sk," 
        + " project_definition_sk," 
        + " created_dttm"
        + ", updated_dttm"
        + ", run_status_cd"
        + ", run_nm" 
        + ", run_desc"
        + ", object_type_cd) "
        + " values(:scriptId, "
        + " :projectId,"
        + " :created,"
        + " :updated,"
        + " :status,"
        + " :name,"
        + " :description,"
        + " :objectType)"
        ,parms,
        keyHolder, new String[]{"model_group_run_sk"});
    
    // The generated key must be read here, because the assumption rows below need run.getId().
    final int key = ((Number) keyHolder.getKeys().get("model_group_run_sk")).intValue();
    run.setId(key);
    
    final List<ModelGroup.BusinessAssumption> overriddenBAs=context.overriddenAssumptions;
    // A null or empty override list writes no assumption rows.
    if (overriddenBAs!=null && overriddenBAs.size()>0) {
    	final String sql="insert into model_group_business_assumptn"
    			+ " (model_group_definition_sk, model_group_run_sk, order_no, assumption_nm, value_txt)"
    			+ " values (?,?,?,?,?)";
        jdbcTemplate.batchUpdate(sql, 
        						 new BatchPreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps, int index) throws SQLException {
				ModelGroup.BusinessAssumption ba = overriddenBAs.get(index);
				int i=1;
				ps.setInt(i++, context.mg.getId());
				ps.setInt(i++, run.getId());
				// order_no is the zero-based list index, so two overrides are stored as 0 and 1
				// and keep the request's order.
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
    return run;
  }

  @Override
  @Transactional
  public ScriptRun run(RunScriptRequest request){
    // A null request returns null without reading anything.
    if (request==null) return null;
    int runKey = (request.getScriptRunId());
    ScriptRun run = getRequiredRun(runKey);

    // Any non-empty result from getLockedProjects means the run's project is locked, and the run
    // is refused before launch.
    String lockedProjects = ConfigService.configService.getLockedProjects(String.valueOf(run.getProjectId()));
    if (!lockedProjects.isEmpty()) {
      throw new StressException("services.modelgroup.cannot.run.on.locked.project.txt");
    }

    SingleRunContext runContext = newRunContext(request,run);
    ModelGroupExecService.modelGroupExecService.launch(runContext,true);
    // The run is read again so the caller sees the row as it stands after launch.
    return getRequiredRun(runKey);
  }

  @Override
  public void deleteScriptRun(int scriptRunKey) {
    ModelGroupExecService.modelGroupExecService.deleteRun(scriptRunKey, ObjectType.ScriptRun);
  }

  @Override
  public ScriptRun getRequiredRun(int runKey) {
    ScriptRun run = getOptionalRun(runKey);
    if ( run==null) {
      throw new StressObjectNotFoundException("services.modelgroup.run.not.found.fmt.txt", new Object[]{runKey, getUserName()});
    } else
      return run;
  }
  
  private ScriptRun getOptionalRun(int runKey) {
	  
	// Only rows tagged as script runs match; no row gives null, otherwise the first row is used.
	List<ScriptRun>  runs = jdbcTemplate.query("select runs.* from model_group_run runs where model_group_run_sk=? and object_type_cd=?", new ScriptRunMapper(), runKey, ObjectType.ScriptRun.getCode());
    if (runs.size()==0) return null;
    ScriptRun run = runs.get(0);
    addSubtableParts(run);
  
    return run;
  }
  
  /**
   * Attaches overridden assumptions, looked up by the run key, and output files, looked up by
   * run.getId().
   */
  private void addSubtableParts(ScriptRun run) {
	  final int runKey = run.getRunKey();
	    
	  run.setOverriddenParameters(
		      jdbcTemplate.query(ModelGroup.BusinessAssumption.BUS_ASSUMP_QUERY_GROUP_RUN, new ModelGroupMgmtService.BusAssumpsMapper(), runKey));

	  // The output file mapper is given the run's output directory, so setOutputDir in the row
	  // mapper has to run before this.
	  run.setOutputFiles(jdbcTemplate.query("select * from model_group_run_output_file where model_group_run_sk=?", new ModelGroupExecService.OutputFileMapper(run.getOutputDir()), run.getId()));
  }
  
  private static class ScriptRunMapper implements RowMapper<ScriptRun> {

	@Override
	public ScriptRun mapRow(ResultSet rs, int rowNum) throws SQLException {
	    ScriptRun out = new ScriptRun();
	    out.setRunKey(rs.getInt("model_group_run_sk"));
	    out.setProjectId(rs.getInt("project_definition_sk"));
	    out.setCreated(rs.getTimestamp("created_dttm"));
	    out.setUpdated(rs.getTimestamp("updated_dttm"));
	    // Enum.valueOf throws if the stored status code is not exactly the name of a Status
	    // constant.
	    out.setStatus(ModelGroupRun.Status.valueOf(rs.getString("run_status_cd")));
	    out.setStarted(rs.getTimestamp("started_dttm"));
	    out.setEnded(rs.getTimestamp("ended_dttm"));
	    out.setRunByUserId(rs.getString("run_by_user_id"));
	    out.setRunByUserName(rs.getString("run_by_user_nm"));
	 
	    String errors = rs.getString("run_error_txt");
	    // A null or blank error text gives an empty list; otherwise each line becomes one entry,
	    // so "a\nb" gives ["a", "b"].
	    String[] errs = (errors==null || errors.trim().length()==0) ? new String[0] : errors.split("\n") ;
	    out.setErrors(Arrays.asList(errs));
	 
	    out.setScriptId(rs.getInt("model_group_definition_sk"));
	    out.setName(rs.getString("run_nm"));
	    out.setDescription(rs.getString("run_desc"));
	    out.setAsOfDate(rs.getDate("as_of_dt"));
	    
	    out.setOutputDir(rs.getString("output_dir_val"));     
	    
	    return out;
	}

  }

	/**
	 * Builds a context for a new run: no workgroup, and the request's overrides combined with the
	 * script's defaults by combineForRuntime.
	 */
	private SingleRunContext newRunContext(final CreateScriptRunRequest request, Project proj, final ModelGroup mg) {
	    SingleRunContext context = new SingleRunContext();
	    context.project = proj;
	    context.mg = mg;
	    context.workGroupName = null;
	    
	    context.name=request.getName();
	    context.description=request.getDescription();
	    context.overriddenAssumptions = request.getOverriddenParameters();
	    context.effectiveBusinessAssumptions = ModelGroupExecService.modelGroupExecService.combineForRuntime(request.getOverriddenParameters(), mg.getDefaultRuntimeBusinessAssumptions());
	    
	    return context;
	}
	
	/**
	 * Project and script are reloaded by the ids stored on the run, and name and description come
	 * from the run row. Overrides, exec and urlBase come from this request, not from the
	 * assumption rows saved at creation.
	 */
	private SingleRunContext newRunContext(final RunScriptRequest request, final ScriptRun run) {
	    Project proj = ModelGroupExecService.modelGroupExecService.getRequiredProject(run.getProjectId());
	    Script scr = getRequiredScript(run.getScriptId());
	    SingleRunContext context = new SingleRunContext();
	    context.runKey=run.getId();
	    context.project = proj;
	    context.mg = scr;
	    context.workGroupName = null;
	    context.name=run.getName();
	    context.description=run.getDescription();
	    context.overriddenAssumptions = request.getOverriddenParameters();
	    context.effectiveBusinessAssumptions = ModelGroupExecService.modelGroupExecService.combineForRuntime(request.getOverriddenParameters(), scr.getDefaultRuntimeBusinessAssumptions());
	    context.exec=request.getExec();
	    context.urlBase = request.getUrlBase();
	    return context;
	}
  /**
   * The first SasLog output file is copied from the server tier to a local temp file. With no log,
   * a run ended by shutdown gets a temp file holding a localized notice in UTF-8, and any other
   * status gives null. The caller owns any returned file.
   */
  @Override
  public File getTempSasLogFile(final int runKey, final Locale locale) throws IOException {
    ScriptRun run = getRequiredRun(runKey);
    ModelGroupRun.OutputFile logFile = null;
    for (ModelGroupRun.OutputFile of: run.getOutputFiles()) {
      if (of.getFileType() == ModelGroupRun.OutputFileType.SasLog) {
        logFile = of;
        break;
      }
    }
    File tempFile = null;
    if (logFile==null) {
      if (run.getStatus() == ModelGroupRun.Status.TerminatedByShutdown) {
        String msg = (new I18NMessage("services.script.no.log.available.script.terminated.by.server.shutdown.fmt.txt")).getMessage(locale);
        // The notice file is written only for TerminatedByShutdown; any other run without a log
        // falls through to null.
        tempFile = File.createTempFile("rfwtemp_", ".txt");
        FileOutputStream fos = new FileOutputStream(tempFile);
        fos.write(msg.getBytes("utf-8"));
        fos.close();
      }
    } else {
      tempFile = ServerFileService.serverFileService.copyServerTierFileToMidTier(run.getOutputDir(), logFile.getFilename());
    }
    return tempFile;
  }

  @Override
  public SASLog getSasLog(final int runKey, final Locale locale) throws IOException {
    SASLog out = null;
    final File tempFile=getTempSasLogFile(runKey, locale);
    try {
      if (tempFile==null) {
        // Null means no log and no notice exists, so a localized "no log" message is returned
        // instead.
        out = new SASLog( (new I18NMessage("services.script.no.log.exists.fmt.txt")).getMessage(locale));
      } else 
        out = new SASLog(Utils.readTextFile(tempFile));
      return out;
    } finally {
      // The temp file is deleted in finally, so it is removed even when reading it throws.
      if (tempFile!=null) tempFile.delete();
    }
  }


@Override
@Transactional
public void deleteScripts(List<Integer> scriptKeys) throws Exception {
	// Maps each script still used by process definitions to their names; if the map is not empty,
	// nothing is deleted.
	Map<String, List<String>> scriptToProcDef = ProcessOrchestrationService.processOrchestrationService.isInUse(scriptKeys);
	if (!scriptToProcDef.isEmpty()) {
		final List<I18NMessage> errors  = new MessageLoggingArrayList<I18NMessage>(); 
		for (String script:scriptToProcDef.keySet()) {
			List<String> procDefs = scriptToProcDef.get(script);
			// One message per script in use, listing its process definitions as quoted names, all
			// collected into a single validation error.
			errors.add(new I18NMessage("services.script.in.use.fmt.txt", new Object[]{ script, Utils.toLists(procDefs, Utils.VM.Quote) }));
		}
		throw new StressValidationException("services.scripts.in.use.fmt.txt", errors);
	}
	// Deletion is done by the shared model group code, restricted to the script object type.
	ModelGroupMgmtService.modelGroupMgmtService.deleteModelGroups(scriptKeys, ObjectType.Script);
}

@Override
public int getScriptKey(String scriptName, String scriptVersion) {
	Integer key = ModelGroupMgmtService.modelGroupMgmtService.getModelGroupKey(scriptName, scriptVersion, ObjectType.Script);
	// A missing key is reported as 0, so callers must treat 0 as "not found".
	if (key==null) return 0;
	return key;
}

@Override
public Script createScript(final Script scr) {
   // The shared create result is cast back to Script.
   return (Script)ModelGroupMgmtService.modelGroupMgmtService.createModelGroup(scr);
}

@Override
public Script updateScript(Script inScr) {
  ModelGroupMgmtService.modelGroupMgmtService.updateModelGroup(inScr, ObjectType.Script);
  // Re-reads the script through the workgroup-filtered path, so the caller gets stored values with
  // their assumptions.
  return getRequiredScript(inScr.getId());
}

@Override
public Script getScript(String name, String version) {
	// Returns null if name and version match no script, or if the filtered read returns nothing
	// for the key found.
	Integer key = ModelGroupMgmtService.modelGroupMgmtService.getModelGroupKey(name, version, ObjectType.Script);
	if (key!=null) {
		return getOptionalScript(key);
	} else return null;
}


}
