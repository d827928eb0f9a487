/*
 * Exports a chosen set of entities to an a la carte file and imports such files back into the
 * store. On export, a helper gathers the requested entities and flags duplicate names before
 * anything is written. Then, under a lock on this instance, the service checks the target file,
 * writes the entities and a log, and deletes partial output if any step fails. On import, the file
 * is unpacked and rejected if it belongs to another import type. Validation conflicts are returned
 * as JSON inside a conflict exception; otherwise one transaction resolves existing models and
 * model groups and then creates the remaining entities. A failure rolls back the transaction and
 * removes the content directories and function sets it had created on disk.
 */
package com.ralnoro.risk.modimp.services.exportimport;

import com.ralnoro.risk.common.rest.utils.IdUtils;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimConflictException;
import com.ralnoro.risk.modimp.services.MimDataExportException;
import com.ralnoro.risk.modimp.services.MimDataImportException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimPermissionException;
import com.ralnoro.risk.modimp.services.RequestParams;
import com.ralnoro.risk.modimp.services.ValidationHelper;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageType;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.exportimport.common.BaseExportImportServiceImpl;
import com.ralnoro.risk.modimp.services.exportimport.common.DataExportImportUtil;
import com.ralnoro.risk.modimp.services.exportimport.common.DuplicateExportEntityContainer;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportDataType;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportImportLogGenerator;
import com.ralnoro.risk.modimp.services.exportimport.common.ImportDataContentType;
import com.ralnoro.risk.modimp.services.exportimport.ImportDataStatusType;
import com.ralnoro.risk.modimp.services.exportimport.common.MipDataExportHelper;
import com.ralnoro.risk.modimp.services.exportimport.common.MipDataImportHelper;
import com.ralnoro.risk.modimp.services.exportimport.comparators.RepComparisonRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ExportRequestRep;
import com.ralnoro.risk.modimp.services.exportimport.ImportDataFileRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportDataRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportDataValidationRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportRequestRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportResponseRep;
import com.ralnoro.risk.modimp.services.model.ModelGroupFilter;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.SecurityUtils;
import com.ralnoro.svcs.workspace.client.FilePermissionException;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;

import java.io.FileNotFoundException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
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
 * Gets its collaborators from the base class: directoryService, inventoryService,
 * workGroupService, contentPackageService, the object mappers and the transaction manager. The
 * export write and the import steps are both synchronized on this object, so one instance never
 * runs both at the same time.
 */
public class DataExportImportServiceImpl extends BaseExportImportServiceImpl implements DataExportImportService {

	/**
	 * Shared by all instances; the conflict and result dumps further down are built only when info
	 * level is enabled.
	 */
	private static final Log logger = LogFactory
			.getLog(DataExportImportServiceImpl.class);

	/**
	 * Upper bound used by validateExportImportName. A 33-character export name fails, with a
	 * message that quotes 33 and 32.
	 */
	public static final int EXPORT_NAME_MAX_LENGTH = 32;

	/**
	 * Spring injects both arguments. The base class keeps the transaction manager that importData
	 * uses to begin, commit or roll back its work.
	 */
	@Autowired
	protected DataExportImportServiceImpl(DataSourceProvider dataSourceProvider,
			PlatformTransactionManager transactionManager) {
		super(dataSourceProvider, transactionManager);
	}

	/**
	 * Returns the log name and the full log path, in that order. The name is omitted when
	 * writeExportLog returns null, so the list then holds only the path. When replace is true, an
	 * existing export file of the same name is overwritten instead of rejected.
	 */
	@Override
	public List<String> exportDataByIds(
			Map<ExportDataType, List<Integer>> ids, String exportName,
			ImportDataContentType contentType, boolean replace) throws MimException {

		// Filled while the helper gathers entities, and read only when the helper reports
		// duplicates after the summary is built.
		DuplicateExportEntityContainer duplicatesMap = new DuplicateExportEntityContainer();

		// One timestamp is passed to both the summary and exportEntities, so the summary and the
		// file record the same moment.
		Timestamp dateTimeExported = new Timestamp(System.currentTimeMillis());
		String exportHostname = ExportImportLogGenerator.getHostname();
		// Builds the helper over the requested ids. Any name met more than once while gathering is
		// recorded in duplicatesMap.
		MipDataExportHelper exportHelper = createExportHelper(ids, contentType, duplicatesMap, null);
		exportHelper.createDataExportSummary(exportName, dateTimeExported, getUserId(), getUserDisplayName(),
				getWorkingWorkGroup(), exportHostname);

		// Both duplicate checks run before the lock and before any file is touched, so a conflict
		// leaves the export directory unchanged. The duplicate names are listed in the helper's
		// ENTITY_ORDER.
		if (exportHelper.isDuplicatesDetected()) {
			List<String> duplicates = duplicatesMap.getDuplicateNames(MipDataImportHelper.ENTITY_ORDER);
			throw new MimDataExportException(HttpStatus.CONFLICT, MimErrorType.DUPLICATE_EXPORT_ENTITY_NAMES,
					MessageFormat.format(Messages.getString("Common.MessageWithReason.fmt"), 
							Messages.getString("DataExportImportController.Error.DataCannotBeExported.txt"),
							Messages.getString("DataExportImportServiceImpl.Error.Export.DuplcateEntities.txt")),
					Messages.getString("Common.Remedy.RemoveDuplicatesAndTryAgain.txt"), duplicates);
		}
		// A separate check for duplicate hidden entities. It reports content package names rather
		// than entity names and uses its own reason text.
		if (exportHelper.isDuplicateHiddenEntitiesDetected()) {
			List<String> duplicates = duplicatesMap.getDuplicatePackageNames(MipDataImportHelper.ENTITY_ORDER);
			throw new MimDataExportException(HttpStatus.CONFLICT, MimErrorType.DUPLICATE_EXPORT_ENTITY_NAMES,
					MessageFormat
							.format(Messages.getString("Common.MessageWithReason.fmt"),
									Messages.getString("DataExportImportController.Error.DataCannotBeExported.txt"),
									Messages.getString("DataExportImportServiceImpl.Error.Export.DuplcateModelGroupPackages.txt")),
					Messages.getString("Common.Remedy.RemoveDuplicatesAndTryAgain.txt"), duplicates);
		}

				// Declared outside the lock and the try so that the catch block can delete a log
				// that was written before a later step threw.
				String logFilename = null;
				String logFilepath = null;
				String logFilePathAndName = null;
				// Sized for the two values added at the end: the log name and the log path.
				List<String> logData = new ArrayList<String>(2);

			// The existence check and the write run under one lock on this instance. Two exports
			// with the same name therefore cannot both pass the check before either one writes.
			synchronized (this) {

			checkIfExportImportFileExists(exportName, true, replace);

			try {
				// Writes the export file into the export directory. The cleanup below looks in
				// that directory for the name composed with the a la carte extension.
				exportHelper.exportEntities(exportName, null, getWorkingWorkGroup(), dateTimeExported, currentMipObjectMapper);
				DataExportImportLogGenerator logGen = new DataExportImportLogGenerator(directoryService);
				// Any failure while writing the log or resolving its path becomes an export-log
				// error. The outer catch rethrows that error unchanged after its cleanup.
				try {
					logFilename = logGen.writeExportLog(exportName, exportHelper);
					// Logs are kept in the logs subdirectory of the export directory; the full
					// path is what the caller gets back.
					logFilepath = directoryService.getSubDirPath(directoryService.getDirPath(DirectoryType.DATA_EXPORT), "logs");
					logFilePathAndName = directoryService.getSubDirPath(logFilepath, logFilename);
				} catch (Exception e) {
					logger.error(String.format("Exception encountered writing a la carte export log for %s. %s", exportName, e.getMessage()));
					throw new MimDataExportException(Messages.getString("ExportImportServiceImpl.Error.ExportLogWriteFailed.txt"));
				}

			} catch (Exception e) {
					// Attempt to remove the potential file already written
					try {
						// Cleanup is best effort. A failure while deleting the partial export file
						// or the log is only logged as a warning, and the original error is still
						// the one thrown.
						String filePath = directoryService.getSubDirPath(directoryService.getDirPath(DirectoryType.DATA_EXPORT));
						String exportFilename = DataExportImportUtil.composeFilename(exportName, ImportDataContentType.alaCarte.fileExtension);
						if (directoryService.doesFileExist(filePath, exportFilename)) {
							directoryService.deleteFile(filePath, exportFilename);
						}
					} catch (Exception e3) {
						logger.warn(String.format("Exception encountered trying to remove a la carte export zip file for %s. %s", exportName, e3.getMessage()));
					}
					// Only a log that writeExportLog actually produced has a name, so an error
					// raised earlier skips this deletion.
					if (StringUtils.isNotEmpty(logFilename)) {
						try {
							directoryService.deleteFile(logFilepath, logFilename);
						} catch (Exception e2) {
							logger.warn(String.format("Exception encountered trying to delete a la carte export log for %s. %s", exportName, e2.getMessage()));
						}
					}

				// Export errors already carry a message meant for the caller, so they pass through
				// as they are.
				if (e instanceof MimDataExportException) {
					throw (MimDataExportException) e;
				}

				// A workspace permission failure becomes a PERMISSION error. Any other exception
				// is reported as a generic internal export error, and its detail appears only in
				// the log.
				if (e instanceof FilePermissionException) {
					throw new MimPermissionException(MimErrorType.PERMISSION, Messages.getString(
								"DataExportImportServiceImpl.InsufficientAuthorizationToExportData.txt"));
				} else {
					throw new MimDataExportException(Messages.getString("ExportImportServiceImpl.Error.ExportInternalError.txt"));
				}
			}
			
					// getLogFile appends ".log" to the name it receives, and dropping the last
					// four characters gives a name in that form. For example, if the written name
					// is "run1.log", this adds "run1".
					if (logFilename != null) {
						logData.add(logFilename.substring(0, logFilename.length() - 4));
					}
					// The full path is added even when writeExportLog returned no name.
					logData.add(logFilePathAndName);
				}

		return logData;
	}

