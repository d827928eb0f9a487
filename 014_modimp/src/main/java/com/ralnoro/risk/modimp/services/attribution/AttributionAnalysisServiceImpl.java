/*
 * Manages attribution analyses that compare two run instances: it reads them from the risk
 * database with their runs, items, results, execution state and cube details, creates or updates
 * them, deletes them, proposes defaults from two runs, and returns their results and result files.
 * Saving writes the analysis row with its item and output variable rows, then creates run tasks
 * and generates SAS code. It then either submits that code with a background watcher thread or,
 * for code-only runs, refreshes the results. Update and deletion both go through one cleanup path
 * that removes the kept cube, the run directory and the result rows. Risk data goes through two
 * templates over one data source, while analysis results are read through a third template over
 * the mva data source inside a libref.
 */
package com.ralnoro.risk.modimp.services.attribution;

import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.rest.jdbc.JdbcUtils;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.attribution.AttributionAnalysisCodeGenSpec;
import com.ralnoro.risk.modimp.codegen.attribution.AttributionAnalysisCodeGenerator;
import com.ralnoro.risk.modimp.codegen.generators.HPRiskGeneratorWLua;
import com.ralnoro.risk.modimp.common.CollectionUtils;
import com.ralnoro.risk.modimp.jdbc.BeanMapSqlParameterSource;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.jdbc.JdbcMetadataHelper;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.services.FilterHelper;
import com.ralnoro.risk.modimp.services.GridConfigurationService;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimConflictException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.WipProxyService;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionAnalysisRep;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionAnalysisStateRep;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionFactorRep;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionItemType;
import com.ralnoro.risk.modimp.services.attribution.rep.DataColumnsRep;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.directory.reps.FunctionSetRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectType;
import com.ralnoro.risk.modimp.services.program.MipProgramService;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.runinstance.RunDirectoryStructure;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceFilter;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceResultRepMapper;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceService;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceSystemService;
import com.ralnoro.risk.modimp.services.runinstance.RunProgressHelper;
import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.risk.modimp.services.runinstance.reps.RiskDataMapRep;
import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceResultRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunResultType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskList;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskType;
import com.ralnoro.risk.modimp.services.system.BackgroundSessionService;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupHelper;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.DirectoryHelper;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Spring builds this component through the constructor below, so the three templates and the
 * transaction manager are final and set there, while the remaining collaborators are
 * field-injected afterwards and are not yet available inside the constructor.
 */
@Component
public class AttributionAnalysisServiceImpl implements AttributionAnalysisService {
  private static final Log logger = LogFactory.getLog(AttributionAnalysisServiceImpl.class);

  /**
   * Named-parameter template on the risk data source; used for the filtered list query and for the
   * insert, update and batch statements that bind bean properties by name.
   */
  private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
  /**
   * Positional view of the same risk data source, taken from the named template, so statements
   * through either field reach one database.
   */
  private final JdbcOperations jdbcTemplate;
  /**
   * Template over the mva data source; only the analysis results query in retrieveAnalysisResults
   * goes through it, inside a libref set up by the directory service.
   */
  private final JdbcOperations sasJdbcTemplate;
  
  @Autowired
  private WorkGroupService workGroupService;
  
  @Autowired
  private JdbcMetadataHelper jdbcMetadataHelper;
  
  @Autowired
  private WipProxyService wipProxyService;
  
  @Autowired
  private RunInstanceService runInstanceService;
  
  @Autowired
  private RunInstanceSystemService runInstanceSystemService;
  
  @Autowired
  private BackgroundSessionService backgroundService;
  
  @Autowired
  private DirectoryService directoryService;  
  
  @Autowired
  private GridConfigurationService gridConfigurationService;
  
  @Autowired
  private AttributionAnalysisValidator validator;
  
  /**
   * Used for the programmatic transaction that removes run_instance_result rows during cleanup.
   */
  private final PlatformTransactionManager transactionManager;
  
  /**
   * Together with sasConnectionFactory below, supplies the per-session workspace and JDBC
   * connections that code generation contexts and the file service need.
   */
  @Autowired
  private SessionCachedJdbcConnectionFactory sasJDBCFactory;
  
  @Autowired
  private SessionCachedMvaConnectionFactory sasConnectionFactory;
  
  @Autowired
  private MipProgramService mipProgramService;

  /**
   * Built here rather than injected; getRunProgress turns an analysis's status and progress key
   * into display text through it.
   */
  private RunProgressHelper runProgressHelper = new RunProgressHelper();
  
  /**
   * The mva data source is chosen by qualifier so the SAS template does not bind to the risk data
   * source, which comes from the provider.
   */
  @Autowired
  protected AttributionAnalysisServiceImpl(DataSourceProvider dataSourceProvider,
		  PlatformTransactionManager transactionManager, 
		  SessionCachedJdbcConnectionFactory sasJDBCFactory,
		  SessionCachedMvaConnectionFactory sasConnectionFactory,
		  @Qualifier("mvaJdbcDataSource") DataSource mvaJdbcDataSource) {

	this.sasJdbcTemplate = new JdbcTemplate(mvaJdbcDataSource);

	//risk datasource
	this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSourceProvider.getDataSource());
    // Derived from the named template instead of a new JdbcTemplate, so both fields share one
    // underlying template and data source.
    this.jdbcTemplate = namedParameterJdbcTemplate.getJdbcOperations();
    
    this.transactionManager = transactionManager;
  }  
  
  /**
   * Builds the shared select for analyses. The aa columns get the aa_ prefix that the result set
   * extractors are constructed with. Both source runs are joined by case-insensitive name within
   * the analysis's work group, and results, execution and cube detail are left joined on the
   * analysis key, so an analysis with none of them still comes back with nulls. Each extra
   * matching joined row repeats the analysis columns: two result rows give two rows for one
   * analysis. moreColumns is appended last so a caller can add its own joined table.
   */
  private String getAttributionAnalysisSelectSql(List<String> moreColumns) {
    // Columns are appended to this list below, so the helper's list must be modifiable.
    List<String> columns =  jdbcMetadataHelper.getAliasedColumns("attribution_analysis", "aa", "aa_");
    columns.add("ri1.run_instance_sk as ri1_run_instance_sk");
    columns.add("ri1.run_nm as ri1_run_nm");
    columns.add("ri1.run_as_of_dt as ri1_run_as_of_dt");
    
    columns.add("ri2.run_instance_sk as ri2_run_instance_sk");
    columns.add("ri2.run_nm as ri2_run_nm");
    columns.add("ri2.run_as_of_dt as ri2_run_as_of_dt");
    // Result and execution columns are selected unaliased, unlike the aa, ri1 and ri2 columns.
    columns.add("rire.*");
    columns.add("rex.*");
    columns.addAll(Arrays.asList(
    		"cd.cube_nm as cd_cube_nm", "instruments_cnt", 
    		"cd.nodes_cnt as cd_nodes_cnt", "first_node_size"));
    columns.addAll(moreColumns);
    String sql = "select " + JdbcMetadataHelper.getColumnsAsSqlList(columns) + " from attribution_analysis aa";
    sql += " left join run_instance ri1 on(lower(aa.run_1_nm)=lower(ri1.run_nm) and aa.work_group_nm=ri1.work_group_nm)";
    sql += " left join run_instance ri2 on(lower(aa.run_2_nm)=lower(ri2.run_nm) and aa.work_group_nm=ri2.work_group_nm)";
    sql += " left join run_instance_result rire on(rire.attribution_analysis_sk=aa.attribution_analysis_sk)"; 
    sql += " left join run_execution rex on(rex.attribution_analysis_sk=aa.attribution_analysis_sk)";  
    sql += " left join run_instance_cube_detail cd on(aa.attribution_analysis_sk=cd.attribution_analysis_sk)";           
    return sql;
  }
  
/**
 * Lists the analyses matching the filter in the caller's working work group, then adds display
 * names and run-state text to each.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
@Override
public List<AttributionAnalysisRep> getAttributionAnalyses(AttributionAnalysisFilter filter) {
  // only allow users to see attribution analyses of their working work group
  String workingWorkGroup = workGroupService.getWorkingWorkGroup();
  AttributionAnalysisResultSetExtractor runInstanceResultsSetExtractor = new AttributionAnalysisResultSetExtractor("aa_");
  String sql = getAttributionAnalysisSelectSql(new ArrayList());
  sql += " where";
  // The current user id is set on the filter before getFieldValues is read, so the user is part of
  // the bound values.
  final RiskUser user = RiskSessionHolder.getSession().getUser();
  filter.setCurrentUserId(user.getName());
  MapSqlParameterSource parameterSource = new MapSqlParameterSource(filter.getFieldValues());
  // The work group is bound by name next to the filter values; it comes from the session, not from
  // the filter.
  parameterSource.addValue("workGroupName", workingWorkGroup);
  
  // Filter conditions follow the bare where, and the work group constraint for alias aa is
  // appended after them.
  sql += FilterHelper.createSqlWhereCondition(filter,
          AttributionAnalysisFilter.FILTER_FIELDS_MAP);
  
  sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.NAMED, "aa");
  List<AttributionAnalysisRep> attributionAnalysisReps = (List)namedParameterJdbcTemplate.query(sql, 
          parameterSource,
          runInstanceResultsSetExtractor);
  // Each analysis costs two display-name lookups plus task translation, so a long list means many
  // lookups.
  for (AttributionAnalysisRep attributionAnalysis : attributionAnalysisReps) {
    populateAttributionAnalysisFields(attributionAnalysis);
    populateAttributionAnalysisRunStateFields(attributionAnalysis);
  } 
  return attributionAnalysisReps;
}

/**
 * Replaces stored user ids with display names from the proxy service, for both the last modifier
 * and the creator.
 */
