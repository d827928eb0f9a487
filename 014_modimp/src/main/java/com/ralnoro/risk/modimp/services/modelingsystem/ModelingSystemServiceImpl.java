/*
 * Reads, creates and deletes modeling systems held in the modeling_system table, scoped to the
 * caller's working work group, and builds each system's related entities from other tables and
 * services. Lookups start from a shallow row query, optionally add the entities gathered by
 * getModelingSystemEntities, and finish with populateFields, which turns stored user ids into
 * display names. Deletion loads each system with all entities, removes those entities through
 * their own services, deletes the system rows in one statement, and then commits or rolls back a
 * transaction obtained from the transaction manager. Static helpers build summary copies and
 * display labels.
 */
package com.ralnoro.risk.modimp.services.modelingsystem;

import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.rest.jdbc.JdbcUtils;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.WipProxyService;
import com.ralnoro.risk.modimp.services.backtestingmetrics.BacktestingMetricsConfigService;
import com.ralnoro.risk.modimp.services.backtestingmetrics.reps.BacktestingMetricsConfigRep;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.mitigation.MitigationMapService;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.MipModelService;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelDepth;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelGroupMapService;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemEntitiesRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;
import com.ralnoro.risk.modimp.services.program.FunctionSetCrossRef;
import com.ralnoro.risk.modimp.services.program.FunctionSetCrossRefMapper;
import com.ralnoro.risk.modimp.services.program.MipProgramRepMapper;
import com.ralnoro.risk.modimp.services.program.MipProgramRepResultSetExtractor;
import com.ralnoro.risk.modimp.services.program.MipProgramService;
import com.ralnoro.risk.modimp.services.program.MipProgramServiceImpl;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.services.runinstance.CashFlowAnalysisService;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;
import com.ralnoro.risk.modimp.services.timebucket.TimeBucketSchemeService;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupHelper;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.StringUtils;

/**
 * Service implementation that mixes positional JdbcTemplate queries, one named-parameter insert
 * and calls into many sibling services; the injected services are field-injected, while the
 * templates and transaction manager are fixed in the constructor.
 */
public class ModelingSystemServiceImpl implements ModelingSystemService {

    private static final Log logger = LogFactory.getLog(ModelingSystemServiceImpl.class);
    /**
     * Field name given to RestUtils.getErrorDetailsJson when the function set conflict details are
     * built in checkFunctionSetReferences.
     */
    private static final String NAME_FIELD = "name";

    /**
     * Used for all positional-parameter queries and updates, including the final bulk delete of
     * modeling_system rows.
     */
    private final JdbcTemplate jdbcTemplate;
    @Autowired
    private WorkGroupService workGroupService;
    @Autowired
    private WipProxyService wipProxyService;
    @Autowired
    private MipProgramService mipProgramService;
    @Autowired
    private ModelGroupMapService modelGroupMapService;
    @Autowired
    private MitigationMapService mitigationMapService;
    @Autowired
    private MipModelService modelService;
    @Autowired
    private CashFlowAnalysisService cashFlowAnalysisService;
    @Autowired
    private TimeBucketSchemeService timeBucketSchemeService;
    @Autowired
    protected BacktestingMetricsConfigService backtestingMetricsConfigService;
    @Autowired
    protected DirectoryService directoryService;

    /**
     * Used only by createModelingSystem, which needs named parameters and a generated-key holder.
     */
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    /**
     * Held so deleteModelingSystems can open, commit and roll back its transaction itself.
     */
    private final PlatformTransactionManager transactionManager;

