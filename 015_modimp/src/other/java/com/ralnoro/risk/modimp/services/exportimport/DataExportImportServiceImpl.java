package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimDataExportException;
import com.ralnoro.risk.modimp.services.MimDataImportException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.MimPermissionException;
import com.ralnoro.risk.modimp.services.RequestParams;
import com.ralnoro.risk.modimp.services.ValidationHelper;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonRep;
import com.ralnoro.risk.modimp.services.model.ModelGroupFilter;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemSummaryRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.SecurityUtils;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 *
 * Data Export/Import service implementation
 *
 */
public class DataExportImportServiceImpl extends BaseExportImportServiceImpl implements DataExportImportService {

	private static final Log logger = LogFactory.getLog(DataExportImportServiceImpl.class);

	/**
	 * Upper bound on export name length, enforced in validateExportImportName.
	 */
	public static final int EXPORT_NAME_MAX_LENGTH = 32;

	/**
	 * Constructor.
	 * @param dataSourceProvider
	 * @param transactionManager
	 */
	@Autowired
	protected DataExportImportServiceImpl(DataSourceProvider dataSourceProvider, PlatformTransactionManager transactionManager) {
		super(dataSourceProvider, transactionManager);
	}

	/**
	 * Export the requested data by id.
	 *
	 * @param ids of data to export, map containing the export data type and the list of associated object skeys.
	 * @param exportName the name of the export operation
	 * @param contentType The type of content to be exported.
	 * @return List of strings containing: 0: log name, 1: log file pathname
	 * @throws MimException if duplicate entity names are detected or the export fails
	 */
	@Override
	public List<String> exportDataByIds(Map<ExportDataType, List<Integer>> ids, String exportName, ImportDataContentType contentType) throws MimException {

		DuplicateExportEntityContainer duplicatesMap = new DuplicateExportEntityContainer();

		MipDataExportHelper exportHelper = createExportHelper(ids, contentType, duplicatesMap);

		// fail export if any duplicate export names exist
		if (exportHelper.isDuplicatesDetected ()) {
			List<String> duplicates = duplicatesMap.getDuplicateNames (MipDataImportHelper.ENTITY_ORDER);
			throw new MimDataExportException (HttpStatus.CONFLICT, MimErrorType.DUPLICATE_EXPORT_ENTITY_NAMES,
				Messages.getString("DataExportImportController.Error.DataCannotBeExported.txt") +
				" " + Messages.getString("DataExportImportServiceImpl.Error.Export.DuplcateEntities.txt"),
				Messages.getString("Common.Remedy.RemoveDuplicatesAndTryAgain.txt"), duplicates);
		}

		// One timestamp is taken per export so every entity in the package carries the same export
		// time.
		Timestamp dateTimeExported = new Timestamp(System.currentTimeMillis());

		exportHelper.exportEntities(exportName, dateTimeExported);

		String logFilename = null;
		String logFilePathAndName = null;
		DataExportImportLogGenerator logGen = new DataExportImportLogGenerator(directoryService);
		// A failure writing the log is only logged. The export has already been written and is not
		// undone.
		try {
			logFilename = logGen.writeExportLog (exportName, exportHelper);
			logFilePathAndName = directoryService.getSubDirPath(directoryService.getDirPath(DirectoryType.DATA_EXPORT), "logs", logFilename );
		}
		catch (Exception e) {
			logger.error (String.format("Exception encountered writing export log for %s", exportName), e);
		}

		// The list holds the log name then the path when the log was written. If writing the log
		// failed, it holds a single null entry, so callers must not assume index 1 exists.
		List<String> logData = new ArrayList<String>(2);
		if (logFilename != null) {
			// Strips the last four characters, which are taken to be the ".log" extension. For
			// example, "export1.log" becomes "export1", the bare name that getLogFile later
			// extends again with ".log".
			logData.add (logFilename.substring(0, logFilename.length()-4));
		}
		logData.add (logFilePathAndName);

		return logData;
	}

