/*
 * Exports one model group as a hidden, encrypted content package zip, and imports such packages
 * back as a new content package with its models and model groups. Export stamps the package name,
 * version and developer onto the model groups and marks them hidden. It then replaces any zip of
 * the same name in the content_packages export directory and writes an export log. Import, preview
 * and listing all read a content package summary out of the zip first. Import then checks that no
 * package with that name and version exists, and does its database and file work inside one
 * transaction under a lock on this instance. Any failure rolls back the transaction and deletes
 * the files written so far.
 */
package com.ralnoro.risk.modimp.services.contentpackage;

import com.ralnoro.risk.modimp.common.CollectionUtils;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.rest.reps.SystemSummaryRep;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimDataExportException;
import com.ralnoro.risk.modimp.services.MimDataImportException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimPermissionException;
import com.ralnoro.risk.modimp.services.ValidationHelper;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageRep;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageSummaryRep;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.exportimport.common.BaseExportImportServiceImpl;
import com.ralnoro.risk.modimp.services.exportimport.common.DataExportImportUtil;
import com.ralnoro.risk.modimp.services.exportimport.common.DataImportUnzipper;
import com.ralnoro.risk.modimp.services.exportimport.DataProvider;
import com.ralnoro.risk.modimp.services.exportimport.common.DuplicateExportEntityContainer;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportDataType;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportImportLogGenerator;
import com.ralnoro.risk.modimp.services.exportimport.common.ImportDataContentType;
import com.ralnoro.risk.modimp.services.exportimport.common.MipDataExportHelper;
import com.ralnoro.risk.modimp.services.exportimport.common.MipDataImportHelper;
import com.ralnoro.risk.modimp.services.exportimport.reps.ExportResponseRep;
import com.ralnoro.risk.modimp.services.exportimport.ImportDataFileRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportRequestRep;
import com.ralnoro.risk.modimp.services.exportimport.reps.ImportResponseRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.util.Constants;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.workspace.client.FilePermissionException;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.types.SASFile;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Imports synchronize on this instance, so at most one content package import runs at a time
 * through a given instance.
 */
