/*
 * Works out which runs, model group maps, model groups, mitigation maps and programs are still
 * tied to entities a caller wants removed, then deletes or detaches them inside one programmatic
 * transaction. Two flows share the same helpers. One handles a whole modeling system:
 * getModelingSystemEntityReferences, then cleanModelingSystem. The other handles an ad hoc request
 * of models, groups, maps, programs and time bucket schemes: getEntityReferences, then
 * cleanEntities. The lookup helpers run SQL through the shared JdbcTemplate, map rows to SkNameId
 * pairs, and add them to a single SystemReferencesRep passed through the calls. Both clean methods
 * compute references first, then delete in a fixed dependency order and commit, rolling back on
 * failure.
 */
package com.ralnoro.risk.modimp.services.system;

import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.mitigation.MitigationMapService;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.MipModelService;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelGroupMapService;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemService;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.program.MipProgramService;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceService;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;
import com.ralnoro.risk.modimp.services.timebucket.TimeBucketSchemeService;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * System cleanup service implementation.
 * 
 */
public class SystemCleanupServiceImpl implements SystemCleanupService{

    /**
     * Used by both clean methods to record the failure before the transaction is rolled back.
     */
    private static final Log logger = LogFactory.getLog(SystemCleanupServiceImpl.class);
    
    /**
     * The eight service fields are field-injected by Spring after the constructor has run, so none
     * of them may be used inside the constructor.
     */
    @Autowired
    private WorkGroupService workGroupService;
    @Autowired
    private ModelGroupMapService modelGroupMapService;
    @Autowired
    private MitigationMapService mitigationMapService;
    @Autowired
    private MipModelService modelService;
    @Autowired
    private ModelingSystemService modelingSystemService;
    @Autowired
    private RunInstanceService runInstanceService;
    @Autowired
    private MipProgramService mipProgramService;
    @Autowired
    private TimeBucketSchemeService timeBucketSchemeService;

    /**
     * Built once in the constructor from the provider's data source and used for every raw SQL
     * query and update in this class. When the transaction manager manages that same data source,
     * these statements join the transaction opened by the clean methods.
     */
    private final JdbcTemplate jdbcTemplate;

    /**
     * Used for the explicit begin, commit and rollback in cleanModelingSystem and cleanEntities.
     */
    private final PlatformTransactionManager transactionManager;

    /**
     * Constructor injection supplies the two collaborators needed for queries and transactions,
     * and wraps the provider's DataSource in a new JdbcTemplate.
     */
    @SuppressWarnings("javadoc")
    @Autowired
    public SystemCleanupServiceImpl(DataSourceProvider dataSourceProvider,PlatformTransactionManager transactionManager) {
        this.jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
        this.transactionManager = transactionManager;
    }

