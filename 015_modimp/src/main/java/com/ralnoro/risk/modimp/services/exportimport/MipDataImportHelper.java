package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.services.MimDataImportException;
import com.ralnoro.risk.modimp.services.exportimport.comparators.ModelGroupMapRepComparator;
import com.ralnoro.risk.modimp.services.exportimport.comparators.ModelGroupRepComparator;
import com.ralnoro.risk.modimp.services.exportimport.comparators.ModelRepComparator;
import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonLog;
import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonLogEntry;
import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.util.Messages;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Helper class to import entities from an import into the workgroup by re-assembling the entity objects for import and validating their status.
 */
public class MipDataImportHelper {

    /**
     * Statuses that count as conflicts when building the issues list and when deciding whether the
     * whole import may proceed.
     */
    private static final List<ImportDataStatusType> CONFLICT_STATUS_ORDER = Arrays.asList(
                    ImportDataStatusType.duplicateIdNoReassociate, ImportDataStatusType.duplicateIdNoReassociateContentCheckFail);

    /**
     * Statuses reported in the post-import status list, in this order.
     */
    private static final List<ImportDataStatusType> IMPORT_STATUS_ORDER = Arrays.asList(ImportDataStatusType.imported,
                    ImportDataStatusType.importedReassociated, ImportDataStatusType.notImported);

    /**
     * Statuses taken as acceptable to import. This list is not referenced in the code shown.
     */
    private static final List<ImportDataStatusType> CHECK_OK_TO_IMPORT_ORDER = Arrays.asList(ImportDataStatusType.noConflict,
                    ImportDataStatusType.duplicateIdReassociate);

    /**
     * Order in which entities should be processed in an import.
     */
    public static final List<ExportDataType> ENTITY_ORDER = Arrays.asList(ExportDataType.modelGroupMap, ExportDataType.modelGroup,
                    ExportDataType.model, ExportDataType.postProcessMethod, ExportDataType.preExecutionProgram, ExportDataType.postExecutionProgram,
                    ExportDataType.mitigationMap, ExportDataType.mitigationMethod);

    /**
     * Order in which entities should be processed in an import (for other OK to import entities)
     */
    private static final List<ExportDataType> OK_IMPORT_ENTITY_ORDER = Arrays.asList(ExportDataType.modelGroupMap, ExportDataType.modelGroup,
                    ExportDataType.postProcessMethod, ExportDataType.preExecutionProgram, ExportDataType.postExecutionProgram);

    /**
     * Template with four %s slots: the type_cd literal and three column names. The four ? values
     * are bound at query time in the order name, work group, system name, system version. Only
     * work_group_nm is qualified with the mp alias.
     */
    private static final String MS_PROGRAM_COUNT_QUERY = "select count(*) from mip_program mp left join modeling_system ms on (mp.modeling_system_sk=ms.modeling_system_sk) "
                    + "where type_cd = '%s' AND %s = ? AND mp.%s = ? AND %s = ? AND %s = ?";

    /**
     * The placeholders are filled once at class load, so only the four ? values vary per call.
     */
    private static final String MS_POSTPROCESS_METHOD_COUNT_QUERY = String.format(MS_PROGRAM_COUNT_QUERY, MipProgramType.postProcessMethod.name(),
                    "mip_program_nm", "work_group_nm", "modeling_system_nm",
                    "modeling_system_version");

    private static final String MS_PRE_EXEC_PROGRAM_COUNT_QUERY = String.format(MS_PROGRAM_COUNT_QUERY, MipProgramType.preExecutionProgram.name(),
                    "mip_program_nm", "work_group_nm", "modeling_system_nm",
                    "modeling_system_version");

    private static final String MS_POST_EXEC_PROGRAM_COUNT_QUERY = String.format(MS_PROGRAM_COUNT_QUERY, MipProgramType.postExecutionProgram.name(),
                    "mip_program_nm", "work_group_nm", "modeling_system_nm",
                    "modeling_system_version");

    private static final String MS_MITIGATION_METHOD_COUNT_QUERY = String.format(MS_PROGRAM_COUNT_QUERY, MipProgramType.mitigationMethod.name(),
                    "mip_program_nm", "work_group_nm", "modeling_system_nm",
                    "modeling_system_version");

    /**
     * Same shape as the program template, but the first slot is the table name and there is no
     * type_cd filter.
     */
    private static final String MS_ENTITY_COUNT_QUERY = "select count(*) from %s mp left join modeling_system ms on (mp.modeling_system_sk=ms.modeling_system_sk) "
                    + "where %s = ? AND mp.%s = ? AND %s = ? AND %s = ?";

    private static final String MS_MODEL_GROUP_MAP_COUNT_QUERY = String.format(MS_ENTITY_COUNT_QUERY, "model_group_mapping",
                    "model_group_mapping_nm", "work_group_nm", "modeling_system_nm",
                    "modeling_system_version");

    private static final String MS_MODEL_GROUP_COUNT_QUERY = String.format(MS_ENTITY_COUNT_QUERY, "model_group",
                    "model_group_nm", "work_group_nm", "modeling_system_nm",
                    "modeling_system_version");

    /**
     * Models are keyed by model_id rather than by a name column.
     */
    private static final String MS_MODEL_COUNT_QUERY = String.format(MS_ENTITY_COUNT_QUERY, "mim_model",
                    "model_id", "work_group_nm", "modeling_system_nm",
                    "modeling_system_version");

    private static final String MS_MITIGATION_MAP_COUNT_QUERY = String.format(MS_ENTITY_COUNT_QUERY, "mitigation_map",
                    "mitigation_map_nm", "work_group_nm", "modeling_system_nm",
                    "modeling_system_version");

    // non-modeling-system count queries
    private static final String POSTPROCESS_METHOD_COUNT_QUERY = "select mip_program_sk"
                    + " from "
                    + "mip_program where lower(mip_program_nm) = ? AND "
                    + "work_group_nm = ? and type_cd='" + MipProgramType.postProcessMethod.name()+"' AND "
                    + "modeling_system_sk IS NULL";

    private static final String PRE_EXEC_PROGRAM_COUNT_QUERY = "select mip_program_sk"
                    + " from mip_program"
                    + " where lower(mip_program_nm) = ? AND "
                    + "work_group_nm = ? and type_cd='" + MipProgramType.preExecutionProgram.name()+"' AND "
                    + "modeling_system_sk IS NULL";

    private static final String POST_EXEC_PROGRAM_COUNT_QUERY = "select mip_program_sk"
                    + " from mip_program where lower(mip_program_nm"
                    + ") = ? AND "
                    + "work_group_nm = ? and type_cd='" + MipProgramType.postExecutionProgram.name()+"' AND "
                    + "modeling_system_sk IS NULL";

    private static final String MODEL_GROUP_MAP_COUNT_QUERY = "select model_group_mapping_sk"
                    + " from model_group_mapping"
                    + " where lower(model_group_mapping_nm) = ? AND "
                    + "work_group_nm = ? " + " AND modeling_system_sk IS NULL";

    private static final String MODEL_GROUP_COUNT_QUERY = "select model_group_sk"
                    + " from model_group"
                    + " where lower(model_group_nm) = ? AND "
                    + "work_group_nm = ? " + " AND modeling_system_sk IS NULL";

    private static final String MODEL_COUNT_QUERY = "select model_sk"
                    + " from mim_model"
                    + " where lower(model_id) = ? " + "AND "
                    + "work_group_nm = ? " + " AND modeling_system_sk IS NULL";

