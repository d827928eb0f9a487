/*
 * Manages risk run instances: it reads them from the run_instance table and its child tables,
 * creates and stores new runs, generates and submits their code, and deletes runs along with their
 * cubes, output directories and result rows. Read paths build one large left-join query and pass
 * the rows to a result-set extractor, which folds them into RunInstanceRep objects; display names
 * are then added through Messages and the user-name proxy. Creation validates the request, inserts
 * the run and its child rows, generates code, records the codeGen step in run_execution, and hands
 * a codeGenData task to the system service. Cube removal and other file work use a workspace
 * connection obtained from the current session, and generated code is submitted over it. Most
 * queries append the working work group constraint, and the others check ownership before or after
 * reading.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenForMGMacro;
import com.ralnoro.risk.modimp.codegen.RunInstanceCodeGeneratorFactory;
import com.ralnoro.risk.modimp.codegen.RunInstanceRiskCodeGenerator;
import com.ralnoro.risk.modimp.codegen.generators.CodeGenBaseHelper;
import com.ralnoro.risk.modimp.codegen.generators.HPRiskGeneratorWLua;
import com.ralnoro.risk.modimp.codegen.util.SubmitSASHelper;
import com.ralnoro.risk.modimp.domain.ExecutionStatus;
import com.ralnoro.risk.modimp.domain.Interval;
import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.risk.modimp.domain.RunInstanceCodeGenSpec;
import com.ralnoro.risk.modimp.domain.RunInstanceType;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.jdbc.MvaJdbcDataSource;
import com.ralnoro.risk.modimp.rest.reps.NamedEntityRep;
import com.ralnoro.risk.modimp.services.FilterHelper;
import com.ralnoro.risk.modimp.services.GridConfigurationService;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.MimPermissionException;
import com.ralnoro.risk.modimp.services.RequestParams;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.WipProxyService;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.mitigation.MitigationMapService;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.MipModelService;
import com.ralnoro.risk.modimp.services.model.ModelGroupFilter;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupsBatchCodeRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskVarTypeEntityRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelDepth;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelGroupMapService;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemService;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemState;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemEntitiesRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.program.MipProgramService;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.services.runinstance.reps.AdvancedExecutionBlock;
import com.ralnoro.risk.modimp.services.runinstance.reps.DebugOptionsRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceDefaultValuesRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceResultRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceStatusRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceValidationStatusRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceValidationStatusRep.Fields;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskList;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskType;
import com.ralnoro.risk.modimp.services.scenariorepo.ScenarioRegistrationService;
import com.ralnoro.risk.modimp.services.system.BackgroundSessionService;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupHelper;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;
import com.ralnoro.svcs.jobexecution.client.JobExecutionServiceInterface;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;
import com.ralnoro.svcs.workspace.client.types.FullName;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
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

import static com.ralnoro.risk.modimp.domain.ExecutionStatus.completed;
import static com.ralnoro.risk.modimp.domain.ExecutionStatus.completedWithErrors;
import static com.ralnoro.risk.modimp.domain.ExecutionStatus.running;
import static com.ralnoro.risk.modimp.domain.ExecutionStatus.submitted;

/**
 * The MIM implementation of the {@link RunInstanceService} interface.
 *
 */
public class RunInstanceServiceImpl implements RunInstanceService {
    private static final Log logger = LogFactory.getLog(RunInstanceServiceImpl.class);

    /**
     * First path segments under which isValidResourceName accepts any file name except one
     * starting with "..". A result name under any other folder must appear in the fixed
     * result-file map of RunInstanceDirectoryStructure.
     */
    private static final List<String> FLEXIBLE_RESULTS_FOLDERS = Arrays.asList("results");

    /**
     * The constructor builds both templates over the same data source. Positional queries use this
     * template, and queries with named parameters use the one below.
     */
    private final JdbcTemplate jdbcTemplate;
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * The transaction manager is used only in the finally block of deleteRunInstance. There it
     * wraps the clearing of the cube name and the result rows in one transaction.
     */
    private final PlatformTransactionManager transactionManager;

    @Autowired
    private GridConfigurationService gridConfigurationService;

    @Autowired
    private DirectoryService directoryService;

    @Autowired
    private WorkGroupService workGroupService;

    @Autowired
    private MipModelService inventoryService;

    @Autowired
    private JobExecutionServiceInterface jobExecutionService;

    @Autowired
    private RunInstanceSystemService runInstanceSystemService;

    @Autowired
    private MvaJdbcDataSource sasDataSource;

    @Autowired
    private ScenarioRegistrationService scenarioRegistrationService;

    @Autowired
    private WipProxyService wipProxyService;

    @Autowired
    private MipProgramService mipProgramService;

    /**
     * This dependency is optional. When no background service is present,
     * createRunInstanceInternal still submits the codeGenData task, but it starts no
     * RunExecutionTask thread to follow up on it.
     */
    @Autowired(required = false)
    private BackgroundSessionService backgroundService;

    @Autowired
    private ModelingSystemService modelingSystemService;

    @Autowired
    private ModelGroupMapService modelGroupMapService;

    @Autowired
    private MitigationMapService mitigationMapService;

    /**
     * The JDBC connection factory and the workspace connection factory below are handed in through
     * the constructor. They are used together: getSASJDBCConnection first obtains a workspace
     * interface from sasConnectionFactory and then asks this factory for a connection on top of
     * it.
     */
    private SessionCachedJdbcConnectionFactory sasJDBCFactory;

    private SessionCachedMvaConnectionFactory sasConnectionFactory;

    private static final String RUN_INSTANCE_JOIN_SQL = "select ri.run_instance_sk, run_nm, ri.work_group_nm, portfolio_data_nm, economic_data_nm, counterparty_data_nm, cashflow_data_nm, mitigation_data_nm, interval_cd, horizon_val, risk_cube_nm, source_risk_cube_nm, simulation_cnt, run_as_of_dt, gen_code_only_flg, re.exec_job_id, re.exec_status_cd, re.exec_progress_cd, re.error_type_cd, ri.created_user_id as ri_created_user_id, created_dttm, re.submitted_dttm, re.completed_dttm, source_risk_cube_del_flg, econ_simulation_data_nm, ri.type_cd, nodes_cnt, threads_cnt, currency_cd, ri.post_exec_program_nm, results_dttm, debug_flg, discard_cube_flg, register_scenarios_flg, re.exec_type_cd, re.sequence_num, ri.modeling_system_sk, prepro.mip_program_sk as prepro_mip_program_sk, prepro.mip_program_nm as prepro_mip_program_nm, prepro.type_cd as prepro_type_cd, prepro.mip_program_desc as prepro_mip_program_desc, prepro.updated_user_id as prepro_updated_user_id, prepro.created_user_id as prepro_created_user_id, prepro.updated_dttm as prepro_updated_dttm, prepro.modeling_system_sk as prepro_modeling_system_sk, postpro.mip_program_sk as postpro_mip_program_sk, postpro.mip_program_nm as postpro_mip_program_nm, postpro.type_cd as postpro_type_cd, postpro.mip_program_desc as postpro_mip_program_desc, postpro.updated_user_id as postpro_updated_user_id, postpro.created_user_id as postpro_created_user_id, postpro.updated_dttm as postpro_updated_dttm, postpro.modeling_system_sk as postpro_modeling_system_sk, mgm.model_group_mapping_sk as mgm_model_group_mapping_sk, mgm.model_group_mapping_nm as mgm_model_group_mapping_nm, mgm.model_group_mapping_desc as mgm_model_group_mapping_desc, mgm.updated_dttm as mgm_updated_dttm, mgm.modeling_system_sk as mgm_modeling_system_sk,mgm.updated_user_id as mgm_updated_user_id, mgm.created_user_id as mgm_created_user_id, mgm.kind_cd as mgm_kind_cd, smgm.model_group_mapping_sk as smgm_model_group_mapping_sk, smgm.model_group_mapping_nm as smgm_model_group_mapping_nm, smgm.model_group_mapping_desc as smgm_model_group_mapping_desc, smgm.updated_dttm as smgm_updated_dttm, smgm.modeling_system_sk as smgm_modeling_system_sk,smgm.updated_user_id as smgm_updated_user_id, smgm.created_user_id as smgm_created_user_id, smgm.kind_cd as smgm_kind_cd, mmm.mitigation_map_sk as mmm_mitigation_map_sk, mmm.mitigation_map_nm as mmm_mitigation_map_nm, mmm.mitigation_map_desc as mmm_mitigation_map_desc, mmm.updated_dttm as mmm_updated_dttm, mmm.modeling_system_sk as mmm_modeling_system_sk,mmm.updated_user_id as mmm_updated_user_id, mmm.created_user_id as mmm_created_user_id, ppm.mip_program_sk as ppm_mip_program_sk, ppm.mip_program_nm as ppm_mip_program_nm, ppm.mip_program_desc as ppm_mip_program_desc, ppm.updated_dttm as ppm_updated_dttm, ppm.modeling_system_sk as ppm_modeling_system_sk, ppm.updated_user_id as ppm_updated_user_id, ppm.created_user_id as ppm_created_user_id, sequence_val, ppm.type_cd as ppm_type_cd, result_nm, result_type_cd, file_size, rido.level_cd, rido.max_print_cnt, rido.inst_ids_txt, rido.all_models_and_groups_flg, rido.model_group_ids_txt, rido.model_ids_txt, rido.postprocess_method_ids_txt, rido.subordinate_methods_flg, riao.option_nm, riao.option_txt, scenario_id, scenario_nm, scenario_version from run_instance ri left join model_group_mapping mgm on(ri.model_group_mapping_sk = mgm.model_group_mapping_sk) left join model_group_mapping smgm on(ri.scoring_model_group_mapping_sk = smgm.model_group_mapping_sk) left join mitigation_map mmm on(ri.mitigation_map_sk = mmm.mitigation_map_sk) left join mip_program_ref ripm on(ri.run_instance_sk = ripm.run_instance_sk) left join mip_program ppm on(ppm.mip_program_sk = ripm.mip_program_sk) left join run_instance_result rir on(rir.run_instance_sk = ri.run_instance_sk) left join run_instance_debug_option rido on(rido.run_instance_sk = ri.run_instance_sk) left join run_instance_adv_option riao on(riao.run_instance_sk = ri.run_instance_sk) left join run_instance_scenario ris on(ris.run_instance_sk = ri.run_instance_sk) left join run_execution re on(re.run_instance_sk = ri.run_instance_sk) left join mip_program prepro on(ri.pre_execution_program_sk=prepro.mip_program_sk) left join mip_program postpro on(ri.post_execution_program_sk=postpro.mip_program_sk)";

