/*
 * Moves function set data files between a workgroup's function set directories and the zip content
 * of an export or import. For export, the first constructor supplies a container of set names.
 * readContentForExport then writes each set's .sas7bdat file, and its .sas7bndx file when present,
 * into the zip under functions/ and records a SHA-256 checksum per file name, which getChecksums
 * returns. For import, the second constructor supplies the zip content keyed by entry name, the
 * checksums and the required set names. writeContentForImport checks that every required name is
 * present and then writes files to the server according to the import type. A modeling system
 * import needs setModelingSystemRep to be called first.
 */
package com.ralnoro.risk.modimp.services.exportimport.common;

import com.ralnoro.risk.modimp.services.MimDataExportException;
import com.ralnoro.risk.modimp.services.MimDataImportException;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.exportimport.comparators.FunctionSetComparator;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;

public class FunctionSetExportImportHelper implements ExportImportContentAdaptor {
	private final static Log logger = LogFactory.getLog(FunctionSetExportImportHelper.class);
	/**
	 * Length of the "functions" prefix plus one separator character, 9 + 1 = 10. Thus
	 * substring(FUNCTIONS_KEY_LENGTH) turns "functions/rates.sas7bdat" or
	 * "functions\rates.sas7bdat" into "rates.sas7bdat".
	 */
	public final static int FUNCTIONS_KEY_LENGTH = "functions".length() + 1;

	private DirectoryService directoryService;
	private ImportDataContentType importType;
	private FunctionSetContainer functionSetContainer;
	private List<String> functionSetNames;
	/**
	 * Import content keyed by zip entry name; every key is cut by prefix length without a check,
	 * so each must start with the functions prefix and a separator.
	 */
	private Map<String, byte[]> content;
	/**
	 * Maps file name to SHA-256 hex checksum. It is filled during export, passed in for import,
	 * and handed to the comparator for files that already exist on the server.
	 */
	private Map<String, String> checksums;
	private String workgroupName;
	private ModelingSystemRep modelingSystemRep;

	public FunctionSetExportImportHelper(FunctionSetContainer functionSetContainer, ImportDataContentType importType,
			DirectoryService directoryService, String workgroupName) {
		this.functionSetContainer = functionSetContainer;
		this.importType = importType;
		this.directoryService = directoryService;
		this.workgroupName = workgroupName;
	}

	public FunctionSetExportImportHelper(ImportDataContentType importType, DirectoryService directoryService,
			Map<String, byte[]> content, @Nullable Map<String, String> checksums,
			@Nullable List<String> functionSetNames, String workgroupName) {
		this.importType = importType;
		this.directoryService = directoryService;
		this.content = content;
		this.checksums = checksums;
		this.functionSetNames = functionSetNames;
		this.workgroupName = workgroupName;
	}

	@Override
	public List<String> readContentForExport(ZipOutputStream zipOutputStream) throws MimException {
		try {
			// A new map on every call, so checksums describe only the latest export; addToZip
			// needs it to be non-null.
			checksums = new HashMap<>();
			readContentsToZip(zipOutputStream);
			return functionSetContainer.getFunctionSetNamesInternal();
		} catch (Exception e) {
			logger.error(String.format("Exception encountered trying to read function set file(s) for adding to zip file: %s", e.getMessage()));
			// Errors that already carry an export message, such as the missing function sets list,
			// pass through unchanged; anything else becomes a generic internal export error.
			if (e instanceof MimException) {
				throw (MimException)e;
			}
			throw new MimDataExportException(Messages.getString("ContentPackageExportImportServiceImpl.Error.ExportInternalError.txt"));
		}
	}

	@Override
	public List<String> writeContentForImport() throws MimException {
		// A la carte and black-box model group imports share one write path and differ only in the
		// error message chosen on failure.
		if (importType == ImportDataContentType.alaCarte || importType == ImportDataContentType.blackBoxModelGroup) {
			return writeFunctionSetsForAlaCarteImport();
		} else if (importType == ImportDataContentType.modelingSystem) {
			return writeFunctionSetsForModelingSystemImport();
		}
		// Reached only when importType matches none of the three constants, for example when it is
		// null.
		return null;
	}

