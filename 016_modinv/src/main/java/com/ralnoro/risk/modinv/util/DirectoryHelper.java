package com.ralnoro.risk.modinv.util;

import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.svcs.workspace.client.FilePermissionException;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.GeneralServiceExceptionHolder;
import com.ralnoro.svcs.workspace.client.types.FileOutputControlType;
import com.ralnoro.svcs.workspace.client.types.FilesInPathType;
import com.ralnoro.svcs.workspace.client.types.FullName;
import com.ralnoro.svcs.workspace.client.types.FullNameResponse;
import com.ralnoro.svcs.workspace.client.types.ListFilesResponse;
import com.ralnoro.svcs.workspace.client.types.MakeDirectory;
import com.ralnoro.svcs.workspace.client.types.MakeDirectoryResponse;
import com.ralnoro.svcs.workspace.client.types.SASFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.StatementCallback;

/**
 * Class that knows how to create and manipulate directories.
 * 
 */
public class DirectoryHelper {

	private static Logger logger = Logger.getLogger(DirectoryHelper.class);

	public final static String DEV_TEST_DATA_DIR = "test_data";

	/**
	 * Returns the full path of parentDirPath/subdirName, creating the directory only when it does
	 * not already exist. Every failure is logged with both arguments and rethrown unchanged.
	 */
	public static String createDir(FileServiceInterface fileService, String parentDirPath, String subdirName)
			throws GeneralServiceExceptionHolder, FilePermissionException {
		Logger log = Logger.getLogger(DirectoryHelper.class);
		try {
			// see if the directory already exists
			FullName fn = new FullName();
			fn.setParentName(parentDirPath);
			fn.setShortName(subdirName);
			// The service resolves the full path, so the existence check uses the same separator
			// rules as the workspace server.
			FullNameResponse targetPathResp = fileService.fullName(fn);
			String targetPath = targetPathResp.getFullPath();
			if (fileService.doesFileExist(targetPath)) {
				// if it exists, we're done, return the path
				return targetPath;
			} else {
				// otherwise, create it and return the path
				MakeDirectory targetDir = new MakeDirectory();
				targetDir.setDirectoryName(subdirName);
				targetDir.setParentDirectory(parentDirPath);
				// The check and the create are two separate calls, so another client may create
				// the directory in between. Any error that causes is logged and rethrown below.
				MakeDirectoryResponse logDirResults = fileService.makeDirectory(targetDir);
				return logDirResults.getFullPath();
			}

		} catch (GeneralServiceExceptionHolder g) {
			log.error("Failed createDir parentDirPath=>" + parentDirPath + "< subdirName=>" + subdirName + "<" + g.getMessage(), g);
			throw g;
		} catch (FilePermissionException fpe) {
			log.error("Failed createDir parentDirPath=>" + parentDirPath + "< subdirName=>" + subdirName + "<" + fpe.getMessage(), fpe);
			throw fpe;
		} catch (RuntimeException re) {
			log.error("Failed createDir parentDirPath=>" + parentDirPath + "< subdirName=>" + subdirName + "<" + re.getMessage(), re);
			throw re;
		}
	}

	/**
	 * Returns the full path of the nested sub-directories given by the path
	 * elements under the parent directory. Each element must exist.
	 */
	public static String getSubDirsPath(FileServiceInterface fileService, String parentDir, String... pathElements)
			throws FileNotFoundException {
		// With no path elements the parent path is returned as given, without any existence check.
		String path = parentDir;
		for (String pathElement: pathElements) {
			// Each element is resolved against the path built so far, so the first missing element
			// ends the loop with FileNotFoundException.
			path = getSubDirPath(fileService, path, pathElement);
		}
		return path;
	}
	/**
	 * Returns the full path of the given existing sub-directory of the
	 * parent directory.
	 */
	public static String getSubDirPath(FileServiceInterface fileService, String parentDir, String subDir)
			throws FileNotFoundException {
		// note: don't embed path in the subDir or IllegalArgumentException is thrown.
		if (subDir.contains("/") || subDir.contains("\\")) {
			throw new IllegalArgumentException("Can't pass path as a subDir, use getSubDirsPath() for that");
		}
		FullName fname = new FullName();
		fname.setParentName(parentDir);
		fname.setShortName(subDir);
		try {
			FullNameResponse resp = fileService.fullName(fname);
			String fullPath = resp.getFullPath();
			if (!fileService.doesFileExist(fullPath)) {
				throw new FileNotFoundException(fullPath + " does not exist");
			}
			return fullPath;
		} catch (GeneralServiceExceptionHolder e) {
			// Service and permission failures are both reported as FileNotFoundException, so
			// callers handle a single exception type.
			throw new FileNotFoundException(e.getMessage());
		} catch (FilePermissionException e) {
			throw new FileNotFoundException(e.getMessage());
		}
	}

