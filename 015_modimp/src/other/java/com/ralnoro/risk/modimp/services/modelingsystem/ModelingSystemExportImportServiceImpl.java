package com.ralnoro.risk.modimp.services.modelingsystem;

import com.ralnoro.risk.modimp.domain.ExecutionStatus;
import com.ralnoro.risk.modimp.domain.RunInstanceType;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimDataExportException;
import com.ralnoro.risk.modimp.services.MimDataImportException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.MimPermissionException;
import com.ralnoro.risk.modimp.services.ValidationHelper;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.exportimport.BaseExportImportServiceImpl;
import com.ralnoro.risk.modimp.services.exportimport.DataProvider;
import com.ralnoro.risk.modimp.services.exportimport.DuplicateExportEntityContainer;
import com.ralnoro.risk.modimp.services.exportimport.ExportDataType;
import com.ralnoro.risk.modimp.services.exportimport.ExportImportDataStatusRep;
import com.ralnoro.risk.modimp.services.exportimport.ImportDataContentType;
import com.ralnoro.risk.modimp.services.exportimport.ImportDataFileRep;
import com.ralnoro.risk.modimp.services.exportimport.ImportDataValidationType;
import com.ralnoro.risk.modimp.services.exportimport.MipDataExportHelper;
import com.ralnoro.risk.modimp.services.exportimport.MipDataImportHelper;
import com.ralnoro.risk.modimp.services.exportimport.comparators.MipProgramRepComparator;
import com.ralnoro.risk.modimp.services.exportimport.comparators.MitigationMapRepComparator;
import com.ralnoro.risk.modimp.services.exportimport.comparators.ModelGroupMapRepComparator;
import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonLog;
import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonLogEntry;
import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceService;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.SecurityUtils;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Implementation of loading serialized data from export file.
 */
public class ModelingSystemExportImportServiceImpl extends BaseExportImportServiceImpl implements ModelingSystemExportImportService {

    /**
     * Shared logger for export, import, compare and log-file retrieval messages.
     */
    private static final Log logger = LogFactory.getLog(ModelingSystemExportImportServiceImpl.class);

    /**
     * One file-based provider reused for every import read from the data import directory;
     * exportModelingSystem, getImportFiles and getFileBasedImportDataProvider all hand out this
     * same instance.
     */
    private final FileBasedImportDataProvider fileBasedImportDataProvider = new FileBasedImportDataProvider(ImportDataContentType.modelingSystem);

    @Autowired
    private RunInstanceService implementationService;

    @Autowired
    private ModelingSystemService modelingSystemService;

    /**
     * The constructor.
     *
     * @param dataSourceProvider Data source provider.
     * @param transactionManager Transaction manager.
     */
    @Autowired
    protected ModelingSystemExportImportServiceImpl(DataSourceProvider dataSourceProvider, PlatformTransactionManager transactionManager) {
        super(dataSourceProvider, transactionManager);
    }