private void populateAttributionAnalysisFields(AttributionAnalysisRep attributionAnalysis) {
  attributionAnalysis.setModifiedByName(wipProxyService.getUserDisplayName(attributionAnalysis.getModifiedBy()));
  attributionAnalysis.setCreatedByName(wipProxyService.getUserDisplayName(attributionAnalysis.getCreatedBy()));
}
  
  /**
   * Loads one analysis with items, output variables, results and scenarios. The ownership check
   * runs before any query, so an analysis outside the working work group fails there rather than
   * as not found.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public AttributionAnalysisRep getAttributionAnalysis(int attributionAnalysisSk) {
    logger.debug("getAttributionAnalysis for attributionAnalysisSk=" + attributionAnalysisSk);
    workGroupService.checkWorkGroupOwnership(attributionAnalysisSk, "attribution_analysis", "attribution_analysis_sk");
    
    List<String> aaiColumns = jdbcMetadataHelper.getAliasedColumns("attribution_analysis_item", "aai", "aai_");
    String sql = getAttributionAnalysisSelectSql(aaiColumns);
    // Items are joined only here and ordered by item_idx, so the DETAILS extractor receives them
    // in the order they were saved.
    sql += " left join attribution_analysis_item aai on(aai.attribution_analysis_sk=aa.attribution_analysis_sk)";
    sql += " where aa.attribution_analysis_sk = ?";
    sql += " order by aa.attribution_analysis_sk, aai.item_idx";
     
    List<AttributionAnalysisRep> mapList = (List)jdbcTemplate.query(sql, new Object[] {attributionAnalysisSk},
		new AttributionAnalysisResultSetExtractor("aa_", AttributionAnalysisResultSetExtractor.Depth.DETAILS));
    // No row means the key does not exist; the left joins cannot remove the aa row, so an existing
    // analysis yields at least one row.
    if (mapList.size() < 1) {
      throw new MimNotFoundException(MimErrorType.BAD_ID,
              Messages.getString("AttributionAnalysisServiceImpl.Error.AttributionAnalysisNotFound.txt"),
              Arrays.asList(RestUtils.getErrorDetailsJson(attributionAnalysisSk, "id")));
    }
    
    AttributionAnalysisRep attributionAnalysis = mapList.get(0);
    // Output variables and results are read in separate queries instead of being joined, which
    // would multiply the rows again.
    List<OutputVariableRep> outputVariables = jdbcTemplate.query("select * from run_x_output_var where attribution_analysis_sk = ?",
            new OutputVariableRefRepMapper(),
            new Object[] {attributionAnalysisSk});
    
    populateOutputVariableType(outputVariables);
    
    attributionAnalysis.setOutputVariables(outputVariables);

    List<RunInstanceResultRep> results = jdbcTemplate.query("select * from run_instance_result where attribution_analysis_sk = ?",
            new RunInstanceResultRepMapper(),
            new Object[] {attributionAnalysisSk});
    attributionAnalysis.setResults(results);
    
    RunInstanceRep sourceRun1 = attributionAnalysis.getSourceRun1();
    RunInstanceRep sourceRun2 = attributionAnalysis.getSourceRun2();
    // Scenario lists are fetched only when both source runs carry an id; otherwise they stay as
    // the extractor left them.
    if(sourceRun1.getId() != null && sourceRun2.getId() != null) {
	    
	    try {
	        List<String> scenarios1 = runInstanceService.getRunInstanceScenarios(sourceRun1.getSk());
	        List<String> scenarios2 = runInstanceService.getRunInstanceScenarios(sourceRun2.getSk());
	        attributionAnalysis.setScenarios1(scenarios1);
	        attributionAnalysis.setScenarios2(scenarios2);
	      } catch (MimNotFoundException e) {
	    	// attribution analysis id=1 falls back to the default scenarios
	    	if (attributionAnalysisSk != 1){
	    		// For every analysis other than key 1, a not-found error from the scenario lookup
	    		// is passed to the caller.
	    		throw e;
	    	}
	        // The same fixed list is used for both runs.
	        List<String> scenarioList = Arrays.asList(
	              "base",
	              "adverse",
	              "severe"
	        );
	        attributionAnalysis.setScenarios1(scenarioList);
	        attributionAnalysis.setScenarios2(scenarioList);
	    }
    }
    
    populateAttributionAnalysisFields(attributionAnalysis);
    populateAttributionAnalysisRunStateFields(attributionAnalysis);
    return attributionAnalysis;
  }
  
  /**
   * Reads the analysis at SUMMARY depth, without items and without any ownership check. Null is
   * returned both when no row exists and when the extractor yields more than one analysis.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private AttributionAnalysisRep getAAShallowOrNull(int id) {
    String sql = getAttributionAnalysisSelectSql(new ArrayList());
    sql += " where aa.attribution_analysis_sk = ?";     
    List<AttributionAnalysisRep> aaReps = (List)jdbcTemplate.query(
    		sql, 
    		new Object[] {id}, 
    		new AttributionAnalysisResultSetExtractor("aa_", AttributionAnalysisResultSetExtractor.Depth.SUMMARY));
    return (aaReps.size() == 1) ? aaReps.get(0) : null;
  }
  
  /**
   * Returns execution state for several analyses at once, after checking that all of them belong
   * to the working work group.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public List<AttributionAnalysisStateRep> getAttributionAnalysisRunStates(List<Integer> attributionAnalysisIds) {
    // Check attribution analysis ownership
    workGroupService.checkWorkGroupOwnership(attributionAnalysisIds, "attribution_analysis", "attribution_analysis_sk");
    
    // Builds one placeholder per id. With ids [4, 7] the parameter array built below is [4, 7,
    // workGroup]: the ids come first to match the in clause, and the work group comes last to
    // match the constraint appended after it.
    String inClause = JdbcUtils.getScalableInPlaceholdersExpr("attribution_analysis_sk", attributionAnalysisIds.size());
    String sql = "select attribution_analysis_sk, attribution_analysis_nm, work_group_nm, re.exec_status_cd, re.exec_progress_cd, re.error_type_cd, re.sequence_num";
    sql += ", re.exec_job_id, created_user_id, gen_code_only_flg, discard_cube_flg, re.completed_dttm, re.submitted_dttm, re.exec_type_cd from attribution_analysis ";
    // The using join needs attribution_analysis_sk in both tables; an analysis without a
    // run_execution row comes back with null execution columns.
    sql += " left join run_execution re using(attribution_analysis_sk)";
    sql += " where " + inClause;
    // The constraint is positional, so its value must stay the last element of params.
    sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL);
    
    String workingWorkGroup = workGroupService.getWorkingWorkGroup();
    ArrayList<Object> params = new ArrayList<>(attributionAnalysisIds);
    params.add(workingWorkGroup);
    List<AttributionAnalysisStateRep> attributionAnalysisRunStateReps = (List)jdbcTemplate.query(
        sql,
        params.toArray(new Object[0]),
        new AttributionAnalysisStateResultsSetExtractor());

    for (AttributionAnalysisStateRep attributionAnalysisRunStateRep : attributionAnalysisRunStateReps) {
      populateAttributionAnalysisRunStateFields(attributionAnalysisRunStateRep);
    }
    logger.trace(String.format("Got %d attribution analysis run statuses", attributionAnalysisRunStateReps.size()));
    return attributionAnalysisRunStateReps;
  }
  
  /**
   * Cancels a running analysis, checking permission first, then existence, then state.
   */
  @Override
  public void abortAttributionAnalysisRun(int attributionAnalysisSk) {
    validateCanAbortRun(attributionAnalysisSk);
    AttributionAnalysisRep attributionAnalysisRep = getAttributionAnalysis(attributionAnalysisSk);
    
    if (attributionAnalysisRep == null) {
      throw new MimBadRequestException(MimErrorType.BAD_ID, 
              Messages.getString("AttributionAnalysisServiceImpl.Error.CancelRunNotExists.txt"));
    }
   
    // When the state query returns no row, nothing is aborted and the method returns quietly; when
    // run tasks are absent, the abort still goes ahead.
    List<AttributionAnalysisStateRep> attributionAnalysisStateReps = getAttributionAnalysisRunStates(Arrays.asList(attributionAnalysisSk));
    if (attributionAnalysisStateReps.size() > 0) {
    	AttributionAnalysisStateRep repToAbort = attributionAnalysisStateReps.get(0);
    	// Only an unfinished task list can be cancelled; a terminated one is rejected with
    	// INVALID_STATE_TO_CANCEL.
    	if (repToAbort.getRunTasks() != null && repToAbort.getRunTasks().isTerminated()) {
            throw new MimBadRequestException(MimErrorType.INVALID_STATE_TO_CANCEL, 
                    Messages.getString("AttributionAnalysisServiceImpl.Error.CancelRunNotActive.txt"));
    	}
        runInstanceSystemService.abortAttributionAnalysisExecutionTask(attributionAnalysisSk);	
    }
  }

  /**
   * Rejects the cancel when the current user may not modify this analysis row.
   */
  private void validateCanAbortRun(Integer attributionAnalysisSk) {
    SecurityUtils.checkModificationAllowedNoMS(
        jdbcTemplate,
        attributionAnalysisSk,
        "attribution_analysis",
        "attribution_analysis_sk",
        Messages.getString("AttributionAnalysisServiceImpl.Error.NoPermissionToCancelRun.txt"));
  }
  
  /**
   * Fills display text on a state row; with no task list it returns before the progress and error
   * message are set.
   */
  private void populateAttributionAnalysisRunStateFields(AttributionAnalysisStateRep attributionAnalysisRunStateRep) {
    RunTaskList<RunTaskRep> runTaskList = attributionAnalysisRunStateRep.getRunTasks();
    if (runTaskList == null) {
      return;
    }
    populateRunTaskFields(runTaskList);
    
    String progressMessage = getRunProgress(attributionAnalysisRunStateRep);
    if (progressMessage != null) {
      attributionAnalysisRunStateRep.setExecutionProgressName(progressMessage);
    }
    RunInstErrorType errorType = attributionAnalysisRunStateRep.getErrorType();
    if (errorType != null) {
      // Error text is translated here only for state rows; the full analysis overload does not set
      // it.
      String errorMessage = Messages.getDbString(errorType);
      attributionAnalysisRunStateRep.setErrorMessage(errorMessage);
    }
  }

  /**
   * Same as the state overload but for a full analysis rep, and without the error message step.
   */
  private void populateAttributionAnalysisRunStateFields(AttributionAnalysisRep attributionAnalysisRep) {
    RunTaskList<RunTaskRep> runTaskList = attributionAnalysisRep.getRunTasks();
    if (runTaskList == null) {
        return;
      }
    populateRunTaskFields(runTaskList);
    
    String progressMessage = getRunProgress(attributionAnalysisRep);
    if (progressMessage != null) {
      attributionAnalysisRep.setExecutionProgressName(progressMessage);
    }
  }
  
  /**
   * Translates each task's status, step type and error type to display strings; null values are
   * left without a name.
   */
  private void populateRunTaskFields(RunTaskList<RunTaskRep> taskList) {
    if (taskList != null) {
      for (RunTaskRep taskRep : taskList) {
        ExecutionStatus status = taskRep.getState();
        if (status != null) {
          taskRep.setStateName(Messages.getDbString(status));
        }
        RunTaskType type = taskRep.getType();
        if (type != null) {
          taskRep.setStepName(Messages.getDbString(type));
        }
        RunInstErrorType errorType = taskRep.getErrorType();
        if (errorType != null) {
          taskRep.setErrorTypeName(Messages.getDbString(errorType));
        }
      }
    }
  }
  
  /**
   * Creates an analysis in a READ_COMMITTED transaction. Any MimException from the shared path is
   * rewrapped with a create-specific message; the wrapper is again a MimException, so the
   * rollbackFor rule still rolls the transaction back.
   */
  @Transactional(
          readOnly = false,
          propagation = Propagation.REQUIRED,
          isolation = Isolation.READ_COMMITTED,
          rollbackFor = MimException.class)
  @Override
  public AttributionAnalysisRep createAttributionAnalysis(
          AttributionAnalysisRep attributionAnalysis) {
    try {
      return createOrUpdateAttributionAnalysis(attributionAnalysis, true, null);
    } catch (MimException e) {
      String message = MessageFormat.format(Messages.getString("AttributionAnalysisServiceImpl.Error.AttributionAnalysisCannotBeCreated.fmt"), e.getMessage());
      throw new MimException(e, message);
    }
  }

  /**
   * Updates an analysis after checking work group ownership and modification permission, both
   * before any write; failures are rewrapped with an update-specific message.
   */
  @Transactional(
          readOnly = false,
          propagation = Propagation.REQUIRED,
          isolation = Isolation.READ_COMMITTED,
          rollbackFor = MimException.class)
  @Override
  public AttributionAnalysisRep updateAttributionAnalysis(AttributionAnalysisRep attributionAnalysis, String ifMatch) {
    try {
      int id = attributionAnalysis.getSk();
      workGroupService.checkWorkGroupOwnership(id, "attribution_analysis", "attribution_analysis_sk");
      // Check if modification is allowed.
      SecurityUtils.checkModificationAllowedNoMS(
              this.jdbcTemplate,
              id,
              "attribution_analysis",
              "attribution_analysis_sk",
              Messages.getString("AttributionAnalysisServiceImpl.Error.NoPermissionToModifyAttributionAnalysis.txt"));
      // ifMatch is passed on so the stored version can be compared after validation.
      return createOrUpdateAttributionAnalysis(attributionAnalysis, false, ifMatch);
    } catch (MimException e) {
      String message = MessageFormat.format(Messages.getString("AttributionAnalysisServiceImpl.Error.AttributionAnalysisCannotBeUpdated.fmt"), e.getMessage());
      throw new MimException(e, message);
    }
  }
  
  /**
   * Skips the check when no ifMatch is given; otherwise reloads the full analysis, which repeats
   * the ownership check, and compares it with the header value.
   */
  private void validatePrecondition(int mgmId, String ifMatch) {
    if (ifMatch == null) {
      return;
    }
    AttributionAnalysisRep attributionAnalysis = getAttributionAnalysis(mgmId);
    RestUtils.validatePreconditionMatches(attributionAnalysis, ifMatch);
  }

  /**
   * Shared save path: resolve run names, validate, write the analysis row and its child rows, then
   * generate code and either submit it or record status. Database errors before code generation
   * propagate. Failures from code generation or submission are recorded as task status instead,
   * and the saved rows are kept.
   */
  private AttributionAnalysisRep createOrUpdateAttributionAnalysis(
          AttributionAnalysisRep attributionAnalysis, boolean create, String ifMatch) {
    // Run references given only by name get their key here, before validation, so the validator
    // and later lookups work with keys.
    convertNameToId(attributionAnalysis.getSourceRun1());
    convertNameToId(attributionAnalysis.getSourceRun2());
    
    if (create){
      validator.validateNew(attributionAnalysis);    
    } else {
        // The precondition is checked after validation, so an invalid body fails before the stored
        // version is compared.
        validator.validate(attributionAnalysis);
        validatePrecondition(attributionAnalysis.getSk(), ifMatch);	
    }
    // Both statements below bind :modifiedBy and :updatedTime from the bean, so those fields must
    // be set first.
    JdbcUtil.setUpdatedFields(attributionAnalysis);
    
    Integer attributionAnalysisSk;
    try {
      if (create) {
        // created_user_id and updated_user_id both take :modifiedBy, so a new row starts with the
        // same creator and modifier.
        String sql =
                "insert into attribution_analysis (attribution_analysis_nm, work_group_nm, run_1_nm, run_2_nm, nodes_cnt, threads_cnt, crossclass_vars_txt, scenario_1_nm, scenario_2_nm, discard_cube_flg, "
                + "gen_code_only_flg, created_user_id, updated_user_id, updated_dttm) "
                + "values (:name, :workGroupName, :sourceRun1.name, :sourceRun2.name, :nodeCount, :threadCount, :crossClassVariables, :scenario1, :scenario2, :discardCube, :generateCodeOnly, :modifiedBy, "
                + ":modifiedBy, :updatedTime)";
        
        // The work group written is the session's working group, not a value from the request
        // body.
        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        BeanMapSqlParameterSource sqlParameters = new BeanMapSqlParameterSource(attributionAnalysis);
        sqlParameters.addValue("workGroupName", workingWorkGroup);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        // Only attribution_analysis_sk is requested from the key holder. The new key is written
        // back to the rep because item, output variable and task rows all refer to it.
        namedParameterJdbcTemplate.update(sql, sqlParameters, keyHolder, new String[] {"attribution_analysis_sk"});
        attributionAnalysisSk = SQLHelper.getKeyIntValue(keyHolder, "attribution_analysis_sk");
        attributionAnalysis.setSk(attributionAnalysisSk);
        
        // Every new analysis starts with this one fixed result row.
        sql = "insert into run_instance_result (attribution_analysis_sk, result_nm, result_type_cd, file_size)";
        sql += " values (?, 'results/code.sas', 'sasCode', 18090)";
        namedParameterJdbcTemplate.getJdbcOperations().update(sql, new Object[] {attributionAnalysisSk});
      } else {
    	// The old row is read before the update because cleanup locates the directory by the
    	// stored name and work group, which the update may change. Cleanup runs with force false,
    	// so a cube cleanup failure aborts the update.
    	AttributionAnalysisRep shallowAA = getAAShallowOrNull(attributionAnalysis.getSk());
    	cleanResultsAndCubes(shallowAA, false);

        attributionAnalysisSk = attributionAnalysis.getSk();
        String sql = "update attribution_analysis set attribution_analysis_nm=:name, run_1_nm=:sourceRun1.name, run_2_nm=:sourceRun2.name ";
        sql += ", crossclass_vars_txt=:crossClassVariables, scenario_1_nm=:scenario1, scenario_2_nm=:scenario2, discard_cube_flg=:discardCube, gen_code_only_flg=:generateCodeOnly"; 
        sql += ", nodes_cnt=:nodeCount, threads_cnt=:threadCount";
        sql += ", updated_user_id=:modifiedBy, updated_dttm=:updatedTime where attribution_analysis_sk=:sk";
        BeanMapSqlParameterSource sqlParameters = new BeanMapSqlParameterSource(attributionAnalysis);
        int rowsUpdated = namedParameterJdbcTemplate.update(sql, sqlParameters);
        // Any row count other than one is reported as a not-found error for this key.
        if (rowsUpdated != 1) {
          throw new MimNotFoundException(MimErrorType.BAD_ID,
                  Messages.getString("AttributionAnalysisServiceImpl.Error.AttributionAnalysisNotFound.txt"),
                  Arrays.asList(RestUtils.getErrorDetailsJson(attributionAnalysisSk, "id")));
        }
        // Items, output variables and the execution row are deleted here and rebuilt from the
        // request below, so an update fully replaces them. Removing run_execution also discards
        // the previous run state before new tasks are created.
        String deleteSql = "delete from attribution_analysis_item where attribution_analysis_sk = ?";
        namedParameterJdbcTemplate.getJdbcOperations().update(deleteSql, new Object[] {attributionAnalysisSk});
        deleteSql = "delete from run_x_output_var where attribution_analysis_sk = ?";
        namedParameterJdbcTemplate.getJdbcOperations().update(deleteSql, new Object[] {attributionAnalysisSk});
        deleteSql = "delete from run_execution where attribution_analysis_sk = ?";
        namedParameterJdbcTemplate.getJdbcOperations().update(deleteSql, new Object[] {attributionAnalysisSk});
      }

      
      List<AttributionFactorRep> groupedFactors = new ArrayList<>();
      // extract group items from grouping factors
      List<AttributionFactorRep> factors = attributionAnalysis.getFactors();
      // Group members are pulled out of each factor that has them and tagged with the owner's
      // position i in the factors list.
      for (int i = 0; i < factors.size(); i++) {
        AttributionFactorRep attributionFactorRep = factors.get(i);
        // remember which group owns group items
        Collection<AttributionFactorRep> groupItems = attributionFactorRep.getGroupItems() ;

        if (groupItems != null) {
          // order matters!
          for (AttributionFactorRep groupedFactor : groupItems) {
            // groupItemIdx points to the owner by its position; that position becomes the owner's
            // item_idx below only while the union keeps factors first and in their order.
            groupedFactor.setGroupItemIdx(i);
            //zero out the rest of the fields
            groupedFactor.setIdx(null);
            // The idx is cleared here and reassigned in the save loop, while the label stays null.
            groupedFactor.setLabel(null);
          }
          groupedFactors.addAll(groupItems);
        }
      }
      // order matters
      List<AttributionFactorRep> factorsToSave =  CollectionUtils .union(factors, groupedFactors);
      
      // Example: factors [portfolio, G with members a and b, logic] give members a and b
      // groupItemIdx 1. If the union yields that order, the saved item_idx values are portfolio 0,
      // G 1, logic 2, a 3, b 4.
      String factorsSql = "insert into attribution_analysis_item (attribution_analysis_sk, item_nm, type_cd, item_idx, label_txt, group_item_idx)"
              + " values (:attributionAnalysisId, :name, :type, :idx, :label, :groupItemIdx)";
      List<MapSqlParameterSource> sqlParametersList = new ArrayList<>();
      int i = 0;
      for (AttributionFactorRep factor : factorsToSave) {
        // The idx is reassigned sequentially across the combined list, overwriting any idx the
        // request carried.
        factor.setIdx(i);
        MapSqlParameterSource sqlParameters = new BeanMapSqlParameterSource(factor);
        sqlParameters.addValue("attributionAnalysisId", attributionAnalysis.getSk());
        // The type parameter is declared VARCHAR so the enum value is bound as a string.
        sqlParameters.registerSqlType("type", Types.VARCHAR);
        sqlParametersList.add(sqlParameters);
        i++;
      }
      // All items go in one batch; an empty factor list sends an empty batch.
      namedParameterJdbcTemplate.batchUpdate(factorsSql, sqlParametersList.toArray(new SqlParameterSource[0]));
      persistOutputVars(attributionAnalysis);
    } catch (DataAccessException e) {
      logger.error("Database error:",  e);
      // Only a duplicate on the attribution_analysis_ux constraint becomes a name conflict
      // carrying the analysis name; every other database error is rethrown unchanged after
      // logging.
      if (e instanceof DuplicateKeyException && JdbcUtil.isExceptionAbout(e, "attribution_analysis_ux")) {
              String message = MessageFormat.format(
                      Messages.getString("AttributionAnalysisServiceImpl.Error.AttributionAnalysisNameAlreadyExists.fmt"), 
                      attributionAnalysis.getName());
              throw new MimConflictException(MimErrorType.DUPLICATE_NAME, message);
      }
      throw e;
    }
    // Code generation 
    ExecutionStatus status = ExecutionStatus.submitted;
    // errorType stays null on success and is the only flag the branch below tests;
    // codeGenSuccessful just feeds it.
    RunInstErrorType errorType = null;
    boolean codeGenSuccessful = true;
    StringBuilder generatedSASCode = new StringBuilder(1000);
    
    try {
      // Tasks are created before code generation and before any status update below.
      runInstanceSystemService.createRunTasks(attributionAnalysis);
      // The rep's work group name is replaced by source run 1's before code generation.
      attributionAnalysis.setWorkGroupName(attributionAnalysis.getSourceRun1().getWorkGroupName());
      codeGenSuccessful = generateCode(attributionAnalysis, generatedSASCode);
      if (!codeGenSuccessful) {
        status = ExecutionStatus.completedWithErrors;
        errorType = RunInstErrorType.genericErrorGeneratingCode;
      }
    } catch (Exception e) {
      // Any exception here, including one from task creation, is caught and turned into a codegen
      // error, so a generation failure does not roll back the saved analysis rows.
      logger.error("Codegen failed", e);
      status = ExecutionStatus.completedWithErrors;
      errorType = RunInstErrorType.genericErrorGeneratingCode;
    }
    // Submit job if the code generation succeeded, else update execution status in the db
    if (errorType == null) {
    	// On success the codeGen task is marked completed with the current time before submission
    	// is attempted.
    	runInstanceSystemService.updateAttributionAnalysisJobExecutionStatus(attributionAnalysis.getSk(), 
        RunTaskType.codeGen, ExecutionStatus.completed, null, new Timestamp(System.currentTimeMillis()));
      // Unless generate-code-only is set, the code is submitted as a job, a background thread
      // named after the analysis watches it, and the task is registered under the analysis key,
      // where abortAttributionAnalysisRun looks for it. Generate-only runs just refresh results.
      try {
        if (!attributionAnalysis.isGenerateCodeOnly()) {
          // Execute the run and update execution status
          String jobId = runInstanceSystemService.executeSingleTask(attributionAnalysis, generatedSASCode.toString());
          AttributionAnalysisExecutionTask attributionAnalysisExecutionTask = 
        		  runInstanceSystemService.createAttributeAnalysisExecutionTask(attributionAnalysis, jobId);
          backgroundService.startBackgroundThread(attributionAnalysisExecutionTask,
              String.format("Attribution Analysis Run Execution Thread - %s", attributionAnalysis.getName()));
          runInstanceSystemService.addAttributionAnalysisExecutionTask(attributionAnalysis.getSk(), attributionAnalysisExecutionTask);
        } else {
          runInstanceSystemService.refreshResults(attributionAnalysis);
        }
      } catch (Exception e) {
        // Submission failures are recorded on the runExecution task as completedWithErrors instead
        // of being thrown, and errorType is null on this path.
        runInstanceSystemService.updateAttributionAnalysisJobExecutionStatus(attributionAnalysis.getSk(), 
            RunTaskType.runExecution, ExecutionStatus.completedWithErrors, errorType, null);
      }
    } else {
    	// On codegen failure, results are refreshed first, then the codeGen task gets the failure
    	// status, the error type and the current time.
    	runInstanceSystemService.refreshResults(attributionAnalysis);
      runInstanceSystemService.updateAttributionAnalysisJobExecutionStatus(attributionAnalysis.getSk(), 
          RunTaskType.codeGen, status, errorType, new Timestamp(System.currentTimeMillis()));
    }
    // Returns a fresh read, so the caller sees the stored rows and task states rather than the
    // request object.
    return getAttributionAnalysis(attributionAnalysisSk);
  }

  /**
   * Writes one run_x_output_var row per output variable in a single batch, storing the enum
   * constant name of each type.
   */
  private void persistOutputVars(AttributionAnalysisRep attributionAnalysis) {
    List<OutputVariableRep> outputVariables = attributionAnalysis.getOutputVariables();
    List<Object[]> sources = new ArrayList<>();
    for (OutputVariableRep outVar : outputVariables) {
      sources.add(new Object[] {attributionAnalysis.getSk(), outVar.getName(), outVar.getType().name()});
    }
    
    String sql = "insert into run_x_output_var (attribution_analysis_sk, variable_nm, type_cd) values (?, ?, ?)";
    jdbcTemplate.batchUpdate(sql, sources);
  }
  
  /**
   * Checks permission for every id before deleting any, then deletes one at a time; an exception
   * on one id stops the loop, and the earlier ids are already removed.
   */
  @Override
  public void deleteAttributionAnalyses(List<Integer> ids, boolean force) {
    // Check if user is allowed to delete the analyses
    SecurityUtils.checkModificationAllowedNoMS(
            this.jdbcTemplate,
            ids,
            "attribution_analysis",
            "attribution_analysis_sk",
            "attribution_analysis_nm",
            Messages.getString("AttributionAnalysisServiceImpl.Error.NoPermissionToDeleteAttributionAnalyses.txt"),
            Messages.getString("AttributionAnalysisServiceImpl.AttributionAnalyses.title.txt"));
    for (Integer id : ids) {
      deleteAttributionAnalysis(id, force);
    }
  }
      
  /**
   * A key with no row is skipped silently; otherwise the cube, directory and result rows are
   * cleaned before the analysis row itself is deleted.
   */
  private void deleteAttributionAnalysis(int id, boolean force) {
    logger.debug("Deleting attribution analysis " + id);
    AttributionAnalysisRep repToDelete = getAAShallowOrNull(id);
    if (repToDelete == null) {
      return;
    }
    
    cleanResultsAndCubes(repToDelete, force);
    
    // Delete from the database
    String deleteSql = "delete from attribution_analysis where attribution_analysis_sk = ?";
    int count = jdbcTemplate.update(deleteSql, new Object[] { id });
    logger.debug(String.format("Deleted %d attribution analyses with ids: %s", count, id));
  }

