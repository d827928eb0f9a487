/*
 * Serializes export entities to JSON and packs them into an in-memory zip archive, returned as
 * bytes. A zipper is built with a mapper, a directory service and a content type. setIdentifiers
 * supplies the workgroup name that function-set export passes on, so call it before exporting with
 * a FunctionSetContainer. exportEntitiesToStream writes entries in a fixed order: the export and
 * modeling system summaries, each entity group, the content package summary, content package data,
 * function set data, and last a JSON map of the checksums gathered along the way. The content map
 * passed in is kept in a field so the package step can append to its lists.
 */
package com.ralnoro.risk.modimp.services.exportimport.common;

import com.ralnoro.risk.modimp.rest.reps.ModelingSystemMipEntityBase;
import com.ralnoro.risk.modimp.rest.reps.PackagableMipEntityBase;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.backtestingmetrics.reps.BacktestingMetricsConfigRep;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageExportImportHelper;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackagePairKey;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageType;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageRep;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageSummaryRep;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.exportimport.common.serializers.MipObjectMapper;
import com.ralnoro.risk.modimp.services.exportimport.reps.DataExportSummaryRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;

import org.apache.commons.codec.Charsets;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataExportZipper {

    /**
     * MessageFormat pattern for the entry names of packaged entities: entity M1 in package pkg at
     * version 3 becomes M1(pkg3).
     */
    private static final String CONTENT_PACKAGE_EXPORT_FORMAT = "{0}({1}{2})";
    private static final Log logger = LogFactory.getLog(DataExportZipper.class);

    private MipObjectMapper currentMipObjectMapper;
    private DirectoryService directoryService;
    /**
     * Replaced on each export call. writeZipStreamPackageData reads it and appends content names
     * to its lists, so the caller's lists grow.
     */
    private Map<ContentPackagePairKey, List<String>> exportContentMap;
    /**
     * Decides whether models and model groups are marked hidden, and is passed to both the package
     * and function-set helpers.
     */
    private ImportDataContentType contentType;
    /**
     * Stays null until setIdentifiers is called; passed as is to the function-set helper.
     */
    private String workgroupName;

    public DataExportZipper(MipObjectMapper currentMipObjectMapper, DirectoryService directoryService, ImportDataContentType contentType) {
        this.currentMipObjectMapper = currentMipObjectMapper;
        this.directoryService = directoryService;
        this.contentType = contentType;
    }

    public void setIdentifiers(String workgroupName) {
        this.workgroupName = workgroupName;
    }

    /**
     * Entries whose list is null or empty are skipped, and for each summary type only the first
     * element is written. The lists are cast unchecked, so each must hold the rep type its key
     * implies, or a ClassCastException can surface when its elements are used. Any failure is
     * logged by the step that hit it and then propagated.
     */
    public byte[] exportEntitiesToStream(String exportOrPackageName, @Nullable String packageVersion, Map<ExportDataType, Collection<?>> exportEntityMap,
                                          @Nullable Map<ContentPackagePairKey, List<String>> exportContentMap, @Nullable FunctionSetContainer functionSetContainer, Timestamp dateTimeExported)
                                          throws Exception {
        this.exportContentMap = exportContentMap;
        // Reused as a fresh buffer for each summary entry.
        StringBuilder inputStream = null;
        ByteArrayOutputStream exportContents = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(exportContents);

        // Summaries are guarded with containsKey. For the entity keys below, get returns null when
        // a key is absent, and isNotEmpty treats null as empty.
        if (exportEntityMap.containsKey(ExportDataType.dataExpSummary)) {
            List<DataExportSummaryRep> summaries = (List<DataExportSummaryRep>) exportEntityMap.get(ExportDataType.dataExpSummary);
            if (CollectionUtils.isNotEmpty(summaries)) {
                inputStream = new StringBuilder();
                exportDataExportSummaryToStream(summaries.get(0), inputStream);
                writeZipStream(inputStream, out, ExportDataType.dataExpSummary.externalRef, exportOrPackageName);
            }
        }

        if (exportEntityMap.containsKey(ExportDataType.modelingSysSummary)) {
            List<ModelingSystemSummaryRep> summaries = (List<ModelingSystemSummaryRep>) exportEntityMap.get(ExportDataType.modelingSysSummary);
            if (CollectionUtils.isNotEmpty(summaries)) {
                inputStream = new StringBuilder();
                exportModelingSystemSummaryToStream(summaries.get(0), inputStream);
                writeZipStream(inputStream, out, ExportDataType.modelingSysSummary.externalRef, exportOrPackageName);
            }
        }

        // Model group maps are exported as given and are not marked hidden.
        List<ModelGroupMapRep> mgmRepsToExport = (List<ModelGroupMapRep>) exportEntityMap.get(ExportDataType.modelGroupMap);
        if (CollectionUtils.isNotEmpty(mgmRepsToExport)) {
            exportEntities(mgmRepsToExport, ExportDataType.modelGroupMap, out, exportOrPackageName);
        }

        List<ModelGroupRep> mgRepsToExport = (List<ModelGroupRep>) exportEntityMap.get(ExportDataType.modelGroup);
        if (CollectionUtils.isNotEmpty(mgRepsToExport)) {
            // For black-box exports each model group is marked hidden before serialization. The
            // setter acts on the caller's objects in the list.
            if (contentType == ImportDataContentType.blackBoxModelGroup) {
                for (ModelGroupRep modelGroupRep: mgRepsToExport) {
                    modelGroupRep.setHidden(true);
                }
            }
            exportEntities(mgRepsToExport, ExportDataType.modelGroup, out, exportOrPackageName);
        }

        List<ModelRep> modRepsToExport = (List<ModelRep>) exportEntityMap.get(ExportDataType.model);
        if (CollectionUtils.isNotEmpty(modRepsToExport)) {
            // Models get the same hidden flag for black-box exports.
            if (contentType == ImportDataContentType.blackBoxModelGroup) {
                for (ModelRep modelRep: modRepsToExport) {
                    modelRep.setHidden(true);
                }
            }
            exportEntities(modRepsToExport, ExportDataType.model, out, exportOrPackageName);
        }

        // Each program role has its own ExportDataType, so its entries go into that type's group
        // directory.
        List<MipProgramRep> ppmRepsToExport = (List<MipProgramRep>) exportEntityMap.get(ExportDataType.postProcessMethod);
        if (CollectionUtils.isNotEmpty(ppmRepsToExport)) {
            exportEntities(ppmRepsToExport, ExportDataType.postProcessMethod, out, exportOrPackageName);
        }

        List<MipProgramRep> preExecutionRepsToExport = (List<MipProgramRep>) exportEntityMap.get(ExportDataType.preExecutionProgram);
        if (CollectionUtils.isNotEmpty(preExecutionRepsToExport)) {
            exportEntities(preExecutionRepsToExport, ExportDataType.preExecutionProgram, out, exportOrPackageName);
        }

        List<MipProgramRep> postExecutionRepsToExport = (List<MipProgramRep>) exportEntityMap.get(ExportDataType.postExecutionProgram);
        if (CollectionUtils.isNotEmpty(postExecutionRepsToExport)) {
            exportEntities(postExecutionRepsToExport, ExportDataType.postExecutionProgram, out, exportOrPackageName);
        }

        List<MitigationMapRep> mitigationMapRepsToExport = (List<MitigationMapRep>) exportEntityMap.get(ExportDataType.mitigationMap);
        if (CollectionUtils.isNotEmpty(mitigationMapRepsToExport)) {
            exportEntities(mitigationMapRepsToExport, ExportDataType.mitigationMap, out, exportOrPackageName);
        }

        List<MipProgramRep> mitigationMethodRepsToExport = (List<MipProgramRep>) exportEntityMap.get(ExportDataType.mitigationMethod);
        if (CollectionUtils.isNotEmpty(mitigationMethodRepsToExport)) {
            exportEntities(mitigationMethodRepsToExport, ExportDataType.mitigationMethod, out, exportOrPackageName);
        }

        List<MipProgramRep> computedMethodRepsToExport = (List<MipProgramRep>) exportEntityMap.get(ExportDataType.computedMethod);
        if (CollectionUtils.isNotEmpty(computedMethodRepsToExport)) {
            exportEntities(computedMethodRepsToExport, ExportDataType.computedMethod, out, exportOrPackageName);
        }

        List<CashFlowAnalysisRep> cashFlowAnalysisRepsToExport = (List<CashFlowAnalysisRep>) exportEntityMap.get(ExportDataType.cashFlowAnalysis);
        if (CollectionUtils.isNotEmpty(cashFlowAnalysisRepsToExport)) {
            exportEntities(cashFlowAnalysisRepsToExport, ExportDataType.cashFlowAnalysis, out, exportOrPackageName);
        }

        List<BacktestingMetricsConfigRep> backtestingMetricsRepsToExport = (List<BacktestingMetricsConfigRep>) exportEntityMap.get(ExportDataType.backtestingMetricsConfig);
        if (CollectionUtils.isNotEmpty(backtestingMetricsRepsToExport)) {
            exportEntities(backtestingMetricsRepsToExport, ExportDataType.backtestingMetricsConfig, out, exportOrPackageName);
        }

        List<TimeBucketSchemeRep> timeBucketSchemesToExport = (List<TimeBucketSchemeRep>) exportEntityMap.get(ExportDataType.timeBucketScheme);
        if (CollectionUtils.isNotEmpty(timeBucketSchemesToExport)) {
            exportEntities(timeBucketSchemesToExport, ExportDataType.timeBucketScheme, out, exportOrPackageName);
        }

        if (exportEntityMap.containsKey(ExportDataType.contentPkgSummary)) {
            List<ContentPackageSummaryRep> summaries = (List<ContentPackageSummaryRep>) exportEntityMap.get(ExportDataType.contentPkgSummary);
            if (CollectionUtils.isNotEmpty(summaries)) {
                inputStream = new StringBuilder();
                exportContentPackageSummaryToStream(summaries.get(0), inputStream);
                // The entry name of this summary comes from using externalRef as a String.format
                // pattern with the package name and version.
                writeZipStream(inputStream, out, String.format(ExportDataType.contentPkgSummary.externalRef, exportOrPackageName, packageVersion), exportOrPackageName);
            }
        }

        // Checksums from every content package and from the function sets are merged; if a key
        // appears twice, the later value wins.
        Map<String, String> checksums = new HashMap<String, String>();
        if (exportContentMap != null) {
            for (Map.Entry<ContentPackagePairKey, List<String>> mapEntry : exportContentMap.entrySet()) {
                // Each key's name and version locate the package directory that the helper reads
                // from.
                String packagePath = directoryService.getContentPackageDirPath(mapEntry.getKey().name, mapEntry.getKey().entityVersion);
                checksums.putAll(writeZipStreamPackageData(mapEntry.getKey().name, mapEntry.getKey().entityVersion, packagePath, out));
            }
        }

        // Function set data is written only when a container is passed; its helper receives the
        // workgroup name set earlier.
        if (functionSetContainer != null) {
            checksums.putAll(writeFunctionSetData(functionSetContainer, out, exportOrPackageName));
        }

        // The checksum entry is written last, and only when at least one checksum was collected.
        if (MapUtils.isNotEmpty(checksums)) {
            StringBuilder stream = new StringBuilder();
            stream.append(currentMipObjectMapper.writeValueAsString(checksums));
            writeZipStream(stream, out, ExportDataType.checkSums.externalRef, exportOrPackageName);
        }

        // Closing finishes the last entry and writes the zip central directory, so toByteArray
        // must come after it. A close failure is only logged, and whatever bytes were buffered are
        // still returned.
        if (out != null) {
            try {
                out.close();
            }
            catch (IOException e) {
                logger.error(String.format("Exception encountered trying to close zip output stream: \"%s\"", e.getMessage()));
            }
        }

        return exportContents.toByteArray();
    }

    /**
     * Writes one .jexp entry per entity under the type's externalGroupName directory, e.g.
     * group/M1.jexp or group/M1(pkg3).jexp. Every element must be a ModelingSystemMipEntityBase.
     * Entry names must be unique in the archive, because ZipOutputStream rejects a duplicate name
     * with ZipException.
     */
    private <E> void exportEntities(List<E> repsToExport, ExportDataType dataType, ZipOutputStream zipOut, String exportName) throws Exception {
        if (CollectionUtils.isNotEmpty(repsToExport)) {
            // Declared outside the loop so the log names the entry that failed; it stays empty if
            // the failure comes before the first name is built.
            String zipEntryName = "";
            try {
                String groupName = dataType.externalGroupName + "/";
                for (Object obj : repsToExport) {
                    StringBuilder stream = new StringBuilder();
                    zipEntryName = groupName + formatExportNameWithVersion((ModelingSystemMipEntityBase)obj) +  ".jexp";
                    stream.append(currentMipObjectMapper.writeValueAsString(obj));
                    writeZipStream(stream, zipOut, zipEntryName, exportName);
                }
            } catch (Exception e) {
                // A MimException is rethrown without another log line. Other exceptions are logged
                // with the export and entry names and then rethrown.
                if (e instanceof MimException) {
                    throw (MimException) e;
                }
                logger.error(String.format("Exception encountered trying to write zip output stream for export name %s, entry name %s: \"%s\"",
                        exportName, zipEntryName, e.getMessage()));
                throw e;
            }
        }
    }

    /**
     * Encodes the text as UTF-8 and copies it into a new entry in 1024-byte chunks; an empty
     * builder still produces an empty entry. Errors are logged with export and entry names and
     * rethrown.
     */
    private void writeZipStream(StringBuilder inputStream, ZipOutputStream out, String zipEntryName, String exportName) throws Exception {
        try {
            ByteArrayInputStream reader = new ByteArrayInputStream(inputStream.toString().getBytes(Charsets.UTF_8.name()));
            out.putNextEntry(new ZipEntry(zipEntryName));
            byte[] b = new byte[1024];
            int count;
            while ((count = reader.read(b)) > 0) {
                out.write(b, 0, count);
            }
            // Ends this entry here, so each call leaves the stream ready for the next entry.
            out.closeEntry();
            reader.close();
        } catch (Exception e) {
            logger.error(String.format("IO exception encountered trying to write zip output stream for export name %s, entry name %s: \"%s\"",
                    exportName, zipEntryName, e.getMessage()));
            throw e;
        }
    }

    /**
     * Hands the open zip stream to a content package helper for this package, typed as a black-box
     * model group package, then adds the content names it returns to this package's list in
     * exportContentMap. That list must exist and accept additions. The helper's checksums are read
     * and returned only after this step succeeds.
     */
    private Map<String, String> writeZipStreamPackageData(String packageName, String packageVersion, String packagePath, ZipOutputStream out) throws Exception {
        ContentPackageExportImportHelper packageHelper = new ContentPackageExportImportHelper(packagePath, packageName, packageVersion,
                                                                                                    ContentPackageType.blackBoxModelGroup, contentType,
                                                                                                    directoryService);
        try {
            List<String> contentNames = packageHelper.readContentForExport(out);
            ContentPackagePairKey cpKey = new ContentPackagePairKey(packageName, packageVersion);
            Collection<String> existingEncryptedModelGroupData = exportContentMap.get(cpKey);
            existingEncryptedModelGroupData.addAll(contentNames);
        }
        catch (Exception e) {
            logger.error(String.format("Exception encountered trying to read generated encrypted content for content package %s: %s", packageName + packageVersion,
                                                                                                                                         e.getMessage()));
            throw e;
        }
        return packageHelper.getChecksums();
    }

    /**
     * Follows the same pattern for function sets: the helper gets the zip stream and the workgroup
     * name, and its checksums are returned after the export step succeeds.
     */
    private Map<String, String> writeFunctionSetData(FunctionSetContainer functionSets, ZipOutputStream out, String exportOrPackageName) throws Exception {
        FunctionSetExportImportHelper fsHelper = new FunctionSetExportImportHelper(functionSets, contentType, directoryService, workgroupName);
        try {
            fsHelper.readContentForExport(out);
        }
        catch (Exception e) {
            logger.error(String.format("Exception encountered trying to zip function set data for %s: %s", exportOrPackageName, e.getMessage()));
            throw e;
        }
        return fsHelper.getChecksums();
    }

    /**
     * Appends the summary's JSON to the builder, and logs and rethrows any serialization error.
     * The two methods below differ only in rep type and log text.
     */
    private void exportModelingSystemSummaryToStream(ModelingSystemSummaryRep summary, StringBuilder stream) throws Exception {
        try {
            stream.append(currentMipObjectMapper.writeValueAsString(summary));
        } catch (Exception e) {
            logger.error(String.format("Error encountered serializing modeling system summary information: %s.", e.getMessage()));
            throw e;
        }
    }

    private void exportContentPackageSummaryToStream(ContentPackageSummaryRep summary, StringBuilder stream) throws Exception {
        try {
            stream.append(currentMipObjectMapper.writeValueAsString(summary));
        } catch (Exception e) {
            logger.error(String.format("Error encountered serializing content package summary information: %s.", e.getMessage()));
            throw e;
        }
    }

    private void exportDataExportSummaryToStream(DataExportSummaryRep summary, StringBuilder stream) throws Exception {
        try {
            stream.append(currentMipObjectMapper.writeValueAsString(summary));
        } catch (Exception e) {
            logger.error(String.format("Error encountered serializing data export summary information: %s.", e.getMessage()));
            throw e;
        }
    }

    /**
     * Chooses the name part of an entry name: the model id for models, the entry name for cash
     * flow analyses and backtesting metrics configs, and getName for everything else. A packagable
     * entity with a content package gets the package name and version appended, e.g. M1(pkg3).
     * Without a package, the bare name is used.
     */
    private String formatExportNameWithVersion(ModelingSystemMipEntityBase entity) {
        String entityName;
        if (entity instanceof ModelRep) {
            entityName = ((ModelRep) entity).getModelId();
        }
        else if (entity instanceof CashFlowAnalysisRep) {
            entityName = ((CashFlowAnalysisRep) entity).getEntryName();
        }
        else if (entity instanceof BacktestingMetricsConfigRep) {
            entityName = ((BacktestingMetricsConfigRep) entity).getEntryName();
        }
        else {
            entityName = entity.getName();
        }
        if (entity instanceof PackagableMipEntityBase) {
            ContentPackageRep contentPackage = ((PackagableMipEntityBase)entity).getContentPackage();
            if (contentPackage != null) {
                return MessageFormat.format(CONTENT_PACKAGE_EXPORT_FORMAT, entityName, contentPackage.getName(), contentPackage.getEntityVersion());
            }
        }
        return entityName;

    }
}