    /**
     * Collects the runs and shared entities tied to one modeling system into a fresh
     * SystemReferencesRep, in three phases. First come runs that reference the system or its own
     * maps, programs, metrics and time bucket scheme. Next come maps and model groups outside the
     * system that share its model groups, models or mitigation methods, plus the runs on those
     * maps. Last come model groups used by the system's function sets. The modeling system is
     * loaded through modelingSystemService, and its getEntities() result is dereferenced without a
     * check, so it must be non-null.
     */
    @Override
    public SystemReferencesRep getModelingSystemEntityReferences(int modelingSystemId)
    {
        // Passed to the helpers that restrict runs by work_group_nm, such as getReferencingRuns
        // and getReferencingRunsForModelGroups.
        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        ModelingSystemRep modelingSystem = modelingSystemService.getModelingSystem(modelingSystemId, true);

        SystemReferencesRep systemReferences = new SystemReferencesRep();
        systemReferences.setModelingSystemId(modelingSystemId);

        // Reused for every query below that selects run_instance_sk and run_nm; the two-argument
        // form is the one used wherever only run rows are mapped.
        SkNameIdMapper mapper = new SkNameIdMapper("run_instance_sk", "run_nm");

        // Find runs associated with this modeling system
        String sql = "select run_instance_sk, run_nm from run_instance where modeling_system_sk = ?";
        // Runs owned directly by this modeling system. An empty result adds nothing, because
        // addRuns is only called for a non-empty list.
        List<SkNameId> runKeysFromModelingSystem = jdbcTemplate.query(sql, new Object[] {modelingSystemId}, mapper);
        if (CollectionUtils.isNotEmpty(runKeysFromModelingSystem)) {
            systemReferences.addRuns(runKeysFromModelingSystem);
        }
        
        // Run instances that referenced the model group map belonging to the modeling system
        ModelGroupMapRep mgMapRep = modelingSystem.getEntities().getModelGroupMap();
        if (mgMapRep != null) {
            // Runs in other modeling systems, or in none, that point at this system's evaluation
            // map through model_group_mapping_sk.
            List<SkNameId> referencingRunInstances = getModelingSystemReferencingRuns(modelingSystemId, 
                "model_group_mapping_sk", mgMapRep.getSk());
            if (CollectionUtils.isNotEmpty(referencingRunInstances)) {
                systemReferences.addRuns(referencingRunInstances);
            }
        }
        
        // Run instances that referenced the scoring model group map belonging to the modeling system
        ModelGroupMapRep scoringMapRep = modelingSystem.getEntities().getScoringModelGroupMap();
        if (scoringMapRep != null)
        {
            // Same lookup against the scoring_model_group_map_sk column, for the scoring map.
            List<SkNameId> referencingRunInstances = getModelingSystemReferencingRuns(modelingSystemId, 
                "scoring_model_group_map_sk", scoringMapRep.getSk());
            if (CollectionUtils.isNotEmpty(referencingRunInstances)) {
                systemReferences.addRuns(referencingRunInstances);
            }
        }
        
        // Run instances that referenced the mitigation map belonging to the modeling system
        MitigationMapRep mitMapRep = modelingSystem.getEntities().getMitigationMap();
        if (mitMapRep != null)
        {
            // Runs outside this system that use its mitigation map through mitigation_map_sk.
            List<SkNameId> referencingRunInstances = getModelingSystemReferencingRuns(modelingSystemId, 
                "mitigation_map_sk", mitMapRep.getSk());
            if (CollectionUtils.isNotEmpty(referencingRunInstances)) {
                systemReferences.addRuns(referencingRunInstances);
            }
        }
        
        // Run instances that referenced the pre execution program belonging to the modeling system
        MipProgramRep preExecProgramRep = modelingSystem.getEntities().getPreExecutionProgram();
        if (preExecProgramRep != null)
        {
            // When another run uses the pre execution program, the program itself is recorded as
            // well as the runs.
            List<SkNameId> referencingRunInstances = getModelingSystemReferencingRuns(modelingSystemId, 
                "pre_execution_program_sk", preExecProgramRep.getSk());
            if (CollectionUtils.isNotEmpty(referencingRunInstances)) {
                systemReferences.addRuns(referencingRunInstances);
                systemReferences.addProgram(preExecProgramRep);
            }
        }
        
        // Run instances that referenced the post execution program belonging to the modeling system
        MipProgramRep postExecProgramRep = modelingSystem.getEntities().getPostExecutionProgram();
        if (postExecProgramRep != null)
        {
            // Mirrors the pre execution branch, using post_execution_program_sk.
            List<SkNameId> referencingRunInstances = getModelingSystemReferencingRuns(modelingSystemId, 
                "post_execution_program_sk", postExecProgramRep.getSk());
            if (CollectionUtils.isNotEmpty(referencingRunInstances)) {
                systemReferences.addRuns(referencingRunInstances);
                systemReferences.addProgram(postExecProgramRep);
            }
        }

        // Template shared by the post process and computed method lookups. The %s slot is later
        // replaced by an in(...) list of program keys, and the two placeholders take the modeling
        // system key and the program type code. The left join to mip_program lets type_cd narrow
        // the rows to one program type. mip_program_ref rows whose modeling_system_sk is null or
        // differs from this system count as outside references.
        sql = "select ri.run_instance_sk, ri.run_nm from run_instance ri where ri.run_instance_sk in (";
        sql += "select distinct run_instance_sk from mip_program_ref mpr";
        sql += " left join mip_program mp on (mpr.mip_program_sk = mp.mip_program_sk)";
        sql += "where (mpr.modeling_system_sk IS NULL or mpr.modeling_system_sk != ?) and mpr.mip_program_sk %s and mp.type_cd = ?)";
        
         // Run instances referencing post processing methods belonging to the modeling system.
         List<MipProgramRep> postprocessMethodReps = modelingSystem.getEntities().getPostProcessMethods();
         if (CollectionUtils.isNotEmpty(postprocessMethodReps))
         {
             // For program keys 4 and 7, StringUtils.join gives "4,7", so inArray becomes
             // "in(4,7)" and String.format drops it into the %s slot of the template.
             List<Integer> ids = com.ralnoro.risk.modimp.common.CollectionUtils.getIds(postprocessMethodReps);
             String inArray = "in(" + StringUtils.join(ids, ',') + ")";
             String sql1 = String.format(sql, inArray);
             List<SkNameId> referencingIds =  jdbcTemplate.query(sql1, 
                 new Object[] {modelingSystemId, MipProgramType.postProcessMethod.name()}, mapper);
             // One outside reference causes every post process method of the system to be
             // recorded, not only the one that was referenced.
             if (CollectionUtils.isNotEmpty(referencingIds))
             {
                 systemReferences.addRuns(referencingIds);
                 for (MipProgramRep ppmRep : postprocessMethodReps)
                 {
                     systemReferences.addProgram(ppmRep);
                 }
             }
         }
        
        // Run instances referencing computed methods belonging to the modeling system
        List<MipProgramRep> computedMethodReps = modelingSystem.getEntities().getComputedMethods();
        // Same pattern as the post process methods, with the type code set to computedMethod.
        if (CollectionUtils.isNotEmpty(computedMethodReps)) {
            List<Integer> ids = com.ralnoro.risk.modimp.common.CollectionUtils.getIds(computedMethodReps);
            String inArray = "in(" + StringUtils.join(ids, ',') + ")";
            String sql1 = String.format(sql, inArray);
            List<SkNameId> referencingIds = jdbcTemplate.query(sql1, 
                new Object[] { modelingSystemId, MipProgramType.computedMethod.name()}, mapper);
            if (CollectionUtils.isNotEmpty(referencingIds)) 
            {
                systemReferences.addRuns(referencingIds);
                for (MipProgramRep cmRep : computedMethodReps) {
                    systemReferences.addProgram(cmRep);
                }
            }
        }
        
        // Run instances referencing backtesting computed methods belonging to the modeling system
        if (modelingSystem.getEntities().getBacktestingMetrics() != null)
        {
            List<MipProgramRep> btComputedMethodReps = modelingSystem.getEntities().getBacktestingMetrics().getMetrics();
            if (CollectionUtils.isNotEmpty(btComputedMethodReps)) 
            {
                List<Integer> ids = com.ralnoro.risk.modimp.common.CollectionUtils.getIds(btComputedMethodReps);
                List<SkNameId> referencingIds = getRunsUsingBacktestingComputedMethods(ids, workingWorkGroup);
                if (CollectionUtils.isNotEmpty(referencingIds)) 
                {
                    systemReferences.addRuns(referencingIds);
                    for (MipProgramRep cmRep : btComputedMethodReps) {
                        systemReferences.addProgram(cmRep);
                    }
                }
            }
        }
        
        // The time bucket scheme is reached only through the cash flow analysis; if either is
        // null, the lookup is skipped.
        CashFlowAnalysisRep cashFlowAnalysis = modelingSystem.getEntities().getCashFlowAnalysis();
        TimeBucketSchemeRep timeBucketScheme = null;
        if (cashFlowAnalysis != null) 
        {
            timeBucketScheme = cashFlowAnalysis.getTimeBucketScheme();
        }
        if (timeBucketScheme != null)
        {
            // Wraps the single scheme key in a one-element list so the multi-key helper can be
            // reused.
            List<SkNameId> runsUsingTimeBucketSchemes = 
                getRunsUsingTimeBucketSchemes(Arrays.asList(new Integer[]{timeBucketScheme.getSk()}), workingWorkGroup);
            if (CollectionUtils.isNotEmpty(runsUsingTimeBucketSchemes)) 
            {
                systemReferences.addRuns(runsUsingTimeBucketSchemes);
            }
        }

        // mapIds holds the system's own evaluation and scoring map keys so that later queries can
        // exclude them. The two sets gather each model group and model found under those maps, and
        // HashSet collapses duplicates.
        List<Integer> mapIds = new ArrayList<>();
        Set<Integer> modelGroupSks = new HashSet<>();
        Set<Integer> modelSks = new HashSet<>();
        
        // Determine which models and model groups are being used by this modeling system
        if (mgMapRep != null) 
        {
            mapIds.add(mgMapRep.getSk());
            // Each map entry links a product to one model group; walking that group's model group
            // models yields the model keys.
            for (ProductModelGroupRep pmgRep : mgMapRep.getMapEntries())
            {
                modelGroupSks.add(pmgRep.getModelGroup().getSk());
                for (ModelGroupModelRep mgModelRep : pmgRep.getModelGroup().getModelGroupModels())
                {
                    modelSks.add(mgModelRep.getModel().getSk());
                }
            }
        }
        if (scoringMapRep != null) 
        {
            mapIds.add(scoringMapRep.getSk());
            for (ProductModelGroupRep pmgRep : scoringMapRep.getMapEntries()) 
            {
                modelGroupSks.add(pmgRep.getModelGroup().getSk());
                for (ModelGroupModelRep mgModelRep : pmgRep.getModelGroup().getModelGroupModels()) 
                {
                    modelSks.add(mgModelRep.getModel().getSk());
                }
            }
        }
        
        // Determine which of these model groups are used by other maps.  In this case, this modeling system is 
        // NOT the only thing using these model groups so they cannot be deleted.
        List<SkNameId> mapsUsingModelGroups = null;
        // Both collections must be non-empty. Otherwise mapsUsingModelGroups stays null, and the
        // isNotEmpty check below treats it as empty.
        if (CollectionUtils.isNotEmpty(mapIds) && CollectionUtils.isNotEmpty(modelGroupSks)) 
        {
            mapsUsingModelGroups = getOtherMapsUsingModelGroups(mapIds, modelGroupSks);
        }
        if (CollectionUtils.isNotEmpty(mapsUsingModelGroups)) 
        {
            systemReferences.addModelGroupMaps(mapsUsingModelGroups);
            // Only the evaluation column, model_group_mapping_sk, is queried for these outside
            // maps.
            Set<Integer> mapSks = SkNameId.getKeySet(mapsUsingModelGroups);
            Collection<SkNameId> referencingRuns = getReferencingRuns("model_group_mapping_sk", mapSks, workingWorkGroup);
            if (CollectionUtils.isNotEmpty(referencingRuns)) 
            {
                systemReferences.addRuns(referencingRuns);
            }
        }
        
        // Look for mitigation methods used in this modeling system that are also used elsewhere.  These cannot 
        // be deleted because they are being used by something else.
        if (mitMapRep != null)
        {
            // Methods are compared by program key across all mitigation maps. Maps sharing any
            // method with this system's map are recorded, and runs using them through
            // mitigation_map_sk are added.
            List<SkNameId> mapsUsingMitigationMethods = getMitigationMethodsUsedInOtherMaps(mitMapRep);
            if (CollectionUtils.isNotEmpty(mapsUsingMitigationMethods)) 
            {
                systemReferences.addMitigationMaps(mapsUsingMitigationMethods);
                Set<Integer> mapSks = SkNameId.getKeySet(mapsUsingMitigationMethods);
                Collection<SkNameId> referencingRuns = getReferencingRuns("mitigation_map_sk", mapSks, workingWorkGroup);
                if (CollectionUtils.isNotEmpty(referencingRuns)) 
                {
                    systemReferences.addRuns(referencingRuns);
                }
            }
        }
        
        // Find other model groups that also contain the models in modelSks.  Those model groups 
        // should not be deleted.
        List<SkNameId> modelGroupsUsingModels = null;
        // The system's own model groups are passed as an exclusion list, so only other groups that
        // contain the same models come back.
        if (CollectionUtils.isNotEmpty(modelSks))
        {
            modelGroupsUsingModels = getOtherModelGroupsUsingModels(modelSks,modelGroupSks);
            if (CollectionUtils.isNotEmpty(modelGroupsUsingModels)) 
            {
                systemReferences.addModelGroups(modelGroupsUsingModels);
                // Runs are found through the maps that contain those groups, using only the
                // evaluation map column.
                List<SkNameId> referencingRuns = getReferencingRunsForModelGroups(modelGroupsUsingModels, workingWorkGroup);
                if (CollectionUtils.isNotEmpty(referencingRuns)) 
                {
                    systemReferences.addRuns(referencingRuns);
                }
            }
        }
        
        // If a given model group is being used by another model group map, then that map also cannot be deleted.  Add 
        // these maps and runs that reference them to "do not delete" list.
        if (CollectionUtils.isNotEmpty(modelGroupsUsingModels))
        {
            // Uses the group keys found above to find every map that contains one of those groups.
            // The helper also adds those maps to systemReferences and may set the invalid
            // references flag.
            List<SkNameId> mapsUsingModelGroupsUsingModels = getMapsUsingModelGroupsUsingModels(modelGroupsUsingModels,systemReferences);
            if (CollectionUtils.isNotEmpty(mapsUsingModelGroupsUsingModels))
            {
                systemReferences.addModelGroupMaps(mapsUsingModelGroupsUsingModels);
                // Runs from the evaluation and scoring columns are merged before a single addRuns
                // call. A run that uses a map in both columns appears twice in this list.
                List<SkNameId> runsUsingMapsUsingModelGroupsUsingModels = new ArrayList<>();
                Set<Integer> mapSks = SkNameId.getKeySet(mapsUsingModelGroupsUsingModels);
                Collection<SkNameId> mapRuns = getReferencingRuns("model_group_mapping_sk", mapSks, workingWorkGroup);
                if (CollectionUtils.isNotEmpty(mapRuns)) 
                {
                    runsUsingMapsUsingModelGroupsUsingModels.addAll(mapRuns);
                }
                mapRuns = getReferencingRuns("scoring_model_group_map_sk", mapSks, workingWorkGroup);
                if (CollectionUtils.isNotEmpty(mapRuns)) 
                {
                    runsUsingMapsUsingModelGroupsUsingModels.addAll(mapRuns);
                }
                if (CollectionUtils.isNotEmpty(runsUsingMapsUsingModelGroupsUsingModels)) 
                {
                    systemReferences.addRuns(runsUsingMapsUsingModelGroupsUsingModels);
                }
            }
        }
        
        // Reads function_set_ref for this modeling system, and may add further model groups and
        // maps to systemReferences as well as returning runs.
        Collection<SkNameId> fsRuns = 
            getRunsUsingMapsUsingModelGroupsUsingFunctionSets(modelingSystemId,systemReferences, workingWorkGroup);
        if (CollectionUtils.isNotEmpty(fsRuns)) 
        {
            systemReferences.addRuns(fsRuns);
        }
                
        return systemReferences;
    }
    