	private List<String> writeFunctionSetsForAlaCarteImport() {
		// Runs before the try block, so its BAD_REQUEST exception reaches the caller without being
		// rewrapped.
		checkContentComplete();
		List<String> functionSetNamesToCopy = new ArrayList<>();
		boolean dataSetExists = false;

		try {
			Map<String, byte[]> existingFunctionSets = new HashMap<>();
			String functionSetDirPath = directoryService.getDirPath(DirectoryType.INPUT_FUNCTION_SETS, workgroupName);

			for (Map.Entry<String, byte[]> functionSetEntry : content.entrySet()) {
				// Keeps the extension, so names checked and returned here are full file names such
				// as rates.sas7bdat, unlike the base names that checkContentComplete compares.
				String functionSetName = functionSetEntry.getKey().substring(FUNCTIONS_KEY_LENGTH);
				checkFunctionSetFilename(functionSetName);
				dataSetExists = directoryService.doesFileExist(functionSetDirPath, functionSetName);

				// Files not yet on the server are queued for writing; existing ones are read back
				// so they can be compared instead of being overwritten.
				if (!dataSetExists) {
					functionSetNamesToCopy.add(functionSetName);
				} else {
					String pathOnServer = directoryService.getFastSubDirPath(functionSetDirPath, functionSetName);
					byte[] existingFunctionSet = directoryService.readFromServerFile(pathOnServer);
					existingFunctionSets.put(functionSetName, existingFunctionSet);
				}
			}

			// The comparator receives all incoming content, the server copies and the checksums;
			// this method never writes a file that already exists.
			if (MapUtils.isNotEmpty(existingFunctionSets)) {
				FunctionSetComparator comparator = new FunctionSetComparator(content, existingFunctionSets, checksums);
				comparator.checksumFunctionSets();
			}

			if (CollectionUtils.isNotEmpty(functionSetNamesToCopy)) {
				// Content may have been saved with either '/' or '\' as the path separator.
				for (String functionSetToCopy : functionSetNamesToCopy) {
					String functionSetFullPath = directoryService.getFastSubDirPath(functionSetDirPath, functionSetToCopy);
					String fsKey = DataExportImportUtil.composeZipFileKeyname("functions", '/', functionSetToCopy);
					// The '/' key is tried first, and continue skips the backslash lookup once a
					// write has happened.
					if (content.containsKey(fsKey)) {
						directoryService.writeToServerFile(content.get(fsKey), functionSetFullPath);
						continue;
					}
					fsKey = DataExportImportUtil.composeZipFileKeyname("functions", '\\', functionSetToCopy);
					if (content.containsKey(fsKey)) {
						directoryService.writeToServerFile(content.get(fsKey), functionSetFullPath);
					}
				}
			}
			return functionSetNamesToCopy;
		} catch (Exception e) {
			String errorMsg = null;
			if (importType == ImportDataContentType.alaCarte) {
				logger.error("Error occurred when loading function set(s) for a la carte import.", e);
				errorMsg = MessageFormat.format(Messages.getString("BaseExportImportServiceImpl.Error.AlaCarte.LoadingFunctionSets.fmt"), e.getMessage());
			} else if (importType == ImportDataContentType.blackBoxModelGroup) {
				logger.error("Error occurred when loading function set(s) for black-box model group.", e);
				errorMsg = MessageFormat.format(Messages.getString("BaseExportImportServiceImpl.Error.BlackBoxModelGroup.LoadingFunctionSets.fmt"), e.getMessage());
			}
			throw new MimDataImportException(errorMsg);
		}
	}