	/**
	 * Validate an export spec request.
	 * @param specMap request map
	 * @throws MimException if invalid
	 */
	@Override
	public void validateExportSpec(Map<String, Object> specMap) throws MimException {
		// A null or empty spec map is rejected before any key is read.
		if (MapUtils.isEmpty(specMap)) {
			throw new MimBadRequestException(MimErrorType.BAD_DATA_EXPORT_IMPORT_SPEC,
					Messages.getString("DataExportImportController.Error.DataCannotBeExported.txt") +
					" " + Messages.getString("ExportImportServiceImpl.Error.ExportSpecIsMissingEmpty.txt"));
		}

		// model group maps
		boolean hasMgms = false;
		Object modelGroupMapsObj = specMap.get("modelGroupMapIds");
		if (modelGroupMapsObj != null) {
			// The cast is unchecked. An element that is not an Integer only fails with
			// ClassCastException when the loop below reads it.
			@SuppressWarnings("unchecked")
			List<Integer> modelGroupMapKeys = (List<Integer>)modelGroupMapsObj;
			if (CollectionUtils.isNotEmpty(modelGroupMapKeys)) {
				hasMgms = true;

				try {
					// Work group ownership is checked on the whole key list before the per-id null
					// check. A permission failure is logged and then rethrown unchanged.
					workGroupService.checkWorkGroupOwnership(modelGroupMapKeys,
							"model_group_mapping", "model_group_mapping_sk");
				} catch (MimPermissionException mpe) {
					logger.error(String.format("Attempted to export Model Group Map that is not in current work group: %s", mpe.getMessage()));
					throw mpe;
				}

				// check for null ids
				for (Integer id : modelGroupMapKeys) {
					if (id == null) {
						throw new MimBadRequestException(MimErrorType.BAD_DATA_EXPORT_IMPORT_SPEC,
								Messages.getString("DataExportImportController.Error.DataCannotBeExported.txt") +
								" " + Messages.getString("ExportImportServiceImpl.Error.ModelGroupMappingIDsHaveNullValues.txt"));
					}
				}
			}
		}

		// model groups
		boolean hasMgs = false;
		Object modelGroupsObj = specMap.get("modelGroupIds");
		if (modelGroupsObj != null) {
			@SuppressWarnings("unchecked")
			List<Integer> modelGroupKeys = (List<Integer>)modelGroupsObj;
			if (CollectionUtils.isNotEmpty(modelGroupKeys)) {
				hasMgs = true;

				try {
					workGroupService.checkWorkGroupOwnership(modelGroupKeys,
							"model_group", "model_group_sk");
				} catch (MimPermissionException mpe) {
					logger.error(String.format("Attempted to export Model Group that is not in current work group: %s", mpe.getMessage()));
					throw mpe;
				}

				// check for null ids
				for (Integer id : modelGroupKeys) {
					if (id == null) {
						throw new MimBadRequestException(MimErrorType.BAD_DATA_EXPORT_IMPORT_SPEC,
								Messages.getString("DataExportImportController.Error.DataCannotBeExported.txt") +
								" " + Messages.getString("ExportImportServiceImpl.Error.ModelGroupIDsHaveNullValues.txt"));
					}
				}
			}
		}

		// postprocess methods
		boolean hasPppms = false;
		Object postprocessMethodsObj = specMap.get("postprocessMethodIds");
		if (postprocessMethodsObj != null) {
			@SuppressWarnings("unchecked")
			List<Integer> ppmKeys = (List<Integer>)postprocessMethodsObj;
			if (CollectionUtils.isNotEmpty(ppmKeys)) {
				hasPppms = true;

				try {
					workGroupService.checkWorkGroupOwnership(ppmKeys,
							"mip_program", "mip_program_sk");
				} catch (MimPermissionException mpe) {
					logger.error(String.format("Attempted to export PostProcess Method that is not in current work group: %s", mpe.getMessage()));
					throw mpe;
				}

				// check for null ids
				for (Integer id : ppmKeys) {
					if (id == null) {
						throw new MimBadRequestException(MimErrorType.BAD_DATA_EXPORT_IMPORT_SPEC,
								Messages.getString("DataExportImportController.Error.DataCannotBeExported.txt") +
								" " + Messages.getString("ExportImportServiceImpl.Error.PostprocessMethodIDsHaveNullValues.txt"));
					}
				}
			}
		}

		// pre execution programs
		boolean hasPreps = false;
		Object preExecProgramObj = specMap.get("preExecutionProgramIds");
		if (preExecProgramObj != null) {
			@SuppressWarnings("unchecked")
			List<Integer> prepKeys = (List<Integer>)preExecProgramObj;
			if (CollectionUtils.isNotEmpty(prepKeys)) {
				hasPreps = true;

				try {
					workGroupService.checkWorkGroupOwnership(prepKeys,
							"mip_program", "mip_program_sk");
				} catch (MimPermissionException mpe) {
					logger.error(String.format("Attempted to export PostProcess Method that is not in current work group: %s", mpe.getMessage()));
					throw mpe;
				}

				// check for null ids
				for (Integer id : prepKeys) {
					if (id == null) {
						throw new MimBadRequestException(MimErrorType.BAD_DATA_EXPORT_IMPORT_SPEC,
								Messages.getString("DataExportImportController.Error.DataCannotBeExported.txt") +
								" " + Messages.getString("ExportImportServiceImpl.Error.PostprocessMethodIDsHaveNullValues.txt"));
					}
				}
			}
		}

		// post execution programs
		boolean hasPosps = false;
		Object postExecProgramObj = specMap.get("postExecutionProgramIds");
		if (postExecProgramObj != null) {
			@SuppressWarnings("unchecked")
			List<Integer> pospKeys = (List<Integer>)postExecProgramObj;
			if (CollectionUtils.isNotEmpty(pospKeys)) {
				hasPosps = true;

				try {
					workGroupService.checkWorkGroupOwnership(pospKeys,
							"mip_program", "mip_program_sk");
				} catch (MimPermissionException mpe) {
					logger.error(String.format("Attempted to export PostProcess Method that is not in current work group: %s", mpe.getMessage()));
					throw mpe;
				}

				// check for null ids
				for (Integer id : pospKeys) {
					if (id == null) {
						throw new MimBadRequestException(MimErrorType.BAD_DATA_EXPORT_IMPORT_SPEC,
								Messages.getString("DataExportImportController.Error.DataCannotBeExported.txt") +
								" " + Messages.getString("ExportImportServiceImpl.Error.PostprocessMethodIDsHaveNullValues.txt"));
					}
				}
			}
		}

		// mitigation maps
		boolean hasMitMaps = false;
		Object mitigationMapObject = specMap.get("mitigationMapIds");
		if (mitigationMapObject != null) {
			@SuppressWarnings("unchecked")
			List<Integer> pospKeys = (List<Integer>)mitigationMapObject;
			if (CollectionUtils.isNotEmpty(pospKeys)) {
				hasMitMaps = true;

				try {
					workGroupService.checkWorkGroupOwnership(pospKeys,
							"mitigation_map", "mitigation_map_sk");
				} catch (MimPermissionException mpe) {
					logger.error(String.format("Attempted to export Mitigation Map that is not in current work group: %s", mpe.getMessage()));
					throw mpe;
				}

				// check for null ids
				for (Integer id : pospKeys) {
					if (id == null) {
						throw new MimBadRequestException(MimErrorType.BAD_DATA_EXPORT_IMPORT_SPEC,
								MessageFormat.format(
									Messages.getString("DataExportImportController.Error.DataCannotBeExported.fmt"),
										Messages.getString("ExportImportServiceImpl.Error.MitigationMapIDsHaveNullValues.txt") ) );
					}
				}
			}
		}

		// mitigation methods
		boolean hasMitMethods = false;
		Object mitigationMethodObject = specMap.get("mitigationMethodIds");
		if (mitigationMethodObject != null) {
			@SuppressWarnings("unchecked")
			List<Integer> pospKeys = (List<Integer>)mitigationMethodObject;
			if (CollectionUtils.isNotEmpty(pospKeys)) {
				hasMitMethods = true;

				try {
					workGroupService.checkWorkGroupOwnership(pospKeys,
							"mip_program", "mip_program_sk");
				} catch (MimPermissionException mpe) {
					logger.error(String.format("Attempted to export Mitigation Method that is not in current work group: %s", mpe.getMessage()));
					throw mpe;
				}

				// check for null ids
				for (Integer id : pospKeys) {
					if (id == null) {
						throw new MimBadRequestException(MimErrorType.BAD_DATA_EXPORT_IMPORT_SPEC,
								Messages.getString("DataExportImportController.Error.DataCannotBeExported.txt") +
								" " + Messages.getString("ExportImportServiceImpl.Error.MitigationMEthodIDsHaveNullValues.txt"));
					}
				}
			}
		}

		// At least one of the seven id lists must be present and non-empty. A map holding only
		// unknown keys or empty lists is rejected here.
		if (!hasMgms && !hasMgs && !hasPppms && !hasPreps && !hasPosps && !hasMitMaps && !hasMitMethods) {
			throw new MimBadRequestException(MimErrorType.BAD_DATA_EXPORT_IMPORT_SPEC,
				Messages.getString("DataExportImportController.Error.DataCannotBeExported.txt") + " " +
							   Messages.getString("ExportImportServiceImpl.Error.Export.NoObjectsSpecified.fmt"));
		}
	}