    @Autowired
    protected RunInstanceServiceImpl(DataSourceProvider dataSourceProvider, PlatformTransactionManager transactionManager,
                                     SessionCachedJdbcConnectionFactory sasJDBCFactory, SessionCachedMvaConnectionFactory sasConnectionFactory) {
        this.jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
        this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSourceProvider.getDataSource());
        this.transactionManager = transactionManager;
        this.sasConnectionFactory = sasConnectionFactory;
        this.sasJDBCFactory = sasJDBCFactory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<RunInstanceRep> getRunInstances(boolean usersOnly, RunInstanceFilter filter) {
        // The user comes from the current risk session. If no user is present, the filter branch
        // is taken even when usersOnly is true, so filter must then be non-null.
        RiskUser user = RiskSessionHolder.getSession().getUser();
        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        List<RunInstanceRep> runInstanceReps = null;
        // The extractor receives the currency list and the loaded modeling systems before the
        // query runs, because it works only from the rows it is given and these two lists.
        RunInstanceResultsSetExtractor runInstanceResultsSetExtractor = new RunInstanceResultsSetExtractor();
        runInstanceResultsSetExtractor.setCurrencies(directoryService.getCurrencies());
        runInstanceResultsSetExtractor.setModelingSystems(modelingSystemService.getModelingSystems(ModelingSystemState.loaded));
        // Each child table is left-joined, so one run can produce many rows, one for each
        // combination of post-process method, result, advanced option, scenario and execution
        // task. For example, two methods and three results give six rows. The ordering applied
        // below keeps one run's rows together and its methods in sequence order.
        String sql =
            "select ri.run_instance_sk, run_nm, ri.work_group_nm, portfolio_data_nm, economic_data_nm, counterparty_data_nm, cashflow_data_nm, mitigation_data_nm, interval_cd, horizon_val, risk_cube_nm, source_risk_cube_nm, simulation_cnt, run_as_of_dt, gen_code_only_flg, re.exec_job_id, re.exec_status_cd, re.exec_progress_cd, re.error_type_cd, ri.created_user_id as ri_created_user_id, created_dttm, re.submitted_dttm, re.completed_dttm, source_risk_cube_del_flg, econ_simulation_data_nm, ri.type_cd, nodes_cnt, threads_cnt, currency_cd, ri.post_exec_program_nm, results_dttm, debug_flg, discard_cube_flg, register_scenarios_flg, re.exec_type_cd, re.sequence_num, ri.modeling_system_sk, prepro.mip_program_sk as prepro_mip_program_sk, prepro.mip_program_nm as prepro_mip_program_nm, prepro.type_cd as prepro_type_cd, prepro.mip_program_desc as prepro_mip_program_desc, prepro.updated_user_id as prepro_updated_user_id, prepro.created_user_id as prepro_created_user_id, prepro.updated_dttm as prepro_updated_dttm, prepro.modeling_system_sk as prepro_modeling_system_sk, postpro.mip_program_sk as postpro_mip_program_sk, postpro.mip_program_nm as postpro_mip_program_nm, postpro.type_cd as postpro_type_cd, postpro.mip_program_desc as postpro_mip_program_desc, postpro.updated_user_id as postpro_updated_user_id, postpro.created_user_id as postpro_created_user_id, postpro.updated_dttm as postpro_updated_dttm, postpro.modeling_system_sk as postpro_modeling_system_sk, mgm.model_group_mapping_sk as mgm_model_group_mapping_sk, mgm.model_group_mapping_nm as mgm_model_group_mapping_nm, mgm.model_group_mapping_desc as mgm_model_group_mapping_desc, mgm.updated_dttm as mgm_updated_dttm, mgm.modeling_system_sk as mgm_modeling_system_sk,mgm.updated_user_id as mgm_updated_user_id, mgm.created_user_id as mgm_created_user_id, mgm.kind_cd as mgm_kind_cd, smgm.model_group_mapping_sk as smgm_model_group_mapping_sk, smgm.model_group_mapping_nm as smgm_model_group_mapping_nm, smgm.model_group_mapping_desc as smgm_model_group_mapping_desc, smgm.updated_dttm as smgm_updated_dttm, smgm.modeling_system_sk as smgm_modeling_system_sk,smgm.updated_user_id as smgm_updated_user_id, smgm.created_user_id as smgm_created_user_id, smgm.kind_cd as smgm_kind_cd, mmm.mitigation_map_sk as mmm_mitigation_map_sk, mmm.mitigation_map_nm as mmm_mitigation_map_nm, mmm.mitigation_map_desc as mmm_mitigation_map_desc, mmm.updated_dttm as mmm_updated_dttm, mmm.modeling_system_sk as mmm_modeling_system_sk,mmm.updated_user_id as mmm_updated_user_id, mmm.created_user_id as mmm_created_user_id, ppm.mip_program_sk as ppm_mip_program_sk, ppm.mip_program_nm as ppm_mip_program_nm, ppm.mip_program_desc as ppm_mip_program_desc, ppm.updated_dttm as ppm_updated_dttm, ppm.modeling_system_sk as ppm_modeling_system_sk, ppm.updated_user_id as ppm_updated_user_id, ppm.created_user_id as ppm_created_user_id, sequence_val, ppm.type_cd as ppm_type_cd, result_nm, result_type_cd, file_size, rido.level_cd, rido.max_print_cnt, rido.inst_ids_txt, rido.all_models_and_groups_flg, rido.model_group_ids_txt, " +
                "rido.model_ids_txt, rido.postprocess_method_ids_txt, rido.subordinate_methods_flg, riao.option_nm, riao.option_txt, scenario_id, scenario_nm, scenario_version from run_instance ri " +
                "left join model_group_mapping mgm on(ri.model_group_mapping_sk = mgm.model_group_mapping_sk) " +
                "left join model_group_mapping smgm on(ri.scoring_model_group_mapping_sk = smgm.model_group_mapping_sk) " +
                "left join mitigation_map mmm on(ri.mitigation_map_sk = mmm.mitigation_map_sk) " +
                "left join mip_program_ref ripm on(ri.run_instance_sk = ripm.run_instance_sk) " +
                "left join mip_program ppm on(ppm.mip_program_sk = ripm.mip_program_sk) " +
                "left join run_instance_result rir on(rir.run_instance_sk = ri.run_instance_sk) " +
                "left join run_instance_debug_option rido on(rido.run_instance_sk = ri.run_instance_sk) " +
                "left join run_instance_adv_option riao on(riao.run_instance_sk = ri.run_instance_sk) " +
                "left join run_instance_scenario ris on(ris.run_instance_sk = ri.run_instance_sk) " +
                "left join run_execution re on(re.run_instance_sk = ri.run_instance_sk) " +
                "left join mip_program prepro on(ri.pre_execution_program_sk=prepro.mip_program_sk) " +
                "left join mip_program postpro on(ri.post_execution_program_sk=postpro.mip_program_sk)";
        // " where" is appended unconditionally, so each branch below must put a condition directly
        // after it or the SQL is malformed.
        sql += " where";

        // This branch restricts the list to runs created by the session user. Its placeholders are
        // bound by position.
        if (usersOnly && user != null) {
            sql += " ri.created_user_id = ?";
            // The work-group constraint adds a second positional placeholder after
            // created_user_id. That is why the argument array lists the user name first and the
            // working work group second.
            sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL, "ri");
            sql += " order by ri.run_instance_sk, ripm.sequence_val";

            // perform query
            runInstanceReps = jdbcTemplate.query(sql, new Object[] { user.getName(), workingWorkGroup }, runInstanceResultsSetExtractor);
        } else {
            // The filter's own field values become named parameters, and the working work group is
            // added to them under the name workGroupName.
            MapSqlParameterSource parameterSource = new MapSqlParameterSource(filter.getFieldValues());
            parameterSource.addValue("workGroupName", workingWorkGroup);
            // The filter condition is built from RunInstanceFilter.FILTER_FIELDS_MAP. The
            // work-group constraint is then appended to the SQL as built so far, which is why the
            // condition comes first.
            sql += FilterHelper.createSqlWhereCondition(filter, RunInstanceFilter.FILTER_FIELDS_MAP);
            sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.NAMED, "ri");
            sql += " order by ri.run_instance_sk, ripm.sequence_val";