    /**
     * Deletes a modeling system and the entities gathered for it, within one transaction.
     * References are computed first, so the same queries as getModelingSystemEntityReferences
     * decide what is touched. With includeRuns the collected runs are deleted; without it they are
     * dissociated and kept, and systemReferences is passed along to dissociateRunInstances.
     */
    @Override
    public void cleanModelingSystem(int modelingSystemId, boolean includeRuns) 
    {
        // Check for references
        SystemReferencesRep systemReferences = getModelingSystemEntityReferences(modelingSystemId);
        
        Collection<Integer> runIdsToDelete = null;
        Collection<Integer> runIdsToRetain = null;
        // Exactly one of the two run collections is set. The other stays null, which the
        // isNotEmpty checks inside the try block treat as empty.
        if (includeRuns)
        {
            runIdsToDelete = systemReferences.getRunIds();
        }
        else
        {
            runIdsToRetain = systemReferences.getRunIds();
        }
        Collection<Integer> modelGroupMapIdsToDelete = systemReferences.getModelGroupMapIds();
        Collection<Integer> modelGroupIdsToDelete = systemReferences.getModelGroupIds();
        Collection<Integer> mitigationMapIdsToDelete = systemReferences.getMitigationMapIds();
        
        // DefaultTransactionDefinition uses REQUIRED propagation, so this joins a surrounding
        // transaction if one exists, or starts a new one.
        TransactionDefinition def = new DefaultTransactionDefinition();
        TransactionStatus status = transactionManager.getTransaction(def);
        try 
        {
            // Delete all entities referenced by this modeling system.
            if (CollectionUtils.isNotEmpty(runIdsToDelete)) 
            {
                // Runs are handled before maps and programs, since runs point at them through
                // columns such as model_group_mapping_sk and mitigation_map_sk. The toArray and
                // Arrays.asList pair turns any Collection into the List the services take.
                runInstanceService.deleteRunInstances(Arrays.asList(runIdsToDelete.toArray(new Integer[runIdsToDelete.size()])),false);
            }
            else if (CollectionUtils.isNotEmpty(runIdsToRetain)) 
            {
                runInstanceService.dissociateRunInstances(Arrays.asList(runIdsToRetain.toArray(new Integer[runIdsToRetain.size()])),systemReferences);
            }
            if (CollectionUtils.isNotEmpty(modelGroupMapIdsToDelete)) 
            {
                modelGroupMapService.deleteModelGroupMapping(
                    Arrays.asList(modelGroupMapIdsToDelete.toArray(new Integer[modelGroupMapIdsToDelete.size()])), true);
            }
            if (CollectionUtils.isNotEmpty(modelGroupIdsToDelete)) 
            {
                modelService.deleteModelGroups(
                    Arrays.asList(modelGroupIdsToDelete.toArray(new Integer[modelGroupIdsToDelete.size()])), true);
            }
            if (CollectionUtils.isNotEmpty(mitigationMapIdsToDelete)) 
            {
                mitigationMapService.deleteMitigationMap(
                    Arrays.asList(mitigationMapIdsToDelete.toArray(new Integer[mitigationMapIdsToDelete.size()])), true);
            }
            // The modeling system row is removed last, after the entities gathered for it.
            modelingSystemService.deleteModelingSystems(Arrays.asList(modelingSystemId));
        } 
        catch (MimException me)
        {
            // A MimException is logged and the transaction rolled back. A new MimException is then
            // thrown that wraps the original, with a localized message built from its text.
            logger.error("Failed to clean modeling system.", me);
            transactionManager.rollback(status);
            String message = MessageFormat.format(Messages.getString("SystemCleanupServiceImpl.Error.CleaningModelingSystem.fmt"),me.getMessage());
            throw new MimException(me,message);
        }
        catch (RuntimeException re)
        {
            // Any other runtime failure is rolled back and rethrown unchanged.
            logger.error("Failed to clean modeling system.", re);
            transactionManager.rollback(status);
            throw re;
        }
        // Commit is reached only when no exception has left the try block.
        transactionManager.commit(status);
    }

    /**
     * Finds model groups referenced by function sets of the given modeling system, and records
     * them and every map containing them in systemReferencesRep. Returns the runs that use those
     * maps in either the evaluation or the scoring column. Returns null when no function set
     * refers to a model group, or when no run uses the maps.
     */
    private Collection<SkNameId> getRunsUsingMapsUsingModelGroupsUsingFunctionSets(int modelingSystemSk
                                                          ,SystemReferencesRep systemReferencesRep
                                                          ,String workingWorkGroup)
    {
        // The true, true form pairs with queries that also select content package columns; the
        // true, false form below pairs with queries that select only modeling system columns.
        SkNameIdMapper mapper = new SkNameIdMapper("model_group_sk", "model_group_nm",true,true);
        Collection<SkNameId> runs = null;
        
        // Gather model groups that are being used by function sets that are part of the modeling system in question
        String sql = "select mg.model_group_sk, mg.model_group_nm, ms.modeling_system_nm, ms.modeling_system_version, cp.content_package_nm, cp.content_package_version from model_group mg ";
        sql += joinModelingSystemAndPackageString("mg", "mg");
        sql += "where mg.model_group_sk in (select distinct model_group_sk from function_set_ref where modeling_system_sk = ?)";
        List<SkNameId> modelGroupNameKeys = jdbcTemplate.query(sql, new Object[] {modelingSystemSk}, mapper);

        if (CollectionUtils.isNotEmpty(modelGroupNameKeys)) 
        {
            mapper = new SkNameIdMapper("model_group_mapping_sk", "model_group_mapping_nm", true, false);

            // Cannot delete these model groups, so add to "do not delete" list.
            systemReferencesRep.addModelGroups(modelGroupNameKeys);

            // Obtain list of maps using these model groups and then determine all the run instances that are using these maps
            sql = "select mm.model_group_mapping_sk, mm.model_group_mapping_nm, ms.modeling_system_nm, ms.modeling_system_version from product_x_model_group pxmg ";
            sql += "left join model_group_mapping mm on pxmg.model_group_mapping_sk = mm.model_group_mapping_sk ";
            sql += joinModelingSystemAndPackageString("mm", null);
            // The group keys are inlined as a literal list: groups 2 and 5 give "where
            // pxmg.model_group_sk in(2,5)". The non-empty check above keeps the list from being
            // empty.
            sql += "where pxmg.model_group_sk in (" + StringUtils.join(SkNameId.getKeySet(modelGroupNameKeys), ',') + ")";
            // There is no distinct here, so a map that holds several of the groups is returned
            // once per matching group.
            List<SkNameId> mapIds = jdbcTemplate.query(sql, mapper);

            Set<Integer> mapSks = SkNameId.getKeySet(mapIds);
            systemReferencesRep.addModelGroupMaps(mapIds);
            Collection<SkNameId> evalRuns = getReferencingRuns("model_group_mapping_sk", mapSks, workingWorkGroup);
            Collection<SkNameId> scorRuns = getReferencingRuns("scoring_model_group_map_sk", mapSks, workingWorkGroup);

            // runs starts as the evaluation list, and scoring runs are appended to it. The
            // returned collection can therefore be the same list object the evaluation query
            // produced.
            if (CollectionUtils.isNotEmpty(evalRuns)) 
            {
                runs = evalRuns;
            }
            if (CollectionUtils.isNotEmpty(scorRuns)) 
            {
                if (CollectionUtils.isEmpty(runs)) 
                {
                    runs = scorRuns; 
                }
                else 
                {
                    runs.addAll(scorRuns);
                }
            }
        }
        return runs;
     }
    