	/**
	 * Validate an export or import name.
	 * @param exportImportName the export or import name
	 * @param isExportFile is it an export file name or import file name
	 * @throws MimException if invalid
	 */
	@Override
	public void validateExportImportName(String exportImportName, boolean isExportFile) throws MimException {
		ValidationHelper.validateNotEmpty(MimErrorType.INVALID_FORMAT,
				Messages.getString("ExportImportServiceImpl.Error.ExportImportNameMissingOrEmpty.txt"), exportImportName);
		if (isExportFile) {
			// Any occurrence of ".zip" is refused, not only a trailing one, because ".zip" is
			// appended to the export name when the file is looked up.
			if (exportImportName.contains(".zip")) {
				throw new MimBadRequestException(MimErrorType.BAD_EXPORT_NAME, MessageFormat.format(
						Messages.getString("ExportImportServiceImpl.Error.ExportNameInvalid.fmt"), ".zip"));
			}
			// Export names may be at most EXPORT_NAME_MAX_LENGTH (32) characters. Import names get
			// only the emptiness check.
			ValidationHelper.validateLength(MimErrorType.INVALID_FORMAT, MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.ExportNameHasInvalidLength.fmt"), exportImportName.length(), EXPORT_NAME_MAX_LENGTH),
			            exportImportName, EXPORT_NAME_MAX_LENGTH );
		}
	}