    private static final String MITIGATION_METHOD_COUNT_QUERY = "select mip_program_sk"
                    + " from "
                    + "mip_program where lower(mip_program_nm) = ? AND "
                    + "work_group_nm = ? and type_cd='" + MipProgramType.mitigationMethod.name()+"' AND "
                    + "modeling_system_sk IS NULL";

    private static final String MITIGATION_MAP_COUNT_QUERY = "select mitigation_map_sk"
                    + " from mitigation_map"
                    + " where lower(mitigation_map_nm) = ? AND "
                    + "work_group_nm = ? " + " AND modeling_system_sk IS NULL";

    /**
     * Map of entities available for import (deserialized from import data)
     */
    private Map<ExportDataType, Collection<?>> importEntityMap;

    /**
     * Original marker for the exported data
     */
    private ExportMarker exportMarker;

    /**
     * Structure to keep track of the mapping of the entity identifier based on a key made up of the ExportDataType value and the actual entity id.
     */
    private ImportDataValidationMultiKeyMap importValidationsMap;

    /**
     * Export/import service instance
     */
    private BaseExportImportService exportImportService;

    /**
     * Spring JdbcTemplate instance
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Detected conflicts?
     */
    private boolean conflictsDetected = false;

    /**
     * Work Group Name (where import will happen)
     */
    private String workGroupName;

    /**
     * Is this an import of modeling system data?
     */
    private boolean modelingSystemFlag = false;

    /**
     * Modeling System summary metadata
     */
    private ModelingSystemSummaryRep modelingSystemSummary;

    /**
     * Consolidated comparison structure (used for equality checks against existing entities)
     */
    private RepComparisonLog<RepComparisonLogEntry> masterCompareLog;

    /**
     * Import/dataset name
     */
    private String importName;

    /**
     * Constructor
     *
     * @param exportImportService
     *            export/import service implementation
     * @param jdbcTemplate
     *            JdbcTemplate implementation
     * @param workGroupName
     *            where are we importing into
     * @param modelingSystemFlag
     *            is this an import of modeling system data
     * @param importName
     *            import/dataset name
     */
    public MipDataImportHelper(BaseExportImportService exportImportService, JdbcTemplate jdbcTemplate, String workGroupName,
                    boolean modelingSystemFlag, String importName) {
        super();
        this.exportImportService = exportImportService;
        this.jdbcTemplate = jdbcTemplate;
        this.workGroupName = workGroupName;
        this.modelingSystemFlag = modelingSystemFlag;
        this.importName = importName;
        // Starts empty. Each addImportContainer call fills one data type, and a later call for the
        // same type replaces the earlier collection.
        importEntityMap = new HashMap<>();
        importValidationsMap = new ImportDataValidationMultiKeyMap();
    }

    /**
     * Reassemble the entities into a multilevel map structure based on the parsed reps. Each entity from an import is assigned a unique rep for import, and
     * its children or parent entities are linked in. This structure is then used to validate the import and execute it. This method must be executed prior to
     * the validation and prior to the actual import.
     */
    public void reassembleImportsAndCreateValidations() {
        // Order matters. Model groups are linked to their models first, and then the maps reuse
        // those group validations. The create* steps only add records for entities that are still
        // unkeyed, so they must run last. This must run before validateEntitiesToImport, which
        // dereferences the validation for each entity without a null check.
        reassembleModelGroups();
        reassembleModelGroupMaps();
        reassembleMitigationMaps();
        createValidationsForNonAssociatedModelGroups();
        createValidationsForDanglingModels();
        createValidationsForPostprocessMethods();
        createValidationsForPreExecutionPrograms();
        createValidationsForPostExecutionPrograms();
        createValidationsForMitigationMethods();
    }