    /**
     * Returns runs whose referencingField equals referencedId but which belong to a different
     * modeling system or to none. The IS NULL test is needed because != alone never matches a null
     * column in SQL. The column name is formatted into the text, while both keys are bind
     * parameters: field mitigation_map_sk gives "... and mitigation_map_sk = ?".
     */
    private List<SkNameId> getModelingSystemReferencingRuns(int modelingSystemId, String referencingField, int referencedId) 
    {
        String sql = String.format("select run_instance_sk, run_nm from run_instance where (modeling_system_sk IS NULL or modeling_system_sk != ?) and %s = ?", referencingField);
        List<SkNameId> referencingIds = jdbcTemplate.query(sql, new Object[] { modelingSystemId, referencedId }, 
            new SkNameIdMapper("run_instance_sk", "run_nm"));
        return referencingIds;
    }
    
    /**
     * Reached for Set arguments, such as the key sets built by SkNameId.getKeySet; List arguments
     * go to the overload near the end of the class, which selects without distinct. Returns null
     * for empty input. Example: field scoring_model_group_map_sk with keys {3, 9} builds "select
     * distinct run_instance_sk, run_nm from run_instance where scoring_model_group_map_sk in(3,9)
     * and work_group_nm = ?".
     */
    private Collection<SkNameId> getReferencingRuns(String referencingField, Collection<Integer> referencedIds, String workingWorkGroup)
    {
        if (CollectionUtils.isEmpty(referencedIds))
        {
            return null;
        }
        String skList = "in(" + StringUtils.join(referencedIds, ',') + ")";
        String sql = String.format("select distinct run_instance_sk, run_nm from run_instance where %s " + skList ,referencingField);
        sql += " and work_group_nm = ?";
        List<SkNameId> referencingIds = jdbcTemplate.query(sql, new Object[] { workingWorkGroup} 
          ,new SkNameIdMapper("run_instance_sk", "run_nm"));
        return referencingIds;
    }
    
    /**
     * Runs two queries. The first finds maps whose product_x_model_group rows contain any of the
     * groups; the second finds runs in the working work group that use one of those maps through
     * model_group_mapping_sk. Returns null for empty input or when no map contains the groups.
     * Scoring map references are not looked up here.
     */
    private List<SkNameId> getReferencingRunsForModelGroups(Collection<SkNameId> modelGroupKeys, String workingWorkGroup) 
    {
        if (CollectionUtils.isEmpty(modelGroupKeys))
        {
            return null;
        }
        Set<Integer> modelGroupIds = SkNameId.getKeySet(modelGroupKeys);
        String skList = "in(" + StringUtils.join(modelGroupIds, ',') + ")";
        String sql = "select distinct model_group_mapping_sk from product_x_model_group where model_group_sk " + skList;
        List<Integer> referencingIds = jdbcTemplate.queryForList(sql,Integer.class);
        if (CollectionUtils.isNotEmpty(referencingIds)) 
        {
            skList = "in(" + StringUtils.join(referencingIds, ',') + ")";
            sql = "select distinct run_instance_sk, run_nm from run_instance where model_group_mapping_sk " + skList;
            sql += " and work_group_nm = ?";
            List<SkNameId> referencingKeys = jdbcTemplate.query(sql, new Object[] { workingWorkGroup} 
              ,new SkNameIdMapper("run_instance_sk", "run_nm"));
            return referencingKeys;
        }
        return null;
    }
    
    /**
     * Finds maps, with their modeling system name and version, that contain any of the given model
     * groups, leaving out mapSksUsed. Returns null when no groups are given. Example: groups
     * {11,12} and maps [1,2] give a subquery filtering on model_group_sk in(11,12) and
     * model_group_mapping_sk not in(1,2). With no maps, the not in clause is dropped, since not
     * in() would be invalid SQL.
     */
    private List<SkNameId> getOtherMapsUsingModelGroups(List<Integer> mapSksUsed, Collection<Integer> modelGroupSksUsed)
    {
        if (CollectionUtils.isEmpty(modelGroupSksUsed))
        {
            // If no model groups are currently being used, then none can be being used by other maps.
            return null;
        }
        SkNameIdMapper mapper = new SkNameIdMapper("model_group_mapping_sk", "model_group_mapping_nm", true, false);
        String inGroupArray = "in(" + StringUtils.join(modelGroupSksUsed, ',') + ")";
        String sql = "select distinct mgm.model_group_mapping_sk, mgm.model_group_mapping_nm, ms.modeling_system_nm, ms.modeling_system_version from model_group_mapping mgm ";
        sql += joinModelingSystemAndPackageString("mgm", null);
        if (CollectionUtils.isNotEmpty(mapSksUsed))
        {
            String notInMapArray = "not in(" + StringUtils.join(mapSksUsed, ',') + ")";
            sql += " where mgm.model_group_mapping_sk in(select model_group_mapping_sk from product_x_model_group pmg where model_group_sk " + inGroupArray + " and model_group_mapping_sk " + notInMapArray + ")";
        }
        else
        {
            sql += " where mgm.model_group_mapping_sk in(select model_group_mapping_sk from product_x_model_group pmg where model_group_sk " + inGroupArray + ")";
        }
        List<SkNameId> mapsUsingModelGroups = jdbcTemplate.query(sql, mapper);
        return mapsUsingModelGroups;
    }
    
  private List<SkNameId> getMitigationMethodsUsedInOtherMaps(MitigationMapRep mitMapRep)
  {
      // Collects the distinct mitigation method program keys across the map's entries. A null or
      // empty entry list leads to the null return below.
      Set<Integer> mitMethodRepSks = new HashSet<>();
      Collection<MitigationMapItemRep> mitItemReps = mitMapRep.getMapEntries();
      if (CollectionUtils.isNotEmpty(mitItemReps))
      {
          for (MitigationMapItemRep itemRep : mitItemReps)
          {
              mitMethodRepSks.add(itemRep.getMethod().getSk());
          }
      }
      if (CollectionUtils.isEmpty(mitMethodRepSks))
      {
          // if there are no methods in use, then no need to check any further.
          return null;
      }
      String inGroupArray = "in(" + StringUtils.join(mitMethodRepSks, ',') + ")";
      String sql = "select mm.mitigation_map_sk, mm.mitigation_map_nm, ms.modeling_system_nm, ms.modeling_system_version from mitigation_map mm ";
      sql += joinModelingSystemAndPackageString("mm",null);
      // Only the map's own key is bound as a parameter; the method keys are inlined. The != ?
      // condition removes this map, so each row returned is another map sharing at least one
      // method.
      sql += " where mm.mitigation_map_sk in (select distinct mitigation_map_sk from mitigation_method_x_map ";
      sql += " where mitigation_map_sk != ? and mip_program_sk " + inGroupArray + ")";

      SkNameIdMapper mapper = new SkNameIdMapper("mitigation_map_sk", "mitigation_map_nm", true, false);
      List<SkNameId> mapsUsingMitigationMethods = jdbcTemplate.query(sql, new Object[] { mitMapRep.getSk() }, mapper);
      return mapsUsingMitigationMethods;
  }
  
/**
 * Once we have obtained a list of model groups being used by a given modeling system (model groups associated with 
 * product model group relationships because they could potentially be used by other maps, then we next need to determine
 * which of those model groups are used by models beyond those being used by the model group in question.  If there 
 * are other models, then the model group cannot be deleted.
 * 
 * @param modelSksInUse - models in use by a modeling system
 * @param modelGroupSksInUse - model groups referenced by a modeling system
 * @return - model groups that cannot be deleted because they contain other referenced models.
 */
   private List<SkNameId> getOtherModelGroupsUsingModels(Collection<Integer> modelSksInUse, Collection<Integer> modelGroupSksInUse) 
   {
       // Returns null for no models, while a query with no hits gives an empty list, so callers
       // must handle both.
       if (CollectionUtils.isEmpty(modelSksInUse))
       {
           return null;
       }
       List<SkNameId> modelGroupsUsingModels = new ArrayList<>();

       // See if any of the models being used by this modeling system are used by other model groups as well.
       String inModelList = "in(" + StringUtils.join(modelSksInUse, ',') + ")";

       SkNameIdMapper mapper = new SkNameIdMapper("model_group_sk", "model_group_nm", true, true);
       String sql = "select distinct mg.model_group_sk, mg.model_group_nm, ms.modeling_system_nm, ms.modeling_system_version, cp.content_package_nm, cp.content_package_version from model_group mg ";
       sql += joinModelingSystemAndPackageString("mg", "mg");
       // With no groups to exclude, the not in clause is left out, because not in() with nothing
       // inside is not valid SQL.
       if (CollectionUtils.isNotEmpty(modelGroupSksInUse))
       {
           String notInModelGroupList = "not in(" + StringUtils.join(modelGroupSksInUse, ',') + ")";
           sql += " where mg.model_group_sk in (select distinct model_group_sk from model_group_x_model where model_sk " + inModelList + " and model_group_sk " + notInModelGroupList + ")";
       }
       else
       {
           sql += " where mg.model_group_sk in (select distinct model_group_sk from model_group_x_model where model_sk " + inModelList + ")";
       }
       List<SkNameId> modelGroupSkNameIds = jdbcTemplate.query(sql, mapper);
       if (CollectionUtils.isNotEmpty(modelGroupSkNameIds))
       {
           // select distinct already removes identical rows. The contains check also drops entries
           // that SkNameId's equals treats as the same.
           for (SkNameId skNameId : modelGroupSkNameIds)
           {
               if (!modelGroupsUsingModels.contains(skNameId))
               {
                   modelGroupsUsingModels.add(skNameId);
               }
           }
       }

       return modelGroupsUsingModels;
   }