    /**
     * Export a modeling system.
     *
     * @param sourceRunInstanceId The id of the run instance to be used to export the modeling system.
     * @param systemRep The modeling system representation to publish.
     * @param exportName The name property for the export.
     * @param loadImmediate Flag indicating whether to load the modeling system as well as publish it (returns earlier if publish only).
     * @return The export status data.
     * @throws MimException Thrown if there is an error preparing the export.
     */
    @Override
    public ExportImportDataStatusRep exportModelingSystem(@Nonnull Integer sourceRunInstanceId, @Nonnull ModelingSystemRep systemRep,
            @Nullable String exportName, boolean loadImmediate) throws MimException {

        // The @Nonnull annotation is not enforced at run time, so a null id is still checked here
        // and reported as a bad spec rather than failing later in the run instance lookup.
        if (sourceRunInstanceId == null) {
            throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_EXPORT_IMPORT_SPEC,
                    MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBePublished.fmt"),   //$NON-NLS-1$
                            Messages.getString("ModelingSystemExportImportServiceImpl.Error.ExportModelingSystem.RunInstanceIdMissing.txt")));  //$NON-NLS-1$
        }

        RunInstanceRep sourceRunInstance = null;
        // A missing run instance is a problem with the caller's spec, so the not-found error is
        // turned into a bad request with the publish-failure message.
        try {
            sourceRunInstance = implementationService.getRunInstance(sourceRunInstanceId);
        }
        catch (MimNotFoundException mnfe) {
            throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_EXPORT_IMPORT_SPEC,
                    MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBePublished.fmt"),   //$NON-NLS-1$
                            Messages.getString("ModelingSystemExportImportServiceImpl.Error.ExportModelingSystem.RunInstanceNotFound.txt")));  //$NON-NLS-1$
        }

        // validate the input and determine the export name
        String systemName = systemRep != null ? systemRep.getName() : null;
        // A null systemRep leaves name and version null, and validateExportModelingSystem then
        // rejects them as missing.
        String systemVersion = systemRep != null ? systemRep.getVersion() : null;
        String systemDescription = systemRep != null ? systemRep.getDescription() : null;
        // Throws if the name or version is empty or too long, or if a modeling system with this
        // name and version is already published or loaded. Returns the export name to use, which
        // is also the zip and log base name.
        String exportNameToUse = validateExportModelingSystem(exportName, systemName, systemVersion, systemDescription);

        // Export ids per data type; the export helper only writes the types that have an entry
        // here.
        Map<ExportDataType, List<Integer>> ids = new HashMap<ExportDataType, List<Integer>>();

        // Evaluation and scoring model group maps go into the same list, so the export holds zero,
        // one or two maps of this type. The entry is added even when the list stays empty.
        List<Integer> modelGroupMaps = new ArrayList<Integer>();
        ModelGroupMapRep modelGroupMapping = sourceRunInstance.getModelGroupMapping();
        if (modelGroupMapping != null) {
            modelGroupMaps.add(modelGroupMapping.getId());
        }

        modelGroupMapping = sourceRunInstance.getScoringModelGroupMapping();
        if (modelGroupMapping != null) {
            modelGroupMaps.add(modelGroupMapping.getId());
        }

        ids.put(ExportDataType.modelGroupMap, modelGroupMaps);

        Collection<MipProgramRep> postprocessMethods = sourceRunInstance.getPostprocessMethods();
        // The post-process method type is only added when the run instance has at least one
        // method; an empty collection leaves the type out of the export.
        if (CollectionUtils.isNotEmpty(postprocessMethods)) {
            List<Integer> ppmIds = new ArrayList<Integer>(postprocessMethods.size());
            for (MipProgramRep ppmRep : postprocessMethods) {
                ppmIds.add(ppmRep.getId());
            }

            ids.put(ExportDataType.postProcessMethod, ppmIds);
        }

        Integer programId = sourceRunInstance.getPreExecutionProgramId();
        if (programId != null) {
            // Pre- and post-execution programs and the mitigation map are single ids, stored as
            // one-element lists to fit the map's value type.
            ids.put(ExportDataType.preExecutionProgram, Arrays.asList(programId));
        }

        programId = sourceRunInstance.getPostExecutionProgramId();
        if (programId != null) {
            ids.put(ExportDataType.postExecutionProgram, Arrays.asList(programId));
        }

        Integer mitigationMapId = sourceRunInstance.getMitigationMapId();
        if (mitigationMapId != null) {
            ids.put(ExportDataType.mitigationMap, Arrays.asList(mitigationMapId));
        }

        // preparing the export data and summary Rep
        DuplicateExportEntityContainer duplicatesMap = new DuplicateExportEntityContainer();
        MipDataExportHelper exportHelper = createExportHelper(ids, ImportDataContentType.modelingSystem, duplicatesMap);
        // The run instance's own collection is passed so the export keeps the order of the
        // post-process methods, not just their ids.
        exportHelper.setPostprocessMethodSequence(sourceRunInstance.getPostprocessMethods());

        // Stays empty when the local host cannot be resolved; the export still goes ahead with an
        // empty host name in the summary.
        String exportHostname = "";   //$NON-NLS-1$

        try {
            exportHostname = InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch (UnknownHostException e) {
            logger.warn(String.format("Unknown host exception occurred attempting to get export host name - %s", e.getMessage()));   //$NON-NLS-1$
        }

        // The same timestamp is written into the summary and passed to exportEntities, so both
        // record one export time.
        Timestamp dateTimeExported = new Timestamp(System.currentTimeMillis());
        // Without a systemRep no summary is created, although validation above has already
        // rejected that case through the missing name.
        if (systemRep != null) {
            exportHelper.createModelingSystemSummary(systemRep.getName(), systemRep.getVersion(), systemRep.getDescription(),
                    dateTimeExported, getUserId(), getUserDisplayName(), getWorkingWorkGroup(), exportHostname);
        }

        // create the export zip file
        exportHelper.exportEntities(exportNameToUse, dateTimeExported);

        // save the modeling system summary (translated into a record) and set the state to published
        modelingSystemService.createModelingSystem(exportHelper.getModelingSystemSummary(), ModelingSystemState.published);

        // write the log file
        String logFilename = null;
        // Both stay null if writing the log fails; the returned status then carries no log file or
        // log name.
        String logFilePathAndName = null;
        ModelingSystemExportImportLogGenerator logGen = new ModelingSystemExportImportLogGenerator(directoryService);
        // A failure writing the export log is only logged, so the export and the published record
        // are kept and the call still returns a status.
        try {
            logFilename = logGen.writeExportLog(exportNameToUse, exportHelper);

            logFilePathAndName = directoryService.getSubDirPath(
                    directoryService.getDirPath(DirectoryType.DATA_EXPORT),
                    "modeling_systems", //$NON-NLS-1$
                    "logs", //$NON-NLS-1$
                    logFilename);
        }
        catch (Exception e) {
            logger.error(String.format("Exception encountered writing export log for %s", exportName), e);   //$NON-NLS-1$
        }

        // With loadImmediate the export zip is copied into the import directory under the same
        // name, then imported at once; the returned status is the import's, with the export log
        // attached as the secondary log.
        if (loadImmediate) {
            // copy the file locally and import it
            directoryService.copyServerFile(exportNameToUse + ".zip", //$NON-NLS-1$
                    getWorkingWorkGroup(),
                    DirectoryType.DATA_EXPORT, "modeling_systems", //$NON-NLS-1$
                    DirectoryType.DATA_IMPORT, "modeling_systems", true); //$NON-NLS-1$

            // Runs the full import, including the data importer permission check, the already
            // loaded check and its own transaction.
            ExportImportDataStatusRep importStatusRep = importModelingSystem(exportNameToUse, fileBasedImportDataProvider);

            importStatusRep.setSecondaryLogFilename(logFilePathAndName);
            if (logFilename != null) {
                // Strips a four-character extension from the log file name, for example
                // "CreditV1.log" becomes "CreditV1"; the name must be at least four characters
                // long.
                importStatusRep.setSecondaryLogName(logFilename.substring(0, logFilename.length() - 4));
            }

            return importStatusRep;
        }

        // Publish-only result: carries just the export log location and name.
        ExportImportDataStatusRep statusRep = new ExportImportDataStatusRep(ImportDataValidationType.importData);
        statusRep.setLogFilename(logFilePathAndName);
        if (logFilename != null) {
            statusRep.setLogName(logFilename.substring(0, logFilename.length() - 4));
        }

        return statusRep;
    }

    /**
     * Import a modeling system.
     *
     * @param importName The name of the import.
     * @param dataProvider Provider of data to import.
     * @return Status of the import, including the import log file location.
     * @throws MimException Thrown if there is an invalid modeling system loading.
     */
    @Override
    public ExportImportDataStatusRep importModelingSystem(String importName, DataProvider dataProvider) throws MimException {

        // Only data importers may load a modeling system; this is checked before the import data
        // is read.
        if (!SecurityUtils.isDataImporter()) {
            throw new MimPermissionException(MimErrorType.PERMISSION, Messages.getString("ModelingSystemExportImportServiceImpl.Error.NoPermissionToImportData.txt"));   //$NON-NLS-1$
        }

        // Stays null when the import data holds no summary, in which case nothing is imported and
        // the returned status has no log.
        MipDataImportHelper importHelper = null;
        String systemName = null;
        String systemVersion = null;

        // read the modeling system summary from the import data
        ModelingSystemSummaryRep summary = importModelingSystemForPreview(importName, dataProvider);

        if (summary != null) {

            // An invalid modeling system in the summary is reported with a generic invalid-data
            // message and an internal server error status.
            if (!summary.hasValidModelingSystem()) {
                logger.debug(String.format("Modeling system in %s is already loaded.", importName));
                // use this generic message if invalid
                throw new MimDataImportException(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.INVALID_IMPORT_DATA,
                        Messages.getString("DataExportImportController.Error.DataCannotBeImported.txt") +   //$NON-NLS-1$
                                " " +   //$NON-NLS-1$
                                MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.ImportInvalidData.fmt"), importName), //$NON-NLS-1$
                        null);
            }

            systemName = summary.getName();
            systemVersion = summary.getVersion();
            ModelingSystemRep existingModelingSystemRep = modelingSystemService.getModelingSystem(systemName, systemVersion, false);
            // A modeling system with the same name and version that is already loaded blocks the
            // import with a conflict. One that exists but is not loaded, such as a published one,
            // is reused below.
            if (existingModelingSystemRep != null && existingModelingSystemRep.isLoaded()) {
                throw new MimDataImportException(HttpStatus.CONFLICT, MimErrorType.MODELING_SYSTEM_ALREADY_LOADED, MessageFormat.format(
                        Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBeLoaded.fmt"), //$NON-NLS-1$
                        MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemAlreadyLoaded.fmt"), existingModelingSystemRep.getLabel())), //$NON-NLS-1$
                        Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemAlreadyLoadedRemedy.txt")); //$NON-NLS-1$
            }

            // All database changes of the load, from creating the modeling system record to
            // setting the loaded flag, commit together or roll back together.
            TransactionDefinition def = new DefaultTransactionDefinition();
            TransactionStatus status = transactionManager.getTransaction(def);

            // reuse an existing (not loaded) modeling system, or create one in the loaded state
            try {
                ModelingSystemRep createdModelingSystemRep;
                // Reusing the existing record keeps its id, so a published modeling system becomes
                // the loaded one instead of producing a duplicate name and version.
                if (existingModelingSystemRep != null) {
                    createdModelingSystemRep = existingModelingSystemRep;
                }
                else {
                    createdModelingSystemRep = modelingSystemService.createModelingSystem(summary, ModelingSystemState.loaded);
                }

                // create the import helper with the import data from the previous summary extraction step
                importHelper = unpackageImportData(importName, dataProvider, ImportDataContentType.modelingSystem, true, summary.getRawData());
                importHelper.updateModelingSystems(createdModelingSystemRep);
                logImportData(importName, importHelper);

                List<String> newImportedModelGroupNames = new ArrayList<String>();
                List<MipProgramRep> newImportedMitigationMethods = new ArrayList<MipProgramRep>();

                // models and model groups are always created anew from the import data
                resolveModels(importHelper);
                resolveModelGroups(importHelper, newImportedModelGroupNames);

                // The import steps run in this order; model groups are imported after the model
                // group maps, and mitigation methods after the mitigation maps that collect them
                // in newImportedMitigationMethods.
                importPostprocessMethods(importHelper);
                importPrePostExecutionPrograms(importHelper);
                importModelGroupMaps(importHelper);
                importModelGroups(importHelper, newImportedModelGroupNames);
                importMitigationMaps(importHelper, newImportedMitigationMethods);
                importMitigationMethods(importHelper, newImportedMitigationMethods);

                // Set last, inside the transaction, so the loaded flag is only true once every
                // entity has been imported.
                Timestamp now = new Timestamp(System.currentTimeMillis());

                String sql = "update modeling_system set updated_dttm = ?, loaded_flg = ? where modeling_system_sk = ?"; //$NON-NLS-1$
                // The loaded flag is written directly because a reused record may still be in the
                // published state.
                jdbcTemplate.update(sql, new Object[] { now, true, createdModelingSystemRep.getId() });

                transactionManager.commit(status);
            }
            catch (Exception e) {
                // Any failure rolls back the whole load, including a newly created modeling system
                // record.
                logger.error("Import data error:", e);    //$NON-NLS-1$
                transactionManager.rollback(status);

                // Import errors keep their own status and message; every other exception is
                // replaced by a generic internal load error.
                if (e instanceof MimDataImportException) {
                    throw (MimDataImportException) e;
                }

                // default error message
                throw new MimDataImportException(Messages.getString("ExportImportServiceImpl.Error.InternalErrorModelingSystemLoad.txt")); //$NON-NLS-1$
            }
        }

        String logFilename = null;
        String logFilePathAndName = null;

        // import summary - write the log file
        if (importHelper != null) {
            ModelingSystemExportImportLogGenerator logGen = new ModelingSystemExportImportLogGenerator(directoryService);
            // A failure writing the import log is only logged; the committed import is kept and
            // the status is returned without a log location.
            try {
                logFilename = logGen.writeImportLog(importName, importHelper, new Timestamp(System.currentTimeMillis()), getUserDisplayName(),
                        getWorkingWorkGroup());

                logFilePathAndName = directoryService.getSubDirPath(
                        directoryService.getDirPath(DirectoryType.DATA_IMPORT),
                        "modeling_systems", //$NON-NLS-1$
                        "logs", //$NON-NLS-1$
                        logFilename);
            }
            catch (Exception e) {
                logger.error(String.format("Exception encountered writing import log for %s", importName), e); //$NON-NLS-1$
            }
        }

        ExportImportDataStatusRep statusRep = new ExportImportDataStatusRep(ImportDataValidationType.importData);
        statusRep.setLogFilename(logFilePathAndName);
        if (logFilename != null) {
            // Drops the four-character extension, for example "CreditV1.log" becomes "CreditV1";
            // the name must be at least four characters long.
            statusRep.setLogName(logFilename.substring(0, logFilename.length() - 4));
        }

        return statusRep;
    }

    /**
     *  Gets the import/export log file for download.
     *
     * @param fileName The file name of the log file without path or ext.
     * @param dirType The DataExport or DataImport directory type.
     * @return The FilerefService interface object to use in retrieving the file stream through the Workspace Server.
     */
    @Override
    public FilerefServiceInterface getLogFile(String fileName, DirectoryType dirType) {

        try {
            // A name holding a forward or back slash could point outside the logs directory, so it
            // is rejected with the same not-found error as a missing file. A null name is not
            // rejected here.
            if (fileName != null && (fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0)) {
                throw new MimNotFoundException(MimErrorType.INVALID_RESULT_TYPE, StringUtils.EMPTY);
            }

            // The caller gives the name without an extension; ".log" is appended to build the file
            // name.
            String filePathAndName = directoryService.getSubDirPath(
                    directoryService.getDirPath(dirType),
                    "modeling_systems", //$NON-NLS-1$
                    "logs", //$NON-NLS-1$
                    fileName + ".log"); //$NON-NLS-1$

            FileServiceInterface fileService = getFileService();

            if (!fileService.doesFileExist(filePathAndName)) {
                throw new MimNotFoundException(MimErrorType.INVALID_RESULT_TYPE, StringUtils.EMPTY);
            }

            AssignFileref assignment = new AssignFileref();
            assignment.setExternalFile(filePathAndName);
            return fileService.assignFileref(assignment);
        }
        catch (MimNotFoundException e) {
            throw e;
        }
        catch (Exception e) {
            // Other failures become a 500 error whose message names the import or export log,
            // depending on the directory type.
            logger.error(e);
            String msg;
            if (dirType == DirectoryType.DATA_IMPORT) {
                msg = MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.Import.GettingLog.fmt"), e.getMessage()); //$NON-NLS-1$
            }
            else if (dirType == DirectoryType.DATA_EXPORT) {
                msg = MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.Export.GettingLog.fmt"), e.getMessage()); //$NON-NLS-1$
            }
            else {
                msg = e.getMessage();
            }
            // return a 500 error
            throw new MimInternalErrorException(msg);
        }
    }

    /**
     * Import just the data summary information for a modeling system, for the purposes of preparing for an actual import.
     *
     * @param importName The name of the import data.
     * @param importDataProvider The provider of the import data.
     * @return The {@link ModelingSystemSummaryRep} import data (from file).
     */
    @Override
    public ModelingSystemSummaryRep importModelingSystemForPreview(String importName, DataProvider importDataProvider) {

        // Only file-based imports are checked for an existing zip in the import directory; other
        // providers supply their data directly.
        if (importDataProvider instanceof FileBasedImportDataProvider) {
            // make sure the import file exists
            checkIfExportImportFileExists(importName, false);
        }

        // No file size is known here, so null is passed.
        return extractModelingSystemSummary(importName, importDataProvider, null);
    }

    /**
     * Compares the modeling system import file to an existing modeling system.
     *
     * @param importModelingSystemName The name of the import file.
     * @param loadedModelingSystemId The id of the loaded modeling system to compare to.
     * @return The {@link RepComparisonRep} list of comparison results.
     * @throws MimException Thrown if there is an error retrieving import data to compare, or determining how to compare.
     */
    @Override
    public List<RepComparisonRep> compareModelingSystems(String importModelingSystemName, Integer loadedModelingSystemId) throws MimException {

        // Loads the modeling system together with its entities, which supply the maps, programs
        // and mitigation map compared below.
        ModelingSystemRep modelingSystemRep = modelingSystemService.getModelingSystem(loadedModelingSystemId, true);
        MipDataImportHelper importHelper = unpackageImportData(importModelingSystemName, ImportDataContentType.modelingSystem, true);

        // the import data holds the evaluation and scoring model group maps in one collection
        Collection<ModelGroupMapRep> importingModelGroupMaps = importHelper.getModelGroupMaps();
        ModelGroupMapRep importModelGroupMapRep = null;
        ModelGroupMapRep importScoringModelGroupMapRep = null;
        for (ModelGroupMapRep importModelGroupMap : importingModelGroupMaps) {
            if (importModelGroupMap.isEvaluation()) {
                importModelGroupMapRep = importModelGroupMap;
            }
            else if (importModelGroupMap.isScoring()) {
                importScoringModelGroupMapRep = importModelGroupMap;
            }
        }

        ModelGroupMapRep modelingSystemModelGroupMapRep = modelingSystemRep.getEntities().getModelGroupMapping();
        ModelGroupMapRep modelingSystemScoringModelGroupMapRep = modelingSystemRep.getEntities().getScoringModelGroupMapping();

        // compare model group maps
        String loadedModelingSystemLabel = modelingSystemRep.getLabel();
        // Replaced below by the comparator's own log; the later comparators append to that log.
        RepComparisonLog<RepComparisonLogEntry> comparisonLog = new RepComparisonLog<RepComparisonLogEntry>(importModelingSystemName,
                loadedModelingSystemLabel);
        ModelGroupMapRepComparator comparator = new ModelGroupMapRepComparator(loadedModelingSystemLabel, importModelingSystemName);
        comparator.setCommenting(true);
        // The evaluation maps are always compared, even when one side is null.
        comparator.compareReps(modelingSystemModelGroupMapRep, importModelGroupMapRep);

        comparisonLog = comparator.getComparisonLog();

        // The scoring maps are compared only when at least one side has one.
        if (importScoringModelGroupMapRep != null || modelingSystemScoringModelGroupMapRep != null) {
            comparator = new ModelGroupMapRepComparator(comparisonLog, modelingSystemRep.getLabel(), importModelingSystemName);
            comparator.setCommenting(true);
            comparator.compareReps(modelingSystemScoringModelGroupMapRep, importScoringModelGroupMapRep);
        }

        Collection<MipProgramRep> importingPostprocessMethods = importHelper.getPostprocessMethods();
        // Empty lists are used instead of null so the comparator always gets two collections.
        if (CollectionUtils.isEmpty(importingPostprocessMethods)) {
            importingPostprocessMethods = new ArrayList<MipProgramRep>();
        }

        List<MipProgramRep> loadedPostprocessMethods = modelingSystemRep.getEntities().getPostprocessMethods();
        if (CollectionUtils.isEmpty(loadedPostprocessMethods)) {
            loadedPostprocessMethods = new ArrayList<MipProgramRep>();
        }

        // The post-process methods are compared only when at least one side has any.
        if (CollectionUtils.isNotEmpty(loadedPostprocessMethods) || CollectionUtils.isNotEmpty(importingPostprocessMethods)) {
            MipProgramRepComparator programComparator = new MipProgramRepComparator(comparisonLog, modelingSystemRep.getLabel(),
                    importModelingSystemName);
            programComparator.compareReps(loadedPostprocessMethods, importingPostprocessMethods);
        }

        MipProgramRep importingPreExecutionProgram = null;
        Collection<MipProgramRep> importingPreExecutionPrograms = importHelper.getPreExecutionPrograms();
        if (CollectionUtils.isNotEmpty(importingPreExecutionPrograms)) {
            // Only the first pre-execution program of the import data is compared.
            importingPreExecutionProgram = importingPreExecutionPrograms
                    .toArray(new MipProgramRep[importingPreExecutionPrograms.size()])[0];
        }

        MipProgramRep loadedPreExecutionProgram = modelingSystemRep.getEntities().getPreExecutionProgram();

        if (loadedPreExecutionProgram != null || importingPreExecutionProgram != null) {
            MipProgramRepComparator programComparator = new MipProgramRepComparator(comparisonLog, modelingSystemRep.getLabel(),
                    importModelingSystemName);
            programComparator.compareReps(loadedPreExecutionProgram, importingPreExecutionProgram);
        }

        MipProgramRep importingPostExecutionProgram = null;
        Collection<MipProgramRep> importingPostExecutionPrograms = importHelper.getPostExecutionPrograms();
        if (CollectionUtils.isNotEmpty(importingPostExecutionPrograms)) {
            // Only the first post-execution program of the import data is compared.
            importingPostExecutionProgram = importingPostExecutionPrograms.toArray(
                    new MipProgramRep[importingPostExecutionPrograms.size()])[0];
        }

        MipProgramRep loadedPostExecutionProgram = modelingSystemRep.getEntities().getPostExecutionProgram();

        if (loadedPostExecutionProgram != null || importingPostExecutionProgram != null) {
            MipProgramRepComparator programComparator = new MipProgramRepComparator(comparisonLog, modelingSystemRep.getLabel(),
                    importModelingSystemName);
            programComparator.compareReps(loadedPostExecutionProgram, importingPostExecutionProgram);
        }

        MitigationMapRep importingMitigationMapRep = null;
        Collection<MitigationMapRep> importingMitigationMapReps = importHelper.getMitigationMaps();
        if (CollectionUtils.isNotEmpty(importingMitigationMapReps)) {
            // Only the first mitigation map of the import data is compared.
            importingMitigationMapRep = importingMitigationMapReps.toArray(
                    new MitigationMapRep[importingMitigationMapReps.size()])[0];
        }

        MitigationMapRep loadedMitigationMap = modelingSystemRep.getEntities().getMitigationMap();

        if (loadedMitigationMap != null || importingMitigationMapRep != null) {
            MitigationMapRepComparator mitigationMapComparator = new MitigationMapRepComparator(comparisonLog, modelingSystemRep.getLabel(),
                    importModelingSystemName);
            mitigationMapComparator.compareReps(loadedMitigationMap, importingMitigationMapRep);
        }

        // Every comparator above wrote into this one log, so the result covers all compared entity
        // types.
        return comparisonLog.getComparisons(true);
    }

    /**
     * Prepares for an export by validating the modeling system name, version, description and the export name.
     *
     * @param exportName The optional name for the export.
     * @param modelingSystemName The required modeling system name.
     * @param modelingSystemVersion The required modeling system version label.
     * @param modelingSystemDescription The optional description.
     * @return The given export name, or the modeling system name and version joined if no export name is given.
     * @throws MimException Thrown if the input is invalid or the modeling system is already published or loaded.
     */
    @Override
    public String validateExportModelingSystem(String exportName, String modelingSystemName, String modelingSystemVersion,
            @Nullable String modelingSystemDescription) throws MimException {

        // Name and version must be non-empty and at most 32 characters; the description is
        // optional but at most 1024 characters.
        ValidationHelper.validateNotEmpty(MimErrorType.INVALID_FORMAT,
                Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemNameMissingOrEmpty.txt"),    //$NON-NLS-1$
                modelingSystemName);

        ValidationHelper.validateNotEmpty(MimErrorType.INVALID_FORMAT,
                Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemVersionMissingOrEmpty.txt"), //$NON-NLS-1$
                modelingSystemVersion);

        ValidationHelper.validateLength(MimErrorType.INVALID_FORMAT,
                MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemNameInvalidLength.fmt"),  //$NON-NLS-1$
                        modelingSystemName.length(), 32),
                modelingSystemName, 32);

        ValidationHelper.validateLength(MimErrorType.INVALID_FORMAT,
                MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemVersionInvalidLength.fmt"), //$NON-NLS-1$
                        modelingSystemVersion.length(), 32),
                modelingSystemVersion, 32);

        // An empty or null description skips the length check.
        if (StringUtils.isNotEmpty(modelingSystemDescription)) {
            ValidationHelper.validateLength(MimErrorType.INVALID_FORMAT,
                    MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemDescriptionInvalidLength.fmt"), //$NON-NLS-1$
                            modelingSystemDescription.length(), 1024),
                    modelingSystemDescription, 1024);
        }

        ModelingSystemRep existingModelingSystemRep = modelingSystemService.getModelingSystem(modelingSystemName, modelingSystemVersion, false);

        // A name and version already used by a loaded or a published modeling system cannot be
        // published again; each case has its own message.
        if (existingModelingSystemRep != null) {
            if (existingModelingSystemRep.isLoaded()) {
                throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_EXPORT_IMPORT_SPEC, MessageFormat.format(
                        Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBePublished.fmt"),  //$NON-NLS-1$
                        MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemNameVersionLoaded.fmt"),   //$NON-NLS-1$
                                modelingSystemName, modelingSystemVersion)));
            }
            else if (existingModelingSystemRep.isPublished()) {
                throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_EXPORT_IMPORT_SPEC, MessageFormat.format(
                        Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBePublished.fmt"), //$NON-NLS-1$
                        MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemNameVersionPublished.fmt"),   //$NON-NLS-1$
                                modelingSystemName, modelingSystemVersion)));
            }
        }

        // A given export name must pass the export file name rules and is returned unchanged.
        if (StringUtils.isNotEmpty(exportName)) {
            validateExportImportName(exportName, true);
            return exportName;
        }

        // Without an export name the trimmed name and version are joined without a separator, for
        // example " Credit " and "V1 " give "CreditV1".
        return String.format("%s%s", modelingSystemName.trim(), modelingSystemVersion.trim());  //$NON-NLS-1$
    }

    /**
     * Validate the name of the modeling system export.
     *
     * @param exportImportName The export name to be validated.
     * @param isExportFile True if this is an export file check.
     * @throws MimException Thrown if there is an error with the specified name.
     */
    @Override
    public void validateExportImportName(String exportImportName, boolean isExportFile) throws MimException {

        // The name must be non-empty for both export and import checks; the further rules apply
        // only to export names.
        ValidationHelper.validateNotEmpty(MimErrorType.INVALID_FORMAT,
                Messages.getString("ExportImportServiceImpl.Error.ExportImportNameMissingOrEmpty.txt"),   //$NON-NLS-1$
                exportImportName);

        if (isExportFile) {
            // ".zip" is appended to the export name later, so a name holding ".zip" anywhere is
            // rejected.
            if (exportImportName.contains(".zip")) { //$NON-NLS-1$
                throw new MimBadRequestException(MimErrorType.BAD_EXPORT_NAME,
                        MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.FileNameInvalid.fmt"),//$NON-NLS-1$
                                ".zip")); //$NON-NLS-1$
            }

            // Export names are at most 128 characters.
            ValidationHelper.validateLength(MimErrorType.INVALID_FORMAT,
                    MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.FileNameHasInvalidLength.fmt"),//$NON-NLS-1$
                            exportImportName.length(), 128),
                    exportImportName, 128);
        }
    }

    /**
     * Get a list of modeling system import data files available for loading, which are more than the {@link ModelingSystemSummaryRep} entity
     * records; that is, if there are multiple files existing for the same modeling system name/version, they are all returned.
     *
     * @return The {@link ModelingSystemSummaryRep} list of import data (from files).
     * @throws MimException Thrown if there is an error retrieving the list.
     */
    @Override
    public List<ModelingSystemSummaryRep> getImportFiles() throws MimException {

        List<ImportDataFileRep> importFileReps = directoryService.getDataImportFiles(ImportDataContentType.modelingSystem);
        // Only loaded modeling systems are looked up, so the loaded flag is only set on summaries
        // that match a loaded one by name and version.
        List<ModelingSystemRep> allModelingSystems = modelingSystemService.getModelingSystems(ModelingSystemState.loaded);
        List<ModelingSystemSummaryRep> modelingSystemSummaries = new ArrayList<ModelingSystemSummaryRep>();

        // Every import file yields its own summary, so several files for the same name and version
        // all appear in the result.
        for (ImportDataFileRep importFileRep : importFileReps) {
            ModelingSystemSummaryRep summary = extractModelingSystemSummary(importFileRep.getName(), fileBasedImportDataProvider,
                    importFileRep.getSize());

            // Files whose zip holds no summary are left out of the list.
            if (summary != null) {
                ModelingSystemRep modelingSystemRep = com.ralnoro.risk.modimp.common.CollectionUtils.find(summary.getName(),
                        summary.getVersion(), allModelingSystems);
                if (modelingSystemRep != null) {
                    summary.setLoaded(modelingSystemRep.isLoaded());
                }

                modelingSystemSummaries.add(summary);
            }
        }

        return modelingSystemSummaries;
    }

    /**
     * Validate the export spec, which is a map.
     *
     * @param specMap The objects used to create the spec.
     * @throws MimException Thrown if there are any problems parsing the object representation of the spec.
     */
    @Override
    public void validateExportSpec(Map<String, Object> specMap) throws MimException {

        // A null or empty spec is rejected before any key is read.
        if (MapUtils.isEmpty(specMap)) {
            throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_EXPORT_IMPORT_SPEC,
                    MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBePublished.fmt"),   //$NON-NLS-1$
                            Messages.getString("ModelingSystemExportImportServiceImpl.Error.PublishSpecIsMissingEmpty.txt")));       //$NON-NLS-1$
        }

        // The run instance id is required; a missing id is rejected in the else branch below.
        Object runInstanceObj = specMap.get("sourceRunInstanceId"); //$NON-NLS-1$
        if (runInstanceObj != null) {
            // The value must be an Integer; any other type fails with a class cast exception.
            Integer runInstanceId = (Integer) runInstanceObj;

            try {
                // The run instance must belong to the current work group; the permission error is
                // logged and rethrown unchanged.
                workGroupService.checkWorkGroupOwnership(
                        runInstanceId, "run_instance", "run_instance_sk"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            catch (MimPermissionException mpe) {
                logger.error(String.format("Attempted to export modeling system from run instance that is not in current work group: %s", //$NON-NLS-1$
                        mpe.getMessage()));
                throw mpe;
            }

            RunInstanceRep runInstance;
            try {
                runInstance = implementationService.getRunInstance(runInstanceId);
            }
            catch (MimNotFoundException mnfe) {
                throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_EXPORT_IMPORT_SPEC,
                        MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBePublished.fmt"),   //$NON-NLS-1$
                                Messages.getString("ModelingSystemExportImportServiceImpl.Error.ExportModelingSystem.RunInstanceNotFound.txt")));  //$NON-NLS-1$

            }

            // Only scenario runs and economic simulation runs can be published as a modeling
            // system.
            if (runInstance.getType() != RunInstanceType.runScenarios && runInstance.getType() != RunInstanceType.runEconSimulation) {
                throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_EXPORT_IMPORT_SPEC,
                        MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBePublished.fmt"),   //$NON-NLS-1$
                                Messages.getString("ModelingSystemExportImportServiceImpl.Error.ExportModelingSystem.RunInstanceInvalidType.txt")));  //$NON-NLS-1$
            }

            // The run instance must have completed execution.
            if (runInstance.getExecutionStatus() != ExecutionStatus.completed) {
                throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_EXPORT_IMPORT_SPEC,
                        MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBePublished.fmt"),   //$NON-NLS-1$
                                Messages.getString("ModelingSystemExportImportServiceImpl.Error.ExportModelingSystem.RunInstanceNotCompleted.txt")));  //$NON-NLS-1$
            }

            // The spec must not name entity ids of any kind; the content of the modeling system
            // always comes from the run instance.
            if (specMap.get("modelGroupMapIds") != null) { //$NON-NLS-1$
                throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_EXPORT_IMPORT_SPEC,
                        MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBePublished.fmt"),   //$NON-NLS-1$
                                Messages.getString("ModelingSystemExportImportServiceImpl.Error.ExportModelingSystem.NoModelGroupMaps.txt")));  //$NON-NLS-1$
            }

            if (specMap.get("modelGroupIds") != null) { //$NON-NLS-1$
                throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_EXPORT_IMPORT_SPEC,
                        MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBePublished.fmt"),   //$NON-NLS-1$
                                Messages.getString("ModelingSystemExportImportServiceImpl.Error.ExportModelingSystem.NoModelGroups.txt")));  //$NON-NLS-1$
            }

            if (specMap.get("postprocessMethodIds") != null) { //$NON-NLS-1$
                throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_EXPORT_IMPORT_SPEC,
                        MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBePublished.fmt"),   //$NON-NLS-1$
                                Messages.getString("ModelingSystemExportImportServiceImpl.Error.ExportModelingSystem.NoPostprocessMethods.txt")));  //$NON-NLS-1$
            }

            if (specMap.get("preExecutionProgramIds") != null) { //$NON-NLS-1$
                throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_EXPORT_IMPORT_SPEC,
                        MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBePublished.fmt"),   //$NON-NLS-1$
                                Messages.getString("ModelingSystemExportImportServiceImpl.Error.ExportModelingSystem.NoPreExecutionPrograms.txt")));  //$NON-NLS-1$
            }

            if (specMap.get("postExecutionProgramIds") != null) { //$NON-NLS-1$
                throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_EXPORT_IMPORT_SPEC,
                        MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBePublished.fmt"),   //$NON-NLS-1$
                                Messages.getString("ModelingSystemExportImportServiceImpl.Error.ExportModelingSystem.NoPostExecutionPrograms.txt")));  //$NON-NLS-1$
            }

            if (specMap.get("mitigationMapIds") != null) { //$NON-NLS-1$
                throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_EXPORT_IMPORT_SPEC,
                        MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBePublished.fmt"),   //$NON-NLS-1$
                                Messages.getString("ModelingSystemExportImportServiceImpl.Error.ExportModelingSystem.NoMitigationMaps.txt")));  //$NON-NLS-1$
            }

            if (specMap.get("mitigationMethodIds") != null) { //$NON-NLS-1$
                throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_EXPORT_IMPORT_SPEC,
                        MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBePublished.fmt"),   //$NON-NLS-1$
                                Messages.getString("ModelingSystemExportImportServiceImpl.Error.ExportModelingSystem.NoMitigationMethods.txt")));  //$NON-NLS-1$
            }
        }
        else {
            throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_EXPORT_IMPORT_SPEC,
                    MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBePublished.fmt"),   //$NON-NLS-1$
                            Messages.getString("ModelingSystemExportImportServiceImpl.Error.ExportModelingSystem.RunInstanceIdNullValue.txt")));   //$NON-NLS-1$
        }
    }

    /**
     * Validate the import spec, which is a map.
     *
     * @param specMap The objects used to create the spec.
     * @throws MimException Thrown if there are any problems parsing the object representation of the spec.
     */
    @Override
    public void validateImportSpec(Map<String, Object> specMap) throws MimException {

        // A null or empty import spec is rejected before any key is read.
        if (MapUtils.isEmpty(specMap)) {
            throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_EXPORT_IMPORT_SPEC,
                    MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBeLoaded.fmt"),   //$NON-NLS-1$
                            Messages.getString("ExportImportServiceImpl.Error.ImportSpecIsMissingEmpty.txt")));       //$NON-NLS-1$
        }

        Object exportNameObject = specMap.get("importFilename"); //$NON-NLS-1$
        // The import file name must be present and not an empty string.
        if (org.springframework.util.StringUtils.isEmpty(exportNameObject)) {
            throw new MimBadRequestException(MimErrorType.EMPTY_NAME,
                    MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBeLoaded.fmt"),   //$NON-NLS-1$
                            Messages.getString("ExportImportServiceImpl.Error.ImportNameIsMissingEmpty.txt")));       //$NON-NLS-1$
        }
    }

    /**
     * Validate the modeling system compare spec, which is a map.
     *
     * @param specMap The objects used to create the spec.
     * @throws MimException Thrown if there are any problems parsing the object representation of the spec.
     */
    @Override
    public void validateCompareModelingSystemSpec(Map<String, Object> specMap) throws MimException {

        if (MapUtils.isEmpty(specMap)) {
            throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_COMPARE_SPEC,
                    MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemsCannotBeCompared.fmt"),  //$NON-NLS-1$
                            Messages.getString("ModelingSystemExportImportServiceImpl.Error.CompareSpecIsMissingEmpty.txt")));      //$NON-NLS-1$
        }

        Object importCompareNameObject = specMap.get("importFilename"); //$NON-NLS-1$
        // The import file name must be a non-blank string; any other value type fails with a class
        // cast exception.
        if (importCompareNameObject == null || StringUtils.isBlank((String) importCompareNameObject)) {
            throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_COMPARE_SPEC,
                    MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemsCannotBeCompared.fmt"),  //$NON-NLS-1$
                            Messages.getString("ModelingSystemExportImportServiceImpl.Error.CompareImportFileInvalid.txt")));           //$NON-NLS-1$
        }

        Object compareToModelingSystemKey = specMap.get("modelingSystemKey"); //$NON-NLS-1$
        // The key must be an Integer; a Long or a string value is rejected here as an invalid id.
        if (compareToModelingSystemKey == null || !(compareToModelingSystemKey instanceof Integer)) {
            throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_COMPARE_SPEC,
                    MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemsCannotBeCompared.fmt"),  //$NON-NLS-1$
                            Messages.getString("ModelingSystemExportImportServiceImpl.Error.CompareToModelingSystemIdInvalid.txt")));  //$NON-NLS-1$
        }

        ModelingSystemRep loadedModelingSystemRep = null;
        int loadedModelingSystemId = (Integer) compareToModelingSystemKey;
        try {
            // A missing modeling system is reported as a bad compare spec rather than a not-found
            // error.
            loadedModelingSystemRep = modelingSystemService.getModelingSystem(loadedModelingSystemId);
        }
        catch (MimNotFoundException mnfe) {
            throw new MimBadRequestException(MimErrorType.BAD_MODELING_SYSTEM_COMPARE_SPEC,
                    MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemsCannotBeCompared.fmt"),  //$NON-NLS-1$
                            Messages.getString("ModelingSystemExportImportServiceImpl.Error.CompareToModelingSystemDoesNotExist.txt"))); //$NON-NLS-1$
        }

        // Only a loaded modeling system can be compared against an import file.
        if (loadedModelingSystemRep != null && !loadedModelingSystemRep.isLoaded()) {
            throw new MimBadRequestException(MimErrorType.MODELING_SYSTEM_NOT_LOADED,
                    MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemsCannotBeCompared.fmt"),  //$NON-NLS-1$
                            Messages.getString("ModelingSystemExportImportServiceImpl.Error.CompareToModelingSystemNotLoaded.txt")));  //$NON-NLS-1$

        }
    }

    /**
     * Check if the export file already exists, or if the import file is missing, and throw an exception if so.
     *
     * @param exportImportName The export name.
     * @param isExportFile True if this is an export file check. False is this is an import file check.
     * @throws MimException Thrown if there is an exception, if the export file exists, or if the import file does not exist.
     */
    @Override
    public void checkIfExportImportFileExists(String exportImportName, boolean isExportFile) throws MimException {

        // Both branches look for the name with ".zip" appended, in the modeling_systems folder of
        // the export or the import directory.
        boolean exists = false;

        try {
            if (isExportFile) {
                String filePathAndName = directoryService.getSubDirPath(
                        directoryService.getDirPath(DirectoryType.DATA_EXPORT),
                        "modeling_systems"); //$NON-NLS-1$
                exists = directoryService.doesFileExist(filePathAndName, exportImportName + ".zip"); //$NON-NLS-1$
            }
            else {
                String filePathAndName = directoryService.getSubDirPath(
                        directoryService.getDirPath(DirectoryType.DATA_IMPORT),
                        "modeling_systems"); //$NON-NLS-1$
                exists = directoryService.doesFileExist(filePathAndName, exportImportName + ".zip"); //$NON-NLS-1$
            }
        }
        catch (Exception e) {
            // Any failure reading the directory is reported as an internal error with the original
            // message.
            throw new MimException(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.INTERNAL_ERROR, e.getMessage(), StringUtils.EMPTY);
        }

        // An existing export file blocks a new export, and a missing import file blocks an import;
        // the opposite cases pass.
        if (isExportFile && exists) {
            throw new MimException(HttpStatus.BAD_REQUEST, MimErrorType.EXPORT_FILE_EXISTS,
                    MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ExportFileExists.fmt"), exportImportName),   //$NON-NLS-1$
                    Messages.getString("ModelingSystemExportImportServiceImpl.Remedy.ExportFileExists.txt"));        //$NON-NLS-1$
        }
        else if (!isExportFile && !exists) {
            throw new MimException(HttpStatus.BAD_REQUEST, MimErrorType.IMPORT_FILE_NOT_EXIST,
                    MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ImportFileNotExist.fmt"), exportImportName),   //$NON-NLS-1$
                    Messages.getString("ModelingSystemExportImportServiceImpl.Remedy.ImportFileNotExist.txt"));      //$NON-NLS-1$
        }
    }

    /**
     * Get the modeling system summary (name, version, description, export name, and export source).
     *
     * @param importName The name of the import.
     * @param importDataProvider The provider of the import data (zip file).
     * @param fileSize Input file size (optional, used only for file based import).
     * @return The {@link ModelingSystemSummaryRep} import representation of the summary json file within the import zip, or null if
     *         the zip has no summary.
     * @throws MimDataImportException Thrown if the import data cannot be read or deserialized into the Rep.
     */
    private ModelingSystemSummaryRep extractModelingSystemSummary(String importName, DataProvider importDataProvider,
            @Nullable Long fileSize) {

        try {
            // The file size is passed through to the provider and may be null.
            byte[] importZipData = importDataProvider.getData(importName, fileSize);
            Map<String, String> extractedJsonStrings = extractDataFromZipStream(importZipData, importName,
                    ExportDataType.contentSummary.externalRef);

            String jsonString = extractedJsonStrings.get(ExportDataType.contentSummary.externalRef);
            // A zip without a summary entry yields null here, which callers treat as nothing to
            // import; the public byte array variant below throws instead.
            if (jsonString == null) {
                return null;
            }

            ModelingSystemSummaryRep modelingSystemSummary = importModelingSystemSummary(jsonString);

            // The export name, source system and raw zip bytes are kept on the summary so the
            // import can reuse them without reading the data again.
            if (modelingSystemSummary != null) {
                modelingSystemSummary.setExportName(importName);
                modelingSystemSummary.setSourceSystem(importDataProvider.getSourceSystem());
                modelingSystemSummary.setRawData(importZipData);
            }

            return modelingSystemSummary;
        }
        catch (Exception e) {
            logger.error(String.format("Exception encountered unpackaging import data %s.", importName), e);   //$NON-NLS-1$
            throw new MimDataImportException(HttpStatus.INTERNAL_SERVER_ERROR,
                    MimErrorType.INVALID_IMPORT_DATA,
                    MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBeLoaded.fmt"), //$NON-NLS-1$
                            MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.ImportInvalidData.fmt"), importName)),  //$NON-NLS-1$
                    null);
        }
    }

    /**
     * Get the modeling system summary from an import data byte array.
     *
     * @param importData The import data blob.
     * @param importName The name of the import.
     * @return The {@link ModelingSystemSummaryRep} import representation of the summary json file within the import data byte array.
     * @throws MimException Thrown if the import json cannot be deserialized into the Rep.
     */
    @Override
    public ModelingSystemSummaryRep extractModelingSystemSummary(byte[] importData, String importName) {

        // Unlike the provider-based variant, a missing summary entry is an error here.
        try {
            Map<String, String> extractedJsonStrings = extractDataFromZipStream(importData, importName,
                    ExportDataType.contentSummary.externalRef);

            String jsonString = extractedJsonStrings.get(ExportDataType.contentSummary.externalRef);
            if (jsonString == null) {
                throw new MimBadRequestException(MimErrorType.INVALID_IMPORT_DATA,
                        MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBeLoaded.fmt"), //$NON-NLS-1$
                                MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.ImportInvalidData.fmt"), importName)),  //$NON-NLS-1$
                        null);
            }

            ModelingSystemSummaryRep modelingSystemSummary = importModelingSystemSummary(jsonString);

            return modelingSystemSummary;
        }
        catch (MimBadRequestException e) {
            throw e;
        }
        catch (Exception e) {
            logger.error(String.format("Exception encountered unpackaging import data %s.", importName), e);   //$NON-NLS-1$
            throw new MimDataImportException(HttpStatus.BAD_REQUEST,
                    MimErrorType.INVALID_IMPORT_DATA,
                    MessageFormat.format(Messages.getString("ModelingSystemExportImportServiceImpl.Error.ModelingSystemCannotBeLoaded.fmt"), //$NON-NLS-1$
                            MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.ImportInvalidData.fmt"), importName)),  //$NON-NLS-1$
                    null);
        }
    }

    @Override
    public void exportModelingSystemSummary(ModelingSystemSummaryRep summary, StringBuilder stream) throws MimException {
        // Appends the summary as json to the given builder.
        exportModelingSystemSummaryToStream(summary, stream);
    }

    /**
     * Serialize a modeling system summary as json.
     *
     * @param summary The summary Rep to serialize.
     * @param stream The builder the json is appended to.
     * @throws MimException Thrown if there is an exception serializing.
     */
    private void exportModelingSystemSummaryToStream(ModelingSystemSummaryRep summary, StringBuilder stream) throws MimException {

        try {
            // The json is appended, so anything already in the builder is kept.
            stream.append(currentMipObjectMapper.writeValueAsString(summary));
        }
        catch (Exception e) {
            logger.error(String.format("Error encountered serializing modeling system summary information for type reference %s.", //$NON-NLS-1$
                    e.getMessage()));
            throw new MimDataExportException(
                    Messages.getString("ExportImportServiceImpl.Error.ExportInternalError.txt"));   //$NON-NLS-1$
        }
    }

    /**
     * Import the modeling system summary from a json string.
     *
     * @param inString The json string.
     * @return The deserialized Rep.
     * @throws MimException Thrown if there is an exception deserializing.
     */
    private ModelingSystemSummaryRep importModelingSystemSummary(String inString) throws MimException {

        // The anonymous subclass keeps the generic type so the mapper knows the target class.
        TypeReference<ModelingSystemSummaryRep> typeRef = new TypeReference<ModelingSystemSummaryRep>() {};

        ModelingSystemSummaryRep modelingSystemSummary = null;
        try {
            modelingSystemSummary = currentMipObjectMapper.readValue(inString, typeRef);
            // The label is derived from name and version, since it is not read from the json.
            modelingSystemSummary.setLabel(
                    ModelingSystemServiceImpl.getModelingSystemLabel(modelingSystemSummary.getName(), modelingSystemSummary.getVersion()));
            return modelingSystemSummary;
        }
        catch (Exception e) {
            logger.error(String.format("Error encountered deserializing export container for type reference %s.",   //$NON-NLS-1$
                    typeRef.getType().toString()), e);
            throw new MimDataImportException(Messages.getString("ExportImportServiceImpl.Error.InternalErrorModelingSystemLoad.txt")); //$NON-NLS-1$
        }
    }

    /**
     * Create the model groups referenced by the imported model group maps, reusing a model group already created in this import
     * for a repeated name, and set the created model group representation on the map entries.
     *
     * @param importHelper The import helper.
     * @param newImportedModelGroupNames Receives the names of the created model groups.
     * @throws MimException Thrown if there is an exception from the inventory service, or otherwise.
     */
    private void resolveModelGroups(MipDataImportHelper importHelper, List<String> newImportedModelGroupNames) throws MimException {

        // Keyed by model group name, so entries naming the same group share one created group.
        Map<String, ModelGroupRep> newlyCreatedModelGroups = new HashMap<String, ModelGroupRep>();

        if (importHelper.hasImportedData(ExportDataType.modelGroupMap)) {
            Collection<ModelGroupMapRep> modelGroupMapsToImport = importHelper.getModelGroupMaps();
            for (ModelGroupMapRep modelGroupMapRepToImport : modelGroupMapsToImport) {
                // Each map entry's model group is replaced by the created group, so the maps
                // imported later refer to the new groups.
                for (ProductModelGroupRep productModelGroupRep : modelGroupMapRepToImport.getMapEntries()) {
                    ModelGroupRep importModelGroupRep = productModelGroupRep.getModelGroup();

                    String modelGroupId = importModelGroupRep.getName();

                    if (newlyCreatedModelGroups.containsKey(modelGroupId)) {
                        // the same model group may appear several times in the import data; reuse the one already created
                        ModelGroupRep newlyCreatedModelGroupRep = newlyCreatedModelGroups.get(modelGroupId);
                        productModelGroupRep.setModelGroup(newlyCreatedModelGroupRep);
                    }
                    else {
                        // reset the id prior to importing
                        importModelGroupRep.setId(0);

                        ModelGroupRep newModelGroupRep = inventoryService.createModelGroup(importModelGroupRep);

                        productModelGroupRep.setModelGroup(newModelGroupRep);
                        // Stored under the name returned by the inventory service, so a later
                        // entry is only reused if its name matches that name.
                        newlyCreatedModelGroups.put(newModelGroupRep.getName(), newModelGroupRep);
                        newImportedModelGroupNames.add(newModelGroupRep.getName());

                        // update the entity import status
                        importHelper.updateEntityImportStatus(ExportDataType.modelGroup, newModelGroupRep.getName(), newModelGroupRep, null);
                    }
                }
            }
        }
    }

    /**
     * Create the models referenced by the imported model groups, reusing a model already created in this import for a repeated
     * model id, and set the created model representation on the model group entries.
     *
     * @param importHelper The import helper.
     */
    private void resolveModels(MipDataImportHelper importHelper) {

        // Keyed by model id, so group entries naming the same model share one created model.
        Map<String, ModelRep> newlyCreatedModels = new HashMap<String, ModelRep>();
        // All models of one import get the same created time.
        Timestamp createdTime = new Timestamp(System.currentTimeMillis());

        if (importHelper.hasImportedData(ExportDataType.modelGroup)) {
            Collection<ModelGroupRep> modelGroupsToImport = importHelper.getModelGroups();
            for (ModelGroupRep modelGroupRepToImport : modelGroupsToImport) {
                for (ModelGroupModelRep modelGroupModelRep : modelGroupRepToImport.getModelGroupModels()) {

                    if (newlyCreatedModels.containsKey(modelGroupModelRep.getModel().getModelId())) {
                        // the same model may appear several times in the import data; reuse the one already created
                        ModelRep newlyCreatedModelRep = newlyCreatedModels.get(modelGroupModelRep.getModel().getModelId());

                        modelGroupModelRep.setModel(newlyCreatedModelRep);
                    }
                    else {
                        modelGroupModelRep.getModel().setCreatedTime(createdTime);
                        // Each distinct model id is created once, and every group entry for it
                        // then points to the created model.
                        ModelRep newModelRep = inventoryService.createModel(modelGroupModelRep.getModel());

                        modelGroupModelRep.setModel(newModelRep);
                        newlyCreatedModels.put(newModelRep.getModelId(), newModelRep);

                        // update the entity import status
                        importHelper.updateEntityImportStatus(ExportDataType.model, newModelRep.getModelId(), newModelRep, null);
                    }
                }
            }
        }
    }

    /**
     * Returns the file based data import provider.
     */
    @Override
    public FileBasedImportDataProvider getFileBasedImportDataProvider() {
        // The same instance used by this service for file-based imports.
        return fileBasedImportDataProvider;
    }
}