	/**
	 * A version of the {@link #getSubDirPath(FileServiceInterface, String, String)}
	 * that accepts actual paths in the subDir parameter and does not check
	 * whether the result exists.
	 */
	public static String getSubDirPathString(FileServiceInterface fileService, String parentDir, String subDir)
			throws FileNotFoundException {
		FullName fname = new FullName();
		fname.setParentName(parentDir);
		fname.setShortName(subDir);
		try {
			FullNameResponse resp = fileService.fullName(fname);
			String fullPath = resp.getFullPath();
			return fullPath;
		} catch (GeneralServiceExceptionHolder e) {
			// Only the parent directory is named in this exception, not the subDir.
			throw new FileNotFoundException(parentDir);
		}
	}

	/**
	 * Returns a list of the SASFile objects in the given directory. Filters out
	 * CVS directories in dev test data directories as well. Only supports one
	 * level of files per directory.
	 * 
	 * @param fileService
	 * @param parentDirName
	 * @return
	 * @throws Exception
	 */
	public static List<SASFile> getDirectoryContent(FileServiceInterface fileService, String parentDirName) throws Exception {

		// new File never returns null, so the null check below always passes; parentDirName is
		// only used as a string.
		File parentDir = new File(parentDirName);
		List<SASFile> directoryContent = new ArrayList<SASFile>();
		if (parentDir != null) {
			FilesInPathType listFilesInPath = new FilesInPathType();
			listFilesInPath.setPath(parentDirName);

			FileOutputControlType controlType = new FileOutputControlType();
			// Asks the service for names only, so the SASFile objects returned may lack other
			// attributes.
			controlType.setNames(true); // only want the file names

			listFilesInPath.setOutputOptions(controlType);

			ListFilesResponse fileResponse = fileService.listFilesInPath(listFilesInPath);

			for (SASFile file : fileResponse.getFiles()) {
				directoryContent.add(file);
			}
			// Added this to remove the cvs files returned from the list.
			if (parentDirName.contains(DEV_TEST_DATA_DIR)) {
				CollectionUtils.filter(directoryContent, new NotCVSDirectoryPredicate());
			}
			logger.debug(String.format("Got %d entries in directory", directoryContent.size()));
		}
		return directoryContent;
	}

	/**
	 * Inspects the given location and returns a list of SAS tables that
	 * are found in the location.
	 * 
	 * @param path
	 * @param sasConnection
	 * @return Not null, may be empty.
	 * @throws Exception
	 */
	@Nonnull
	public static List<String> getSASTables(@Nonnull String path, @Nonnull Connection sasConnection) throws Exception {
		Statement stmt = null;
		// The fixed libref "_emilib" is reassigned on every call, so two calls sharing a
		// connection point it at whichever path was assigned last.
		String lib = "_emilib";
		try {
			stmt = sasConnection.createStatement();
			// dir/library must exist for this to be saved
			JdbcHelper.submitUpdate(stmt, String.format("libname %s '%s';", lib, quoteSasString(path)));
			// now ask what tables are in the library
			return JdbcHelper.getTablesInLib(stmt, lib);
		} catch (Exception e) {
			logger.error("Failed to retrieve sas tables for " + path, e);
			throw e;
		}
		finally {
			if (stmt != null) {
				try {
					// A failure while closing is ignored so that it cannot hide the result or the
					// original exception.
					stmt.close();
				} catch (Exception w) {
					// don't care
				}
			}
		}
	}

	/**
	 * Inspects the given location and returns a list of SAS tables that
	 * are found in the location.
	 * 
	 * @param path
	 * @param jdbcTemplate
	 * @return Not null, may be empty.
	 * @throws DataAccessException
	 */
	@Nonnull
	public static List<String> getSASTables(@Nonnull String path, @Nonnull JdbcTemplate jdbcTemplate) throws DataAccessException {
		String lib = "_emilib";
		try {
			// The libname and the table query run as two separate statements. They must reach the
			// same SAS session for the libref to be visible to the second one.
			jdbcTemplate.update(String.format("libname %s '%s';", lib, quoteSasString(path)));
			List<String> tables = jdbcTemplate.execute(new StatementCallback<List<String>>() {
                @Override
                public List<String> doInStatement(Statement stmt) throws SQLException, DataAccessException {
                    return JdbcHelper.getTablesInLib(stmt, "_emilib");
                }
            });

			logger.debug(String.format("Got %d tables: %s", tables.size(), tables));
			return tables;
		} catch (DataAccessException e) {
			logger.error("Failed to retrieve sas tables for " + path, e);
			throw e;
		}
	}

	// doubles single quotes so the value can sit inside a single-quoted SAS literal
	private static String quoteSasString(String value) {
		// Null passes through unchanged. For example, O'Brien becomes O''Brien.
		return value == null ? null : value.replace("'", "''");
	}

}
