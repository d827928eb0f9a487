/*
 * Defines and persists run instances, builds the code each run executes, hands that code to
 * background execution, and later reads the run's results back. Run rows and their child rows are
 * written through jdbcTemplate and namedParameterJdbcTemplate. Reads go through one wide join,
 * which RunInstanceResultsSetExtractor folds into reps, followed by secondary queries and
 * display-name population. createRunInstance resolves names to keys, validates, inserts, generates
 * code, records the codeGen task outcome and, if that succeeds, submits the code and registers a
 * background execution task that delete and abort later find by sk. Result data sets are read
 * through sasJdbcTemplate inside libref callbacks supplied by the directory service. init must run
 * before validation, because it wires the validator back to this service and creates the progress
 * helper.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modinv.rest.reps.types.RiskVarType;
import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.rest.jdbc.JdbcUtils;
import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.RunInstanceCodeGenSpec;
import com.ralnoro.risk.modimp.codegen.CodeGenForMGMacro;
import com.ralnoro.risk.modimp.codegen.RunInstanceCodeGeneratorFactory;
import com.ralnoro.risk.modimp.codegen.RunInstanceRiskCodeGenerator;
import com.ralnoro.risk.modimp.codegen.generators.CodeGenBaseHelper;
import com.ralnoro.risk.modimp.codegen.generators.HPRiskGeneratorWLua;
import com.ralnoro.risk.modimp.codegen.generators.VariableUtil;
import com.ralnoro.risk.modimp.codegen.util.SubmitSASHelper;
import com.ralnoro.risk.modimp.jdbc.BeanMapSqlParameterSource;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.jdbc.JdbcMetadataHelper;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.rest.reps.ModelingSystemMipEntityBase;
import com.ralnoro.risk.modimp.services.FilterHelper;
import com.ralnoro.risk.modimp.services.GridConfigurationService;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimConflictException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.MimPermissionException;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.RequestParams;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.ValidationHelper;
import com.ralnoro.risk.modimp.services.WipProxyService;
import com.ralnoro.risk.modimp.services.attribution.AttributionAnalysisRepMapper;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionAnalysisRep;
import com.ralnoro.risk.modimp.services.backtestingmetrics.BacktestingMetricsConfigService;
import com.ralnoro.risk.modimp.services.backtestingmetrics.reps.BacktestingMetricsConfigRep;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryServiceImpl;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.directory.reps.BaseDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.FunctionSetRep;
import com.ralnoro.risk.modimp.services.directory.reps.LibraryRep;
import com.ralnoro.risk.modimp.services.mitigation.MitigationMapFilter;
import com.ralnoro.risk.modimp.services.mitigation.MitigationMapService;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.MipModelService;
import com.ralnoro.risk.modimp.services.model.reps.CashFlowLegRep;
import com.ralnoro.risk.modimp.services.model.ModelGroupFilter;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupsBatchCodeRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableType;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectType;
import com.ralnoro.risk.modimp.services.model.reps.RiskVarTypeEntityRep;
import com.ralnoro.risk.modimp.services.model.reps.TmxTransitionComparisonRep;
import com.ralnoro.risk.modimp.services.model.reps.TmxTransitionRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelDepth;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelGroupMapFilter;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelGroupMapService;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemService;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemServiceImpl;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemEntitiesRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.program.MipProgramFilter;
import com.ralnoro.risk.modimp.services.program.MipProgramRepMapper;
import com.ralnoro.risk.modimp.services.program.MipProgramService;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.services.runinstance.reps.AdvancedExecutionBlock;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.DebugOptionsRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.risk.modimp.services.runinstance.reps.Interval;
import com.ralnoro.risk.modimp.services.runinstance.reps.MSAConfigurationItemRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.MSAConfigurationRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.MSAInputRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RiskDataGroupedRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RiskDataMapRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunDatasetsRep;
import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceStateRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceValidationStateRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunResultType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskList;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskType;
import com.ralnoro.risk.modimp.services.scenariorepo.ScenarioRegistrationService;
import com.ralnoro.risk.modimp.services.system.BackgroundSessionService;
import com.ralnoro.risk.modimp.services.system.SkNameId;
import com.ralnoro.risk.modimp.services.system.SystemReferencesRep;
import com.ralnoro.risk.modimp.services.timebucket.TimeBucketSchemeService;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;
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

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * The run instance service implementation.
 *
 */
public class RunInstanceServiceImpl implements RunInstanceService {
	
    private static final Log logger = LogFactory.getLog(RunInstanceServiceImpl.class);

	/**
	 * Column name removed from the risk factor lists in getRunInstanceRiskFactors, so the economic
	 * data's date column is never reported as a risk factor.
	 */
	private static final String ECONOMIC_DATA_DATE_COLUMN = "date";
    /**
     * Positional-parameter template over the DataSourceProvider's data source; it serves every run
     * table query that binds values by position.
     */
    private final JdbcTemplate jdbcTemplate;
	/**
	 * Template over the "mvaJdbcDataSource" bean. Here it is used only to read result and economic
	 * data sets through librefs, never for the run tables.
	 */
	private final JdbcTemplate sasJdbcTemplate;
    /**
     * Shares the data source with jdbcTemplate but binds by name. It is used where values come
     * from a filter map, a bean or a key holder.
     */
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * Used only in deleteRunInstance, so that clearing the cube name and the recorded results
     * commit or roll back together.
     */
    private final PlatformTransactionManager transactionManager;
    
    /**
     * Passed into the code generator factory, and also the source of the default thread count in
     * getRunInstanceDefaultValues.
     */
    @Autowired
    private GridConfigurationService gridConfigurationService;
    
    @Autowired
    private DirectoryService directoryService;
    
    @Autowired
    private WorkGroupService workGroupService;

    /**
     * Model inventory service. It resolves model groups for batch code generation and is placed
     * into every CodeGenContext built by createCodeGenContext.
     */
    @Autowired
    private MipModelService inventoryService;
    
    /**
     * Owns the run tasks: creating them, submitting code, updating task status, and tracking the
     * in-memory execution tasks keyed by run sk.
     */
    @Autowired
    private RunInstanceSystemService runInstanceSystemService;
    
    @Autowired
    private ScenarioRegistrationService scenarioRegistrationService;
    
    @Autowired
    private WipProxyService wipProxyService;
    
    @Autowired
    private MipProgramService mipProgramService;
    
    @Autowired
    private BackgroundSessionService backgroundService;
    
    @Autowired
    private ModelingSystemService modelingSystemService;
    
    @Autowired
    private ModelGroupMapService modelGroupMapService;
    
    @Autowired
    private MitigationMapService mitigationMapService;
    
    /**
     * Shares a two-way reference with this service; init hands it this instance, so validation
     * calls made before init cannot reach back here.
     */
    @Autowired
    private RunInstanceValidator runInstanceValidator;
    
    @Autowired
    private TimeBucketSchemeService timeBucketSchemeService;
    
    @Autowired
    private BacktestingMetricsConfigService backtestingMetricsConfigService;
    
    /**
     * Builds the prefixed column lists substituted into RUN_INSTANCE_JOIN_SQL_FMT.
     */
    @Autowired
    private JdbcMetadataHelper jdbcMetadataHelper;
    
    /**
     * Created in init rather than injected, so it stays null until init has run, and both
     * getRunInstanceProgress overloads depend on it.
     */
    private RunProgressHelper runProgressHelper;

	/**
	 * Builds a JDBC connection on top of a workspace connection; see getSASJDBCConnection.
	 */
	private SessionCachedJdbcConnectionFactory sasJDBCFactory;
	
	/**
	 * Opens the workspace connection for the current session. File access, code submission and
	 * code-gen contexts all start here.
	 */
	private SessionCachedMvaConnectionFactory  sasConnectionFactory;
    
