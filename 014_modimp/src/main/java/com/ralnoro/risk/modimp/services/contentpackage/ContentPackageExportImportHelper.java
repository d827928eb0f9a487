package com.ralnoro.risk.modimp.services.contentpackage;

import com.ralnoro.risk.modimp.services.MimDataExportException;
import com.ralnoro.risk.modimp.services.MimDataImportException;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.exportimport.common.DataExportImportUtil;
import com.ralnoro.risk.modimp.services.exportimport.common.ExportImportContentAdaptor;
import com.ralnoro.risk.modimp.services.exportimport.common.ImportDataContentType;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.workspace.client.types.SASFile;
import com.ralnoro.svcs.workspace.client.types.TypeCategoriesType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Content package helper class to provide common code for accessing content package
 * content.
 */
public class ContentPackageExportImportHelper implements ExportImportContentAdaptor {

	/** The logger for this class */
	private static final Log logger = LogFactory.getLog(ContentPackageExportImportHelper.class);

	/** Service for accessing the file system */
	private DirectoryService directoryService;

	/**
	 * Full path of the package directory; everything from packageNameIndex onward becomes the
	 * names used inside the zip.
	 */
	private String contentPackageDirectoryPath;
	private String packageName;
	private String packageVersion;
	/** Index location for the package name file system structure */
	private int packageNameIndex;
	/**
	 * Only blackBoxModelGroup packages have content to read or write; other types make the public
	 * methods return null.
	 */
	private ContentPackageType contentPackageType;
	/**
	 * Tells publishing (blackBoxModelGroup) apart from plain export, which changes which encrypted
	 * file is packaged and under what name.
	 */
	private ImportDataContentType importType;
	
	/** For write operations */
	private Map<String, byte[]> content;
	/** SHA-256 checksums for each zip file included in export */
	private Map<String, String> checksums;
	/**
	 * Workgroup whose content directory receives imported files; only set by the import
	 * constructor.
	 */
	private String workgroupName;
	

	/**
	 * @param contentPackageDirectoryPath
	 * @param packageName
	 * @param packageVersion
	 * @param contentPackageType
	 * @param importType
     * @param directoryService
	 */
	public ContentPackageExportImportHelper(String contentPackageDirectoryPath, String packageName,
											String packageVersion, ContentPackageType contentPackageType,
											ImportDataContentType importType, DirectoryService directoryService) {
		this.contentPackageDirectoryPath = contentPackageDirectoryPath;
		this.contentPackageType = contentPackageType;
		this.importType = importType;
		this.directoryService = directoryService;
		this.packageName = packageName;
		// packageNameIndex is where the package directory name starts in the full path; with no
		// package name it stays 0 and paths are kept whole. If the name is not in the path,
		// lastIndexOf gives -1 and the later substring calls in addToZip would throw.
		if (packageName != null) {
			String cpDirPath = DataExportImportUtil.composeContentDirName(packageName, packageVersion);
			packageNameIndex = StringUtils.lastIndexOf(contentPackageDirectoryPath, cpDirPath);
		}
		this.packageVersion = packageVersion;
		// Created fresh for each helper, so checksums only ever cover the entries this instance
		// zipped.
		checksums = new HashMap<String, String>();
	}

	/**
	 * Use this instance when content is passed in for import.
	 * @param contentPackageDirectoryPath
	 * @param packageName
	 * @param packageVersion
	 * @param contentPackageType
	 * @param importType
     * @param directoryService
	 * @param content
	 * @param workgroupName
	 */
	public ContentPackageExportImportHelper(String contentPackageDirectoryPath,
											String packageName,
											String packageVersion,
											ContentPackageType contentPackageType,
											ImportDataContentType importType,
											DirectoryService directoryService,
											Map<String, byte[]> content, String workgroupName) {
		this(contentPackageDirectoryPath, packageName, packageVersion,
				contentPackageType, importType, directoryService);
		
		// Only this constructor sets the content map; without it, writeContentForImport would fail
		// on a null map.
		this.content = content;
		this.workgroupName = workgroupName;
	}
	
	@Override
	public List<String> readContentForExport(ZipOutputStream zipOutputStream) throws MimException {
		if (contentPackageType == ContentPackageType.blackBoxModelGroup) {
			return readContentForBlackboxModelGroupExport(zipOutputStream);
		}

		return null;
	}

