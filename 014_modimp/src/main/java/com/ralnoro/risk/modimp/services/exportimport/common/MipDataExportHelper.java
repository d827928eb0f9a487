/*
 * Collects the entities, encrypted content references and function sets that make up one export,
 * then hands them to a zipper that produces a single archive. Callers pass lists to the add
 * methods, which file each entity under its ExportDataType in exportEntityMap and skip any entity
 * whose sk is already stored for that type, pulling in nested model groups, models and mitigation
 * methods along the way. Entities that carry function sets register them in a lazily created
 * FunctionSetContainer. The summary builders read exportEntityMap, so they see only what was added
 * before them, and exportEntities should come last because it adds content keys for hidden model
 * groups and then writes the archive.
 */
package com.ralnoro.risk.modimp.services.exportimport.common;

import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackagePairKey;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageType;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageSummaryRep;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.exportimport.common.serializers.MipObjectMapper;
import com.ralnoro.risk.modimp.services.exportimport.reps.DataExportSummaryRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemServiceImpl;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;

/**
 * Accumulates state across calls, so one instance describes one export; nothing in the class
 * clears the maps once they are filled.
 */
public class  MipDataExportHelper {

    /**
     * Used only by exportEntities, to write the finished archive bytes.
     */
    private BaseExportImportService exportImportService;
    /**
     * Passed through to DataExportZipper and not used directly here.
     */
    private DirectoryService directoryService;
    
    // collection for entities to export, key == data type to export, value == collection of entities of that type
    private Map<ExportDataType, Collection<?>> exportEntityMap;
    
    // collection for data content to export
    private Map<ContentPackagePairKey, List<String>> exportContentMap;
    
    // collection for definitions of function sets to export
    private FunctionSetContainer functionSets;
    
    // collection for names of function sets to export
    private List<String> functionSetNames;
    
    /**
     * Decides whether hidden model groups get content-package entries (blackBoxModelGroup skips
     * them), and is also handed to the zipper and to writeZipFile.
     */
    private ImportDataContentType contentType;

    // used to track if duplicate entities were detected
    private boolean duplicatesDetected = false;
    
    // used to track if existing data has duplicate hidden entities in it
    private boolean duplicateHiddenEntitiesDetected = false;

    /**
     * Only the entity map is created here; exportContentMap and functionSets stay null until
     * something needs them, so either may reach the zipper as null.
     */
    public MipDataExportHelper (BaseExportImportService exportImportService, DirectoryService directoryService, 
        ImportDataContentType contentType)
    {
        this.exportImportService = exportImportService;
        this.directoryService = directoryService;
        this.exportEntityMap = new HashMap<ExportDataType, Collection<?>>();
        this.contentType = contentType;
    }
    