	/**
	 * Checks nine id lists in turn: model group maps, model groups, post-process methods, pre- and
	 * post-execution programs, mitigation maps, mitigation methods, computed methods and time
	 * bucket schemes. Each list is converted with IdUtils.idsToSks. If it is non-empty, its
	 * ownership by the current work group is checked against the list's table and key column, and
	 * then the list is scanned for null ids. Ownership failures are logged and rethrown unchanged.
	 */
	@Override
	public void validateExportSpec(ExportRequestRep specMap) throws MimException {

		boolean hasMgms = false;
		// A null list and an empty list both skip the whole block and leave the flag false, so
		// such a list adds nothing to the final test.
		List<Integer> modelGroupMapsObj = IdUtils.idsToSks(specMap.getModelGroupMapIds());
		if (modelGroupMapsObj != null) {
			if (CollectionUtils.isNotEmpty(modelGroupMapsObj)) {
				hasMgms = true;
				try {
					// Ownership is checked before the null scan, so a list that holds a null id
					// reaches the ownership query first.
					workGroupService.checkWorkGroupOwnership(modelGroupMapsObj, "model_group_mapping",
							"model_group_mapping_sk");
				} catch (MimPermissionException mpe) {
					logger.error(String.format(
							"Attempted to export Model Group Map that is not in current work group: %s",
							mpe.getMessage()));
					throw mpe;
				}
				// A single null id rejects the whole spec as BAD_DATA_EXPORT_IMPORT_SPEC, even
				// after ownership has passed.
				for (Integer id : modelGroupMapsObj) {
					if (id == null) {
						throw new MimBadRequestException(MimErrorType.BAD_DATA_EXPORT_IMPORT_SPEC,
								MessageFormat.format(Messages.getString("Common.MessageWithReason.fmt"),
										Messages.getString(
												"DataExportImportController.Error.DataCannotBeExported.txt"),
										Messages.getString(
												"ExportImportServiceImpl.Error.ModelGroupMapIDsHaveNullValues.txt")));
					}
				}
			}
		}

		boolean hasMgs = false;
		// Model groups are checked against the model_group table with the same sequence as the map
		// ids above.
		List<Integer> modelGroupsObj = IdUtils.idsToSks(specMap.getModelGroupIds());
		if (modelGroupsObj != null) {
			if (CollectionUtils.isNotEmpty(modelGroupsObj)) {
				hasMgs = true;
				try {
					workGroupService.checkWorkGroupOwnership(modelGroupsObj, "model_group",
							"model_group_sk");
				} catch (MimPermissionException mpe) {
					logger.error(String.format(
							"Attempted to export Model Group that is not in current work group: %s",
							mpe.getMessage()));
					throw mpe;
				}
				for (Integer id : modelGroupsObj) {
					if (id == null) {
						throw new MimBadRequestException(MimErrorType.BAD_DATA_EXPORT_IMPORT_SPEC,
								MessageFormat.format(Messages.getString("Common.MessageWithReason.fmt"),
										Messages.getString(
												"DataExportImportController.Error.DataCannotBeExported.txt"),
										Messages.getString(
												"ExportImportServiceImpl.Error.ModelGroupIDsHaveNullValues.txt")));
					}
				}
			}
		}

		boolean hasPppms = false;
		// Post-process method ids come first among the five program kinds checked below.
		List<Integer> postprocessMethodsObj = IdUtils.idsToSks(specMap.getPostProcessMethodIds());
		if (postprocessMethodsObj != null) {
			if (CollectionUtils.isNotEmpty(postprocessMethodsObj)) {
				hasPppms = true;
				try {
					// Post-process methods, pre- and post-execution programs, mitigation methods
					// and computed methods all live in the mip_program table, so they share this
					// ownership query.
					workGroupService.checkWorkGroupOwnership(postprocessMethodsObj, "mip_program", "mip_program_sk");
				} catch (MimPermissionException mpe) {
					logger.error(String.format(
							"Attempted to export PostProcess Method that is not in current work group: %s",
							mpe.getMessage()));
					throw mpe;
				}
				for (Integer id : postprocessMethodsObj) {
					if (id == null) {
						throw new MimBadRequestException(MimErrorType.BAD_DATA_EXPORT_IMPORT_SPEC,
								MessageFormat.format(Messages.getString("Common.MessageWithReason.fmt"),
										Messages.getString(
												"DataExportImportController.Error.DataCannotBeExported.txt"),
										Messages.getString(
												"ExportImportServiceImpl.Error.PostprocessMethodIDsHaveNullValues.txt")));
					}
				}
			}
		}

		boolean hasPreps = false;
		// Pre-execution program ids get the same mip_program ownership check and null scan as
		// post-process methods.
		List<Integer> preExecProgramObj = IdUtils.idsToSks(specMap.getPreExecutionProgramIds());
		if (preExecProgramObj != null) {

			if (CollectionUtils.isNotEmpty(preExecProgramObj)) {
				hasPreps = true;
				try {
					workGroupService.checkWorkGroupOwnership(preExecProgramObj, "mip_program", "mip_program_sk");
				} catch (MimPermissionException mpe) {
					logger.error(String.format(
							"Attempted to export PostProcess Method that is not in current work group: %s",
							mpe.getMessage()));
					throw mpe;
				}
				for (Integer id : preExecProgramObj) {
					if (id == null) {
						throw new MimBadRequestException(MimErrorType.BAD_DATA_EXPORT_IMPORT_SPEC,
								MessageFormat.format(Messages.getString("Common.MessageWithReason.fmt"),
										Messages.getString(
												"DataExportImportController.Error.DataCannotBeExported.txt"),
										Messages.getString(
												"ExportImportServiceImpl.Error.PostprocessMethodIDsHaveNullValues.txt")));
					}
				}
			}
		}

		boolean hasPosps = false;
		// Post-execution program ids get the same mip_program ownership check and null scan.
		List<Integer> postExecProgramObj = IdUtils.idsToSks(specMap.getPostExecutionProgramIds());
		if (postExecProgramObj != null) {

			if (CollectionUtils.isNotEmpty(postExecProgramObj)) {
				hasPosps = true;
				try {
					workGroupService.checkWorkGroupOwnership(postExecProgramObj, "mip_program", "mip_program_sk");
				} catch (MimPermissionException mpe) {
					logger.error(String.format(
							"Attempted to export PostProcess Method that is not in current work group: %s",
							mpe.getMessage()));
					throw mpe;
				}
				for (Integer id : postExecProgramObj) {
					if (id == null) {
						throw new MimBadRequestException(MimErrorType.BAD_DATA_EXPORT_IMPORT_SPEC,
								MessageFormat.format(Messages.getString("Common.MessageWithReason.fmt"),
										Messages.getString(
												"DataExportImportController.Error.DataCannotBeExported.txt"),
										Messages.getString(
												"ExportImportServiceImpl.Error.PostprocessMethodIDsHaveNullValues.txt")));
					}
				}
			}
		}

		boolean hasMitMaps = false;
		// Mitigation maps have their own table and key column, unlike the program-based kinds.
		List<Integer> mitigationMapObject = IdUtils.idsToSks(specMap.getMitigationMapIds());
		if (mitigationMapObject != null) {

			if (CollectionUtils.isNotEmpty(mitigationMapObject)) {
				hasMitMaps = true;
				try {
					workGroupService.checkWorkGroupOwnership(mitigationMapObject, "mitigation_map",
							"mitigation_map_sk");
				} catch (MimPermissionException mpe) {
					logger.error(String.format(
							"Attempted to export Mitigation Map that is not in current work group: %s",
							mpe.getMessage()));
					throw mpe;
				}
				for (Integer id : mitigationMapObject) {
					if (id == null) {
						throw new MimBadRequestException(MimErrorType.BAD_DATA_EXPORT_IMPORT_SPEC,
								MessageFormat.format(Messages.getString("Common.MessageWithReason.fmt"),
										Messages.getString(
												"DataExportImportController.Error.DataCannotBeExported.txt"),
										Messages.getString(
												"ExportImportServiceImpl.Error.MitigationMapIDsHaveNullValues.txt")));
					}
				}
			}
		}

		boolean hasMitMethods = false;
		// Mitigation methods are program rows, so their ownership is checked in mip_program.
		List<Integer> mitigationMethodObject = IdUtils.idsToSks(specMap.getMitigationMethodIds());
		if (mitigationMethodObject != null) {

			if (CollectionUtils.isNotEmpty(mitigationMethodObject)) {
				hasMitMethods = true;
				try {
					workGroupService.checkWorkGroupOwnership(mitigationMethodObject, "mip_program", "mip_program_sk");
				} catch (MimPermissionException mpe) {
					logger.error(String.format(
							"Attempted to export Mitigation Method that is not in current work group: %s",
							mpe.getMessage()));
					throw mpe;
				}
				for (Integer id : mitigationMethodObject) {
					if (id == null) {
						throw new MimBadRequestException(MimErrorType.BAD_DATA_EXPORT_IMPORT_SPEC,
								MessageFormat.format(Messages.getString("Common.MessageWithReason.fmt"),
										Messages.getString(
												"DataExportImportController.Error.DataCannotBeExported.txt"),
										Messages.getString(
												"ExportImportServiceImpl.Error.MitigationMEthodIDsHaveNullValues.txt")));
					}
				}
			}
		}

		boolean hasCompMethods = false;
		// Computed methods are also checked in mip_program and have their own message for null
		// ids.
		List<Integer> computedMethodObject = IdUtils.idsToSks(specMap.getComputedMethodIds());
		if (computedMethodObject != null) {

			if (CollectionUtils.isNotEmpty(computedMethodObject)) {
				hasCompMethods = true;
				try {
					workGroupService.checkWorkGroupOwnership(computedMethodObject, "mip_program", "mip_program_sk");
				} catch (MimPermissionException mpe) {
					logger.error(String.format(
							"Attempted to export Computed Method that is not in current work group: %s",
							mpe.getMessage()));
					throw mpe;
				}
				for (Integer id : computedMethodObject) {
					if (id == null) {
						throw new MimBadRequestException(MimErrorType.BAD_DATA_EXPORT_IMPORT_SPEC,
								MessageFormat.format(Messages.getString("Common.MessageWithReason.fmt"),
										Messages.getString(
												"DataExportImportController.Error.DataCannotBeExported.txt"),
										Messages.getString(
												"DataExportImportServiceImpl.Error.ComputedMethodIDsHaveNullValues.txt")));
					}
				}
			}
		}
		
		boolean hasTimeBucketSchemes = false;
		// A non-empty time bucket scheme list is enough on its own to pass the final "nothing
		// specified" test below.
		List<Integer> timeBucketSchemeObject = IdUtils.idsToSks(specMap.getTimeBucketSchemeIds());
		if (timeBucketSchemeObject != null) {
			if (CollectionUtils.isNotEmpty(timeBucketSchemeObject)) {
				hasCompMethods = true;
				try {
					workGroupService.checkWorkGroupOwnership(timeBucketSchemeObject, "time_bucket_scheme", "time_bucket_scheme_sk");
				} catch (MimPermissionException mpe) {
					logger.error(String.format(
							"Attempted to export Time Bucket Scheme that is not in current work group: %s",
							mpe.getMessage()));
					throw mpe;
				}
				for (Integer id : timeBucketSchemeObject) {
					if (id == null) {
						throw new MimBadRequestException(MimErrorType.BAD_DATA_EXPORT_IMPORT_SPEC,
								MessageFormat.format(Messages.getString("Common.MessageWithReason.fmt"),
										Messages.getString(
												"DataExportImportController.Error.DataCannotBeExported.txt"),
										Messages.getString(
												"DataExportImportServiceImpl.Error.TimeBucketSchemeIDsHaveNullValues.txt")));
					}
				}
			}
		}
		

		// The spec is rejected only when every list is null or empty. A spec with just one model
		// group id passes; one whose nine lists are all empty fails with the no-objects-specified
		// reason.
		if (!hasMgms && !hasMgs && !hasPppms && !hasPreps && !hasPosps && !hasMitMaps && !hasCompMethods && !hasMitMethods && !hasCompMethods && !hasTimeBucketSchemes) {
			throw new MimBadRequestException(MimErrorType.BAD_DATA_EXPORT_IMPORT_SPEC,
					MessageFormat.format(Messages.getString("Common.MessageWithReason.fmt"),
							Messages.getString("DataExportImportController.Error.DataCannotBeExported.txt"),
							Messages.getString("ExportImportServiceImpl.Error.Export.NoObjectsSpecified.txt")));
		}
	}