	/**
	 * Writes content to and list from 'zipOutputStream'.
	 * Read from server for the content package directory
	 * and return the files in list format along with the content itself
	 * @param zipOutputStream
	 * @return List of file names (with the full path) inside the
	 * extracted directory.
	 * @throws MimException 
	 */
	private List<String> readContentForBlackboxModelGroupExport(ZipOutputStream zipOutputStream) throws MimException {

		List<String> fileNames = null;
		
		try {
			// Listing comes first so a missing encrypted file is reported before anything goes
			// into the zip.
			fileNames = getAllFiles();
			readContentsToZip(fileNames, zipOutputStream);
			
			// The names returned match the zip entry names, except that rd_method_orig keeps its
			// own name here.
			return stripPaths(fileNames);
		} catch (Exception e) {
			logger.error(String.format("Exception encountered trying to read encrypted content file(s) for adding to zip file: %s", e.getMessage()));
			// MimExceptions keep their specific message; any other failure becomes a generic
			// export error.
			if (e instanceof MimException) throw ((MimException) e);
			throw new MimDataExportException(Messages.getString("ContentPackageExportImportServiceImpl.Error.ExportInternalError.txt"));
		}
	}

	@Override
	public List<String> writeContentForImport() throws MimException {
		if (contentPackageType == ContentPackageType.blackBoxModelGroup) {
			return writeContentForBlackboxModelGroupImport();
		}

		return null;
	}

	/**
	 * Write content to file system using data passed and returns the paths to
	 * the files that were written.
	 * @throws MimException 
	 */
	private List<String> writeContentForBlackboxModelGroupImport() throws MimException {
		List<String> contentNames = new ArrayList<String>();
		
		try {
			String contentDir = directoryService.getDirPath(DirectoryType.CONTENT, workgroupName);
			// Fail if the content package directory already exists
			boolean contentDirExists = directoryService.doesFileExist(contentDir, packageName);
			if (contentDirExists) {
				throw new MimDataImportException(MessageFormat.format(Messages.getString("ContentPackageServiceImpl.Error.HiddenModelGroup.ContentDirectoryExists.fmt"), packageName));
			}

			// Creates the package directory together with its cmpsubs subdirectory, which the
			// encrypted files below are written into.
			String contentDirectoryPath = directoryService.createContentPackageDirectory(packageName, packageVersion, workgroupName, Arrays.asList("cmpsubs"));
			
			for (Map.Entry<String, byte[]> contentEntry: content.entrySet()) {
				String key = contentEntry.getKey();
				
				// If content is rd_method.sas7bdat it is saved in the cmpsubs directory
				if (StringUtils.contains(key, "rd_method.sas7bdat")) {
					String path = directoryService.getFastSubDirPath(contentDirectoryPath, "cmpsubs", "rd_method.sas7bdat");
					directoryService.writeToServerFile(contentEntry.getValue(), path);
					contentNames.add(path);
					
				// If content is method_name.sas7bdat it is to be saved in the cmpsubs directory
				} else if (StringUtils.contains(key, "method_name.sas7bdat")) {
					String path = directoryService.getFastSubDirPath(contentDirectoryPath, "cmpsubs", "method_name.sas7bdat");
					directoryService.writeToServerFile(contentEntry.getValue(), path);
					contentNames.add(path);

				// And any other data set is just saved to content directory
				} else if (StringUtils.endsWith(key, "sas7bdat")) {
					if (!isRelativeContentPath(key)) {
						throw new IllegalArgumentException(String.format("Invalid content entry name \"%s\"", key));
					}
					String path = directoryService.getFastSubDirPath(contentDir, key);
					directoryService.writeToServerFile(contentEntry.getValue(), path);
					contentNames.add(path);
				}
			}
		} catch (Exception e) {
			logger.error(String.format("Exception encountered trying to write encrypted content file(s) for hidden model group \"%s\": %s", packageName, e.getMessage()));
			if (e instanceof MimException) throw ((MimException) e);
			
			// The message depends on whether this was a load (publish) or a plain import.
			if (importType == ImportDataContentType.blackBoxModelGroup) {
				throw new MimDataImportException(MessageFormat.format(Messages.getString("ContentPackageHelper.Error.EncryptedContentNoWriteForLoad.fmt"), packageName));
			} else {
				throw new MimDataImportException(MessageFormat.format(Messages.getString("ContentPackageHelper.Error.EncryptedContentNoWriteForImport.fmt"), packageName));
			}
		}

		return stripPaths(contentNames);
	}