	/**
	 * Unpackage the data for a given import name for preview.
	 *
	 * @param importName The name to import.
	 * @return ImportDataRep contains the data to be imported.
	 * @throws MimException if there is cause
	 */
	@Override
	public ImportDataRep importDataForPreview(String importName)
			throws MimException {

		MipDataImportHelper importHelper = unpackageImportData(importName, ImportDataContentType.alaCarte, false);

		return importHelper.getImportDataRep();
	}

	/**
	 * Import the data for a given import name.
	 * <p>
	 * The import name represents a zip file containing the data to import.
	 *
	 * <ul>
	 * <li>Check if the current user has the required permission for import</li>
	 * <li>Unpackage the given import datafile and validate the entities to import</li>
	 * <li>Produce a conflict report and throw an exception if there are conflicts</li>
	 * <li>Import the requested data, gather return status</li>
	 * <ul>
	 * 	   <li> Start a transaction</li>
	 * 	   <li> Import all data</li>
	 *     <li> Commit the transaction, or roll it back on failure</li>
	 * </ul>
	 * <li>Write the import log</li>
	 * </ul>
	 *
	 * @param importName The name to import.
	 * @return ExportImportDataStatusRep contains the import results.
	 * @throws MimException if there is cause
	 */
	@Override
	public ExportImportDataStatusRep importData(String importName)
			throws MimException {

		if (!SecurityUtils.isDataImporter()) {
			throw new MimPermissionException(MimErrorType.PERMISSION,
					Messages.getString("ExportImportServiceImpl.Error.NoPermissionToImportData.txt"));
		}

		// An empty name returns null instead of throwing. The permission check above still runs
		// first, so callers without import rights get an error even for an empty name.
		if (StringUtils.isEmpty(importName)) {
			return null;
		}

		MipDataImportHelper importHelper = unpackageImportData(importName, ImportDataContentType.alaCarte, false);

		// checks for valid names, types, etc.
		importHelper.validateEntitiesToImport(importName);

		// add an entry to the log that describes the import
		logImportData (importName, importHelper);

		// conflict handling
		List<ImportDataValidation> conflictValidations = importHelper.getImportIssuesList ();
		if (CollectionUtils.isNotEmpty(conflictValidations)) {

			logImportConflicts (importName, conflictValidations);

			List<RepComparisonRep> conflicts = new ArrayList<RepComparisonRep>();

			// add any comparisons for entities with same names
			conflicts.addAll (getSameNameComparisons(conflictValidations));

			boolean haveAlready = false;
			for (ImportDataValidation importValidation : conflictValidations) {

				// only concerned with model groups and models

				if ((importValidation.getDataType() == ExportDataType.modelGroup) ||
					(importValidation.getDataType() == ExportDataType.model)) {

					List<RepComparisonRep> validationConflicts = importValidation.getComparisons();
					if (CollectionUtils.isNotEmpty(validationConflicts)) {

						for (RepComparisonRep comparison : validationConflicts) {

							// if already have equivalent comment, then skip
							haveAlready = false;
							for (RepComparisonRep haveComparison : conflicts) {
								if (haveComparison.getComment().equals(comparison.getComment())) {
									haveAlready = true;
									break;
								}
							}

							if (!haveAlready) {
								conflicts.add(comparison);
							}
						}
					}
				}
			}

			// stash the conflicts as json in the exception if any exist
			String jsonString = "";
			try {
				jsonString = objectMapper.writeValueAsString(conflicts);
			} catch (Exception e) {
				logger.error(String.format("Exception encountered creating json conflict details for import %s - %s",
										   importName, e.getMessage()));
			}

			MimException mcce = new MimException(HttpStatus.CONFLICT, MimErrorType.DATA_IMPORT_CONFLICTS,
					MessageFormat.format(Messages.getString("DataExportImportServiceImpl.Error.CouldNotImportData.fmt"), importName),
					Arrays.asList(jsonString));

			throw mcce;
		}

		TransactionDefinition def = new DefaultTransactionDefinition();
		// Every create and import below runs in this one transaction. Any exception rolls back all
		// of them, so an import is all or nothing.
		TransactionStatus status = transactionManager.getTransaction(def);

        try {
            List<String> newImportedModelGroupNames = new ArrayList<String>();
            List<MipProgramRep> newImportedMitigationMethodNames = new ArrayList<MipProgramRep>();

            // Models are resolved first because this replaces the model objects inside the
            // imported model groups. Model groups must then hold existing or newly created models
            // before they are resolved or imported.
            resolveAndSubstituteExistingModels (importHelper);
            // Model groups are resolved before the model group maps are imported, because this
            // swaps each map entry's model group for the stored one.
            resolveAndSubstituteExistingModelGroups (importHelper, newImportedModelGroupNames);

            importPostprocessMethods(importHelper);
            importPrePostExecutionPrograms(importHelper);
            importModelGroupMaps(importHelper);
            importModelGroups(importHelper, newImportedModelGroupNames);
            importMitigationMaps(importHelper, newImportedMitigationMethodNames);
            importMitigationMethods(importHelper, newImportedMitigationMethodNames);
            transactionManager.commit (status);

        } catch (Exception e) {
        	logger.error ("Import data error:", e);
            transactionManager.rollback (status);
            throw new MimDataImportException(
            			Messages.getString ("ExportImportServiceImpl.Error.ImportInternalError.txt"));
        }

        // write the import log
		List<ImportDataValidation> importValidations = importHelper.getImportStatusList ();

		logImportResults (importName, importValidations);

		// The import log is written after commit, so a failure here is only logged and does not
		// undo the import. In that case the status carries a null log path and no log name.
		String logFilename = null;
		String logFilePathAndName = null;
		DataExportImportLogGenerator logGen = new DataExportImportLogGenerator(directoryService);
		try {
			logFilename = logGen.writeImportLog(importName, importHelper, new Timestamp(System.currentTimeMillis()));
			logFilePathAndName = directoryService.getSubDirPath(directoryService.getDirPath(DirectoryType.DATA_IMPORT), "logs", logFilename );
		}
		catch (Exception e) {
			logger.error (String.format("Exception encountered writing import log for %s", importName), e);
		}

		ExportImportDataStatusRep statusRep = new ExportImportDataStatusRep (ImportDataValidationType.importData);
		statusRep.addFromValidations (importValidations);
		statusRep.setLogFilename (logFilePathAndName);
		if (logFilename != null) {
			statusRep.setLogName (logFilename.substring(0, logFilename.length()-4));
		}

		return statusRep;
	}