  /**
   * Given a list of model groups that cannot be deleted because they are being used by multiple modeling groups, 
   * identify any model group maps are using those model groups.  If found, make sure those maps and any
   * runs referencing them are added to the "undeleted" list.
   * @param groups - model groups being used by the modeling system
   * @param systemReferences - references that cannot be deleted.
   * @return the maps using those model groups
   */
   private List<SkNameId> getMapsUsingModelGroupsUsingModels(List<SkNameId> groups, SystemReferencesRep systemReferences)
   {
       // The helper fills this list, and also records the maps, and possibly the invalid
       // references flag, in systemReferences.
       List<SkNameId> mapsUsingModelGroupsUsingModels = new ArrayList<>();

       // keySet() return Set, hence need conversion to List
       Set<Integer> keySet = SkNameId.getKeySet(groups);
       // The key set is copied into an ArrayList because the helper takes a List.
       getModelGroupToModelGroupMapReferences(new ArrayList<>(keySet), mapsUsingModelGroupsUsingModels, systemReferences);

       return mapsUsingModelGroupsUsingModels;
   }

  /**
   * Builds the references for an ad hoc cleanup request by checking each requested kind in turn:
   * models, model groups, model group maps, mitigation maps, programs by type, then time bucket
   * schemes. Besides collecting the runs, maps and groups that use those entities, it sets the
   * invalid references flag when a requested entity belongs to a modeling system (or, for model
   * groups, to a content package), or when a mapper reports cross references. cleanEntities
   * refuses to delete anything when that flag is set.
   */
  @Override
  public SystemReferencesRep getEntityReferences(EntitiesCleanupRequestRep cleanupRep)
	{
    // Throws MimBadRequestException before any query when the request holds no system entities.
    validateCleanupRequest(cleanupRep);
    
		String workingWorkGroup = workGroupService.getWorkingWorkGroup();
		SystemReferencesRep systemReferences = new SystemReferencesRep();
	   	
	  	// See if there are other models that are part of any of the the maps in some other modeling system.
		// If so, those model groups cannot be deleted and the maps, product model groups and 
		// and run instances using those maps also cannot be deleted.
		List<Integer> modelIdsRequested = cleanupRep.getModelIds();
		if (CollectionUtils.isNotEmpty(modelIdsRequested))
		{
		  // The list is local and discarded afterwards; what matters is what the helper adds to
		  // systemReferences and the flag it may set.
		  List<SkNameId> modelGroupsUsingModels = new ArrayList<>();
		  getModelToModelGroupReferences(modelIdsRequested, modelGroupsUsingModels, systemReferences);
		}
		// See if the maps belong to some other modeling system or are part of some 
		// other model group map.  If so, the model group mapping and any
		// runs using that model group mapping cannot be deleted.
		List<SkNameId> modelGroupMaps = new ArrayList<>();
		List<Integer> modelGroupIdsRequested = cleanupRep.getModelGroupIds();
		// Called before the emptiness check; the helper returns early for a null or empty list,
		// because CollectionUtils.isEmpty treats null as empty.
		checkForModelingSystemAndContentPackage(modelGroupIdsRequested, 
		                                        "model_group_sk", "model_group",systemReferences);
		if (CollectionUtils.isNotEmpty(modelGroupIdsRequested))
	    {
		  // Just because they are approved as model groups requested for delete doesn't mean that they can be deleted.
          // If they belong to a model group map that is part of some other modeling system or belong to yet another model
          // group map that is part of some other modeling system, then they cannot be deleted.
          List<SkNameId> modelGroupMapsUsingModelGroups = new ArrayList<>();
          // Maps containing the requested groups go into modelGroupMaps, so their runs are
          // collected below together with those of the requested maps.
          getModelGroupToModelGroupMapReferences(modelGroupIdsRequested, modelGroupMapsUsingModelGroups, systemReferences);
          if (CollectionUtils.isNotEmpty(modelGroupMapsUsingModelGroups)) 
          {
              modelGroupMaps.addAll(modelGroupMapsUsingModelGroups);
          }
	    }

		List<Integer> modelGroupMapIdsRequested = cleanupRep.getModelGroupMapIds();
		if (CollectionUtils.isNotEmpty(modelGroupMapIdsRequested))
		{
          // If we are allowed to delete the model group map and it is part of some other model group map or some other
          // modeling system, then that map and any run instances using that map reference cannot be deleted.
		  Collection<SkNameId> modelGroupMapsRequested = getModelGroupMaps(modelGroupMapIdsRequested,systemReferences);
		  modelGroupMaps.addAll(modelGroupMapsRequested);
          checkForModelingSystem(modelGroupMapIdsRequested, "model_group_mapping_sk", "model_group_mapping", systemReferences);
		}
		
		// Runs are gathered from both the evaluation and the scoring map columns. mapSks is a Set,
		// so the distinct-selecting overload of getReferencingRuns is the one used.
		if (CollectionUtils.isNotEmpty(modelGroupMaps))
		{
	      // Identify run instances using these maps.  Any that are not part of the input list cannot be deleted
		  Set<Integer> mapSks = SkNameId.getKeySet(modelGroupMaps);
          Collection<SkNameId> evalRunsUsingModelGroupMaps = getReferencingRuns("model_group_mapping_sk", mapSks, workingWorkGroup);
          if (CollectionUtils.isNotEmpty(evalRunsUsingModelGroupMaps))
          {
            systemReferences.addRuns(evalRunsUsingModelGroupMaps);
          }
          Collection<SkNameId> scoringRunsUsingModelGroupMaps = getReferencingRuns("scoring_model_group_map_sk", mapSks, workingWorkGroup);
          if (CollectionUtils.isNotEmpty(scoringRunsUsingModelGroupMaps))
          {
            systemReferences.addRuns(scoringRunsUsingModelGroupMaps);
          }
		}
		
		List<Integer> mitigationMapIdsRequested = cleanupRep.getMitigationMapIds();
		if (CollectionUtils.isNotEmpty(mitigationMapIdsRequested))
		{
		  // Just because they are approved as mitigation maps requested for 
		  // delete doesn't mean that they can be deleted.  If they belong to
		  // a modeling system, they cannot be deleted.
		  checkForModelingSystem(mitigationMapIdsRequested, "mitigation_map_sk", "mitigation_map", systemReferences);
		  
		  // Just because they are approved as mitigation maps requested for 
		  // delete doesn't mean that they can be deleted.  If they part
		  // of some run instance, they cannot be deleted.
          Collection<SkNameId> runsUsingMitigationMaps =
            getReferencingRuns("mitigation_map_sk", mitigationMapIdsRequested, workingWorkGroup);
          // mitigationMapIdsRequested is a List, so the lookup above resolved to the List overload
          // of getReferencingRuns.
          if (CollectionUtils.isNotEmpty(runsUsingMitigationMaps))
          {
            systemReferences.addRuns(runsUsingMitigationMaps);
          }
		}
		
		// The request's program keys are first filtered to mitigation methods. This block looks
		// for mitigation maps containing those methods, records each such map and adds its runs.
		// The same id list is fetched again further down for the mip_program_ref check.
		List<Integer> programIdsRequested = getProgramTypeIds(MipProgramType.mitigationMethod, cleanupRep);
		if (CollectionUtils.isNotEmpty(programIdsRequested))
		{
		  // Just because the user wants to delete them doesn't mean they can belong to modeling systems.
		  // Have to make sure they are not part of some other mitigation map in some other system.
		  String inArray = "in(" + StringUtils.join(programIdsRequested, ',') + ")";
		  // For methods 21 and 22 the filter reads "where mmxm.mip_program_sk in(21,22)"; distinct
		  // collapses a map holding both methods to one row.
		  String sql =  "select distinct mm.mitigation_map_sk, mm.mitigation_map_nm, ms.modeling_system_nm, ms.modeling_system_version from mitigation_method_x_map mmxm";
		  sql += " left join mitigation_map mm on mm.mitigation_map_sk = mmxm.mitigation_map_sk ";
          sql += joinModelingSystemAndPackageString("mm",null);
		  sql += " where mmxm.mip_program_sk " + inArray;
          SkNameIdMapper mapper = new SkNameIdMapper("mitigation_map_sk", "mitigation_map_nm", true, false);
          List<SkNameId> mapsUsingMitigationMethods = jdbcTemplate.query(sql, mapper);
          if (CollectionUtils.isNotEmpty(mapsUsingMitigationMethods))
          {
              systemReferences.addMitigationMaps(mapsUsingMitigationMethods);
              // keySet returns Set object, require conversion to List for function call.
              Set<Integer> keySet = SkNameId.getKeySet(mapsUsingMitigationMethods);
              Collection<SkNameId> runsUsingMitigationMaps = getReferencingRuns("mitigation_map_sk", new ArrayList(keySet), workingWorkGroup);
              if (CollectionUtils.isNotEmpty(runsUsingMitigationMaps))
              {
                  systemReferences.addRuns(runsUsingMitigationMaps);
              }
          }
		}
		
		programIdsRequested = getProgramTypeIds(MipProgramType.preExecutionProgram, cleanupRep);
		if (CollectionUtils.isNotEmpty(programIdsRequested))
		{
          // A program row with its own modeling_system_sk sets the invalid flag. Separately, runs
          // pointing at the program through pre_execution_program_sk are added, and the program
          // keys are recorded under their type only when such runs exist.
          checkForModelingSystem(programIdsRequested, "mip_program_sk", "mip_program", systemReferences);
          Collection<SkNameId> runsUsingPrograms = 
            getReferencingRuns("pre_execution_program_sk", programIdsRequested, workingWorkGroup);
          if (CollectionUtils.isNotEmpty(runsUsingPrograms))
          {
            systemReferences.addRuns(runsUsingPrograms);
            systemReferences.addProgramIds(MipProgramType.preExecutionProgram, programIdsRequested);
          }
		}

		programIdsRequested = getProgramTypeIds(MipProgramType.postExecutionProgram, cleanupRep);
		if (CollectionUtils.isNotEmpty(programIdsRequested))
		{
	      checkForModelingSystem(programIdsRequested, "mip_program_sk", "mip_program", systemReferences);
          Collection<SkNameId> runsUsingPrograms = 
            getReferencingRuns("post_execution_program_sk", programIdsRequested, workingWorkGroup);
          if (CollectionUtils.isNotEmpty(runsUsingPrograms))
          {
            systemReferences.addRuns(runsUsingPrograms);
            systemReferences.addProgramIds(MipProgramType.postExecutionProgram, programIdsRequested);
          }
		}
		
		// Only remove post process methods if they are not part of a modeling system.
		// If it is part of a modeling system they have to be removed (along with the modeling system).
		programIdsRequested = getProgramTypeIds(MipProgramType.postProcessMethod, cleanupRep);
		if (CollectionUtils.isNotEmpty(programIdsRequested))
		{
          // Post process, computed and mitigation methods are linked to runs through
          // mip_program_ref rather than a run column, so getRunsUsingPrograms is used for them.
          checkForModelingSystem(programIdsRequested, "mip_program_sk", "mip_program", systemReferences);
          List<SkNameId> runsUsingPrograms = 
            getRunsUsingPrograms(programIdsRequested, workingWorkGroup);
          if (CollectionUtils.isNotEmpty(runsUsingPrograms))
          {
            systemReferences.addRuns(runsUsingPrograms);
            systemReferences.addProgramIds(MipProgramType.postProcessMethod, programIdsRequested);
          }
		}
		
		programIdsRequested = getProgramTypeIds(MipProgramType.computedMethod, cleanupRep);
		if (CollectionUtils.isNotEmpty(programIdsRequested))
		{
		  checkForModelingSystem(programIdsRequested, "mip_program_sk", "mip_program", systemReferences);
          List<SkNameId> runsUsingPrograms = 
            getRunsUsingPrograms(programIdsRequested, workingWorkGroup);
          if (CollectionUtils.isNotEmpty(runsUsingPrograms))
          {
            systemReferences.addRuns(runsUsingPrograms);
            systemReferences.addProgramIds(MipProgramType.computedMethod, programIdsRequested);
          }
          // See which runs using backtesting refer to these programs
          runsUsingPrograms = 
            getRunsUsingBacktestingComputedMethods(programIdsRequested, workingWorkGroup);
          // Computed methods can also be referenced by backtesting runs through
          // run_x_metric_program. addProgramIds may then be called twice with the same keys.
          if (CollectionUtils.isNotEmpty(runsUsingPrograms))
          {
            systemReferences.addRuns(runsUsingPrograms);
            systemReferences.addProgramIds(MipProgramType.computedMethod, programIdsRequested);
          }
		}

		programIdsRequested = getProgramTypeIds(MipProgramType.mitigationMethod, cleanupRep);
		if (CollectionUtils.isNotEmpty(programIdsRequested))
		{
		  checkForModelingSystem(programIdsRequested, "mip_program_sk", "mip_program", systemReferences);
          List<SkNameId> runsUsingPrograms = 
            getRunsUsingPrograms(programIdsRequested, workingWorkGroup);
          if (CollectionUtils.isNotEmpty(runsUsingPrograms))
          {
            systemReferences.addRuns(runsUsingPrograms);
            systemReferences.addProgramIds(MipProgramType.mitigationMethod, programIdsRequested);
          }
		}
		
		List<Integer> timeBucketSchemeIdsRequested = cleanupRep.getTimeBucketIds();
		if (CollectionUtils.isNotEmpty(timeBucketSchemeIdsRequested))
		{
		  // Time bucket schemes are checked against modeling systems directly, and against runs
		  // through cash_flow_analysis.
		  checkForModelingSystem(timeBucketSchemeIdsRequested, "time_bucket_scheme_sk", "time_bucket_scheme", systemReferences);
		  List<SkNameId> runsUsingTimeBucketSchemes = 
		      getRunsUsingTimeBucketSchemes(timeBucketSchemeIdsRequested, workingWorkGroup);
		  if (CollectionUtils.isNotEmpty(runsUsingTimeBucketSchemes)) 
		  {
		      systemReferences.addRuns(runsUsingTimeBucketSchemes);
		  }
		}
		
		return systemReferences;
	}
  