            // perform query
            runInstanceReps = namedParameterJdbcTemplate.query(sql, parameterSource, runInstanceResultsSetExtractor);
        }
        // Full result paths are resolved in a single call for the whole list, and only when at
        // least one run came back.
        if (runInstanceReps.size() > 0) {
            directoryService.populateRunResultFullPath(runInstanceReps);
        }
        // Each run gets its display names. Only the primary model group mapping is populated here,
        // in place, from the joined columns; getRunInstance instead reloads both mappings with
        // their map entries.
        for (RunInstanceRep runInstance : runInstanceReps) {
            populateRunInstanceFields(runInstance);
            ModelGroupMapRep modelGroupMappingRep = runInstance.getModelGroupMapping();
            if (modelGroupMappingRep != null) {
                modelGroupMapService.populateModelGroupMappingFields(modelGroupMappingRep);
            }
            // Populate user Ids in PPMs.
            List<MipProgramRep> ppmReps = runInstance.getPostprocessMethods();
            // The creator and modifier display names of the post-process methods are looked up one
            // method at a time.
            if (ppmReps != null && ppmReps.size() > 0) {
                for (MipProgramRep ppmRep : ppmReps) {
                    populatePostprocessMethodFields(ppmRep);
                }
            }
            // HP risk fields are added only for completed runs that have a cube (see
            // populateFieldsForHpRisk), and the debug level name is filled after that.
            populateFieldsForHpRisk(runInstance);
            populateDebugOptionsFields(runInstance);
        }

        return runInstanceReps;
    }

    /**
     * Runs without debug options are left unchanged. Otherwise the level enum is turned into a
     * localized name through Messages.getDbString and stored on the same debug options object.
     */
    private void populateDebugOptionsFields(RunInstanceRep runInstance) {
        if (runInstance.getDebugOptions() == null) {
            return;
        }
        DebugOptionsRep.Level level = runInstance.getDebugOptions().getLevel();
        String levelName = Messages.getDbString(level);
        runInstance.getDebugOptions().setLevelName(levelName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<RunInstanceStatusRep> getRunInstanceStatuses(List<Integer> runInstanceKeys) {
        // The ownership check covers every requested key before any query runs. The query below
        // also carries the work-group constraint.
        workGroupService.checkWorkGroupOwnership(runInstanceKeys, "run_instance", "run_instance_sk");

        // create the query and its parameter array
        String inPlaceholdersExpr = SQLHelper.getInPlaceholdersExpr(runInstanceKeys.size());

        String sql = "select run_instance_sk, work_group_nm, register_scenarios_flg, re.exec_status_cd, re.exec_progress_cd, re.error_type_cd, re.exec_job_id, re.exec_type_cd, re.sequence_num";
        sql += ", created_user_id, gen_code_only_flg, run_nm, re.submitted_dttm, re.completed_dttm, risk_cube_nm, source_risk_cube_nm, type_cd, ri.post_exec_program_nm";
        sql += " from run_instance ri";
        // The run_execution join produces one row per execution task of a run. The status
        // extractor then folds these rows back into one status rep per run.
        sql += " left join run_execution re using(run_instance_sk)";
        sql += " where run_instance_sk in " + inPlaceholdersExpr;
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL);

        //Add work group name to the parameters
        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        // The parameter order follows the SQL: first the keys for the in (...) list, then the
        // working work group for the appended constraint.
        List<Object> params = new ArrayList<Object>(runInstanceKeys);
        params.add(workingWorkGroup);

        List<RunInstanceStatusRep> runInstanceStatusReps = jdbcTemplate.query(sql, params.toArray(new Object[0]), new RunInstanceStatusResultsSetExtractor(true));

        // Task status names, step names and the error message are translated for each returned
        // status rep.
        for (RunInstanceStatusRep runInstanceStatusRep : runInstanceStatusReps) {
            populateRunInstanceStatusFields(runInstanceStatusRep);
        }
        logger.debug(String.format("Got %d run instance statuses", runInstanceStatusReps.size()));
        return runInstanceStatusReps;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RunInstanceRep getRunInstanceByCubeName(String cubeName) {
        // A null or empty cube name returns null instead of throwing, so callers must handle a
        // null run.
        if (StringUtils.isEmpty(cubeName)) {
            return null;
        }

        // create the query
        String sql = "select * from run_instance where upper(risk_cube_nm) = ?";
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL);
        try {
            String workingWorkGroup = workGroupService.getWorkingWorkGroup();
            Object[] params = { cubeName.trim().toUpperCase(), workingWorkGroup };
            List<RunInstanceRep> runInstanceReps = jdbcTemplate.query(sql, params, new RunInstanceRepMapper());
            logger.debug(String.format("Got %d run instances for cube name \"%s\"", runInstanceReps.size(), cubeName));
            // Exactly one match is required. Zero matches, or more than one match in the working
            // group, both raise the not-found error with the cube name as detail.
            if (runInstanceReps.size() != 1) {
                throw new MimNotFoundException(MimErrorType.SRC_CUBE_DOESNT_EXIST, Messages.getString("InventoryServiceImpl.Error.SourceCubeNotFound.txt"),
                    Arrays.asList(new String[] { cubeName }));
            }
            RunInstanceRep theRunInstance = runInstanceReps.get(0);
            return theRunInstance;
        } catch (MimException e) {
            throw e;
        } catch (Exception e) {
            logger.error("The retrieval of the source cube for a request has failed in the db lookup. " + e.getMessage(), e);
            throw new MimInternalErrorException(MimErrorType.INTERNAL_ERROR, Messages.getString("InventoryServiceImpl.Error.SourceCubeNotFound.txt"));
        }

    }

    /**
     * This query has no work-group constraint. The run is read first and its group checked
     * afterwards, so an unknown key gives a not-found error and a key from another group gives a
     * permission error.
     */
    private RunInstanceRep getRunInstanceShallow(int runInstanceId) {
        // create the query
        String sql =
            "select * from run_instance ri left join run_execution re using(run_instance_sk)  where run_instance_sk = ?";

        List<RunInstanceRep> runInstanceReps =
            jdbcTemplate.query(sql, new Object[] { runInstanceId }, new RunInstanceShallowResultsSetExtractor());

        // An empty result means no run_instance row has this key. The left join still returns a
        // row for a run that has no execution tasks.
        if (runInstanceReps.size() < 1) {
            throw new MimNotFoundException(MimErrorType.BAD_ID, Messages.getString("ImplementationServiceImpl.error.RunInstanceNotFound.txt"),
                Arrays.asList(new String[] { RestUtils.getErrorDetailsJson(runInstanceId, "id") }));
        }

        checkWorkGroupOwnership(runInstanceReps);
        return runInstanceReps.get(0);
    }

    /**
     * The name match ignores case and is trimmed, and is limited to the working group. An empty
     * list is returned when nothing matches. A null name fails in trim() with a
     * NullPointerException.
     */
    private List<RunInstanceRep> getRunInstanceShallowByName(String runInstanceName) {
        // create the query
        String sql = "select ri.*, re.* from run_instance ri left join run_execution re on ri.run_instance_sk = re.run_instance_sk where upper(run_nm) = ?";
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL);

        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        List<RunInstanceRep> runInstanceReps =
            jdbcTemplate.query(sql, new Object[] { runInstanceName.trim().toUpperCase(), workingWorkGroup }, new RunInstanceShallowResultsSetExtractor());

        return runInstanceReps;
    }

    /**
     * The working group is compared with each rep's group, and the first mismatch throws a
     * permission error that names that run's id. An empty list passes without error.
     */
    private void checkWorkGroupOwnership(List<RunInstanceRep> runInstanceReps) throws MimPermissionException {
        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        for (RunInstanceRep runInstanceRep : runInstanceReps) {
            if (!workingWorkGroup.equals(runInstanceRep.getWorkGroupName())) {
                String detailsJson = RestUtils.getErrorDetailsWithIdJson(Arrays.asList(runInstanceRep.getId()));
                throw new MimPermissionException(MimErrorType.INVALID_WORK_GROUP, MessageFormat
                    .format(Messages.getString("WorkGroupServiceImpl.Error.AttemptToWorkOnWrongWorkGroup.txt"), workingWorkGroup), Arrays
                            .asList(new String[] { detailsJson }));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RunInstanceRep getRunInstance(int runInstanceId) {
        // Ownership of the single key is checked first, because the query below filters only by
        // run_instance_sk and not by work group.
        workGroupService.checkWorkGroupOwnership(runInstanceId, "run_instance", "run_instance_sk");

        // create the query
        String sql =
            "select ri.run_instance_sk, run_nm, ri.work_group_nm, portfolio_data_nm, economic_data_nm, counterparty_data_nm, cashflow_data_nm, mitigation_data_nm, interval_cd, horizon_val, risk_cube_nm, source_risk_cube_nm, simulation_cnt, run_as_of_dt, gen_code_only_flg, re.exec_job_id, re.exec_status_cd, re.exec_progress_cd, re.error_type_cd, ri.created_user_id as ri_created_user_id, created_dttm, re.submitted_dttm, re.completed_dttm, source_risk_cube_del_flg, econ_simulation_data_nm, ri.type_cd, nodes_cnt, threads_cnt, currency_cd, ri.post_exec_program_nm, results_dttm, debug_flg, discard_cube_flg, register_scenarios_flg, re.exec_type_cd, re.sequence_num, ri.modeling_system_sk, prepro.mip_program_sk as prepro_mip_program_sk, prepro.mip_program_nm as prepro_mip_program_nm, prepro.type_cd as prepro_type_cd, prepro.mip_program_desc as prepro_mip_program_desc, prepro.updated_user_id as prepro_updated_user_id, prepro.created_user_id as prepro_created_user_id, prepro.updated_dttm as prepro_updated_dttm, prepro.modeling_system_sk as prepro_modeling_system_sk, postpro.mip_program_sk as postpro_mip_program_sk, postpro.mip_program_nm as postpro_mip_program_nm, postpro.type_cd as postpro_type_cd, postpro.mip_program_desc as postpro_mip_program_desc, postpro.updated_user_id as postpro_updated_user_id, postpro.created_user_id as postpro_created_user_id, postpro.updated_dttm as postpro_updated_dttm, postpro.modeling_system_sk as postpro_modeling_system_sk, mgm.model_group_mapping_sk as mgm_model_group_mapping_sk, mgm.model_group_mapping_nm as mgm_model_group_mapping_nm, mgm.model_group_mapping_desc as mgm_model_group_mapping_desc, mgm.updated_dttm as mgm_updated_dttm, mgm.modeling_system_sk as mgm_modeling_system_sk,mgm.updated_user_id as mgm_updated_user_id, mgm.created_user_id as mgm_created_user_id, mgm.kind_cd as mgm_kind_cd, smgm.model_group_mapping_sk as smgm_model_group_mapping_sk, smgm.model_group_mapping_nm as smgm_model_group_mapping_nm, smgm.model_group_mapping_desc as smgm_model_group_mapping_desc, smgm.updated_dttm as smgm_updated_dttm, smgm.modeling_system_sk as smgm_modeling_system_sk,smgm.updated_user_id as smgm_updated_user_id, smgm.created_user_id as smgm_created_user_id, smgm.kind_cd as smgm_kind_cd, mmm.mitigation_map_sk as mmm_mitigation_map_sk, mmm.mitigation_map_nm as mmm_mitigation_map_nm, mmm.mitigation_map_desc as mmm_mitigation_map_desc, mmm.updated_dttm as mmm_updated_dttm, mmm.modeling_system_sk as mmm_modeling_system_sk,mmm.updated_user_id as mmm_updated_user_id, mmm.created_user_id as mmm_created_user_id, ppm.mip_program_sk as ppm_mip_program_sk, ppm.mip_program_nm as ppm_mip_program_nm, ppm.mip_program_desc as ppm_mip_program_desc, ppm.updated_dttm as ppm_updated_dttm, ppm.modeling_system_sk as ppm_modeling_system_sk, ppm.updated_user_id as ppm_updated_user_id, ppm.created_user_id as ppm_created_user_id, sequence_val, ppm.type_cd as ppm_type_cd, result_nm, result_type_cd, file_size, rido.level_cd, rido.max_print_cnt, rido.inst_ids_txt, rido.all_models_and_groups_flg, rido.model_group_ids_txt, rido.model_ids_txt, rido.postprocess_method_ids_txt, rido.subordinate_methods_flg, riao.option_nm, riao.option_txt, scenario_id, scenario_nm, scenario_version from run_instance ri " +
                "left join model_group_mapping mgm on(ri.model_group_mapping_sk = mgm.model_group_mapping_sk) " +
                "left join model_group_mapping smgm on(ri.scoring_model_group_mapping_sk = smgm.model_group_mapping_sk) " +
                "left join mitigation_map mmm on(ri.mitigation_map_sk = mmm.mitigation_map_sk) " +
                "left join mip_program_ref ripm on(ri.run_instance_sk = ripm.run_instance_sk) " +
                "left join mip_program ppm on(ppm.mip_program_sk = ripm.mip_program_sk) " +
                "left join run_instance_result rir on(rir.run_instance_sk = ri.run_instance_sk) " +
                "left join run_instance_debug_option rido on(rido.run_instance_sk = ri.run_instance_sk) " +
                "left join run_instance_adv_option riao on(riao.run_instance_sk = ri.run_instance_sk) " +
                "left join run_instance_scenario ris on(ris.run_instance_sk = ri.run_instance_sk) " +
                "left join run_execution re on(re.run_instance_sk = ri.run_instance_sk) " +
                "left join mip_program prepro on(ri.pre_execution_program_sk=prepro.mip_program_sk) " +
                "left join mip_program postpro on(ri.post_execution_program_sk=postpro.mip_program_sk)" +
                " where ri.run_instance_sk = ?";
        // Sorting by method sequence keeps the post-process methods in their stored order as the
        // extractor folds the rows.
        sql += " order by ri.run_instance_sk, ripm.sequence_val";

        RunInstanceResultsSetExtractor runInstanceResultsSetExtractor = new RunInstanceResultsSetExtractor();
        runInstanceResultsSetExtractor.setCurrencies(directoryService.getCurrencies());
        runInstanceResultsSetExtractor.setModelingSystems(modelingSystemService.getModelingSystems(ModelingSystemState.loaded));
        List<RunInstanceRep> runInstanceReps = jdbcTemplate.query(sql, new Object[] { runInstanceId }, runInstanceResultsSetExtractor);

        // No rows means the key does not exist. The error detail carries the id under the field
        // name "id".
        if (runInstanceReps.size() < 1) {
            throw new MimNotFoundException(MimErrorType.BAD_ID, Messages.getString("ImplementationServiceImpl.error.RunInstanceNotFound.txt"),
                Arrays.asList(new String[] { RestUtils.getErrorDetailsJson(runInstanceId, "id") }));
        }
        logger.debug(String.format("Got %d run instances", runInstanceReps.size()));
        // The query is limited to one key, so only the first folded rep is used.
        RunInstanceRep theRunInstance = runInstanceReps.get(0);
        populateRunInstanceFields(theRunInstance);
        // Each mapping is reloaded with its map entries and replaces the joined one on the run. If
        // the reload returns null, the shallow mapping from the join is populated in place and
        // kept instead.
        ModelGroupMapRep modelGroupMappingRep = theRunInstance.getModelGroupMapping();
        if (modelGroupMappingRep != null) {
            ModelGroupMapRep mappingRepWithMapEntries = modelGroupMapService.getModelGroupMappingRep(modelGroupMappingRep.getId());
            if (mappingRepWithMapEntries != null) {
                modelGroupMapService.populateModelGroupMappingFields(mappingRepWithMapEntries);
                theRunInstance.setModelGroupMapping(mappingRepWithMapEntries);
            } else {
                modelGroupMapService.populateModelGroupMappingFields(modelGroupMappingRep);
            }
        }
        // The scoring mapping goes through the same reload-or-keep step as the primary mapping
        // above.
        modelGroupMappingRep = theRunInstance.getScoringModelGroupMapping();
        if (modelGroupMappingRep != null) {
            ModelGroupMapRep mappingRepWithMapEntries = modelGroupMapService.getModelGroupMappingRep(modelGroupMappingRep.getId());
            if (mappingRepWithMapEntries != null) {
                modelGroupMapService.populateModelGroupMappingFields(mappingRepWithMapEntries);
                theRunInstance.setScoringModelGroupMapping(mappingRepWithMapEntries);
            } else {
                modelGroupMapService.populateModelGroupMappingFields(modelGroupMappingRep);
            }
        }

        // Populate user Ids in PPMs.
        Collection<MipProgramRep> ppmReps = theRunInstance.getPostprocessMethods();
        if (ppmReps != null && ppmReps.size() > 0) {
            for (MipProgramRep ppmRep : ppmReps) {
                populatePostprocessMethodFields(ppmRep);
            }
        }

        // getResults() is called directly, so it must return a collection rather than null. Full
        // paths are resolved only when there is at least one result.
        Collection<RunInstanceResultRep> results = theRunInstance.getResults();
        if (results.size() > 0) {
            directoryService.populateRunResultFullPath(Arrays.asList(theRunInstance));
        }
        populateFieldsForHpRisk(theRunInstance);
        populateDebugOptionsFields(theRunInstance);
        return theRunInstance;
    }

    /**
     * Only completed runs that have a cube descriptor get the software component name, the
     * root-directory metadata key and the run directory set. Any other run is returned unchanged.
     */
    private void populateFieldsForHpRisk(RunInstanceRep theRunInstance) {
        if (theRunInstance.getExecutionStatus() != ExecutionStatus.completed) {
            return;
        }
        if (theRunInstance.getCubeDescriptor() != null) {
            theRunInstance.setSwcName(directoryService.getSoftwareComponentName());
            theRunInstance.setSwcOutProperty(directoryService.getRootDirMetadataKey());
            String runInstanceDir = directoryService.getRunDirectoryName(theRunInstance.getName(), theRunInstance.getWorkGroupName());
            theRunInstance.setRunLocation(runInstanceDir);
            return;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RunInstanceRep createRunInstance(final RunInstanceRep instanceRep) {
        // A resubmit replaces the earlier run of the same name, while a plain create always runs
        // the validator. A MimException from either path is rethrown as a new MimException built
        // from the original and a "cannot be created" message that includes the original text.
        try {
            if (instanceRep.isReSubmit())
                return reSubmitRunInstanceInternal(instanceRep);
            else
                return createRunInstanceInternal(instanceRep, true);
        } catch (MimException e) {
            throw new MimException(e,
                MessageFormat.format(Messages.getString("RunInstanceServiceImpl.Error.RunInstanceCannotBeCreated.fmt"), e.getMessage()));
        }
    }

    /**
     * The steps run in this order: check delete permission for the id in the request, assign the
     * working group, validate, find the earlier run by name, require it to be terminated, delete
     * it, and create the new run without validating a second time.
     */
    private RunInstanceRep reSubmitRunInstanceInternal(RunInstanceRep instanceRep) {
        // Check that the user may delete the existing run instance
        validateCanDeleteRuns(Arrays.asList(instanceRep.getId()));

        // assign the working work group to the run instance
        instanceRep.setWorkGroupName(workGroupService.getWorkingWorkGroup());

        // perform as much validation as possible to avoid later failures
        new RunInstanceValidator(mipProgramService).validateNewRunInstance(instanceRep, this, directoryService, new JdbcTemplate(sasDataSource));

        // get the previous run instance and delete it if it's terminated
        RunInstanceRep createdRunInstance = null;
        // If no run with this name exists in the working group, a warning is logged and the new
        // run is created anyway.
        List<RunInstanceRep> existingReps = getRunInstanceShallowByName(instanceRep.getName());
        if (existingReps.size() < 1) {
            logger.warn(String.format("Original run for resubmitted run %s was not found.", instanceRep.getName()));
        } else {
            RunInstanceRep existingRep = existingReps.get(0);
            // A run that has not terminated cannot be replaced, so the resubmit is refused with
            // INVALID_RESUBMIT_STATUS before anything is deleted.
            if (!existingRep.isTerminated()) {
                throw new MimBadRequestException(MimErrorType.INVALID_RESUBMIT_STATUS,
                    MessageFormat.format(Messages.getString("ImplementationServiceImpl.error.runinstance.InvalidResubmittedExistingStatus.fmt"), instanceRep.getName()));
            }
            // isResubmitted=true tells deleteRunInstance not to flag the runs that use this run's
            // cube as their source.
            deleteRunInstance(existingRep.getId(), true);
        }
        createdRunInstance = createRunInstanceInternal(instanceRep, false);
        return createdRunInstance;
    }

    /**
     * Returns the run as reloaded from the database, with its status set. A failure in code
     * generation does not throw: it is recorded as completedWithErrors with
     * genericErrorGeneratingCode.
     */
    private RunInstanceRep createRunInstanceInternal(final RunInstanceRep instanceRep, boolean runValidator) {
        // assign the working work group to the run instance
        instanceRep.setWorkGroupName(workGroupService.getWorkingWorkGroup());

        // perform as much validation as possible to avoid later failures
        if (runValidator) {
            // The validator is skipped when called from a resubmit, because
            // reSubmitRunInstanceInternal has already run it.
            new RunInstanceValidator(mipProgramService).validateNewRunInstance(instanceRep, this, directoryService, new JdbcTemplate(sasDataSource));
        }

        // check names exists (no-null validations)
        ModelGroupMapRep detailedMapping = null;
        ModelGroupMapRep detailedScoringMapping = null;
        // Portfolio-creation runs use no model group mapping. Other runs load their mappings at
        // the withModelsRootVars depth, and these are used both for data validation and for code
        // generation.
        if (!instanceRep.isCreatePortfolioType()) {
            detailedMapping = modelGroupMapService.getModelGroupMappingRep(instanceRep.getModelGroupMappingId(),
                    ModelDepth.withModelsRootVars);
            if (instanceRep.getScoringModelGroupMappingId() != null) {
                detailedScoringMapping = modelGroupMapService.getModelGroupMappingRep(instanceRep.getScoringModelGroupMappingId(),
                        ModelDepth.withModelsRootVars);
            }
        }
        // check the data against the file metadata
        new RunInstanceDataValidator().validateNewRunInstance(instanceRep, detailedMapping, detailedScoringMapping, directoryService);
        // The session must have a user, because getName() is called on it without a null check.
        // The creator and the creation time are set before persisting, since the insert reads both
        // from the rep.
        RiskUser user = RiskSessionHolder.getSession().getUser();
        instanceRep.setCreatedBy(user.getName());
        instanceRep.setCreatedDateTime(new Timestamp(System.currentTimeMillis()));
        // The run starts as submitted and is moved to completed or completedWithErrors once code
        // generation has been tried.
        ExecutionStatus status = submitted;
        try {
            persistRunInstance(instanceRep);
        } catch (MimException e) {
            throw e;
        } catch (Exception e) {
            // A duplicate key on the run_nm_ux constraint becomes a bad request naming the
            // duplicate run. Any other non-Mim failure becomes an internal error.
            if (e instanceof DuplicateKeyException && JdbcUtil.isExceptionAbout((DuplicateKeyException) e, "run_nm_ux")) {
                logger.error("Failed to create run instance with duplicate name: " + e.getMessage());
                throw new MimBadRequestException(MimErrorType.DUPLICATE_INSTANCE_NAME,
                    MessageFormat.format(Messages.getString("ImplementationServiceImpl.error.runinstance.name.NotUnique.fmt"), instanceRep.getName()));
            }

            logger.error("Failed to create run instance", e);
            throw new MimInternalErrorException(
                MessageFormat.format(Messages.getString("ImplementationServiceImpl.error.runinstance.ExceptionSaving.fmt"), instanceRep.getName()));
        }
        instanceRep.setExecutionStatus(status);

        ModelGroupMapRep mgMappingRep = null;
        ModelGroupMapRep scoringMgMappingRep = null;
        // Here the mappings are read again without a depth argument and placed on the rep. The
        // detailed mappings loaded earlier are kept separately, for code generation only.
        if (!instanceRep.isCreatePortfolioType()) {
            // check that ids really exist (map ids)
            mgMappingRep = modelGroupMapService.getModelGroupMappingRep(instanceRep.getModelGroupMappingId());
            if (mgMappingRep != null) {
                instanceRep.setModelGroupMapping(mgMappingRep);
            }
            if (instanceRep.getScoringModelGroupMappingId() != null) {
                scoringMgMappingRep = modelGroupMapService.getModelGroupMappingRep(instanceRep.getScoringModelGroupMappingId());
            }
            // check that ids really exist (map ids)
            if (scoringMgMappingRep != null) {
                instanceRep.setScoringModelGroupMapping(scoringMgMappingRep);
            }
        }

        // generate the code for the run
        RunInstErrorType errorType = null;
        // Three outcomes all set completedWithErrors with genericErrorGeneratingCode: a false
        // return, a MimException, or any other exception. None of them leaves this method.
        boolean codeGenSuccessful = true;
        StringBuilder generatedSASCode = new StringBuilder(1000);
        try {
            codeGenSuccessful = generateCode(instanceRep, detailedMapping, detailedScoringMapping, generatedSASCode);
            if (!codeGenSuccessful) {
                status = completedWithErrors;
                errorType = RunInstErrorType.genericErrorGeneratingCode;
            }
        } catch (MimException me) {
            logger.error(me);
            status = completedWithErrors;
            errorType = RunInstErrorType.genericErrorGeneratingCode;
        } catch (Exception e) {
            logger.error(e);
            status = completedWithErrors;
            errorType = RunInstErrorType.genericErrorGeneratingCode;
        }

        // Results are scanned and recorded before the status update. That way any files and cube
        // name that exist are stored even when code generation failed.
        refreshRunInstanceResults(instanceRep);
        if (status != completedWithErrors) {
            status = completed;
        }
        // The UPDATE is built from parts. error_type_cd is included only when an error type was
        // set, and the WHERE clause restricts the update to this run's codeGen row in
        // run_execution.
        HashMap<String, Object> parms = new HashMap<String, Object>();
        parms.put("id", instanceRep.getId());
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
        sql += " WHERE run_instance_sk=:id AND exec_type_cd=:execType";
        MapSqlParameterSource runInstanceParamSource = new MapSqlParameterSource(parms);
        namedParameterJdbcTemplate.update(sql, runInstanceParamSource);
        // On failure the run is reloaded, the codeGen task's job status is updated and the run is
        // returned without anything being submitted.
        if (status == completedWithErrors) {
            RunInstanceRep createdInstanceRep = getRunInstance(instanceRep.getId());
            runInstanceSystemService.updateRunInstanceJobExecutionStatus(createdInstanceRep.getId(),
                    RunTaskType.codeGen,  status, errorType, null);
            return createdInstanceRep;
        }
        // Code generation successful
        RunInstanceRep createdInstanceRep = getRunInstance(instanceRep.getId());

        // expand the model group mapping fields
        if (!instanceRep.isCreatePortfolioType()) {
            // Portfolio-creation runs have no mapping to expand. For other runs, the mapping on
            // the reloaded rep gets its fields populated.
            mgMappingRep = createdInstanceRep.getModelGroupMapping();
            modelGroupMapService.populateModelGroupMappingFields(mgMappingRep);
        }
        // detect issues with the generation of code.
        errorType = null;
        String sasCode = generatedSASCode.toString();
        logger.trace("Submitting code for execution=>" + sasCode + "<");
        // A blank program counts as a generation error even though generateCode returned true.
        // This happens when the generator produced no jobs. The error is set on the returned rep,
        // and no task is submitted.
        if (sasCode.trim().length() == 0) {
            logger.error("Code generation did not indicate failure but no SAS code was returned for run portfolio instance %d.");
            status = completedWithErrors;
            errorType = RunInstErrorType.genericErrorGeneratingCode;
            createdInstanceRep.setErrorType(errorType);
        }
        if (errorType == null) {
            // Submit using data package method. Background thread will take care of next steps.
            errorType = runInstanceSystemService.executeTask(createdInstanceRep, RunTaskType.codeGenData, sasCode, null);
            if (errorType != null) {
                createdInstanceRep.setErrorType(errorType);
                runInstanceSystemService.updateRunInstanceJobExecutionStatus(createdInstanceRep.getId(),
                        RunTaskType.codeGenData,  completedWithErrors, errorType, null);
            } else if (backgroundService != null) {
                // The background thread follows the run after submission. Its name carries the run
                // name, for example "Run Execution Thread - myRun".
                RunExecutionTask runExecTask = new RunExecutionTask(createdInstanceRep, directoryService,
                        runInstanceSystemService, jobExecutionService);
                backgroundService.startBackgroundThread(runExecTask, String.format("Run Execution Thread - %s", instanceRep.getName()));
            }
        }
        return createdInstanceRep;
    }

    /**
     * @param instanceRep          run instance to execute
     * @param detailedMapping      used to build code
     * @param detailedScoringMapping used to build code
     * @param sasCode              where to put the code to submit to the server
     * @return false if the code generation failed
     * @throws Exception if the code generation fails unexpectedly
     */
    private boolean generateCode(RunInstanceRep instanceRep, ModelGroupMapRep detailedMapping, ModelGroupMapRep detailedScoringMapping,
                                 StringBuilder sasCode) throws Exception {
        // The pre- and post-execution programs and the source-cube spec are loaded first, then the
        // mitigation map and the post-process methods. The type-specific generator then writes its
        // jobs into genSpec, and they are wrapped into one program in sasCode.
        RunInstanceCodeGenSpec sourceCubeSpec = null;
        List<MipProgramRep> postProcessMethods = new ArrayList<MipProgramRep>();
        if (instanceRep.getPreExecutionProgramId() != null) {
            instanceRep.setPreExecutionProgram(mipProgramService.getProgramRep(instanceRep.getPreExecutionProgramId()));
        }
        if (instanceRep.getPostExecutionProgramId() != null) {
            instanceRep.setPostExecutionProgram(mipProgramService.getProgramRep(instanceRep.getPostExecutionProgramId()));
        }
        RunInstanceCodeGenSpec genSpec = new RunInstanceCodeGenSpec(instanceRep);
        // Scenario runs also need the spec of the run that owns the source cube.
        // getRunInstanceByCubeName throws unless exactly one run in the working group has that
        // cube name.
        if (instanceRep.isRunScenarioType()) {
            logger.debug("Source cube set, requesting by cube... >" + genSpec.getSourceCubeDescriptor() + "<");
            RunInstanceRep sourceCubeSpecRep = getRunInstanceByCubeName(genSpec.getSourceCubeDescriptor());
            sourceCubeSpec = new RunInstanceCodeGenSpec(sourceCubeSpecRep);
        }
        MitigationMapRep mitigationMapping = null;
        if (instanceRep.getMitigationMapId() != null) {
            mitigationMapping = mitigationMapService.getDetailedMitigationMapRep(instanceRep.getMitigationMapId());
        }

        // getPostprocessIds() must not return null. An empty list leaves postProcessMethods as an
        // empty list.
        List<Integer> postProcessMethodIds = instanceRep.getPostprocessIds();
        if (postProcessMethodIds.size() > 0) {
            postProcessMethods = mipProgramService.getProgramReps(postProcessMethodIds);
        }

        RunInstanceCodeGeneratorFactory ricgfct = new RunInstanceCodeGeneratorFactory();
        // The factory chooses the generator by run type and passes the grid configuration and a
        // new code-generation context. Creating that context opens workspace and JDBC connections
        // for the session.
        RunInstanceRiskCodeGenerator ricg =
            ricgfct.getRiskCodeGenerator(instanceRep.getType(), genSpec, sourceCubeSpec, detailedMapping, detailedScoringMapping, mitigationMapping,
                    postProcessMethods, gridConfigurationService, createCodeGenContext());
        ricg.generateCode();

        // indicate the results
        if (!ricg.isGenerationSuccessful()) {
            return false;
        }
        // The generated jobs are read back from genSpec after generateCode(). An empty result
        // returns true with sasCode left empty, which the caller then treats as an error.
        String code = genSpec.getCodeGenSASJobs();
        if (StringUtils.isEmpty(code)) {
            return true;
        }

        String logFile = ricg.getOutputDirectories().getCodeGenerationLogFilePath();

        // ERRORABEND comes first, so a failing step ends the session. The log is redirected to the
        // _cgenlog file only when a log path exists, and the printto back to the normal log and
        // the clearing of the fileref are always appended after the code.
        sasCode.append("option ERRORABEND;\n");
        sasCode.append("filename _cgenlog \"" + logFile + "\" encoding=\"UTF-8\";\n");
        if (!StringUtils.isEmpty(logFile)) {
            sasCode.append("proc printto log=_cgenlog; run;\n");
        }
        // ensureCapacity only sizes the buffer ahead of the large append; it has no effect on the
        // content.
        sasCode.ensureCapacity(code.length());
        sasCode.append(code);
        sasCode.append("\n\n\n\nquit;\n");
        sasCode.append("proc printto log=log; run;\n");
        sasCode.append("filename _cgenlog clear;");

        return true;
    }

    /* (non-Javadoc)
     * @see com.ralnoro.risk.modimp.services.runinstance.RunInstanceService#deleteRunInstances(java.util.List)
     */
    @Override
    public void deleteRunInstances(List<Integer> runInstanceIds) {
        //Objects that user doesn't have write permission shouldn't be deleted
        validateCanDeleteRuns(runInstanceIds);

        // Permission is checked for the whole list before any delete, so a single read-only run
        // stops the whole request. After that the runs are deleted one at a time, and a failure
        // stops the loop with the earlier runs already deleted.
        for (Integer runInstanceId : runInstanceIds) {
            deleteRunInstance(runInstanceId, false);
        }
    }

    /**
     * Runs the user cannot write are reported by name, not by id. Their names are read from run_nm
     * and sent in the error details under the run-instances title.
     */
    private void validateCanDeleteRuns(List<Integer> runInstanceIds) {
        //Objects that user doesn't have write permission shouldn't be deleted
        List<Integer> readonlyIds = SecurityUtils.getReadonlyIds(jdbcTemplate, runInstanceIds, "run_instance", "run_instance_sk");
        if (readonlyIds.size() > 0) {
            logger.debug(String.format("Can't delete %d run instances with no write permission", readonlyIds.size()));
            List<String> nonWritableRunInstanceIds = SQLHelper.getObjectNames(jdbcTemplate, readonlyIds, "run_instance", "run_instance_sk", "run_nm");
            String detailsJson = RestUtils.getErrorDetailsJson(nonWritableRunInstanceIds, "name", Messages.getString("ImplementationServiceImpl.RunInstances.title.txt"));
            throw new MimPermissionException(MimErrorType.PERMISSION, Messages.getString("ImplementationServiceImpl.Error.NoPermissionToDeleteRunInstances.txt"),
                Arrays.asList(new String[] { detailsJson }));
        }
    }

    /**
     * The order of steps matters. The run is read (not-found or permission error), its state is
     * checked, the cube files are removed, source flags are set, the output directories are
     * deleted, cube name and result rows are cleared, scenarios are unregistered and the row is
     * deleted last. Every failure before the final delete leaves the row in place.
     */
    @Override
    public void deleteRunInstance(int runInstanceIdToDelete, final boolean isResubmitted) {
        // get the run instance to be deleted
        RunInstanceRep repToDelete = getRunInstanceShallow(runInstanceIdToDelete);
        logger.debug("Deleting run instance " + runInstanceIdToDelete);

        // Verify valid state
        if (!repToDelete.isGenCodeOnly()) {
            // the risk cube files are only an issue if the run got to that stage
            new RunInstanceStateValidator(jdbcTemplate).validateOkToDeleteCube(repToDelete);
        }

        // delete the risk cube files
        try {
            // get all risk cube descriptor file path names for this run instance
            List<String> cubeDescriptorFilePaths = directoryService.getRunInstanceResultCubeDescriptors(repToDelete.getName(), repToDelete.getWorkGroupName());
            // Every cube descriptor found in the run's results is removed by code submitted to the
            // workspace server. The first failure ends the delete.
            cleanRiskCube(cubeDescriptorFilePaths);
        } catch (MimInternalErrorException me) {
            // A MimInternalErrorException from the cube loop already names the cube, so it is
            // passed on. Other exceptions become a message naming the run.
            throw me;
        } catch (Exception e) {
            String dbgMessage = Messages.getDebugString("ImplementationServiceImpl.error.CannotDeleteRunInstanceRiskCubes.fmt");
            dbgMessage = MessageFormat.format(dbgMessage, repToDelete.getName());
            logger.error(dbgMessage, e);
            String message = Messages.getString("ImplementationServiceImpl.error.CannotDeleteRunInstanceRiskCubes.fmt");
            message = MessageFormat.format(message, repToDelete.getName());

            throw new MimInternalErrorException(message);
        }

        // For a resubmit, runs that use this cube as their source are not flagged. With a null
        // cube name the UPDATE matches no row, because "= NULL" is never true in SQL.
        if (!isResubmitted)
            markSourceCubesDeleted(repToDelete.getCubeDescriptor());

        // Output directories are deleted whether or not any cube existed. If this fails an
        // internal error is thrown, but the finally block below still runs first.
        try {
            // delete the output directories (iregardless of whether cubes created)
            directoryService.deleteOutputDirectories(repToDelete.getName(), repToDelete.getWorkGroupName());
        } catch (Exception e) {
            String dbgMessage = Messages.getDebugString("ImplementationServiceImpl.error.CannotDeleteRunInstanceOutputDir.fmt");
            dbgMessage = MessageFormat.format(dbgMessage, repToDelete.getName());
            logger.error(dbgMessage, e);
            String message = Messages.getString("ImplementationServiceImpl.error.CannotDeleteRunInstanceOutputDir.fmt");
            message = MessageFormat.format(message, repToDelete.getName());

            throw new MimInternalErrorException(message);
        } finally {
            // clear all result types to ensure not reported on delete
            TransactionStatus status = null;
            try {
                TransactionDefinition def = new DefaultTransactionDefinition();
                status = transactionManager.getTransaction(def);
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
        // Delete scenario definitions connected to this run instance,
        // only for scenario runs without the cube removal option enabled
        if (repToDelete.isRunScenarioType() && !repToDelete.isRemoveCubeEnabled()) {
            scenarioRegistrationService.unRegisterScenarios(repToDelete);
        }

        // delete the run instance
        String sql = "delete from run_instance where run_instance_sk = " + runInstanceIdToDelete;
        jdbcTemplate.execute(sql);
    }

    /** {@inheritDoc} */
    @Override
    public List<NamedEntityRep> getIntervals() {
        // The interval list comes from the inventory service's named entities for the Interval
        // class, unchanged.
        List<NamedEntityRep> intervalReps = inventoryService.getNamedEntities(Interval.class);

        return intervalReps;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FilerefServiceInterface getRunResultsFile(int runInstanceKey, String resultName) throws MimException {
        try {
            // The path is resolved and its name validated first. Then the file's existence is
            // checked on the workspace server, and a fileref is assigned to the external file and
            // returned.
            String filePathAndName = getResultsFilePath(runInstanceKey, resultName);

            FileServiceInterface fileService = getFileService();

            if (!fileService.doesFileExist(filePathAndName)) {
                throw new MimNotFoundException(MimErrorType.INVALID_RESULT_TYPE, ""); // FIXME: need an error message
            }

            AssignFileref assignment = new AssignFileref();
            assignment.setExternalFile(filePathAndName);

            return fileService.assignFileref(assignment);
        } catch (MimNotFoundException e) {
            throw e;
        } catch (Exception e) {
            String dbgMessage = Messages.getDebugString("ImplementationServiceImpl.error.GetRunResults.txt");
            logger.error(dbgMessage, e);
            String message = Messages.getString("ImplementationServiceImpl.error.GetRunResults.txt");

            throw new MimInternalErrorException(message);
        }
    }

    @Nonnull
    private String getResultsFilePath(int runInstanceKey, String resultName) {
        try {
            // The name must have exactly two parts. For example, "results/summary.csv" is accepted
            // under the flexible folder, while "a/b/c" has three parts and is rejected.
            String[] subPathArray = resultName.split("/");
            if (!isValidResourceName(resultName, subPathArray)) {
                logger.error(String.format("Invalid result name \"%s\"", resultName));
                throw new MimBadRequestException(MimErrorType.INVALID_RESULT_TYPE,
                    MessageFormat.format(Messages.getString("ImplementationServiceImpl.error.InvalidResultName.fmt"), resultName));
            }

            // The run is read by key, with the usual not-found and work-group checks, and the file
            // path is resolved inside that run's directory from the two name parts.
            RunInstanceRep instanceRep = getRunInstanceShallow(runInstanceKey);
            RunInstanceDirectoryStructure runInstancePaths =
                directoryService.getRunInstanceDirectoryStructure(instanceRep.getName(), instanceRep.getWorkGroupName());
            String runInstanceDir = runInstancePaths.getRunInstanceDir();
            String filePath = directoryService.getFastSubDirPath(runInstanceDir, subPathArray);
            return filePath;
        } catch (Exception e) {
            logger.error(Messages.getDebugString("ImplementationServiceImpl.error.OutputDirsException.txt"), e);
            throw new MimInternalErrorException(Messages.getString("ImplementationServiceImpl.error.OutputDirsException.txt"));
        }
    }

    private static boolean isValidResourceName(String resultName, String[] subPathArray) {
        // String.split drops trailing empty strings. "results/" therefore splits into one part and
        // is rejected here, just like a name with no slash.
        if (subPathArray.length != 2) {
            return false;
        }
        // Outside the flexible folders the full name must be a key of the fixed result map, so
        // nothing is resolved from user-supplied path parts.
        if (!FLEXIBLE_RESULTS_FOLDERS.contains(subPathArray[0])) {
            // Non-flexible path - no fancy directory walkers - only known names please...
            return RunInstanceDirectoryStructure.getFixedResultFilePath().containsKey(resultName);
        }
        // The user may override the default values - but no fancy character in the path.
        for (String part : subPathArray) {
            // Only parts that begin with ".." are refused. For example, "results/..x" is rejected,
            // but "results/a..b" is accepted.
            if (part.startsWith("..")) {
                return false;
            }
        }
        return true;
    }

    private void persistRunInstance(final RunInstanceRep runInstanceRep) {

        // persist
        String sql = "insert into run_instance " +
            "(run_nm, work_group_nm, portfolio_data_nm, economic_data_nm, interval_cd, horizon_val, risk_cube_nm, source_risk_cube_nm, model_group_mapping_sk, scoring_model_group_mapping_sk, mitigation_map_sk, simulation_cnt, run_as_of_dt, gen_code_only_flg, created_user_id, created_dttm, source_risk_cube_del_flg, type_cd, nodes_cnt, threads_cnt, econ_simulation_data_nm, counterparty_data_nm, cashflow_data_nm, mitigation_data_nm, currency_cd, results_dttm, debug_flg, discard_cube_flg, register_scenarios_flg, pre_execution_program_sk, post_execution_program_sk, modeling_system_sk) " +
            "values " +
            "(:name, :workGroupName, :portfolioDataName, :economicDataName, :intervalCode, :horizon, :cubeDescriptor, :sourceCubeDescriptor, :modelGroupMappingId, :scoringModelGroupMappingId, :mitigationMapId, :numberSimulations, :runAsOfDateDate, :genCodeOnly, :createdBy, :createdDateTime, :sourceCubeDeleted, :typeCode, :numberNodes, :numberThreads, :econSimulationDataName, :counterpartyDataName, :cashflowDataName, :mitigationDataName, :outputCurrencyCode, :resultsDateTime, :debugOn, :removeCubeEnabled, :registerScenarios, :preExecutionProgramId, :postExecutionProgramId, :modelingSystemId" +
            ")";

        // BeanPropertySqlParameterSource maps each :name placeholder to the matching getter on the
        // rep, so every placeholder needs a readable property of that name.
        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(runInstanceRep);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] { "run_instance_sk" });

        // The generated run_instance_sk becomes the rep's id. This must happen before the child
        // inserts below, because all of them use it.
        Integer runInstanceId = SQLHelper.getKeyIntValue(keyHolder, "run_instance_sk");
        runInstanceRep.setId(runInstanceId);

        // persist the PPM id's
        Collection<MipProgramRep> postprocessMethodReps = runInstanceRep.getPostprocessMethods();
        if (CollectionUtils.isNotEmpty(postprocessMethodReps)) {
            // order the methods by their sequence
            Collection<MipProgramRep> orderedPostprocessMethodReps;
            // For each sequence from 1 to n, the first method carrying that sequence is taken.
            // Methods whose sequence falls outside 1..n, or repeats one already taken, are left
            // out. For example, sequences {2,1,3} are stored as 1,2,3, while {1,1} stores only the
            // first method, since no method has sequence 2.
            if (postprocessMethodReps.size() > 1) {
                orderedPostprocessMethodReps = new ArrayList<MipProgramRep>(postprocessMethodReps.size());
                for (int sequence = 1; sequence <= postprocessMethodReps.size(); sequence++) {
                    for (MipProgramRep checkSequenceRep : postprocessMethodReps) {
                        if (checkSequenceRep.getSequence() == sequence) {
                            orderedPostprocessMethodReps.add(checkSequenceRep);
                            break;
                        }
                    }
                }
            } else {
                // A single method gets sequence 1
                if (postprocessMethodReps.size() > 0) {
                    // A single method is stored with sequence 1, whatever sequence it carried
                    // before.
                    postprocessMethodReps.toArray(new MipProgramRep[1])[0].setSequence(1);
                }
                orderedPostprocessMethodReps = postprocessMethodReps;
            }

            for (MipProgramRep postprocessMethodRep : orderedPostprocessMethodReps) {
                // The returned rep is discarded. The call is made so that any exception it raises
                // for this id and the postprocessMethod type stops the insert.
                mipProgramService.getProgramRep(postprocessMethodRep.getId(), MipProgramType.postprocessMethod);
                sql =
                    "insert into mip_program_ref " +
                        "(run_instance_sk, mip_program_sk, sequence_val) " +
                        "values " +
                        "(:instanceKey, :ppmKey, :sequence)";
                HashMap<String, Object> parms = new HashMap<String, Object>();
                parms.put("instanceKey", runInstanceId);
                parms.put("ppmKey", postprocessMethodRep.getId());
                parms.put("sequence", postprocessMethodRep.getSequence());
                MapSqlParameterSource idsParamSource = new MapSqlParameterSource(parms);
                namedParameterJdbcTemplate.update(sql, idsParamSource);
            }
        }
        // Debug options are stored as one row. The level must be non-null because name() is called
        // on it, and the three id lists are stored as text produced by CollectionUtils.toString.
        DebugOptionsRep debugOptions = runInstanceRep.getDebugOptions();
        if (debugOptions != null) {
            sql =
                "insert into run_instance_debug_option " +
                    "(run_instance_sk, level_cd, max_print_cnt, inst_ids_txt, all_models_and_groups_flg, model_group_ids_txt, model_ids_txt, postprocess_method_ids_txt, subordinate_methods_flg) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

            Object[] args =
                { runInstanceId, debugOptions.getLevel().name(), debugOptions.getMaxPrint(), debugOptions.getInstIds(), debugOptions.isAllModelsAndGroups(),
                    com.ralnoro.risk.modimp.common.CollectionUtils.toString(debugOptions.getModelGroupIds()),
                    com.ralnoro.risk.modimp.common.CollectionUtils.toString(debugOptions.getModelIds()),
                    com.ralnoro.risk.modimp.common.CollectionUtils.toString(debugOptions.getPostprocessMethodIds()), debugOptions.isSubordinateMethodsFlag() };

            jdbcTemplate.update(sql, args);
        }
        // Only advanced options with a non-null value are stored, all in one batch. If every value
        // is null, nothing is inserted.
        if (MapUtils.isNotEmpty(runInstanceRep.getAdvancedOptions())) {
            List<Object[]> args = new ArrayList<Object[]>();
            for (Map.Entry<String, String> entry : runInstanceRep.getAdvancedOptions().entrySet()) {
                if (entry.getValue() != null) {
                    args.add(new Object[] { runInstanceId, entry.getKey(), entry.getValue() });
                }
            }
            if (args.size() > 0) {
                String sql2 = "insert into run_instance_adv_option (run_instance_sk, option_nm, option_txt) values (?, ?, ?)";
                jdbcTemplate.batchUpdate(sql2, args);
            }
        }

        // Create the entries in run_execution.
        runInstanceSystemService.createRunTasks(runInstanceRep);
    }

    /**
     * Populates the display names of the users who created and modified the post-process method.
     */
    private void populatePostprocessMethodFields(MipProgramRep postprocessMethodRep) {
        // The ids in modifiedBy and createdBy are turned into display names through the user-name
        // proxy.
        postprocessMethodRep.setModifiedByName(wipProxyService.getUserDisplayName(postprocessMethodRep.getModifiedBy()));
        postprocessMethodRep.setCreatedByName(wipProxyService.getUserDisplayName(postprocessMethodRep.getCreatedBy()));
    }

    /**
     * Dresses up the run instance rep by adding any user-friendly names that we have for it
     */
    private void populateRunInstanceFields(RunInstanceRep runInstanceRep) {
        // The shallow names are set first. Then the execution status, each task's status and step
        // names, and the error message are translated through Messages.getDbString.
        populateShallowRunInstanceFields(runInstanceRep);
        //Fill in exec status name
        ExecutionStatus execStatus = runInstanceRep.getExecutionStatus();
        if (execStatus != null) {
            String execStatusName = Messages.getDbString(execStatus);
            runInstanceRep.setExecutionStatusName(execStatusName);
        }

        // Fill in the task and error names
        RunTaskList<RunTaskRep> taskList = runInstanceRep.getRunTasks();
        if (taskList != null) {
            for (RunTaskRep taskRep : taskList) {
                ExecutionStatus status = taskRep.getStatus();
                if (status != null) {
                    taskRep.setStatusName(Messages.getDbString(status));
                }
                RunTaskType type = taskRep.getType();
                if (type != null) {
                    taskRep.setStepName(Messages.getDbString(type));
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
     * Populate fields needed to display a shallow run instance
     */
    private void populateShallowRunInstanceFields(RunInstanceRep runInstanceRep) {
        // Each enum is translated only when it is present. The creator's display name is looked up
        // even when the creator id is null.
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
     * Same translation of tasks and error as in populateRunInstanceFields, but status reps carry
     * no interval, type or creator to name.
     */
    private void populateRunInstanceStatusFields(RunInstanceStatusRep runInstanceStatusRep) {
        //Fill in the task and error names
        RunTaskList<RunTaskRep> taskList = runInstanceStatusRep.getRunTasks();
        if (taskList != null) {
            for (RunTaskRep taskRep : taskList) {
                ExecutionStatus status = taskRep.getStatus();
                if (status != null) {
                    taskRep.setStatusName(Messages.getDbString(status));
                }
                RunTaskType type = taskRep.getType();
                if (type != null) {
                    taskRep.setStepName(Messages.getDbString(type));
                }
            }
        }
        RunInstErrorType errorType = runInstanceStatusRep.getErrorType();
        if (errorType != null) {
            String errorMessage = Messages.getDbString(errorType);
            runInstanceStatusRep.setErrorMessage(errorMessage);
        }
    }

    private  WorkspaceServiceInterface getWorkspaceServiceInterface() throws Exception {
        // The interface is requested from the factory with the current session on each call.
        WorkspaceServiceInterface wsi = sasConnectionFactory.connect(RiskSessionHolder.getSession());
        return wsi;
    }

    private Connection getSASJDBCConnection() throws Exception {
        // A second workspace interface is requested here, and the JDBC connection is built on top
        // of it, with null as the second argument.
        WorkspaceServiceInterface wsi = getWorkspaceServiceInterface();
        return sasJDBCFactory.connect(wsi,null);
    }

    private FileServiceInterface getFileService() throws Exception {
       FileServiceInterface fileService = getWorkspaceServiceInterface().getFileService();
        return fileService;
    }

    /**
     * Get the message form a given run instances progress key.
     */
    @Override
    public String getRunInstanceProgress(RunInstanceRep runInstanceRep) {
        // Both overloads pass the id, the name, the status and the raw progress key to the same
        // helper.
        return getRunInstanceProgressMessage(runInstanceRep.getId(), runInstanceRep.getName(), runInstanceRep.getRunExecutionStatus(),
            runInstanceRep.getExecutionProgressKey());
    }

    /**
     * @see #getRunInstanceProgress(com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep)
     */
    @Override
    public String getRunInstanceProgress(RunInstanceStatusRep runInstanceStatusRep) {
        return getRunInstanceProgressMessage(runInstanceStatusRep.getId(), runInstanceStatusRep.getName(), runInstanceStatusRep.getRunExecutionStatus(),
            runInstanceStatusRep.getExecutionProgressKey());
    }

    private String getRunInstanceProgressMessage(int runInstanceId, String runInstanceName, ExecutionStatus execStatus, String executionProgressKey) {
        // When debug logging is on, execStatus must be non-null here, because its name() is logged
        // whenever a key is present.
        if(logger.isDebugEnabled() && executionProgressKey != null) {
            logger.debug(String.format("ExecutionStatus = %s  ---  executionProgressKey = %s [ %d - %s run instance ]",
                                        execStatus.name(),executionProgressKey,runInstanceId, runInstanceName));
        }

        if (executionProgressKey != null) {
            // While the run is still running, a key beginning with "completed::" gives no message,
            // so the finished step is not shown as the current progress.
            if(execStatus == running && executionProgressKey.startsWith("completed::")) {
                return null;
            }
            // A null default is passed, so a key whose message format is not found gives null to
            // the caller.
            String progressMsg = decodeProgressKey(executionProgressKey, null);
            if(logger.isDebugEnabled() && executionProgressKey != null) {
                logger.debug(String.format("Progress message: '%s'  [ %d - %s run instance ]", progressMsg, runInstanceId, runInstanceName));
            }
            return progressMsg;
        } else {
            return null;
        }
    }

    /**
     * @param progressMsgKey a progress key returned by the stored proc.
     * @param defaultMessage The message to return if the progressMsgKey is not found.
     * @return The message to display to the progress key.
     */
    private String decodeProgressKey(String progressMsgKey, @Nullable String defaultMessage) {

        if (progressMsgKey == null) {
            return null;
        }

        // A key without "::" is returned as it is and used directly as the message text.
        if (progressMsgKey.indexOf("::") == -1) {
            return progressMsgKey;
        } else {
            String formatString = null;
            int stepVal = 0;
            int totalVal = 0;
            // The first part chooses the format "Execution.Progress.Msg.<part>.fmt". For example,
            // "loading::2::5" formats the step message with 2 and 5 and inserts that into the
            // loading message. "::" on its own splits into an empty array and reaches the final
            // return null.
            String[] sourceStrings = progressMsgKey.split("::");
            if (sourceStrings.length > 0) {
                formatString = "Execution.Progress.Msg." + sourceStrings[0] + ".fmt";
                String formattedString = Messages.getString(formatString);

                // A lookup result that still ends in ".fmt" is taken as a missing message, and the
                // caller's default is returned.
                if (formattedString.endsWith(".fmt")) {
                    return defaultMessage;
                }
                // The 2nd and 3rd parts of the progress key are the step and the total number of steps.
                // Any additional parts are ignored. Invalid numbers are shown as 0.
                if (sourceStrings.length > 1) {
                    try {
                        stepVal = Integer.parseInt(sourceStrings[1]);
                    } catch (NumberFormatException nfe) {
                        stepVal = 0;
                    }

                    if (sourceStrings.length > 2) {
                        try {
                            totalVal = Integer.parseInt(sourceStrings[2]);
                        } catch (NumberFormatException nfe) {
                            totalVal = 0;
                        }
                    }
                }
                String stepMsg = Messages.getString("Execution.Progress.Msg.step_of_step.fmt");
                // MessageFormat formats the numbers with locale grouping, so a total of 1000
                // appears as "1,000" in an English locale.
                stepMsg = MessageFormat.format(stepMsg, stepVal, totalVal);
                return MessageFormat.format(Messages.getString(formatString), stepMsg);
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings("nls")
    public List<RunInstanceRep> getCubeRootRunInstances(@Nullable Integer modelingSystemId) {
        // Without a modeling system, every cube run except economic simulation runs is listed.
        // With one, only runs compatible with it are listed.
        if (modelingSystemId == null) {
            return getCubeRootRunInstances();
        }
        return getCubeRootRunInstanceForModelingSystem(modelingSystemId);

    }

    /**
     * Get cube root run instances compatible with the given modeling system.
     *
     * @param modelingSystemId id of the modeling system that the returned cubes should be compatible with.
     * @return cube run instances that are compatible with the given modeling system.
     */
    private List<RunInstanceRep> getCubeRootRunInstanceForModelingSystem(int modelingSystemId) {
        // An unknown modeling system id becomes a bad request carrying the remedy of the not-found
        // error, not a 404.
        ModelingSystemRep modelingSystemRep = null;
        try {
            modelingSystemRep = modelingSystemService.getModelingSystem(modelingSystemId);
        } catch (MimNotFoundException mnfe) {
            throw new MimException(HttpStatus.BAD_REQUEST, MimErrorType.BAD_ID, MessageFormat.format(
                Messages.getString("RunInstanceServiceImpl.Error.ModelingSystemNotFound.fmt"), modelingSystemId), mnfe.getRemedy());
        }
        // Zero means the modeling system lacks that entity. getMapIdCondition turns zero into an
        // "is null" test.
        int modelGroupMappingId = 0;
        int scoringModelGroupMappingId = 0;
        int mitigationMapId = 0;
        ModelingSystemEntitiesRep modelingSystemEntitiesRep = modelingSystemRep.getEntities();
        if (modelingSystemEntitiesRep != null) {
            ModelGroupMapRep modelGroupMapRep = modelingSystemEntitiesRep.getModelGroupMapping();
            if (modelGroupMapRep != null) {
                modelGroupMappingId = modelGroupMapRep.getId();
            }
            ModelGroupMapRep scoringModelGroupMapRep = modelingSystemEntitiesRep.getScoringModelGroupMapping();
            if (scoringModelGroupMapRep != null) {
                scoringModelGroupMappingId = scoringModelGroupMapRep.getId();
            }
            MitigationMapRep mitigationMapRep = modelingSystemEntitiesRep.getMitigationMap();
            if (mitigationMapRep != null) {
                mitigationMapId = mitigationMapRep.getId();
            }
        }
        // create the query
        String sql =
                "select ri.run_instance_sk, run_nm, ri.work_group_nm, portfolio_data_nm, economic_data_nm, counterparty_data_nm, cashflow_data_nm, mitigation_data_nm, interval_cd, horizon_val, risk_cube_nm, source_risk_cube_nm, simulation_cnt, run_as_of_dt, gen_code_only_flg, re.exec_job_id, re.exec_status_cd, re.exec_progress_cd, re.error_type_cd, ri.created_user_id as ri_created_user_id, created_dttm, re.submitted_dttm, re.completed_dttm, source_risk_cube_del_flg, econ_simulation_data_nm, ri.type_cd, nodes_cnt, threads_cnt, currency_cd, ri.post_exec_program_nm, results_dttm, debug_flg, discard_cube_flg, register_scenarios_flg, re.exec_type_cd, re.sequence_num, ri.modeling_system_sk, prepro.mip_program_sk as prepro_mip_program_sk, prepro.mip_program_nm as prepro_mip_program_nm, prepro.type_cd as prepro_type_cd, prepro.mip_program_desc as prepro_mip_program_desc, prepro.updated_user_id as prepro_updated_user_id, prepro.created_user_id as prepro_created_user_id, prepro.updated_dttm as prepro_updated_dttm, prepro.modeling_system_sk as prepro_modeling_system_sk, postpro.mip_program_sk as postpro_mip_program_sk, postpro.mip_program_nm as postpro_mip_program_nm, postpro.type_cd as postpro_type_cd, postpro.mip_program_desc as postpro_mip_program_desc, postpro.updated_user_id as postpro_updated_user_id, postpro.created_user_id as postpro_created_user_id, postpro.updated_dttm as postpro_updated_dttm, postpro.modeling_system_sk as postpro_modeling_system_sk, mgm.model_group_mapping_sk as mgm_model_group_mapping_sk, mgm.model_group_mapping_nm as mgm_model_group_mapping_nm, mgm.model_group_mapping_desc as mgm_model_group_mapping_desc, mgm.updated_dttm as mgm_updated_dttm, mgm.modeling_system_sk as mgm_modeling_system_sk,mgm.updated_user_id as mgm_updated_user_id, mgm.created_user_id as mgm_created_user_id, mgm.kind_cd as mgm_kind_cd, smgm.model_group_mapping_sk as smgm_model_group_mapping_sk, smgm.model_group_mapping_nm as smgm_model_group_mapping_nm, smgm.model_group_mapping_desc as smgm_model_group_mapping_desc, smgm.updated_dttm as smgm_updated_dttm, smgm.modeling_system_sk as smgm_modeling_system_sk,smgm.updated_user_id as smgm_updated_user_id, smgm.created_user_id as smgm_created_user_id, smgm.kind_cd as smgm_kind_cd, mmm.mitigation_map_sk as mmm_mitigation_map_sk, mmm.mitigation_map_nm as mmm_mitigation_map_nm, mmm.mitigation_map_desc as mmm_mitigation_map_desc, mmm.updated_dttm as mmm_updated_dttm, mmm.modeling_system_sk as mmm_modeling_system_sk,mmm.updated_user_id as mmm_updated_user_id, mmm.created_user_id as mmm_created_user_id, ppm.mip_program_sk as ppm_mip_program_sk, ppm.mip_program_nm as ppm_mip_program_nm, ppm.mip_program_desc as ppm_mip_program_desc, ppm.updated_dttm as ppm_updated_dttm, ppm.modeling_system_sk as ppm_modeling_system_sk, ppm.updated_user_id as ppm_updated_user_id, ppm.created_user_id as ppm_created_user_id, sequence_val, ppm.type_cd as ppm_type_cd, result_nm, result_type_cd, file_size, rido.level_cd, rido.max_print_cnt, rido.inst_ids_txt, rido.all_models_and_groups_flg, rido.model_group_ids_txt, " +
                "rido.model_ids_txt, rido.postprocess_method_ids_txt, rido.subordinate_methods_flg, riao.option_nm, riao.option_txt, scenario_id, scenario_nm, scenario_version from run_instance ri " +
                "left join model_group_mapping mgm on(ri.model_group_mapping_sk = mgm.model_group_mapping_sk) " +
                "left join model_group_mapping smgm on(ri.scoring_model_group_mapping_sk = smgm.model_group_mapping_sk) " +
                "left join mitigation_map mmm on(ri.mitigation_map_sk = mmm.mitigation_map_sk) " +
                "left join mip_program_ref ripm on(ri.run_instance_sk = ripm.run_instance_sk) " +
                "left join mip_program ppm on(ppm.mip_program_sk = ripm.mip_program_sk) " +
                "left join run_instance_result rir on(rir.run_instance_sk = ri.run_instance_sk) " +
                "left join run_instance_debug_option rido on(rido.run_instance_sk = ri.run_instance_sk) " +
                "left join run_instance_adv_option riao on(riao.run_instance_sk = ri.run_instance_sk) " +
                "left join run_instance_scenario ris on(ris.run_instance_sk = ri.run_instance_sk) " +
                "left join run_execution re on(re.run_instance_sk = ri.run_instance_sk) " +
                "left join mip_program prepro on(ri.pre_execution_program_sk=prepro.mip_program_sk) " +
                "left join mip_program postpro on(ri.post_execution_program_sk=postpro.mip_program_sk)";
        // Select portfolio cube runs that have the data the modeling system needs, or scenario runs
        // that use the same model group mappings as the modeling system.
        sql = sql + " where ri.risk_cube_nm is not null";
        // The WHERE clause built here takes portfolio cube runs that have the data the system
        // needs, or scenario runs with the same mappings. For example, mapping 7, no scoring
        // mapping and mitigation map 3 give: (createPortfolioCube and mitigation_data_nm is not
        // null) or (runScenarios and mgm = 7 and smgm is null).
        sql = sql + " and (";
        sql = sql + String.format(" (ri.type_cd = '%s'", RunInstanceType.createPortfolioCube.name());
        if (scoringModelGroupMappingId != 0) {
            sql = sql + " and counterparty_data_nm is not null";
        }
        if (mitigationMapId != 0) {
            sql = sql + " and mitigation_data_nm is not null";
        }
        sql = sql + ") or";
        sql = sql + String.format(" (ri.type_cd = '%s'", RunInstanceType.runScenarios.name());
        sql = sql + " and mgm.model_group_mapping_sk" + getMapIdCondition(modelGroupMappingId);
        sql = sql + " and smgm.model_group_mapping_sk" + getMapIdCondition(scoringModelGroupMappingId);
        sql = sql + ")";
        sql = sql + ")";

        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL, "ri");

        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        // The only positional parameter is the working work group, used by the appended
        // constraint.
        Object[] args = { workingWorkGroup };

        RunInstanceCubeResultsSetExtractor runInstanceCubeResultsSetExtractor = new RunInstanceCubeResultsSetExtractor("ri_");
        runInstanceCubeResultsSetExtractor.setCurrencies(directoryService.getCurrencies());
        // perform query
        List<RunInstanceRep> runInstanceCubeReps = jdbcTemplate.query(sql, args, runInstanceCubeResultsSetExtractor);
        // Only the shallow display names are added here: interval, type and creator. Mappings,
        // tasks and errors are left as the extractor built them.
        for (RunInstanceRep runInstanceRep : runInstanceCubeReps) {
            populateShallowRunInstanceFields(runInstanceRep);
        }
        return runInstanceCubeReps;
    }

    private static String getMapIdCondition(int modelGroupMappingId) {
        // A zero id becomes " is null", because comparing with a value never matches a missing
        // mapping. Any other id is inlined, for example 12 becomes " = 12".
        return modelGroupMappingId != 0 ? " = " + modelGroupMappingId : " is null";
    }

    private List<RunInstanceRep> getCubeRootRunInstances() {
        // create the query
        String sql =
                "select ri.run_instance_sk, run_nm, ri.work_group_nm, portfolio_data_nm, economic_data_nm, counterparty_data_nm, cashflow_data_nm, mitigation_data_nm, interval_cd, horizon_val, risk_cube_nm, source_risk_cube_nm, simulation_cnt, run_as_of_dt, gen_code_only_flg, re.exec_job_id, re.exec_status_cd, re.exec_progress_cd, re.error_type_cd, ri.created_user_id as ri_created_user_id, created_dttm, re.submitted_dttm, re.completed_dttm, source_risk_cube_del_flg, econ_simulation_data_nm, ri.type_cd, nodes_cnt, threads_cnt, currency_cd, ri.post_exec_program_nm, results_dttm, debug_flg, discard_cube_flg, register_scenarios_flg, re.exec_type_cd, re.sequence_num, ri.modeling_system_sk, prepro.mip_program_sk as prepro_mip_program_sk, prepro.mip_program_nm as prepro_mip_program_nm, prepro.type_cd as prepro_type_cd, prepro.mip_program_desc as prepro_mip_program_desc, prepro.updated_user_id as prepro_updated_user_id, prepro.created_user_id as prepro_created_user_id, prepro.updated_dttm as prepro_updated_dttm, prepro.modeling_system_sk as prepro_modeling_system_sk, postpro.mip_program_sk as postpro_mip_program_sk, postpro.mip_program_nm as postpro_mip_program_nm, postpro.type_cd as postpro_type_cd, postpro.mip_program_desc as postpro_mip_program_desc, postpro.updated_user_id as postpro_updated_user_id, postpro.created_user_id as postpro_created_user_id, postpro.updated_dttm as postpro_updated_dttm, postpro.modeling_system_sk as postpro_modeling_system_sk, mgm.model_group_mapping_sk as mgm_model_group_mapping_sk, mgm.model_group_mapping_nm as mgm_model_group_mapping_nm, mgm.model_group_mapping_desc as mgm_model_group_mapping_desc, mgm.updated_dttm as mgm_updated_dttm, mgm.modeling_system_sk as mgm_modeling_system_sk,mgm.updated_user_id as mgm_updated_user_id, mgm.created_user_id as mgm_created_user_id, mgm.kind_cd as mgm_kind_cd, smgm.model_group_mapping_sk as smgm_model_group_mapping_sk, smgm.model_group_mapping_nm as smgm_model_group_mapping_nm, smgm.model_group_mapping_desc as smgm_model_group_mapping_desc, smgm.updated_dttm as smgm_updated_dttm, smgm.modeling_system_sk as smgm_modeling_system_sk,smgm.updated_user_id as smgm_updated_user_id, smgm.created_user_id as smgm_created_user_id, smgm.kind_cd as smgm_kind_cd, mmm.mitigation_map_sk as mmm_mitigation_map_sk, mmm.mitigation_map_nm as mmm_mitigation_map_nm, mmm.mitigation_map_desc as mmm_mitigation_map_desc, mmm.updated_dttm as mmm_updated_dttm, mmm.modeling_system_sk as mmm_modeling_system_sk,mmm.updated_user_id as mmm_updated_user_id, mmm.created_user_id as mmm_created_user_id, ppm.mip_program_sk as ppm_mip_program_sk, ppm.mip_program_nm as ppm_mip_program_nm, ppm.mip_program_desc as ppm_mip_program_desc, ppm.updated_dttm as ppm_updated_dttm, ppm.modeling_system_sk as ppm_modeling_system_sk, ppm.updated_user_id as ppm_updated_user_id, ppm.created_user_id as ppm_created_user_id, sequence_val, ppm.type_cd as ppm_type_cd, result_nm, result_type_cd, file_size, rido.level_cd, rido.max_print_cnt, rido.inst_ids_txt, rido.all_models_and_groups_flg, rido.model_group_ids_txt, " +
                "rido.model_ids_txt, rido.postprocess_method_ids_txt, rido.subordinate_methods_flg, riao.option_nm, riao.option_txt, scenario_id, scenario_nm, scenario_version from run_instance ri " +
                "left join model_group_mapping mgm on(ri.model_group_mapping_sk = mgm.model_group_mapping_sk) " +
                "left join model_group_mapping smgm on(ri.scoring_model_group_mapping_sk = smgm.model_group_mapping_sk) " +
                "left join mitigation_map mmm on(ri.mitigation_map_sk = mmm.mitigation_map_sk) " +
                "left join mip_program_ref ripm on(ri.run_instance_sk = ripm.run_instance_sk) " +
                "left join mip_program ppm on(ppm.mip_program_sk = ripm.mip_program_sk) " +
                "left join run_instance_result rir on(rir.run_instance_sk = ri.run_instance_sk) " +
                "left join run_instance_debug_option rido on(rido.run_instance_sk = ri.run_instance_sk) " +
                "left join run_instance_adv_option riao on(riao.run_instance_sk = ri.run_instance_sk) " +
                "left join run_instance_scenario ris on(ris.run_instance_sk = ri.run_instance_sk) " +
                "left join run_execution re on(re.run_instance_sk = ri.run_instance_sk) " +
                "left join mip_program prepro on(ri.pre_execution_program_sk=prepro.mip_program_sk) " +
                "left join mip_program postpro on(ri.post_execution_program_sk=postpro.mip_program_sk)";
        // Select any run with a risk cube that is not an economic simulation run.
        sql += String.format(" where ri.type_cd <> '%s'", RunInstanceType.runEconSimulation);
        // Runs without a cube name are excluded, so only runs that still have a cube are listed.
        sql = sql + " and ri.risk_cube_nm is not null";

        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL, "ri");

        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        Object[] args = { workingWorkGroup };

        RunInstanceCubeResultsSetExtractor runInstanceCubeResultsSetExtractor = new RunInstanceCubeResultsSetExtractor("ri_");
        runInstanceCubeResultsSetExtractor.setCurrencies(directoryService.getCurrencies());
        // perform query
        List<RunInstanceRep> runInstanceCubeReps = jdbcTemplate.query(sql, args, runInstanceCubeResultsSetExtractor);
        for (RunInstanceRep runInstanceRep : runInstanceCubeReps) {
            populateShallowRunInstanceFields(runInstanceRep);
        }
        return runInstanceCubeReps;
    }

    @Override
    public List<String> getCubeFileNames() {

        // Each cube name appears once, and runs without a cube are excluded.
        String sql =
            "select distinct(risk_cube_nm) from run_instance where risk_cube_nm is not null";
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL);

        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        Object[] params = { workingWorkGroup };

        List<String> cubeNames = jdbcTemplate.queryForList(sql, params, String.class);
        // The names are sorted with a collator for the session locale, so the database order is
        // not kept.
        Collections.sort(cubeNames, SASCollatorFactory.createCollator(RiskSessionHolder.getSession().getLocale()));
        return cubeNames;
    }

    @Override
    public void cleanRiskCube(int runInstanceId) {

        //Objects that user doesn't have write permission shouldn't be changed
        List<Integer> readonlyIds = SecurityUtils.getReadonlyIds(jdbcTemplate, Arrays.asList(runInstanceId), "run_instance", "run_instance_sk");
        if (readonlyIds.size() > 0) {
            logger.debug(String.format("Can't clean the risk cube for run instances %d with no write permission", runInstanceId));
            List<String> nonWritableRunInstanceIds = SQLHelper.getObjectNames(jdbcTemplate, readonlyIds, "run_instance", "run_instance_sk", "run_nm");
            String detailsJson = RestUtils.getErrorDetailsJson(nonWritableRunInstanceIds, "name", Messages.getString("ImplementationServiceImpl.RunInstances.title.txt"));
            throw new MimPermissionException(MimErrorType.PERMISSION, MessageFormat.format(Messages.getString("ImplementationServiceImpl.Error.NoPermissionToDeleteRiskCube.fmt"), detailsJson));
        }

        // get the run instance to clean up
        RunInstanceRep runInstance = getRunInstanceShallow(runInstanceId);
        // verify the state
        new RunInstanceStateValidator(jdbcTemplate).validateOkToDeleteCube(runInstance);

        // Get the cube workspace server path
        String cubeWorkspaceServerFullPath = null;
        try {
            logger.trace("calling get grid path name=>" + runInstance.getName() + " cube=" + runInstance.getName() + " " + runInstance.getCubeDescriptor());
            // The server path is resolved before the database is changed. The result is "" when
            // the run has no cube descriptor and null when the descriptor file is missing.
            cubeWorkspaceServerFullPath = getCubeWorkspaceServerPath(runInstance);
        } catch (Exception e) {
            String dbgMessage = Messages.getDebugString("ImplementationServiceImpl.error.cannotGetCubeDescriptorFilePath.fmt");
            logger.error(MessageFormat.format(dbgMessage, runInstanceId), e);
            String message = Messages.getString("ImplementationServiceImpl.error.cannotGetCubeDescriptorFilePath.fmt");

            throw new MimInternalErrorException(MessageFormat.format(message, runInstanceId));
        }

        logger.trace("grid path for cube is >" + cubeWorkspaceServerFullPath + "<");
        String sourceCubeName = runInstance.getCubeDescriptor();

        // clean up the database reference to the cube.
        String sql = "update run_instance set risk_cube_nm = null where run_instance_sk = " + runInstanceId;
        jdbcTemplate.execute(sql);

        // break the scenario to run link
        if (runInstance.isRunScenarioType()) {
            scenarioRegistrationService.unRegisterScenarios(runInstance);
        }
        // now, delete the cube from the file system.
        try {
            // Runs that use this cube as their source are flagged first, and then the files are
            // removed by submitted code. An empty or null path only logs a warning, with the flags
            // already set.
            markSourceCubesDeleted(sourceCubeName);
            if (!StringUtils.isEmpty(cubeWorkspaceServerFullPath)) {
              cleanRiskCube(cubeWorkspaceServerFullPath);
            } else {
                logger.warn(String.format("The risk cube for run instances %s (run_instance_sk=%d) does not exist.", runInstance.getName(), runInstanceId));
            }
        } catch (Exception e) {
        String dbgMessage = Messages.getDebugString("ImplementationServiceImpl.error.CannotDeleteRiskCube.fmt");
        dbgMessage = MessageFormat.format(dbgMessage, sourceCubeName);
        logger.error(dbgMessage, e);
        String message = Messages.getString("ImplementationServiceImpl.error.CannotDeleteRiskCube.fmt");
        message = MessageFormat.format(message, sourceCubeName);

        throw new MimInternalErrorException(message);
        }
    }

    /**
     * @param cubeDescriptor delete a risk cube. All the supportive file are assumed to follow from this file.
     * @throws Exception if the delete exec fails for any reason.
     */
    private void cleanRiskCube(String cubeDescriptor) throws Exception {
        logger.trace("Clean cube called with descriptor=>" + cubeDescriptor + "<");
        // An empty or null descriptor does nothing. Otherwise the autos and Lua path setup code is
        // sent in one submission, followed by the clean-cube macro for the quoted descriptor.
        if (StringUtils.isEmpty(cubeDescriptor)) {
            return;
        }
        CodeGenBaseHelper codeGenBaseHelper = new CodeGenBaseHelper(createCodeGenContext(), false, false);
        String cleanCubeCode = getCleanCubeCodeMacro(quote(cubeDescriptor));
        submitSASCode(codeGenBaseHelper.generateSASAutosLUAPathCode(false) + cleanCubeCode);
    }

    /**
     * @param cubeList - the list of cubes to delete. The list contains the full cube path names.
     * @throws Exception if deleting any one cube fails. The remaining cubes in the list are not removed.
     */
    private void cleanRiskCube(List<String> cubeList) throws Exception {
        logger.trace("Clean cubes called with descriptors=>" + StringUtils.join(cubeList, ',') + "<");
        // A null or empty list does nothing. Otherwise the cubes are removed in list order, and
        // the first failure throws an error naming only that cube's file name, for example "cube1"
        // for "a/b/cube1"; later cubes are left in place.
        if (cubeList == null || cubeList.size() == 0) {
            return;
        }

        for (String cube : cubeList) {
            try {
                cleanRiskCube(cube);
            } catch (Exception e) {
                // there is a problem. Throw an error to indicate that the operation failed.
                File cubeFile = new File(cube);
                String cubeName = cubeFile.getName();

                String dbgMessage = Messages.getDebugString("ImplementationServiceImpl.error.CannotDeleteRiskCube.fmt");
                dbgMessage = MessageFormat.format(dbgMessage, cubeName);
                logger.error(dbgMessage, e);
                String message = Messages.getString("ImplementationServiceImpl.error.CannotDeleteRiskCube.fmt");
                message = MessageFormat.format(message, cubeName);

                throw new MimInternalErrorException(message);
            }
        }
    }

    /**
     * @param code - SAS code to submit to the workspace server.
     * @throws Exception - if the code submit for execution fails.
     */
    private void submitSASCode(String code) throws Exception {
        // A workspace interface is requested for the current session, and the code is submitted
        // through SubmitSASHelper on it.
        WorkspaceServiceInterface workspace = getWorkspaceServiceInterface();

        SubmitSASHelper sh = new SubmitSASHelper(workspace, code);
        sh.submitSASCode();
    }

    private static String quote(String s) {
        // An empty or null value becomes a pair of empty quotes. Otherwise the value is wrapped as
        // it is, so abc becomes "abc".
        if (StringUtils.isEmpty(s)) {
            return "\"\"";
        }

        StringBuilder sb = new StringBuilder(s == null ? 5 : s.length() + 5);
        sb.append('\"');
        sb.append(s);
        sb.append('\"');

        return sb.toString();
    }

    /**
     * Marks the run instances that use the given source cube as having their source cube deleted.
     * @param sourceCubeName - a source cube that was deleted.
     */
    private void markSourceCubesDeleted(String sourceCubeName) {
        // Every run whose source cube name equals the given one is flagged. A null name matches no
        // row, because "= NULL" is never true in SQL.
        String sql = "UPDATE run_instance SET source_risk_cube_del_flg=? WHERE source_risk_cube_nm = ?";
        jdbcTemplate.update(sql, true, sourceCubeName);
    }

    /**
     * Return the path to the cube (as it is found on the server).
     *
     * @param instanceRep the run instance that owns the cube
     * @return The path to the cube.
     */
    private String getCubeWorkspaceServerPath(RunInstanceRep instanceRep) throws Exception {

        // Runs without a cube return an empty string so callers can skip deletion. For a
        // descriptor such as cubeA, the full name is resolved in the results directory and
        // "<full>.rskcdesc" is checked; the path is returned without the extension, or null when
        // that file is missing.
        String cubeDescriptor = instanceRep.getCubeDescriptor();
        if (StringUtils.isEmpty(cubeDescriptor)) {
            return "";
        }

        try {

            RunInstanceDirectoryStructure runInstanceDirectoryStructure =
                directoryService.getRunInstanceDirectoryStructure(instanceRep.getName(), instanceRep.getWorkGroupName());
            String cubeWorkspaceDirPath = runInstanceDirectoryStructure.getDirectoryPath("results");
            FileServiceInterface fileService = getFileService();
            FullName fn = new FullName();
            fn.setParentName(cubeWorkspaceDirPath);
            fn.setShortName(cubeDescriptor);
            String cubefullpath = fileService.fullName(fn).getFullPath();
            String cubeFilePath = cubefullpath + ".rskcdesc";
            if (getFileService().doesFileExist(cubeFilePath)) {
                return cubefullpath;
            } else {
                logger.debug("Cube file not found: " + cubeFilePath);
                return null;
            }
        } catch (Exception e) {
            String errorMsg = Messages.getString("ImplementationServiceImpl.error.OutputDirsException.fmt");
            logger.error(MessageFormat.format(errorMsg, instanceRep.getId()), e);
            throw new MimInternalErrorException(MessageFormat.format(errorMsg, instanceRep.getId()));
        }

    }

    @Override
    public RunInstanceDefaultValuesRep getRunInstanceDefaultValues() {
        RunInstanceDefaultValuesRep defaultValRep = new RunInstanceDefaultValuesRep();

        // The node and thread counts are read separately, and each failure gets its own
        // internal-error message.
        try {
            defaultValRep.setNumberNodes(gridConfigurationService.getGridNNodes());
        } catch (Exception e) {
            logger.error(e);
            throw new MimInternalErrorException(Messages.getString("ImplementationServiceImpl.error.runinstance.ExceptionGettingDefaultNumberOfNodes.txt"));
        }

        try {
            defaultValRep.setNumberThreads(gridConfigurationService.getGridNThreads());
        } catch (Exception e) {
            logger.error(e);
            throw new MimInternalErrorException(Messages.getString("ImplementationServiceImpl.error.runinstance.ExceptionGettingDefaultNumberOfThreads.txt"));
        }

        return defaultValRep;
    }

    @Override
    public void refreshRunInstanceResults(int runInstanceId) {
        RunInstanceRep runInstanceRep = getRunInstanceShallow(runInstanceId);
        refreshRunInstanceResults(runInstanceRep);
    }

    @Override
    public void terminateExecutionTasks(int runInstanceId) {
        // Results are recorded before the tasks are terminated, so files produced so far are still
        // registered.
        refreshRunInstanceResults(runInstanceId);
        runInstanceSystemService.terminateExecutionTasks(runInstanceId);
    }

    private void refreshRunInstanceResults(RunInstanceRep runInstanceRep) {
        // Gather information from. the cube directory
        RunInstanceDirectoryStructure results = directoryService.scanRunInstanceResults(runInstanceRep.getName(), runInstanceRep.getWorkGroupName());
        runInstanceSystemService.recordRunInstanceResults(runInstanceRep.getId(), results);
        if (runInstanceRep.getCubeDescriptor() == null && results.getCubeDescriptor() != null) {
            String sql = "update run_instance set risk_cube_nm = ? where run_instance_sk = ?";
            jdbcTemplate.update(sql, results.getCubeDescriptor(), runInstanceRep.getId());
        }
    }

    /** This map is used to perform the field validations done by the validateRunInstance to check for
     * data that is no longer valid/accessible.
     */
    private static final Map<Fields, String> validationMethod = createValidationMethodMap();

    private static Map<Fields, String> createValidationMethodMap() {
        HashMap<Fields, String> validationMethodMap = new HashMap<Fields, String>();

        validationMethodMap.put(Fields.portfolioDataName, "getPortfolio");
        validationMethodMap.put(Fields.economicDataName, "getEconomicData");
        validationMethodMap.put(Fields.counterpartyDataName, "getCounterpartyData");
        validationMethodMap.put(Fields.econSimulationDataName, "getEconSimulationData");
        validationMethodMap.put(Fields.cashflowDataName, "getCashflowData");
        validationMethodMap.put(Fields.mitigationDataName, "getMitigationData");

        return validationMethodMap;
    }

    @Override
    public RunInstanceRep validateRunInstance(RunInstanceRep runInstance) {
        try {
            RunInstanceValidationStatusRep validationStatus = new RunInstanceValidationStatusRep();

            // Each field is read through BeanUtils as a String. The lookup therefore searches for
            // a getter that takes a String, or a String and a List for the three fields that pass
            // a null List.
            for (Fields field : Fields.values()) {
                String fieldName = field.name();
                String oldValue = BeanUtils.getProperty(runInstance, fieldName);

                if (oldValue != null) {
                    try {

                        if (Arrays.asList(Fields.portfolioDataName, Fields.counterpartyDataName, Fields.mitigationDataName).contains(field)) {
                            Method method = directoryService.getClass().getMethod(validationMethod.get(field), oldValue.getClass(), List.class);
                            method.invoke(directoryService, oldValue, null);
                        } else {
                            Method method = directoryService.getClass().getMethod(validationMethod.get(field), oldValue.getClass());
                            method.invoke(directoryService, oldValue);
                        }
                    } catch (InvocationTargetException e) {
                        // Only a MimException from the getter marks a field as invalid. The field
                        // and its old value are then recorded and the property is set to null, so
                        // the returned run no longer refers to it.
                        if (!(e.getTargetException() instanceof MimException)) {
                            throw e;
                        }
                        // Add the invalid field to the status object, and remove it from the bean
                        validationStatus.addInvalidField(fieldName, oldValue);
                        BeanUtils.setProperty(runInstance, field.getSetterName(), null);
                    }
                }
            }
            runInstance.setValidationStatus(validationStatus);
            return runInstance;
        } catch (Exception e) {
            logger.error("Failed to validate run instance for reuse", e);
            throw new MimInternalErrorException(Messages.getString("ImplementationServiceImpl.Error.FailedToValidateRunInstanceForReuse.txt"));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ModelGroupsBatchCodeRep generateModelGroupsBatchCode(ModelGroupsBatchCodeRep modelGroupsBatchCodeReq) {
        // A local logger is used in this method in place of the class logger.
        Logger logger = Logger.getLogger(getClass());
        logger.debug("Entering IS:generateMGBC");
        String inputEnvName = modelGroupsBatchCodeReq.getRiskEnviroment();

        if (inputEnvName == null || inputEnvName.trim().length() == 0) {
            logger.error("NO ENV NAME.");
            throw new MimBadRequestException(MimErrorType.EMPTY_NAME, Messages.getString("ImplementationServiceImpl.Error.RiskEnvironmentNameCannotBeEmpty.txt"));
        }

        // A name without a dot gets the "work." library prefix, so "myenv" becomes "work.myenv".
        // The library part may have at most 8 characters and the environment part at most 32.
        if (inputEnvName.indexOf(".") == -1) {
            inputEnvName = new StringBuffer("work.").append(inputEnvName).toString();
        }

        String[] parts = inputEnvName.split("\\.");
        if (parts[0].length() > 8) {
            logger.error("SAS ENV LIBNAME NAME TOO LONG " + inputEnvName);
            throw new MimBadRequestException(MimErrorType.FIELD_TOO_LONG, MessageFormat.format(Messages.getString("ImplementationServiceImpl.Error.SASNameLimitExceeded.Library.fmt"), 8));
        }

        if (parts[1].length() > 32) {
            logger.error("SAS ENV DETAIL NAME TOO LONG. ");
            throw new MimBadRequestException(MimErrorType.FIELD_TOO_LONG, MessageFormat.format(Messages.getString("ImplementationServiceImpl.Error.SASNameLimitExceeded.RiskEnv.fmt"), 32));
        }

        // An empty output library defaults to "work". It may have at most 8 characters. The two
        // dataset names are optional and may have at most 32 characters when given.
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
        // Each model group is looked up by name with its root variables. An unknown name stops the
        // request with a bad request naming it, and each found group becomes one map entry with no
        // product key set.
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
            // The spec carries only the working work group. setup() runs first, and then the
            // environment name, output library, dataset names and risk variables are set before
            // the code is generated.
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

    private ModelGroupRep getDetailModelGroup(String name) {
        // The first group returned by the name filter is used, reloaded with its rootVariables
        // detail. No match returns null.
        List<ModelGroupRep> modelGroupReps = inventoryService.getModelGroupReps(new ModelGroupFilter(name), new RequestParams());

        if (modelGroupReps.size() == 0) {
            return null;
        }
        return inventoryService.getModelGroupRep(modelGroupReps.get(0).getId(), Arrays.asList("rootVariables"));
    }

    private CodeGenContext createCodeGenContext() throws Exception{
        // Each context gets a new JDBC connection and workspace interface from the factories, and
        // the workspace factory is asked twice: once here and once inside getSASJDBCConnection.
        CodeGenContext cgcontext = new CodeGenContext();
        cgcontext.setSASJDBCConnection(this.getSASJDBCConnection());
        cgcontext.setWorkspaceServiceInterface(this.getWorkspaceServiceInterface());
        cgcontext.setDirectoryService(this.directoryService);
        cgcontext.setInventoryService(this.inventoryService);
       return cgcontext;
    }

    @Override
    public Map<String, String> getDefaultAdvancedOptions(RunInstanceRep runInstance) {
        Map<String, String> aMap = new HashMap<String, String>();
        RunInstanceType runType = runInstance.getType();
        String portfolioFile = runInstance.getPortfolioDataName();
        String counterPartyDataSet = runInstance.getCounterpartyDataName();
        String mitigationDataSet = runInstance.getMitigationDataName();

        try {
            // The proc hprisk arguments are added for every run type. Other defaults depend on the
            // type: portfolio cube runs add cross-class variables, scenario runs add aggregation
            // levels and output datasets, economic simulation runs add all three, and any other
            // type adds nothing more.
            HPRiskGeneratorWLua cg = new HPRiskGeneratorWLua(createCodeGenContext(), null,false,false);
            aMap.put(AdvancedExecutionBlock.procHpriskArguments.toString(), cg.getDefaultAdvProcHpriskArgs(runType, counterPartyDataSet, mitigationDataSet));
            // Add the advanced options depending on the run type.
            switch (runType) {
                case createPortfolioCube:
                    aMap.put(AdvancedExecutionBlock.crossClassVars.toString(), cg.getDefaultCrossClassVars(portfolioFile));
                    break;
                case runScenarios:
                    aMap.put(AdvancedExecutionBlock.aggregationLevels.toString(), cg.getDefaultAggregationLevels(runType, portfolioFile));
                    aMap.put(AdvancedExecutionBlock.outputDataSets.toString(), cg.getDefaultOutputDataSets(runType));
                    break;
                case runEconSimulation:
                    aMap.put(AdvancedExecutionBlock.crossClassVars.toString(), cg.getDefaultCrossClassVars(portfolioFile));
                    aMap.put(AdvancedExecutionBlock.aggregationLevels.toString(), cg.getDefaultAggregationLevels(runType, portfolioFile));
                    aMap.put(AdvancedExecutionBlock.outputDataSets.toString(), cg.getDefaultOutputDataSets(runType));
                    break;
                default:
                    break;
            }
            return aMap;
        } catch (Exception e) {
            String dbgMessage = Messages.getDebugString("ImplementationServiceImpl.error.CannotGetDefaultAdvHPRiskOptions.fmt");
            dbgMessage = MessageFormat.format(dbgMessage, runInstance.getName());
            logger.error(dbgMessage, e);
            String message = Messages.getString("ImplementationServiceImpl.error.CannotGetDefaultAdvHPRiskOptions.fmt");
            message = MessageFormat.format(message, runInstance.getName());

            throw new MimInternalErrorException(message);
        }
    }

    private static String getCleanCubeCodeMacro(String quotedCubeDescriptor) {

        final String INDENT = "   ";
        // The generated code declares IS_DISTRIBUTED global and fills it through the
        // software-component properties macro, then runs the hprisk clean task on the cube. For a
        // quoted descriptor "cubeA", the cube line reads cube = "cubeA";.
        return INDENT + "%global IS_DISTRIBUTED;\n" +
            INDENT + "%hpr_get_swc_properties(HPR_GET_SWC_PROPERTIES=YES, HPR_DISTRIB_FLAG=IS_DISTRIBUTED);\n" +
            "\n" +
            INDENT + "proc hprisk\n" +
            INDENT + "    task           = clean\n" +
            INDENT + "    cube           = " + quotedCubeDescriptor + ";\n" +
            INDENT + "run; quit;\n";
    }
}