	/**
	 * Get a list of unpackaged directories and packaged files that are available to import data
	 *
	 * @throws MimException if there is cause
	 */
	@Override
	public List<ImportDataFileRep> getImportFiles() throws MimException {

		List<ImportDataFileRep> fileRefs = directoryService.getDataImportFiles(ImportDataContentType.alaCarte);

		return fileRefs;
	}

	/**
	 * Validate an import spec request.
	 * @param specMap request map
	 * @throws MimException if invalid
	 */
	@Override
	public void validateImportSpec(Map<String, Object> specMap) throws MimException {
		if (MapUtils.isEmpty(specMap)) {
			throw new MimBadRequestException(MimErrorType.BAD_DATA_EXPORT_IMPORT_SPEC,
					Messages.getString("DataExportImportController.Error.DataCannotBeImported.txt") +
					" " + Messages.getString("ExportImportServiceImpl.Error.ImportSpecIsMissingEmpty.txt"));
		}

		Object exportNameObject = specMap.get("importFilename");
		// Spring's StringUtils.isEmpty(Object) is true for null or "", so a missing key and an
		// empty name both fail here. A non-String value passes.
		if (org.springframework.util.StringUtils.isEmpty(exportNameObject)) {
			throw new MimBadRequestException(MimErrorType.EMPTY_NAME,
					Messages.getString("DataExportImportController.Error.DataCannotBeImported.txt") +
					" " + Messages.getString("ExportImportServiceImpl.Error.ImportNameIsMissingEmpty.txt"));
		}
	}

	/**
	 * Check if an export or import file of the given name exists.
	 *
	 * @param exportImportName export or import name
	 * @param isExportFile   is it an export file name
	 * @param overwrite true if the overwrite flag was set
	 * @throws MimException if invalid
	 */
	@Override
	public void checkIfExportImportFileExists(String exportImportName, boolean isExportFile, boolean overwrite)
			throws MimException {

		boolean exists = false;
		try {
			if (isExportFile) {
				// Names are checked with ".zip" appended, so callers pass the bare name.
				exists = directoryService.doesFileExist(
						directoryService.getDirPath(DirectoryType.DATA_EXPORT), exportImportName + ".zip");
			}
			else {
				exists = directoryService.doesFileExist(
						directoryService.getDirPath(DirectoryType.DATA_IMPORT), exportImportName + ".zip");
			}
		} catch (Exception e) {
			// Any directory lookup failure becomes an internal error carrying the original
			// message.
			throw new MimException(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.INTERNAL_ERROR, e.getMessage(), "");
		}

		// The overwrite flag only matters for exports. An existing export with overwrite set
		// passes, and an import file must exist whatever the flag says.
		if ((isExportFile) && exists && (!overwrite)) {
			throw new MimException(HttpStatus.BAD_REQUEST, MimErrorType.EXPORT_FILE_EXISTS,
					MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.ExportFileExists.fmt"), exportImportName),
					Messages.getString("ExportImportServiceImpl.Remedy.ExportFileExists.txt"));
		} else if ((!isExportFile) && (!exists)) {
			throw new MimException(HttpStatus.BAD_REQUEST, MimErrorType.IMPORT_FILE_NOT_EXIST,
					MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.ImportFileNotExist.fmt"), exportImportName),
					Messages.getString("ExportImportServiceImpl.Remedy.ImportFileNotExist.txt"));
		}
	}