	private List<String> writeFunctionSetsForModelingSystemImport() {
		checkContentComplete();
		try {
			List<String> filenames = new ArrayList<>();
			// Uses modelingSystemRep, which must have been set through setModelingSystemRep before
			// this call.
			String functionSetDirPath = directoryService.createModelingSystemFunctionSetDirectory(modelingSystemRep);
			// The required names drive this loop, not the content keys, so content entries for any
			// other sets are ignored.
			for (String functionSetToCopy : functionSetNames) {
				String fullFilename = DataExportImportUtil.composeFilename(functionSetToCopy, "sas7bdat");
				checkFunctionSetFilename(fullFilename);
				// Only the data file name is returned; the index file is written but not listed.
				filenames.add(fullFilename);
				String functionSetFullPath = directoryService.getFastSubDirPath(functionSetDirPath, fullFilename);
				String fsKey = DataExportImportUtil.composeZipFileKeyname("functions", '/', fullFilename);
				if (!content.containsKey(fsKey)) {
					fsKey = DataExportImportUtil.composeZipFileKeyname("functions", '\\', fullFilename);
				}
				byte[] contentToWrite = content.get(fsKey);
				// Absent content for this name is skipped without error, since
				// checkContentComplete only checked that the base name occurs with some extension.
				if (contentToWrite != null) {
					directoryService.writeToServerFile(content.get(fsKey), functionSetFullPath);
				}
				// The index file is optional and is written only when the content holds it under
				// either separator.
				fullFilename = DataExportImportUtil.composeFilename(functionSetToCopy, "sas7bndx");
				checkFunctionSetFilename(fullFilename);
				fsKey = DataExportImportUtil.composeZipFileKeyname("functions", '/', fullFilename);
				if (!content.containsKey(fsKey)) {
					fsKey = DataExportImportUtil.composeZipFileKeyname("functions", '\\', fullFilename);
				}
				contentToWrite = content.get(fsKey);
				if (contentToWrite != null) {
					functionSetFullPath = directoryService.getFastSubDirPath(functionSetDirPath, fullFilename);
					directoryService.writeToServerFile(content.get(fsKey), functionSetFullPath);
				}
			}
			return filenames;
		} catch (Exception e) {
			// Import errors that are already formed are rethrown as they are. Others are logged
			// with the system name and version joined, then wrapped.
			if (e instanceof MimDataImportException) {
				throw (MimDataImportException)e;
			}
			logger.error(String.format("Error occurred when loading function set(s) for model system %s.", modelingSystemRep.getName() + modelingSystemRep.getEntityVersion()), e);
			throw new MimDataImportException(MessageFormat.format(Messages.getString("ModelingSystemServiceImpl.Error.LoadingFunctionSets.fmt"), e.getMessage()));
		}
	}

	/**
	 * Rejects null or empty names, any name containing '/', '\' or ':', and the names "." and
	 * "..", so each name stays a single path element inside the target directory.
	 */
	private static void checkFunctionSetFilename(String filename) {
		if (StringUtils.isEmpty(filename) || StringUtils.containsAny(filename, "/\\:")
				|| ".".equals(filename) || "..".equals(filename)) {
			throw new IllegalArgumentException(String.format("Invalid function set file name: %s", filename));
		}
	}

	private void checkContentComplete() {
		List<String> functionSetNamesInContent = new ArrayList<>();
		for (Map.Entry<String, byte[]> functionSetEntry : content.entrySet()) {
			// Strips the prefix and then the last extension, so "functions/rates.sas7bdat" gives
			// "rates" and the data and index files of one set count once.
			String functionSetName = functionSetEntry.getKey().substring(FunctionSetExportImportHelper.FUNCTIONS_KEY_LENGTH);
			functionSetName = StringUtils.substringBeforeLast(functionSetName, ".");
			if (!functionSetNamesInContent.contains(functionSetName)) {
				functionSetNamesInContent.add(functionSetName);
			}
		}
		List<String> functionSetNamesNotInContent = new ArrayList<>();
		// Each required name must equal one of those base names exactly, including case.
		for (String functionSetNameRequired : functionSetNames) {
			if (!functionSetNamesInContent.contains(functionSetNameRequired)) {
				functionSetNamesNotInContent.add(functionSetNameRequired);
			}
		}

		// All missing names are reported together in one BAD_REQUEST error.
		if (CollectionUtils.isNotEmpty(functionSetNamesNotInContent)) {
			throw new MimDataImportException(HttpStatus.BAD_REQUEST, Messages.getString("FunctionSetExportImportHelper.Error.FunctionSetsNotFound.txt"), functionSetNamesNotInContent);
		}
	}