	/**
	 * Every name must be non-empty. Only export names also get the a la carte format check and the
	 * 32-character limit. For example, a 40-character export name fails with a message that quotes
	 * 40 and 32, while the same name passes as an import name.
	 */
	@Override
	public void validateExportImportName(String exportImportName, boolean isExportFile)
			throws MimException {

		ValidationHelper.validateNotEmpty(MimErrorType.INVALID_FORMAT,
				Messages.getString("ExportImportServiceImpl.Error.ExportImportNameMissingOrEmpty.txt"),
				exportImportName);

		if (isExportFile) {
			// Applies the a la carte naming rules; the format string supplies the message used
			// when the name breaks them.
			DataExportImportUtil.validateDataExportName(exportImportName, ImportDataContentType.alaCarte,
					Messages.getString("DataExportImportServiceImpl.Error.FileNameInvalid.fmt"));
			ValidationHelper.validateLength(MimErrorType.INVALID_FORMAT,
					MessageFormat.format(
							Messages.getString(
									"ExportImportServiceImpl.Error.ExportNameHasInvalidLength.fmt"),
							exportImportName.length(), EXPORT_NAME_MAX_LENGTH),
					exportImportName, EXPORT_NAME_MAX_LENGTH);
		}
	}

	/**
	 * Unpacks the import file and returns what it would import. Nothing is validated against the
	 * store and nothing is written, but the same cross-type check as importData applies.
	 */
	@Override
	public ImportDataRep importDataForPreview(String importName) throws MimException {

		String filename = getFilename(importName);
		MipDataImportHelper importHelper = unpackageImportData(importName, filename,
				ImportDataContentType.alaCarte);

		checkCrossTypeImport(filename, importHelper);

		return importHelper.getImportDataRep();
	}