    /**
     * Reassemble model group entities and link all relations into a multilevel map structure.
     */
    private void reassembleModelGroups() {

        ImportDataValidation modelGroupValidation = null;
        ImportDataValidation modelValidation = null;

        // if there are no models, no need for any checks
        Collection<ModelRep> mReps = getModels();

        // Only null is checked, so an empty model list still walks the groups. findModel iterates
        // the model collection and would throw if that collection were absent.
        if (mReps != null) {

            Collection<ModelGroupRep> mgReps = getModelGroups();

            if (CollectionUtils.isNotEmpty(mgReps)) {

                for (ModelGroupRep mgRep : mgReps) {

                    // make group key
                    modelGroupValidation = (ImportDataValidation) importValidationsMap.get(ExportDataType.modelGroup, mgRep.getName());

                    if (modelGroupValidation == null) {

                        // create new validation
                        modelGroupValidation = new ImportDataValidation(ExportDataType.modelGroup, mgRep, mgRep.getName());
                        importValidationsMap.put(ExportDataType.modelGroup, mgRep.getName(), modelGroupValidation);
                    }

                    // iterate thru each model in group replacing the id-only model rep with the actual model

                    for (ModelGroupModelRep modelGroupModelRep : mgRep.getModelGroupModels()) {

                        // The group holds id-only model stubs. The id is resolved against the
                        // imported models, and a model absent from the import is skipped, leaving
                        // its stub in place.
                        ModelRep mRep = findModel(modelGroupModelRep.getModel().getId());

                        if (mRep != null) {

                            // replace model rep with actual model rep
                            modelGroupModelRep.setModel(mRep);

                            // make model key
                            modelValidation = (ImportDataValidation) importValidationsMap.get(ExportDataType.model, mRep.getModelId());

                            if (modelValidation == null) {

                                // create new validation
                                modelValidation = new ImportDataValidation(ExportDataType.model, mRep, mRep.getModelId());

                                // connect model to model group

                                modelValidation.addParentValidation(modelGroupValidation);
                                // Links are added in both directions. A model in several groups
                                // gets one validation with several parents.
                                modelGroupValidation.addChildValidation(modelValidation);
                                importValidationsMap.put(ExportDataType.model, mRep.getModelId(), modelValidation);

                            } else {

                                // connect model to model group
                                modelGroupValidation.addChildValidation(modelValidation);

                                modelValidation.addParentValidation(modelGroupValidation);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reassemble mitigation maps and map items.
     */
    private void reassembleMitigationMaps() {

        Collection<MitigationMapRep> mitigationMapReps = getMitigationMaps();

        // Each map gets its validation record; the map items are resolved only when the import
        // also carries mitigation methods. Otherwise the id-only method stubs stay in place and no
        // method validations are made here.
        if (CollectionUtils.isNotEmpty(mitigationMapReps)) {

            // create a mitigation method validation record for each mitigation method referenced by the mitigation map
            Collection<MipProgramRep> mitigationMethodReps = getMitigationMethods();

            ImportDataValidation mitigationMapValidation = null;

            for (MitigationMapRep mitigationMapRep : mitigationMapReps) {

                // validation key based on map name
                mitigationMapValidation = (ImportDataValidation) importValidationsMap.get(ExportDataType.mitigationMap, mitigationMapRep.getName());

                if (mitigationMapValidation == null) {
                    // create new validation record
                    mitigationMapValidation = new ImportDataValidation(ExportDataType.mitigationMap, mitigationMapRep, mitigationMapRep.getName());
                    importValidationsMap.put(ExportDataType.mitigationMap, mitigationMapRep.getName(), mitigationMapValidation);
                }

                if (CollectionUtils.isNotEmpty(mitigationMethodReps)) {
                    Collection<MitigationMapItemRep> mapEntries = mitigationMapRep.getMapEntries();

                    for (MitigationMapItemRep mapItemRep : mapEntries) {
                        // Each map item must carry a method stub; a null method throws here.
                        int methodId = mapItemRep.getMethod().getId();

                        MipProgramRep programRep = findMitigationMethod(methodId);

                        if (programRep != null) {
                            // This always overwrites any earlier method validation under the same
                            // name. A method used by several items or maps ends with the record
                            // from the last one, and createValidationsForMitigationMethods then
                            // skips it.
                            ImportDataValidation mitigationMethodValidation = new ImportDataValidation(ExportDataType.mitigationMethod, programRep,
                                            programRep.getName());
                            importValidationsMap.put(ExportDataType.mitigationMethod, programRep.getName(), mitigationMethodValidation);
                            // update rep
                            mapItemRep.setMethod(programRep);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reassemble model group maps and link all relations into a multilevel map structure.
     */
    private void reassembleModelGroupMaps() {

        ImportDataValidation modelGroupMapValidation = null;
        ImportDataValidation modelGroupValidation = null;

        // if there are no model groups, no need for any checks
        Collection<ModelGroupRep> mgReps = getModelGroups();

        // Maps are linked only when the import has model groups, since findModelGroup iterates the
        // group collection.
        if (CollectionUtils.isNotEmpty(mgReps)) {

            Collection<ModelGroupMapRep> mgmReps = getModelGroupMaps();

            if (CollectionUtils.isNotEmpty(mgmReps)) {

                for (ModelGroupMapRep mgmRep : mgmReps) {

                    // model group map key
                    modelGroupMapValidation = (ImportDataValidation) importValidationsMap.get(ExportDataType.modelGroupMap, mgmRep.getName());

                    if (modelGroupMapValidation == null) {

                        // create new model group map validation
                        modelGroupMapValidation = new ImportDataValidation(ExportDataType.modelGroupMap, mgmRep, mgmRep.getName());
                        importValidationsMap.put(ExportDataType.modelGroupMap, mgmRep.getName(), modelGroupMapValidation);
                    }

                    // iterate thru each model group in model group map replacing the id-only model group rep with the actual model group

                    Collection<ProductModelGroupRep> pmgReps = mgmRep.getMapEntries();

                    for (ProductModelGroupRep pmgRep : pmgReps) {

                        // The id-only group stub is swapped for the imported group when it is
                        // found. A group missing from the import is skipped and keeps its stub.
                        ModelGroupRep mgRep = findModelGroup(pmgRep.getModelGroup().getId());

                        if (mgRep != null) {

                            // replace model group rep with actual model group rep
                            pmgRep.setModelGroup(mgRep);

                            // make model group key
                            modelGroupValidation = (ImportDataValidation) importValidationsMap.get(ExportDataType.modelGroup, mgRep.getName());

                            if (modelGroupValidation == null) {

                                // create new model group validation
                                modelGroupValidation = new ImportDataValidation(ExportDataType.modelGroup, mgRep, mgRep.getName());

                                // connect model group to model group map

                                if (modelGroupMapValidation != null) {
                                    modelGroupValidation.addParentValidation(modelGroupMapValidation);
                                }

                                importValidationsMap.put(ExportDataType.modelGroup, mgRep.getName(), modelGroupValidation);

                            } else {

                                // connect model group to model group map
                                modelGroupValidation.addParentValidation(modelGroupMapValidation);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Create model group validations for all model groups that are NOT present on any model group map in the import (they should still have a validation record
     * so we can report on them)
     */
    private void createValidationsForNonAssociatedModelGroups() {

        ImportDataValidation modelGroupValidation = null;

        Collection<ModelGroupRep> mgReps = getModelGroups();

        if (CollectionUtils.isNotEmpty(mgReps)) {

            for (ModelGroupRep mgRep : mgReps) {

                ImportDataValidation existingMgValidation = (ImportDataValidation) importValidationsMap.get(ExportDataType.modelGroup, mgRep.getName());

                // Groups already reached through a map or through model linking keep their
                // existing record.
                if (existingMgValidation == null) {
                    // create new model group validation
                    modelGroupValidation = new ImportDataValidation(ExportDataType.modelGroup, mgRep, mgRep.getName());
                    importValidationsMap.put(ExportDataType.modelGroup, mgRep.getName(), modelGroupValidation);
                }
            }
        }
    }

    /**
     * Create model validations for all models that are not included on any Model Group.
     */
    private void createValidationsForDanglingModels() {
        ImportDataValidation modelValidation = null;
        // make model key - models that are not linked to any model group
        Collection<ModelRep> mReps = getModels();

        if (CollectionUtils.isNotEmpty(mReps)) {

            ImportDataValidation existingModelValidation = null;

            for (ModelRep mRep : mReps) {
                existingModelValidation = (ImportDataValidation) importValidationsMap.get(ExportDataType.model, mRep.getModelId());
                // Models reached through a group already have a record, so only models on no group
                // are added here.
                if (existingModelValidation == null) {
                    // create new validation
                    modelValidation = new ImportDataValidation(ExportDataType.model, mRep, mRep.getModelId());
                    importValidationsMap.put(ExportDataType.model, mRep.getModelId(), modelValidation);
                }
            }
        }
    }

    /**
     * Create validations for postprocess methods that are in the import.
     */
    private void createValidationsForPostprocessMethods() {

        Collection<MipProgramRep> ppmReps = getPostprocessMethods();

        // Only null is guarded. An empty collection just skips the loop.
        if (ppmReps != null) {

            for (MipProgramRep ppmRep : ppmReps) {

                ImportDataValidation existingPostprocessMethodValidation = (ImportDataValidation) importValidationsMap
                                .get(ExportDataType.postProcessMethod, ppmRep.getName());

                if (existingPostprocessMethodValidation == null) {
                    ImportDataValidation postprocessMethodValidation = new ImportDataValidation(ExportDataType.postProcessMethod, ppmRep,
                                    ppmRep.getName());
                    importValidationsMap.put(ExportDataType.postProcessMethod, ppmRep.getName(), postprocessMethodValidation);
                }
            }
        }
    }

    /**
     * Create validations for pre-execution programs that are in the import.
     */
    private void createValidationsForPreExecutionPrograms() {

        Collection<MipProgramRep> preExecProgramReps = getPreExecutionPrograms();

        if (preExecProgramReps != null) {

            for (MipProgramRep programRep : preExecProgramReps) {

                ImportDataValidation existingPreExecProgramValidation = (ImportDataValidation) importValidationsMap
                                .get(ExportDataType.preExecutionProgram, programRep.getName());

                if (existingPreExecProgramValidation == null) {
                    ImportDataValidation preExecProgramValidation = new ImportDataValidation(ExportDataType.preExecutionProgram, programRep,
                                    programRep.getName());
                    importValidationsMap.put(ExportDataType.preExecutionProgram, programRep.getName(), preExecProgramValidation);
                }
            }
        }
    }

    /**
     * Create validations for post-execution programs that are in the import.
     */
    private void createValidationsForPostExecutionPrograms() {

        Collection<MipProgramRep> postExecProgramReps = getPostExecutionPrograms();

        if (postExecProgramReps != null) {

            for (MipProgramRep programRep : postExecProgramReps) {

                ImportDataValidation existingPostExecProgramValidation = (ImportDataValidation) importValidationsMap
                                .get(ExportDataType.postExecutionProgram, programRep.getName());

                if (existingPostExecProgramValidation == null) {
                    ImportDataValidation postExecProgramValidation = new ImportDataValidation(ExportDataType.postExecutionProgram, programRep,
                                    programRep.getName());
                    importValidationsMap.put(ExportDataType.postExecutionProgram, programRep.getName(), postExecProgramValidation);
                }
            }
        }
    }

    /**
     * Create validations for mitigation methods that are in the import.
     */
    private void createValidationsForMitigationMethods() {

        Collection<MipProgramRep> mitigationMethodReps = getMitigationMethods();

        if (mitigationMethodReps != null) {

            for (MipProgramRep programRep : mitigationMethodReps) {

                ImportDataValidation existingMitigationMethodValidation = (ImportDataValidation) importValidationsMap
                                .get(ExportDataType.mitigationMethod, programRep.getName());

                if (existingMitigationMethodValidation == null) {
                    ImportDataValidation mitigationMethodValidation = new ImportDataValidation(ExportDataType.mitigationMethod, programRep,
                                    programRep.getName());
                    importValidationsMap.put(ExportDataType.mitigationMethod, programRep.getName(), mitigationMethodValidation);
                }
            }
        }
    }

    /**
     * Add imported data box
     * 
     * @param dataType
     *            data type
     * @param repsContainer
     *            reps container
     */
    public void addImportContainer(ExportDataType dataType, ExportContainer<?> repsContainer) {

        // pick up export marker: first holder will win
        if (this.exportMarker == null) {
            ExportMarker theExportMarker = repsContainer.getExportMarker();
            if (theExportMarker != null) {
                this.exportMarker = theExportMarker;
            }
        }

        // The collection is stored as given, not copied, so the reassembly steps change the
        // caller's reps in place.
        importEntityMap.put(dataType, repsContainer.getExports());
    }

    /**
     * Model Group Maps
     * 
     * @return collection of model group maps
     */
    @SuppressWarnings("unchecked")
    public Collection<ModelGroupMapRep> getModelGroupMaps() {
        return (Collection<ModelGroupMapRep>) importEntityMap.get(ExportDataType.modelGroupMap);
    }

    /**
     * Model Groups
     * 
     * @return collection of model groups
     */
    @SuppressWarnings("unchecked")
    public Collection<ModelGroupRep> getModelGroups() {
        return (Collection<ModelGroupRep>) importEntityMap.get(ExportDataType.modelGroup);
    }

    /**
     * Models
     * 
     * @return collection of models
     */
    @SuppressWarnings("unchecked")
    public Collection<ModelRep> getModels() {
        return (Collection<ModelRep>) importEntityMap.get(ExportDataType.model);
    }

    /**
     * Postprocess Methods
     * 
     * @return collection of postprocess methods
     */
    @SuppressWarnings("unchecked")
    public Collection<MipProgramRep> getPostprocessMethods() {
        return (Collection<MipProgramRep>) importEntityMap.get(ExportDataType.postProcessMethod);
    }

    /**
     * Pre-Execution Programs
     * 
     * @return collection of pre-execution programs
     */
    @SuppressWarnings("unchecked")
    public Collection<MipProgramRep> getPreExecutionPrograms() {
        return (Collection<MipProgramRep>) importEntityMap.get(ExportDataType.preExecutionProgram);
    }

    /**
     * Post-Execution Programs
     * 
     * @return collection of post-execution programs
     */
    @SuppressWarnings("unchecked")
    public Collection<MipProgramRep> getPostExecutionPrograms() {
        return (Collection<MipProgramRep>) importEntityMap.get(ExportDataType.postExecutionProgram);
    }

    /**
     * Mitigation methods
     * 
     * @return collection of mitigation methods
     */
    @SuppressWarnings("unchecked")
    public Collection<MipProgramRep> getMitigationMethods() {
        return (Collection<MipProgramRep>) importEntityMap.get(ExportDataType.mitigationMethod);
    }

    /**
     * Mitigation maps
     * 
     * @return collection of mitigation maps
     */
    @SuppressWarnings("unchecked")
    public Collection<MitigationMapRep> getMitigationMaps() {
        return (Collection<MitigationMapRep>) importEntityMap.get(ExportDataType.mitigationMap);
    }

    /**
     * Are there imported reps for the specified data type?
     * 
     * @param dataTypeToCheck
     *            data type to examine (reps must be present to return true)
     * @return true if reps are found
     */
    public boolean hasImportedData(ExportDataType dataTypeToCheck) {
        // Both a null and an empty collection count as no data.
        return CollectionUtils.isNotEmpty(importEntityMap.get(dataTypeToCheck));
    }

    /**
     * Is there any data present in this import?
     */
    public boolean hasImportedData() {
        return hasImportedData(ExportDataType.modelGroupMap) || hasImportedData(ExportDataType.modelGroup) || hasImportedData(ExportDataType.model)
                        || hasImportedData(ExportDataType.postProcessMethod) || hasImportedData(ExportDataType.preExecutionProgram)
                        || hasImportedData(ExportDataType.postExecutionProgram) || hasImportedData(ExportDataType.mitigationMap)
                        || hasImportedData(ExportDataType.mitigationMethod);
    }

    /**
     * Update modeling system info for all entities about to be imported
     * 
     * @param modelingSystemRep
     *            modeling system rep
     */
    public void updateModelingSystems(ModelingSystemRep modelingSystemRep) {
        // model group map
        if (hasImportedData(ExportDataType.modelGroupMap)) {
            @SuppressWarnings("unchecked")
            Collection<ModelGroupMapRep> modelGroupMaps = (Collection<ModelGroupMapRep>) importEntityMap.get(ExportDataType.modelGroupMap);
            for (ModelGroupMapRep mgmRep : modelGroupMaps) {
                mgmRep.setModelingSystem(modelingSystemRep);
            }
        }

        // model group
        if (hasImportedData(ExportDataType.modelGroup)) {
            @SuppressWarnings("unchecked")
            Collection<ModelGroupRep> modelGroups = (Collection<ModelGroupRep>) importEntityMap.get(ExportDataType.modelGroup);
            for (ModelGroupRep mgRep : modelGroups) {
                mgRep.setModelingSystem(modelingSystemRep);
            }
        }

        // model
        if (hasImportedData(ExportDataType.model)) {
            @SuppressWarnings("unchecked")
            Collection<ModelRep> models = (Collection<ModelRep>) importEntityMap.get(ExportDataType.model);
            for (ModelRep mRep : models) {
                mRep.setModelingSystem(modelingSystemRep);
            }
        }

        // postProcessMethod
        if (hasImportedData(ExportDataType.postProcessMethod)) {
            @SuppressWarnings("unchecked")
            Collection<MipProgramRep> postProcessMethods = (Collection<MipProgramRep>) importEntityMap.get(ExportDataType.postProcessMethod);
            for (MipProgramRep ppmRep : postProcessMethods) {
                ppmRep.setModelingSystem(modelingSystemRep);
            }
        }

        // preExecutionProgram
        if (hasImportedData(ExportDataType.preExecutionProgram)) {
            @SuppressWarnings("unchecked")
            Collection<MipProgramRep> preExecutionPrograms = (Collection<MipProgramRep>) importEntityMap.get(ExportDataType.preExecutionProgram);
            for (MipProgramRep progRep : preExecutionPrograms) {
                progRep.setModelingSystem(modelingSystemRep);
            }
        }

        // postExecutionProgram
        if (hasImportedData(ExportDataType.postExecutionProgram)) {
            @SuppressWarnings("unchecked")
            Collection<MipProgramRep> postExecutionPrograms = (Collection<MipProgramRep>) importEntityMap.get(ExportDataType.postExecutionProgram);
            for (MipProgramRep progRep : postExecutionPrograms) {
                progRep.setModelingSystem(modelingSystemRep);
            }
        }

        // mitigationMethod
        if (hasImportedData(ExportDataType.mitigationMethod)) {
            @SuppressWarnings("unchecked")
            Collection<MipProgramRep> mitigationMethods = (Collection<MipProgramRep>) importEntityMap.get(ExportDataType.mitigationMethod);
            for (MipProgramRep progRep : mitigationMethods) {
                progRep.setModelingSystem(modelingSystemRep);
            }
        }

        // mitigationMap
        if (hasImportedData(ExportDataType.mitigationMap)) {
            @SuppressWarnings("unchecked")
            Collection<MitigationMapRep> mitigationMaps = (Collection<MitigationMapRep>) importEntityMap.get(ExportDataType.mitigationMap);
            for (MitigationMapRep mapRep : mitigationMaps) {
                mapRep.setModelingSystem(modelingSystemRep);
            }
        }
    }

    /**
     * Given a model group database id, find it in the list of model groups coming in for import.
     * 
     * @param idToCheck
     *            database id to check for
     * @return model group if found
     */
    private ModelGroupRep findModelGroup(int idToCheck) {
        // This assumes model groups were imported: a null collection throws. Callers check for it
        // first. Matching is by the database id from the export, and the first match wins.
        for (Object obj : importEntityMap.get(ExportDataType.modelGroup)) {
            ModelGroupRep mgRep = (ModelGroupRep) obj;
            if (mgRep.getId() == idToCheck) {
                return mgRep;
            }
        }
        return null;
    }

    /**
     * Given a model database id, find it in the list of models coming in for import.
     * 
     * @param idToCheck
     *            database id to check for
     * @return model if found
     */
    private ModelRep findModel(int idToCheck) {
        // This assumes models were imported: a null collection throws. reassembleModelGroups
        // checks for null before calling it.
        for (Object obj : importEntityMap.get(ExportDataType.model)) {
            ModelRep mRep = (ModelRep) obj;
            if (mRep.getId() == idToCheck) {
                return mRep;
            }
        }
        return null;
    }

    /**
     * Given a mitigation method database id, find it in the list of mitigation method coming in for import.
     * 
     * @param idToCheck
     *            database id to check for
     * @return mitigation method if found
     */
    private MipProgramRep findMitigationMethod(int idToCheck) {
        // This assumes mitigation methods were imported: a null collection throws. The caller
        // checks that they are non-empty first.
        for (Object obj : importEntityMap.get(ExportDataType.mitigationMethod)) {
            MipProgramRep programRep = (MipProgramRep) obj;
            if (programRep.getId() == idToCheck) {
                return programRep;
            }
        }
        return null;
    }

    /**
     * Create an ImportDataRep instance that can be serialized into text for GUI consumption.
     * 
     * @return ImportDataRep instance
     */
    public ImportDataRep getImportDataRep() {

        ImportDataRep idRep = new ImportDataRep();

        // Models are not added to this rep directly. They stay reachable only through their model
        // groups.
        idRep.addImportEntities(ExportDataType.modelGroupMap, getModelGroupMaps());
        idRep.addImportEntities(ExportDataType.modelGroup, getModelGroups());
        idRep.addImportEntities(ExportDataType.postProcessMethod, getPostprocessMethods());
        idRep.addImportEntities(ExportDataType.preExecutionProgram, getPreExecutionPrograms());
        idRep.addImportEntities(ExportDataType.postExecutionProgram, getPostExecutionPrograms());
        idRep.addImportEntities(ExportDataType.mitigationMap, getMitigationMaps());
        idRep.addImportEntities(ExportDataType.mitigationMethod, getMitigationMethods());

        // All export details come from the first marker picked up in addImportContainer. Without
        // one, they stay unset.
        if (this.exportMarker != null) {
            idRep.setExportDateTime(this.exportMarker.getDateTimeExported());
            idRep.setExportUserId(this.exportMarker.getExportUserId());
            idRep.setExportUserName(this.exportMarker.getExportUserName());
            idRep.setExportWorkGroupName(this.exportMarker.getWorkGroup());
            idRep.setExportMipVersion(this.exportMarker.getMipVersion());
        }

        if (this.modelingSystemSummary != null) {
            idRep.setModelingSystemSummary(this.modelingSystemSummary);
        }

        return idRep;
    }

    /**
     * Check entities in the import dataset and validate their "importability" (i.e. is this something we can load or is it an error).
     * 
     * @param importName
     *            name of data resource being imported
     * @throws MimDataImportException
     *             when something goes very wrong
     */
    public void validateEntitiesToImport(String importName)
                    throws MimDataImportException {

        // The master log is created only for non-modeling-system imports. Only that path calls
        // masterCompareLog.addAll, so leaving it null in modeling-system mode is not dereferenced
        // here. The log names the import as the source and the system as the target.
        if (!modelingSystemFlag) {
            // set up a master log object for all comparisons made

            // switch source & target for compare
            this.masterCompareLog = new RepComparisonLog<RepComparisonLogEntry>(importName, Messages.getString("MipDataImportHelper.System.txt")); //$NON-NLS-1$
        }

        // take in entities by type

        // postprocess methods
        if (hasImportedData(ExportDataType.postProcessMethod)) {
            // Each validator runs only when its type has data, so the loops below never see a null
            // collection.
            validatePostProcessMethods();
        }

        // pre-execution programs
        if (hasImportedData(ExportDataType.preExecutionProgram)) {
            validatePreExecutionPrograms();
        }

        // post-execution programs
        if (hasImportedData(ExportDataType.postExecutionProgram)) {
            validatePostExecutionPrograms();
        }

        // model group maps
        if (hasImportedData(ExportDataType.modelGroupMap)) {
            validateModelGroupMaps();
        }

        // model groups
        if (hasImportedData(ExportDataType.modelGroup)) {
            validateModelGroups();
        }

        // models
        if (hasImportedData(ExportDataType.model)) {
            validateModels();
        }

        // mitigation maps
        if (hasImportedData(ExportDataType.mitigationMap)) {
            validateMitigationMaps();
        }

        // mitigation methods
        if (hasImportedData(ExportDataType.mitigationMethod)) {
            validateMitigationMethods();
        }
    }

    /**
     * Validate Post Process Methods
     * 
     * @throws MimDataImportException
     *             when something goes very wrong
     */
    private void validatePostProcessMethods()
                    throws MimDataImportException {
        Collection<MipProgramRep> postprocessMethodsToImport = getPostprocessMethods();
        for (MipProgramRep ppmRepToValidate : postprocessMethodsToImport) {
            // validation map key based on ExportDataType and pp method name
            ImportDataValidation importDataValidation = (ImportDataValidation) importValidationsMap.get(ExportDataType.postProcessMethod,
                            ppmRepToValidate.getName());
            boolean conflictEntityExists = false;
            if (modelingSystemFlag) {
                // In modeling-system mode, any existing entity with the same name, work group and
                // system version counts as a conflict. No comparison is recorded.
                conflictEntityExists = detectExistingModelingSystemEntityMatch(ExportDataType.postProcessMethod, ppmRepToValidate.getName(),
                                ppmRepToValidate.getModelingSystemName(), ppmRepToValidate.getModelingSystemVersion());
            } else {
                Integer key = detectExistingEntityMatch(ExportDataType.postProcessMethod, ppmRepToValidate.getName());
                if (key != null) {
                    // A key alone is not enough. The entity must also load through the service
                    // before it counts as a conflict.
                    MipProgramRep existingRep = exportImportService.getPostprocessMethod(key);
                    if (existingRep != null) {
                        conflictEntityExists = true;
                    }
                }
            }
            if (conflictEntityExists) {
                // Every entity must have a validation record from
                // reassembleImportsAndCreateValidations, or this throws on null.
                importDataValidation.setHasExistingEntity();
                // The flag is sticky and never reset, so one conflict of any type makes
                // hasConflicts true.
                conflictsDetected = true;
            }
        }
    }

    /**
     * Validate Pre-Execution Programs
     * 
     * @throws MimDataImportException
     *             when something goes very wrong
     */
    private void validatePreExecutionPrograms()
                    throws MimDataImportException {
        Collection<MipProgramRep> preExecProgramsToImport = getPreExecutionPrograms();
        for (MipProgramRep preExecProgramToValidate : preExecProgramsToImport) {
            // validation map key based on ExportDataType and pre-exec program name
            ImportDataValidation importDataValidation = (ImportDataValidation) importValidationsMap.get(ExportDataType.preExecutionProgram,
                            preExecProgramToValidate.getName());
            boolean conflictEntityExists = false;
            if (modelingSystemFlag) {
                conflictEntityExists = detectExistingModelingSystemEntityMatch(ExportDataType.preExecutionProgram, preExecProgramToValidate.getName(),
                                preExecProgramToValidate.getModelingSystemName(), preExecProgramToValidate.getModelingSystemVersion());
            } else {
                Integer key = detectExistingEntityMatch(ExportDataType.preExecutionProgram, preExecProgramToValidate.getName());
                if (key != null) {
                    // Pre-execution programs are loaded through the generic program lookup, while
                    // postprocess methods use their own lookup.
                    MipProgramRep existingRep = exportImportService.getMipProgramRep(key);
                    if (existingRep != null) {
                        conflictEntityExists = true;
                    }
                }
            }
            if (conflictEntityExists) {
                importDataValidation.setHasExistingEntity();
                conflictsDetected = true;
            }
        }
    }

    /**
     * Validate Post-Execution Programs
     * 
     * @throws MimDataImportException
     *             when something goes very wrong
     */
    private void validatePostExecutionPrograms()
                    throws MimDataImportException {
        Collection<MipProgramRep> postExecProgramsToImport = getPostExecutionPrograms();
        for (MipProgramRep postExecProgramToValidate : postExecProgramsToImport) {
            // validation map key based on ExportDataType and post-exec program name
            ImportDataValidation importDataValidation = (ImportDataValidation) importValidationsMap.get(ExportDataType.postExecutionProgram,
                            postExecProgramToValidate.getName());
            boolean conflictEntityExists = false;
            if (modelingSystemFlag) {
                conflictEntityExists = detectExistingModelingSystemEntityMatch(ExportDataType.postExecutionProgram,
                                postExecProgramToValidate.getName(), postExecProgramToValidate.getModelingSystemName(),
                                postExecProgramToValidate.getModelingSystemVersion());
            } else {
                Integer key = detectExistingEntityMatch(ExportDataType.postExecutionProgram, postExecProgramToValidate.getName());
                if (key != null) {
                    MipProgramRep existingRep = exportImportService.getMipProgramRep(key);
                    if (existingRep != null) {
                        conflictEntityExists = true;
                    }
                }
            }
            if (conflictEntityExists) {
                importDataValidation.setHasExistingEntity();
                conflictsDetected = true;
            }
        }
    }

    /**
     * Validate Mitigation Methods
     * 
     * @throws MimDataImportException
     *             when something goes very wrong
     */
    private void validateMitigationMethods()
                    throws MimDataImportException {
        Collection<MipProgramRep> mitigationMethodsToImport = getMitigationMethods();
        for (MipProgramRep mitigationMethodToValidate : mitigationMethodsToImport) {
            // validation map key based on ExportDataType and mitigation method name
            ImportDataValidation importDataValidation = (ImportDataValidation) importValidationsMap.get(ExportDataType.mitigationMethod,
                            mitigationMethodToValidate.getName());
            boolean conflictEntityExists = false;
            if (modelingSystemFlag) {
                conflictEntityExists = detectExistingModelingSystemEntityMatch(ExportDataType.mitigationMethod, mitigationMethodToValidate.getName(),
                                mitigationMethodToValidate.getModelingSystemName(), mitigationMethodToValidate.getModelingSystemVersion());
            } else {
                Integer key = detectExistingEntityMatch(ExportDataType.mitigationMethod, mitigationMethodToValidate.getName());
                if (key != null) {
                    MipProgramRep existingRep = exportImportService.getMipProgramRep(key);
                    if (existingRep != null) {
                        conflictEntityExists = true;
                    }
                }
            }
            if (conflictEntityExists) {
                importDataValidation.setHasExistingEntity();
                conflictsDetected = true;
            }
        }
    }

    /**
     * Validate Mitigation Maps
     * 
     * @throws MimDataImportException
     *             when something goes very wrong
     */
    private void validateMitigationMaps()
                    throws MimDataImportException {
        Collection<MitigationMapRep> mitigationMethodsToImport = getMitigationMaps();
        for (MitigationMapRep mitigationMapToValidate : mitigationMethodsToImport) {
            // validation map key based on ExportDataType and mitigation map name
            ImportDataValidation importDataValidation = (ImportDataValidation) importValidationsMap.get(ExportDataType.mitigationMap,
                            mitigationMapToValidate.getName());
            boolean conflictEntityExists = false;
            if (modelingSystemFlag) {
                conflictEntityExists = detectExistingModelingSystemEntityMatch(ExportDataType.mitigationMap, mitigationMapToValidate.getName(),
                                mitigationMapToValidate.getModelingSystemName(), mitigationMapToValidate.getModelingSystemVersion());
            } else {
                Integer key = detectExistingEntityMatch(ExportDataType.mitigationMap, mitigationMapToValidate.getName());
                if (key != null) {
                    MitigationMapRep existingRep = exportImportService.getMitigationMap(key);
                    if (existingRep != null) {
                        conflictEntityExists = true;
                    }
                }
            }
            if (conflictEntityExists) {
                importDataValidation.setHasExistingEntity();
                conflictsDetected = true;
            }
        }
    }

    /**
     * Validate Model Group Maps
     * 
     * @throws MimDataImportException
     *             when something goes very wrong
     */
    private void validateModelGroupMaps()
                    throws MimDataImportException {
        Collection<ModelGroupMapRep> modelGroupMapsToImport = getModelGroupMaps();
        for (ModelGroupMapRep mgmRepToValidate : modelGroupMapsToImport) {
            // validation map key based on ExportDataType and model group map name
            ImportDataValidation importDataValidation = (ImportDataValidation) importValidationsMap.get(ExportDataType.modelGroupMap,
                            mgmRepToValidate.getName());
            boolean conflictEntityExists = false;
            if (modelingSystemFlag) {
                conflictEntityExists = detectExistingModelingSystemEntityMatch(ExportDataType.modelGroupMap, mgmRepToValidate.getName(),
                                mgmRepToValidate.getModelingSystemName(), mgmRepToValidate.getModelingSystemVersion());
            } else {
                Integer key = detectExistingEntityMatch(ExportDataType.modelGroupMap, mgmRepToValidate.getName());
                if (key != null) {
                    ModelGroupMapRep existingRep = exportImportService.getModelGroupMap(key);
                    if (existingRep != null) {

                        // get comparison
                        // switch source & target for compare
                        RepComparisonLog<RepComparisonLogEntry> compareLog = new RepComparisonLog<RepComparisonLogEntry>(
                                        Messages.getString("MipDataImportHelper.System.txt"), importName); //$NON-NLS-1$
                        ModelGroupMapRepComparator comparator = new ModelGroupMapRepComparator(compareLog, Messages.getString("MipDataImportHelper.System.txt"), importName); //$NON-NLS-1$
                        comparator.setCommenting(true);
                        comparator.compareReps(existingRep, mgmRepToValidate);
                        // Every comparison is copied into the master log, so getCompareLog shows
                        // the differences across all types.
                        this.masterCompareLog.addAll(compareLog);
                        // set comparison results in validation structure
                        List<RepComparisonRep> compareReps = compareLog.getComparisons(true);
                        importDataValidation.setComparisons(compareReps);
                        conflictEntityExists = true;
                    }
                }
            }
            if (conflictEntityExists) {
                importDataValidation.setHasExistingEntity();
                conflictsDetected = true;
            }
        }
    }

    /**
     * Validate Model Groups
     * 
     * @throws MimDataImportException
     *             when something goes very wrong
     */
    private void validateModelGroups()
                    throws MimDataImportException {
        Collection<ModelGroupRep> modelGroupsToImport = getModelGroups();
        for (ModelGroupRep mgRepToValidate : modelGroupsToImport) {
            // validation map key based on ExportDataType and model group name
            ImportDataValidation importDataValidation = (ImportDataValidation) importValidationsMap.get(ExportDataType.modelGroup,
                            mgRepToValidate.getName());
            boolean conflictEntityExists = false;
            if (modelingSystemFlag) {
                conflictEntityExists = detectExistingModelingSystemEntityMatch(ExportDataType.modelGroup, mgRepToValidate.getName(),
                                mgRepToValidate.getModelingSystemName(), mgRepToValidate.getModelingSystemVersion());
            } else {
                Integer key = detectExistingEntityMatch(ExportDataType.modelGroup, mgRepToValidate.getName());
                if (key != null) {
                    ModelGroupRep existingRep = exportImportService.getModelGroup(key);
                    if (existingRep != null) {

                        // get comparison
                        // switch source & target for compare
                        RepComparisonLog<RepComparisonLogEntry> compareLog = new RepComparisonLog<RepComparisonLogEntry>(
                                        Messages.getString("MipDataImportHelper.System.txt"), importName); //$NON-NLS-1$
                        // Commenting is turned on for the log itself here, not only for the
                        // comparator.
                        compareLog.setCommenting(true);
                        ModelGroupRepComparator comparator = new ModelGroupRepComparator(compareLog, Messages.getString("MipDataImportHelper.System.txt"), importName); //$NON-NLS-1$
                        comparator.setCommenting(true);
                        // Models are left out of the group comparison; each model gets its own
                        // comparison in validateModels.
                        comparator.setIncludeModels(false);
                        comparator.compareReps(existingRep, mgRepToValidate);
                        this.masterCompareLog.addAll(compareLog);
                        // set comparison results in validation structure
                        List<RepComparisonRep> compareReps = compareLog.getComparisons(false);
                        importDataValidation.setComparisons(compareReps);
                        conflictEntityExists = true;
                    }
                }
            }
            if (conflictEntityExists) {
                importDataValidation.setHasExistingEntity();
                conflictsDetected = true;
            }
        }
    }

    /**
     * Validate Models
     * 
     * @throws MimDataImportException
     *             when something goes very wrong
     */
    private void validateModels()
                    throws MimDataImportException {
        Collection<ModelRep> modelsToImport = getModels();
        for (ModelRep modelRepToValidate : modelsToImport) {
            // validation map key based on ExportDataType and model ID
            ImportDataValidation importDataValidation = (ImportDataValidation) importValidationsMap.get(ExportDataType.model,
                            modelRepToValidate.getModelId());
            boolean conflictEntityExists = false;
            if (modelingSystemFlag) {
                conflictEntityExists = detectExistingModelingSystemEntityMatch(ExportDataType.model, modelRepToValidate.getModelId(),
                                modelRepToValidate.getModelingSystemName(), modelRepToValidate.getModelingSystemVersion());
            } else {
                Integer key = detectExistingEntityMatch(ExportDataType.model, modelRepToValidate.getModelId());
                if (key != null) {
                    ModelRep existingRep = exportImportService.getModel(key);
                    if (existingRep != null) {

                        // get comparison
                        // switch source & target for compare
                        RepComparisonLog<RepComparisonLogEntry> compareLog = new RepComparisonLog<RepComparisonLogEntry>(
                                        Messages.getString("MipDataImportHelper.System.txt"), importName); //$NON-NLS-1$
                        ModelRepComparator comparator = new ModelRepComparator(compareLog, Messages.getString("MipDataImportHelper.System.txt"), importName); //$NON-NLS-1$
                        comparator.setCommenting(true);
                        comparator.compareReps(existingRep, modelRepToValidate);
                        this.masterCompareLog.addAll(compareLog);
                        // set comparison results in validation structure
                        List<RepComparisonRep> compareReps = compareLog.getComparisons(true);
                        importDataValidation.setComparisons(compareReps);
                        conflictEntityExists = true;
                    }
                }
            }
            if (conflictEntityExists) {
                importDataValidation.setHasExistingEntity();
                conflictsDetected = true;
            }
        }
    }

    /**
     * Have conflicts been detected?
     * 
     * @return true/false
     */
    public boolean hasConflicts() {
        return conflictsDetected;
    }

    /**
     * Get master compare log object
     * 
     * @return compare log obj
     */
    public RepComparisonLog<RepComparisonLogEntry> getCompareLog() {
        return this.masterCompareLog;
    }

    /**
     * Return list of import conflicts/issues
     * 
     * @return list of validation statuses
     */
    public List<ImportDataValidation> getImportIssuesList() {
        // Conflict issues are filtered by CONFLICT_STATUS_ORDER and ordered by ENTITY_ORDER.
        return importValidationsMap.getImportConflictValidationsList(CONFLICT_STATUS_ORDER, ENTITY_ORDER);
    }

    /**
     * Check to see if all imported data entities have no import conflicts and are "OK to import" all together at once
     * 
     * @return boolean, true or false
     */
    public boolean checkOkToImport() {
        // True only when no validation of any type in ENTITY_ORDER has a conflict status.
        return !importValidationsMap.doImportConflictsExist(CONFLICT_STATUS_ORDER, ENTITY_ORDER);
    }

    /**
     * Return list of entities being imported and their statuses
     * 
     * @return list of validation statuses
     */
    public List<ImportDataValidation> getImportStatusList() {
        return importValidationsMap.getImportStatusValidationsList(IMPORT_STATUS_ORDER, ENTITY_ORDER);
    }

    /**
     * Return validations map
     * 
     * @return ImportDataValidationMultiKeyMap instance
     */
    public ImportDataValidationMultiKeyMap getImportValidationsMap() {
        return importValidationsMap;
    }

    /**
     * Given a key, (i.e. what was imported) update the status and record information about what entity was created or added (i.e. what it replaced) if any
     * 
     * @param dataType
     *            entity type
     * @param entityId
     *            entity identifier
     * @param entityCreated
     *            what was created
     * @param entityThatReplaced
     *            what existing entity apparently was replaced
     */
    public void updateEntityImportStatus(ExportDataType dataType, String entityId, @Nullable Object entityCreated, @Nullable Object entityThatReplaced) {
        // The same type and id pair used at reassembly must be passed here. An unknown pair is
        // ignored without error.
        ImportDataValidation statusValidation = (ImportDataValidation) importValidationsMap.get(dataType, entityId);

        if (statusValidation != null) {
            statusValidation.setImportResults(entityCreated, entityThatReplaced);
        }
    }

    /**
     * Return list of ImportDataValidation entities that match a ExportDataType
     * 
     * @param dataType
     *            data type
     * @return list of import validations
     */
    public List<ImportDataValidation> getValidationsForType(ExportDataType dataType) {
        return this.importValidationsMap.getValidationsForType(dataType);
    }

    /**
     * Get export marker (export time, user, etc.)
     */
    public ExportMarker getExportMarker() {
        return exportMarker;
    }

    /**
     * Get import marker (user, work group, etc. for execution of import)
     * 
     * @return export marker
     */
    public ExportMarker getImportMarker() {
        // This needs an active risk session with a user. The export time is passed as null because
        // this marks the import, not an export.
        String userId = RiskSessionHolder.getSession().getUser().getName();
        String userDisplayName = RiskSessionHolder.getSession().getUser().getDisplayName();

        ExportMarker marker = new ExportMarker(userId, userDisplayName, null);
        marker.setWorkGroup(workGroupName);
        return marker;
    }

    /**
     * Get Modeling System Summary metadata
     * 
     * @return summary metadata
     */
    public ModelingSystemSummaryRep getModelingSystemSummary() {
        return modelingSystemSummary;
    }

    /**
     * Set modeling system summary metadata
     * 
     * @param modelingSystemSummary
     *            summary metadata for modeling system
     */
    public void setModelingSystemSummary(ModelingSystemSummaryRep modelingSystemSummary) {
        this.modelingSystemSummary = modelingSystemSummary;
    }

    /**
     * Detect whether given entity has a duplicate entry
     * 
     * @param dataType
     *            entity type
     * @param identifier
     *            entity identifier
     * @return database id if match exists, or null if no match
     */
    private Integer detectExistingEntityMatch(@Nonnull ExportDataType dataType, @Nonnull String identifier) {

        // Holds the keys of matching rows. An empty list means no existing entity, and the method
        // then returns null.
        List<Integer> reps;

        // Non-modeling-system lookup: the name is lowercased and compared against lower(column),
        // so "ModelA" and "modela" count as the same entity. Only rows with a null
        // modeling_system_sk in this work group are considered. The first matching key is
        // returned; further matches are ignored.
        switch (dataType) {

            case postProcessMethod:
                reps = jdbcTemplate.queryForList(POSTPROCESS_METHOD_COUNT_QUERY,
                                new Object[] { identifier.toLowerCase(), this.workGroupName }, Integer.class);
                if (reps.size() > 0) {
                    return reps.get(0);
                }
                return null;

            case preExecutionProgram:
                reps = jdbcTemplate.queryForList(PRE_EXEC_PROGRAM_COUNT_QUERY,
                                new Object[] { identifier.toLowerCase(), this.workGroupName },
                                Integer.class);
                if (reps.size() > 0) {
                    return reps.get(0);
                }
                return null;

            case postExecutionProgram:
                reps = jdbcTemplate.queryForList(POST_EXEC_PROGRAM_COUNT_QUERY,
                                new Object[] { identifier.toLowerCase(), this.workGroupName },
                                Integer.class);
                if (reps.size() > 0) {
                    return reps.get(0);
                }
                return null;

            case modelGroupMap:
                reps = jdbcTemplate.queryForList(MODEL_GROUP_MAP_COUNT_QUERY,
                                new Object[] { identifier.toLowerCase(), this.workGroupName }, Integer.class);
                if (reps.size() > 0) {
                    return reps.get(0);
                }
                return null;

            case modelGroup:
                reps = jdbcTemplate.queryForList(MODEL_GROUP_COUNT_QUERY,
                                new Object[] { identifier.toLowerCase(), this.workGroupName }, Integer.class);
                if (reps.size() > 0) {
                    return reps.get(0);
                }
                return null;

            case model:
                reps = jdbcTemplate.queryForList(MODEL_COUNT_QUERY,
                                new Object[] { identifier.toLowerCase(), this.workGroupName }, Integer.class);
                if (reps.size() > 0) {
                    return reps.get(0);
                }
                return null;

            case mitigationMap:
                reps = jdbcTemplate.queryForList(MITIGATION_MAP_COUNT_QUERY,
                                new Object[] { identifier.toLowerCase(), this.workGroupName }, Integer.class);
                if (reps.size() > 0) {
                    return reps.get(0);
                }
                return null;

            case mitigationMethod:
                reps = jdbcTemplate.queryForList(MITIGATION_METHOD_COUNT_QUERY,
                                new Object[] { identifier.toLowerCase(), this.workGroupName }, Integer.class);
                if (reps.size() > 0) {
                    return reps.get(0);
                }
                return null;

            // Any data type without a query here is never reported as a conflict.
            default:
                return null;
        }
    }

    /**
     * Detect whether given entity has a duplicate entry within a modeling system.
     * 
     * @param dataType
     *            entity type
     * @param identifier
     *            entity identifier
     * @param modelingSystemName
     *            modeling system name
     * @param modelingSystemVersion
     *            modeling system version
     * @return TRUE if match exists, FALSE if no match
     */
    private boolean detectExistingModelingSystemEntityMatch(@Nonnull ExportDataType dataType, @Nonnull String identifier,
                    @Nullable String modelingSystemName, @Nullable String modelingSystemVersion) {

        int count;
        // Modeling-system lookup: the name is matched exactly with no lowercasing, and it must
        // also match the work group, modeling system name and version. queryForObject on count(*)
        // always yields one row, so unboxing into count does not meet an empty result.
        switch (dataType) {

            case postProcessMethod:
                count = jdbcTemplate.queryForObject(MS_POSTPROCESS_METHOD_COUNT_QUERY, new Object[] { identifier, this.workGroupName,
                                modelingSystemName, modelingSystemVersion }, Integer.class);
                return (count > 0);

            case preExecutionProgram:
                count = jdbcTemplate.queryForObject(MS_PRE_EXEC_PROGRAM_COUNT_QUERY, new Object[] { identifier, this.workGroupName, modelingSystemName,
                                modelingSystemVersion }, Integer.class);
                return (count > 0);

            case postExecutionProgram:
                count = jdbcTemplate.queryForObject(MS_POST_EXEC_PROGRAM_COUNT_QUERY, new Object[] { identifier, this.workGroupName, modelingSystemName,
                                modelingSystemVersion }, Integer.class);
                return (count > 0);

            case modelGroupMap:
                count = jdbcTemplate.queryForObject(MS_MODEL_GROUP_MAP_COUNT_QUERY, new Object[] { identifier, this.workGroupName, modelingSystemName,
                                modelingSystemVersion }, Integer.class);
                return (count > 0);

            case modelGroup:
                count = jdbcTemplate.queryForObject(MS_MODEL_GROUP_COUNT_QUERY, new Object[] { identifier, this.workGroupName, modelingSystemName,
                                modelingSystemVersion }, Integer.class);
                return (count > 0);

            case model:
                count = jdbcTemplate.queryForObject(MS_MODEL_COUNT_QUERY,
                                new Object[] { identifier, this.workGroupName, modelingSystemName, modelingSystemVersion }, Integer.class);
                return (count > 0);

            case mitigationMap:
                count = jdbcTemplate.queryForObject(MS_MITIGATION_MAP_COUNT_QUERY, new Object[] { identifier, this.workGroupName, modelingSystemName,
                                modelingSystemVersion }, Integer.class);
                return (count > 0);

            case mitigationMethod:
                count = jdbcTemplate.queryForObject(MS_MITIGATION_METHOD_COUNT_QUERY, new Object[] { identifier, this.workGroupName, modelingSystemName,
                                modelingSystemVersion }, Integer.class);
                return (count > 0);

            // Any data type without a query here is never reported as a conflict.
            default:
                return false;
        }
    }

}