    @Autowired
    protected RunInstanceServiceImpl(
    		final DataSourceProvider dataSourceProvider,
            final PlatformTransactionManager transactionManager,
            final SessionCachedJdbcConnectionFactory sasJDBCFactory,
            final SessionCachedMvaConnectionFactory  sasConnectionFactory,
            @Qualifier("mvaJdbcDataSource") final DataSource mvaJdbcDataSource) {
        // jdbcTemplate and namedParameterJdbcTemplate are built over the same data source, so
        // positional and named queries reach the same tables.
        this.jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
		this.sasJdbcTemplate = new JdbcTemplate(mvaJdbcDataSource);

        this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSourceProvider.getDataSource());
        this.transactionManager = transactionManager;
		this.sasConnectionFactory        = sasConnectionFactory;
		this.sasJDBCFactory              = sasJDBCFactory;
    }
    
    @PostConstruct
    public void init(){
        runInstanceValidator.setRunInstanceService(this);
        runProgressHelper = new RunProgressHelper();
    }
    
    @Override
    public List<RunInstanceRep> getRunInstances(RunInstanceFilter filter) {
    	String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        RunInstanceResultsSetExtractor runInstanceResultsSetExtractor = new RunInstanceResultsSetExtractor();
        runInstanceResultsSetExtractor.setCurrencies(directoryService.getCurrencies());
        runInstanceResultsSetExtractor.setModelingSystems(modelingSystemService.getModelingSystemsShallow());
        String sql = getSelectRunInstancesSql();
        
        // Append WHERE clause
        sql += " where";

		// The filter receives the current user's name before its field values are read into
		// parameterSource, so any criterion referring to the current user is already bound.
		RiskUser user = RiskSessionHolder.getSession().getUser();
        filter.setCurrentUserId(user.getName());
        
        if (filter.getValues().containsKey("goodFor")) {
            filter.addCriteria("type", RunInstanceType.runScenarios.name());
            filter.addCriteria("genCodeOnly", Boolean.FALSE.toString());
            filter.addCriteria("msaConfigPresent", Boolean.FALSE.toString());
        }

        MapSqlParameterSource parameterSource = new MapSqlParameterSource(filter.getFieldValues());
        parameterSource.addValue("workGroupName", workingWorkGroup);
        
        sql += FilterHelper.createSqlWhereCondition(filter, RunInstanceFilter.FILTER_FIELDS_MAP);
        
        // The current SQL text is passed in so the helper can choose how to join its condition,
        // and "ri" qualifies the work-group column in the join.
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.NAMED, "ri");
        
        // These two conditions add to the "goodFor" criteria: no actuals data set, and a
        // runExecution task whose status is completed. The enum names are written straight into
        // the SQL text.
        if (filter.getValues().containsKey("goodFor")) {
            // completed with results
            sql += " and actuals_data_set is null";
            sql += String.format(" and exists( select * from run_execution re0 where re0.run_instance_sk = ri.run_instance_sk and exec_type_cd = '%s' and exec_status_cd = '%s')", RunTaskType.runExecution.name(), ExecutionStatus.completed.name());
        }

        // TODO Do proper DB paging to avoid multiple SK-based IN() clauses
        sql += " order by ri.run_instance_sk, ripm.sequence_val";

    	List<RunInstanceRep> runInstanceReps = namedParameterJdbcTemplate.query(sql, parameterSource, runInstanceResultsSetExtractor);
        
    	// The extractor fills only raw columns; the loop below adds the localized names and user
    	// display names that the join cannot supply.
    	for(RunInstanceRep runInstance : runInstanceReps){
            populateRunInstanceFields(runInstance);
            ModelGroupMapRep modelGroupMappingRep = runInstance.getModelGroupMap();
            if (modelGroupMappingRep != null) {
                modelGroupMapService.populateModelGroupMappingFields(modelGroupMappingRep);
            }
            List<MipProgramRep> ppmReps = runInstance.getPostProcessMethods();
            if (ppmReps != null && ppmReps.size() > 0) {
                for(MipProgramRep ppmRep: ppmReps){
                    populatePostprocessMethodFields(ppmRep);
                }
            }
            populateDebugOptionsFields(runInstance);
    	}
        return runInstanceReps;
    }
    
    /**
     * Populate the debug options fields
     * @param runInstance the run instance for which to populate the fields
     */
	private void populateDebugOptionsFields(RunInstanceRep runInstance) {
		if (runInstance.getDebugOptions() == null)
			return;
		DebugOptionsRep.Level level = runInstance.getDebugOptions().getLevel();
		String levelName = Messages.getDbString(level);
		runInstance.getDebugOptions().setLevelName(levelName);
	}
	
	/**
	 * Adds the localized duration name to the cash flow analysis. Nothing happens when the run has
	 * no analysis or the analysis has no duration.
	 */
	private void populateCashFlowAnalysisFields(RunInstanceRep runInstance) {
	    CashFlowAnalysisRep cashFlowAnalysis = runInstance.getCashFlowAnalysis();
	    if (cashFlowAnalysis == null) {
	        return;
	    }
	    if (cashFlowAnalysis.getDuration() != null) {
	        cashFlowAnalysis.setDurationName(Messages.getDbString(cashFlowAnalysis.getDuration()));
	    }
	}

    /* (non-Javadoc)
     * @see com.ralnoro.risk.modimp.services.runinstance.RunInstanceService#getRunInstanceStates2(java.util.List)
     */
	@Override
	public List<RunInstanceStateRep> getRunInstanceStates2(List<RunInstanceRep> runInstances) {

		if (CollectionUtils.isEmpty(runInstances))
			return new ArrayList<>();
		
		List<Integer> ids;
		
		if(runInstances.get(0).getSk() != 0) {
			ids = com.ralnoro.risk.modimp.common.CollectionUtils.getIds(runInstances);
		} else {
			// Produces one placeholder per run, bound in the order that getRunNames returns the
			// names.
			String inClause = JdbcUtils.getScalableInPlaceholdersExpr("run_nm", runInstances.size());
			
			String sql = "select run_instance_sk from run_instance where " + inClause;
			
			ids = jdbcTemplate.queryForList(sql,  Integer.class,
					com.ralnoro.risk.modimp.common.CollectionUtils.getRunNames(runInstances).toArray(new Object[0]));
			
			//check if all run instances exist
			if(ids.size() < runInstances.size()) {
                throw new MimNotFoundException(
                	MimErrorType.BAD_ID,
                	Messages.getString("ImplementationServiceImpl.error.RunInstanceNotFound.txt"));
			}
		}

		return getRunInstanceStates(ids);
	}
	
    @Override
	public List<RunInstanceStateRep> getRunInstanceStates(List<Integer> runInstanceIds){
        
        workGroupService.checkWorkGroupOwnership(runInstanceIds, "run_instance", "run_instance_sk");

        String inClause = JdbcUtils.getScalableInPlaceholdersExpr("run_instance_sk", runInstanceIds.size());

        String sql = "select run_instance_sk, work_group_nm, register_scenarios_flg, re.exec_status_cd, re.exec_progress_cd, re.error_type_cd" +
                     ", re.exec_job_id, re.exec_type_cd, re.sequence_num";

        sql += ", created_user_id, gen_code_only_flg, run_nm, re.submitted_dttm, re.completed_dttm, risk_cube_nm, source_risk_cube_nm, type_cd";
        
        sql += " from run_instance ri";
        sql += " left join run_execution re using(run_instance_sk)";
        sql += " where " + inClause;
        
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL);
        
        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        
        // Parameter order is the ids in caller order followed by the work group, matching the
        // placeholder order in the SQL text.
        ArrayList<Object> params = new ArrayList<>(runInstanceIds);
        params.add(workingWorkGroup);
        
        List<RunInstanceStateRep> runInstanceStatusReps = jdbcTemplate.query(
        	sql, 
        	params.toArray(new Object[0]),
            new RunInstanceStatusResultsSetExtractor()
        );
        
        for(RunInstanceStateRep runInstanceStatusRep:runInstanceStatusReps){
            populateRunInstanceStatusFields(runInstanceStatusRep);
        }
        
        logger.trace(String.format("Got %d run instance statuses", runInstanceStatusReps.size()));
        
        return runInstanceStatusReps;
    }    

    @Override
    @Nonnull
	public RunInstanceRep getRunInstanceByCubeName(@Nonnull String cubeName){
        
        String sql = "select * from run_instance where upper(risk_cube_nm) = ?";
		sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL);
		String workingWorkGroup = workGroupService.getWorkingWorkGroup();
		
		Object[] params = {cubeName.trim().toUpperCase(), workingWorkGroup};
        
        List<RunInstanceRep> runInstanceReps = jdbcTemplate.query(sql, params, new RunInstanceRepMapper());
        
        logger.trace(String.format("Got %d run instances for cube name \"%s\"", runInstanceReps.size(), cubeName));
        
        if(runInstanceReps.size() != 1) {
            throw new MimNotFoundException(
                    MimErrorType.SRC_CUBE_DOESNT_EXIST,
                    Messages.getString("InventoryServiceImpl.Error.SourceCubeNotFound.txt"),
                    Arrays.asList(cubeName));
        }
        
        RunInstanceRep theRunInstance = runInstanceReps.get(0);
        
        return theRunInstance;
    }

    /**
     * Gets the run instance shallow.
     *
     * @param runInstanceId the run instance id
     * @return the run instance shallow
     */
    private RunInstanceRep getRunInstanceShallow(int runInstanceId){
    	
		RunInstanceRep runInstanceRep = getRunInstanceShallowOrNull(runInstanceId);
		
        if(runInstanceRep == null){
            
            throw new MimNotFoundException(
            		MimErrorType.BAD_ID, 
            		Messages.getString("ImplementationServiceImpl.error.RunInstanceNotFound.txt"),
            		Arrays.asList(RestUtils.getErrorDetailsJson(runInstanceId, "id")));
        }
        
        // Throws MimPermissionException when the run belongs to a work group other than the
        // working one.
        checkWorkGroupOwnership(Arrays.asList(runInstanceRep)); 
        
		return runInstanceRep;
	}

    /**
     * Gets the run instance shallow.
     *
     * @param runInstanceId the run instance id
     * @return the run instance shallow or null if not found
     */
	private RunInstanceRep getRunInstanceShallowOrNull(int runInstanceId){
        // Looks up the run by sk alone, with no work-group condition. The left join brings in the
        // execution rows for the extractor to fold into one rep.
        String sql = "select * from run_instance ri left join run_execution re using(run_instance_sk) "
        		+ " where run_instance_sk = ?";
        
        List<RunInstanceRep> runInstanceReps = jdbcTemplate.query(
        		sql, 
        		new Object[]{runInstanceId}, 
            new RunInstanceShallowResultsSetExtractor());
        
        // Any result other than exactly one rep, including an empty one, is returned as null.
        // Callers decide whether absence is an error.
        return runInstanceReps.size() == 1 ? runInstanceReps.get(0) : null;
	}
	
	/**
	 * Gets the run instance by name
	 * @param runInstanceName the run instance name
	 * @return the run instance by name
	 */
    private List<RunInstanceRep> getRunInstanceShallowByName(String runInstanceName) {
        // Compares names case-insensitively within the working work group and may return an empty
        // list. The reps are shallow: execution rows only, with no programs or mappings.
        String sql = "select ri.*, re.* from run_instance ri left join run_execution re on ri.run_instance_sk = re.run_instance_sk where upper(run_nm) = ?";
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL);
        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        List<RunInstanceRep> runInstanceReps = jdbcTemplate.query(sql, 
                new Object[] { runInstanceName.trim().toUpperCase(), workingWorkGroup }, 
                new RunInstanceShallowResultsSetExtractor());
        
        return runInstanceReps;
    }
    
    /**
     * Check work group ownership.
     * TODO use standard security helper methods
     * 
     * @param runInstanceReps the run instance reps
     * @throws MimPermissionException the mim permission exception
     */
    private void checkWorkGroupOwnership(List<RunInstanceRep> runInstanceReps) throws MimPermissionException{
        // The string comparison is exact and case-sensitive. The loop throws on the first rep from
        // another work group, with that rep's sk in the error details.
        String workingWorkGroup = workGroupService.getWorkingWorkGroup();        
        
        for(RunInstanceRep runInstanceRep : runInstanceReps){
            if(!workingWorkGroup.equals(runInstanceRep.getWorkGroupName())){
                String detailsJson = RestUtils.getErrorDetailsWithIdJson(Arrays.asList(runInstanceRep.getSk()));
                throw new MimPermissionException(
                    MimErrorType.INVALID_WORK_GROUP,
                    MessageFormat.format(Messages.getString("WorkGroupServiceImpl.Error.AttemptToWorkOnWrongWorkGroup.fmt"), workingWorkGroup), 
                    Arrays.asList(detailsJson));
            }
        }
    }
    
    @Override
	public RunInstanceRep getRunInstance(int runInstanceId){
        workGroupService.checkWorkGroupOwnership(runInstanceId, "run_instance", "run_instance_sk");

        String sql = getSelectRunInstancesSql();
        sql += " where ri.run_instance_sk = ?";

        // TODO Do proper DB paging to avoid multiple SK-based IN() clauses
        sql += " order by ri.run_instance_sk, ripm.sequence_val";

        RunInstanceResultsSetExtractor runInstanceResultsSetExtractor = new RunInstanceResultsSetExtractor();
        runInstanceResultsSetExtractor.setCurrencies(directoryService.getCurrencies());
        runInstanceResultsSetExtractor.setModelingSystems(modelingSystemService.getModelingSystemsShallow());
        List<RunInstanceRep> runInstanceReps = jdbcTemplate.query(
                sql, new Object[]{runInstanceId}, runInstanceResultsSetExtractor);

        // More than one rep cannot arise for a single sk under the extractor's grouping, so only
        // the empty case is treated as an error.
        if(runInstanceReps.size() < 1){
            throw new MimNotFoundException(
            		MimErrorType.BAD_ID, 
            		Messages.getString("ImplementationServiceImpl.error.RunInstanceNotFound.txt"),
            		Arrays.asList(RestUtils.getErrorDetailsJson(runInstanceId, "id")));
        }        

        logger.trace(String.format("Got %d run instances", runInstanceReps.size()));

        RunInstanceRep theRunInstance = runInstanceReps.get(0);
        populateRunInstanceFields(theRunInstance);
        
        ModelGroupMapRep modelGroupMappingRep = theRunInstance.getModelGroupMap();
        
        if (modelGroupMappingRep != null) {
            // Re-get the mapping rep to populate its model groups
            ModelGroupMapRep mappingRepWithMapEntries = modelGroupMapService.getModelGroupMappingRep(modelGroupMappingRep.getSk());
            if (mappingRepWithMapEntries != null) {
                modelGroupMapService.populateModelGroupMappingFields(mappingRepWithMapEntries);
                theRunInstance.setModelGroupMap(mappingRepWithMapEntries);
            } else {
                modelGroupMapService.populateModelGroupMappingFields(modelGroupMappingRep);
            }
        }
        // The scoring mapping gets the same refetch-or-fallback treatment through its own join
        // alias smgm.
        modelGroupMappingRep = theRunInstance.getScoringModelGroupMap();
        if (modelGroupMappingRep != null) {
            // Re-get the mapping rep to populate its model groups
            ModelGroupMapRep mappingRepWithMapEntries = modelGroupMapService.getModelGroupMappingRep(modelGroupMappingRep.getSk());
            if (mappingRepWithMapEntries != null) {
                modelGroupMapService.populateModelGroupMappingFields(mappingRepWithMapEntries);
                theRunInstance.setScoringModelGroupMap(mappingRepWithMapEntries);
            } else {
                modelGroupMapService.populateModelGroupMappingFields(modelGroupMappingRep);
            }
        }
        
        Collection<MipProgramRep> ppmReps = theRunInstance.getPostProcessMethods();
        if (ppmReps != null && ppmReps.size() > 0) {
            for(MipProgramRep ppmRep: ppmReps){
                populatePostprocessMethodFields(ppmRep);
            }
        }
        
        String sql2 = "select * from msa_config where run_instance_sk = ?";
        List<MSAConfigurationRep> msaConfigurations = jdbcTemplate.query(
                sql2, new Object[]{theRunInstance.getSk()}, new MSAConfigurationResultSetExtractor());
        // The configuration is attached, and msaConfigPresent set, only when the extractor yields
        // exactly one configuration; otherwise both keep whatever the join produced.
        if (msaConfigurations.size() == 1) {
        	MSAConfigurationRep msaurationRep = msaConfigurations.get(0);
            theRunInstance.setMsaConfiguration(msaurationRep);
            theRunInstance.setMsaConfigPresent(true);
        }
        
        String sql3 = "select * from run_x_risk_data where run_instance_sk = ?";
        List<RiskDataMapRep> riskDataMaps = jdbcTemplate.query(
                sql3, new Object[]{theRunInstance.getSk()}, new RiskDataMapRepMapper());
        // An empty result leaves the rep's risk data maps as they were rather than replacing them
        // with an empty list.
        if (riskDataMaps.size() > 0) {
            theRunInstance.setRiskDataMaps(riskDataMaps);
        }
        
        // Get the output variables selected for the run
        String sql4 = "select variable_nm from run_x_output_var where run_instance_sk = ?";
        List<String> outVarNames = jdbcTemplate.queryForList(sql4, new Object[]{theRunInstance.getSk()}, String.class);
        
        BacktestingMetricsConfigRep backtestingMetricsConfigRep = backtestingMetricsConfigService.getBacktestingMetricsConfigForRun(runInstanceId);
        if (backtestingMetricsConfigRep != null) {
            theRunInstance.setBacktestingMetrics(backtestingMetricsConfigRep);
        }
        // Saved output variable names are kept only if the current model group map still offers
        // them. With no map id or no saved names, the rep's output variables are left unset, which
        // getRunEffectiveOutputVariables reads as "all variables".
        if (outVarNames.size() > 0 && theRunInstance.getModelGroupMapId() != null) {
            // Get the MG maps output variable names
            List<OutputVariableRep> availableOutputVars = modelGroupMapService.getOutputVariables(Arrays.asList(theRunInstance.getModelGroupMapId()), false);
            // Only include valid output variable names
            List<String> validOutVarNames = findValidOutVars(outVarNames, availableOutputVars);
            if (validOutVarNames.size() > 0) {
                theRunInstance.setOutputVariables(validOutVarNames);
            }
        }
        
		// The left join yields one row per leg, and CashFlowAnalysisResultSetExtractor folds them
		// into one analysis. The time bucket scheme is then loaded in full from the stored scheme
		// sk.
		String sql6 = "select * from cash_flow_analysis left join cash_flow_analysis_x_leg using(run_instance_sk) where run_instance_sk = ?";
		List<CashFlowAnalysisRep> cashFlowAnalysises = jdbcTemplate.query(sql6, new Object[] { theRunInstance.getSk() }, new CashFlowAnalysisResultSetExtractor());
		if (cashFlowAnalysises.size() == 1) {
		    CashFlowAnalysisRep cashFlowAnalysisRep = cashFlowAnalysises.get(0);
		    TimeBucketSchemeRep timeBucketScheme = timeBucketSchemeService.getTimeBucketSchemeRep(cashFlowAnalysisRep.getTimeBucketSchemeSk());
		    cashFlowAnalysisRep.setTimeBucketScheme(timeBucketScheme);
		    theRunInstance.setCashFlowAnalysis(cashFlowAnalysisRep);
		}

		populateDebugOptionsFields(theRunInstance);
		
		populateCashFlowAnalysisFields(theRunInstance);
        return theRunInstance;
    }

    /**
     * Find out vars from a list of available output variables.
     * Return only output variables that are in the available list passed in.
     * @param outVarNames the run output variable names
     * @param availableOutputVars the available output variables list from the MG map
     * @return only output variables in the MG map list already
     */
	static List<String> findValidOutVars(List<String> outVarNames, List<OutputVariableRep> availableOutputVars) {
		ArrayList<String> validOutVarNames = new ArrayList<>();
    	for (String outVarName : outVarNames) {
			if (findOutVar(outVarName, availableOutputVars) != null) {
				validOutVarNames.add(outVarName);
			}
		}
		return validOutVarNames;
	}

	/**
	 * Find the output var in the list of available output vars
	 * @param outVarName the var
	 * @param availableOutputVars the available var list
	 * @return null if var not found else the found var
	 */
	private static Object findOutVar(String outVarName, List<OutputVariableRep> availableOutputVars) {
		for (OutputVariableRep outputVariableRep : availableOutputVars) {
			if (outputVariableRep.getName().equalsIgnoreCase(outVarName))
				return outputVariableRep;				
		}
		return null;
	}

    @Override
    public RunInstanceRep createRunInstance(RunInstanceRep instanceRep){
    	
    	try {
    		if(instanceRep.isReSubmit())
    			return reSubmitRunInstanceInternal(instanceRep);
    		
			return createRunInstanceInternal(instanceRep, true);
    	} catch (MimException e){
    		throw new MimException(e,
				MessageFormat.format(
					Messages.getString("RunInstanceServiceImpl.Error.RunInstanceCannotBeCreated.fmt"), 
					instanceRep.getName(), 
					e.getMessage()
				)
			);
    	}
    }
    
	/**
	 * The order matters. The work group is set first, the nested dataset reps are copied into the
	 * flat name fields, those names are lower-cased, and finally entities given by name are
	 * resolved to sks. On the resubmit path this runs twice; the second pass finds nonzero sks and
	 * makes no new lookups.
	 */
	private void prepareToSubmitRun(RunInstanceRep instanceRep) {

		instanceRep.setWorkGroupName(workGroupService.getWorkingWorkGroup());

		populateDatasetsFromNewFields(instanceRep);
		
		lowerCaseDataSetNames(instanceRep);

		convertNamesToIds(instanceRep);
	}

	/**
	 * Replaces a terminated run that has the same name. Delete permission and attribution use are
	 * checked first, then the new rep is prepared and validated while the old run still exists.
	 * Only after that is the old run deleted, and the new one is created without validating again.
	 */
	private RunInstanceRep reSubmitRunInstanceInternal(RunInstanceRep instanceRep) {
		
		// make sure the existing runs with this name may be deleted
    	List<RunInstanceRep> existingRuns = getRunInstanceShallowByName(instanceRep.getName());
		if (existingRuns.size() > 0)
			validateCanDeleteRuns(com.ralnoro.risk.modimp.common.CollectionUtils.getIds(existingRuns));
    	
		prepareToSubmitRun(instanceRep);
		
    	//validate the resubmitted run
		runInstanceValidator.validateNewRunInstance(instanceRep);

		//delete the original run and verify its state
		List<RunInstanceRep> existingReps = getRunInstanceShallowByName(instanceRep.getName());
		// Existing runs are looked up again after validation. If none remains, the code logs a
		// warning and goes on to create the run anyway.
		if(existingReps.size() < 1){
			// well, we should not be here
			logger.warn(
				String.format(
					"Original run for resubmitted run %s was not found.", 
					instanceRep.getName()
				)
			);
		} else {
			RunInstanceRep existingRep = existingReps.get(0);
			
			// Only a terminated run may be replaced; otherwise INVALID_RESUBMIT_STATUS is raised
			// and nothing has been deleted.
			if(!existingRep.isTerminated())
				throw new MimBadRequestException(
					MimErrorType.INVALID_RESUBMIT_STATUS,
					MessageFormat.format(
						Messages.getString("ImplementationServiceImpl.error.runinstance.InvalidResubmittedExistingStatus.fmt"), 
						instanceRep.getName())
				);
			
			//re-submit does not have a dependency on source cube (no need to "touch" it)
			deleteRunInstance(existingRep.getSk(), true, false);
		}

		return createRunInstanceInternal(instanceRep, /*runValidator*/ false);
	}

    /**
     * Create run instance internal.
     *
     * @param instanceRep the instance rep
     * @param runValidator indicates whether the new run instance should be validated
     * @return the run instance rep
     */
    private RunInstanceRep createRunInstanceInternal(RunInstanceRep instanceRep, boolean runValidator){
    	
		// The rep is prepared before validation, so the validator sees sks and lower-cased data
		// names rather than raw input.
		prepareToSubmitRun(instanceRep);

    	if(runValidator)
    		runInstanceValidator.validateNewRunInstance(instanceRep);
		
        ModelGroupMapRep detailedMapping = null;
        ModelGroupMapRep detailedScoringMapping = null;

        // Portfolio-creation runs have no model group mapping. Other runs load the mapping with
        // models and all variables, because both the data validator and code generation need that
        // depth.
        if (!instanceRep.isCreatePortfolioType()) {
        	detailedMapping = modelGroupMapService.getModelGroupMappingRep(
                instanceRep.getModelGroupMapId(), ModelDepth.withModelsAllVars);
            if (instanceRep.getScoringModelGroupMap() != null) {
                detailedScoringMapping = modelGroupMapService.getModelGroupMappingRep(instanceRep.getScoringModelGroupMapId(), ModelDepth.withModelsAllVars);
            }
        }
        
		// Only the scheme's sk is taken from the request; the full scheme rep from the service
		// replaces the nested one before validation and persistence.
		if (instanceRep.getCashFlowAnalysis() != null) {
			int timeBucketSchemeId = instanceRep.getCashFlowAnalysis().getTimeBucketScheme().getSk();
			TimeBucketSchemeRep timeBucketScheme = timeBucketSchemeService.getTimeBucketSchemeRep(timeBucketSchemeId);
			instanceRep.getCashFlowAnalysis().setTimeBucketScheme(timeBucketScheme);
		}

		new RunInstanceDataValidator().validateNewRunInstance(
			instanceRep, 
			detailedMapping, 
			detailedScoringMapping, 
			directoryService
		);
        
        // The creator is the session user's name, and the creation time is this server's current
        // time.
        RiskUser user = RiskSessionHolder.getSession().getUser();
        
        instanceRep.setCreatedBy(user.getName());
        instanceRep.setCreatedDateTime(new Timestamp(System.currentTimeMillis()));

        ExecutionStatus status = ExecutionStatus.submitted;
        // MimException is re-thrown as is. A DuplicateKeyException on the "run_nm_ux" index
        // becomes a conflict naming the run, and any other failure becomes an internal error that
        // keeps its cause.
        try{
        	persistRunInstance(instanceRep);
        } catch (MimException e) {
        	throw e;
        } catch (Exception e) {
        	if (e instanceof DuplicateKeyException && JdbcUtil.isExceptionAbout((DuplicateKeyException)e, "run_nm_ux")) {
        		logger.error("Failed to create run instance with duplicate name: " + e.getMessage());
        		throw new MimConflictException(
            		MimErrorType.DUPLICATE_INSTANCE_NAME,
            		MessageFormat.format(
            			Messages.getString("ImplementationServiceImpl.error.runinstance.name.NotUnique.fmt"), 
            			instanceRep.getName())
        		);
        	}

        	logger.error("Failed to create run instance", e);
			throw new MimInternalErrorException(
				MessageFormat.format(
					Messages.getString("ImplementationServiceImpl.error.runinstance.ExceptionSaving.fmt"), 
					instanceRep.getName()),
				e
			);
		}
        
        instanceRep.setExecutionStatus(status);
        
        // These mapping reps are attached before code generation and the results refresh, so the
        // rep passed on carries its mapping objects and not just ids.
        ModelGroupMapRep mgMappingRep = null;
        ModelGroupMapRep scoringMgMappingRep = null;
        if (!instanceRep.isCreatePortfolioType()) {
	        mgMappingRep = modelGroupMapService.getModelGroupMappingRep(instanceRep.getModelGroupMapId());
	        if (mgMappingRep != null) {
	        	instanceRep.setModelGroupMap(mgMappingRep);
	        }
	        if (instanceRep.getScoringModelGroupMapId() != null) {
	        	scoringMgMappingRep = modelGroupMapService.getModelGroupMappingRep(instanceRep.getScoringModelGroupMapId());
	        }
	        if (scoringMgMappingRep != null) {
	        	instanceRep.setScoringModelGroupMap(scoringMgMappingRep);
	        }
        }
        String scenarioVersion = null;
        Exception scenarioRegistrationException = null;
        // Scenario version registration is attempted only for scenario runs that request
        // registration and keep their cube. A failure is stored rather than thrown, and a null
        // version turns registration off for this run.
        if (instanceRep.isRunScenarioType() && instanceRep.isRegisterScenarios() && !instanceRep.isRemoveCubeEnabled()) {
            // Scenario Versioning is enabled
            try {
				scenarioVersion = scenarioRegistrationService.preRegisterScenarios(instanceRep);
			} catch (Exception e) {
				scenarioRegistrationException = e;
			}
            if(scenarioVersion == null){
                logger.warn(String.format("Unable to get available scenario registration version string for run instance %s. Scenarion registration for this run will be turned off.", instanceRep.getName()));
                instanceRep.setRegisterScenarios(false);
            }
        }        
        RunInstErrorType errorType = null;
        boolean codeGenSuccessful = true;
        StringBuilder generatedSASCode = new StringBuilder(1000);
        try {
            codeGenSuccessful = generateCode(
                instanceRep, 
                detailedMapping, 
                detailedScoringMapping, 
                scenarioVersion, 
                generatedSASCode
            );
            // When generation fails, a version placeholder that was pre-registered is deleted, so
            // no version entry is left pointing at a run that will not execute.
            if(!codeGenSuccessful){
            	status = ExecutionStatus.completedWithErrors;
                errorType = RunInstErrorType.genericErrorGeneratingCode;
                if(scenarioVersion != null){
                    scenarioRegistrationService.deleteVersionPlaceholderEntry(instanceRep);                
                }                
            }
            // Results are recorded whether generation succeeds or fails. In the exception branch a
            // refresh failure is only logged, so it cannot replace the codegen error.
            refreshRunInstanceResults(instanceRep);            
		} catch (Exception e) {
            logger.error("Codegen failed", e);
            status = ExecutionStatus.completedWithErrors;
			errorType = RunInstErrorType.genericErrorGeneratingCode;
            try {
                refreshRunInstanceResults(instanceRep);
            } catch (Exception ex) {
                logger.error("Failed to refresh results", ex);
            }
		} 
        // Any outcome that is not an error becomes completed. This is the codeGen task's status,
        // not the status of the run's execution.
        if (status != ExecutionStatus.completedWithErrors) {
        	status = ExecutionStatus.completed;
        }
        
        // The stored registration error goes to the scenario registration log in the run's output
        // directories. If those cannot be resolved, the error is not logged.
        if (scenarioRegistrationException != null) {
            OutputLocation outDirs = null;
            try {
				outDirs = directoryService.getOutputDirectories(instanceRep.getName(), instanceRep.getWorkGroupName());
			} catch (Exception e) {
				// Do nothing
			}
            if (outDirs != null) {
                String logDirPath = outDirs.getLogFilePathForResultType(RunResultType.scenarioRegistrationLog);
                scenarioRegistrationService.logRegistrationException(scenarioRegistrationException, instanceRep, logDirPath);
            }
        }
        
		// Builds the codeGen task update. With no error, the SQL reads "UPDATE run_execution SET
		// completed_dttm=:completedDateTime , exec_status_cd=:execStatus WHERE run_instance_sk=:sk
		// AND exec_type_cd=:execType"; when an error type is set, an error_type_cd assignment is
		// inserted before the status.
		HashMap<String, Object> parms = new HashMap<>();
		parms.put("sk", instanceRep.getSk());
		parms.put("execType", RunTaskType.codeGen.name());

		String sql = "UPDATE run_execution SET ";
		
		parms.put("completedDateTime", new Timestamp(System.currentTimeMillis()));
		sql += "completed_dttm=:completedDateTime ";

    	if (errorType != null) {
			parms.put("errorType", errorType.name());
    		sql += ", error_type_cd=:errorType";
    	}
    	
    	parms.put("execStatus", status.name());
		sql += ", exec_status_cd=:execStatus";
		sql += " WHERE run_instance_sk=:sk AND exec_type_cd=:execType";
		
		MapSqlParameterSource runInstanceParamSource = new MapSqlParameterSource(parms);
		namedParameterJdbcTemplate.update(sql, runInstanceParamSource);
                
        // On a codegen error the run is reloaded and returned with the job status updated through
        // the system service, and no execution is submitted.
        if (status == ExecutionStatus.completedWithErrors) {
            RunInstanceRep createdInstanceRep = getRunInstance(instanceRep.getSk());
            runInstanceSystemService.updateRunInstanceJobExecutionStatus(
            		createdInstanceRep.getSk(), 
            		RunTaskType.codeGen, 
            		status, 
            		errorType, 
            		null
            );
            return createdInstanceRep;
        }
                
        // Reloaded so that the returned rep and the submitted task reflect what was persisted,
        // including the refreshed results.
        RunInstanceRep createdInstanceRep = getRunInstance(instanceRep.getSk());

        if (!instanceRep.isCreatePortfolioType()) {
	        mgMappingRep = createdInstanceRep.getModelGroupMap();
	        modelGroupMapService.populateModelGroupMappingFields(mgMappingRep);
        }
        
        errorType = null;
        String sasCode = generatedSASCode.toString();
        logger.trace("Submitting code for execution=>" + sasCode + "<");
        
        if (sasCode.trim().length() == 0) {
            logger.error(String.format("Code generation did not indicate failure but no SAS code was returned for run portfolio instance %d.", createdInstanceRep.getSk()));
            status = ExecutionStatus.completedWithErrors;
            errorType = RunInstErrorType.genericErrorGeneratingCode;
            createdInstanceRep.setErrorType(errorType);
        }
        if (errorType == null) {
            try {
                // Submits the code and gets a job id. The execution task is built from the
                // original request rep and the scenario version, runs on a named background
                // thread, and is registered by sk so that delete and abort can find it.
                String jobId = runInstanceSystemService.executeSingleTask(createdInstanceRep, sasCode);
				// Start a background thread for the execution
				RunInstanceExecutionTask runExecTask = runInstanceSystemService.createRunExecutionTask(instanceRep, scenarioVersion, jobId);
				backgroundService.startBackgroundThread(runExecTask, String.format("Run Execution Thread - %s", instanceRep.getName()));
                runInstanceSystemService.addExecutionTask(createdInstanceRep.getSk(), runExecTask);
            } catch (Exception e) {
                // A failed submit is logged and the codeGenData task is marked
                // completedWithErrors with a generic error type.
                logger.error("Failed to submit run execution", e);
                errorType = RunInstErrorType.genericErrorGeneratingCode;
                createdInstanceRep.setExecutionStatus(ExecutionStatus.completedWithErrors);
                createdInstanceRep.setErrorType(errorType);
                runInstanceSystemService.updateRunInstanceJobExecutionStatus(
                        createdInstanceRep.getSk(), 
                        RunTaskType.codeGenData, 
                        ExecutionStatus.completedWithErrors, 
                        errorType, 
                        null
                );
            }
        }
                
        return createdInstanceRep;
    }
    
	/**
	 * Copies each non-null dataset in the nested datasets rep into the matching flat name field
	 * through DirectoryHelper.getFullName, while economic data uses getEconDataName. Risk data
	 * maps get their data names from their own datasets. A run with no datasets rep is left
	 * unchanged.
	 */
	public static void populateDatasetsFromNewFields(RunInstanceRep runInstance) {
		RunDatasetsRep datasets = runInstance.getDatasets();
		
		if(datasets == null)
			return;

		BaseDataRep dataset = datasets.getPortfolio();
		if(dataset != null){
			runInstance.setPortfolioDataName(DirectoryHelper.getFullName(dataset));
		}
		dataset = datasets.getEconomicSimulation();
		if(dataset != null){
			runInstance.setEconSimulationDataName(DirectoryHelper.getFullName(dataset));
		}
		dataset = datasets.getCounterparty();
		if(dataset != null){
			runInstance.setCounterpartyDataName(DirectoryHelper.getFullName(dataset));
		}
		dataset = datasets.getMitigation();
		if(dataset != null){
			runInstance.setMitigationDataName(DirectoryHelper.getFullName(dataset));
		}
		dataset = datasets.getActuals();
		if(dataset != null){
			runInstance.setActualsDataSet(DirectoryHelper.getFullName(dataset));
		}
		LibraryRep econ = datasets.getEconomic();
		if(econ != null){
			String econDataName = DirectoryHelper.getEconDataName(econ);
			runInstance.setEconomicDataName(econDataName);
		}
		
		List<RiskDataMapRep> riskDataMaps = datasets.getRiskDataMaps();
		
		if(riskDataMaps != null){
			for(RiskDataMapRep riskDataMap : riskDataMaps){
      	BaseDataRep rdoDataset = riskDataMap.getDataset();
        if(rdoDataset != null) {
        	riskDataMap.setDataName(DirectoryHelper.getFullName(rdoDataset));
        }
      }
	
			// The list with the filled-in data names replaces the run's risk data maps, so later
			// steps see the names derived from the nested datasets.
			runInstance.setRiskDataMaps(riskDataMaps);
		}
	}

    /**
     * Resolves every referenced entity that was given by name alone to its sk. Program types are
     * set before resolution, because program lookup is filtered by type and isSpecifiedByName
     * ignores a program without one.
     */
    private void convertNamesToIds(RunInstanceRep instanceRep) {
        ModelGroupMapRep modelGroupMapping = instanceRep.getModelGroupMap();
        setIdFromName(modelGroupMapping);
        
        ModelGroupMapRep scoringModelGroupMapping = instanceRep.getScoringModelGroupMap();
        setIdFromName(scoringModelGroupMapping);

		MitigationMapRep mitigationMap = instanceRep.getMitigationMap();
		setIdFromName(mitigationMap);
		
		MipProgramRep preExecutionProgram = instanceRep.getPreExecutionProgram();
		setIdFromName(preExecutionProgram, MipProgramType.preExecutionProgram);
		
		MipProgramRep postExecutionProgram = instanceRep.getPostExecutionProgram();
		setIdFromName(postExecutionProgram, MipProgramType.postExecutionProgram);
		
		List<MipProgramRep> postprocessMethods = instanceRep.getPostProcessMethods();
		setIdFromName(postprocessMethods, MipProgramType.postProcessMethod);
		
		List<MipProgramRep> computedMethods = instanceRep.getComputedMethods();
		setIdFromName(computedMethods, MipProgramType.computedMethod);
		
		ModelingSystemRep modelingSystem = instanceRep.getModelingSystem();
		setIdFromName(modelingSystem);
	}

    /**
     * A modeling system is resolved only when its sk is 0 and both name and version are present; a
     * name with no version is left untouched. An unknown name/version pair raises NAME_NOT_FOUND
     * with the system's label.
     */
    private void setIdFromName(ModelingSystemRep modelingSystem) {
        if (modelingSystem == null) {
            return;
        }

		if (modelingSystem.getSk() == 0 && modelingSystem.getName() != null && modelingSystem.getEntityVersion() != null) {
			ModelingSystemRep persistedModelingSystem = modelingSystemService.getModelingSystem(modelingSystem.getName(), modelingSystem.getEntityVersion(), false);
			if (persistedModelingSystem == null) {
				throw new MimBadRequestException(MimErrorType.NAME_NOT_FOUND, 
						Messages.getString("RunInstanceServiceImpl.Error.NameNotFound.txt"), 
						Arrays.asList(ModelingSystemServiceImpl.getLabel(modelingSystem)));
			}

			modelingSystem.setSk(persistedModelingSystem.getSk());
		}
	}

	private void setIdFromName(Collection<MipProgramRep> mipPrograms, MipProgramType programType) {
        if (mipPrograms == null) {
        	return;
        }
        
        for (MipProgramRep mipProgramRep : mipPrograms) {
        	mipProgramRep.setType(programType);
        	setIdFromName(mipProgramRep);
        }
    }

	/**
	 * The type is applied before resolution, since a program without a type is never looked up by
	 * name.
	 */
	private void setIdFromName(MipProgramRep program, MipProgramType programType) {
		if (program != null)
			program.setType(programType);

		setIdFromName(program);
	}

	/**
	 * Despite its parameter name, this serves model group maps, mitigation maps and programs
	 * alike; getItems chooses the service from the rep's class.
	 */
	private void setIdFromName(ModelingSystemMipEntityBase modelGroupMapping) {
    	if(isSpecifiedByName(modelGroupMapping)) {
    		int id = getIdByName(modelGroupMapping);
    		modelGroupMapping.setSk(id);
    	}
	}
	
	/**
	 * True only for an entity that has no sk but has a name, and, if it is a program, has a type.
	 * For example, a map {sk:0, name:"M1"} qualifies, while a program {sk:0, name:"P1", type:null}
	 * does not.
	 */
	private static boolean isSpecifiedByName(ModelingSystemMipEntityBase item) {
		return item != null && item.getSk() == 0 && item.getName() != null && 
				(!(item instanceof MipProgramRep) || ((MipProgramRep)item).getType() != null);
	}
	
	/**
	 * Builds filter values from the name and, when present, the modeling system's name and
	 * version; otherwise those two keys map to null. Zero matches or several matches both raise
	 * NAME_NOT_FOUND with the name and version.
	 */
	private int getIdByName(ModelingSystemMipEntityBase item) {
		Map<String, String> values = new HashMap<>();
		values.put("name", item.getName());
		
		ModelingSystemRep modelingSystem = item.getModelingSystem();
		
		if(modelingSystem != null) {
			values.put("modelingSystemName", modelingSystem.getName());
			values.put("modelingSystemVersion", modelingSystem.getEntityVersion());
		} else {
			values.put("modelingSystemName", null);
			values.put("modelingSystemVersion", null);
		}
		
		List<? extends ModelingSystemMipEntityBase> items = getItems(item, values);
		
		if(items.size() != 1) {
            throw new MimBadRequestException(
                MimErrorType.NAME_NOT_FOUND,
                Messages.getString("RunInstanceServiceImpl.Error.NameNotFound.txt"),
                Arrays.asList(com.ralnoro.risk.modimp.common.CollectionUtils.formatNameWithVersion(item)));
		}
        
        return items.get(0).getSk();
	}

	/**
	 * Dispatches on the exact class, not on instanceof, so a subclass of one of these reps reaches
	 * the IllegalArgumentException. Modeling systems are resolved separately and never come here.
	 */
	private List<? extends ModelingSystemMipEntityBase> getItems(ModelingSystemMipEntityBase item, Map<String, String> values) {

		if (item.getClass().equals(ModelGroupMapRep.class)) {
			return modelGroupMapService.getModelGroupMappingReps(new ModelGroupMapFilter(values, true), new RequestParams());
		} else if (item.getClass().equals(MitigationMapRep.class)) {
			return mitigationMapService.getMitigationMapReps(new MitigationMapFilter(values, true), false);
		} else if (item.getClass().equals(MipProgramRep.class)) {
			return mipProgramService.getProgramReps(new MipProgramFilter(values, true), ((MipProgramRep)item).getType(), MipProgramRepMapper.Depth.BASIC);
		} else {
			throw new IllegalArgumentException("Class not supported: " + item);
		}
	}

    // To use consistent dataset name (lower cased) throughout the MIP application
    private void lowerCaseDataSetNames(RunInstanceRep instanceRep) {
    	// The economic data name is not lower-cased here; only these five data names and the risk
    	// data map names are.
    	instanceRep.setActualsDataSet(lowercaseDataset(instanceRep.getActualsDataSet()));
    	instanceRep.setCounterpartyDataName(lowercaseDataset(instanceRep.getCounterpartyDataName()));
    	instanceRep.setEconSimulationDataName(lowercaseDataset(instanceRep.getEconSimulationDataName()));
    	instanceRep.setMitigationDataName(lowercaseDataset(instanceRep.getMitigationDataName()));
    	instanceRep.setPortfolioDataName(lowercaseDataset(instanceRep.getPortfolioDataName()));
    	
    	List<RiskDataMapRep> riskDataMaps = instanceRep.getRiskDataMaps();
    	
    	if(riskDataMaps != null){
			for(RiskDataMapRep riskDataMapRep : riskDataMaps){
				riskDataMapRep.setDataName(lowercaseDataset(riskDataMapRep.getDataName()));
			}
		}
	}

	/**
	 * Loads the full program, metric and modeling system reps and builds the spec from the
	 * enriched rep. For scenario runs it also builds a spec for the source cube's run. The
	 * generator chosen by run type writes job code into the spec, and that code is wrapped in
	 * set-up and tear-down statements and appended to sasCode. The method returns false only when
	 * the generator reports failure.
	 */
	private boolean generateCode(RunInstanceRep instanceRep,
			ModelGroupMapRep detailedMapping, ModelGroupMapRep detailedScoringMapping,
			@Nullable String scenarioVersion, StringBuilder sasCode) throws Exception{

		RunInstanceCodeGenSpec sourceCubeSpec = null;
		List<MipProgramRep> postProcessMethods = new ArrayList<>();
		List<MipProgramRep> computedMethods = new ArrayList<>();

		// The ids come from the rep after name resolution. Full program reps replace the
		// references, so code generation sees the complete program details.
		if (instanceRep.getPreExecutionProgramId() != null) {
			instanceRep.setPreExecutionProgram(mipProgramService.getProgramRep(instanceRep.getPreExecutionProgramId()));
		}
		
		if (instanceRep.getPostExecutionProgramId() != null) {
			instanceRep.setPostExecutionProgram(mipProgramService.getProgramRep(instanceRep.getPostExecutionProgramId()));
		}
		
		List<Integer> postProcessMethodIds = instanceRep.getPostprocessIds();
		// Assumes getPostprocessIds never returns null. An empty list leaves the existing
		// post-process methods in place.
		if (postProcessMethodIds.size() > 0) {
            postProcessMethods = mipProgramService.getProgramReps(postProcessMethodIds);
		    instanceRep.setPostProcessMethods(postProcessMethods);
		}
		
		List<Integer> computedMethodIds = instanceRep.getComputedMethodIds();
		if (computedMethodIds.size() > 0) {
            computedMethods = mipProgramService.getProgramReps(computedMethodIds);
		    instanceRep.setComputedMethods(computedMethods);
		}
		
		List<Integer> backtestingMetricIds = instanceRep.getBacktestingMetricIds();
		if (backtestingMetricIds.size() > 0) {
		    List<MipProgramRep> backtestingMetrics = new ArrayList<>();
		    backtestingMetrics = mipProgramService.getProgramReps(backtestingMetricIds);
		    // Assumes the rep already holds a backtesting metrics configuration whenever metric
		    // ids are present; the full metric programs replace the configured ones.
		    instanceRep.getBacktestingMetrics().setMetrics(backtestingMetrics);
		}


		if (instanceRep.getModelingSystem() != null) {
			ModelingSystemRep modelingSystem = instanceRep.getModelingSystem();
			// The spec needs the system's name and version. If either is blank, the shallow system
			// is reloaded by sk and replaces the reference.
			if (StringUtils.isBlank(modelingSystem.getName()) || StringUtils.isBlank(modelingSystem.getEntityVersion())) {
				modelingSystem = modelingSystemService.getModelingSystemShallow(modelingSystem.getSk());
				instanceRep.setModelingSystem(modelingSystem);
			}
		}
		
		// Created only after the programs and modeling system are filled in, because the spec is
		// built from the run rep.
		RunInstanceCodeGenSpec genSpec = new RunInstanceCodeGenSpec(instanceRep);
		
		if(instanceRep.isRunScenarioType()){
		    // We need to do the following only for runs that run scenarios
			logger.debug("Source cube set, requesting by cube... >" + genSpec.getSourceCubeDescriptor() + "<");
			// Raises SRC_CUBE_DOESNT_EXIST unless exactly one run in the working work group owns
			// the source cube name, which stops generation for scenario runs.
			RunInstanceRep sourceCubeSpecRep = getRunInstanceByCubeName(genSpec.getSourceCubeDescriptor());
			sourceCubeSpec = new RunInstanceCodeGenSpec(sourceCubeSpecRep);
            genSpec.setScenarioVersion(scenarioVersion);
		}
        MitigationMapRep mitigationMapping = null;
        if (instanceRep.getMitigationMapId() != null)
            mitigationMapping = mitigationMapService.getDetailedMitigationMapRep(instanceRep.getMitigationMapId());
        // Function set names are gathered from both mappings, the methods and the mitigation map,
        // and handed to the generator.
        List<FunctionSetRep> functionSets = getFunctionSetsForTheRun(instanceRep);
        List<String> functionSetNames = com.ralnoro.risk.modimp.common.CollectionUtils.getDataNames(functionSets);
        RunInstanceCodeGeneratorFactory ricgfct = new RunInstanceCodeGeneratorFactory();
        RunInstanceRiskCodeGenerator ricg = ricgfct.getRiskCodeGenerator(
            instanceRep.getType(), 
            genSpec, 
            sourceCubeSpec, 
            detailedMapping, 
            detailedScoringMapping, 
            mitigationMapping,
            functionSetNames,
            gridConfigurationService,
            createCodeGenContext()
        );
        ricg.generateCode();        	
        // The generator reports failure through isGenerationSuccessful and not through an
        // exception, so the caller receives false rather than an error.
        if(!ricg.isGenerationSuccessful())
        	return false;
        
		String code = genSpec.getCodeGenSASJobs();
		
		// No job code means nothing to wrap; the caller detects the empty buffer and records an
		// error.
		if(StringUtils.isEmpty(code))
			return true;
		
		String logFile = ricg.getOutputDirectories().getCodeGenerationLogFilePath();
		
		// The set-up makes the job stop at its first error, sets the _submit_in_mip_ macro
		// variable, turns on macro printing in debug runs, and points fileref _cgenlog at the
		// code-generation log file in UTF-8.
		sasCode.append("option ERRORABEND;\n");
		sasCode.append("%let _submit_in_mip_ = 1;\n");
		if (instanceRep.isDebugOn()) {
		    sasCode.append("option mprint;\n");
		}
		sasCode.append("filename _cgenlog \""+logFile+"\" encoding=\"UTF-8\";\n");
		// TODO we need to delete this file before execution
		if(!StringUtils.isEmpty(logFile)) {
		    // The log is redirected only when a log file path exists; the fileref statement above
		    // is emitted in either case.
		    sasCode.append("proc printto log=_cgenlog; run;\n");
		}
        
        sasCode.ensureCapacity(code.length());
        sasCode.append(code);

        // The tear-down ends any open step, restores the log destination and clears the fileref,
        // so the job leaves the session as it found it.
        sasCode.append("\n\n\n\nquit;\n");        
        sasCode.append("proc printto log=log; run;\n");    
        sasCode.append("filename _cgenlog clear;");        

        return true;
	}
	
	@Override
    public void deleteRunInstances(List<Integer> runInstanceIds, boolean force) {
		
		validateCanDeleteRuns(runInstanceIds);

		if(force && runInstanceIds.size() > 1) {
			logger.debug(String.format("Can't force delete %d run instances (more than one)", runInstanceIds.size()));
			throw new MimBadRequestException(
                MimErrorType.FORCE_DELETE_INVALID,
                Messages.getString("RunInstanceServiceImpl.Error.ForceDeleteMultipleRuns.txt"));
		}

        for (Integer runInstanceId : runInstanceIds) {
			deleteRunInstance(runInstanceId, /*isResubmitted*/ false, force);
        }
    }
	
	@Override
    public void dissociateRunInstances(List<Integer> runInstanceIds, SystemReferencesRep systemReferencesRep) {
		// The ids are written directly into the SQL: [1,2,3] becomes "in(1,2,3)".
		String runIdsList = "in(" + StringUtils.join(runInstanceIds, ',') + ")";
		
		Integer modelingSystemId = systemReferencesRep.getModelingSystemId();
		if(modelingSystemId != null) {
		
			// remove references to the modeling system itself
			String sql = "update run_instance set modeling_system_sk = null where run_instance_sk " + runIdsList
					+ " and modeling_system_sk = ?";
			
			// Only this first statement is restricted to the listed runs. The mapping, mitigation
			// and program statements that follow clear matching references on any run, since they
			// have no run_instance_sk condition.
			jdbcTemplate.update(sql, new Object[] {modelingSystemId});

			// remove references to associated system entities
			sql = "update run_instance set model_group_mapping_sk = null where model_group_mapping_sk is not null ";
			sql += "and model_group_mapping_sk in (select mgm.model_group_mapping_sk from model_group_mapping mgm where mgm.modeling_system_sk = ? )";
			
			jdbcTemplate.update(sql, new Object[] {modelingSystemId});
		
			sql = "update run_instance set scoring_model_group_map_sk = null where scoring_model_group_map_sk is not null ";
			sql += "and scoring_model_group_map_sk in (select mgm.model_group_mapping_sk from model_group_mapping mgm where mgm.modeling_system_sk = ? )";
			
			jdbcTemplate.update(sql, new Object[] {modelingSystemId});
			
			sql = "update run_instance set mitigation_map_sk = null where mitigation_map_sk is not null ";
			sql += "and mitigation_map_sk in (select mm.mitigation_map_sk from mitigation_map mm where mm.modeling_system_sk = ? )";
			
			jdbcTemplate.update(sql, new Object[] {modelingSystemId});
		
			sql = "update run_instance set pre_execution_program_sk = null where pre_execution_program_sk is not null ";
			sql += "and pre_execution_program_sk in (select mp.mip_program_sk from mip_program mp where mp.modeling_system_sk = ? )";
			
			jdbcTemplate.update(sql, new Object[] {modelingSystemId});

			sql = "update run_instance set post_execution_program_sk = null where post_execution_program_sk is not null ";
			sql += "and post_execution_program_sk in (select mp.mip_program_sk from mip_program mp where mp.modeling_system_sk = ? )";
			
			jdbcTemplate.update(sql, new Object[] {modelingSystemId});
			
            // Cash flow analyses stop pointing at the system's time bucket schemes before those
            // schemes are deleted. Then the system's own cash flow analysis rows are deleted.
            sql = "update cash_flow_analysis set time_bucket_scheme_sk = null where time_bucket_scheme_sk in (select time_bucket_scheme_sk from time_bucket_scheme where modeling_system_sk = ?)";
            jdbcTemplate.update(sql, new Object[] {modelingSystemId});
			
            sql = "delete from time_bucket_scheme where modeling_system_sk = ?";
            jdbcTemplate.update(sql, new Object[] {modelingSystemId});

            sql = "delete from cash_flow_analysis where modeling_system_sk = ?";
            jdbcTemplate.update(sql, new Object[] {modelingSystemId});
		}
		
		// Model group map ids are cleared from both mapping columns, but only on the listed runs.
		Collection<Integer> idsToDelete = systemReferencesRep.getModelGroupMapIds();
		if (CollectionUtils.isNotEmpty(idsToDelete)) {
			String idsList = "in(" + StringUtils.join(idsToDelete, ',') + ")";
			
			String sql = "update run_instance set model_group_mapping_sk = null where run_instance_sk " 
		                   + runIdsList + " and model_group_mapping_sk "+ idsList;
			jdbcTemplate.update(sql);
		
			sql = "update run_instance set scoring_model_group_map_sk = null where run_instance_sk " 
	                   + runIdsList + " and scoring_model_group_map_sk "+ idsList;
			jdbcTemplate.update(sql);
		}
		
		idsToDelete = systemReferencesRep.getMitigationMapIds();
		if (CollectionUtils.isNotEmpty(idsToDelete)) {
			String idsList = "in(" + StringUtils.join(idsToDelete, ',') + ")";
			
			String sql = "update run_instance set mitigation_map_sk = null where run_instance_sk " 
		                   + runIdsList + " and mitigation_map_sk "+ idsList;
			jdbcTemplate.update(sql);
		}
		
		idsToDelete = systemReferencesRep.getPrograms().get(MipProgramType.preExecutionProgram);
		if (CollectionUtils.isNotEmpty(idsToDelete)) {
			String idsList = "in(" + StringUtils.join(idsToDelete, ',') + ")";
			
			String sql = "update run_instance set pre_execution_program_sk = null where run_instance_sk " 
					+ runIdsList + " and pre_execution_program_sk "+ idsList;
			jdbcTemplate.update(sql);
		}
		
		idsToDelete = systemReferencesRep.getPrograms().get(MipProgramType.postExecutionProgram);
		if (CollectionUtils.isNotEmpty(idsToDelete)) {
			String idsList = "in(" + StringUtils.join(idsToDelete, ',') + ")";
			
			String sql = "update run_instance set post_execution_program_sk = null where run_instance_sk " 
					+ runIdsList + " and post_execution_program_sk "+ idsList;
			jdbcTemplate.update(sql);
		}

		// Removes the rows linking the runs to programs, both post-process/computed method
		// references and backtesting metric programs.
		idsToDelete = systemReferencesRep.getAllReferentialProgramIds();
		if (CollectionUtils.isNotEmpty(idsToDelete)) {
			String idsList = "in(" + StringUtils.join(idsToDelete, ',') + ")";

			String sql = "delete from mip_program_ref where run_instance_sk " + runIdsList
					+ " and mip_program_sk " + idsList;
			jdbcTemplate.update(sql);
			
			sql = "delete from run_x_metric_program where run_instance_sk " + runIdsList
					+ " and mip_program_sk " + idsList;
			jdbcTemplate.update(sql);
		}
    }

	/**
	 * Requires modification rights on every run. It then rejects the deletion if any attribution
	 * analysis in the same work group names one of the runs, ignoring case, as run 1 or run 2
	 * while it is still running. The error lists those analyses' names.
	 */
	private void validateCanDeleteRuns(List<Integer> runInstanceIds) {
		SecurityUtils.checkModificationAllowedNoMS(
            jdbcTemplate,
            runInstanceIds,
            "run_instance",
            "run_instance_sk",
            "run_nm",
            Messages.getString("ImplementationServiceImpl.Error.NoPermissionToDeleteRunInstances.txt"),
            Messages.getString("ImplementationServiceImpl.RunInstances.title.txt"));

		// Validate that none of the runs to delete is referenced by a running attribution analysis
		
		String inClause = JdbcUtils.getScalableInPlaceholdersExpr("run_instance_sk", runInstanceIds.size());

		// Each run sk fills one placeholder in the IN clause, so the parameters are simply the ids
		// in order.
		String sql = "select * from attribution_analysis aa where exists";
		sql += " (select * from run_instance rr";
		sql += " where (lower(aa.run_1_nm)=lower(rr.run_nm) or lower(aa.run_2_nm)=lower(rr.run_nm))";
		sql += " and aa.work_group_nm = rr.work_group_nm";
		sql += " and " + inClause +")";
		sql += " and exists (select * from run_execution re where aa.attribution_analysis_sk=re.attribution_analysis_sk and "
				+ RunInstanceSystemServiceImpl.RUNNING_RUN_INSTANCES_CONDITION + ")";

		List<AttributionAnalysisRep> attributionAnalyses = jdbcTemplate.query(
				sql, 
				runInstanceIds.toArray(new Object[0]), 
				new AttributionAnalysisRepMapper(""));

		if (attributionAnalyses.size() > 0) {
			throw new MimConflictException(
					MimErrorType.OBJECT_IN_USE, 
					Messages.getString("RunInstanceServiceImpl.Error.RunReferencesFromAttributionAnalysis.txt"),
					com.ralnoro.risk.modimp.common.CollectionUtils.getNames(attributionAnalyses));
		}
	}

    @Override
	public void deleteRunInstance(int runInstanceIdToDelete, boolean isResubmitted, boolean force){
    	logger.debug("Deleting run instance " + runInstanceIdToDelete);

    	RunInstanceRep repToDelete = getRunInstanceShallowOrNull(runInstanceIdToDelete);
    	
    	if(repToDelete == null)
    		return;
		
    	runInstanceSystemService.removeExecutionTask(runInstanceIdToDelete);

		// Code-only runs skip the state check, so they can be deleted before their tasks finish.
		if(!repToDelete.isGenCodeOnly()){
    		//we allow for CG-only runs to be deleted "prematurely"
    		new RunInstanceStateValidator(jdbcTemplate).validateOkToDeleteCube(repToDelete);
		}
		
		String message;

        // With force=true a clean-up failure returns false instead of throwing, and dependent runs
        // are then not flagged.
        boolean cubeCleaned = cleanRunCube(repToDelete, force);		

        // Runs that use this cube as their source are flagged only when the cube was really
        // removed and the deletion is not part of a resubmit.
        if(!isResubmitted && cubeCleaned){
            // Flag the runs that use this run's cube as their source cube
            markSourceCubesDeleted(repToDelete.getCubeDescriptor(), repToDelete.getWorkGroupName());
        }
        
		try {
			directoryService.deleteOutputDirectories(repToDelete.getName(), repToDelete.getWorkGroupName());
		} catch (MimInternalErrorException e) {
			message = MessageFormat.format(
				Messages.getString("ImplementationServiceImpl.error.CannotDeleteRunInstanceOutputDir.fmt"), 
				repToDelete.getName(), 
				e.getMessage()
			);
			throw new MimInternalErrorException(message, e);				
		} finally {

			// Runs in finally whatever happens to the directory deletion. Its own failures are
			// rolled back and logged but never thrown, so they cannot hide the directory
			// exception.
			TransactionStatus status = null;
			try {
				TransactionDefinition def = new DefaultTransactionDefinition();
				status = transactionManager.getTransaction(def);
				
				// Clear the cube name and the recorded results
				jdbcTemplate.update("update run_instance set risk_cube_nm = null where run_instance_sk = ?", runInstanceIdToDelete);
				jdbcTemplate.update("delete from run_instance_result where run_instance_sk = ?", runInstanceIdToDelete);

				transactionManager.commit(status);
			} catch (Exception e) {
				if (status != null && !status.isCompleted()) {
					try {
						transactionManager.rollback(status);
					} catch (Exception re) {
						logger.warn("Failed to roll back clearing of run instance results", re);
					}
				}
				logger.warn(String.format("Failed to clear results on run instance \"%s\" delete failure", repToDelete.getName()), e);
			}
		}
		
		// Only scenario runs that kept their cube have registrations to undo; runs with cube
		// removal enabled are skipped.
		if (repToDelete.isRunScenarioType() && !repToDelete.isRemoveCubeEnabled()) {
		    scenarioRegistrationService.unRegisterScenarios(repToDelete);
		}		
		
		// The sk is an int concatenated into the text, and child rows are not deleted here.
		String sql = "delete from run_instance where run_instance_sk = " + runInstanceIdToDelete;
		jdbcTemplate.execute(sql);

    }
    
	/**
	 * Cleans every cube descriptor found in the run's result directories, then deletes the cube
	 * detail rows. It returns true only when all of this succeeds. Without force, any failure is
	 * thrown as MimInternalErrorException; with force, the failure is logged (apart from
	 * MimInternalErrorException) and false is returned. For example, a missing run directory with
	 * force=true gives false.
	 */
	private boolean cleanRunCube(RunInstanceRep runInstance, boolean force) {
		String dbgMessage;
		String message;
		boolean cubeCleaned = false;
		
		// Gather all the cube descriptors
		try {
			RunDirectoryStructure directoryStructure = directoryService.getRunInstanceDirectoryStructure(runInstance.getName(), runInstance.getWorkGroupName());
			List<String> cubeDescriptorFilePaths = directoryService.getResultCubeDescriptors(directoryStructure, runInstance.getName());
			cleanRiskCube(cubeDescriptorFilePaths, runInstance.getSk());
			jdbcTemplate.update("delete from run_instance_cube_detail where run_instance_sk=?", runInstance.getSk());
			cubeCleaned = true;
		} catch (MimInternalErrorException me) {
			if (!force) {
				throw me;
			}
		} catch (Exception e) {
			dbgMessage = MessageFormat.format(
				Messages.getDebugString("ImplementationServiceImpl.error.CannotDeleteRunInstanceRiskCubes.fmt"), 
				runInstance.getName()
			);
			logger.error(dbgMessage, e);
			if (!force) {
				message = MessageFormat.format(
					Messages.getString("ImplementationServiceImpl.error.CannotDeleteRunInstanceRiskCubes.fmt"), 
					runInstance.getName()
				);
				throw new MimInternalErrorException(message, e);
			}
		}
		
		return cubeCleaned;
	}

    @Override
    public void abortRunInstances(Integer runInstanceId) {
    		
		validateCanAbortRun(runInstanceId);
		
		RunInstanceRep runInstanceRep = getRunInstanceShallow(runInstanceId);
		if(runInstanceRep == null){
			throw new MimBadRequestException(
				MimErrorType.BAD_ID,
				Messages.getString("RunInstanceServiceImpl.Error.CancelRunInstanceNotExists.txt")
			);
		}
		
		List<RunInstanceStateRep> runStatusReps = runInstanceSystemService.getActiveRunInstance(runInstanceId);
		
		if(runStatusReps.size() < 1){
			throw new MimBadRequestException(
				MimErrorType.INVALID_STATE_TO_CANCEL, 
				Messages.getString("RunInstanceServiceImpl.Error.CancelRunInstanceNotActive.txt")
			);
		}

		runInstanceSystemService.abortExecutionTask(runInstanceRep.getSk());
    }
    
	private void validateCanAbortRun(Integer runInstanceId) {
		SecurityUtils.checkModificationAllowedNoMS(
            jdbcTemplate,
            runInstanceId.intValue(),
            "run_instance",
            "run_instance_sk",
            Messages.getString("RunInstanceServiceImpl.Error.NoPermissionToCancelRunInstance.txt"));
	}

    /**
     * Mark all runs that use cubes generated by this delete as deleted
     * @param sourceCubeName the source cube being deleted
     * @param workGroupName the workgroup to restrict to
     */
	private void markSourceCubesDeleted(String sourceCubeName, String workGroupName) {
		String sql = "update run_instance set source_risk_cube_del_flg=?"
				 + " where source_risk_cube_nm = ?"
				 + " and work_group_nm = ?";
		
        jdbcTemplate.update(sql, new Object[] { true, sourceCubeName, workGroupName });
	}
	
    @Override
    public FilerefServiceInterface getRunResultsFile(final int runInstanceKey, final String resultName) throws MimException {
    	try {
            String filePathAndName = getResultsFilePath(runInstanceKey, resultName);

            FileServiceInterface fileService = getFileService();

            if (!fileService.doesFileExist(filePathAndName)) {
                throw new MimNotFoundException(
        				MimErrorType.INVALID_RESULT_TYPE, 
        				"File not found.",
        				Arrays.asList(resultName));
            }
            AssignFileref assignment = new AssignFileref();
            assignment.setExternalFile(filePathAndName);
            return fileService.assignFileref(assignment);

        } catch (MimException e) {
        	throw e;
        } catch (Exception e) {
        	String dbgMessage = Messages.getDebugString("ImplementationServiceImpl.error.GetRunResults.txt");
            logger.error(dbgMessage, e);
        	String message = Messages.getString("ImplementationServiceImpl.error.GetRunResults.txt");
            throw new MimInternalErrorException(message, e);
        }
    }

	@Nonnull
	private String getResultsFilePath(final int runInstanceKey, final String resultName) {
		try {
			String[] subPathArray = resultName.split("/");
			
			validateResourceName(resultName, subPathArray);

            RunInstanceRep instanceRep = getRunInstanceShallow(runInstanceKey);
            RunDirectoryStructure runInstancePaths = directoryService.getRunInstanceDirectoryStructure(instanceRep.getName(), instanceRep.getWorkGroupName());
            String runInstanceDir = runInstancePaths.getRunInstanceDir();
            String filePath = directoryService.getFastSubDirPath(runInstanceDir, subPathArray);
            return filePath;
        } catch (MimException e) {
        	throw e;
        } catch(Exception e) {
            logger.error(Messages.getDebugString("ImplementationServiceImpl.error.OutputDirsException.txt"), e);
            throw new MimInternalErrorException(Messages.getString("ImplementationServiceImpl.error.OutputDirsException.txt"), e);
		}
	}


	/**
	 * Accepts only a two-part name whose parts do not start with "..", and only if the first part
	 * is a flexible results folder or the whole name is a known fixed result. For example,
	 * "a/b.txt" splits into ["a","b.txt"] and depends on "a" being listed, while "a/b/c" has three
	 * parts and is rejected.
	 */
	private static void validateResourceName(final String resultName, String[] subPathArray) {
		// Guarding against /../../ type of attacks
		if(subPathArray.length == 2 && !hasDots(subPathArray) && (
			RunDirectoryStructure.FLEXIBLE_RESULTS_FOLDERS.contains(subPathArray[0]) || 
			RunDirectoryStructure.getFixedResultFilePath().containsKey(resultName))) {
			
			return;
		}
		
		logger.error(String.format("Result not found: \"%s\"", resultName));
		throw new MimNotFoundException(
			MimErrorType.FILE_NOT_FOUND, 
			Messages.getString("ImplementationServiceImpl.error.ResultNotFound.txt"),
			Arrays.asList(resultName));
	}

	/**
	 * Checks that there are no directory traversal patterns
	 * @param subPathArray the path parts
	 * @return true if any part starts with ".."
	 */
	private static boolean hasDots(String[] subPathArray) {
		for (String part : subPathArray) {
			if(part.startsWith(".."))
				return true;
		}
		return false;
	}
	
	/**
	 * 
	 * Order programs by sequence val - previously put there by the user
	 * @param programs the programs to order
	 * @return the ordered programs
	 */
	private static List<MipProgramRep> toOrderedBySequenceVal(List<MipProgramRep> programs) {
        if (programs.size() > 1) {
            ArrayList<MipProgramRep> ordered = new ArrayList<>(programs.size());
            // If necessary, reorder the programs so that they are in the right order
            for(int sequence = 1; sequence <= programs.size(); sequence++){
                for(MipProgramRep checkSequenceRep : programs){
                    if(checkSequenceRep.getSequence() == sequence){
                        ordered.add(checkSequenceRep);
                        break;
                    }            
                }
            }
            return ordered;
		} else if (programs.size() == 1) {
		    programs.get(0).setSequence(1);
		}
        return programs;
	}

    /**
     * Persist run instance.
     *
     * @param runInstanceRep the run instance rep
     */
    private void persistRunInstance(RunInstanceRep runInstanceRep){
		String sql = "insert into run_instance (" +
                "run_nm, " +
                "work_group_nm, " +
                "portfolio_data_nm, " +
                "economic_data_nm, " +
                "interval_cd, " + 
                "horizon_val, " +
                "risk_cube_nm, " +
                "source_risk_cube_nm, " +
                "model_group_mapping_sk, " +
                "scoring_model_group_map_sk, " + 
                "mitigation_map_sk, " +
                "simulation_cnt, " +
                "run_as_of_dt, " +
                "gen_code_only_flg, " +
                "created_user_id, " +
                "created_dttm, " +
                "source_risk_cube_del_flg, " +
                "type_cd, " +
                "nodes_cnt, " +
                "threads_cnt, " +
                "econ_simulation_data_nm, " +
                "counterparty_data_nm, " +
                "mitigation_data_nm, " + 
                "currency_cd, " +
                "results_dttm, " +
                "debug_flg, " +
                "discard_cube_flg, " + 
                "register_scenarios_flg, " +
                "msa_config_flg, " +
                "all_outvars_flg, " + 
                "pre_execution_program_sk, " + 
                "post_execution_program_sk, " + 
                "modeling_system_sk, " +
                "actuals_data_set) " +
            "values (" +
                ":name, " +
                ":workGroupName, " +
                ":portfolioDataName, " +
                ":economicDataName, " +
                ":intervalCode, " +
                ":horizon, " +
                ":cubeDescriptor, " +
                ":sourceCubeDescriptor, " +
                ":modelGroupMapId, " +
                ":scoringModelGroupMapId, " +
                ":mitigationMapId, " +
                ":numberSimulations, " +
                ":runAsOfDateDate, " +
                ":genCodeOnly, " +
                ":createdBy, " +
                ":createdDateTime, " +
                ":sourceCubeDeleted, " +
                ":typeCode, " +
                ":numberNodes, " +
                ":numberThreads, " +
                ":econSimulationDataName, " +
                ":counterpartyDataName, " +
                ":mitigationDataName, " +
                ":outputCurrencyCode, " +
                ":resultsDateTime, " +
                ":debugOn, " +
                ":removeCubeEnabled, " +
                ":registerScenarios, " +
                ":msaConfigPresent, " +
                ":includeAllOutputVariables, " +
                ":preExecutionProgramId, " +
                ":postExecutionProgramId, " +
                ":modelingSystemId, " +
                ":actualsDataSet)";
		
		// Derived just before binding, so msa_config_flg always reflects whether a configuration
		// object is attached.
		runInstanceRep.setMsaConfigPresent(runInstanceRep.getMsaConfiguration() != null);
		
        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(runInstanceRep);

        KeyHolder keyHolder = new GeneratedKeyHolder();

        // The key column is named so that the generated sk can be read by name from the key
        // holder.
        namedParameterJdbcTemplate.update(sql, fileParameters,
            keyHolder, new String[]{"run_instance_sk"});

        Integer runInstanceId = SQLHelper.getKeyIntValue(keyHolder, "run_instance_sk");
        
        runInstanceRep.setSk(runInstanceId);
        
        List<MipProgramRep> postprocessMethodReps = runInstanceRep.getPostProcessMethods();
        List<MipProgramRep> computedMethodReps = runInstanceRep.getComputedMethods();
        
        // Post-process methods come first, then computed methods, each ordered separately. Each
        // row stores the program's own sequence, so the two kinds can repeat the same sequence
        // numbers.
        List<MipProgramRep> methods = new ArrayList<>();
        
        if (postprocessMethodReps != null) {
        	methods.addAll(toOrderedBySequenceVal(postprocessMethodReps));
        }
        
        if (computedMethodReps != null) {
        	methods.addAll(toOrderedBySequenceVal(computedMethodReps));
        }
        
        if (CollectionUtils.isNotEmpty(methods)) {
        	ArrayList<BeanMapSqlParameterSource> paramsList = new ArrayList<>();
        	
            sql = "insert into mip_program_ref (run_instance_sk, mip_program_sk, sequence_val) values (:runId, :sk, :sequence)";
            for (MipProgramRep method : methods) {
            	// The program bean supplies :sk and :sequence, and :runId is added for the new
            	// run.
            	BeanMapSqlParameterSource params =  new BeanMapSqlParameterSource(method);
            	params.addValue("runId", runInstanceId);
            	paramsList.add(params);
	    	}
        	namedParameterJdbcTemplate.batchUpdate(sql, paramsList.toArray(new BeanMapSqlParameterSource[0]));
        }
        
        DebugOptionsRep debugOptions = runInstanceRep.getDebugOptions();
        if (debugOptions != null) {
        	// The level is stored by enum name, and each id list is stored as a single text value
        	// produced by CollectionUtils.toString.
        	sql = "insert into run_instance_debug_option (run_instance_sk, level_cd, max_print_cnt, inst_ids_txt, all_models_and_groups_flg, model_group_ids_txt, model_ids_txt, postprocess_method_ids_txt, subordinate_methods_flg) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        	Object[] args = new Object[] {
				runInstanceId, 
				debugOptions.getLevel().name(), 
				debugOptions.getMaxPrint(), 
				debugOptions.getInstIds(), 
				debugOptions.isAllModelsAndGroups(), 
				com.ralnoro.risk.modimp.common.CollectionUtils.toString(debugOptions.getModelGroupIds()),
				com.ralnoro.risk.modimp.common.CollectionUtils.toString(debugOptions.getModelIds()),
				com.ralnoro.risk.modimp.common.CollectionUtils.toString(debugOptions.getPostProcessMethodIds()), 
				debugOptions.isSubordinateMethodsFlag()
			};
        	jdbcTemplate.update(sql, args);
        }

        // Options with a null value are not stored. For example, {a:"x", b:null} inserts one row,
        // and a map of only nulls inserts nothing.
        if (MapUtils.isNotEmpty(runInstanceRep.getAdvancedOptions())) {
            List<Object[]> args = new ArrayList<>();
            for (Map.Entry<String, String> entry : runInstanceRep.getAdvancedOptions().entrySet()) {
            	if(entry.getValue() != null)
            		args.add(new Object[] {runInstanceId, entry.getKey(), entry.getValue()});
            }
        	if (args.size() > 0) {
	        	String sql2 = "insert into run_instance_adv_option (run_instance_sk, option_nm, option_txt) values (?, ?, ?)";
	            jdbcTemplate.batchUpdate(sql2, args);
        	}
        }
        
        persistBacktestingMetrics(runInstanceRep);
        persistOutputVars(runInstanceRep);
        persistMsaConfiguration(runInstanceRep);
        persistCashFlowAnalysis(runInstanceRep);
        persistRiskDataMaps(runInstanceRep);
        
        // Create Tasks
        runInstanceSystemService.createRunTasks(runInstanceRep);
    }

    /**
     * Persist the run instance output variables values
     *
     * @param runInstanceRep the run instance rep
     */
	private void persistOutputVars(RunInstanceRep runInstanceRep) {
		List<String> outputVariables = runInstanceRep.getOutputVariables();
        if (CollectionUtils.isEmpty(outputVariables)) {
            return;
        }
        List<Object[]> sources = new ArrayList<>();
        for(String outVarName: outputVariables){
        	sources.add(new Object[]{runInstanceRep.getSk(), outVarName});
        }
        String sql = "insert into run_x_output_var (run_instance_sk, variable_nm) values (?, ?)";
        jdbcTemplate.batchUpdate(sql, sources);
	}

    /**
     * Persist cash flow analysis
     *
     * @param runInstanceRep the run instance rep
     */
	private void persistCashFlowAnalysis(RunInstanceRep runInstanceRep) {
		CashFlowAnalysisRep cashFlowAnalysis = runInstanceRep.getCashFlowAnalysis();
		if (cashFlowAnalysis == null)
			return;
	
		String sql = "insert into cash_flow_analysis (run_instance_sk, time_bucket_scheme_sk, duration_cd, all_cashflowlegs_flg)";
        sql += " values (:runId, :timeBucketSchemeId, :duration, :includeAllCashFlowLegs)";
        
        BeanMapSqlParameterSource beanMapSqlParameterSource = new BeanMapSqlParameterSource(cashFlowAnalysis);
        beanMapSqlParameterSource.addValue("runId", runInstanceRep.getSk());
        // The scheme sk is taken from the nested scheme rep, which must be present at this point.
        beanMapSqlParameterSource.addValue("timeBucketSchemeId", cashFlowAnalysis.getTimeBucketScheme().getSk());
		
        namedParameterJdbcTemplate.update(sql, beanMapSqlParameterSource);
        
        List<CashFlowLegRep> cashFlowAnalysisLegs = cashFlowAnalysis.getCashFlowLegs();
        
		if(BooleanUtils.isTrue(cashFlowAnalysis.getIncludeAllCashFlowLegs()) || CollectionUtils.isEmpty(cashFlowAnalysisLegs)){
			return;
		}
		
		List<SqlParameterSource> sources = new ArrayList<>();
		
		for (CashFlowLegRep cflRep : cashFlowAnalysisLegs) {
            BeanMapSqlParameterSource beanMapSqlParameterSource2 = new BeanMapSqlParameterSource(cflRep);
            beanMapSqlParameterSource2.addValue("runId", runInstanceRep.getSk());
            sources.add(beanMapSqlParameterSource2);
        }
		
        sql = "insert into cash_flow_analysis_x_leg (run_instance_sk, cash_flow_leg_nm)";
        sql += " values (:runId, :name)";
        
        namedParameterJdbcTemplate.batchUpdate(sql, sources.toArray(new SqlParameterSource[0]));
	}

    /**
     * Persist MSA configuration
     *
     * @param runInstanceRep the run instance rep
     */
	private void persistMsaConfiguration(RunInstanceRep runInstanceRep) {
        MSAConfigurationRep msaConfiguration = runInstanceRep.getMsaConfiguration();
		
        if (msaConfiguration == null || CollectionUtils.isEmpty(msaConfiguration.getItems()))
			return;
		
		List<SqlParameterSource> sources = new ArrayList<>();
		for (MSAConfigurationItemRep item : msaConfiguration.getItems()) {
			BeanMapSqlParameterSource beanMapSqlParameterSource = new BeanMapSqlParameterSource(item);
            beanMapSqlParameterSource.addValue("runId", runInstanceRep.getSk());
            beanMapSqlParameterSource.addValue("baselineName", msaConfiguration.getBaselineName());
            sources.add(beanMapSqlParameterSource);
		}

        String sql = "insert into msa_config (run_instance_sk, base_line_nm, shock_nm, source_nm, source_type_cd, perturb_type_cd, shock_val, cap_val, floor_val, fade_in, fade_out)";
        sql += " values (:runId, :baselineName, :scenarioName, :sourceName, :sourceType, :perturbType, :shockValue, :cap, :floor, :fadeIn, :fadeOut)";
        
        namedParameterJdbcTemplate.batchUpdate(sql, sources.toArray(new SqlParameterSource[0]));
	}

    /**
     * Persist the risk data maps
     *
     * @param runInstanceRep the run instance rep
     */
	private void persistRiskDataMaps(RunInstanceRep runInstanceRep) {
        List<RiskDataMapRep> riskDataMaps = runInstanceRep.getRiskDataMaps();
		if (CollectionUtils.isEmpty(riskDataMaps)) {
			return;
		}

		List<SqlParameterSource> sources = new ArrayList<>();
		for (RiskDataMapRep item : riskDataMaps) {
			BeanMapSqlParameterSource beanMapSqlParameterSource = new BeanMapSqlParameterSource(item);
            beanMapSqlParameterSource.addValue("runId", runInstanceRep.getSk());
            sources.add(beanMapSqlParameterSource);
		}
        String sql = "insert into run_x_risk_data (run_instance_sk, risk_data_object_nm, type_cd, data_nm)";
        sql += " values (:runId, :riskDataObject.name, :riskDataObject.type, :dataName)";
        
        namedParameterJdbcTemplate.batchUpdate(sql, sources.toArray(new SqlParameterSource[0]));
	}
	
    /**
     * Persist the backtesting metrics configuration
     *
     * @param runInstanceRep the run instance rep
     */
	private void persistBacktestingMetrics(RunInstanceRep runInstanceRep) {
	    BacktestingMetricsConfigRep backtestingConfigRep = runInstanceRep.getBacktestingMetrics();
        if (backtestingConfigRep == null) {
            return;
        }
        String sql = "insert into backtesting_metric_config (run_instance_sk, backtest_results_to_mrm_flg) values (?, ?)";
        Object[] args = new Object[] { runInstanceRep.getSk(), backtestingConfigRep.isSendToMrmFlag() };
        jdbcTemplate.update(sql, args);
        
        List<MipProgramRep> backtestingMetrics = backtestingConfigRep.getMetrics();
        if (CollectionUtils.isEmpty(backtestingMetrics)) {
            return;
        }
        List<Object[]> sources = new ArrayList<>();
        for(MipProgramRep metricProgram: backtestingMetrics){
            sources.add(new Object[]{runInstanceRep.getSk(), metricProgram.getSk()});
        }
        sql = "insert into run_x_metric_program (run_instance_sk, mip_program_sk) values (?, ?)";
        jdbcTemplate.batchUpdate(sql, sources);
        
        sources = new ArrayList<>();
        List<String> outputVariables = backtestingConfigRep.getOutputVariables();
        for(String outVarName: outputVariables){
            sources.add(new Object[]{runInstanceRep.getSk(), outVarName});
        }
        sql = "insert into run_x_metric_output_var (run_instance_sk, variable_nm) values (?, ?)";
        jdbcTemplate.batchUpdate(sql, sources);
    }

	/**
	 * Populates all the fields on the post-process method. 
	 * @param postprocessMethodRep the postprocess method
	 */
    private void populatePostprocessMethodFields(MipProgramRep postprocessMethodRep) {

        postprocessMethodRep.setModifiedByName(wipProxyService.getUserDisplayName(postprocessMethodRep.getModifiedBy()));
        postprocessMethodRep.setCreatedByName(wipProxyService.getUserDisplayName(postprocessMethodRep.getCreatedBy()));
    }
    
    /**
     * Populates all the fields on the run instance
     *
     * @param runInstanceRep the run instance rep
     */
    private void populateRunInstanceFields(RunInstanceRep runInstanceRep) {
        populateShallowRunInstanceFields(runInstanceRep);

        ExecutionStatus execStatus = runInstanceRep.getExecutionStatus();
        
        if (execStatus != null) {
            String execStatusName = Messages.getDbString(execStatus);
            runInstanceRep.setExecutionStateName(execStatusName);
        }
        
        RunTaskList<RunTaskRep> taskList = runInstanceRep.getRunTasks();
        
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

        RunInstErrorType errorType = runInstanceRep.getErrorType();
        if (errorType != null) {
            String errorMessage = Messages.getDbString(errorType);
        	runInstanceRep.setErrorMessage(errorMessage);
        }
    }
    
    /**
     * Populates basic run fields without task list, post processing, model group map and error message.
     *
     * @param runInstanceRep the run instance rep
     */
    private void populateShallowRunInstanceFields(RunInstanceRep runInstanceRep) {

        Interval interval = runInstanceRep.getInterval();
        if (interval != null) {
            String intervalName = Messages.getDbString(interval);
            runInstanceRep.setIntervalName(intervalName);
        }

        RunInstanceType runInstanceType = runInstanceRep.getType();
        if (runInstanceType != null) {
            String runInstanceTypeName = Messages.getDbString(runInstanceType);
            runInstanceRep.setTypeName(runInstanceTypeName);
        }

        String createdByUserId = runInstanceRep.getCreatedBy();
        runInstanceRep.setCreatedByName(wipProxyService.getUserDisplayName(createdByUserId));
    }

    /**
     * Populates all the fields on the run status
     *
     * @param runInstanceStatusRep the run status
     */
    private void populateRunInstanceStatusFields(RunInstanceStateRep runInstanceStatusRep){

        RunTaskList<RunTaskRep> taskList = runInstanceStatusRep.getRunTasks();
        
        if(taskList != null){
	        
			for(RunTaskRep taskRep : taskList){
	
			    ExecutionStatus status = taskRep.getState();
			    
				if(status != null){
	            	taskRep.setStateName(Messages.getDbString(status));
	            }
			    
			    RunTaskType type = taskRep.getType();
			    if(type != null){
			    	taskRep.setStepName(Messages.getDbString(type));
			    }
                RunInstErrorType errorType = taskRep.getErrorType();
                if (errorType != null) {
                    taskRep.setErrorTypeName(Messages.getDbString(errorType));
                }
			}
        }

        RunInstErrorType errorType = runInstanceStatusRep.getErrorType();
        if (errorType != null) {
            String errorMessage = Messages.getDbString(errorType);
            runInstanceStatusRep.setErrorMessage(errorMessage);
        }
    }

    /**
     * Each call opens a connection through the factory for the current session.
     */
    private WorkspaceServiceInterface getWorkspaceServiceInterface() throws Exception {
    	WorkspaceServiceInterface wsi = sasConnectionFactory.connect(RiskSessionHolder.getSession());
   	
		return wsi;
    }

	/**
	 * Layers a JDBC connection on a workspace connection just obtained; the second factory
	 * argument is null.
	 */
	private Connection getSASJDBCConnection() throws Exception {
    	WorkspaceServiceInterface wsi = getWorkspaceServiceInterface();
    	return sasJDBCFactory.connect(wsi, null);
	}

	private FileServiceInterface getFileService() throws Exception {
    	FileServiceInterface fileService = getWorkspaceServiceInterface().getFileService();
    	return fileService;
	}
    
	/* (non-Javadoc)
	 * @see com.ralnoro.risk.modimp.services.runinstance.RunInstanceService#getRunInstanceProgress(com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep)
	 */
	@Override
    public String getRunInstanceProgress(RunInstanceRep runInstanceRep) {
        return runProgressHelper.getRunProgressMessage(
            runInstanceRep.getSk(), 
            runInstanceRep.getName(), 
            runInstanceRep.getRunExecutionStatus(), 
            runInstanceRep.getExecutionProgressKey());
    }

	@Override
	public String getRunInstanceProgress(RunInstanceStateRep runInstanceStatusRep) {
    	
        return runProgressHelper.getRunProgressMessage(
            runInstanceStatusRep.getSk(), 
            runInstanceStatusRep.getName(),
            runInstanceStatusRep.getRunExecutionStatus(), 
            runInstanceStatusRep.getExecutionProgressKey());
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.risk.modimp.services.runinstance.RunInstanceService#getCubeRootRunInstances(java.lang.Integer)
	 */
	@Override
	public List<RunInstanceRep> getCubeRootRunInstances(@Nullable Integer modelingSystemId) {
        return getCubeRootRunInstances();
	}
	
	/**
	 * Selects runs that own a cube and are not economic simulations, within the working work
	 * group. The extractor reads the run's columns through the "ri_" prefix used in the join's
	 * column list, and only shallow display fields are filled.
	 */
	private List<RunInstanceRep> getCubeRootRunInstances() {
		String sql = getSelectRunInstancesSql();
		
        // Append WHERE clause
        sql += " where" + String.format(" ri.type_cd <> '%s'", RunInstanceType.runEconSimulation);
        sql += " and ri.risk_cube_nm is not null";
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL, "ri");
        
        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        
        Object[] args = {workingWorkGroup};
        
        RunInstanceCubeResultsSetExtractor runInstanceCubeResultsSetExtractor = new RunInstanceCubeResultsSetExtractor("ri_");
        runInstanceCubeResultsSetExtractor.setCurrencies(directoryService.getCurrencies());
        
        List<RunInstanceRep> runInstanceCubeReps = jdbcTemplate.query(sql, args, runInstanceCubeResultsSetExtractor);
        
        for(RunInstanceRep runInstanceRep:runInstanceCubeReps){
            populateShallowRunInstanceFields(runInstanceRep);
        }
        
        return runInstanceCubeReps;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.risk.modimp.services.runinstance.RunInstanceService#cleanRiskCube(int)
	 */
	@Override
	public void cleanRiskCube(int runInstanceId) {
		SecurityUtils.checkModificationAllowedNoMS(
			jdbcTemplate,
			runInstanceId,
			"run_instance",
			"run_instance_sk",
			Messages.getString("ImplementationServiceImpl.Error.NoPermissionToDeleteRiskCube.txt")
		);
		
		RunInstanceRep runInstance = getRunInstanceShallow(runInstanceId); 
		
		new RunInstanceStateValidator(jdbcTemplate).validateOkToDeleteCube(runInstance);

		jdbcTemplate.update(
				"delete from run_instance_result where run_instance_sk=? and result_type_cd=?", 
				runInstanceId, RunResultType.riskCube.name());
		
		boolean cubeCleaned = cleanRunCube(runInstance, /*force*/ false);

		String sql = "update run_instance set risk_cube_nm = null where run_instance_sk = " + runInstanceId;
		
		jdbcTemplate.execute(sql);
		
        if(cubeCleaned){
			markSourceCubesDeleted(runInstance.getCubeDescriptor(), runInstance.getWorkGroupName());
        }
        
		if (runInstance.isRunScenarioType()) {
		    scenarioRegistrationService.unRegisterScenarios(runInstance);
		}		
	}

	/**
	 * An empty descriptor does nothing. Otherwise the autos/Lua path set-up code followed by the
	 * clean macro is submitted to a workspace as one program. runId is not used.
	 */
	private void cleanRiskCube(String cubeDescriptor, int runId) throws Exception {

    	logger.trace("Clean cube called with descriptor=>" + cubeDescriptor + "<");

    	if(StringUtils.isEmpty(cubeDescriptor))
    		return;
    	
        CodeGenBaseHelper codeGenBaseHelper = new CodeGenBaseHelper(createCodeGenContext(), false, false);
    	String cleanCubeCode = getCleanCubeCodeMacro(quote(cubeDescriptor));
    	submitSASCode(codeGenBaseHelper.generateSASAutosLUAPathCode(false) + cleanCubeCode);
	}

	@Override
	public void cleanRiskCube(List<String> cubeDescriptors, int runId) {
		logger.debug("Clean cubes: " + cubeDescriptors);
		
		if(CollectionUtils.isEmpty(cubeDescriptors))
			return;
		
        for(String cube : cubeDescriptors) {
            try {
                cleanRiskCube(cube, runId);
			} catch (Exception e) {
				File cubeFile = new File(cube);
				String cubeName = cubeFile.getName();
				String dbgMessage = MessageFormat.format(
					Messages.getDebugString("ImplementationServiceImpl.error.CannotDeleteRiskCube.fmt"), 
					cubeName
				);
                logger.error(dbgMessage, e);
				String message = MessageFormat.format(
					Messages.getString("ImplementationServiceImpl.error.CannotDeleteRiskCube.fmt"), 
					cubeName
				);
                throw new MimInternalErrorException(message, e);
			}
        }
	}
	
    /**
     * Submits the SAS code to the workspace server.
     * @param code the SAS code
     * @throws Exception if the submission fails
     */
    private void submitSASCode(String code) throws Exception {
    	WorkspaceServiceInterface workspace = getWorkspaceServiceInterface();
    	SubmitSASHelper sh = new SubmitSASHelper(workspace, code);
    	sh.submitSASCode();
	}
	
    /**
     * Null or empty input gives two quote marks. Otherwise the text is wrapped as is, so abc
     * becomes "abc", and any embedded quote marks are not escaped.
     */
    private static String quote(String s){
    	if(StringUtils.isEmpty(s)) 
    		return "\"\"";

    	StringBuilder sb = new StringBuilder(s == null ? 5 : s.length() + 5);

    	sb.append('"');
    	sb.append(s);
		sb.append('"');
		
		return sb.toString();
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.risk.modimp.services.runinstance.RunInstanceService#getRunInstanceDefaultValues()
	 */
	@Override
	public RunInstanceRep getRunInstanceDefaultValues() {
		RunInstanceRep defaultValRep = new RunInstanceRep();
		
		Integer maxNodes = directoryService.getMaxGridNodes();
		String nodesStr = maxNodes == null ? "ALL" : String.valueOf(maxNodes);
		
		defaultValRep.setNumberNodes(nodesStr);
		defaultValRep.setNumberThreads(gridConfigurationService.getGridNThreads());
		return defaultValRep;
	}

    /**
     * The first placeholder receives run_instance's columns aliased "ri" with prefix "ri_", and
     * the second receives backtesting metric program columns with prefix "backmetr_".
     */
    private String getSelectRunInstancesSql(){
		return String.format(RUN_INSTANCE_JOIN_SQL_FMT,
									   jdbcMetadataHelper.getAliasedColumnsString("run_instance", "ri", "ri_"),
									   jdbcMetadataHelper.getAliasedColumnsString("mip_program", "backmetr", "backmetr_"));
    }
    
    /**
     * Left-joins every child table of a run, so a run produces one row per combination of its
     * children. For example, two program references and three execution rows give six rows. The
     * result set extractors rely on this shape, and the ORDER BY added by callers keeps those rows
     * together.
     */
    private final String RUN_INSTANCE_JOIN_SQL_FMT = "select %s, " +  
            "re.exec_job_id, re.exec_status_cd, re.exec_progress_cd, re.error_type_cd, re.submitted_dttm, re.completed_dttm, re.exec_type_cd, re.sequence_num, " + 
            " prepro.mip_program_sk as prepro_mip_program_sk, prepro.mip_program_nm as prepro_mip_program_nm, prepro.type_cd as prepro_type_cd, prepro.mip_program_desc as prepro_mip_program_desc," + 
            " prepro.updated_user_id as prepro_updated_user_id, prepro.created_user_id as prepro_created_user_id, prepro.updated_dttm as prepro_updated_dttm, prepro.modeling_system_sk as prepro_modeling_system_sk," + 
            " prepro.developer_nm as prepro_developer_nm," +
            " postpro.mip_program_sk as postpro_mip_program_sk, postpro.mip_program_nm as postpro_mip_program_nm, postpro.type_cd as postpro_type_cd, postpro.mip_program_desc as postpro_mip_program_desc," + 
            " postpro.updated_user_id as postpro_updated_user_id, postpro.created_user_id as postpro_created_user_id, postpro.updated_dttm as postpro_updated_dttm, postpro.modeling_system_sk as postpro_modeling_system_sk," + 
            " postpro.developer_nm as postpro_developer_nm," +
            " mgm.model_group_mapping_sk as mgm_model_group_mapping_sk, mgm.model_group_mapping_nm as mgm_model_group_mapping_nm, mgm.model_group_mapping_desc as mgm_model_group_mapping_desc," + 
            " mgm.updated_dttm as mgm_updated_dttm, mgm.modeling_system_sk as mgm_modeling_system_sk, mgm.developer_nm as mgm_developer_nm," +
            "mgm.updated_user_id as mgm_updated_user_id, mgm.created_user_id as mgm_created_user_id, mgm.kind_cd as mgm_kind_cd," +
            " smgm.model_group_mapping_sk as smgm_model_group_mapping_sk, smgm.model_group_mapping_nm as smgm_model_group_mapping_nm, smgm.model_group_mapping_desc as smgm_model_group_mapping_desc," + 
            " smgm.updated_dttm as smgm_updated_dttm, smgm.modeling_system_sk as smgm_modeling_system_sk, smgm.developer_nm as smgm_developer_nm," +
            "smgm.updated_user_id as smgm_updated_user_id, smgm.created_user_id as smgm_created_user_id, smgm.kind_cd as smgm_kind_cd," +
            " mmm.mitigation_map_sk as mmm_mitigation_map_sk, mmm.mitigation_map_nm as mmm_mitigation_map_nm, mmm.mitigation_map_desc as mmm_mitigation_map_desc," +
            " mmm.updated_dttm as mmm_updated_dttm, mmm.modeling_system_sk as mmm_modeling_system_sk, mmm.developer_nm as mmm_developer_nm," +
            "mmm.updated_user_id as mmm_updated_user_id, mmm.created_user_id as mmm_created_user_id," +
            " ppm.mip_program_sk as ppm_mip_program_sk, ppm.mip_program_nm as ppm_mip_program_nm, ppm.mip_program_desc as ppm_mip_program_desc," +           
            " ppm.updated_dttm as ppm_updated_dttm, ppm.modeling_system_sk as ppm_modeling_system_sk, ppm.rollup_flg as ppm_rollup_flg, ppm.developer_nm as ppm_developer_nm," +
            " ppm.updated_user_id as ppm_updated_user_id, ppm.created_user_id as ppm_created_user_id, "+
            "sequence_val, ppm.type_cd as ppm_type_cd, ppm.backtest_metric_flg as ppm_backtest_metric_flg, " + 
            "result_nm, %s," + 
            "cd.cube_nm as cd_cube_nm, instruments_cnt, cd.nodes_cnt as cd_nodes_cnt, first_node_size , result_type_cd, file_size, " + 
            "rido.level_cd, rido.max_print_cnt, rido.inst_ids_txt, rido.all_models_and_groups_flg, rido.model_group_ids_txt, rido.model_ids_txt, rido.postprocess_method_ids_txt, rido.subordinate_methods_flg, " + 
            "riao.option_nm, riao.option_txt, " +
            "scenario_id, scenario_nm, scenario_version " +
            "from run_instance ri " +
            "left join model_group_mapping mgm on(ri.model_group_mapping_sk = mgm.model_group_mapping_sk) " + 
            "left join model_group_mapping smgm on(ri.scoring_model_group_map_sk = smgm.model_group_mapping_sk) " + 
            "left join mitigation_map mmm on(ri.mitigation_map_sk = mmm.mitigation_map_sk) " +
            "left join mip_program_ref ripm on(ri.run_instance_sk = ripm.run_instance_sk) " + 
            "left join mip_program ppm on(ppm.mip_program_sk = ripm.mip_program_sk) " + 
            "left join run_instance_result rir on(rir.run_instance_sk = ri.run_instance_sk) " +
            "left join run_instance_debug_option rido on(rido.run_instance_sk = ri.run_instance_sk) " + 
            "left join run_instance_adv_option riao on(riao.run_instance_sk = ri.run_instance_sk) " + 
            "left join run_instance_scenario ris on(ris.run_instance_sk = ri.run_instance_sk) " +
            "left join run_execution re on(re.run_instance_sk = ri.run_instance_sk) " +
            "left join mip_program prepro on(ri.pre_execution_program_sk=prepro.mip_program_sk) " +
            "left join mip_program postpro on(ri.post_execution_program_sk=postpro.mip_program_sk) " +
            "left join run_instance_cube_detail cd on(ri.run_instance_sk=cd.run_instance_sk) " +
            "left join run_x_metric_program rxmp on(ri.run_instance_sk=rxmp.run_instance_sk) " +
            "left join mip_program backmetr on(rxmp.mip_program_sk=backmetr.mip_program_sk)";
	
	/* (non-Javadoc)
	 * @see com.ralnoro.risk.modimp.services.runinstance.RunInstanceService#refreshRunInstanceResults(int)
	 */
	@Override
	public void refreshRunInstanceResults(int runInstanceId) {
		RunInstanceRep runInstanceRep = getRunInstanceShallow(runInstanceId);
		refreshRunInstanceResults(runInstanceRep);
	}
	
	@Override
	public void terminateExecutionTasks(int runInstanceId) {
		refreshRunInstanceResults(runInstanceId);
		runInstanceSystemService.terminateExecutionTasks(runInstanceId);
	}

	/**
	 * Records what the directory scan finds. The cube name is written only when the run has none
	 * yet and the scan found one, so an existing name is never replaced.
	 */
	private void refreshRunInstanceResults(RunInstanceRep runInstanceRep) {
		// Scan the run output for results and record them
	    RunDirectoryStructure results = directoryService.scanRunInstanceResults(runInstanceRep.getName(), runInstanceRep.getWorkGroupName());
	    
	    runInstanceSystemService.recordRunInstanceResults(runInstanceRep.getSk(), results);
	
	    if (runInstanceRep.getCubeDescriptor() == null && results.getCubeDescriptor() != null) {
	    	String sql = "update run_instance set risk_cube_nm = ? where run_instance_sk = ?";
	        jdbcTemplate.update(sql, results.getCubeDescriptor(), runInstanceRep.getSk());
	    }
	}
	
	/**
	 * Maps a risk data object's type to the field name used in validation state. Types missing
	 * from the map yield a null field name in validateRunData.
	 */
	private static final Map<RiskDataObjectType, String> rdoValidationName = createRdoValidationName();

	private static HashMap<RiskDataObjectType, String> createRdoValidationName() {
		HashMap<RiskDataObjectType, String> map = new HashMap<>();
		map.put(RiskDataObjectType.cashFlow, "cashFlowDataName");
		map.put(RiskDataObjectType.pmxData, "pmxDataName");
		map.put(RiskDataObjectType.valueData, "valueDataName");
		return map;
	}
	
	/**
	 * Reads a dataset from a RunDatasetsRep by the property name derived from the field.
	 * Reflection failures become RuntimeException.
	 */
	private static BaseDataRep getData(RunDatasetsRep datasets, RunInstanceDataField field){

		try {
			return (BaseDataRep) PropertyUtils.getProperty(datasets, getPropertyName(field));
		} catch (Exception e) {
			throw new RuntimeException("Failed to get data", e);
		}
	}

	private static void setData(RunDatasetsRep datasets, RunInstanceDataField field, BaseDataRep value) {
		try {
			PropertyUtils.setProperty(datasets, getPropertyName(field), value);
		} catch (Exception e) {
			throw new RuntimeException("Failed to set data", e);
		}
	}

	/**
	 * Removes "DataName" from the field name, so portfolioDataName becomes "portfolio" and
	 * actualsDataName becomes "actuals". econSimulationDataName is the exception and maps to
	 * "economicSimulation".
	 */
	private static String getPropertyName(RunInstanceDataField field) {
		if (field == RunInstanceDataField.econSimulationDataName) {
			return "economicSimulation";
		} 
		
		return field.name().replace("DataName", "");	
	}

	@Override
	public RunInstanceRep validateRunData(RunInstanceRep runInstance) {
		
		try {

			RunDatasetsRep datasets = runInstance.getDatasets();
			
			if(datasets == null)
				return runInstance;
			
			RunInstanceValidationStateRep validationStatus = new RunInstanceValidationStateRep();
			runInstance.setValidationState(validationStatus);
			
			RunDatasetsRep invalidDatasets = validationStatus.getInvalidDatasets();

			validateData(datasets, invalidDatasets, RunInstanceDataField.portfolioDataName, runInstance);
			validateData(datasets, invalidDatasets, RunInstanceDataField.econSimulationDataName, runInstance);
			validateData(datasets, invalidDatasets, RunInstanceDataField.counterpartyDataName, runInstance);
			validateData(datasets, invalidDatasets, RunInstanceDataField.mitigationDataName, runInstance);
			validateData(datasets, invalidDatasets, RunInstanceDataField.mitigationDataName, runInstance);
			validateData(datasets, invalidDatasets, RunInstanceDataField.actualsDataName, runInstance);
			
			LibraryRep economicData = datasets.getEconomic();
			
			if(economicData != null){
        		// If the economic data cannot be found, the old name is recorded, the library rep
        		// is moved to the invalid datasets, and both the flat name and the nested rep are
        		// cleared.
        		try {
					directoryService.getEconomicData(DirectoryHelper.getEconDataName(economicData));
				} catch (MimException e) {
					validationStatus.addInvalidField(
						RunInstanceDataField.economicDataName.name(), 
						runInstance.getEconomicDataName());
				
					invalidDatasets.setEconomic(economicData);
		
	        		//clear the invalid field, its old value is kept in the validation state
	        		runInstance.setEconomicDataName(null);
        			runInstance.getDatasets().setEconomic(null);
				}
			}
			
			List<RiskDataMapRep> riskDataMaps = runInstance.getRiskDataMaps();
			
	        if (riskDataMaps != null) {
                // The risk data objects of every model group map on the run, indexed by name.
                // Lookups by name are case-sensitive.
                List<RiskDataGroupedRep> mgRiskDataObjects = 
            		(modelGroupMapService.getRiskDataObjectsForMaps(runInstance.getAllModelGroupMapIds()));

                HashMap<String, RiskDataGroupedRep> map = new HashMap<>(mgRiskDataObjects.size());

                for (RiskDataGroupedRep riskDataGroupedRep : mgRiskDataObjects) {
					map.put(riskDataGroupedRep.getName(), riskDataGroupedRep);
				}
				
                for (Iterator<RiskDataMapRep> iterator = riskDataMaps.iterator(); iterator.hasNext();) {
					RiskDataMapRep riskDataMapRep = iterator.next();
                    RiskDataObjectType type = riskDataMapRep.getRiskDataObject().getType();
					
					if (!map.containsKey(riskDataMapRep.getRiskDataObject().getName())) {
						// Remove the risk data object - the MG map changed
						iterator.remove();
						continue;
					}
					
					RiskDataGroupedRep riskDataGroupedRep = map.get(riskDataMapRep.getRiskDataObject().getName());
		
					// A map entry survives only if the object's grouped types are exactly its own
					// type. For example, grouped types [cashFlow, valueData] remove the entry even
					// when one of them matches.
					if(riskDataGroupedRep.getTypes().size() > 1 || riskDataGroupedRep.getTypes().get(0) != type){
						// Remove the risk data object - the MG map changed
						iterator.remove();
						continue;
					}
					
					BaseDataRep rdoDataset = riskDataMapRep.getDataset();
					
					try {
	                    directoryService.getDataset(rdoDataset.getLibref(), rdoDataset.getName());
					} catch (Exception e) {

						// Invalid entries are recorded under the field name for their type, copied
						// into the invalid datasets and removed from the run's maps.
						String name = rdoValidationName.get(type);
						validationStatus.addInvalidField(name, riskDataMapRep.getDataName());
						
						List<RiskDataMapRep> invalidRiskDataMaps = invalidDatasets.getRiskDataMaps();
                        if (invalidRiskDataMaps == null) {
							invalidRiskDataMaps = new ArrayList<>();
                            invalidDatasets.setRiskDataMaps(invalidRiskDataMaps);
						}
						
						invalidRiskDataMaps.add(riskDataMapRep);
                        iterator.remove();
						continue;
					}

				}						

	        }
			return runInstance;
        } catch (Exception e) {
        	logger.error("Failed to validate run instance data", e);
			throw new MimInternalErrorException(Messages.getString("ImplementationServiceImpl.Error.FailedToValidateRunInstanceForReuse.txt"), e);
        }
	}

	/**
	 * Does nothing when the field has no dataset. A dataset that the directory service cannot find
	 * is cleared from the run's datasets and stored in the invalid ones. For every field except
	 * actuals, the flat value is then recorded as invalid and cleared through the field's setter.
	 */
	private void validateData(	
		RunDatasetsRep datasets, 
		RunDatasetsRep invalidDatasets, 
		RunInstanceDataField field,
		RunInstanceRep runInstance) {
		
		BaseDataRep dataset = getData(datasets, field);

		if (dataset == null) {
			return;
		}
		
		try {
			directoryService.getDataset(dataset.getLibref(), dataset.getName());
		} catch (MimException e) {
			setData(datasets, field, null);
			setData(invalidDatasets, field, dataset);
			
			if (field != RunInstanceDataField.actualsDataName) {
				//need to remember the old value
				try {
					String oldDataName = BeanUtils.getProperty(runInstance, field.name());
					runInstance.getValidationState().addInvalidField(field.name(), oldDataName);

					//clear the invalid field as well
					BeanUtils.setProperty(runInstance, field.getSetterName(), null);
				} catch (Exception e2) {
					throw new RuntimeException("Failed to set old validation state field " + field, e2);
				}
			}
		}
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    public ModelGroupsBatchCodeRep generateModelGroupsBatchCode(ModelGroupsBatchCodeRep modelGroupsBatchCodeReq) {
        logger.debug("Entering IS:generateMGBC");
        String inputEnvName = modelGroupsBatchCodeReq.getRiskEnviroment();

        if (inputEnvName == null || inputEnvName.trim().length() == 0) {
            logger.error("NO ENV NAME.");
            throw new MimBadRequestException(MimErrorType.EMPTY_NAME, Messages.getString("ImplementationServiceImpl.Error.RiskEnvironmentNameCannotBeEmpty.txt"));
        }

        if (inputEnvName.indexOf(".") == -1) {
            inputEnvName = new StringBuffer("work.").append(inputEnvName).toString();
        }

        // For example, "mylib.env" splits into ["mylib","env"]; any parts after the second are
        // ignored.
        String[] parts = inputEnvName.split("\\.");
        if (parts[0].length() > 8) {
            logger.error("SAS ENV LIBNAME NAME TOO LONG " + inputEnvName);
            throw new MimBadRequestException(MimErrorType.FIELD_TOO_LONG, MessageFormat.format(Messages.getString("ImplementationServiceImpl.Error.SASNameLimitExceeded.Library.fmt"), 8));
        }

        if (parts[1].length() > 32) {
            logger.error("SAS ENV DETAIL NAME TOO LONG. ");
            throw new MimBadRequestException(MimErrorType.FIELD_TOO_LONG, MessageFormat.format(Messages.getString("ImplementationServiceImpl.Error.SASNameLimitExceeded.RiskEnv.fmt"), 32));
        }

        String inputDatasetOutputLib = modelGroupsBatchCodeReq.getOutLib();
        if (inputDatasetOutputLib == null || inputDatasetOutputLib.trim().length() == 0) {
            inputDatasetOutputLib = "work";
        }

        logger.debug("INPUT DATASET OUTPUT LIB=>" + inputDatasetOutputLib + "<");
        if (inputDatasetOutputLib.length() > 8) {
            throw new MimBadRequestException(MimErrorType.FIELD_TOO_LONG, MessageFormat.format(Messages.getString("ImplementationServiceImpl.Error.SASNameLimitExceeded.Library.fmt"), 8));
        }

        String inputOutVarsDS = modelGroupsBatchCodeReq.getOutVarDSName();
        logger.debug("INPUT OUT VAR DS =>" + inputOutVarsDS + "<");
        if (inputOutVarsDS != null && inputOutVarsDS.length() > 32) {
            throw new MimBadRequestException(MimErrorType.FIELD_TOO_LONG, MessageFormat.format(Messages.getString("ImplementationServiceImpl.Error.SASNameLimitExceeded.DataSet.fmt"), 32));
        }

        String inputModelGroupModelDS = modelGroupsBatchCodeReq.getModelDSName();
        logger.debug("INPUT MODEL GROUP DS =>" + inputModelGroupModelDS + "<");
        if (inputModelGroupModelDS != null && inputModelGroupModelDS.length() > 32) {
            throw new MimBadRequestException(MimErrorType.FIELD_TOO_LONG, MessageFormat.format(Messages.getString("ImplementationServiceImpl.Error.SASNameLimitExceeded.DataSet.fmt"), 32));
        }

        List<String> inputModelGroups = modelGroupsBatchCodeReq.getModelGroups();

        if (inputModelGroups == null || inputModelGroups.size() < 1) {
            logger.error("NO MODEL GROUPS.");
            throw new MimBadRequestException(MimErrorType.EMPTY_NAME, Messages.getString("ImplementationServiceImpl.Error.ModelGroupsCannotBeEmpty.txt"));
        }
        logger.debug("Model Group Names=>" + Arrays.toString(inputModelGroups.toArray()));

        logger.debug("Getting risk variables.");
        List<RiskVarTypeEntityRep> passToCodeGenRiskVars = modelGroupsBatchCodeReq.getRiskVariables();

        ModelGroupMapRep passToCodeGenModelGroupMappingRep = new ModelGroupMapRep();
        List<ProductModelGroupRep> productGroupListing = new ArrayList<ProductModelGroupRep>();

        logger.debug("Retrieving group code.");
        // Each model group becomes a map entry of a mapping that exists only for this generation.
        // An unknown name raises BAD_MODEL_GROUP with that name.
        for (int i = 0; i < inputModelGroups.size(); i++) {
            ProductModelGroupRep pmgr = new ProductModelGroupRep(); // map entry
            String modelGroupId = inputModelGroups.get(i);
            logger.debug("getting model group details. groupId=" + modelGroupId + " product=" + pmgr.getMapEntryKey());

            ModelGroupRep detailedModelGroupRep = getDetailModelGroup(modelGroupId);
            if (detailedModelGroupRep == null) {
                logger.error("\nNo model group of " + modelGroupId);
                throw new MimBadRequestException(MimErrorType.BAD_MODEL_GROUP,
                    MessageFormat.format(Messages.getString("ImplementationServiceImpl.Error.ModelGroupNameNotFound.fmt"), modelGroupId));
            }
            logger.debug("setting model group details.");
            pmgr.setModelGroup(detailedModelGroupRep);
            productGroupListing.add(pmgr);
        }

        passToCodeGenModelGroupMappingRep.setMapEntries(productGroupListing);

        try {
            logger.debug("Creating code gen for mg macro. ");
            // The spec carries only the working work group; the environment, libraries, data sets
            // and risk variables are set on the generator after setup.
            RunInstanceCodeGenSpec spec = new RunInstanceCodeGenSpec();
            spec.setWorkGroupName(workGroupService.getWorkingWorkGroup());
            CodeGenForMGMacro codeGenerator = new CodeGenForMGMacro(spec, passToCodeGenModelGroupMappingRep, createCodeGenContext());
            // Initialize the code generator
            codeGenerator.setup();
            codeGenerator.setEnvFullName(inputEnvName);
            codeGenerator.getLibrefs().setGeneratedDataLibname(inputDatasetOutputLib);
            codeGenerator.getOutputDatasets().setOutvarReadVarDS(inputOutVarsDS);
            codeGenerator.getOutputDatasets().setModelGroupToModelMappingDS(inputModelGroupModelDS);
            codeGenerator.setRiskVarTypeList(passToCodeGenRiskVars);
            logger.debug("Calling code generation.");
            String generatedCode = codeGenerator.generateCode();
            logger.debug("Code generated:" + generatedCode.replace("\n", "\nGENERATED: "));
            modelGroupsBatchCodeReq.setCode(generatedCode);
            logger.debug("Done IS:generateMGBC");
        } catch (Exception e) {

            String dbgMessage = Messages.getDebugString("ImplementationServiceImpl.Error.CannotGenerateModelGroupsBatchCode.fmt");
            dbgMessage = MessageFormat.format(dbgMessage, inputModelGroups.toString());
            logger.error(dbgMessage, e);
            String message = Messages.getString("ImplementationServiceImpl.Error.CannotGenerateModelGroupsBatchCode.fmt");
            message = MessageFormat.format(message, inputModelGroups.toString());

            throw new MimInternalErrorException(message);
        }
        return modelGroupsBatchCodeReq;
    }

    /**
     * Takes the first group returned by the name filter and reloads it by id with its root
     * variables. It returns null when no group matches.
     */
    private ModelGroupRep getDetailModelGroup(String name) {
        List<ModelGroupRep> modelGroupReps = inventoryService.getModelGroupReps(new ModelGroupFilter(name), new RequestParams());

        if (modelGroupReps.size() == 0) {
            return null;
        }
        return inventoryService.getModelGroupRep(modelGroupReps.get(0).getId(), Arrays.asList("rootVariables"));
    }

	/**
	 * Each call opens a new JDBC connection and workspace connection, and adds the directory,
	 * inventory and work group services that the generators need.
	 */
	private CodeGenContext createCodeGenContext() throws Exception {
    	CodeGenContext cgcontext = new CodeGenContext();
    	cgcontext.setSASJDBCConnection(this.getSASJDBCConnection());
    	cgcontext.setWorkspaceServiceInterface(getWorkspaceServiceInterface());
        cgcontext.setDirectoryService(directoryService);
        cgcontext.setInventoryService(inventoryService);
        cgcontext.setWorkGroupService(workGroupService);
    	return cgcontext;
	}

	@Override
	public Map<String, String> getDefaultAdvancedOptions(RunInstanceRep runInstance) {
        
        Map<String,String> aMap = new HashMap<>();
        RunInstanceType runType  = runInstance.getType();
        String portfolioFile = runInstance.getPortfolioDataName();
        String counterPartyDataSet = runInstance.getCounterpartyDataName();
        String mitigationDataSet = runInstance.getMitigationDataName();
		try { 
		    HPRiskGeneratorWLua cg = new HPRiskGeneratorWLua(this.createCodeGenContext(), null, false, false);
            aMap.put(AdvancedExecutionBlock.procHpriskArguments.toString(), cg.getDefaultAdvProcHpriskArgs(runType, counterPartyDataSet, mitigationDataSet));
		    switch (runType) {
		        case createPortfolioCube: 
		        {
		            aMap.put(AdvancedExecutionBlock.crossClassVariables.toString(), cg.getDefaultCrossClassVars(portfolioFile));
		            break;	
		        }
		        case runScenarios: 
		        {
		            aMap.put(AdvancedExecutionBlock.aggregationLevels.toString(), cg.getDefaultAggregationLevels(runType, portfolioFile));
                    aMap.put(AdvancedExecutionBlock.outputDataSets.toString(), cg.getDefaultOutputDataSets(runType));
                    aMap.put(AdvancedExecutionBlock.backtestMetricsAggregationLevel.toString(), "query;");
		            break;	
		        }
		        case runEconSimulation:
		        {
                    aMap.put(AdvancedExecutionBlock.crossClassVariables.toString(), cg.getDefaultCrossClassVars(portfolioFile));
                    aMap.put(AdvancedExecutionBlock.aggregationLevels.toString(), cg.getDefaultAggregationLevels(runType, portfolioFile));
                    aMap.put(AdvancedExecutionBlock.outputDataSets.toString(), cg.getDefaultOutputDataSets(runType));
	                break;	
                }
                default:
                    break;
            }
			return aMap;
		} catch (MimException e) {
			String message = MessageFormat.format(
				Messages.getString("ImplementationServiceImpl.error.CannotGetDefaultAdvHPRiskOptions.fmt"), 
				runInstance.getName()
			);
			String messageWithReason = MessageFormat.format(
				Messages.getString("Common.MessageWithReason.fmt"), 
				message, 
				e.getMessage()
			);
			throw new MimException(e, messageWithReason);
		} catch (Exception e){
			String dbgMessage = MessageFormat.format(
				Messages.getDebugString("ImplementationServiceImpl.error.CannotGetDefaultAdvHPRiskOptions.fmt"), 
				runInstance.getName()
			);
            logger.error(dbgMessage, e);
        	String message = MessageFormat.format(
				Messages.getString("ImplementationServiceImpl.error.CannotGetDefaultAdvHPRiskOptions.fmt"), 
				runInstance.getName()
			);
            throw new MimInternalErrorException(message, e);
		} 
	}
	
	/**
	 * Returns code that defines and calls a macro which sets the global MIP_DISTRIBUTE_MODE
	 * through %hpr_get_swc_properties only when it is blank, then runs the clean task on the
	 * quoted cube descriptor. Each line is indented by three spaces.
	 */
	private static String getCleanCubeCodeMacro(String quotedCubeDescriptor) {
		String INDENT = "   ";
    	return INDENT + "%macro grid_init();\n" + 
    	 INDENT + INDENT + "%global MIP_DISTRIBUTE_MODE;\n" +
    	 INDENT + INDENT + "%if %sysevalf(%superq(MIP_DISTRIBUTE_MODE)=,boolean) %then %do;\n" +
    	 INDENT + INDENT + INDENT + "%hpr_get_swc_properties(HPR_GET_SWC_PROPERTIES=YES, HPR_DISTRIB_FLAG=MIP_DISTRIBUTE_MODE);\n" +
    	 INDENT + INDENT + "%end;\n" +
    	 INDENT + "%mend grid_init;\n" +
    	 INDENT + "%grid_init;\n" +
    	 "\n" + 
    	 INDENT + "proc hprisk\n"+
    	 INDENT + "    task           = clean\n" +
    	 INDENT + "    cube           = " + quotedCubeDescriptor + ";\n" + 
    	 INDENT + "run; quit;\n";
	}

	@Override
	public MSAInputRep getMsaInput(RunInstanceRep runInstance) {
        logger.debug("Get msa input: " + runInstance);
        String portfolioDataName = lowercaseDataset(runInstance.getPortfolioDataName());
        String econDataName = runInstance.getEconomicDataName();
        ValidationHelper.validateNotEmpty(
        	MimErrorType.VALUE_MISSING,
			Messages.getString("ImplementationServiceImpl.error.runinstance.portfoliodata.NameEmpty.txt"),
			portfolioDataName);

        ValidationHelper.validateNotEmpty(
        	MimErrorType.VALUE_MISSING,
			Messages.getString("ImplementationServiceImpl.error.runinstance.economicdata.NameEmpty.txt"),
			econDataName);

        MSAInputRep scenarioItemsRep = new MSAInputRep();
        
        try {
			List<String> riskFactorNames = new ArrayList<>();
			List<String> groupNames = new ArrayList<>();
        	VariableUtil varUtil = new VariableUtil();
        	List<RiskVarTypeEntityRep> econRiskVars = new ArrayList<>();        
        	varUtil.getRiskVarsFromEconData(directoryService, econRiskVars, econDataName);
        	
        	for(RiskVarTypeEntityRep riskVar : econRiskVars){
        		if(riskVar.getRiskVarType() == RiskVarType.riskFactor){
        			String varName = riskVar.getVariableName();
					String groupName = riskVar.getRiskVarGroup();
        			// Duplicates are detected with a case-sensitive contains, so "Rate" and "rate"
        			// are both kept.
        			if(!StringUtils.isBlank(varName) && !riskFactorNames.contains(varName)){        				
        				riskFactorNames.add(riskVar.getVariableName());
        			}
        			if(!StringUtils.isBlank(groupName) && !groupNames.contains(groupName)){        				
						groupNames.add(groupName);
					}
					
        		}
        	}
        	
        	String portDirPath = directoryService.getDirPath(DirectoryType.INPUT_PORFOLIO);

        	// This condition is appended to the variable query so that only numeric portfolio
        	// variables are returned.
        	String varFilter = "and type eq \"num\"";
			List<String> instNumVarNames = directoryService.getDatasetVariables(portDirPath, portfolioDataName, varFilter);
			
			Collections.sort(riskFactorNames, String.CASE_INSENSITIVE_ORDER);
			Collections.sort(groupNames, String.CASE_INSENSITIVE_ORDER);
			Collections.sort(instNumVarNames, String.CASE_INSENSITIVE_ORDER);
			
			scenarioItemsRep.setRiskFactorNames(riskFactorNames);
			scenarioItemsRep.setVariableGroupNames(groupNames);
			scenarioItemsRep.setInstrumentVariableNames(instNumVarNames);
        	scenarioItemsRep.setScenarioNames(directoryService.getScenarioNames(econDataName));
			
            return scenarioItemsRep;
		} catch(Exception e){
        	String dbgMessage = MessageFormat.format(
				Messages.getDebugString("ImplementationServiceImpl.error.CannotGetScenarioItems.fmt"), 
				portfolioDataName, 
				DirectoryHelper.formatEconDataName(econDataName)
			);
            logger.error(dbgMessage, e);
        	String message = MessageFormat.format(
				Messages.getString("ImplementationServiceImpl.error.CannotGetScenarioItems.fmt"), 
				portfolioDataName, 
				DirectoryHelper.formatEconDataName(econDataName)
			);
            throw new MimInternalErrorException(message, e);
		} 
	}

    /**
     * Keeps null as null; other names are lower-cased with the default locale.
     */
    private static String lowercaseDataset(String datasetName) {
		return datasetName != null ? datasetName.toLowerCase() : null;
	}

	@Override
	public RunInstanceRep getRunInstanceForModelingSystem(
			ModelingSystemRep modelingSystem) {

		if (modelingSystem.getSk() != 0) {
			modelingSystem = modelingSystemService.getModelingSystem(modelingSystem.getSk(), true);
		} else if(modelingSystem.getName() != null && modelingSystem.getEntityVersion() != null) {
			modelingSystem = modelingSystemService.getModelingSystem(modelingSystem.getName(), modelingSystem.getEntityVersion(), true);
		} else {
			throw new MimBadRequestException(
					MimErrorType.BAD_ID,
					Messages.getString("RunInstanceServiceImpl.Error.EitherIdOrNameAndVersionMustBeSpecified.txt"));
		}

		if (modelingSystem == null) {
    		throw new MimNotFoundException(
				MimErrorType.BAD_ID, 
				Messages.getString("ModelingSystemServiceImpl.Error.ModelingSystemNotFound.txt"));
		}
		
		RunInstanceRep runInstanceRep = new RunInstanceRep();
		
		ModelingSystemEntitiesRep entities = modelingSystem.getEntities();
		
		ModelingSystemRep modelingSystemRef = new ModelingSystemRep();
		modelingSystemRef.setSk(modelingSystem.getSk());
		runInstanceRep.setModelingSystem(modelingSystemRef);
		
		runInstanceRep.setModelGroupMap(entities.getModelGroupMap());
		runInstanceRep.setScoringModelGroupMap(entities.getScoringModelGroupMap());
		runInstanceRep.setMitigationMap(entities.getMitigationMap());
		runInstanceRep.setPreExecutionProgram(entities.getPreExecutionProgram());
		runInstanceRep.setPostExecutionProgram(entities.getPostExecutionProgram());
		runInstanceRep.setPostProcessMethods(entities.getPostProcessMethods());
		runInstanceRep.setComputedMethods(entities.getComputedMethods());
		runInstanceRep.setCashFlowAnalysis(entities.getCashFlowAnalysis());
		return runInstanceRep;
	}

	@Override
	public List<FunctionSetRep> getFunctionSetsForTheRun(RunInstanceRep runInstanceRep) {
		List<FunctionSetRep> functionSets = new ArrayList<>();
		
		Integer modelGroupMappingId = runInstanceRep.getModelGroupMapId();
		functionSets.addAll(getAllFunctionSets(modelGroupMappingId));
		
		Integer scoringModelGroupMappingId = runInstanceRep.getScoringModelGroupMapId();
		functionSets.addAll(getAllFunctionSets(scoringModelGroupMappingId));
		
		functionSets.addAll(getAllFunctionSets(runInstanceRep.getPostProcessMethods()));
		functionSets.addAll(getAllFunctionSets(runInstanceRep.getComputedMethods()));
		
		if(runInstanceRep.getMitigationMap() != null) {
			MitigationMapRep mitigationMap = mitigationMapService.getDetailedMitigationMapRep(runInstanceRep.getMitigationMapId());
			functionSets.addAll(getAllFunctionSets(getMitigationMethods(mitigationMap.getMapEntries())));
		}
		
		//ensure the function set is returned only once
		functionSets = new ArrayList<>(new HashSet<>(functionSets));
		
		return functionSets;
	}

	/**
	 * Returns one method per map entry, in entry order, including repeats.
	 */
	private static List<MipProgramRep> getMitigationMethods(Collection<MitigationMapItemRep> mapEntries) {
		List<MipProgramRep> methods = new ArrayList<>();

		// now collect all the methods associated with the run
		for(MitigationMapItemRep mitigationMapItemRep : mapEntries) {

			methods.add(mitigationMapItemRep.getMethod());
		}
		
		return methods;
	}

	/**
	 * The programs are reloaded by id, so function sets are found even when the run's program reps
	 * carry only ids.
	 */
	private List<FunctionSetRep> getAllFunctionSets(List<MipProgramRep> programs) {
		List<FunctionSetRep> functionSets = new ArrayList<>();
		
		if(programs == null)
			return functionSets;
		
		//we must get the details if the programs are incomplete 
		List<MipProgramRep> programsWithDetails = 
			mipProgramService.getProgramReps(com.ralnoro.risk.modimp.common.CollectionUtils.getIds(programs));
		
		for(MipProgramRep mipProgramRep : programsWithDetails) {

			List<FunctionSetRep> programFunctionSets = mipProgramRep.getFunctionSets();
			
			if(programFunctionSets != null)
				functionSets.addAll(programFunctionSets);
		}
		return functionSets;
	}

	/**
	 * A null mapping id contributes nothing; otherwise the function sets of each model group in
	 * the mapping are gathered.
	 */
	private List<FunctionSetRep> getAllFunctionSets(Integer modelGroupMappingId) {

		List<FunctionSetRep> functionSets = new ArrayList<>();
		
		if (modelGroupMappingId == null)
			return functionSets;
		
		// Get the model groups of the mapping
		List<ModelGroupRep> modelGroups = modelGroupMapService.getModelGroupMappingModelGroups(modelGroupMappingId);
		
		// now collect all the functions sets
		for(ModelGroupRep modelGroupRep : modelGroups) {

			List<FunctionSetRep> mgFunctionSets = modelGroupRep.getFunctionSets();
			
			if(mgFunctionSets != null)
				functionSets.addAll(mgFunctionSets);
		}
		
		return functionSets;
	}

	@Override
	public List<String> getRunInstanceTransbalanceScenarios(int runInstanceId) {
		RunInstanceRep runInstance = getRunInstanceShallow(runInstanceId);
		
		RunDirectoryStructure directoryStructure = directoryService.getRunInstanceDirectoryStructure(
				runInstance.getName(), runInstance.getWorkGroupName());		
		String directoryPath = directoryStructure.getDirectoryPath("results");

        logger.debug(String.format("Getting transbalance scenarios for run \"%s\"", runInstance.getName()));
        List<String> scenarios = directoryService.executeWithinLibref("transbalance", "_RNTRS", directoryPath, true,
			 new DirectoryHelper.LibrefCallable<List<String>>() {
					@Override
					public List<String> call(String libref, String datasetName, String librefPath) {

						if (runInstance.getType() == RunInstanceType.runEconSimulation){
							return new ArrayList<String>();
						} else {
							return sasJdbcTemplate.queryForList(String.format("select distinct(scenario_name) from %s.%s", libref, datasetName), String.class);
						}
                     }
                 }
         );
        return JdbcUtil.getTrimmed(scenarios);
 	}

	@Override
	public List<String> getRunInstanceScenarios(int runInstanceId) {
		RunInstanceRep runInstance = getRunInstanceShallow(runInstanceId);
		
		RunDirectoryStructure directoryStructure = directoryService.getRunInstanceDirectoryStructure(
				runInstance.getName(), runInstance.getWorkGroupName());		
		String directoryPath = directoryStructure.getDirectoryPath("data");

        logger.debug(String.format("Getting scenarios for run \"%s\"", runInstance.getName()));
        List<String> scenarios = directoryService.executeWithinLibref("econdata_scenarios", "_RNSCE", directoryPath, true,
			 new DirectoryHelper.LibrefCallable<List<String>>() {
					@Override
					public List<String> call(String libref, String datasetName, String librefPath) {

						if (runInstance.getType() == RunInstanceType.runEconSimulation){
							return new ArrayList<String>();
						} else {
							return sasJdbcTemplate.queryForList(String.format("select distinct(scenario_name) from %s.%s", libref, datasetName), String.class);
						}
                     }
                 }
         );
        return JdbcUtil.getTrimmed(scenarios);
    }

	@Override
	public List<String> getRunInstanceRiskFactors(int runInstanceId) {
    
        RunInstanceRep runInstance = getRunInstanceShallow(runInstanceId);

		logger.debug(String.format("Getting risk factors for run \"%s\"", runInstance.getName()));

		String econDataName = runInstance.getEconomicDataName();
		
		boolean econDataWithLibref = DirectoryHelper.isEconDataWithLibref(econDataName);
		
		List<String> riskFactors = new CaseInsensitiveList();
		
		if(econDataWithLibref){
			
			if (runInstance.getType() == RunInstanceType.runEconSimulation){
				return new ArrayList<String>();
			} else {			
				String[] parts = econDataName.split("\\.");
				riskFactors.addAll(JdbcUtil.getSasLibrefNumColumns(parts[0], sasJdbcTemplate));
			}
		} else {
			
			String econPath = directoryService.getDirPath(DirectoryType.INPUT_ECONOMIC_DATA);
			String econFolderPath = directoryService.getFastSubDirPath(econPath, econDataName);

			riskFactors.addAll(directoryService.executeWithinLibref("_MIPRV", econFolderPath, true,
					new DirectoryHelper.LibrefCallable<List<String>>() {
						@Override
						public List<String> call(String libref, String datasetName, String librefPath) {
							if (runInstance.getType() == RunInstanceType.runEconSimulation){
								return new ArrayList<String>();
							} else {
								return JdbcUtil.getSasLibrefNumColumns(libref, sasJdbcTemplate);
							}
						}
					}));
		}

		riskFactors.remove(ECONOMIC_DATA_DATE_COLUMN);

		return riskFactors;
	}

    /**
     * Get transition matrix names for this run
     * @param runInstanceId the id of the run instance
     * @return the transition matrices
     */
	@Override
	public List<String> getRunInstanceTransitionMatrices(int runInstanceId) {
    	RunInstanceRep runInstance = getRunInstance(runInstanceId);
        
        RunDirectoryStructure directoryStructure = directoryService.getRunInstanceDirectoryStructure(
				runInstance.getName(), runInstance.getWorkGroupName());		
		String directoryPath = directoryStructure.getDirectoryPath("results");

        logger.debug(String.format("Getting transbalance matrices for run \"%s\"", runInstance.getName()));
		List<String> transitionMatrixNames = directoryService.executeWithinLibref("transbalance", "_RNTRM", directoryPath, true,
				new DirectoryHelper.LibrefCallable<List<String>>() {
					@Override
					public List<String> call(String libref, String datasetName, String librefPath) {
						String sql = String.format("select transmat from %s.%s", libref, datasetName);
						return com.ralnoro.risk.common.rest.utils.CollectionUtils.uniqueSetCaseInsensitive(sasJdbcTemplate.queryForList(sql, String.class));
                     }
                 }
         );
        transitionMatrixNames = JdbcUtil.getTrimmed(transitionMatrixNames);
		DirectoryServiceImpl.sortStrings(transitionMatrixNames);
        return transitionMatrixNames;
	}

	@Override
	public List<TmxTransitionRep> getRunInstanceTransitionRates(final int runInstanceId, final String scenario, final String transmat) {
	    RunInstanceRep runInstance = getRunInstance(runInstanceId);
	    
	    RunDirectoryStructure directoryStructure = directoryService.getRunInstanceDirectoryStructure(runInstance.getName(), runInstance.getWorkGroupName());
	    String directoryPath = directoryStructure.getDirectoryPath("results");

        logger.debug(String.format("Getting transbalances for run \"%s\"", runInstance.getName()));
	    List<TmxTransitionRep> transbalances = directoryService.executeWithinLibref("transbalance", "_RNTRR", directoryPath, true,
	        new DirectoryHelper.LibrefCallable<List<TmxTransitionRep>>() {
	            @Override
	            public List<TmxTransitionRep> call(String libref, String datasetName, String librefPath) {
	                List<TmxTransitionRep> transitions;
	                if (runInstance.getType() == RunInstanceType.runEconSimulation) {
	                    // Economic simulation does not produce scenario_name column in transition rates data set
	                    String sql = String.format("select from_state, to_state, balance from %s.%s where lower(transmat) = lower(?)",
	                        libref, datasetName);
	                    transitions = sasJdbcTemplate.query(sql, new RunTmxTransitionMapper(), new Object[] {transmat});
	                }
	                else {
	                    String sql = String.format("select from_state, to_state, balance from %s.%s where lower(transmat) = lower(?) and lower(scenario_name) = lower(?)",
	                        libref, datasetName);
	                    transitions = sasJdbcTemplate.query(sql, new RunTmxTransitionMapper(), new Object[] {transmat, scenario});
	                }
                    return transitions;
	            }
	         }
	    );
	    pruneEmptyRowsAndColumns(transbalances);
       return transbalances;
	}

    /**
     * Keeps a cell only if its to-state column and its from-state row each hold at least one
     * nonzero value. For example, with A→X=0.5 and A→Y, B→X, B→Y all zero, only A→X remains.
     */
    private static void pruneEmptyRowsAndColumns(List<TmxTransitionRep> transbalances) {
        HashSet<String> toColsWithValues = new HashSet<>();
        HashSet<String> fromRowsWithValues = new HashSet<>();
        
        for (TmxTransitionRep trans : transbalances) {
            if(trans.getValue() == null || trans.getValue().signum() == 0)
                continue;
            
            toColsWithValues.add(trans.getToState());
            fromRowsWithValues.add(trans.getFromState());
        }
        
        for (Iterator<TmxTransitionRep> iterator = transbalances.iterator(); iterator.hasNext();) {
            TmxTransitionRep trans = iterator.next();
            
            if (!toColsWithValues.contains(trans.getToState()) || !fromRowsWithValues.contains(trans.getFromState()))
                iterator.remove();
        }
    }

    /**
     * Compares two scenarios cell by cell, keyed by to-state and from-state, and treats a missing
     * value as zero. The difference is v2−v1. The percentage is (v2−v1)/v1 at scale 15, rounded
     * half up, when v1 is nonzero; for example v1=0.20 and v2=0.25 give a difference of 0.05 and a
     * percentage of 0.25. If v1 is zero and v2 is not, the percentage is flagged not applicable.
     * Cells that appear only in the second scenario are not reported.
     */
    @Override
    public List<TmxTransitionComparisonRep> getRunInstanceTransbalanceComparison(
            int runInstanceId, String scenario1, String scenario2, String transitionMatrix) {

        List<TmxTransitionRep> rates1 = getRunInstanceTransitionRates(runInstanceId, scenario1, transitionMatrix);
        List<TmxTransitionRep> rates2 = getRunInstanceTransitionRates(runInstanceId, scenario2, transitionMatrix);

        String keySeparator = "_@_";
        HashMap<String, BigDecimal> rates2Map = new HashMap<>(rates2.size());
        
        for (TmxTransitionRep tmxTransitionRep : rates2) {
            rates2Map.put(tmxTransitionRep.getToState() + keySeparator + tmxTransitionRep.getFromState(),
                    tmxTransitionRep.getValue());
        }

        ArrayList<TmxTransitionComparisonRep> comparisons = new ArrayList<>();
        
        for (TmxTransitionRep tmxTransitionRep : rates1) {

            BigDecimal value1 = tmxTransitionRep.getValue();
            
            BigDecimal value2 = rates2Map.get(tmxTransitionRep.getToState()
                    + keySeparator + tmxTransitionRep.getFromState());
            
            TmxTransitionComparisonRep comparison = new TmxTransitionComparisonRep();
            comparison.setToState(tmxTransitionRep.getToState());
            comparison.setFromState(tmxTransitionRep.getFromState());
            
            if(value2 == null)
                value2 = BigDecimal.ZERO;

            if(value1 == null)
                value1 = BigDecimal.ZERO;
            
            comparison.setDifference(value2.subtract(value1));
            if(value1.signum() != 0){
                BigDecimal pct = (value2.subtract(value1)).divide(value1, 15, RoundingMode.HALF_UP);
                comparison.setPercentage(pct);
            } else if (value2.signum() != 0) {
                comparison.setPercentageNotApplicable(true);
            }
            
            comparisons.add(comparison);
        }
        
        return comparisons;
    }

	@Override
	public List<OutputVariableRep> getRunEffectiveOutputVariables(int sk) {
		RunInstanceRep run = getRunInstance(sk);
		
		List<OutputVariableRep> mgOutputVariables = modelGroupMapService.getOutputVariables(Arrays.asList(run.getModelGroupMapId()), true);

		Collection<OutputVariableRep> mgOutVars = CollectionUtils.isEmpty(run.getOutputVariables()) ? 
			mgOutputVariables :
			getOutputVariablesByNames(
				run.getOutputVariables(),
				mgOutputVariables);
		
		for (OutputVariableRep outputVariableRep : mgOutVars) {
			outputVariableRep.setType(OutputVariableType.modelGroup);
		}

		Collection<OutputVariableRep> ppMethodOutVars = RunInstanceValidator.getMethodOutVars(mipProgramService, run.getPostProcessMethods());
		Collection<OutputVariableRep> compMethodOutVars = RunInstanceValidator.getMethodOutVars(mipProgramService, run.getComputedMethods());

		RunInstanceValidator.validateOutputVariableNames(
			com.ralnoro.risk.modimp.common.CollectionUtils.asList(mgOutVars, ppMethodOutVars, compMethodOutVars));
		
		List<OutputVariableRep> allOutVars = new ArrayList<>(mgOutVars);
		
		allOutVars.addAll(ppMethodOutVars);
		allOutVars.addAll(compMethodOutVars);
		
		return allOutVars;
	}
	
	/**
	 * Keeps the order of the requested names and skips names with no match among the mapping's
	 * variables.
	 */
	public static List<OutputVariableRep> getOutputVariablesByNames(
		List<String> outputVariables, 
		List<OutputVariableRep> allMgOutputVariables) {
		
		ArrayList<OutputVariableRep> outVars = new ArrayList<>(outputVariables.size());
		
		for (String name : outputVariables) {
			OutputVariableRep outVar = com.ralnoro.risk.modimp.common.CollectionUtils.findByName(name, allMgOutputVariables);
			if(outVar != null)
				outVars.add(outVar);
		}
		
		return outVars;
	}

	@Override
	public SystemReferencesRep getReferencingEntities(List<Integer> ids) {
	    String inClause = JdbcUtils.getScalableInPlaceholdersExpr("run_instance_sk", ids.size());
	    
        String sql = "select * from attribution_analysis aa where exists";
        sql += " (select * from run_instance rr";
        sql += " where (aa.run_1_nm=rr.run_nm or aa.run_2_nm=rr.run_nm) and " + inClause + ")";
        List<AttributionAnalysisRep> attributionAnalyses = jdbcTemplate
                .query(sql, ids.toArray(new Object[0]), new AttributionAnalysisRepMapper(""));

        SystemReferencesRep entitiesReferencesRep = new SystemReferencesRep();
        Set<SkNameId> attributionAnalysesIdNames = new HashSet<>();
        for (AttributionAnalysisRep attributionAnalysisRep : attributionAnalyses) {
            attributionAnalysesIdNames.add(new SkNameId(attributionAnalysisRep.getSk(), attributionAnalysisRep.getName()));
        }
        entitiesReferencesRep.setAttributionAnalyses(attributionAnalysesIdNames);
        return entitiesReferencesRep;
	}
}