	/**
	 * An a la carte file must carry neither a content package summary nor a modeling system
	 * summary. Either one marks the file as another import type, which gives a CONFLICT response
	 * of type CROSS_TYPE_IMPORT naming the file.
	 */
	private void checkCrossTypeImport(String filename, MipDataImportHelper importHelper) throws MimException {
		
		if (importHelper.getContentPackageSummary() != null) {
			throw new MimDataImportException(HttpStatus.CONFLICT, MimErrorType.CROSS_TYPE_IMPORT,
					MessageFormat.format(
							Messages.getString("DataExportImportServiceImpl.Error.CouldNotImportDataInvalid.fmt"),
							filename));
		}
		if (importHelper.getModelingSystemSummary() != null) {
			throw new MimDataImportException(HttpStatus.CONFLICT, MimErrorType.CROSS_TYPE_IMPORT,
					MessageFormat.format(
							Messages.getString("DataExportImportServiceImpl.Error.CouldNotImportDataInvalid.fmt"),
							filename));
		}
	}

	/**
	 * Returns the import name plus "." and the a la carte extension. An exception from the
	 * existence lookup is logged and does not stop the method, so the name is returned in every
	 * case.
	 */
	private String getFilename(String importName) throws MimException {

		String existingFileName = importName + "." + ImportDataContentType.alaCarte.fileExtension;
		String filePathAndName = directoryService
				.getFastSubDirPath(directoryService.getDirPath(DirectoryType.DATA_IMPORT));
		try {
			directoryService.doesFileExist(filePathAndName, existingFileName);
		} catch (Exception e) {
			logger.error(String.format("Could not find import file %s.", filePathAndName));
		}
		return existingFileName;
	}