public class ContentPackageExportImportServiceImpl extends BaseExportImportServiceImpl implements
		ContentPackageExportImportService {

	private static final Log logger = LogFactory.getLog(ContentPackageExportImportServiceImpl.class);

	/**
	 * One provider tied to the black-box model group content type, shared by listing and import
	 * and handed out by the getter for preview calls.
	 */
	private final FileBasedImportDataProvider fileBasedImportDataProvider = new FileBasedImportDataProvider(ImportDataContentType.blackBoxModelGroup);

	/**
	 * The transaction manager passed here is the one import uses to begin, commit and roll back
	 * its transaction.
	 */
	protected ContentPackageExportImportServiceImpl(DataSourceProvider dataSourceProvider, PlatformTransactionManager transactionManager) {
		super(dataSourceProvider, transactionManager);
	}

	@Override
	public ExportResponseRep exportContentPackage(ContentPackageType packageType, List<Object> entitiesToExport,
			String packageName, String packageVersion, String developedByOrganization, String creationDirectory) {

		// Only blackBoxModelGroup packages are exported, and only the first list element is used;
		// it must be a ModelGroupRep. Any other package type returns null, and an empty list
		// throws IndexOutOfBoundsException.
		if (packageType == ContentPackageType.blackBoxModelGroup) {
			ModelGroupRep modelGroupToExport = (ModelGroupRep)entitiesToExport.get(0);
			return exportHiddenModelGroupContentPackage(modelGroupToExport, packageName, packageVersion, developedByOrganization, creationDirectory);
		} else {
			return null;
		}

	}

	/**
	 * Builds the export from a single model group id, then writes the zip and its log; on any
	 * failure it deletes the zip, log and content directory before rethrowing a mapped exception.
	 */
	private ExportResponseRep exportHiddenModelGroupContentPackage(ModelGroupRep modelGroupToExport, String packageName,
			String packageVersion, String developedByOrganization, String creationDirectory) {
		// The id map holds just the one model group key, for example {modelGroup: [42]} for sk 42;
		// the helper gathers the rest of the export from it.
		Map<ExportDataType, List<Integer>> ids = new HashMap<ExportDataType, List<Integer>>();
		List<Integer> modelGroupIds = Arrays.asList(modelGroupToExport.getSk());
		ids.put(ExportDataType.modelGroup, modelGroupIds);

		DuplicateExportEntityContainer duplicatesMap = new DuplicateExportEntityContainer();

		// One timestamp is shared by the summary and exportEntities, so both record the same
		// export time.
		Timestamp dateTimeExported = new Timestamp(System.currentTimeMillis());
		String exportHostname = ExportImportLogGenerator.getHostname();

		MipDataExportHelper exportHelper = createExportHelper(ids, ImportDataContentType.blackBoxModelGroup, duplicatesMap, null);

		// The summary takes its name from the model group, while packageName is stamped on the
		// groups and used for the zip file name.
		exportHelper.createContentPackageSummary(modelGroupToExport.getName(), packageVersion, developedByOrganization,
				dateTimeExported, getUserId(), getUserDisplayName(), getWorkingWorkGroup(), exportHostname,
				ContentPackageType.blackBoxModelGroup);

		// These reps are changed in place before encryption and export, so the package metadata
		// and the hidden flag end up in the written data.
		@SuppressWarnings("unchecked")
		Collection<ModelGroupRep> modelGroups = (Collection<ModelGroupRep>)exportHelper.getExportEntityMap().get(ExportDataType.modelGroup);
		for (ModelGroupRep modelGroupRep : modelGroups) {
			modelGroupRep.setContentPackageName(packageName);
			modelGroupRep.setContentPackageVersion(packageVersion);
			modelGroupRep.setContentPackageDevelopedBy(developedByOrganization);
			modelGroupRep.setHidden(true);
		}

		// encrypt data with package ID, which is package name + package version (the zip file name)
		exportHelper.addEncryptedModelGroupData(packageName, packageVersion);

		// These stay null until the log is written; the catch block uses logFilename to decide
		// whether a log needs deleting.
		String logFilename = null;
		String logFilepath = null;
		String logFilePathAndName = null;
		// The file base name is name and version joined with no separator, e.g. "Risk" and "2"
		// give "Risk2", which matches the package ID used for encryption.
		String newFilename = DataExportImportUtil.composeFilename(packageName + packageVersion, ImportDataContentType.blackBoxModelGroup.fileExtension);

		try {
			// Any file already holding the new name is deleted first, so a re-export of the same
			// name and version replaces the old zip instead of clashing with it.
			String filePath = directoryService.getSubDirPath(directoryService.getDirPath(DirectoryType.DATA_EXPORT), "content_packages");
			List<SASFile> files = directoryService.getDirectoryContent(filePath);
			String existingFilename = isFileInList(newFilename, files);
			if (existingFilename != null) {
				directoryService.deleteFile(filePath, existingFilename);
			}

			// Writing the package happens only after the old file is gone and before the log, so
			// the log describes a package that has been written.
			exportHelper.exportEntities(packageName, packageVersion, getWorkingWorkGroup(), dateTimeExported, currentMipObjectMapper);

			// The log helper is created per export around the shared directoryService.
			ContentPackageExportImportLogGenerator logGen = new ContentPackageExportImportLogGenerator(directoryService);
			// A log failure becomes a MimDataExportException, which the outer catch rethrows
			// unchanged after it cleans up the zip.
			try {
				logFilename = logGen.writeExportLog(packageName, packageVersion, exportHelper);

				// The log lives in content_packages/logs under the export directory; the full path
				// is what the response reports.
				logFilepath = directoryService.getSubDirPath(directoryService.getDirPath(DirectoryType.DATA_EXPORT), "content_packages", "logs");
				logFilePathAndName = directoryService.getSubDirPath(logFilepath, logFilename);
			} catch (Exception e) {
				logger.error(String.format("Exception encountered writing black-box model group export log for %s. %s", packageName + packageVersion, e.getMessage()));
				throw new MimDataExportException(Messages.getString("ContentPackageExportImportServiceImpl.Error.ExportLogWriteFailed.txt"));
			}
		} catch (Exception e) {
			// delete export file if it exists
			try {
				// The path is rebuilt here because filePath was scoped to the try block. A failed
				// delete is only logged, so the original exception is the one that reaches the
				// caller.
				String filePath = directoryService.getSubDirPath(directoryService.getDirPath(DirectoryType.DATA_EXPORT), "content_packages");
				if (directoryService.doesFileExist(filePath, newFilename)) {
					directoryService.deleteFile(filePath, newFilename);
				}
			} catch (Exception e1) {
				logger.warn(String.format("Exception encountered trying to remove black-box model group export zip file for %s. %s", packageName + packageVersion, e1.getMessage()));
			}

			// delete export log if one was generated
			if (StringUtils.isNotEmpty(logFilename)) {
				try {
					directoryService.deleteFile(logFilepath, logFilename);
				} catch (Exception e1) {
					logger.warn(String.format("Exception encountered trying to delete black-box model group export log for %s. %s", packageName + packageVersion, e1.getMessage()));
				}
			}

			// delete content dir if exists
			String contentDirName = DataExportImportUtil.composeContentDirName(packageName, packageVersion);
			// The content directory name is built from package name and version, the same way
			// import builds it.
			contentPackageService.removeContentDirectory(contentDirName);

			// Export errors pass through unchanged, file permission errors become a permission
			// error, and anything else becomes a generic export error.
			if (e instanceof MimDataExportException) {
				throw (MimDataExportException)e;
			} else if (e instanceof FilePermissionException) {
				throw new MimPermissionException(MimErrorType.PERMISSION, Messages.getString("DataExportImportServiceImpl.InsufficientAuthorizationToExportData.txt"));
			} else {
				throw new MimDataExportException(Messages.getString("ContentPackageExportImportServiceImpl.Error.ExportInternalError.txt"));
			}
		}

		// The response carries the log's full path and, as logName, the file name without its last
		// four characters, e.g. "pkg.log" gives "pkg".
		ExportResponseRep statusRep = new ExportResponseRep();
		statusRep.setLogFilename(logFilePathAndName);
		if (logFilename != null) {
			// strip the ".log" extension
			statusRep.setLogName(logFilename.substring(0, logFilename.length() - 4));
		}

		return statusRep;
	}

	/**
	 * Passes a null file size. A loaded package with the same name and version sets the loaded
	 * flag. An archive without a summary is reported as a CONFLICT cross-type import.
	 */
	@Override
	public ContentPackageSummaryRep importContentPackageForPreview(String importName, String importFilename, DataProvider importDataProvider) {
		ContentPackageSummaryRep summaryPackageRep = extractContentPackageSummary(importName, importFilename, importDataProvider, null);
		if (summaryPackageRep != null) {
			ContentPackageRep loadedPackageRep = contentPackageService.getContentPackage(summaryPackageRep.getName(), summaryPackageRep.getEntityVersion(), false);
			if (loadedPackageRep != null) {
				summaryPackageRep.setLoaded(loadedPackageRep.isLoaded());
			}

			return summaryPackageRep;
		} else {
			throw new MimDataImportException(HttpStatus.CONFLICT, MimErrorType.CROSS_TYPE_IMPORT, MessageFormat.format(
					Messages.getString("ContentPackageExportImportServiceImpl.Error.InvalidBBMGContentPackage.fmt"), importName));
		}
	}

	@Override
	public FileBasedImportDataProvider getFileBasedImportDataProvider() {
		return fileBasedImportDataProvider;
	}

	/**
	 * All content packages are fetched once, so each file's summary is matched in memory instead
	 * of with a query per file.
	 */
	@Override
	public List<ContentPackageSummaryRep> getContentPackageImportFiles() {
		long startTime = System.currentTimeMillis();
		List<ImportDataFileRep> importFileReps = directoryService.getDataImportFiles(ImportDataContentType.blackBoxModelGroup);
		List<ContentPackageRep> allContentPackages = contentPackageService.getContentPackages();
		List<ContentPackageSummaryRep> contentPackageSummaries = new ArrayList<ContentPackageSummaryRep>();

		for(ImportDataFileRep importFileRep : importFileReps) {
			// Files the user cannot read are skipped with a debug message rather than failing the
			// whole listing.
			boolean canRead = directoryService.canReadDataImportFile(ImportDataContentType.blackBoxModelGroup, importFileRep.getFullName());
			if (!canRead) {
				logger.debug(String.format("User did not have read permission for black-box model group import file %s.", importFileRep.getFullName()));
				continue;
			}

			// files whose import data cannot be unpackaged are skipped
			ContentPackageSummaryRep summary = null;
			try {
				// The listed file size is passed to the provider here, unlike preview and import,
				// which pass null.
				summary = extractContentPackageSummary(importFileRep.getName(), importFileRep.getFullName(), fileBasedImportDataProvider, importFileRep.getSize());
				if (summary != null) {
					ContentPackageRep contentPackageRep = CollectionUtils.findContentPackage(summary.getName(), summary.getEntityVersion(), allContentPackages);
					if (contentPackageRep != null) {
						summary.setLoaded(contentPackageRep.isLoaded());
					}
					contentPackageSummaries.add(summary);
				}
			} catch (MimDataImportException mdie) {
				// A file that cannot be unpacked is left out of the list, and the rest are still
				// returned.
				continue;
			}
		}

		// The elapsed time covers the file scan, the permission checks and every summary
		// extraction, and is logged only at trace level.
		long endTime = System.currentTimeMillis();
	    long elapsedTime = endTime - startTime;
	    logger.trace("TIMING TIMING TIMING - content packages: " + importFileReps.size() + " files in " + elapsedTime + " msec");

		return contentPackageSummaries;
	}

	@Override
	public FilerefServiceInterface getLogFile(String fileName, DirectoryType dirType) {
		// The ".log" suffix is added back to the name that export and import responses return
		// stripped of it.
		return directoryService.getLogFile(fileName, dirType, "content_packages", "logs", fileName + ".log");
	}

	/**
	 * Extract and deserialize the content package summary representation contained within import data.
	 *
	 * @return ContentPackageSummaryRep, or null if the import data has no summary
	 */
	private ContentPackageSummaryRep extractContentPackageSummary(String importName, String importFilename, DataProvider importDataProvider, @Nullable Long fileSize) {
		try {
			// The whole archive is read into memory; fileSize may be null when the caller has no
			// size.
			byte[] importZipData = importDataProvider.getData(importFilename, fileSize);

			// extract summary json from data package
			String contentSummaryName = String.format(ExportDataType.contentPkgSummary.externalRef, importName, "");
			// The summary entry name is the contentPkgSummary external reference pattern filled
			// with the import name and an empty second value.
			DataImportUnzipper unzipper = new DataImportUnzipper(currentMipObjectMapper, ImportDataContentType.blackBoxModelGroup);
			SystemSummaryRep systemSummary = unzipper.getSystemSummary(contentSummaryName, importZipData);
			// An archive with no such entry gives null, which callers treat as not being a content
			// package.
			if (systemSummary == null) {
				return null;
			}

			// The cast assumes the summary entry holds a content package summary; a
			// ClassCastException, like every other exception here, becomes an INVALID_IMPORT_DATA
			// import error.
			return (ContentPackageSummaryRep)systemSummary;
		} catch (Exception e) {
			logger.error(String.format("Exception encountered unpackaging content package import data %s.", importName), e);
			throw new MimDataImportException(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.INVALID_IMPORT_DATA, MessageFormat.format(
					Messages.getString("ContentPackageServiceImpl.Error.ContentPackageCannotBeLoaded.fmt"),
					MessageFormat.format(Messages.getString("ContentPackageExportImportServiceImpl.Error.ImportInvalidData.fmt"), importName)));
		}
	}

	/**
	 * Extract the content package supplemental data from import data.
	 *
	 * @return Map<String, byte[]>
	 */
	private Map<String, byte[]> extractContentPackageData(String importName, String contentDirName, byte[] importZipData) {
		try {
			DataImportUnzipper unzipper = new DataImportUnzipper(currentMipObjectMapper, ImportDataContentType.blackBoxModelGroup);
			// First looks for entries under the content directory name inside the archive.
			Map<String, byte[]> packageDataMap = unzipper.extractLikeDataFromZipStream(importZipData, importName, contentDirName);
			if (MapUtils.isEmpty(packageDataMap)) {
				// nothing under the content directory, so fall back to data stored under the import name
				packageDataMap = unzipper.extractLikeDataFromZipStream(importZipData, importName, importName);
			}

			// The map may still be empty if neither lookup finds anything; no error is raised for
			// that.
			return packageDataMap;
		} catch (Exception e) {
			logger.error(String.format("Exception encountered unpackaging content package import data %s.", importName), e);
			throw new MimDataImportException(HttpStatus.INTERNAL_SERVER_ERROR, MimErrorType.INVALID_IMPORT_DATA, MessageFormat.format(
					Messages.getString("ContentPackageServiceImpl.Error.ContentPackageCannotBeLoaded.fmt"),
					MessageFormat.format(Messages.getString("ContentPackageExportImportServiceImpl.Error.ImportInvalidData.fmt"), importName)));
		}
	}

	@Override
	public void validateImportSpec(ImportRequestRep specMap) throws MimException {
		String importNameObject = specMap.getImportFilename();
		// Only the import file name is checked; a null or empty value is rejected as a bad
		// request.
		if (org.springframework.util.StringUtils.isEmpty(importNameObject)) {
			throw new MimBadRequestException(MimErrorType.EMPTY_NAME, MessageFormat.format(Messages.getString("ContentPackageServiceImpl.Error.ContentPackageCannotBeLoaded.fmt"),
					Messages.getString("ContentPackageServiceImpl.Error.ImportNameIsMissingEmpty.txt")));
		}
	}

	@Override
	public void validateExportImportName(String exportImportName, boolean isExportFile) throws MimException {
		// The name must be non-empty in every case; format and maximum length are checked only for
		// export file names.
		ValidationHelper.validateNotEmpty(MimErrorType.INVALID_FORMAT, Messages.getString("ContentPackageServiceImpl.Error.ExportImportNameMissingOrEmpty.txt"), exportImportName);
		if (isExportFile) {
			DataExportImportUtil.validateDataExportName(exportImportName, ImportDataContentType.blackBoxModelGroup, Messages.getString("ContentPackageServiceImpl.Error.FileNameInvalid.fmt"));
			ValidationHelper.validateLength(MimErrorType.INVALID_FORMAT, MessageFormat.format(Messages.getString("ContentPackageServiceImpl.Error.FileNameHasInvalidLength.fmt"), exportImportName.length(), Constants.EXPORT_NAME_MAX_LENGTH), exportImportName, Constants.EXPORT_NAME_MAX_LENGTH);
		}
	}

	@Override
	public ImportResponseRep importContentPackage(String importName, String filename) {
		ImportResponseRep statusRep = null;
		Integer createdId = null;
		String logFilename = null;
		String logFilepath = null;
		String logFilePathAndName = null;

		// The summary is read before taking the lock, and its raw data is reused below for
		// unpacking and for extracting content files.
		ContentPackageSummaryRep summary = extractContentPackageSummary(importName, filename, fileBasedImportDataProvider, null);

		// The lock holds from the existence check to the commit, so two imports through this
		// instance cannot both see a package as missing and both create it.
		synchronized (this) {
			if (summary != null) {
				String systemName = summary.getName();
				String systemVersion = summary.getEntityVersion();
				// An existing package with the same name and version causes a CONFLICT with a
				// remedy message, before any transaction starts.
				ContentPackageRep existingPackageRep = getExistingContentPackage(systemName, systemVersion, false);
				if (existingPackageRep != null) {
					throw new MimDataImportException(HttpStatus.CONFLICT, MimErrorType.CONTENT_PACKAGE_ALREADY_LOADED,
							MessageFormat.format(Messages.getString("ContentPackageExportImportServiceImpl.Error.ContentPackageCannotBeLoaded.fmt"), MessageFormat.format(
									Messages.getString("ContentPackageExportImportServiceImpl.Error.ContentPackageAlreadyLoaded.fmt"), existingPackageRep.getExportName())),
							Messages.getString("ContentPackageExportImportServiceImpl.Error.ContentPackageAlreadyLoadedRemedy.txt"));
				}
			} else {
				// No summary means the archive is not a black-box model group content package.
				throw new MimDataImportException(HttpStatus.CONFLICT, MimErrorType.CROSS_TYPE_IMPORT, MessageFormat.format(
						Messages.getString("ContentPackageExportImportServiceImpl.Error.InvalidBBMGContentPackage.fmt"), importName));
			}

			// Database writes from here until commit belong to this transaction; the catch block
			// rolls it back.
			TransactionDefinition def = new DefaultTransactionDefinition();
			TransactionStatus status = transactionManager.getTransaction(def);

			// These start null and are set as steps finish, so the catch block deletes only what
			// was created.
			String packageIdentifier = null;
			MipDataImportHelper importHelper = null;
			Timestamp now = new Timestamp(System.currentTimeMillis());
			String packageDirName = null;
			List<String> copiedFunctionSets = null;

			try {
				// create the new content package entry
				ContentPackageRep createdContentPackageRep = createContentPackage(summary);
				createdId = createdContentPackageRep.getSk();
				String fileName = DataExportImportUtil.composeFilename(importName, ImportDataContentType.blackBoxModelGroup.fileExtension);
				importHelper = unpackageImportData(importName, fileName, fileBasedImportDataProvider, ImportDataContentType.blackBoxModelGroup, summary.getRawData());
				importHelper.updateContentPackage(createdContentPackageRep);

				List<String> newImportedModelGroupNames = new ArrayList<String>();

				// Models are created before model groups because resolveModels points each group
				// model at its newly created model.
				resolveModels(importHelper, createdContentPackageRep);
				importModelGroups(importHelper, newImportedModelGroupNames, createdContentPackageRep);

				// The package's updated time is set to the same timestamp the import log records.
				String sql = "update content_package set updated_dttm = ? where content_package_sk = ?";
				this.jdbcTemplate.update(sql, new Object[] {now, createdContentPackageRep.getSk()});

				// The identifier is name and version joined, the same form export uses for the zip
				// name and encryption.
				packageIdentifier = summary.getName() + summary.getEntityVersion();
				packageDirName = DataExportImportUtil.composeContentDirName(summary.getName(), summary.getEntityVersion());
				String contentDir = directoryService.getDirPath(DirectoryType.CONTENT, getWorkingWorkGroup());
				// Package files go under a directory named from name and version inside the
				// working workgroup's content directory.
				String contentPackagePath = directoryService.getFastSubDirPath(contentDir, packageDirName);
				importHelper.writeZipStreamPackageData(summary.getName(), summary.getEntityVersion(), contentPackagePath,
						extractContentPackageData(packageIdentifier, packageDirName, summary.getRawData()),
						directoryService, getWorkingWorkGroup());

				// The copied function set names are kept so a later failure can delete those
				// folders.
				copiedFunctionSets = handleFunctionSetContent(importHelper);

				createFinalContent(contentPackagePath, packageIdentifier, new ArrayList<String>());

				// log the data
				logImportData(createdContentPackageRep.getExportName(), importHelper);

				// A log failure throws before the commit, so the whole import is rolled back.
				ContentPackageExportImportLogGenerator logGen = new ContentPackageExportImportLogGenerator(directoryService);
				try {
					logFilename = logGen.writeImportLog(summary.getName(), summary.getEntityVersion(), importHelper, now, getUserDisplayName(), getWorkingWorkGroup());

					logFilepath = directoryService.getSubDirPath(directoryService.getDirPath(DirectoryType.DATA_IMPORT), "content_packages", "logs");
					logFilePathAndName = directoryService.getSubDirPath(logFilepath, logFilename);
				} catch (Exception e) {
					logger.error(String.format("Exception encountered writing import log for %s. %s", packageIdentifier, e.getMessage()));
					throw new MimDataImportException(Messages.getString("ContentPackageExportImportServiceImpl.Error.ImportLogWriteFailed.txt"));
				}

				// The commit happens only after every database, file and log step has succeeded.
				transactionManager.commit(status);
			} catch (Exception e) {
				logger.error("Import data error:", e);
				// Rollback comes first; the file cleanups after it each run only if their step got
				// far enough to set its marker.
				transactionManager.rollback(status);
				if (StringUtils.isNotEmpty(packageIdentifier)) {
					contentPackageService.removeContentDirectory(packageIdentifier);
				}

				// clean up log
				if (StringUtils.isNotEmpty(logFilename)) {
					try {
						directoryService.deleteFile(logFilepath, logFilename);
					} catch (Exception e1) {
						logger.warn(String.format("Exception encountered trying to delete import log for %s. %s", importName, e1.getMessage()));
					}
				}

				// clean up content dir if created
				if (StringUtils.isNotEmpty(packageDirName)) {
					contentPackageService.removeContentDirectory(packageDirName);
				}

				// clean up copied function set folders if any
				if (org.apache.commons.collections.CollectionUtils.isNotEmpty(copiedFunctionSets)) {
					deleteFunctionSets(copiedFunctionSets);
				}
				// When function set unpacking fails, the exception's details name the folders to
				// delete. They are cleared after the delete, before the exception is rethrown.
				if (e instanceof MimDataImportException &&
						((MimDataImportException)e).getErrorType() == MimErrorType.FUNCTION_SET_UNPACKING_FAILED &&
						org.apache.commons.collections.CollectionUtils.isNotEmpty(((MimDataImportException)e).getDetails())) {

					// the exception details name the function sets to clean up
					deleteFunctionSets(((MimDataImportException)e).getDetails());

					((MimDataImportException)e).clearDetails();
				}

				// Import errors are rethrown as they are, permission errors are mapped, and
				// anything else becomes a generic load error.
				if (e instanceof MimDataImportException) {
					throw (MimDataImportException)e;
				} else if (e instanceof FilePermissionException) {
					throw new MimPermissionException(MimErrorType.PERMISSION, Messages.getString("DataExportImportServiceImpl.InsufficientAuthorizationToImportData.txt"));
				} else {
					throw new MimDataImportException(Messages.getString("ContentPackageExportImportServiceImpl.Error.InternalErrorContentPackageLoad.txt"));
				}
			}

			// The response is built inside the lock, from the id and log values set during the
			// import.
			statusRep = new ImportResponseRep();
			statusRep.setCreatedId(createdId);
			statusRep.setLogFilename(logFilePathAndName);
			if (logFilename != null) {
				// strip the ".log" extension
				statusRep.setLogName(logFilename.substring(0, logFilename.length() - 4));
			}
		}

		return statusRep;
	}

	/**
	 * Create the models referenced by the imported model groups and attach them to the content package.
	 */
	private void resolveModels(MipDataImportHelper importHelper, ContentPackageRep contentPackage) {
		// Ensures a model referenced by several groups is created once: a later lookup by the same
		// model id reuses the created rep. Lookups use the imported model's id, while entries are
		// stored under the created model's id.
		Map<String, ModelRep> newlyCreatedModels = new HashMap<String, ModelRep>();
		// Every model created in one call gets the same creation time.
		Timestamp createdTime = new Timestamp(System.currentTimeMillis());

		// resolve any model group models first
		if (importHelper.hasImportedData(ExportDataType.modelGroup)) {
			Collection<ModelGroupRep> modelGroupsToImport = importHelper.getModelGroups();
			for (ModelGroupRep modelGroupRepToImport : modelGroupsToImport) {
				// for each model group model:
				//    check a lookup table to see if the model has already been resolved
				//    if not resolved:
				//       create the model - the model id is not compared with existing ones
				//       remember the newly resolved model
				//    set the model group model's model to the resolved model
				for (ModelGroupModelRep modelGroupModelRep : modelGroupRepToImport.getModelGroupModels()) {
					if (newlyCreatedModels.containsKey(modelGroupModelRep.getModel().getModelId())) {
						ModelRep newlyCreatedModelRep = newlyCreatedModels.get(modelGroupModelRep.getModel().getModelId());
						modelGroupModelRep.setModel(newlyCreatedModelRep);
					} else {
						// resolve the model
						modelGroupModelRep.getModel().setCreatedTime(createdTime);
						modelGroupModelRep.getModel().setContentPackage(contentPackage);
						ModelRep newModelRep = inventoryService.createModel(modelGroupModelRep.getModel());
						modelGroupModelRep.setModel(newModelRep);
						newlyCreatedModels.put(newModelRep.getModelId(), newModelRep);

						// Each created model is recorded in the helper's import status under the
						// model type.
						importHelper.updateEntityImportStatus(ExportDataType.model, newModelRep.getModelId(), newModelRep, null, null);
					}
				}
			}
		}
	}
}