/**
 * Cleans an analysis's files and result rows: first the cube, only when it was kept, then the run
 * directory, then the result rows. If cube cleanup throws, neither later step runs. The result
 * delete sits in finally, so it runs whether the directory deletion succeeds or throws.
 */
private void cleanResultsAndCubes(AttributionAnalysisRep repToDelete, boolean force) {
	// Try to clean the cube
    if (!repToDelete.isDiscardCube()) {
    	// discardCube true means no cube was kept, so there is nothing to clean.
    	cleanAACube(repToDelete, force);
    }
    // Try to delete the directory
    try {
      RunDirectoryStructure directoryStructure = directoryService.getAttributionAnalysisRunDirectoryStructure(
    	repToDelete.getName(),
        repToDelete.getWorkGroupName());
      directoryService.deleteDirectoryWithRename(directoryStructure.getRunInstanceDir());
    } catch (MimInternalErrorException e) {
      String message = MessageFormat.format(
              Messages.getString("ImplementationServiceImpl.error.CannotDeleteRunInstanceOutputDir.fmt"),
              repToDelete.getName(),
              e.getMessage());
      // Only MimInternalErrorException is rewrapped with the analysis name; other exceptions
      // propagate as they are.
      throw new MimInternalErrorException(message, e);
    } finally {
        TransactionStatus status = null;
        try {
            // Delete results from the database
            TransactionDefinition def = new DefaultTransactionDefinition();
            // DefaultTransactionDefinition uses PROPAGATION_REQUIRED. Inside the update
            // transaction this joins it, and the commit takes effect only with the outer one; with
            // no active transaction it starts and commits its own.
            status = transactionManager.getTransaction(def);
            jdbcTemplate.update("delete from run_instance_result where attribution_analysis_sk = ?", new Object[] { repToDelete.getSk() });
            transactionManager.commit(status);
          } catch (Exception e2) {
            // Rollback is attempted only for a transaction that was obtained and is not yet
            // completed; the failure is then logged as a warning and not rethrown.
            if (status != null && !status.isCompleted()) {
              transactionManager.rollback(status);
            }
            logger.warn(String.format("Failed to clear results on attribution analysis \"%s\"", repToDelete.getName()), e2);
          }
    }
}

  /**
   * Removes the result cube and its cube detail rows, and returns true only when both steps
   * complete. With force, failures are logged or ignored and false is returned. Without it,
   * MimInternalErrorException is rethrown as is, and any other exception is logged and wrapped.
   */
  private boolean cleanAACube(AttributionAnalysisRep attributionAnalysis, boolean force) {
    boolean cubeCleaned = false;
    try {
      RunDirectoryStructure directoryStructure = directoryService.getAttributionAnalysisRunDirectoryStructure(
        attributionAnalysis.getName(),
        attributionAnalysis.getWorkGroupName());
      runInstanceService.cleanRiskCube(
        directoryService.getResultCubeDescriptors(
            directoryStructure,
            attributionAnalysis.getName()),
          attributionAnalysis.getSk());
      // The cube detail rows are deleted only after the cube itself was cleaned.
      jdbcTemplate.update("delete from run_instance_cube_detail where attribution_analysis_sk=?", attributionAnalysis.getSk());
      cubeCleaned = true;
    } catch (MimInternalErrorException me) {
      if (!force) {
        throw me;
      }
    } catch (Exception e) {
      String dbgMessage = MessageFormat.format(
              Messages.getDebugString("ImplementationServiceImpl.error.CannotDeleteRunInstanceRiskCubes.fmt"),
              attributionAnalysis.getName());
      logger.error(dbgMessage, e);
      // Don't throw an exception if the cube deletion is forced. 
      if (!force) {
        String message = MessageFormat.format(
                Messages.getString("ImplementationServiceImpl.error.CannotDeleteRunInstanceRiskCubes.fmt"),
                attributionAnalysis.getName());
        throw new MimInternalErrorException(message, e);
      }
    }    
    return cubeCleaned;
  }

  /**
   * Names the sections generateDefaults can compute; ALLOWABLE_VALUES lists the same six names as
   * one string.
   */
  public static enum AttributionAnalysisField {
	  outputVariables, scenarios, columnDifference, factors, crossClassVariables, gridConfiguration;
	  public static final String ALLOWABLE_VALUES = "{outputVariables,scenarios,columnDifference,factors,crossClassVariables,gridConfiguration}";
	  /**
	   * A null list selects every field; otherwise the field's constant name must appear exactly,
	   * so ["scenarios"] selects only the scenario lists.
	   */
	  public static boolean hasField(List<String> fields, AttributionAnalysisField field) {
		  return (fields == null) || fields.contains(field.name());
	  }
  }		
	
  /**
   * Computes defaults for a new analysis from its two source runs, filling only the sections
   * selected by fields; discardCube is set in every case. Run names are resolved to keys on the
   * input runs, so those input objects are modified.
   */
  @Override
  public AttributionAnalysisRep generateDefaults(AttributionAnalysisRep inputAttributionAnalysis, List<String> fields) {
    AttributionAnalysisRep defaultsAttributionAnalysis = new AttributionAnalysisRep();
    RunInstanceRep sourceRun1 = inputAttributionAnalysis.getSourceRun1();
    RunInstanceRep sourceRun2 = inputAttributionAnalysis.getSourceRun2();
    convertNameToId(sourceRun1);
    convertNameToId(sourceRun2);
    RunInstanceRep run1 = runInstanceService.getRunInstance(sourceRun1.getSk());
    RunInstanceRep run2 = runInstanceService.getRunInstance(sourceRun2.getSk());
    
    // The input run references, now carrying keys, are returned rather than the loaded run
    // instances.
    defaultsAttributionAnalysis.setSourceRun1(inputAttributionAnalysis.getSourceRun1());
    defaultsAttributionAnalysis.setSourceRun2(inputAttributionAnalysis.getSourceRun2());
    
    // Runs are validated before any section is computed.
    validator.validateRuns(run1, run2);
    
    if (AttributionAnalysisField.hasField(fields, AttributionAnalysisField.outputVariables)) {
        // Common output variables
        List<OutputVariableRep> commonOutVariables = getCommonOutputVars(run1, run2);
        // getCommonOutputVars throws when the runs share no eligible output variable, so this
        // section can fail the whole request.
        populateOutputVariableType(commonOutVariables);
  	    defaultsAttributionAnalysis.setOutputVariables(commonOutVariables);
    }
    if (AttributionAnalysisField.hasField(fields, AttributionAnalysisField.scenarios)) {
        // Run scenario names
        List<String> scenarios1 = runInstanceService.getRunInstanceScenarios(run1.getSk());
        List<String> scenarios2 = runInstanceService.getRunInstanceScenarios(run2.getSk());
        defaultsAttributionAnalysis.setScenarios1(scenarios1);
        defaultsAttributionAnalysis.setScenarios2(scenarios2);
    }
    if (AttributionAnalysisField.hasField(fields, AttributionAnalysisField.columnDifference)) {
        // Input data column difference
        String libname = DirectoryType.INPUT_PORFOLIO.getLibname();
        // Columns come from each run's portfolio dataset in the input portfolio library, and the
        // disjunction of the two lists is stored.
        List<String> portColumns1 = directoryService.getDatasetColumns(run1.getPortfolioDataName(), libname);
        List<String> portColumns2 = directoryService.getDatasetColumns(run2.getPortfolioDataName(), libname);
        List<String> portColumnDifference = new ArrayList<>(CollectionUtils.disjunction(portColumns1, portColumns2));
        DataColumnsRep columnDifference = new DataColumnsRep();
        columnDifference.setPortfolioColumns(portColumnDifference);
        defaultsAttributionAnalysis.setColumnDifference(columnDifference);
        
        // Mitigation and counterparty differences are set only when both runs name such a dataset;
        // otherwise those lists stay unset.
        if (run1.getMitigationDataName() != null && run2.getMitigationDataName() != null) {
            libname = DirectoryType.INPUT_MITIGATION_DATA.getLibname();
            List<String> mitColumns1 = directoryService.getDatasetColumns(run1.getMitigationDataName(), libname);
            List<String> mitColumns2 = directoryService.getDatasetColumns(run2.getMitigationDataName(), libname);
            List<String> mitColumnDifference = new ArrayList<>(CollectionUtils.disjunction(mitColumns1, mitColumns2));
            columnDifference.setMitigationColumns(mitColumnDifference);
          }
        
        if (run1.getCounterpartyDataName() != null && run2.getCounterpartyDataName() != null) {
            libname = DirectoryType.INPUT_COUNTERPARTY_DATA.getLibname();
            List<String> cptyColumns1 = directoryService.getDatasetColumns(run1.getCounterpartyDataName(), libname);
            List<String> cptyColumns2 = directoryService.getDatasetColumns(run2.getCounterpartyDataName(), libname);
            List<String> cptyColumnDifference = new ArrayList<>(CollectionUtils.disjunction(cptyColumns1, cptyColumns2));
            columnDifference.setCounterpartyColumns(cptyColumnDifference);
          }
    }
    if (AttributionAnalysisField.hasField(fields, AttributionAnalysisField.factors)) {
        // Factors
        List<AttributionFactorRep> factors = new ArrayList<>();
        // Factors are listed as portfolio, shared risk factors, shared risk data object types,
        // computed method when shared, and logic last.
        factors.add(new AttributionFactorRep(AttributionItemType.portfolio, getFactorName(AttributionItemType.portfolio)));
        // Factors that are common between runs
        List<String> riskFactors1 = runInstanceService.getRunInstanceRiskFactors(run1.getSk());
        // When both runs use the same economic data name, run 1's risk factors are reused instead
        // of queried again.
        List<String> riskFactors2 = run1.getEconomicDataName().equals(run2.getEconomicDataName()) ? riskFactors1 : 
        	runInstanceService.getRunInstanceRiskFactors(run2.getSk());
        List<String> commonRiskFactors = CollectionUtils.intersection(riskFactors1, riskFactors2);
 
        for (String string : commonRiskFactors) {
          factors.add(new AttributionFactorRep(AttributionItemType.riskFactor, string));
        }
        //for RDO
        factors.addAll(getRdoFactors(run1, run2));
        // check at least 1 common non-backtesting computedMethod and one is specified
        Collection<MipProgramRep> commonComputedMethod = getCommonComputedMethodsForAA(run1, run2);
        // getCommonComputedMethodsForAA removes backtesting programs from the loaded runs' own
        // lists; a single computed method factor stands for all shared ones.
        if (commonComputedMethod.size() > 0) {
          factors.add(new AttributionFactorRep(AttributionItemType.computedMethod, getFactorName(AttributionItemType.computedMethod)));
        }
        factors.add(new AttributionFactorRep(AttributionItemType.logic, getFactorName(AttributionItemType.logic)));
        // set readable type name
        for (AttributionFactorRep factor : factors ) {
          // typeName is filled from the type only where a factor has none yet.
          if (factor.getTypeName() == null) {
            factor.setTypeName(Messages.getDbString(factor.getType()));
          }
        }
        defaultsAttributionAnalysis.setFactors(factors);
    }
    if (AttributionAnalysisField.hasField(fields, AttributionAnalysisField.crossClassVariables)) {
        // Cross class variables
        List<String> crossClassVars1 = parseCrossClassVars(getCrossClassVars(run1));
        // Each run's default cross class statement comes from the code generator. The shared
        // variables are joined with spaces into a new statement, so shared [b] gives
        // "crossclassvars  b;" with two spaces after the keyword.
        List<String> crossClassVars2 = parseCrossClassVars(getCrossClassVars(run2));
        List<String> crossClassVars = CollectionUtils.intersection(crossClassVars1, crossClassVars2); 
        String crossClassVarsStr = String.format("crossclassvars  %s;", StringUtils.join(crossClassVars, " "));
        defaultsAttributionAnalysis.setCrossClassVariables(crossClassVarsStr);
    }
    if (AttributionAnalysisField.hasField(fields, AttributionAnalysisField.gridConfiguration)) {
        // node configuration
        Integer maxNodes = directoryService.getMaxGridNodes();
        // A missing maximum node count becomes "ALL"; the thread count is stored as returned.
        String nodesStr = maxNodes == null ? "ALL" : String.valueOf(maxNodes);
        Integer threads = gridConfigurationService.getGridNThreads();
        defaultsAttributionAnalysis.setNodeCount(nodesStr);
        defaultsAttributionAnalysis.setThreadCount(threads);
    }
    defaultsAttributionAnalysis.setDiscardCube(true);
    return defaultsAttributionAnalysis;
  }
  
  /**
   * Maps the six factor types that have a fixed name; any other type, such as riskFactor or group,
   * reaches the RuntimeException.
   */
  private String getFactorName(AttributionItemType type) {
    switch (type) {
    case portfolio:
      return "portfolio";
    case logic:
      return "logic";
    case computedMethod:
      return "computed_method";
    case cashFlowRiskDataObject:
      return "cash_flow";
    case valueRiskDataObject:
      return "value_data";
    case pmxRiskDataObject:
      return "pmx_data";
    }
    throw new RuntimeException("we don't have factor name for an unexpected type " + type);
  }

  /**
   * Package-visible helper that sets a display name from each variable's type; variables without a
   * type are left unchanged.
   */
  static void populateOutputVariableType(Collection<OutputVariableRep> outputVariables) {
    for (OutputVariableRep outputVariableRep : outputVariables) {
      if (outputVariableRep.getType() != null) {
        outputVariableRep.setTypeName(Messages.getDbString(outputVariableRep.getType()));
      }
    }
  }

  /**
   * Returns the computed methods shared by both runs after backtesting programs are removed. The
   * filter calls change the runs' own lists in place. If either list is null or empty, a new empty
   * list is returned and nothing is filtered.
   */
  static List<MipProgramRep> getCommonComputedMethodsForAA(RunInstanceRep run1, RunInstanceRep run2) {
    List<MipProgramRep>  computedMethods1 = run1.getComputedMethods();
    List<MipProgramRep>  computedMethods2 = run2.getComputedMethods();
    if (    org.apache.commons.collections.CollectionUtils.isNotEmpty(computedMethods1)
        &&  org.apache.commons.collections.CollectionUtils.isNotEmpty(computedMethods2)
        ) {
      org.apache.commons.collections.CollectionUtils.filter(computedMethods1, new NonBackTestingMetricProgram());
      org.apache.commons.collections.CollectionUtils.filter(computedMethods2, new NonBackTestingMetricProgram());
      return CollectionUtils.intersection(computedMethods1, computedMethods2);
    } else {
      return new ArrayList<>();
    }
  }
  
  /**
   * Both overloads pass key, name, execution status and progress key to the same helper; they
   * differ only in the rep type they read.
   */
  @Override
  public String getRunProgress(AttributionAnalysisStateRep attributionAnalysisStateRep) {
    return runProgressHelper.getRunProgressMessage(attributionAnalysisStateRep.getSk(), 
    		attributionAnalysisStateRep.getName(),
    		attributionAnalysisStateRep.getRunExecutionStatus(),
    		attributionAnalysisStateRep.getExecutionProgressKey());
  }

  @Override
  public String getRunProgress(AttributionAnalysisRep attributionAnalysisRep) {
    return runProgressHelper.getRunProgressMessage(attributionAnalysisRep.getSk(), 
    		attributionAnalysisRep.getName(),
    		attributionAnalysisRep.getRunExecutionStatus(),
    		attributionAnalysisRep.getExecutionProgressKey());
  }
  
  /**
   * Builds a fresh generator with a new code generation context on each call; any exception,
   * checked or not, is wrapped in a RuntimeException.
   */
  private String getCrossClassVars(RunInstanceRep run2) {
    try {
      HPRiskGeneratorWLua cg =
              new HPRiskGeneratorWLua(createCodeGenContext(), null, false, false);
      String crossClassVars2 = cg.getDefaultCrossClassVars(run2.getPortfolioDataName());
      return crossClassVars2;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Lower-cases the text, keeps what lies between the last keyword and the last semicolon, then
   * splits on single spaces. Example: "CrossClassVars A  B;" gives [a, "", b], since two spaces
   * leave an empty entry. Text without the keyword is left as is by the regex and split as a
   * whole.
   */
  private static List<String> parseCrossClassVars(String crossClassVars) {
    return Arrays.asList(crossClassVars.toLowerCase().replaceFirst("(?s).*crossclassvars\\s*(.*);.*", "$1").split(" "));
  }
  
  /**
   * Each context asks the connection factory for a workspace twice, once directly and once inside
   * getSASJDBCConnection.
   */
  private CodeGenContext createCodeGenContext() throws Exception {
    CodeGenContext cgcontext = new CodeGenContext();
    cgcontext.setSASJDBCConnection(getSASJDBCConnection());
    cgcontext.setWorkspaceServiceInterface(getWorkspaceServiceInterface());
    cgcontext.setDirectoryService(directoryService);
    cgcontext.setWorkGroupService(workGroupService);
    return cgcontext;
  }

  private WorkspaceServiceInterface getWorkspaceServiceInterface() throws Exception {
    // The workspace connection is requested for the current session.
    WorkspaceServiceInterface wsi = sasConnectionFactory.connect(RiskSessionHolder.getSession());
    return wsi;
  }

  private Connection getSASJDBCConnection() throws Exception {
    WorkspaceServiceInterface wsi = getWorkspaceServiceInterface();
    // The JDBC connection is opened on top of a workspace from the session, with null as the
    // second argument.
    return sasJDBCFactory.connect(wsi, null);
  }
  
  /**
   * Adds one factor per risk data object type found in both runs; if either run has no risk data
   * maps, the list is empty. The shared types are collected in a HashSet, so these factors follow
   * hash iteration order, not the runs' order.
   */
  private List<AttributionFactorRep> getRdoFactors(RunInstanceRep run1, RunInstanceRep run2) {
    ArrayList<AttributionFactorRep> factors = new ArrayList<>();
    if (run1.getRiskDataMaps() != null && run2.getRiskDataMaps() != null) {
      HashSet<RiskDataObjectRep> rdos1 = getRdoSet(run1);
      HashSet<RiskDataObjectRep> rdos2 = getRdoSet(run2);
      // The intersection relies on the equals and hashCode of RiskDataObjectRep to match objects
      // from the two runs.
      Collection<RiskDataObjectRep> commonRdos = org.apache.commons.collections.CollectionUtils.intersection(rdos1, rdos2);
      Set<RiskDataObjectType> commonRdoTypes = new HashSet<>();
      for (RiskDataObjectRep riskDataObjectRep : commonRdos) {
        commonRdoTypes .add(riskDataObjectRep.getType());
      }
      for (RiskDataObjectType type : commonRdoTypes) {
        factors.add(createRDOFactor(type));
      }
      return factors;
    } else {
      return factors;
    }
  }

  /**
   * Collects each map's risk data object into a set, so equal objects used by several maps count
   * once.
   */
  private HashSet<RiskDataObjectRep> getRdoSet(RunInstanceRep run) {
    HashSet<RiskDataObjectRep> rdoToNameMap = new HashSet<>();
    for (RiskDataMapRep rdoMapItem : run.getRiskDataMaps()) {
      RiskDataObjectRep rdo = rdoMapItem.getRiskDataObject();
      rdoToNameMap.add(rdo);
    }
    return rdoToNameMap;
  }

  /**
   * Only the cashFlow, pmxData and valueData types become factors; any other type throws
   * IllegalArgumentException.
   */
  private AttributionFactorRep createRDOFactor(RiskDataObjectType type) {
    switch (type) {
    case cashFlow:
      return new AttributionFactorRep(AttributionItemType.cashFlowRiskDataObject, getFactorName(AttributionItemType.cashFlowRiskDataObject));
    case pmxData:
        return new AttributionFactorRep(AttributionItemType.pmxRiskDataObject, getFactorName(AttributionItemType.pmxRiskDataObject));
    case valueData:
        return new AttributionFactorRep(AttributionItemType.valueRiskDataObject, getFactorName(AttributionItemType.valueRiskDataObject));
    default:
    	throw new IllegalArgumentException("Unsupported type: " + type);
    }
  }

  /**
   * Looks a run up by name only when it has no id but has a name, and stores the first match's key
   * on the given rep. No match is a bad request naming the run; with several matches, the first
   * one returned wins.
   */
  private void convertNameToId(RunInstanceRep run) {
    if (run.getId() == null && run.getName() != null) {
      Map<String, String> values = new HashMap<>();
      values.put("name", run.getName());
      List<RunInstanceRep> runInstances = runInstanceService.getRunInstances(new RunInstanceFilter(values));
      if (runInstances.isEmpty()) {
        throw new MimBadRequestException(MimErrorType.NAME_NOT_FOUND,
                Messages.getString("ImplementationServiceImpl.error.RunInstanceNotFound.txt"),
                Arrays.asList(run.getName()));
      }    
      RunInstanceRep runWithId = runInstances.get(0);
      run.setSk(runWithId.getSk());
    }
  }  
  
  /**
   * Returns result factors for one analysis, scenario and output variable once the run is
   * finished. Group result rows get the member list of the saved factor with the same name.
   * MimException passes through, and anything else becomes an internal error.
   */
  @Override
  public List<AttributionFactorRep> getFactorValues(final int attributionAnalysisSk, final String scenario,  final String outputVariable) {
    List<AttributionFactorRep> items = null;
    try {
      AttributionAnalysisRep attributionAnalysis = getAttributionAnalysis(attributionAnalysisSk);
      // Results are read only from a terminated run; a running one is rejected as an invalid
      // request.
      if (!attributionAnalysis.isTerminated()) {
        throw new MimBadRequestException(MimErrorType.INVALID_REQUEST, 
                Messages.getString("AttributionAnalysisServiceImpl.Error.ViewResultsRunStillExecuting.txt"));
      }
      List<AttributionFactorRep> factors = attributionAnalysis.getFactors();
      items =     retrieveAnalysisResults(attributionAnalysis.getName(), outputVariable, scenario);
      // set group items
      for (AttributionFactorRep factorRep : items) {
        // Names are compared exactly; a group with no saved factor of the same name keeps no
        // members, and if several match, the last one wins.
        if (factorRep.getType() == AttributionItemType.group) {
          for (AttributionFactorRep factor : factors) {
            if (factor.getName().equals(factorRep.getName())) {
              factorRep.setGroupItems(factor.getGroupItems());
            }
          }
        }
      }
      
      return items;
    } catch (MimException e) {
      throw e;
    } catch (Exception e) {
      throw new MimInternalErrorException(
              Messages.getString("AttributionAnalysisServiceImpl.Error.AttributionAnalysisResultsCouldNotBeRetrieved.txt"), e);
    }
  }
  
  /**
   * Returns a file (or, more precisely, a fileref) for a certain results file 
   * associated with a given run. 
   */
  @Override
  public FilerefServiceInterface getRunResultsFile(final int runInstanceKey, final String resultName) throws MimException {
    // Resolves and validates the path, checks that the file exists, then assigns a fileref for it
    // through the workspace file service.
    try {
      String filePathAndName = getResultsFilePath(runInstanceKey, resultName);
      FileServiceInterface fileService = getFileService();
      // A valid name with no file behind it is reported as not found rather than as an internal
      // error.
      if (!fileService.doesFileExist(filePathAndName)) {
        throw new MimNotFoundException(MimErrorType.INVALID_RESULT_TYPE, 
                "File not found.",
                Arrays.asList(resultName));
      }
      AssignFileref assignment = new AssignFileref();
      assignment.setExternalFile(filePathAndName);
      return fileService.assignFileref(assignment);
    } catch (MimException e) {
      // MimExceptions keep their own type; everything else is logged and becomes an internal
      // error.
      throw e;
    } catch (Exception e) {
      String dbgMessage = Messages.getDebugString("ImplementationServiceImpl.error.GetRunResults.txt");
      logger.error(dbgMessage, e);
      String message = Messages.getString("ImplementationServiceImpl.error.GetRunResults.txt");
      throw new MimInternalErrorException(message, e);
    }
  }

  /**
   * Turns a result name into a full path under the analysis's run directory. The name is validated
   * before the ownership check, and the directory is located by the stored analysis name and work
   * group.
   */
  @Nonnull
  private String getResultsFilePath(final int runInstanceKey, final String resultName) {
    try {
      // Splitting on "/" gives the segments checked below, so "folder/file" gives two segments.
      String[] subPathArray = resultName.split("/");
      validateResourceName(resultName, subPathArray);
      workGroupService.checkWorkGroupOwnership(runInstanceKey, "attribution_analysis", "attribution_analysis_sk");
      AttributionAnalysisRep attributionAnalysisRep = getAAShallowOrNull(runInstanceKey);
      RunDirectoryStructure runInstancePaths = directoryService.getAttributionAnalysisRunDirectoryStructure(
    		  attributionAnalysisRep.getName(), attributionAnalysisRep.getWorkGroupName());
      String runInstanceDir = runInstancePaths.getRunInstanceDir();
      String filePath = directoryService.getFastSubDirPath(runInstanceDir, subPathArray);
      return filePath;
    } catch (MimException e) {
      throw e;
    } catch (Exception e1) {
      logger.error(Messages.getDebugString("ImplementationServiceImpl.error.OutputDirsException.txt"), e1);
      throw new MimInternalErrorException(Messages.getString("ImplementationServiceImpl.error.OutputDirsException.txt"), e1);
    }
  }
  
  /**
   * Accepts only a name of exactly two segments, none starting with "..", whose first segment is a
   * flexible results folder or whose full text is a fixed result path key. For example, "a/b/c"
   * fails on length and "../x" fails on the dot check. Failures are logged and reported as
   * FILE_NOT_FOUND.
   */
  private static void validateResourceName(String resultName, String[] subPathArray) {
    if (subPathArray.length != 2 || hasDots(subPathArray) || !(RunDirectoryStructure.FLEXIBLE_RESULTS_FOLDERS.contains(subPathArray[0]) ||
            RunDirectoryStructure.getFixedResultFilePath().containsKey(resultName))) {
      logger.error(String.format("Result not found: \"%s\"", resultName));
      throw new MimNotFoundException(MimErrorType.FILE_NOT_FOUND, 
              Messages.getString("ImplementationServiceImpl.error.ResultNotFound.txt"), 
              Arrays.asList(resultName));
    }
  }

  /**
   * Only a leading ".." is caught; a segment such as "a..b" passes.
   */
  private static boolean hasDots(String[] subPathArray) {
    for (String part : subPathArray) {
      if (part.startsWith("..")) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Generates the attribution code and, when there is any, wraps it into the full program in
   * sasCode. Returns false only when the generator reports failure; empty generated code returns
   * true with sasCode left untouched.
   */
  private boolean generateCode(AttributionAnalysisRep analysisRep, StringBuilder sasCode) throws Exception {
	// Dataset names on both source runs are expanded to full names in place before the spec is
	// built.
	populateDatasetsWithFullName(analysisRep.getSourceRun1());
	RunInstanceRep run2 = analysisRep.getSourceRun2();
	populateDatasetsWithFullName(run2);
	// Only run 2's computed method ids are resolved to program reps here.
	List<Integer> computedMethodIds = run2.getComputedMethodIds();
	if (computedMethodIds.size() > 0) {
	   List<MipProgramRep> computedMethods = mipProgramService.getProgramReps(computedMethodIds);
	   run2.setComputedMethods(computedMethods);
	}	    	    
    // The function set data names of each run are handed to the spec separately.
    AttributionAnalysisCodeGenSpec spec = new AttributionAnalysisCodeGenSpec(analysisRep);
    List<FunctionSetRep> run1FunctionSets = runInstanceService.getFunctionSetsForTheRun(analysisRep.getSourceRun1());
	spec.setRun1FunctionSets(CollectionUtils.getDataNames(run1FunctionSets));	    	    
    List<FunctionSetRep> run2FunctionSets = runInstanceService.getFunctionSetsForTheRun(analysisRep.getSourceRun2());
    spec.setRun2FunctionSets(CollectionUtils.getDataNames(run2FunctionSets));	    
    AttributionAnalysisCodeGenerator cg =
      new AttributionAnalysisCodeGenerator(
              spec,
              createCodeGenContext(),
              gridConfigurationService);
    cg.generateCode();
    if (!cg.isGenerationSuccessful()) {
      return false;
    }
    String code = spec.getCode();
    if (StringUtils.isEmpty(code)) {
      return true;
    }

    // The log path comes from the generator's output directories, so it is read only after
    // generateCode.
    String logFile = cg.getOutputDirectories().getResultFileFullPath(RunResultType.runLog);

    // ERRORABEND makes SAS stop on an error, and PROC PRINTTO redirects the log to the run log
    // file. The filename statement is written even when the path is empty, but the redirect only
    // when it is not.
    sasCode.append("option ERRORABEND;\n");
    sasCode.append("%let _submit_in_mip_ = 1;\n");
    sasCode.append("filename _cgenlog \"" + logFile + "\" encoding=\"UTF-8\";\n");
    if (!StringUtils.isEmpty(logFile)) {
      sasCode.append("proc printto log=_cgenlog; run;\n");
    }
    sasCode.ensureCapacity(code.length());
    sasCode.append(code);
    // After the code, the program ends any running procedure, restores the default log and clears
    // the file reference, undoing the prologue in reverse order.
    sasCode.append("\n\n\n\nquit;\n");
    sasCode.append("proc printto log=log; run;\n");
    sasCode.append("filename _cgenlog clear;");
    return true;
  }

  /**
   * Each call obtains a workspace for the session and takes its file service.
   */
  private FileServiceInterface getFileService() throws Exception {
    FileServiceInterface fileService = getWorkspaceServiceInterface().getFileService();
    return fileService;
  }
  
  /**
   * Reads result rows from the analysis_results table in the analysis's results folder, under the
   * working work group's attribution output directory, through the libref _MIPAR on the mva
   * template.
   */
  private List<AttributionFactorRep> retrieveAnalysisResults(final String analysisName, final String outputVariableName, @Nullable final String scenarioName) throws Exception {
    String dirPath = directoryService.getDirPath(DirectoryType.OUTPUT_ATTRIBUTIONS, workGroupService.getWorkingWorkGroup());
    String libPath = directoryService.getFastSubDirPath(dirPath, analysisName, "results");
    return directoryService.executeWithinLibref("_MIPAR", libPath, true, new DirectoryHelper.LibrefCallable<List<AttributionFactorRep>>() {

      @SuppressWarnings({"unchecked", "rawtypes"})
      @Override
      public List<AttributionFactorRep> call(String libref, String datasetName, String librefPath) {
        String sql = String.format("select * from %s.%s", libref, "analysis_results");
        // A given scenario is matched case-insensitively as a bound parameter; without one, the
        // rows of the smallest scenario_name in the table are returned.
        if (StringUtils.isNotEmpty(scenarioName)) {
          sql += String.format(" where lower(scenario_name) = lower(?)");
        } else {
          sql += String.format(" where lower(scenario_name) = lower((select min(scenario_name) from %s.%s))", libref, "analysis_results");
        }
        // Rows are sorted by the column named order.
        sql += " order by order";
        // The extractor is built with the requested output variable name.
        AttributionFactorResultSetExtractor extractor = new AttributionFactorResultSetExtractor(outputVariableName);
        return StringUtils.isNotEmpty(scenarioName) ?
            (List) sasJdbcTemplate.query(sql, extractor, new Object[]{scenarioName}) :
              (List) sasJdbcTemplate.query(sql, extractor);
      }
    });
  }
  
  /**
   * Returns the output variables effective in both runs that pass the attribution predicate, whose
   * filter removes the rest in place. An empty result is a bad request whose details list each
   * run's own variables.
   */
  @Override
  public List<OutputVariableRep> getCommonOutputVars(RunInstanceRep run1, RunInstanceRep run2) {
    List<OutputVariableRep> outVars1 = runInstanceService.getRunEffectiveOutputVariables(run1.getSk());
    List<OutputVariableRep> outVars2 = runInstanceService.getRunEffectiveOutputVariables(run2.getSk());
    List<OutputVariableRep> commonOutVars = CollectionUtils.intersection(outVars1, outVars2);
    org.apache.commons.collections.CollectionUtils.filter(commonOutVars, new OutputVariableForAAPredicate());
    if (commonOutVars.isEmpty()) {
            throw new MimBadRequestException(MimErrorType.NO_COMMON_VARS,
                    MessageFormat.format(Messages.getString("AttributionAnalysisServiceImpl.Error.NoCommonOutVarsBetweenRuns.fmt"),
                    run1.getName(),
                    run2.getName()
                    ),
                    Arrays.asList(
                    MessageFormat.format(Messages.getString("AttributionAnalysisServiceImpl.Error.OutVarsForRun.fmt"),
                    run1.getName(),
                    CollectionUtils.joinWithComma(CollectionUtils.getNames(outVars1))),
                    MessageFormat.format(Messages.getString("AttributionAnalysisServiceImpl.Error.OutVarsForRun.fmt"),
                    run2.getName(),
                    CollectionUtils.joinWithComma(CollectionUtils.getNames(outVars2)))
            ));
    }
    return commonOutVars;
  }
  
 /**
  * Expands each non-empty dataset name that has no libref to its full name under the matching
  * input directory type, changing the run in place. Risk data map names use their risk data
  * object's type; maps without a risk data object are left unchanged.
  */
 public static void populateDatasetsWithFullName(RunInstanceRep runInstance) {
	    String dataSetName;
		dataSetName = runInstance.getPortfolioDataName();
		if(StringUtils.isNotEmpty(dataSetName) && !DirectoryHelper.isDataWithLibref(dataSetName)){
	        runInstance.setPortfolioDataName(DirectoryHelper.getFullName(DirectoryType.INPUT_PORFOLIO, dataSetName));
	    }
		dataSetName = runInstance.getCounterpartyDataName();
		if(StringUtils.isNotEmpty(dataSetName) && !DirectoryHelper.isDataWithLibref(dataSetName)){
	        runInstance.setCounterpartyDataName(DirectoryHelper.getFullName(DirectoryType.INPUT_COUNTERPARTY_DATA, dataSetName));
	    } 
		dataSetName = runInstance.getMitigationDataName();
		if(StringUtils.isNotEmpty(dataSetName) && !DirectoryHelper.isDataWithLibref(dataSetName)){
	        runInstance.setMitigationDataName(DirectoryHelper.getFullName(DirectoryType.INPUT_MITIGATION_DATA, dataSetName));
	    }
		dataSetName = runInstance.getEconSimulationDataName();
	    if(StringUtils.isNotEmpty(dataSetName) && !DirectoryHelper.isDataWithLibref(dataSetName)){
	        runInstance.setEconSimulationDataName(DirectoryHelper.getFullName(DirectoryType.INPUT_ECON_SIMULATION_DATA, dataSetName));
	    }
	    dataSetName = runInstance.getActualsDataSet();
	    if(StringUtils.isNotEmpty(dataSetName) && !DirectoryHelper.isDataWithLibref(dataSetName)){
	    	runInstance.setActualsDataSet(DirectoryHelper.getFullName(DirectoryType.CUSTOM_DATA, dataSetName));
	    }
	    List<RiskDataMapRep> riskDataMaps = runInstance.getRiskDataMaps();
	    if (riskDataMaps != null) {
	      for (RiskDataMapRep riskDataMap : riskDataMaps) {
	    	dataSetName = riskDataMap.getDataName();
	    	if(StringUtils.isNotEmpty(dataSetName) && !DirectoryHelper.isDataWithLibref(dataSetName) && riskDataMap.getRiskDataObject()!= null){
	    		riskDataMap.setDataName(DirectoryHelper.getFullName(riskDataMap.getRiskDataObject().getType(), dataSetName));
	    	}
	      }
	      // The same list is set back on the run after its entries were changed in place.
	      runInstance.setRiskDataMaps(riskDataMaps);
	    }
	  }
}