  /**
   * Deletes the requested entities plus what getEntityReferences collected, within one
   * transaction. When the invalid references flag is set, nothing is deleted and a
   * MimBadRequestException of type INVALID_REFERENCES is thrown instead. Runs are deleted or
   * dissociated as in cleanModelingSystem, depending on includeRuns.
   */
  @Override
  public void cleanEntities(EntitiesCleanupRequestRep cleanupRep, boolean includeRuns) 
	{
	    SystemReferencesRep systemReferences = getEntityReferences(cleanupRep);
	    
	    // Refuse to clean anything if there are references that cannot be deleted.
	    if (systemReferences.isHasInvalidReferences()) 
	    {
	      throw new MimBadRequestException(MimErrorType.INVALID_REFERENCES,
	          MessageFormat.format(Messages.getString("SystemCleanupServiceImpl.Error.CleaningSystem.fmt"), 
	              Messages.getString("SystemCleanupServiceImpl.Error.InvalidReferences.txt")));
	    }
	    
        Collection<Integer> runIdsToDelete = null;
		Collection<Integer> runIdsToRetain = null;
		if (includeRuns)
		{
			runIdsToDelete = systemReferences.getRunIds();
		}
		else
		{
			runIdsToRetain = systemReferences.getRunIds();
		}
		// HashSets merge the requested keys with the referenced ones, so a map or group that was
		// both requested and found as a reference is deleted once.
		HashSet<Integer> modelGroupMapIdsToDelete = new HashSet<>();
		if (CollectionUtils.isNotEmpty(cleanupRep.getModelGroupMapIds())) 
		{
	        // When model group maps are requested, the delete set takes cleanupRep.getAllMapIds(),
	        // while only getModelGroupMapIds() is copied into systemReferences.
	        modelGroupMapIdsToDelete.addAll(cleanupRep.getAllMapIds());
		    // Added before the read below, so the referenced map keys already include the
		    // requested maps. systemReferences also carries them when it is later passed to
		    // dissociateRunInstances.
		    systemReferences.addModelGroupMapIds(cleanupRep.getModelGroupMapIds());
		}
		Collection<Integer> modelGroupMapIdsReferenced = systemReferences.getModelGroupMapIds();
		if (CollectionUtils.isNotEmpty(modelGroupMapIdsReferenced)) 
		{
            modelGroupMapIdsToDelete.addAll(modelGroupMapIdsReferenced);
		}
		HashSet<Integer> modelGroupIdsToDelete = new HashSet<>();
		if (CollectionUtils.isNotEmpty(cleanupRep.getModelGroupIds())) 
		{
		    modelGroupIdsToDelete.addAll(cleanupRep.getModelGroupIds());
		}
        Collection<Integer> modelGroupIdsReferenced = systemReferences.getModelGroupIds();
		if (CollectionUtils.isNotEmpty(modelGroupIdsReferenced)) 
		{
		    modelGroupIdsToDelete.addAll(modelGroupIdsReferenced);
		}
        HashSet<Integer> mitigationMapIdsToDelete = new HashSet<>();
		if (CollectionUtils.isNotEmpty(cleanupRep.getMitigationMapIds())) 
		{
		    mitigationMapIdsToDelete.addAll(cleanupRep.getMitigationMapIds());
            // Same step for mitigation maps: the requested keys enter systemReferences before its
            // mitigation map keys are read.
            systemReferences.addMitigationMapIds(cleanupRep.getMitigationMapIds());
		}
        Collection<Integer> mitigationMapIdsReferenced = systemReferences.getMitigationMapIds();
		if (CollectionUtils.isNotEmpty(mitigationMapIdsReferenced)) 
		{
		    mitigationMapIdsToDelete.addAll(mitigationMapIdsReferenced);
		}
        // Models, programs and time bucket schemes are deleted exactly as requested; no referenced
        // keys are merged into these.
        Collection<Integer> modelIdsToDelete = cleanupRep.getModelIds();
        Collection<Integer> programIdsToDelete = cleanupRep.getProgramIds();
        Collection<Integer> timeBucketSchemesToDelete = cleanupRep.getTimeBucketIds();
	    
	    TransactionDefinition def = new DefaultTransactionDefinition();
	    TransactionStatus status = transactionManager.getTransaction(def);
	    try 
	    {
	        // Delete all entities requested for cleanup along with their references.
	      if (CollectionUtils.isNotEmpty(runIdsToDelete)) 
	      {
            runInstanceService.deleteRunInstances(Arrays.asList(runIdsToDelete.toArray(new Integer[runIdsToDelete.size()])),false);
          }
	      else if (CollectionUtils.isNotEmpty(runIdsToRetain)) 
	      {
            runInstanceService.dissociateRunInstances(Arrays.asList(runIdsToRetain.toArray(new Integer[runIdsToRetain.size()])),systemReferences);
	      }
	      
          // Model group maps are deleted before mitigation maps.
          if (CollectionUtils.isNotEmpty(modelGroupMapIdsToDelete)) 
          {
            modelGroupMapService.deleteModelGroupMapping(
              Arrays.asList(modelGroupMapIdsToDelete.toArray(new Integer[modelGroupMapIdsToDelete.size()])), true);
          }
          if (CollectionUtils.isNotEmpty(mitigationMapIdsToDelete)) 
          {
              mitigationMapService.deleteMitigationMap(
                Arrays.asList(mitigationMapIdsToDelete.toArray(new Integer[mitigationMapIdsToDelete.size()])), true);
          }
          // Model group maps are deleted before model groups.
          if (CollectionUtils.isNotEmpty(modelGroupIdsToDelete)) 
          {
              modelService.deleteModelGroups(
                Arrays.asList(modelGroupIdsToDelete.toArray(new Integer[modelGroupIdsToDelete.size()])), true);
          }
          if (CollectionUtils.isNotEmpty(modelIdsToDelete)) 
          {
              modelService.deleteModels(
                Arrays.asList(modelIdsToDelete.toArray(new Integer[modelIdsToDelete.size()])), true);
          }
          if (CollectionUtils.isNotEmpty(programIdsToDelete)) 
          {
              mipProgramService.deleteProgramRep(
                Arrays.asList(programIdsToDelete.toArray(new Integer[programIdsToDelete.size()])), true);
          }
          if (CollectionUtils.isNotEmpty(timeBucketSchemesToDelete)) 
          {
              // Cash flow analysis rows that point at the schemes are deleted by raw SQL first, so
              // none still refers to a scheme when the scheme service deletes it. Example: schemes
              // [6,8] give "delete from cash_flow_analysis where time_bucket_scheme_sk in(6,8)".
              String idsList = "in(" + StringUtils.join(timeBucketSchemesToDelete, ',') + ")";
              String sql = "delete from cash_flow_analysis where time_bucket_scheme_sk " + idsList;
              jdbcTemplate.update(sql);
              timeBucketSchemeService.deleteTimeBucketSchemes(
                Arrays.asList(timeBucketSchemesToDelete.toArray(new Integer[timeBucketSchemesToDelete.size()])), true);
          }
	    } 
	    catch (MimException me)
	    {
	        // Failure handling matches cleanModelingSystem, but uses the CleaningSystem message
	        // format.
	        logger.error("Failed to clean system entities.", me);
	        transactionManager.rollback(status);
	        String message = MessageFormat.format(Messages.getString("SystemCleanupServiceImpl.Error.CleaningSystem.fmt"),me.getMessage());
	        throw new MimException(me,message);
	    }
	    catch (RuntimeException re)
	    {
	        logger.error("Failed to clean system entities.", re);
	        transactionManager.rollback(status);
	        throw re;
	    }
	    transactionManager.commit(status);
	}
  