    /**
     * Get the requested log file
     * @param fileName the log filename
     * @param dirType the directory type the log belongs to
     * @return FilerefServiceInterface for the log
     */
    @Override
    public FilerefServiceInterface getLogFile (String fileName, DirectoryType dirType) {
		try {
			// The ".log" extension is added here, matching the bare name returned by the export
			// and import methods.
			String filePathAndName = directoryService.getSubDirPath(directoryService.getDirPath(dirType),
							"logs", fileName + ".log");

			FileServiceInterface fileService = getFileService();
			if (!fileService.doesFileExist(filePathAndName)) {
				// The not-found exception is rethrown as is by the first catch below, so it is not
				// turned into an internal error.
				throw new MimNotFoundException (MimErrorType.INVALID_RESULT_TYPE, "");
			}
			AssignFileref assignment = new AssignFileref();
			assignment.setExternalFile(filePathAndName);
			return fileService.assignFileref(assignment);
		}
		catch (MimNotFoundException e) {
			throw e;
		}
		catch (Exception e) {
			logger.error (e);
			String msg;
			// Only import and export directories get a localized message. Any other directory type
			// passes the raw exception message through.
			if (dirType == DirectoryType.DATA_IMPORT) {
				msg =  MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.Import.GettingLog.fmt"), e.getMessage());
			}
			else if (dirType == DirectoryType.DATA_EXPORT) {
				msg = MessageFormat.format(Messages.getString("ExportImportServiceImpl.Error.Export.GettingLog.fmt"), e.getMessage());
			}
			else {
				msg = e.getMessage();
			}
			throw new MimInternalErrorException(msg);
		}
	}

    private void logImportConflicts (String importName, List<ImportDataValidation> importValidations) {
		// The report is only built when info logging is on, to avoid assembling the string
		// otherwise.
		if (logger.isInfoEnabled()) {
			StringBuilder sb = new StringBuilder(1000);
			sb.append("\n").append(">>>>\n").append(String.format(">>>> Import data conflicts from %s", importName) + "\n");
			for (ImportDataValidation importValidation : importValidations) {
				String validationMsg = importValidation.getConflictMessage();
				sb.append(String.format("%s - %s", importValidation.getIdentifier(), validationMsg) + "\n");
			}
			sb.append("<<<<\n");
			logger.info(sb.toString());
		}
	}

    private void logImportResults (String importName, List<ImportDataValidation> importValidations) {
		if (logger.isInfoEnabled()) {
			StringBuilder sb = new StringBuilder(1000);
			sb.append("\n").append(">>>>\n").append(String.format(">>>> Import data results from %s", importName) + "\n");
			for (ImportDataValidation importValidation : importValidations) {
				String validationMsg = importValidation.getImportStatusMessage();
				sb.append(String.format("%s - %s", importValidation.getIdentifier(), validationMsg) + "\n");
			}
			sb.append("<<<<\n");
			logger.info(sb.toString());
		}
	}