    /**
     * Adds model group maps, plus every model group and model they reference, each list
     * deduplicated by sk. The three lists are created before the empty-input check so the keys
     * exist even when nothing is added, because haveEntityWithId reads the list without a null
     * check.
     */
    public void addModelGroupMaps (List<ModelGroupMapRep> mgmReps)
    {
        // initialize the lists, if needed
        if (exportEntityMap.get(ExportDataType.modelGroupMap) == null)
            exportEntityMap.put(ExportDataType.modelGroupMap, new ArrayList<ModelGroupMapRep>());
        if (exportEntityMap.get(ExportDataType.modelGroup) == null)
            exportEntityMap.put(ExportDataType.modelGroup, new ArrayList<ModelGroupRep>());        
        if (exportEntityMap.get(ExportDataType.model) == null)
            exportEntityMap.put(ExportDataType.model, new ArrayList<ModelRep>());
        
        // nothing to do
        if (mgmReps == null || mgmReps.size() <= 0) 
        {
            return;
        }
        
        // These unchecked casts hold because the lists under these keys were created above with
        // matching element types.
        Collection<ModelGroupMapRep> existingMappingReps = 
            (Collection<ModelGroupMapRep>) exportEntityMap.get(ExportDataType.modelGroupMap );
        Collection<ModelGroupRep> existingGroupReps =
            (Collection<ModelGroupRep>) exportEntityMap.get(ExportDataType.modelGroup );
        Collection<ModelRep> existingModelReps =
            (Collection<ModelRep>) exportEntityMap.get(ExportDataType.model );
        for (ModelGroupMapRep mgmRep : mgmReps)
        {
            // A mapping already present is skipped entirely, including its entries, since they
            // were walked when it was first added.
            if (!haveEntityWithId(mgmRep.getSk(), ExportDataType.modelGroupMap))
            {
                existingMappingReps.add(mgmRep);
                for (ProductModelGroupRep pmgRep : mgmRep.getMapEntries())
                {
                    ModelGroupRep mgRep = pmgRep.getModelGroup();
                    // A group seen before is skipped together with its models and function sets,
                    // because those were registered when the group was first added.
                    if (!haveEntityWithId(mgRep.getSk(), ExportDataType.modelGroup))
                    {
                        existingGroupReps.add(mgRep);
                        if (mgRep.hasFunctionSets())
                        {
                            addModelGroupFunctionSets(mgRep);
                        }
                        List<ModelGroupModelRep> mgmodRep = pmgRep.getModelGroup().getModelGroupModels();
                        // A group without model links returns null here, so the model loop is
                        // guarded.
                        if (mgmodRep != null)
                        {
                            for (ModelGroupModelRep modgmodRep : mgmodRep)
                            {
                                ModelRep mRep = modgmodRep.getModel();
                                // Models are shared across groups; for example, two new groups
                                // that both contain model sk 7 add model 7 only once.
                                if (!haveEntityWithId(mRep.getSk(), ExportDataType.model))
                                {
                                    existingModelReps.add(mRep);
                                }                                
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Same walk as addModelGroupMaps without the mapping layer: each new group is stored, its
     * function sets registered, and its models added once per sk.
     */
    public void addModelGroups (List<ModelGroupRep> mgReps)
    {
        // initialize the lists, if needed
        if (exportEntityMap.get(ExportDataType.modelGroup) == null)
            exportEntityMap.put(ExportDataType.modelGroup, new ArrayList<ModelGroupRep>());        
        if (exportEntityMap.get(ExportDataType.model) == null)
            exportEntityMap.put(ExportDataType.model, new ArrayList<ModelRep>());
        
        // nothing to do
        if (mgReps == null || mgReps.size() <= 0) 
        {
            return;
        }
        
        Collection<ModelGroupRep> existingGroupReps =
            (Collection<ModelGroupRep>) exportEntityMap.get(ExportDataType.modelGroup );
        Collection<ModelRep> existingModelReps =
            (Collection<ModelRep>) exportEntityMap.get(ExportDataType.model );
        
        for (ModelGroupRep mgRep : mgReps)
        {
            // Dedup is by sk within the modelGroup list, which is shared with addModelGroupMaps,
            // so a group reached both ways is stored once.
            if (!haveEntityWithId(mgRep.getSk(), ExportDataType.modelGroup))
            {
                existingGroupReps.add(mgRep);
                if (mgRep.hasFunctionSets())
                {
                    addModelGroupFunctionSets(mgRep);
                }
                List<ModelGroupModelRep> mgmodRep = mgRep.getModelGroupModels();
                if (mgmodRep != null)
                {
                    for (ModelGroupModelRep modgmodRep : mgmodRep)
                    {
                        ModelRep mRep = modgmodRep.getModel();
                        if (!haveEntityWithId(mRep.getSk(), ExportDataType.model))
                        {
                            existingModelReps.add(mRep);
                        }                                
                    }
                }
            }
        }
    }
    
    /**
     * Unlike the model group methods, there is no empty or null guard, so ppmReps must be
     * non-null; an empty list just leaves the initialized list in place.
     */
    public void addPostprocessMethods (List<MipProgramRep> ppmReps)
    {
        // initialize the lists, if needed
        if (exportEntityMap.get(ExportDataType.postProcessMethod) == null)
            exportEntityMap.put(ExportDataType.postProcessMethod, new ArrayList<MipProgramRep>());
        
        Collection<MipProgramRep> existingPPMethodReps = 
            (Collection<MipProgramRep>) exportEntityMap.get(ExportDataType.postProcessMethod);
        for (MipProgramRep ppmRep : ppmReps)
        {
            // New postprocess methods also contribute their function sets; methods already stored
            // are skipped along with their function sets.
            if (!haveEntityWithId(ppmRep.getSk(), ExportDataType.postProcessMethod))
            {
                existingPPMethodReps.add(ppmRep);
                if (ppmRep.hasFunctionSets())
                {
                    addProgramFunctionSets(ppmRep);
                }
            }
        }
    }
    
    /**
     * Stores pre-execution programs deduplicated by sk; unlike postprocess, mitigation and
     * computed methods, no function sets are registered for them. The list argument must be
     * non-null.
     */
    public void addPreExecutionPrograms (List<MipProgramRep> preExecutionProgramReps)
    {
        // initialize the lists, if needed
        if (exportEntityMap.get(ExportDataType.preExecutionProgram) == null)
            exportEntityMap.put(ExportDataType.preExecutionProgram, new ArrayList<MipProgramRep>());

        Collection<MipProgramRep> existingPreExecProgramReps =
            (Collection<MipProgramRep>) exportEntityMap.get(ExportDataType.preExecutionProgram);
        
        for (MipProgramRep progRep : preExecutionProgramReps)
        {
            if (!haveEntityWithId(progRep.getSk(), ExportDataType.preExecutionProgram))
            {
                existingPreExecProgramReps.add(progRep);
            }
        }
    }
    
    /**
     * Same pattern as addPreExecutionPrograms, for the postExecutionProgram list; no function sets
     * are collected.
     */
    public void addPostExecutionPrograms (List<MipProgramRep> postExecutionProgramReps)
    {
        // initialize the lists, if needed
        if (exportEntityMap.get(ExportDataType.postExecutionProgram) == null)
            exportEntityMap.put(ExportDataType.postExecutionProgram, new ArrayList<MipProgramRep>());

        Collection<MipProgramRep> existingPostExecProgramReps =
            (Collection<MipProgramRep>) exportEntityMap.get(ExportDataType.postExecutionProgram);
        
        for (MipProgramRep progRep : postExecutionProgramReps)
        {
            if (!haveEntityWithId(progRep.getSk(), ExportDataType.postExecutionProgram))
            {
                existingPostExecProgramReps.add(progRep);
            }
        }
    }

    /**
     * Adds mitigation maps and the programs their entries point to. The method programs go into
     * the same mitigationMethod list that addMitigationMethods uses, so a program reached both
     * directly and through a map is stored once.
     */
    public void addMitigationMaps (List<MitigationMapRep> mitigationMapReps) 
    {
        // initialize the lists, if needed
        if (exportEntityMap.get(ExportDataType.mitigationMap) == null)
            exportEntityMap.put(ExportDataType.mitigationMap, new ArrayList<MitigationMapRep>());
        if (exportEntityMap.get(ExportDataType.mitigationMethod) == null)
            exportEntityMap.put(ExportDataType.mitigationMethod, new ArrayList<MipProgramRep>());
        
        Collection<MitigationMapRep> existingMitigationMapReps = 
            (Collection<MitigationMapRep>) exportEntityMap.get(ExportDataType.mitigationMap);
        // The argument must be non-null, since it is iterated without a guard.
        for (MitigationMapRep mapRep : mitigationMapReps)
        {
            if (!haveEntityWithId(mapRep.getSk(), ExportDataType.mitigationMap))
            {
                existingMitigationMapReps.add(mapRep);
                
                Collection<MitigationMapItemRep> mapItemReps = mapRep.getMapEntries();
                // isNotEmpty also treats a null entry collection as empty, so maps without entries
                // are stored with no methods added.
                if (CollectionUtils.isNotEmpty(mapItemReps))
                {
                    Collection<MipProgramRep> existingMitigationMethodProgramReps =
                        (Collection<MipProgramRep>) exportEntityMap.get(ExportDataType.mitigationMethod);
                    for (MitigationMapItemRep mitigationMethodProgramRep : mapItemReps)
                    {
                        MipProgramRep mitigationMethod = mitigationMethodProgramRep.getMethod();
                        // A method already present, from an earlier map or from
                        // addMitigationMethods, is skipped with its function sets.
                        if (!haveEntityWithId(mitigationMethod.getSk(), ExportDataType.mitigationMethod))
                        {
                            existingMitigationMethodProgramReps.add(mitigationMethod);
                            if (mitigationMethod.hasFunctionSets())
                            {
                                addProgramFunctionSets(mitigationMethod);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Stores mitigation method programs by sk into the list that addMitigationMaps also fills,
     * registering function sets for each new one.
     */
    public void addMitigationMethods(List<MipProgramRep> mitigationMethodProgramReps)
    {
        // initialize the lists, if needed
        if (exportEntityMap.get(ExportDataType.mitigationMethod) == null)
            exportEntityMap.put(ExportDataType.mitigationMethod, new ArrayList<MipProgramRep>());

        Collection<MipProgramRep> existingMitigationMapReps =
            (Collection<MipProgramRep>) exportEntityMap.get(ExportDataType.mitigationMethod);
        
        for (MipProgramRep progRep : mitigationMethodProgramReps)
        {
            if (!haveEntityWithId(progRep.getSk(), ExportDataType.mitigationMethod))
            {
                existingMitigationMapReps.add(progRep);
                if (progRep.hasFunctionSets())
                {
                    addProgramFunctionSets(progRep);
                }
            }
        }
    }
    
    /**
     * Stores computed method programs deduplicated by sk and registers their function sets; the
     * list must be non-null.
     */
    public void addComputedMethods(List<MipProgramRep> mitigationMethodProgramReps)
    {
        // initialize the lists, if needed
        if (exportEntityMap.get(ExportDataType.computedMethod) == null)
            exportEntityMap.put(ExportDataType.computedMethod, new ArrayList<MipProgramRep>());

        Collection<MipProgramRep> existingComputedMethodReps =
            (Collection<MipProgramRep>) exportEntityMap.get(ExportDataType.computedMethod);
        
        for (MipProgramRep progRep : mitigationMethodProgramReps)
        {
            if (!haveEntityWithId(progRep.getSk(), ExportDataType.computedMethod))
            {
                existingComputedMethodReps.add(progRep);
                if (progRep.hasFunctionSets())
                {
                    addProgramFunctionSets(progRep);
                }
            }
        }
    }
    
    /**
     * Stores time bucket schemes deduplicated by sk; no nested entities or function sets are
     * involved.
     */
    public void addTimeBucketSchemes(List<TimeBucketSchemeRep> timeBucketSchemeReps)
    {
        // initialize the list, if needed
        if (exportEntityMap.get(ExportDataType.timeBucketScheme) == null)
            exportEntityMap.put(ExportDataType.timeBucketScheme, new ArrayList<TimeBucketSchemeRep>());
        
        Collection<TimeBucketSchemeRep> existingTimeBucketSchemeReps =
            (Collection<TimeBucketSchemeRep>) exportEntityMap.get(ExportDataType.timeBucketScheme);
        
        for (TimeBucketSchemeRep progRep : timeBucketSchemeReps)
        {
            if (!haveEntityWithId(progRep.getSk(), ExportDataType.timeBucketScheme))
            {
                existingTimeBucketSchemeReps.add(progRep);
            }
        }
    }
    
    /**
     * Replaces whatever list is stored under this key rather than merging, with no sk check, so a
     * second call discards the first list; a null argument is stored as-is.
     */
    public void addCashFlowAnalyses(List<?> cashFlowAnalysisReps)
    {
        exportEntityMap.put(ExportDataType.cashFlowAnalysis, cashFlowAnalysisReps);
    }
    
    /**
     * Same replace-not-merge behaviour as addCashFlowAnalyses.
     */
    public void addBacktestingMetricsConfigs(List<?> backtestingMetricsConfigs)
    {
        exportEntityMap.put(ExportDataType.backtestingMetricsConfig, backtestingMetricsConfigs);
    }
    
    /**
     * Creates the container on first use so exports without function sets keep functionSets null.
     */
    private void addModelGroupFunctionSets (ModelGroupRep modelGroupRep)
    {
        if (functionSets == null)
        {
            functionSets = new FunctionSetContainer();
        }
        
        functionSets.addModelGroupFunctionSets(modelGroupRep);
    }
    
    /**
     * Same lazy creation as addModelGroupFunctionSets, for program reps.
     */
    private void addProgramFunctionSets (MipProgramRep programRep)
    {
        if (functionSets == null)
        {
            functionSets = new FunctionSetContainer();
        }
        
        functionSets.addProgramFunctionSets(programRep);
    }

    /**
     * Registers a content package by name and version with an empty file-name list. If the map
     * already holds an equal key, that key's existing list is kept rather than reset.
     */
    public void addEncryptedModelGroupData(String packageName, String packageVersion)
    {
        ContentPackagePairKey cpKey = new ContentPackagePairKey(packageName, packageVersion);
        if (exportContentMap == null)
        {
            exportContentMap = new HashMap<ContentPackagePairKey, List<String>>();
        }
        
        if (!exportContentMap.containsKey(cpKey))
        {
            List<String> fileNames = new ArrayList<String>();
            exportContentMap.put(cpKey, fileNames);
        }
    }
    
    /**
     * Final step of an export: add content keys for hidden model groups, serialize everything
     * collected so far into zip bytes, and write them through the export service. Entities added
     * after this call are not part of the written archive.
     */
    public void exportEntities(String exportOrPackageName, @Nullable String packageVersion, String workGroup, Timestamp dateTimeExported, 
        MipObjectMapper currentMipObjectMapper)
        throws Exception
    {
        // Must run before the zipper receives exportContentMap, because it may create that map and
        // add the hidden groups' package keys to it.
        checkAndLoadContentForHiddenModelGroups();
        DataExportZipper zipper = new DataExportZipper(currentMipObjectMapper, directoryService, contentType);

        // Sets the workgroup on the zipper before it builds the stream.
        zipper.setIdentifiers(workGroup);
        byte[] exportContents = zipper.exportEntitiesToStream(
            exportOrPackageName, packageVersion, exportEntityMap, exportContentMap, functionSets, dateTimeExported);
        
        // Name and version are joined with no separator; for example "pkg" and "2.1" give
        // "pkg2.1", and a null version gives just "pkg".
        String exportFilename = ( packageVersion != null ? exportOrPackageName + packageVersion : exportOrPackageName);        
        exportImportService.writeZipFile(exportContents, exportFilename, contentType);
    }

    /**
     * Makes sure each hidden model group's content package is listed for export, so its data
     * travels with the group definition.
     */
    private void checkAndLoadContentForHiddenModelGroups()
    {       
        // Black-box model group exports skip this step, as do exports that never added a model
        // group list.
        if (contentType == ImportDataContentType.blackBoxModelGroup || !exportEntityMap.containsKey(ExportDataType.modelGroup))
        {
            return;
        }

        // The cast to List holds because the add methods store ArrayList instances under this key.
        List<ModelGroupRep> mgRepsToExport = (List<ModelGroupRep>) exportEntityMap.get(ExportDataType.modelGroup);

        for (ModelGroupRep mgRep : mgRepsToExport)
        {
            if (mgRep.isHidden())
            {
                // Two hidden groups from the same package name and version reach
                // addEncryptedModelGroupData with the same pair, and it keeps the entry that is
                // already in the map.
                addEncryptedModelGroupData(mgRep.getContentPackageName(), mgRep.getContentPackageVersion());
            }
        }
    }
    
    /**
     * Returns the live map, not a copy, so changes made by callers affect what is exported and
     * summarized.
     */
    public Map<ExportDataType, Collection<?>> getExportEntityMap()
    {
        return exportEntityMap;
    }
    
    /**
     * May be null when no content package was registered; like getExportEntityMap it returns the
     * live map.
     */
    public Map<ContentPackagePairKey, List<String>> getExportContentMap()
    {
        return exportContentMap;
    }

    // see if the entity type collection contains an entity with given id
    private boolean haveEntityWithId(int idToCheck, ExportDataType dataType)
    {
        // The list for dataType must already exist, which is why each add method creates it first.
        // Its entries are read as SecuredMipEntityBase, and every check scans the whole list.
        List<SecuredMipEntityBase> entities = (List<SecuredMipEntityBase>) this.exportEntityMap.get(dataType);
        for (SecuredMipEntityBase entity : entities)
        {
            if (entity.getSk() == idToCheck)
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Copies sequence numbers from source reps onto the stored postprocess methods with the same
     * sk. Nothing happens if either collection is null or empty, and source reps with no matching
     * stored rep are ignored.
     */
    public void setPostprocessMethodSequence(Collection<MipProgramRep> sourcePpmsWithSequence)
    {
        if (CollectionUtils.isNotEmpty(sourcePpmsWithSequence))
        {            
            Collection<MipProgramRep> exportReps =
                    (Collection<MipProgramRep>) exportEntityMap.get(ExportDataType.postProcessMethod);
            if (CollectionUtils.isNotEmpty(exportReps))
            {
                for (MipProgramRep sourceRep : sourcePpmsWithSequence)
                {
                    int key = sourceRep.getSk();
                    for (MipProgramRep exportRep : exportReps)
                    {
                        // Every stored rep with this sk is updated, not just the first one found.
                        if (exportRep.getSk() == key)
                        {
                            exportRep.setSequence(sourceRep.getSequence());
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Same matching as setPostprocessMethodSequence, applied to the computedMethod list.
     */
    public void setComputedMethodSequence(Collection<MipProgramRep> sourcePpmsWithSequence)
    {
        if (CollectionUtils.isNotEmpty(sourcePpmsWithSequence))
        {            
            Collection<MipProgramRep> exportReps =
                    (Collection<MipProgramRep>) exportEntityMap.get(ExportDataType.computedMethod);
            if (CollectionUtils.isNotEmpty(exportReps))
            {
                for (MipProgramRep sourceRep : sourcePpmsWithSequence)
                {
                    int key = sourceRep.getSk();
                    for (MipProgramRep exportRep : exportReps)
                    {
                        if (exportRep.getSk() == key)
                        {
                            exportRep.setSequence(sourceRep.getSequence());
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Builds a modeling system summary from export metadata and the entities collected so far,
     * then stores it as a one-element list under modelingSysSummary.
     */
    public void createModelingSystemSummary(@Nonnull String name, @Nonnull String version, @Nullable String description,
        @Nonnull Timestamp dateTimeExported, @Nonnull String exportUserId, @Nullable String exportUserName, 
        @Nonnull String exportWorkgroupName, @Nonnull String exportHostname)
    {
        ModelingSystemSummaryRep summary = new ModelingSystemSummaryRep(name, version, description);
        summary.setExportDateTime(dateTimeExported);
        summary.setExportUserId(exportUserId);
        summary.setExportUserName(exportUserName);
        summary.setSourceWorkgroup(exportWorkgroupName);
        summary.setSourceServerName(exportHostname);        
        // The content summary reflects only entities added before this call, so entities added
        // later are not counted in it.
        summary.buildContentSummary(exportEntityMap);
        // The label is derived from the summary's own name and entity version, as read back from
        // the summary.
        summary.setLabel(ModelingSystemServiceImpl.getModelingSystemLabel(summary.getName(), summary.getEntityVersion()));
        
        // this will replace any prior summary
        exportEntityMap.put(ExportDataType.modelingSysSummary, Arrays.asList(summary));
    }
    
    /**
     * Builds a content package summary the same way as createModelingSystemSummary, also recording
     * the organization and package type, and stores it under contentPkgSummary.
     */
    public void createContentPackageSummary(@Nonnull String name, @Nonnull String version, @Nonnull String developedByOrganization, 
        @Nonnull Timestamp dateTimeExported, @Nonnull String exportUserId, @Nullable String exportUserName, 
        @Nonnull String exportWorkgroupName, @Nonnull String exportHostname, @Nonnull ContentPackageType packageType)
    {
        ContentPackageSummaryRep summary = new ContentPackageSummaryRep(name, version);
        summary.setDevelopedByOrganization(developedByOrganization);
        summary.setExportDateTime(dateTimeExported);
        summary.setExportUserId(exportUserId);
        summary.setExportUserName(exportUserName);
        summary.setSourceWorkgroup(exportWorkgroupName);
        summary.setSourceServerName(exportHostname);  
        // The package type is stored as the enum constant's name string.
        summary.setPackageType(packageType.name());
        summary.buildContentSummary(exportEntityMap);
        
        // this will replace any prior summary
        exportEntityMap.put(ExportDataType.contentPkgSummary, Arrays.asList(summary));
    }

    /**
     * Records only export metadata; unlike the other two summaries, it does not build a content
     * summary from exportEntityMap.
     */
    public void createDataExportSummary(@Nonnull String name, @Nonnull Timestamp dateTimeExported, 
        @Nonnull String exportUserId, @Nullable String exportUserName, 
        @Nonnull String exportWorkgroupName, @Nonnull String exportHostname)
    {
        DataExportSummaryRep summary = new DataExportSummaryRep(name);
        summary.setExportDateTime(dateTimeExported);
        summary.setExportUserId(exportUserId);
        summary.setExportUserName(exportUserName);
        summary.setSourceWorkgroup(exportWorkgroupName);
        summary.setSourceServerName(exportHostname);  
      
        // this will replace any prior summary
        exportEntityMap.put(ExportDataType.dataExpSummary, Arrays.asList(summary));
    }
    
    /**
     * Returns the first summary in the collection's iteration order. The create method stores a
     * one-element list, so that element is returned.
     */
    public ModelingSystemSummaryRep getModelingSystemSummary()
    {
        // return the first summary in the list, or null if there is none
        Collection<ModelingSystemSummaryRep> summaries =
           (Collection<ModelingSystemSummaryRep>) exportEntityMap.get(ExportDataType.modelingSysSummary);
        if (CollectionUtils.isNotEmpty(summaries))
        {
            return summaries.toArray(new ModelingSystemSummaryRep[0])[0];
        }
        return null;
    }
    
    /**
     * Same lookup as getModelingSystemSummary, for the content package summary.
     */
    public ContentPackageSummaryRep getContentPackageSummary()
    {
        // return the first summary in the list, or null if there is none
        Collection<ContentPackageSummaryRep> summaries =
           (Collection<ContentPackageSummaryRep>) exportEntityMap.get(ExportDataType.contentPkgSummary);
        if (CollectionUtils.isNotEmpty(summaries))
        {
            return summaries.toArray(new ContentPackageSummaryRep[0])[0];
        }
        return null;
    }

    /**
     * Same lookup as getModelingSystemSummary, for the data export summary.
     */
    public DataExportSummaryRep getDataExportSummary()
    {
        // return the first summary in the list, or null if there is none
        Collection<DataExportSummaryRep> summaries =
           (Collection<DataExportSummaryRep>) exportEntityMap.get(ExportDataType.dataExpSummary);
        if (CollectionUtils.isNotEmpty(summaries))
        {
            return summaries.toArray(new DataExportSummaryRep[0])[0];
        }
        return null;
    }
    
    /**
     * Nothing in this class sets either duplicate flag; they change only through their setters.
     */
    public boolean isDuplicatesDetected()
    {
        return duplicatesDetected;
    }

    public void setDuplicatesDetected(boolean duplicatesDetected)
    {
        this.duplicatesDetected = duplicatesDetected;
    }

    public boolean isDuplicateHiddenEntitiesDetected()
    {
        return duplicateHiddenEntitiesDetected;
    }

    public void setDuplicateHiddenEntitiesDetected(boolean duplicateHiddenEntitiesDetected)
    {
        this.duplicateHiddenEntitiesDetected = duplicateHiddenEntitiesDetected;
    }
    
    /**
     * Names are computed once from functionSets and cached, so function sets registered after the
     * first call do not appear in later results. Returns null when no function set was ever
     * registered.
     */
    public List<String> getFunctionSetNames()
    {
        if (this.functionSets != null)
        {
            // generated lazily at first dereference, so only computes as needed
            if (this.functionSetNames == null)
            {
                this.functionSetNames = functionSets.getFunctionSetNamesInternal();
            }
            return functionSetNames;
        }
        
        return null;
    }

    /**
     * Returns the content type set in the constructor.
     */
    public ImportDataContentType getContentType()
    {
        return contentType;
    }    
}