	/**
	 * The order of steps is: permission check, unpack, cross-type check, and then, under the
	 * instance lock, validation. Validation either throws the conflict list or leads to the whole
	 * import running in one transaction. The result carries per-entity statuses plus the log name
	 * and path.
	 */
	@Override
	public ImportResponseRep importData(String importName) throws MimException {

		// Checked first, before the name is looked at or any file is opened.
		if (!SecurityUtils.isDataImporter()) {
			throw new MimPermissionException(MimErrorType.PERMISSION, Messages
					.getString("ExportImportServiceImpl.Error.NoPermissionToImportData.txt"));
		}

		// An empty name returns null rather than raising an error, so callers must handle a null
		// response.
		if (StringUtils.isEmpty(importName)) {
			return null;
		}

		String filename = getFilename(importName);
		MipDataImportHelper importHelper = unpackageImportData(importName, filename, ImportDataContentType.alaCarte);
		
		checkCrossTypeImport(filename, importHelper);

		// Declared outside the transaction so that the failure path can remove the content
		// directories and function sets created before an error.
		List<String> createdContent = null;
		List<String> copiedFunctionSets = null;
		ImportResponseRep statusRep = new ImportResponseRep();

		// Validation, the conflict response and the write share one lock on this instance, so no
		// other import or export in this instance runs between the check and the write.
		synchronized (this) {

			// Fills the helper's issue list, which is read just below; the results are logged
			// before any conflict is thrown.
			importHelper.validateEntitiesToImport(importName);
			logImportData(importName, importHelper);

			// Any issue at all blocks the whole import; nothing is written in that case.
			List<ImportDataValidationRep> conflictValidations = importHelper.getImportIssuesList();
			if (CollectionUtils.isNotEmpty(conflictValidations)) {

				logImportConflicts(importName, conflictValidations);
				
				// Conflicts shown to the UI: the grouped same-name entries first, then the
				// similarity comparisons for model groups and models only.
				List<RepComparisonRep> conflicts = new ArrayList<RepComparisonRep>();

				// "Same name" conflicts come first
				conflicts.addAll(getSameNameComparisons(conflictValidations));
				
				boolean haveAlready = false;
				
				for (ImportDataValidationRep importValidation : conflictValidations) {
					// NOTE: currently only showing ModelGroup and Model similars
					if (importValidation.getDataType() == ExportDataType.modelGroup
							|| importValidation.getDataType() == ExportDataType.model) {
						List<RepComparisonRep> validationConflicts = importValidation.getComparisons();
						if (CollectionUtils.isNotEmpty(validationConflicts)) {
							
							for (RepComparisonRep comparison : validationConflicts) {
								// Don't add the same comparison again
								haveAlready = false;
								// Comparisons are deduplicated by comment text against everything
								// already gathered, including the same-name groups. If two model
								// groups report the same comparison comment, it is added once.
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
				
				// If serialisation fails, the conflict exception is still thrown, with an empty
				// string as its single detail.
				String jsonString = "";
				try {
					jsonString = objectMapper.writeValueAsString(conflicts);
				} catch (Exception e) {
					logger.error(String.format("Exception encountered creating json conflict details for import %s - %s", importName, e.getMessage()));
				}

				MimConflictException mcce = new MimConflictException(MimErrorType.DATA_IMPORT_CONFLICTS, MessageFormat
						.format(Messages.getString("DataExportImportServiceImpl.Error.CouldNotImportData.fmt"), importName), Arrays.asList(jsonString));
				throw mcce;
			}

			String logFilename = null;
			String logFilepath = null;
			String logFilePathAndName = null;

			// Everything up to the commit runs in one transaction, so a failure at any step rolls
			// back all database changes made by this import.
			TransactionDefinition def = new DefaultTransactionDefinition();
			TransactionStatus status = transactionManager.getTransaction(def);

			try {
				// Both calls may create files on disk, which a rollback does not undo. The names
				// they return are used for manual cleanup in the catch block.
				createdContent = handleHiddenContent(importHelper);
				copiedFunctionSets = handleFunctionSetContent(importHelper);

				// Created model group identifiers are collected during resolution and then passed
				// to importModelGroups. The mitigation list is shared by the mitigation map and
				// mitigation method imports.
				List<String> newImportedModelGroupNames = new ArrayList<>();
				List<MipProgramRep> newImportedMitigationMethodNames = new ArrayList<>();

				// Models and model groups are resolved first
				resolveAndSubstituteExistingModels(importHelper);
				// Runs after model resolution. Each model group it creates is added to
				// newImportedModelGroupNames.
				resolveAndSubstituteExistingModelGroups(importHelper, newImportedModelGroupNames);
				// Only post-process methods pass an explicit program type; the other three program
				// kinds pass null.
				importPrograms(importHelper, ExportDataType.postProcessMethod, MipProgramType.postProcessMethod);
				importPrograms(importHelper, ExportDataType.preExecutionProgram, null);
				importPrograms(importHelper, ExportDataType.postExecutionProgram, null);
				importPrograms(importHelper, ExportDataType.computedMethod, null);
				importModelGroupMaps(importHelper);
				importModelGroups(importHelper, newImportedModelGroupNames, null);
				// The same list object goes to both mitigation calls, so anything the map import
				// adds is visible to the method import that follows.
				importMitigationMaps(importHelper, newImportedMitigationMethodNames);
				importMitigationMethods(importHelper, newImportedMitigationMethodNames);
				importTimeBucketSchemes(importHelper);
				
				
				// The import log is written inside the transaction. A log failure therefore rolls
				// back every entity created above.
				DataExportImportLogGenerator logGen = new DataExportImportLogGenerator(directoryService);
				try {
					logFilename = logGen.writeImportLog(importName, importHelper, new Timestamp(System.currentTimeMillis()),
							getUserDisplayName(), getWorkingWorkGroup());
					logFilepath = directoryService.getSubDirPath(directoryService.getDirPath(DirectoryType.DATA_IMPORT), "logs");
					logFilePathAndName = directoryService.getSubDirPath(logFilepath, logFilename);
				} catch (Exception e) {
					logger.error(String.format("Exception encountered writing a la carte import log for %s. %s", importName, e.getMessage()));
					throw new MimDataImportException(Messages.getString("ExportImportServiceImpl.Error.ImportLogWriteFailed.txt"));
				}
				
				// Commits only after every entity and the log have been written.
				transactionManager.commit(status);
			} catch (Exception e) {
				logger.error("Import data error:", e);
				// Roll back, then clean up based on the Exception type
				transactionManager.rollback(status);
				// Only a log that was actually written has a name, so earlier failures skip this
				// deletion.
				if (StringUtils.isNotEmpty(logFilename)) {
					try {
						directoryService.deleteFile(logFilepath, logFilename);
					} catch (Exception e2) {
						logger.warn(String.format("Exception encountered trying to delete a la carte import log for %s. %s", importName, e2.getMessage()));
					}
				}
				// Removes the directories returned by handleHiddenContent. If that call itself
				// failed with CONTENT_UNPACKING_FAILED, the directories it had made arrive in the
				// exception details instead. Those are removed in the next block and then cleared
				// from the details so they do not reach the caller.
				if (CollectionUtils.isNotEmpty(createdContent)) {
					for (String contentDirName : createdContent) {
						contentPackageService.removeContentDirectory(contentDirName);
					}
				}
				if (e instanceof MimDataImportException
						&& ((MimDataImportException) e).getErrorType() == MimErrorType.CONTENT_UNPACKING_FAILED
						&& CollectionUtils.isNotEmpty(((MimDataImportException) e).getDetails())) {
					for (String contentDirName : ((MimDataImportException) e).getDetails()) {
						contentPackageService.removeContentDirectory(contentDirName);
					}
					((MimDataImportException) e).clearDetails();
				}
				// Function sets follow the same rule: the returned names are deleted here, and a
				// FUNCTION_SET_UNPACKING_FAILED error supplies its own names in its details, which
				// are cleared after the deletion.
				if (CollectionUtils.isNotEmpty(copiedFunctionSets)) {
					deleteFunctionSets(copiedFunctionSets);
				}
				if (e instanceof MimDataImportException
						&& ((MimDataImportException) e).getErrorType() == MimErrorType.FUNCTION_SET_UNPACKING_FAILED
						&& CollectionUtils.isNotEmpty(((MimDataImportException) e).getDetails())) {
					deleteFunctionSets(((MimDataImportException) e).getDetails());
					((MimDataImportException) e).clearDetails();
				}
				

				// Import errors keep their own type and message. A permission failure becomes
				// PERMISSION, and anything else becomes a generic internal import error.
				if (e instanceof MimDataImportException) {
						throw (MimDataImportException) e;
				}

				if (e instanceof FilePermissionException) {
					throw new MimPermissionException(MimErrorType.PERMISSION,
							Messages.getString("DataExportImportServiceImpl.InsufficientAuthorizationToImportData.txt"));
				} else {
					throw new MimDataImportException(Messages.getString("ExportImportServiceImpl.Error.ImportInternalError.txt"));
				}
				
			}

			// Log the import and return data for UI message
			List<ImportDataValidationRep> importValidations = importHelper.getImportStatusList();
			// Reached only after a commit, since every failure above has thrown. The status list
			// therefore reflects what was stored.
			logImportResults(importName, importValidations);
			
			// Per-entity outcomes are copied into the response, followed by the full log path.
			statusRep.addFromValidations(importValidations);
			statusRep.setLogFilename(logFilePathAndName);

			// Trimmed as in exportDataByIds, so the name matches what getLogFile expects once it
			// appends ".log".
			if (logFilename != null) {
				statusRep.setLogName(logFilename.substring(0, logFilename.length() - 4));
			}
		}

		return statusRep;
	}

	/**
	 * Lists the a la carte import files and keeps only those the caller can read. Unreadable files
	 * are logged at debug level and left out, so an empty result can mean that no file is readable
	 * rather than that no file exists.
	 */
	@Override
	public List<ImportDataFileRep> getImportFiles() throws MimException {

		List<ImportDataFileRep> importFileReps = directoryService
				.getDataImportFiles(ImportDataContentType.alaCarte);

		List<ImportDataFileRep> readableFileRefs = new ArrayList<ImportDataFileRep>();

		// Readability is checked one file at a time, so the cost grows with the number of files in
		// the import directory.
		for (ImportDataFileRep importFileRep : importFileReps) {
			boolean canRead = directoryService.canReadDataImportFile(ImportDataContentType.alaCarte,
					importFileRep.getFullName());
			if (canRead) {
				readableFileRefs.add(importFileRep);
			} else {
				logger.debug(String.format(
						"User did not have read permission for a la carte import file %s.",
						importFileRep.getFullName()));
			}
		}

		return readableFileRefs;
	}

	/**
	 * Checks only the filename. Spring's isEmpty treats null and "" as empty, so a name made only
	 * of spaces passes here.
	 */
	@Override
	public void validateImportSpec(ImportRequestRep specMap) throws MimException {

		String exportNameObject = specMap.getImportFilename();

		if (org.springframework.util.StringUtils.isEmpty(exportNameObject)) {
			throw new MimBadRequestException(MimErrorType.EMPTY_NAME,
					MessageFormat.format(Messages.getString("Common.MessageWithReason.fmt"),
							Messages.getString("DataExportImportController.Error.DataCannotBeImported.txt"),
							Messages.getString("ExportImportServiceImpl.Error.ImportNameIsMissingEmpty.txt")));
		}
	}

	/**
	 * For an export, fails when the file exists and overwrite is false. For an import, fails when
	 * the file is missing, and overwrite is ignored. Both directions compose the name the same way
	 * and differ only in the directory searched.
	 */
	@Override
	public void checkIfExportImportFileExists(String exportImportName, boolean isExportFile,
			boolean overwrite) throws MimException {

		boolean exists = false;
		String existingFileName = null;
		try {
			if (isExportFile) {
				existingFileName = DataExportImportUtil.composeFilename(exportImportName,
						ImportDataContentType.alaCarte.fileExtension);
				exists = directoryService.doesFileExist(
						directoryService.getDirPath(DirectoryType.DATA_EXPORT), existingFileName);
			} else {

				existingFileName = DataExportImportUtil.composeFilename(exportImportName,
						ImportDataContentType.alaCarte.fileExtension);
				exists = directoryService.doesFileExist(
						directoryService.getDirPath(DirectoryType.DATA_IMPORT), existingFileName);
			}
		} catch (Exception e) {
			// Permission and not-found errors from the lookup both become permission errors, with
			// direction-specific text. Any other exception becomes INTERNAL_ERROR carrying the
			// original message.
			if ((e instanceof FilePermissionException) || (e instanceof FileNotFoundException)) {
				String msg;
				if (isExportFile) {
					msg = Messages.getString("DataExportImportServiceImpl.InsufficientAuthorizationToExportData.txt");
				} else {
					msg = Messages.getString("DataExportImportServiceImpl.InsufficientAuthorizationToImportData.txt");
				}
				throw new MimPermissionException(MimErrorType.PERMISSION, msg);
			} else {
				throw new MimException(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.INTERNAL_ERROR, e.getMessage(), "");
			}
		}

		// With exists true and overwrite false the result is EXPORT_FILE_EXISTS. With overwrite
		// true the same call passes, and the file is replaced later by the export.
		if (isExportFile && exists && !overwrite) {

			throw new MimException(HttpStatus.BAD_REQUEST, MimErrorType.EXPORT_FILE_EXISTS,
					MessageFormat.format(
							Messages.getString("ExportImportServiceImpl.Error.ExportFileExists.fmt"),
							exportImportName),
					Messages.getString("ExportImportServiceImpl.Remedy.ExportFileExists.txt"));
		}

		// An import name that matches no file in the import directory is a bad request, and the
		// response carries a remedy text.
		if (!isExportFile && !exists) {

			throw new MimException(HttpStatus.BAD_REQUEST, MimErrorType.IMPORT_FILE_NOT_EXIST,
					MessageFormat.format(
							Messages.getString("ExportImportServiceImpl.Error.ImportFileNotExist.fmt"),
							exportImportName),
					Messages.getString("ExportImportServiceImpl.Remedy.ImportFileNotExist.txt"));
		}
	}

	/**
	 * Looks in the logs subdirectory of the given directory type for the name with ".log" added.
	 * Callers pass the trimmed log name that the export and import responses return.
	 */
	@Override
	public FilerefServiceInterface getLogFile(String fileName, DirectoryType dirType) {
		return directoryService.getLogFile(fileName, dirType, "logs", fileName + ".log");
	}
	
	/**
	 * Builds the dump only when info logging is enabled, to avoid string work otherwise. It writes
	 * one line per validation, identifier then conflict message, between >>>> and <<<< markers.
	 */
	private void logImportConflicts(String importName, List<ImportDataValidationRep> importValidations) {
		if (logger.isInfoEnabled()) {
			StringBuilder sb = new StringBuilder(1000);
			sb.append("\n");
			sb.append(">>>>\n");
			sb.append(String.format(">>>> Import data conflicts from %s", importName) + "\n");
			for (ImportDataValidationRep importValidation : importValidations) {
				String validationMsg = importValidation.getConflictMessage();
				sb.append(String.format("%s - %s", importValidation.getAnnotatedIdentifier(), validationMsg) + "\n");
			}
			sb.append("<<<<\n");
			logger.info(sb.toString());
		}
	}

	/**
	 * Same layout as the conflict dump, but each line carries the import state message that was
	 * recorded after commit.
	 */
	private void logImportResults(String importName, List<ImportDataValidationRep> importValidations) {
		if (logger.isInfoEnabled()) {
			StringBuilder sb = new StringBuilder(1000);
			sb.append("\n");
			sb.append(">>>>\n");
			sb.append(String.format(">>>> Import data results from %s", importName) + "\n");
			for (ImportDataValidationRep importValidation : importValidations) {
				String validationMsg = importValidation.getImportStateMessage();
				sb.append(String.format("%s - %s", importValidation.getAnnotatedIdentifier(), validationMsg) + "\n");
			}
			sb.append("<<<<\n");
			logger.info(sb.toString());
		}
	}

	/*
	 * Checks whether each imported model group already exists in the MIP. Where
	 * a matching model group exists, it is substituted into the map entry;
	 * otherwise the model group is created once and reused by later entries.
	 */
	private void resolveAndSubstituteExistingModelGroups(MipDataImportHelper importHelper,
			List<String> newImportedModelGroupNames) throws MimException {

		// Created groups are keyed by name, or for a hidden group by name plus content package
		// name and version. For example, group "G1" from package "P" version "2" is stored as "G1
		// (P2)".
		Map<String, ModelGroupRep> newlyCreatedModelGroups = new HashMap<String, ModelGroupRep>();

		// Only model groups referenced by model group map entries are resolved here; maps without
		// entries add nothing.
		if (importHelper.hasImportedData(ExportDataType.modelGroupMap)) {
			Collection<ModelGroupMapRep> modelGroupMapsToImport = importHelper.getModelGroupMaps();
			// One default RequestParams instance serves every lookup in this loop.
			RequestParams requestParams = new RequestParams();
			ModelGroupRep existingModelGroupRep = null;
			for (ModelGroupMapRep modelGroupMapRepToImport : modelGroupMapsToImport) {
				for (ProductModelGroupRep productModelGroupRep : modelGroupMapRepToImport.getMapEntries()) {
					// Reset for each entry, so a match found for the previous entry is never
					// reused.
					existingModelGroupRep = null;
					ModelGroupRep importModelGroupRep = productModelGroupRep.getModelGroup();
					String modelGroupId = importModelGroupRep.getName();
					// Hidden groups of the same name from different content packages are different groups.
					String modelGroupKey = importModelGroupRep.isHidden() ? modelGroupId + " (" + importModelGroupRep.getContentPackageName()
							+ importModelGroupRep.getContentPackageVersion() + ")" : modelGroupId;
					// Lookups match on the group's name, which is also the unqualified part of the
					// key above.
					ModelGroupFilter modelGroupFilter = new ModelGroupFilter(modelGroupId);
					if (importModelGroupRep.isHidden()) {
						// Prefer a match that is not in a modeling system, else use the first one
						List<ModelGroupRep> existingModelGroupReps = inventoryService
								.getModelGroupRepsForContentPackage(ContentPackageType.blackBoxModelGroup,
										modelGroupFilter, requestParams,
										importModelGroupRep.getContentPackageName(),
										importModelGroupRep.getContentPackageVersion());

						if (CollectionUtils.isNotEmpty(existingModelGroupReps)) {
							for (ModelGroupRep hiddenModel : existingModelGroupReps) {
								if (hiddenModel.getModelingSystem() == null) {
									existingModelGroupRep = hiddenModel;
									break;
								}
							}
							if (existingModelGroupRep == null) {
								// Fallback when every hidden match belongs to a modeling system:
								// the first one returned is used.
								existingModelGroupRep = existingModelGroupReps.get(0);
							}
						}
					} else {
						// Groups that are not hidden take the first match returned by this lookup;
						// there is no preference among several matches.
						List<ModelGroupRep> existingModelGroupReps = inventoryService
								.getModelGroupRepsForModSys(modelGroupFilter, requestParams, null, null);

						if (CollectionUtils.isNotEmpty(existingModelGroupReps)) {
							existingModelGroupRep = existingModelGroupReps.get(0);
						}
					}
					// An existing group replaces the imported one in the map entry, so the map is
					// linked to the stored group instead of a copy.
					if (existingModelGroupRep != null) {
						productModelGroupRep.setModelGroup(existingModelGroupRep);
						// The status is recorded once per group. Later hits on a group created
						// earlier in this import do not overwrite its "created" status.
						if (!newlyCreatedModelGroups.containsKey(modelGroupKey)) {
							importHelper.updateEntityImportStatus(ExportDataType.modelGroup,
									existingModelGroupRep.getAnnotatedCompareId(), null, existingModelGroupRep,
									null);
						}
					} else {
						// If duplicate (already there was a previous one of this model group) do not create 
						// it again -- model group maps will find the previous one
						if (!newlyCreatedModelGroups.containsKey(modelGroupKey)) {
							// The key from the exporting system is reset to 0 before the group is
							// created.
							importModelGroupRep.setSk(0);
							ModelGroupRep newModelGroupRep = inventoryService
									.createModelGroup(importModelGroupRep);
							productModelGroupRep.setModelGroup(newModelGroupRep);
							// The created group is stored under the key used for lookups (the name,
							// with the content package for a hidden group), so repeat entries reuse it.
							newlyCreatedModelGroups.put(modelGroupKey, newModelGroupRep);
							// For ModelGroupMap create
							newImportedModelGroupNames.add(newModelGroupRep.getAnnotatedCompareId());
							importHelper.updateEntityImportStatus(ExportDataType.modelGroup, 
									newModelGroupRep.getAnnotatedCompareId(), newModelGroupRep, null, null);
						} else {
							ModelGroupRep newlyCreatedModelGroupRep = newlyCreatedModelGroups.get(modelGroupKey);
							productModelGroupRep.setModelGroup(newlyCreatedModelGroupRep);
						}
					}
				}
			}
		}
	}

	/*
	 * Checks whether each imported model already exists in the MIP. Where a
	 * matching model exists, it is substituted into the relationship;
	 * otherwise the model is created once and reused by later entries.
	 */
	private void resolveAndSubstituteExistingModels(MipDataImportHelper importHelper) {

		// Keyed by the group-annotated model identifier. The same model can appear under several
		// groups, and each group-qualified occurrence is tracked separately.
		Map<String, ModelRep> newlyCreatedModels = new HashMap<String, ModelRep>();

		// One creation time is set on every model created by this import.
		Timestamp createdTime = new Timestamp(System.currentTimeMillis());
		
		// Walks the models inside each imported model group rather than through model group maps.
		if (importHelper.hasImportedData(ExportDataType.modelGroup)) {
			Collection<ModelGroupRep> modelGroupsToImport = importHelper.getModelGroups();
			for (ModelGroupRep modelGroupRepToImport : modelGroupsToImport) {
				for (ModelGroupModelRep modelGroupModelRep : modelGroupRepToImport.getModelGroupModels()) {

					ModelRep existingModelRep = null;

					ModelRep importModelRep = modelGroupModelRep.getModel();
					String modelId = importModelRep.getModelId();
					// Models that are not hidden are looked up by id alone. Hidden ones are looked
					// up within the content package of their group.
					if (!importModelRep.isHidden()) {
						existingModelRep = inventoryService.getNonHiddenModelRepWithId(modelId);
					} else {
						List<ModelRep> hiddenModels = inventoryService
								.getModelRepWithIdForContentPackage(modelId,
										modelGroupRepToImport.getContentPackage());
						if (CollectionUtils.isNotEmpty(hiddenModels)) {
							// Find a hidden one that is not in a model system, else
							// use the first one
							for (ModelRep hiddenModel : hiddenModels) {
								if (hiddenModel.getModelingSystem() == null) {
									existingModelRep = hiddenModel;
									break;
								}
							}
							if (existingModelRep == null) {
								existingModelRep = hiddenModels.get(0);
							}
						}
					}

					// For "similar" checks below
					String annotatedId = importHelper
							.getGroupAnnotatedModelIdentifier(modelGroupRepToImport, modelGroupModelRep.getModel());

					// An existing model replaces the imported one in the group's membership, and
					// no new model is created.
					if (existingModelRep != null) {
						modelGroupModelRep.setModel(existingModelRep);
						// Status is recorded only for keys not created earlier in this import, so
						// a "created" status is not overwritten by a later match.
						if (!newlyCreatedModels.containsKey(annotatedId)) {
							importHelper.updateEntityImportStatus(ExportDataType.model, 
									annotatedId, null, existingModelRep, null);
						}
					} else {
						
						// See whether it was just created and avoid inserting duplicate
						if (newlyCreatedModels.containsKey(annotatedId)) {
							// Reuses the model created for an earlier occurrence, so the same
							// model is not inserted twice.
							ModelRep newlyCreatedModelRep = newlyCreatedModels.get(annotatedId);
							modelGroupModelRep.setModel(newlyCreatedModelRep);
						} else {
		
							// Create the new model(s)
							if (modelGroupModelRep.getModel().isHidden()) {
								// Only hidden models have their key reset and take the content
								// package from their group. Other models keep their imported
								// fields apart from the created time.
								modelGroupModelRep.getModel().setSk(0);
								modelGroupModelRep.getModel().setContentPackage(modelGroupRepToImport.getContentPackage());
							}
							modelGroupModelRep.getModel().setCreatedTime(createdTime);
							ModelRep newModelRep = inventoryService.createModel(modelGroupModelRep.getModel());

							// The key is recomputed from the stored model, so later occurrences
							// are matched against the identifier of what was actually created.
							annotatedId = importHelper.getGroupAnnotatedModelIdentifier(modelGroupRepToImport, newModelRep);
							modelGroupModelRep.setModel(newModelRep);
							newlyCreatedModels.put(annotatedId, newModelRep);
							importHelper.updateEntityImportStatus(ExportDataType.model, annotatedId, newModelRep, null, null);
						}
					}
				}
			}
		}
	}

	/*
	 * Bundle up all instances of duplicate names for imports
	 */
	private List<RepComparisonRep> getSameNameComparisons(List<ImportDataValidationRep> validations) {
		// Every type in sameNamesOrder gets an empty list first, so the lookups below find a list
		// for each of these types.
		Map<ExportDataType, List<String>> sameNames = new HashMap<ExportDataType, List<String>>();
		// This order sets the order of the returned comparisons, starting with model group maps
		// and ending with time bucket schemes.
		List<ExportDataType> sameNamesOrder = Arrays.asList(
				ExportDataType.modelGroupMap,
				ExportDataType.modelGroup,
				ExportDataType.model,
				ExportDataType.postProcessMethod,
				ExportDataType.preExecutionProgram,
				ExportDataType.postExecutionProgram,
				ExportDataType.mitigationMap,
				ExportDataType.mitigationMethod,
				ExportDataType.computedMethod,
				ExportDataType.timeBucketScheme
				);
		
		for (ExportDataType keyType : sameNamesOrder) {
			sameNames.put(keyType, new ArrayList<String>());
		}

		// Only duplicateId conflicts are grouped here; other conflict types reach the UI only as
		// model and model group comparisons.
		for (ImportDataValidationRep validation : validations) {
			if (validation.getConflictType() == ImportDataStatusType.duplicateId) {
				sameNames.get(validation.getDataType()).add(validation.getAnnotatedIdentifier());
			}
		}
		
		List<RepComparisonRep> comparisonReps = new ArrayList<RepComparisonRep>();
		
		for (ExportDataType keyType : sameNamesOrder) {
			List<String> comparisonNames =  sameNames.get(keyType);
			// Types with no duplicates produce nothing. Two model validations of type duplicateId
			// produce one rep, whose comment is formatted with 2 and which lists both identifiers.
			if (comparisonNames.size() > 0) {
				String comment = "";
				RepComparisonRep compareRep = null;
				// Each type only selects its own message key; the count and the list of names are
				// handled the same way in every case.
				switch (keyType) {
					case modelGroupMap: 
						comment = MessageFormat.format(Messages.getString("DataExportImportServiceImpl.SameName.ModelGroupMap.fmt"), comparisonNames.size());
						compareRep = new RepComparisonRep(comment, comparisonNames);
						comparisonReps.add(compareRep);
						break;
					case modelGroup:
						comment = MessageFormat.format(Messages.getString("DataExportImportServiceImpl.SameName.ModelGroup.fmt"), comparisonNames.size());
						compareRep = new RepComparisonRep(comment, comparisonNames);
						comparisonReps.add(compareRep);
						break;
					case model:	
						comment = MessageFormat.format(Messages.getString("DataExportImportServiceImpl.SameName.Model.fmt"), comparisonNames.size());
						compareRep = new RepComparisonRep(comment, comparisonNames);
						comparisonReps.add(compareRep);
						break;
					case postProcessMethod:
						comment = MessageFormat.format(Messages.getString("DataExportImportServiceImpl.SameName.PostprocessMethod.fmt"), comparisonNames.size());
						compareRep = new RepComparisonRep(comment, comparisonNames);
						comparisonReps.add(compareRep);
						break;
					case preExecutionProgram:
						comment = MessageFormat.format(Messages.getString("DataExportImportServiceImpl.SameName.PreExecutionProgram.fmt"), comparisonNames.size());
						compareRep = new RepComparisonRep(comment, comparisonNames);
						comparisonReps.add(compareRep);
						break;
					case postExecutionProgram:
						comment = MessageFormat.format(Messages.getString("DataExportImportServiceImpl.SameName.PostExecutionProgram.fmt"), comparisonNames.size());
						compareRep = new RepComparisonRep(comment, comparisonNames);
						comparisonReps.add(compareRep);
						break;
					case mitigationMap:
						comment = MessageFormat.format(Messages.getString("DataExportImportServiceImpl.SameName.MitigationMap.fmt"), comparisonNames.size());
						compareRep = new RepComparisonRep(comment, comparisonNames);
						comparisonReps.add(compareRep);
						break;
					case mitigationMethod:
						comment = MessageFormat.format(Messages.getString("DataExportImportServiceImpl.SameName.MitigationMethod.fmt"), comparisonNames.size());
						compareRep = new RepComparisonRep(comment, comparisonNames);
						comparisonReps.add(compareRep);
						break;
					case computedMethod:
						comment = MessageFormat.format(Messages.getString("DataExportImportServiceImpl.SameName.ComputedMethod.fmt"), comparisonNames.size());
						compareRep = new RepComparisonRep(comment, comparisonNames);
						comparisonReps.add(compareRep);
						break;
					case timeBucketScheme:
						comment = MessageFormat.format(Messages.getString("DataExportImportServiceImpl.SameName.TimeBucketScheme.fmt"), comparisonNames.size());
						compareRep = new RepComparisonRep(comment, comparisonNames);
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