	/**
	 * Check for the existence of model groups being imported, if they already exist, substitute
	 * the associated model groups in the model group map rep object; otherwise create them.
	 * <p>
	 * @param importHelper contains entities to be imported.
	 * @param newImportedModelGroupNames receives the names of newly created model groups
	 * @throws MimException if there is cause
	 */
	private void resolveAndSubstituteExistingModelGroups (MipDataImportHelper importHelper, List<String> newImportedModelGroupNames)
			throws MimException {

		// Maintain a map of newly created model groups to ensure
		// that if the model group exists multiple times in the model group maps
		// that we are not trying to re-create it multiple times

		// Name is used as the key
		Map<String, ModelGroupRep> newlyCreatedModelGroups = new HashMap<String, ModelGroupRep>();

		// Model groups are only resolved when model group maps are being imported. Model groups
		// imported without maps are handled by importModelGroups.
		if (importHelper.hasImportedData(ExportDataType.modelGroupMap)) {
			Collection<ModelGroupMapRep> modelGroupMapsToImport = importHelper.getModelGroupMaps();

			RequestParams requestParams = new RequestParams();

			for (ModelGroupMapRep modelGroupMapRepToImport : modelGroupMapsToImport) {
				for (ProductModelGroupRep productModelGroupRep : modelGroupMapRepToImport.getMapEntries()) {

					ModelGroupRep importModelGroupRep = productModelGroupRep.getModelGroup();
					String modelGroupId = importModelGroupRep.getName();
					// Model groups are matched to existing ones by name, not by id.
					ModelGroupFilter modelGroupFilter = new ModelGroupFilter (modelGroupId);
					// check to see if model group already exists
					List<ModelGroupRep> existingModelGroupReps = inventoryService.getModelGroupRepsForModSys (modelGroupFilter,
																											  requestParams, null, null);
					if (CollectionUtils.isNotEmpty(existingModelGroupReps)) {
						// When several existing model groups match, the first one returned is
						// used.
						ModelGroupRep existingModelGroupRep = existingModelGroupReps.get(0);
						productModelGroupRep.setModelGroup (existingModelGroupRep);

						// only update this entity once
						if (!newlyCreatedModelGroups.containsKey(modelGroupId)) {
							importHelper.updateEntityImportStatus (ExportDataType.modelGroup, existingModelGroupRep.getName(),
									null, existingModelGroupRep);
						}
					}
					else if (newlyCreatedModelGroups.containsKey(modelGroupId)) {
						ModelGroupRep newlyCreatedModelGroupRep = newlyCreatedModelGroups.get(modelGroupId);
						productModelGroupRep.setModelGroup(newlyCreatedModelGroupRep);
					}
					else {
						// The id is reset to 0 so the inventory service creates a new record
						// instead of reusing the exported id.
						importModelGroupRep.setId(0);
						ModelGroupRep newModelGroupRep = inventoryService.createModelGroup(importModelGroupRep);
						productModelGroupRep.setModelGroup(newModelGroupRep);
						// The created group is remembered by name. Later map entries naming the
						// same group reuse it instead of creating a duplicate.
						newlyCreatedModelGroups.put (newModelGroupRep.getName(), newModelGroupRep);

						newImportedModelGroupNames.add(newModelGroupRep.getName());

						// Update status of the model group now that it has been imported
						importHelper.updateEntityImportStatus (ExportDataType.modelGroup, newModelGroupRep.getName(),
								newModelGroupRep, null);
					}
				}
			}
		}
	}

	/**
	 * Check for the existence of models being imported if they already exist, if so, substitute
	 * the associated models in the model group rep object; otherwise create them
	 * via the inventory service.
	 *
	 * @param importHelper contains entities to be imported.
	 */
	private void resolveAndSubstituteExistingModels (MipDataImportHelper importHelper) {

		// Maintain a map of newly created models to ensure
		// that if the model exists multiple times in the model groups
		// that we are not trying to re-create it multiple times

		// Model ID is used as the key
		Map<String, ModelRep> newlyCreatedModels = new HashMap<String, ModelRep>();

		// One timestamp is shared by every model created in this import run.
		Timestamp createdTime = new Timestamp (System.currentTimeMillis());

		if (importHelper.hasImportedData(ExportDataType.modelGroup)) {
			Collection<ModelGroupRep> modelGroupsToImport = importHelper.getModelGroups();

			for (ModelGroupRep modelGroupRepToImport : modelGroupsToImport) {
				for (ModelGroupModelRep modelGroupModelRep : modelGroupRepToImport.getModelGroupModels()) {
					ModelRep importModelRep = modelGroupModelRep.getModel();
					String modelId = importModelRep.getModelId();

					// Models are matched to existing ones by model id, not by database key.
					ModelRep existingModelRep = inventoryService.getModelRepWithIdForModSys (modelId, null, null);
					if (existingModelRep != null) {
						// resolve models that already exist
						modelGroupModelRep.setModel(existingModelRep);

						// only update this entity once
						if (!newlyCreatedModels.containsKey(modelGroupModelRep.getModel().getModelId())) {
							importHelper.updateEntityImportStatus (ExportDataType.model, existingModelRep.getModelId(),
									null, existingModelRep);
						}
					}
					else if (newlyCreatedModels.containsKey(modelGroupModelRep.getModel().getModelId())) {
						ModelRep newlyCreatedModelRep = newlyCreatedModels.get(modelGroupModelRep.getModel().getModelId());
						modelGroupModelRep.setModel(newlyCreatedModelRep);
					}
					else {
						modelGroupModelRep.getModel().setCreatedTime (createdTime);
						ModelRep newModelRep = inventoryService.createModel (modelGroupModelRep.getModel());
						modelGroupModelRep.setModel(newModelRep);
						// The created model is remembered by model id, so a model shared by
						// several groups is created only once.
						newlyCreatedModels.put (newModelRep.getModelId(), newModelRep);

						// Update status of the model now that it has been imported
						importHelper.updateEntityImportStatus (ExportDataType.model, newModelRep.getModelId(),
								newModelRep, null);
					}
				}
			}
		}
	}