	/**
	 * @param entryName content entry name
	 * @return true if the name is a relative path that stays below the directory it is joined to
	 */
	private static boolean isRelativeContentPath(String entryName) {
		// Rejects absolute paths in Unix, Windows-root and drive-letter form, e.g. "/a.sas7bdat",
		// "\\a" or "C:x".
		if (StringUtils.isEmpty(entryName) || entryName.startsWith("/") || entryName.startsWith("\\")
				|| (entryName.length() > 1 && entryName.charAt(1) == ':')) {
			return false;
		}
		// Splits on both slash kinds so "a/../b" and "a\\..\\b" are both caught; a name such as
		// "a..b" is still allowed.
		for (String segment : entryName.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads the files present in file system for the content package.
	 * @return List of all files present in extracted directory.
	 * @throws Exception 
	 */
	private List<String> getAllFiles() throws Exception {
		
		List<String> fileNameList = new ArrayList<String>();
		
		// Get the content package directory
		String filePath = directoryService.getContentPackageDirPath(this.packageName, this.packageVersion);
		
		List<SASFile> directoryContent = directoryService.getDirectoryContent(filePath);
		if (CollectionUtils.isNotEmpty(directoryContent)) {
			for (SASFile sasFile : directoryContent) {
				// Only top-level files of the package directory are included; subdirectories are
				// skipped, not walked.
				if (sasFile.getTypeCategory() != TypeCategoriesType.TYPE_CATEGORY_DIRECTORY) {
					fileNameList.add(directoryService.getFastSubDirPath(filePath, sasFile.getFileName()));
				}
			}
		}
		
		// Get the file representing published encrypted data
		filePath = directoryService.getFastSubDirPath(contentPackageDirectoryPath, "cmpsubs");
		
		// For publishing, rd_method.sas7bdat is packaged with its name unchanged
		if (importType == ImportDataContentType.blackBoxModelGroup) {
	        // Publishing needs rd_method.sas7bdat, while export needs rd_method_orig.sas7bdat; if
	        // the needed file is missing, the export fails.
	        if (!directoryService.doesFileExist(filePath, "rd_method.sas7bdat")) {
				logger.error(String.format("Encrypted data file \"%s\" not found for publishing black box model group \"%s\".", "rd_method.sas7bdat", this.packageName));
	        	throw new MimDataExportException(MessageFormat.format(Messages.getString("ContentPackageHelper.Error.EncryptedContentNotFoundForPublish.fmt"), this.packageName));
	        }
	        fileNameList.add(directoryService.getFastSubDirPath(filePath, "rd_method.sas7bdat"));
		
		// rd_method_orig.sas7bdat is renamed to rd_method.sas7bdat for export
        } else {
        	if (!directoryService.doesFileExist(filePath, "rd_method_orig.sas7bdat")) {
				logger.error(String.format("Encrypted data file \"%s\" not found for exporting black box model group \"%s\".", "rd_method_orig.sas7bdat", this.packageName));
        		throw new MimDataExportException(MessageFormat.format(Messages.getString("ContentPackageHelper.Error.EncryptedContentNotFoundForExport.fmt"), this.packageName));
        	}
	        fileNameList.add(directoryService.getFastSubDirPath(filePath, "rd_method_orig.sas7bdat"));
        }
	// And also the method name file (optional)
        if (directoryService.doesFileExist(filePath, "method_name.sas7bdat")) {
        	fileNameList.add(directoryService.getFastSubDirPath(filePath, "method_name.sas7bdat"));
        }
		
		return fileNameList;
	}

	private void readContentsToZip(List<String> fileList, ZipOutputStream zos)
																throws Exception {
		for (String file : fileList) {
			addToZip(file, zos);
		}
	}

	/**
	 * Adds a file to zip.
	 * 
	 * @param fileName
	 * @param zos
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void addToZip(String fileName, ZipOutputStream zos)
			throws FileNotFoundException, IOException {
		
		// read the file to byte[]
		byte bytes[] = directoryService.readFromServerFile(fileName);
		
		ZipEntry zipEntry = null;
		String zipEntryName;
		
		// rd_method.sas7bdat is zipped with that name
		if (importType == ImportDataContentType.blackBoxModelGroup) {
			// Entry names are relative to the package directory; e.g. with the index at "pkg1" in
			// "/data/pkg1/cmpsubs/x", the name is "pkg1/cmpsubs/x".
			zipEntryName = fileName.substring(packageNameIndex);
		} else {
			// rd_method_orig.sas7bdat is zipped as rd_method.sas7bdat
			if (fileName.endsWith("rd_method_orig.sas7bdat")) {
				// Export ships the original encrypted file under the published name, so importers
				// always see rd_method.sas7bdat.
				zipEntryName = fileName.substring(packageNameIndex).replace("rd_method_orig.sas7bdat", "rd_method.sas7bdat");
			} else {
				zipEntryName = fileName.substring(packageNameIndex);
			}
		}
		// The checksum is keyed by the final entry name, so it matches what the reader will find
		// in the zip.
		String exportingChecksum = DigestUtils.sha256Hex(bytes);
		checksums.put(zipEntryName, exportingChecksum);

		zipEntry = new ZipEntry(zipEntryName);		
		
		zos.putNextEntry(zipEntry);
		zos.write(bytes);
		zos.closeEntry();
	}	
	
	/**
	 * @param pathsToStrip
	 * @return list of paths stripped of everything before the package directory name
	 */
	private List<String> stripPaths(List<String> pathsToStrip) {
		List<String> strippedNames = new ArrayList<String>(pathsToStrip.size());
		for (String pathToStrip : pathsToStrip) {
			strippedNames.add(StringUtils.substring(pathToStrip, packageNameIndex));
		}
		return strippedNames;
	}

	/**
	 * @return SHA-256 checksums keyed by zip entry name
	 */
	public Map<String, String> getChecksums() {
		return checksums;
	}

}