   /**
    * Returns the subset of the request's program keys whose mip_program.type_cd equals
    * programType.name(), or null when the request has no program keys. Example: programs [3,4,5]
    * where only 4 is a computed method give [4] for computedMethod. Each call runs its own query.
    */
   private List<Integer> getProgramTypeIds(MipProgramType programType, EntitiesCleanupRequestRep cleanupRep)
   {
       // Get the program types requested for delete of the type requested.  This list might 
	   // contain a mix of process methods, funnel methods, etc.
	      
	   List<Integer> programTypeIds = null;
	   List<Integer> programIds = cleanupRep.getProgramIds();
	   if (CollectionUtils.isNotEmpty(programIds))
	   {
	      // Narrow down the alleged programs as being of the type requested.  No need to check for modeling systems
	      // if not even of the right type.
	      String inArray = "in(" + StringUtils.join(programIds, ',') + ")";
	      String sql = "select mip_program_sk from mip_program where mip_program_sk " + inArray + " and type_cd = ?";
	      programTypeIds = jdbcTemplate.queryForList(sql, new Object[] {programType.name()}, Integer.class);
	   }
	   return programTypeIds;
   }
   
   /**
    * Runs that have a mip_program_ref row for any of the given programs; the subquery skips rows
    * with a null run_instance_sk. There is no program type or modeling system filter here, so
    * every referencing run counts. Returns null for empty input.
    */
   private List<SkNameId> getRunsUsingPrograms(List<Integer> programSks, String workingWorkGroup) 
   {
       if (CollectionUtils.isEmpty(programSks))
       {
           return null;
       }
       String inArray = "in(" + StringUtils.join(programSks, ',') + ")";
       String sql = "select ri.run_instance_sk, ri.run_nm from run_instance ri where ri.run_instance_sk in (";
       sql += "select distinct run_instance_sk from mip_program_ref where mip_program_sk " + inArray + " and run_instance_sk IS NOT NULL)";
       List<SkNameId> runsUsingPrograms = jdbcTemplate.query(sql, new SkNameIdMapper("run_instance_sk", "run_nm"));
       return runsUsingPrograms;
   }
   
   /**
    * Converts each requested map key to an SkNameId of key and name by loading the map through
    * modelGroupMapService, one call per key. Raises the invalid flag for any map that belongs to a
    * modeling system. The result keeps the input order and any duplicates.
    */
   private Collection<SkNameId> getModelGroupMaps( List<Integer> modelGroupMapIds,SystemReferencesRep systemReferences) 
   {
	     // Convert model group map id to SkNameId
	     List<SkNameId> modelGroupMapReps = new ArrayList<>();
	     for (Integer mgmId : modelGroupMapIds)
	     {
	         ModelGroupMapRep referencedModelGroupMap = modelGroupMapService.getModelGroupMappingRep(mgmId);
	         modelGroupMapReps.add(new SkNameId(referencedModelGroupMap.getSk(),referencedModelGroupMap.getName()));
	         if (referencedModelGroupMap.isPartOfModelingSystem())
	         {
	           // Cannot delete this model group map since it belongs to a modeling system
	           systemReferences.setHasInvalidReferences(true);
	         }
	     }
	     return modelGroupMapReps;
   }
   