	@Override
	public void exportModelingSystemSummary(ModelingSystemSummaryRep summary, StringBuilder stream)
			throws MimException {
	}


	/**
	 * Return some comparisons when there is a duplicate id (same name) that cannot
	 * be associated by id since names are not equivalent.
	 *
	 * @param validations ImportDataValidations list of all validations to import
	 *
	 * @return list of all the comparisons to return as errors
	 */
	private List<RepComparisonRep> getSameNameComparisons(List<ImportDataValidation> validations) {

		// Every listed type is given an empty list up front, so the add below never sees a missing
		// entry for those types.
		Map<ExportDataType, List<String>> sameNames =  new HashMap<ExportDataType, List<String>>();
		// This order fixes the order of the returned comparisons, from maps down to mitigation
		// methods.
		List<ExportDataType> sameNamesOrder = Arrays.asList(
				ExportDataType.modelGroupMap,
				ExportDataType.modelGroup,
				ExportDataType.model,
				ExportDataType.postProcessMethod,
				ExportDataType.preExecutionProgram,
				ExportDataType.postExecutionProgram,
				ExportDataType.mitigationMap,
				ExportDataType.mitigationMethod );
		for (ExportDataType keyType : sameNamesOrder) {
			sameNames.put(keyType, new ArrayList<String>());
		}

		// run through and get the list of any validations with
		// duplicateIdNoReassociate values that can't be associated
		for (ImportDataValidation validation : validations) {
			// Only same-name conflicts that cannot be re-associated to an existing entity are
			// reported here.
			if ((validation.getConflictType() == ImportDataStatusType.duplicateIdNoReassociate) &&
				(!validation.isCouldBeReassociated())) {
				// this one cannot be associated to an existing entity
				sameNames.get(validation.getDataType()).add(validation.getIdentifier());
			}
		}

		List<RepComparisonRep> comparisonReps = new ArrayList<RepComparisonRep>();
		RepComparisonRep compareRep;
		String comment;
		List<String> comparisonNames;

		// create comparison for each value in the list that is not empty, add to list
		for (ExportDataType keyType : sameNamesOrder) {
			comparisonNames = sameNames.get(keyType);
			// Each type with at least one name gives one comparison, whose message carries the
			// count. For example, three model names give one entry formatted with 3.
			if (comparisonNames.size() > 0 ) {
				switch (keyType) {
					case modelGroupMap:
						comment = MessageFormat.format(Messages.getString("DataExportImportServiceImpl.SameName.ModelGroupMap.fmt"), comparisonNames.size());
						compareRep = new RepComparisonRep (comment, comparisonNames);
						comparisonReps.add(compareRep);
						break;
					case modelGroup:
						comment = MessageFormat.format(Messages.getString("DataExportImportServiceImpl.SameName.ModelGroup.fmt"), comparisonNames.size());
						compareRep = new RepComparisonRep (comment, comparisonNames);
						comparisonReps.add(compareRep);
						break;
					case model:
						comment = MessageFormat.format(Messages.getString("DataExportImportServiceImpl.SameName.Model.fmt"), comparisonNames.size());
						compareRep = new RepComparisonRep (comment, comparisonNames);
						comparisonReps.add(compareRep);
						break;
					case postProcessMethod:
						comment = MessageFormat.format(Messages.getString("DataExportImportServiceImpl.SameName.PostprocessMethod.fmt"), comparisonNames.size());
						compareRep = new RepComparisonRep (comment, comparisonNames);
						comparisonReps.add(compareRep);
						break;
					case preExecutionProgram:
							comment = MessageFormat.format(Messages.getString("DataExportImportServiceImpl.SameName.PreExecutionProgram.fmt"), comparisonNames.size());
							compareRep = new RepComparisonRep (comment, comparisonNames);
							comparisonReps.add(compareRep);
							break;
					case postExecutionProgram:
						comment = MessageFormat.format(Messages.getString("DataExportImportServiceImpl.SameName.PostExecutionProgram.fmt"), comparisonNames.size());
						compareRep = new RepComparisonRep (comment, comparisonNames);
						comparisonReps.add(compareRep);
						break;
					case mitigationMap:
						comment = MessageFormat.format(Messages.getString("DataExportImportServiceImpl.SameName.MitigationMap.fmt"), comparisonNames.size());
						compareRep = new RepComparisonRep (comment, comparisonNames);
						comparisonReps.add(compareRep);
						break;
					case mitigationMethod:
						comment = MessageFormat.format(Messages.getString("DataExportImportServiceImpl.SameName.MitigationMethod.fmt"), comparisonNames.size());
						compareRep = new RepComparisonRep (comment, comparisonNames);
						comparisonReps.add(compareRep);
						break;
					default:
						break;
				}
			}
		}

		return comparisonReps;
	}

}