	private void readContentsToZip(ZipOutputStream zos) throws Exception {

		String functionSetPath = directoryService.getDirPath(DirectoryType.INPUT_FUNCTION_SETS, workgroupName);

		List<String> missingFunctionSets = new ArrayList<>();
		// Read function sets that don't live in a version.
		if (CollectionUtils.isNotEmpty(functionSetContainer.getNonVersionedFunctionSetNames())) {
			for (String functionSetName : functionSetContainer.getNonVersionedFunctionSetNames()) {
				readFunctionSet(functionSetName, functionSetPath, null, missingFunctionSets, zos);
			}
		}

		// Read function sets that live in a version subdirectory.
		if (MapUtils.isNotEmpty(functionSetContainer.getVersionedFunctionSetNameMap())) {
			// Each version key names a subdirectory under the same function set directory.
			for (Map.Entry<String, List<String>> functionSetEntry : functionSetContainer.getVersionedFunctionSetNameMap().entrySet()) {
				String fsVersion = functionSetEntry.getKey();
				List<String> versionedFunctionSetNames = functionSetEntry.getValue();
				if (CollectionUtils.isNotEmpty(versionedFunctionSetNames)) {
					String fsVersionPath = directoryService.getFastSubDirPath(functionSetPath, fsVersion);
					for (String functionSetName : versionedFunctionSetNames) {
						readFunctionSet(functionSetName, fsVersionPath, fsVersion, missingFunctionSets, zos);
					}
				}
			}
		}

		// Missing sets are gathered across both passes and reported once, after the files that
		// were found have already been written to the zip.
		if (CollectionUtils.isNotEmpty(missingFunctionSets)) {
			throw new MimDataExportException(HttpStatus.BAD_REQUEST, Messages.getString("FunctionSetExportImportHelper.Error.FunctionSetsNotFound.txt"), missingFunctionSets);
		}
	}

	private void readFunctionSet(String functionSetName, String functionSetPath, @Nullable String functionSetVersion,
			List<String> missingFunctionSets, ZipOutputStream zos) throws Exception {

		// Only a missing data file counts as a missing set; a missing index file is skipped
		// silently.
		String functionSetFilename = DataExportImportUtil.composeFilename(functionSetName, "sas7bdat");
		if (directoryService.doesFileExist(functionSetPath, functionSetFilename)) {
			String fullPath = directoryService.getFastSubDirPath(functionSetPath, functionSetFilename);
			// Only the filename is used for the zip entry.
			addToZip(functionSetFilename, fullPath, zos);
		} else if (StringUtils.isEmpty(functionSetVersion)) {
			missingFunctionSets.add(StringUtils.substringBeforeLast(functionSetFilename, "."));
		} else {
			// Versioned sets are reported as version/name, so sets with the same name in different
			// versions can be told apart.
			missingFunctionSets.add(functionSetVersion + "/" + StringUtils.substringBeforeLast(functionSetFilename, "."));
		}

		functionSetFilename = DataExportImportUtil.composeFilename(functionSetName, "sas7bndx");
		if (directoryService.doesFileExist(functionSetPath, functionSetFilename)) {
			String fullPath = directoryService.getFastSubDirPath(functionSetPath, functionSetFilename);
			// Only the filename is used for the zip entry.
			addToZip(functionSetFilename, fullPath, zos);
		}
	}

	private void addToZip(String functionSetFilename, String functionSetPathAndName,
			ZipOutputStream zos) throws FileNotFoundException, IOException {
		// Entries and checksums are keyed by bare file name, and the import reads one file for
		// each name: a set of the same name from another version is not written again.
		if (checksums.containsKey(functionSetFilename)) {
			return;
		}
		// Reads the whole file into memory, both to hash it and to write it as the entry body.
		byte[] fileBytes =  directoryService.readFromServerFile(functionSetPathAndName);
		String exportingChecksum = DigestUtils.sha256Hex(fileBytes);
		checksums.put(functionSetFilename, exportingChecksum);

		// Export always uses '/' as the separator; the backslash lookups on import cover content
		// that was saved otherwise.
		String zipEntryName = "functions" + "/" + functionSetFilename;
		ZipEntry zipEntry = new ZipEntry(zipEntryName);
		zos.putNextEntry(zipEntry);
		zos.write(fileBytes);
		zos.closeEntry();
	}

	/**
	 * Returns the file name to checksum map from the latest export, or the map that was given to
	 * the import constructor.
	 */
	public Map<String, String> getChecksums() {
		return checksums;
	}

	/**
	 * Needed before a modeling system import, which uses it to create the target directory and to
	 * name the system in error logs.
	 */
	public void setModelingSystemRep(ModelingSystemRep modelingSystemRep) {
		this.modelingSystemRep = modelingSystemRep;
	}
}