   /**
    * Sets the invalid references flag when at least one of the given rows has a non-null
    * modeling_system_sk; it never clears the flag. Table and key column are formatted into the SQL
    * and the keys inlined. Example: mip_program, mip_program_sk and [5,8] give "select count(*)
    * from mip_program where mip_program_sk in(5,8) and modeling_system_sk IS NOT NULL"; a count of
    * 1 sets the flag.
    */
   private void checkForModelingSystem(List<Integer> sksToCheck, String keyFieldToCheck, String tableToCheck, SystemReferencesRep systemReferences)
   {
       if (CollectionUtils.isEmpty(sksToCheck))
       {
           return;
       }
       String inArray = "in(" + StringUtils.join(sksToCheck, ',') + ")";
       String sqlFmt = "select count(*) from %s where %s " + inArray + " and modeling_system_sk IS NOT NULL";
       String sql = String.format(sqlFmt, tableToCheck,keyFieldToCheck);
       Integer count = jdbcTemplate.queryForObject(sql, Integer.class);
       if (count > 0)
       {
           systemReferences.setHasInvalidReferences(true);
       }
   }
   
   /**
    * Same as checkForModelingSystem, except a non-null content_package_sk also counts; it is used
    * for model groups.
    */
   private void checkForModelingSystemAndContentPackage(List<Integer> sksToCheck, String keyFieldToCheck, String tableToCheck, SystemReferencesRep systemReferences)
   {
	   if (CollectionUtils.isEmpty(sksToCheck))
	   {
		   return;
	   }
	   String inArray = "in(" + StringUtils.join(sksToCheck, ',') + ")";
	   String sqlFmt = "select count(*) from %s where %s " + inArray + " and (modeling_system_sk IS NOT NULL or content_package_sk IS NOT NULL)";
	   String sql = String.format(sqlFmt, tableToCheck,keyFieldToCheck);
	   Integer count = jdbcTemplate.queryForObject(sql, Integer.class);
	   if (count > 0)
	   {
		   systemReferences.setHasInvalidReferences(true);
	   }
   }
   /**
    * Finds model groups that contain any of the given models, with their modeling system and
    * content package names. Appends them to modelGroupsUsingModels, then adds that whole list to
    * systemReferences. Sets the invalid flag when the mapper reports cross references. Nothing
    * changes when no group contains the models.
    */
   private void getModelToModelGroupReferences(List<Integer> modelIds, 
       List<SkNameId> modelGroupsUsingModels, SystemReferencesRep systemReferences) 
   {
       if (CollectionUtils.isEmpty(modelIds))
       {
           return;
       }
       String inArray = "in(" + StringUtils.join(modelIds, ',') + ")";
       String sql = "select mg.model_group_sk, mg.model_group_nm, ms.modeling_system_nm, ms.modeling_system_version, cp.content_package_nm, cp.content_package_version from model_group mg ";
       sql += joinModelingSystemAndPackageString("mg", "mg");
       sql += " where mg.model_group_sk in(select distinct model_group_sk from model_group_x_model where model_sk " + inArray + ")";
       SkNameIdMapper mapper = new SkNameIdMapper("model_group_sk", "model_group_nm", true, true);
       List<SkNameId> referencingIds =  jdbcTemplate.query(sql, mapper);
       if (CollectionUtils.isNotEmpty(referencingIds))
       {
          modelGroupsUsingModels.addAll(referencingIds);
          systemReferences.addModelGroups(modelGroupsUsingModels);
          if (mapper.hasCrossRefs())
          {
            systemReferences.setHasInvalidReferences(true);
          }
       }
   }

@Override
public void validateCleanupRequest(EntitiesCleanupRequestRep entitiesCleanupRep)
{
  // Throws a VALUE_INVALID MimBadRequestException when the request reports no system entities;
  // getEntityReferences calls it before any query.
  if (!entitiesCleanupRep.hasSystemEntities())
  {
      throw new MimBadRequestException(MimErrorType.VALUE_INVALID,
          Messages.getString("SystemCleanupServiceImpl.Error.NothingToBeCleaned.txt"));
  }
}

/**
 * Runs linked to any of the schemes through cash_flow_analysis, ignoring analysis rows that have
 * no run. Returns null for empty input. Example: scheme [6] gives a subquery on
 * time_bucket_scheme_sk in(6).
 */
private List<SkNameId> getRunsUsingTimeBucketSchemes(List<Integer> schemeIds, String workingWorkGroup) 
{
    if (CollectionUtils.isEmpty(schemeIds))
    {
        return null;
    }
    String inArray = "in(" + StringUtils.join(schemeIds, ',') + ")";
    String sql = "select ri.run_instance_sk, ri.run_nm from run_instance ri where ri.run_instance_sk in (";
    sql += "select distinct run_instance_sk from cash_flow_analysis where time_bucket_scheme_sk " + inArray + " and run_instance_sk IS NOT NULL)";
    SkNameIdMapper mapper = new SkNameIdMapper("run_instance_sk", "run_nm");
    List<SkNameId> runsUsingTimeBucketSchemes = jdbcTemplate.query(sql, mapper);
    return runsUsingTimeBucketSchemes;
}

/**
 * Runs that list any of the given programs as a metric in run_x_metric_program; the distinct
 * subquery returns each run once. Returns null for empty input.
 */
private List<SkNameId> getRunsUsingBacktestingComputedMethods(List<Integer> methodIds, String workingWorkGroup) 
{
    if (CollectionUtils.isEmpty(methodIds))
    {
        return null;
    }
    
    String inMethodsArray = "in(" + StringUtils.join(methodIds, ',') + ")";
    String sql = "select ri.run_instance_sk, ri.run_nm from run_instance ri where ri.run_instance_sk in (";
    sql += "select distinct run_instance_sk from run_x_metric_program where mip_program_sk " + inMethodsArray + ")";
    SkNameIdMapper mapper = new SkNameIdMapper("run_instance_sk", "run_nm");
    List<SkNameId> runsUsingTimeBucketSchemes = jdbcTemplate.query(sql, mapper);
    return runsUsingTimeBucketSchemes;
}

/**
 * Chosen over the Collection overload whenever the argument's static type is a List. Returns null
 * for empty input; otherwise returns runs in the working work group whose referencingField is in
 * the list, without distinct.
 */
private Collection<SkNameId> getReferencingRuns(String referencingField, List<Integer> referencedIds, String workingWorkGroup) 
{
    if (CollectionUtils.isEmpty(referencedIds))
    {
        return null;
    }
    String inArray = "in(" + StringUtils.join(referencedIds, ',') + ")";
    String sql = String.format("select run_instance_sk, run_nm from run_instance where %s " + inArray + " and work_group_nm = ?", referencingField);
    List<SkNameId> referencingIds = jdbcTemplate.query(sql, new Object[] {workingWorkGroup},
      new SkNameIdMapper("run_instance_sk", "run_nm"));
    return referencingIds;
}

/**
 * Finds maps whose product_x_model_group rows contain any of the given groups and appends them to
 * the caller's list, which serves as an output parameter. Adds that list to systemReferences, and
 * sets the invalid flag if the mapper reports cross references. The list is left unchanged when
 * nothing matches.
 */
private void getModelGroupToModelGroupMapReferences(List<Integer> modelGroupIds, List<SkNameId> modelGroupMapsUsingModelGroups, SystemReferencesRep systemReferences) 
{
    if (CollectionUtils.isEmpty(modelGroupIds))
    {
        return;
    }
    String inArray = "in(" + StringUtils.join(modelGroupIds, ',') + ")";
    String sql = "select mgm.model_group_mapping_sk, mgm.model_group_mapping_nm, ms.modeling_system_nm, ms.modeling_system_version from model_group_mapping mgm ";
    sql += joinModelingSystemAndPackageString("mgm", null);
    sql += " where mgm.model_group_mapping_sk in(select distinct model_group_mapping_sk from product_x_model_group where model_group_sk " + inArray + ")";
    SkNameIdMapper mapper = new SkNameIdMapper("model_group_mapping_sk", "model_group_mapping_nm", true, false);
    List<SkNameId> referencingIds =  jdbcTemplate.query(sql, mapper);
    if (CollectionUtils.isNotEmpty(referencingIds))
    {
       modelGroupMapsUsingModelGroups.addAll(referencingIds);
       systemReferences.addModelGroupMaps(modelGroupMapsUsingModelGroups);
       if (mapper.hasCrossRefs())
       {
         systemReferences.setHasInvalidReferences(true);
       }
    }
}

/**
 * Builds the left join text appended to the lookups; each caller names the alias whose
 * modeling_system_sk and content_package_sk are joined. Example: ("mg", "mg") joins
 * modeling_system ms on mg.modeling_system_sk and content_package cp on mg.content_package_sk. A
 * null or empty second alias omits the content package join, so cp columns must not be selected
 * then. Left joins keep rows with no system or package, with null ms and cp columns. Trailing
 * spaces let the next clause be appended directly.
 */
private String joinModelingSystemAndPackageString(String modSysRefSynonym, @Nullable String contPkgRefSynonym) {
	String sql = String.format("left join modeling_system ms on %s.modeling_system_sk = ms.modeling_system_sk ", modSysRefSynonym);
	if (StringUtils.isNotEmpty(contPkgRefSynonym)) {
		sql += String.format("left join content_package cp on %s.content_package_sk = cp.content_package_sk ", contPkgRefSynonym);
	}
	return sql;
	
}

}