    @Autowired
    protected ModelingSystemServiceImpl(DataSourceProvider dataSourceProvider, PlatformTransactionManager transactionManager) {
        // Both templates are built over the same DataSource, so positional and named statements
        // run against the same database.
        jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
        namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSourceProvider.getDataSource());
        this.transactionManager = transactionManager;
    }

    @Override
    public List<ModelingSystemRep> getModelingSystemsShallow() {
        // The query text ends in "where" so that the work-group condition returned by
        // WorkGroupHelper can be appended directly after it.
        String sql = "select * from modeling_system where";
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL);
        // The single positional parameter is the working work group, so only systems of that work
        // group are returned.
        ArrayList<Object> params = new ArrayList<Object>();
        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        params.add(workingWorkGroup);
        // Rows are mapped without entities or display names; getModelingSystems adds both.
        final List<ModelingSystemRep> modelingSystems = jdbcTemplate.query(sql, params.toArray(), new ModelingSystemRepMapper());
        return modelingSystems;
    }

    @Override
    public List<ModelingSystemRep> getModelingSystems() {
        // Each system in the list then gets one full entity load and two display-name lookups, so
        // the cost grows with the number of systems.
        final List<ModelingSystemRep> modelingSystems = getModelingSystemsShallow();
        for (ModelingSystemRep modelingSystem : modelingSystems) {
            // A null override depth means default depths: BASIC for pre and post execution
            // programs and FLAT for post-process and computed methods.
            ModelingSystemEntitiesRep modelingSystemEntities = getModelingSystemEntities(modelingSystem.getSk(), (MipProgramRepMapper.Depth) null);
            modelingSystem.setEntities(modelingSystemEntities);
            populateFields(modelingSystem);
        }
        logger.trace(String.format("Got %d modeling systems", modelingSystems.size()));
        return modelingSystems;
    }

    @Override
    public ModelingSystemRep getModelingSystemShallow(int modelingSystemId) {
        logger.debug("getModelingSystemRep for modelingSystemId=" + modelingSystemId);
        // The ownership check runs before the row is read, so a lookup of a system from another
        // work group goes through the same check as every other caller.
        workGroupService.checkWorkGroupOwnership(modelingSystemId, "modeling_system", "modeling_system_sk");
        String sql = "select *";
        sql += " from modeling_system";
        sql += " where modeling_system_sk = ?";
        final List<ModelingSystemRep> modelingSystemList = jdbcTemplate.query(sql, new Object[] {modelingSystemId}, new ModelingSystemRepMapper());
        // An empty result raises MimNotFoundException with BAD_ID and error details naming the id
        // field; deleteModelingSystems catches this type to skip ids that no longer exist.
        if (modelingSystemList.size() < 1) {
            throw new MimNotFoundException(MimErrorType.BAD_ID,
                    Messages.getString("ModelingSystemServiceImpl.Error.ModelingSystemNotFound.txt"), Arrays.asList(RestUtils.getErrorDetailsJson(modelingSystemId, "id")));
        }
        // Only the first row is used; populateFields then resolves the creator and exporter names.
        final ModelingSystemRep modelingSystemRep = modelingSystemList.get(0);
        populateFields(modelingSystemRep);
        return modelingSystemRep;
    }

    /**
     * @see com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemService#getModelingSystem(int)
     */
    @Override
    public ModelingSystemRep getModelingSystem(int modelingSystemId) {
        logger.debug("getModelingSystemRep for modelingSystemId=" + modelingSystemId);
        // The shallow lookup does the ownership check and the not-found handling; entities are
        // added afterwards with default depths.
        final ModelingSystemRep modelingSystemRep = getModelingSystemShallow(modelingSystemId);
        ModelingSystemEntitiesRep modelingSystemEntities = getModelingSystemEntities(modelingSystemId, (MipProgramRepMapper.Depth) null);
        modelingSystemRep.setEntities(modelingSystemEntities);
        return modelingSystemRep;
    }

    @Override
    public ModelingSystemRep getModelingSystem(int modelingSystemId, boolean includeAllEntities) {
        // The id is used only to find the name and version; the rest of the work is done by the
        // name and version lookup below, which also filters on the working work group and can
        // therefore return null.
        final ModelingSystemRep modelingSystemRep = getModelingSystemShallow(modelingSystemId);
        return getModelingSystem(modelingSystemRep.getName(), modelingSystemRep.getEntityVersion(), includeAllEntities);
    }

    @Override
    @Nullable
    public ModelingSystemRep getModelingSystem(String modelingSystemName, String modelingSystemVersion, boolean includeAllEntities) {
        logger.debug("getModelingSystemRep for name=" + modelingSystemName + " and version=" + modelingSystemVersion);
        String sql = "select *";
        sql += " from modeling_system";
        // Name and version are compared in lower case on both sides, so a request for "Retail" and
        // "V1" matches a stored "retail" and "v1"; both arguments must be non-null because
        // toLowerCase is called on them.
        sql += " where LOWER(modeling_system_nm) = ?";
        sql += " and LOWER(modeling_system_version) = ?";
        sql += " and work_group_nm= ?";
        // Parameters bind in order: lowered name, lowered version, working work group.
        final List<ModelingSystemRep> modelingSystemList = jdbcTemplate.query(sql, new Object[] {modelingSystemName.toLowerCase(), modelingSystemVersion.toLowerCase(), workGroupService.getWorkingWorkGroup()},
                new ModelingSystemRepMapper());
        // With no match the method falls through and returns null instead of throwing, unlike
        // getModelingSystemShallow.
        if (modelingSystemList.size() > 0) {
            final ModelingSystemRep modelingSystemRep = modelingSystemList.get(0);
            // Ownership is checked only after a match is found, using the matched row's key.
            workGroupService.checkWorkGroupOwnership(modelingSystemRep.getSk(), "modeling_system", "modeling_system_sk");
            if (includeAllEntities) {
                // FULL depth makes getModelingSystemEntities load methods through the result set
                // extractor, with output variables and function set references.
                ModelingSystemEntitiesRep modelingSystemEntities = getModelingSystemEntities(modelingSystemRep.getSk(), MipProgramRepMapper.Depth.FULL);
                modelingSystemRep.setEntities(modelingSystemEntities);

                ModelGroupMapRep modelGroupMapRep = modelingSystemEntities.getModelGroupMap();
                if (modelGroupMapRep != null) {
                    // getModelingSystemEntities loads mappings without models, so the evaluation
                    // map is fetched again with models and all variables; deleteModelingSystems
                    // walks these models to find what to delete.
                    modelGroupMapRep = modelGroupMapService.getModelGroupMappingRep(modelGroupMapRep.getSk(), ModelDepth.withModelsAllVars);
                    modelingSystemEntities.setModelGroupMap(modelGroupMapRep);
                }
                ModelGroupMapRep scoringModelGroupMapRep = modelingSystemEntities.getScoringModelGroupMap();
                if (scoringModelGroupMapRep != null) {
                    // The scoring map is reloaded at the same depth for the same reason.
                    scoringModelGroupMapRep = modelGroupMapService.getModelGroupMappingRep(scoringModelGroupMapRep.getSk(), ModelDepth.withModelsAllVars);
                    modelingSystemEntities.setScoringModelGroupMap(scoringModelGroupMapRep);
                }
                MitigationMapRep mitigationMapRep = modelingSystemEntities.getMitigationMap();
                if (mitigationMapRep != null) {
                    // The basic mitigation map is replaced by the detailed form;
                    // deleteModelingSystems reads its map entries to collect the mitigation method
                    // ids.
                    mitigationMapRep = mitigationMapService.getDetailedMitigationMapRep(mitigationMapRep.getSk());
                    modelingSystemEntities.setMitigationMap(mitigationMapRep);
                }
            }
            // Display names are filled in whether or not entities were requested.
            populateFields(modelingSystemRep);
            return modelingSystemRep;
        }
        return null;
    }

    @Override
    public ModelingSystemRep createModelingSystem(ModelingSystemSummaryRep modelingSystemSummary) {
        // If high level model system has entered data, create the modeling system
        if (modelingSystemSummary.hasValidModelingSystem()) {
            // Create the modeling system
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            // The session user's name becomes created_user_id, while the export fields are copied
            // from the summary as given.
            RiskUser user = RiskSessionHolder.getSession().getUser();
            // Each named placeholder matches one key of the parameter map built below; the insert
            // writes only modeling_system, not any related entity.
            String sql = "INSERT INTO modeling_system"
                    + " (work_group_nm, modeling_system_nm, modeling_system_version,"
                    + " modeling_system_desc, src_work_group_nm, src_server_nm,"
                    + " src_mip_release, src_system, export_user_id,"
                    + " export_dttm, created_user_id, updated_dttm)"
                    + " VALUES (:workGroupName, :name, :version, :description, :sourceWorkGroupName, :sourceServerName,"
                    + " :sourceMipRelease, :sourceSystem, :exportUserId, :exportDateTime, :createdUserId, :updatedDateTime)";
            // New systems always belong to the caller's current working work group, not to the
            // source work group recorded in the summary.
            String workingWorkGroup = workGroupService.getWorkingWorkGroup();
            HashMap<String, Object> parms = new HashMap<String, Object>();
            parms.put("workGroupName", workingWorkGroup);
            parms.put("name", modelingSystemSummary.getName());
            parms.put("version", modelingSystemSummary.getEntityVersion());
            parms.put("description", modelingSystemSummary.getDescription());
            parms.put("sourceWorkGroupName", modelingSystemSummary.getSourceWorkgroup());
            parms.put("sourceServerName", modelingSystemSummary.getSourceServerName());
            parms.put("sourceMipRelease", modelingSystemSummary.getSourceMipRelease());
            parms.put("sourceSystem", modelingSystemSummary.getSourceSystem());
            parms.put("exportUserId", modelingSystemSummary.getExportUserId());
            parms.put("exportDateTime", modelingSystemSummary.getExportDateTime());
            parms.put("createdUserId", user.getName());
            // The same timestamp value is stored as the update time.
            parms.put("updatedDateTime", timestamp);
            MapSqlParameterSource modelingSystemParamSource = new MapSqlParameterSource(parms);
            KeyHolder keyHolder = new GeneratedKeyHolder();
            // Naming modeling_system_sk as the key column lets the generated key be read back from
            // the key holder.
            namedParameterJdbcTemplate.update(sql, modelingSystemParamSource, keyHolder, new String[] {"modeling_system_sk"});
            int modelingSystemId = SQLHelper.getKeyIntValue(keyHolder, "modeling_system_sk");
            // Reloading by id returns the stored row with default-depth entities and display
            // names, and runs the ownership check on the new row.
            return getModelingSystem(modelingSystemId);
        }
        // A summary without valid modeling system data produces no insert and a null result.
        return null;
    }

    /**
     * This operation is rolledback if any exception is thrown.  Exceptions include MIM Exceptions and runtime exceptions
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = {MimException.class})
    public void deleteModelingSystems(List<Integer> ids) {
        // Ownership and modification permission are checked for the whole id list before anything
        // is loaded or deleted.
        workGroupService.checkWorkGroupOwnership(ids, "modeling_system", "modeling_system_sk");
        SecurityUtils.checkModificationAllowedNoMS(jdbcTemplate, ids, "modeling_system", "modeling_system_sk", "modeling_system_nm",
                Messages.getString("ModelingSystemServiceImpl.Error.NoPermissionToDeleteModelingSytems.txt"),
                Messages.getString("ModelingSystemServiceImpl.ModelingSystems.title.txt"));
        // Holds the system currently being processed; the loop overwrites it for each id.
        ModelingSystemRep modelingSystem = null;
        // Systems whose rows will be deleted, kept so their function set directories can be
        // removed after the bulk delete.
        List<ModelingSystemRep> deletedModelingSystems = new ArrayList<ModelingSystemRep>();
        TransactionDefinition def = new DefaultTransactionDefinition();
        // Everything deleted below, through this class and the called services, is committed or
        // rolled back together through this status.
        TransactionStatus status = transactionManager.getTransaction(def);
        // Only ids whose system was found are collected here, so the final delete statement never
        // names an id that was skipped.
        List<Integer> deleteIds = new ArrayList<Integer>();
        try {
            // Delete types other than Function Sets
            for (int modelingSystemId : ids) {
                try {
                    // Loading with all entities gives the model groups, models and mitigation
                    // methods needed to find the dependent rows.
                    modelingSystem = getModelingSystem(modelingSystemId, true);
                } catch (MimNotFoundException e) {
                    // A missing id is logged and skipped rather than failing the whole batch.
                    logger.warn(String.format("Modeling System for ID=%d submitted for deletion not found.", modelingSystemId));
                    continue;
                }
                // The name and version lookup can return null, in which case the id is silently
                // left out of the deletion.
                if (modelingSystem != null) {
                    // These two sets record the model groups and programs being removed with this
                    // system; checkFunctionSetReferences treats references to them as acceptable.
                    Set<Integer> functionSetModelGroupIds = new HashSet<Integer>();
                    Set<Integer> functionSetProgramIds = new HashSet<Integer>();
                    deleteIds.add(modelingSystemId);
                    deletedModelingSystems.add(modelingSystem);
                    ModelingSystemEntitiesRep modelingSystemEntities = modelingSystem.getEntities();
                    // The evaluation and scoring maps are handled alike, so their groups and
                    // models are collected into shared lists.
                    List<ModelGroupMapRep> modelGroupMaps = new ArrayList<ModelGroupMapRep>();
                    ModelGroupMapRep map = modelingSystemEntities.getModelGroupMap();
                    if (map != null) {
                        modelGroupMaps.add(map);
                    }
                    map = modelingSystemEntities.getScoringModelGroupMap();
                    if (map != null) {
                        modelGroupMaps.add(map);
                    }
                    List<Integer> modelGroupMapIds = new ArrayList<>();
                    List<Integer> modelGroupIds = new ArrayList<>();
                    List<Integer> modelIds = new ArrayList<>();
                    for (ModelGroupMapRep modelGroupMap : modelGroupMaps) {
                        modelGroupMapIds.add(modelGroupMap.getSk());
                        Collection<ProductModelGroupRep> productModelGroups = modelGroupMap.getMapEntries();
                        for (ProductModelGroupRep productModelGroup : productModelGroups) {
                            ModelGroupRep modelGroup = productModelGroup.getModelGroup();
                            Integer id = modelGroup.getSk();
                            // The contains checks keep each id once; a model group used by both
                            // the evaluation and scoring maps, say id 7, is added and deleted only
                            // once.
                            if (!modelGroupIds.contains(id)) {
                                modelGroupIds.add(id);
                                functionSetModelGroupIds.add(id);
                            }
                            List<ModelGroupModelRep> modelGroupModels = modelGroup.getModelGroupModels();
                            for (ModelGroupModelRep modelGroupModel : modelGroupModels) {
                                ModelRep model = modelGroupModel.getModel();
                                id = model.getSk();
                                // A model shared by several groups is likewise queued once.
                                if (!modelIds.contains(id)) {
                                    modelIds.add(id);
                                }
                            }
                        }
                    }
                    if (modelGroupMapIds.size() > 0) {
                        // Deletion goes from container to contents: mappings first, then model
                        // groups, then models, each as one batch call and only when its list is
                        // non-empty.
                        modelGroupMapService.deleteModelGroupMapping(modelGroupMapIds, true);
                    }
                    if (modelGroupIds.size() > 0) {
                        modelService.deleteModelGroups(modelGroupIds, true);
                    }
                    if (modelIds.size() > 0) {
                        modelService.deleteModels(modelIds, true);
                    }
                    MitigationMapRep mitigationMap = modelingSystemEntities.getMitigationMap();
                    if (mitigationMap != null) {
                        // The mitigation map is deleted before its methods, whose ids come from
                        // the detailed map entries loaded by getModelingSystem.
                        List<Integer> mitigationMapIds = Arrays.asList(mitigationMap.getSk());
                        mitigationMapService.deleteMitigationMap(mitigationMapIds, true);
                        // A set collapses methods used by several map entries, so each method id
                        // is passed once.
                        HashSet<Integer> methodIds = new HashSet<>();
                        for (MitigationMapItemRep entry : mitigationMap.getMapEntries()) {
                            methodIds.add(entry.getMethod().getSk());
                        }
                        functionSetProgramIds.addAll(methodIds);
                        mipProgramService.deleteProgramRep(new ArrayList<Integer>(methodIds), true);
                    }
                    List<Integer> programIds = new ArrayList<>();
                    // Pre and post execution programs are deleted but not added to the function
                    // set program ids.
                    addEntityIdIfPresent(programIds, modelingSystemEntities.getPreExecutionProgram());
                    addEntityIdIfPresent(programIds, modelingSystemEntities.getPostExecutionProgram());
                    if (programIds.size() > 0) {
                        mipProgramService.deleteProgramRep(programIds, true);
                    }
                    List<MipProgramRep> postprocessMethods = modelingSystemEntities.getPostProcessMethods();
                    if (!CollectionUtils.isEmpty(postprocessMethods)) {
                        for (MipProgramRep programRep : postprocessMethods) {
                            // Post-process method ids are recorded for the function set check
                            // before the methods are deleted in one batch.
                            functionSetProgramIds.add(programRep.getSk());
                        }
                        mipProgramService.deleteProgramRep(com.ralnoro.risk.modimp.common.CollectionUtils.getIds(postprocessMethods), true);
                    }
                    List<MipProgramRep> computedMethods = modelingSystemEntities.getComputedMethods();
                    if (!CollectionUtils.isEmpty(computedMethods)) {
                        for (MipProgramRep programRep : computedMethods) {
                            // Computed methods follow the same pattern; getModelingSystemEntities
                            // has already removed backtesting metric programs from this list.
                            functionSetProgramIds.add(programRep.getSk());
                        }
                        mipProgramService.deleteProgramRep(com.ralnoro.risk.modimp.common.CollectionUtils.getIds(computedMethods), true);
                    }
                    CashFlowAnalysisRep cashFlowAnalysis = modelingSystemEntities.getCashFlowAnalysis();
                    if (cashFlowAnalysis != null) {
                        // The time bucket scheme is read before the cash flow analysis is deleted,
                        // then removed after it.
                        TimeBucketSchemeRep tbs = cashFlowAnalysis.getTimeBucketScheme();
                        cashFlowAnalysisService.deleteCashFlowAnalysisForModelingSystem(modelingSystem.getSk());
                        if (tbs != null) {
                            timeBucketSchemeService.deleteTimeBucketSchemes(Arrays.asList(tbs.getSk()), true);
                        }
                    }
                    BacktestingMetricsConfigRep backTestingMetricsConfig = modelingSystemEntities.getBacktestingMetrics();
                    if (backTestingMetricsConfig != null) {
                        // Metric program ids are recorded for the function set check; the programs
                        // themselves are handed to the backtesting configuration service through
                        // the configuration object.
                        List<MipProgramRep> backtestingMetricsMethods = backTestingMetricsConfig.getMetrics();
                        if (CollectionUtils.isNotEmpty(backtestingMetricsMethods)) {
                            for (MipProgramRep compMethod : backtestingMetricsMethods) {
                                functionSetProgramIds.add(compMethod.getSk());
                            }
                        }
                        backtestingMetricsConfigService.deleteBacktestingMetricsConfig(backTestingMetricsConfig);
                    }
                    if (CollectionUtils.isNotEmpty(functionSetModelGroupIds) || CollectionUtils.isNotEmpty(functionSetProgramIds)) {
                        // The reference check runs after this system's entities are removed but
                        // before commit, so a CONFLICT thrown here rolls back every deletion in
                        // the batch.
                        checkFunctionSetReferences(modelingSystemId, functionSetModelGroupIds, functionSetProgramIds);
                    }
                }
            }
            if (deleteIds.size() > 0) {
                // One delete statement covers all found ids, with as many placeholders as ids; if
                // no id was found, no statement runs.
                String deleteSql = "delete from modeling_system where " + JdbcUtils.getScalableInPlaceholdersExpr("modeling_system_sk", deleteIds.size());
                int count = jdbcTemplate.update(deleteSql, deleteIds.toArray());
                logger.debug(String.format("Deleted %d modeling systems with ids: %s", count, deleteIds));
            }
            // no Function Set problems found
            for (ModelingSystemRep deletedModelingSystem : deletedModelingSystems) {
                directoryService.deleteModelingSystemFunctionSetDirectory(deletedModelingSystem);
            }
            transactionManager.commit(status);
        } catch (MimException me) {
            logger.error("Failed to delete modeling systems.", me);
            transactionManager.rollback(status);
            // A CONFLICT, such as the function set error, keeps its status and details; any other
            // MimException is wrapped with a message that includes the original text.
            if (me.getHttpStatus() == HttpStatus.CONFLICT) {
                setReferencesLinks(me, ids);
                throw me;
            } else {
                String message = MessageFormat.format(Messages.getString("ModelingSystemServiceImpl.Error.DeletingModelingSystem.fmt"), me.getMessage());
                throw new MimException(me, message);
            }
        }
    }

    private void setReferencesLinks(MimException me, List<Integer> ids) {
    }

    /**
     * Looks for function_set_ref rows of this modeling system whose model group or program is not
     * among the ones being deleted; any such row makes the deletion fail with CONFLICT, and an
     * empty result returns normally.
     */
    private void checkFunctionSetReferences(Integer modelingSystemId, Set<Integer> functionSetModelGroupIds, Set<Integer> functionSetProgramIds) {
        List<FunctionSetCrossRef> crossReferences = null;
        // The left joins add the referenced model group name and program name and type, so the
        // error can name what each function set still uses.
        String sql = "select fsr.*, mg.model_group_nm, mp.mip_program_nm, mp.type_cd from function_set_ref fsr ";
        sql += " left join model_group mg on (mg.model_group_sk = fsr.model_group_sk)";
        sql += " left join mip_program mp on (mp.mip_program_sk = fsr.mip_program_sk)";
        sql += " where fsr.modeling_system_sk = ?";
        // The caller invokes this only when at least one set is non-empty; the branches build the
        // filter from whichever sets have members.
        if (CollectionUtils.isNotEmpty(functionSetModelGroupIds)) {
            sql += " AND (fsr.model_group_sk NOT IN (";
            // Ids are written into the SQL text, each wrapped in single quotes; groups {3, 5} give
            // "model_group_sk NOT IN ('3', '5' )".
            sql += StringUtils.collectionToDelimitedString(functionSetModelGroupIds, ", ", "'", "'");
            if (CollectionUtils.isNotEmpty(functionSetProgramIds)) {
                // With groups {3, 5} and programs {9} the filter reads "AND (fsr.model_group_sk
                // NOT IN ('3', '5' ) OR fsr.mip_program_sk NOT IN ('9' ))".
                sql += " ) OR fsr.mip_program_sk NOT IN (";
                sql += StringUtils.collectionToDelimitedString(functionSetProgramIds, ", ", "'", "'");
                sql += " ))";
            } else {
                sql += " ))";
            }
        } else {
            // With no model groups only the program condition is used, for example "AND
            // fsr.mip_program_sk NOT IN ('9' )".
            sql += " AND fsr.mip_program_sk NOT IN (";
            sql += StringUtils.collectionToDelimitedString(functionSetProgramIds, ", ", "'", "'");
            sql += " )";

        }
        FunctionSetCrossRefMapper fscrMapper = new FunctionSetCrossRefMapper();
        // Names and types must be mapped because the error details below are built from them.
        fscrMapper.setIncludeReferencedNames(true);
        fscrMapper.setIncludeReferencedTypes(true);
        crossReferences = jdbcTemplate.query(sql, new Object[] {modelingSystemId}, fscrMapper);
        if (CollectionUtils.isNotEmpty(crossReferences)) {
            Map<String, List<String>> references = new HashMap<>();
            for (FunctionSetCrossRef fsRef : crossReferences) {
                // References are grouped by function set name; each name gets one list of
                // formatted entries.
                if (!references.containsKey(fsRef.getName())) {
                    references.put(fsRef.getName(), new ArrayList<String>());
                }
                // A row with a model group name is reported as a model group; otherwise, if it has
                // a program name, it is reported by program type; a row with neither adds nothing
                // to its list.
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(fsRef.getModelGroupName())) {
                    references.get(fsRef.getName()).add(
                            MessageFormat.format(Messages.getString("MipProgramServiceImpl.NameId.ModelGroup.fmt"), fsRef.getModelGroupName()));
                } else if (org.apache.commons.lang3.StringUtils.isNotEmpty(fsRef.getProgramName())) {
                    String nameId;
                    MipProgramType progType = fsRef.getProgramType();
                    // Post-process, mitigation and computed methods each get their own message
                    // pattern; every other type uses the generic program or method pattern.
                    switch (progType) {
                    case postProcessMethod:
                        nameId = MessageFormat.format(Messages.getString("MipProgramServiceImpl.NameId.PostprocessMethod.fmt"), fsRef.getProgramName());
                        break;
                    case mitigationMethod:
                        nameId = MessageFormat.format(Messages.getString("MipProgramServiceImpl.NameId.MitigationMethod.fmt"), fsRef.getProgramName());
                        break;
                    case computedMethod:
                        nameId = MessageFormat.format(Messages.getString("MipProgramServiceImpl.NameId.ComputedMethod.fmt"), fsRef.getProgramName());
                        break;
                    default:
                        nameId = MessageFormat.format(Messages.getString("MipProgramServiceImpl.NameId.ProgramOrMethod.fmt"), fsRef.getProgramName());
                    }
                    references.get(fsRef.getName()).add(nameId);
                }
            }
            // The grouped references become the error details, titled as function sets, with each
            // set listed under the name field.
            String detailsJson = RestUtils.getErrorDetailsJson(references, NAME_FIELD, Messages.getString("ModelingSystemServiceImpl.Title.FunctionSets.txt"));
            // HttpStatus.CONFLICT is the status deleteModelingSystems checks to rethrow this error
            // without wrapping it.
            throw new MimException(HttpStatus.CONFLICT, MimErrorType.OBJECT_IN_USE,
                    Messages.getString("ModelingSystemServiceImpl.Error.FunctionSetsUsedCannotBeDeleted.txt"),
                    Messages.getString("ModelingSystemServiceImpl.Error.FunctionSetsUsedCannotBeDeleted.remedy.txt"), Arrays.asList(detailsJson));
        }
    }

    /**
     * Accessory method to get all the referenced entities from tables other than modeling_system.
     * 
     * @param overrideDepth
     *            an optional override setting to use when examining the contents of MIP program entities. If <code>null</code>, default depths are used.
     */
    private ModelingSystemEntitiesRep getModelingSystemEntities(int modelingSystemId, @Nullable MipProgramRepMapper.Depth overrideDepth) {
        // Entities missing from the database are left unset on this object, so callers must check
        // each one for null.
        ModelingSystemEntitiesRep modelingSystemEntitiesRep = new ModelingSystemEntitiesRep();

        // populate modelGroupMap
        String sql = "select model_group_mapping_sk from model_group_mapping where modeling_system_sk = ?";
        // Every mapping of the system is loaded without models and then sorted by kind.
        List<Integer> mapIds = jdbcTemplate.queryForList(sql, Integer.class, new Object[] {modelingSystemId});
        List<ModelGroupMapRep> modelGroupMappings = new ArrayList<ModelGroupMapRep>();
        for (Integer mapId : mapIds) {
            ModelGroupMapRep modelGroupMapRep = modelGroupMapService.getModelGroupMappingRep(mapId, ModelDepth.withoutModels);
            modelGroupMappings.add(modelGroupMapRep);
        }
        for (ModelGroupMapRep modelGroupMappingRep : modelGroupMappings) {
            // An evaluation mapping goes to the model group map slot and a scoring mapping to the
            // scoring slot; if two mappings share a kind the later one wins, and other kinds are
            // ignored.
            switch (modelGroupMappingRep.getKind()) {
            case evaluation:
                modelingSystemEntitiesRep.setModelGroupMap(modelGroupMappingRep);
                break;
            case scoring:
                modelingSystemEntitiesRep.setScoringModelGroupMap(modelGroupMappingRep);
                break;
            default:
            }
        }

        // populate mitigationMap
        String mitigationSql = "select mitigation_map_sk from mitigation_map where modeling_system_sk = ?";
        List<Integer> mitigationMapIds = jdbcTemplate.queryForList(mitigationSql, Integer.class, new Object[] {modelingSystemId});
        // The mitigation map is set only when exactly one exists; with zero or several it stays
        // unset.
        if (mitigationMapIds.size() == 1) {
            modelingSystemEntitiesRep.setMitigationMap(mitigationMapService.getMitigationMapRep(mitigationMapIds.get(0)));
        }

        // populate cashFlowAnalysis
        CashFlowAnalysisRep cfaRep = cashFlowAnalysisService.getCashFlowAnalysisForModelingSystem(modelingSystemId);
        // The cash flow analysis is stored only when the service returns one.
        if (cfaRep != null) {
            modelingSystemEntitiesRep.setCashFlowAnalysis(cfaRep);
        }

        // populate pre and post execution programs, ordered by type_cd
        sql = "select * from mip_program";
        sql += " left join modeling_system ms using (modeling_system_sk)";
        sql += " where modeling_system_sk = ? order by type_cd";
        // Without an override, programs are mapped at BASIC depth.
        MipProgramRepMapper programRepMapper = new MipProgramRepMapper(overrideDepth == null ? MipProgramRepMapper.Depth.BASIC : overrideDepth);
        List<MipProgramRep> programs = jdbcTemplate.query(sql, new Object[] {modelingSystemId}, programRepMapper);
        for (MipProgramRep programRep : programs) {
            switch (programRep.getType()) {
            case preExecutionProgram:
                modelingSystemEntitiesRep.setPreExecutionProgram(programRep);
                break;
            case postExecutionProgram:
                modelingSystemEntitiesRep.setPostExecutionProgram(programRep);
                break;
            default:
            }
        }

        // populate post process methods and computed methods
        // types loaded are postprocess, computed only
        String methodTypes = SQLHelper.getStringListForSql(MipProgramType.postProcessMethod.name(), MipProgramType.computedMethod.name());
        List<MipProgramRep> msPrograms;
        // FULL depth joins output variables, function set references and the names of both the
        // owning and the referencing modeling system, so one program can span several rows; the
        // extractor receives the whole result set to assemble the reps.
        if (overrideDepth != null && overrideDepth == MipProgramRepMapper.Depth.FULL) {
            sql = "select mp.*, ov.*, mpr.sequence_val, fsr.function_set_nm, fsr.modeling_system_sk as fs_modeling_system_sk, fsms.modeling_system_nm as fs_modeling_system_nm,";
            sql += " fsms.modeling_system_version as fs_modeling_system_version, ms.modeling_system_nm, ms.modeling_system_version";
            sql += " from mip_program mp";
            sql += " left join out_variable ov on (mp.mip_program_sk = ov.mip_program_sk)";
            sql += " left join function_set_ref fsr on (mp.mip_program_sk = fsr.mip_program_sk)";
            sql += " left join modeling_system ms on (mp.modeling_system_sk = ms.modeling_system_sk)";
            sql += " left join modeling_system fsms on (fsr.modeling_system_sk = fsms.modeling_system_sk)";
            sql += " left join mip_program_ref mpr on (mp.mip_program_sk = mpr.mip_program_sk and mp.modeling_system_sk = mpr.modeling_system_sk)";
            // The outer join to mip_program_ref keeps methods even without a sequence row;
            // ordering by sequence_val keeps methods in their stored order.
            sql += " where mp.modeling_system_sk = ? and mp.type_cd in (" + methodTypes + ") order by sequence_val asc";
            MipProgramRepResultSetExtractor mipProgramRepResultSetExtractor = new MipProgramRepResultSetExtractor();
            mipProgramRepResultSetExtractor.setIncludeSequence(true);
            msPrograms = jdbcTemplate.query(sql, new Object[] {modelingSystemId}, mipProgramRepResultSetExtractor);
        } else { // shallow, flat, etc
            // The other depths use an inner join to mip_program_ref, so only methods with a
            // reference row for this system are returned, ordered by sequence.
            sql = "select * from mip_program ppm join mip_program_ref mpr using(mip_program_sk, modeling_system_sk)";
            sql += " left join modeling_system ms using (modeling_system_sk)";
            sql += " where modeling_system_sk = ? and ppm.type_cd in (" + methodTypes + ") order by sequence_val asc";
            // Without an override, methods are mapped at FLAT depth, with the sequence value
            // included.
            MipProgramRepMapper ppmRepMapper = new MipProgramRepMapper(overrideDepth == null ? MipProgramRepMapper.Depth.FLAT : overrideDepth);
            ppmRepMapper.setIncludeSequence(true);
            msPrograms = jdbcTemplate.query(sql, new Object[] {modelingSystemId}, ppmRepMapper);
        }
        // The combined result is split by type; post-process methods are set only when at least
        // one exists.
        List<MipProgramRep> ppmPrograms = MipProgramServiceImpl.filterByType(msPrograms, MipProgramType.postProcessMethod);
        if (ppmPrograms.size() > 0) {
            modelingSystemEntitiesRep.setPostProcessMethods(ppmPrograms);
        }

        // add Backtesting Metrics Configuration
        BacktestingMetricsConfigRep btMetricsConfig = backtestingMetricsConfigService.getBacktestingMetricsConfigurationForModelingSystem(modelingSystemId, false);
        // The backtesting configuration is stored as returned, which may be null.
        modelingSystemEntitiesRep.setBacktestingMetrics(btMetricsConfig);

        // Computed methods that belong to the backtesting configuration are left out of the
        // regular list; with computed ids {11, 12, 13} and backtesting ids {12}, the list becomes
        // {11, 13}.
        List<MipProgramRep> computedPrograms = MipProgramServiceImpl.filterByType(msPrograms, MipProgramType.computedMethod);
        if (computedPrograms.size() > 0) {
            // remove programs that are part of a Backtesting Metrics
            // Configuration from the list of regular computed methods.
            List<Integer> backtestingProgramIds = null;
            if (btMetricsConfig != null) {
                backtestingProgramIds = btMetricsConfig.getBacktestingMetricsProgramIds();
            }
            if (CollectionUtils.isNotEmpty(backtestingProgramIds)) {
                List<MipProgramRep> regularComputedMethods = new ArrayList<MipProgramRep>();
                for (MipProgramRep programRep : computedPrograms) {
                    if (!backtestingProgramIds.contains(programRep.getSk())) {
                        regularComputedMethods.add(programRep);
                    }
                }
                // If every computed method belongs to backtesting, the computed methods stay unset
                // rather than being set to an empty list.
                if (CollectionUtils.isNotEmpty(regularComputedMethods)) {
                    modelingSystemEntitiesRep.setComputedMethods(regularComputedMethods);
                }

            } else {
                // With no backtesting configuration or no metric program ids, all computed methods
                // are kept.
                modelingSystemEntitiesRep.setComputedMethods(computedPrograms);
            }

        }

        return modelingSystemEntitiesRep;
    }

    /**
     * Adds the entity key only for a present entity, so optional programs can be passed without
     * null checks by the caller.
     */
    private static void addEntityIdIfPresent(List<Integer> ids, SecuredMipEntityBase entity) {
        if (entity != null) {
            ids.add(entity.getSk());
        }
    }

    /**
     * Resolves the stored creator and exporter ids into display names through the proxy service;
     * every read path in this class calls it before returning.
     */
    private void populateFields(ModelingSystemRep modelingSystem) {
        modelingSystem.setCreatedByName(wipProxyService.getUserDisplayName(modelingSystem.getCreatedBy()));
        modelingSystem.setExportedByName(wipProxyService.getUserDisplayName(modelingSystem.getExportedBy()));
    }

    /**
     * Builds a small copy with only the key, name, version and label, and with links cleared,
     * leaving the source object unchanged.
     */
    public static ModelingSystemRep createModelingSystemSummary(ModelingSystemRep modelingSystemRep) {
        ModelingSystemRep copy = new ModelingSystemRep();
        copy.setSk(modelingSystemRep.getSk());
        copy.setName(modelingSystemRep.getName());
        copy.setEntityVersion(modelingSystemRep.getEntityVersion());
        copy.setLabel(getLabel(modelingSystemRep));
        copy.setLinks((List) null);
        return copy;
    }

    /**
     * The label is built from the system's name and entity version.
     */
    public static String getLabel(ModelingSystemRep modelingSystem) {
        return getModelingSystemLabel(modelingSystem.getName(), modelingSystem.getEntityVersion());
    }

    /**
     * Name and version are passed to the localized pattern as its first and second arguments.
     */
    public static String getModelingSystemLabel(String name, String version) {
        return MessageFormat.format(Messages.getString("ModelingSystemServiceImpl.ModelingSystemLabel.fmt"), name, version);
    }

}
