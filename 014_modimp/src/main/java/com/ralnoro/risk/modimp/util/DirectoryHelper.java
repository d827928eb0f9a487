/*
 * Static helpers that resolve, check and create workspace directories through a file service, list
 * a directory's files, check SAS librefs, and build libref-qualified names and data or library
 * representations. Full paths always come from the file service's fullName call, so the service
 * decides how a parent and a child name are joined. getSubDirsPath chains getSubDirPath one
 * element at a time, and each step needs the previous directory to exist. Libref checks run a
 * count query through a supplied JdbcTemplate. getIndexedLibname shares one set of issued names
 * per user session and locks that set while it reserves a name.
 */
package com.ralnoro.risk.modimp.util;

import com.ralnoro.risk.common.session.SessionUtils;
import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.ValidationHelper;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.directory.reps.BaseDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.LibraryCategory;
import com.ralnoro.risk.modimp.services.directory.reps.LibraryDataType;
import com.ralnoro.risk.modimp.services.directory.reps.LibraryRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectType;
import com.ralnoro.svcs.workspace.client.FilePermissionException;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.GeneralServiceExceptionHolder;
import com.ralnoro.svcs.workspace.client.IllegalArgumentExceptionHolder;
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
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

public class DirectoryHelper {
	private static Logger logger = Logger.getLogger(DirectoryHelper.class);

	public interface LibrefCallable<V> {
		V call(@Nonnull String prefix, @Nonnull String fullName, @Nullable String economicFolderName);
	}

	private static final String WORKSPACE_LIBNAMES_SESSION_ATTR = "WORKSPACE_LIBNAMES";

	/**
	 * Suffixes run from hex 0 to ff, so at most two digits. A prefix of six characters therefore
	 * stays within eight, for example "tmp" plus index 255 gives "tmpff".
	 */
	private static final int LIBNAME_IDX_CNT = 256;

	public static final String SAS_DATASET_FILENAME_EXTENSION = ".sas7bdat";

	public static final String DEV_TEST_DATA_DIR = "test_data";

	/**
	 * Marks an economic data name that refers to a user library rather than a folder.
	 * getEconDataName appends it, formatEconDataName tests for it, and createLibraryRep strips it.
	 */
	public static final String ECON_DATA_USER_LIBREF_SUFFIX = ".*";

	/**
	 * Returns the existing path if the target is already there, and otherwise creates it and
	 * returns the path the service reports. Each failure is logged with both arguments and then
	 * rethrown unchanged.
	 */
	public static String createDir(FileServiceInterface fileService, String parentDirPath, String subdirName)
			throws GeneralServiceExceptionHolder, FilePermissionException {
		try {
			final FullName fn = new FullName();
			fn.setParentName(parentDirPath);
			fn.setShortName(subdirName);
			FullNameResponse targetPathResp = fileService.fullName(fn);
			String targetPath = targetPathResp.getFullPath();

			// This check makes repeated calls with the same arguments return the same path instead
			// of asking the service to create the directory again.
			if (fileService.doesFileExist(targetPath)) {
				return targetPath;
			}

			final MakeDirectory targetDir = new MakeDirectory();
			targetDir.setDirectoryName(subdirName);
			targetDir.setParentDirectory(parentDirPath);
			MakeDirectoryResponse dir = fileService.makeDirectory(targetDir);
			return dir.getFullPath();
		} catch (GeneralServiceExceptionHolder g) {
			logger.error(
					"Failed createDir parentDirPath=>" + parentDirPath + "< subdirName=>" + subdirName + "<"
							+ g.getMessage(),
					g);
			throw g;
		} catch (FilePermissionException fpe) {
			logger.error(
					"Failed createDir parentDirPath=>" + parentDirPath + "< subdirName=>" + subdirName + "<"
							+ fpe.getMessage(),
					fpe);
			throw fpe;
		} catch (RuntimeException re) {
			logger.error(
					"Failed createDir parentDirPath=>" + parentDirPath + "< subdirName=>" + subdirName + "<"
							+ re.getMessage(),
					re);
			throw re;
		}
	}

	/**
	 * With no path elements, parentDir is returned unchecked. For parent "/a" with elements "b"
	 * and "c", the method resolves and checks "/a/b", then resolves and checks "/a/b/c" from that
	 * result.
	 */
	public static String getSubDirsPath(FileServiceInterface fileService, String parentDir, String... pathElements)
			throws FileNotFoundException {
		String path = parentDir;
		for (String pathElement : pathElements) {
			path = getSubDirPath(fileService, path, pathElement);
		}

		return path;
	}

	public static String getSubDirPath(FileServiceInterface fileService, String parentDir, String subDir)
			throws FileNotFoundException {
		// Separators are rejected so each call checks exactly one level. Multi-level paths must go
		// through getSubDirsPath.
		if (subDir.contains("/") || subDir.contains("\\")) {
			throw new IllegalArgumentException("Can't pass path as a subDir, use getSubDirsPath() for that");
		}

		final String fullPath = getSubDirPathString(fileService, parentDir, subDir);

		try {
			if (!fileService.doesFileExist(fullPath)) {
				throw new FileNotFoundException(fullPath + " does not exist");
			}
		} catch (FilePermissionException e) {
			throw new FileNotFoundException(e.getMessage());
		}

		return fullPath;
	}

	/**
	 * Only resolves the path and does not check that it exists. A service failure becomes
	 * MimInternalErrorException with a generic localized message.
	 */
	public static String getSubDirPathString(FileServiceInterface fileService, String parentDir, String subDir)
			throws FileNotFoundException {
		final FullName fname = new FullName();
		fname.setParentName(parentDir);
		fname.setShortName(subDir);

		try {
			final FullNameResponse resp = fileService.fullName(fname);
			final String fullPath = resp.getFullPath();
			return fullPath;
		} catch (GeneralServiceExceptionHolder e) {
			throw new MimInternalErrorException(Messages.getString("Common.Error.InternalError.txt"), e);
		}
	}

	public static List<SASFile> getDirectoryContent(FileServiceInterface fileService, String parentDirName)
			throws GeneralServiceExceptionHolder, IllegalArgumentExceptionHolder {

		File parentDir = new File(parentDirName);
		List<SASFile> directoryContent = new ArrayList<SASFile>();
		if (parentDir != null) {

			final String path = parentDirName;
			final FilesInPathType listFilesInPath = new FilesInPathType();
			listFilesInPath.setPath(path);
			final FileOutputControlType controlType = new FileOutputControlType();
			// Asks the service to return names, sizes and modification times for each entry.
			controlType.setNames(true);
			controlType.setSizes(true);
			controlType.setModTimes(true);
			listFilesInPath.setOutputOptions(controlType);
			final ListFilesResponse fileResponse = fileService.listFilesInPath(listFilesInPath);

			// Entries go into a new ArrayList so that the filter below can remove items in place.
			for (SASFile file : fileResponse.getFiles()) {
				directoryContent.add(file);
			}

			// if we're getting test data then get rid of
			// cvs folders and files
			if (parentDirName.contains(DEV_TEST_DATA_DIR)) {
				CollectionUtils.filter(directoryContent, new NotCVSDirectoryPredicate());
			}

			logger.trace(String.format("Got %d entries in directory %s", directoryContent.size(), parentDir));
		}
		return directoryContent;
	}

	public static List<String> getSASTablesInLibref(String libref, boolean validateLibname,
			JdbcTemplate sasJdbcTemplate) {
		// Validation runs first, so an unknown libref raises MimNotFoundException with BAD_LIBREF
		// before any table query.
		if (validateLibname) {
			validateLibref(libref, sasJdbcTemplate);
		}

		return JdbcHelper.getSASTablesInLibref(libref, sasJdbcTemplate);
	}

	@Nonnull
	public static String getSasDatasetFileName(String name) {
		return name + SAS_DATASET_FILENAME_EXTENSION;
	}

	public static void validateLibref(String libref, JdbcTemplate sasJdbcTemplate) {
		// The argument is upper-cased in the SQL, so "work" and "WORK" both match the libname.
		Integer librefCount = sasJdbcTemplate.queryForObject(
				"select count(*) from dictionary.libnames where libname = upper(?)", Integer.class, libref);
		if (librefCount == 0) {
			throw new MimNotFoundException(MimErrorType.BAD_LIBREF,
					MessageFormat.format(Messages.getString("DirectoryHelper.Error.LibrefCouldNotBeFound.fmt"),
							libref));
		}
	}

	/**
	 * Add a hex index onto the end of tempLibrefName. The reason for this is
	 * that we limit the length of user-provided tempLibrefNames so we don't try
	 * to take one at the max length (8) and add a suffix.
	 */
	public static String getIndexedLibname(String tempLibrefName) {
		// The six-character limit leaves room for up to two hex digits while keeping the result
		// within eight characters.
		if (tempLibrefName.length() > 6) {
			throw new RuntimeException("libname should be <= 6 characters so we can index: " + tempLibrefName);
		}

		// crazy libref generator to give unique libref 8 chars or less
		String indexedLibname = null;
		Set<String> indexedLibnameSet = getIndexLibnameSetForSession();
		int idx = 0;
		// Locking the session set keeps two concurrent requests in one session from both taking
		// the same name between the contains and add steps.
		synchronized (indexedLibnameSet) {
			// The lowest free index wins. For "tmp" the first call gives "tmp0", then "tmp1", up
			// to "tmpa" and finally "tmpff". Nothing in this class removes names, so a session can
			// get at most 256 names per prefix.
			for (idx = 0; idx < LIBNAME_IDX_CNT; idx++) {
				indexedLibname = tempLibrefName + Integer.toHexString(idx);
				if (!indexedLibnameSet.contains(indexedLibname)) {
					indexedLibnameSet.add(indexedLibname);
					tempLibrefName = indexedLibname;
					break;
				}
			}

			// idx reaches the count only when the loop finished without a break, meaning all 256
			// names were already taken.
			if (idx == LIBNAME_IDX_CNT) {
				throw new RuntimeException("Exhausted libname indexes");
			}
		}

		tempLibrefName = indexedLibname;

		return tempLibrefName;
	}

	/**
	 * Gets a temporary set for this user session, created if necessary.
	 */

	@SuppressWarnings("unchecked")
	private static Set<String> getIndexLibnameSetForSession() {
		// A new empty HashSet is passed as the default. The cast is unchecked, so the attribute
		// must hold a Set of String.
		return (Set<String>) SessionUtils.getSessionAttribute(WORKSPACE_LIBNAMES_SESSION_ATTR, new HashSet<String>());
	}

	public static String formatEconDataName(String econDataName) {
		// Names ending in ".*" use the library template. Every other value, including null, uses
		// the folder template.
		return econDataName != null && econDataName.endsWith(ECON_DATA_USER_LIBREF_SUFFIX)
				? MessageFormat.format(Messages.getString("Common.EconData.Library.fmt"), econDataName)
				: MessageFormat.format(Messages.getString("Common.EconData.Folder.fmt"), econDataName);
	}

	public static String getEconDataName(LibraryRep econLib) {
		// The folder category keeps the plain name, and any other category gets ".*" appended. For
		// example, library "econ" becomes "econ.*".
		String econDataName = econLib.getCategory() == LibraryCategory.folder ? econLib.getName()
				: econLib.getName() + ECON_DATA_USER_LIBREF_SUFFIX;

		return econDataName;
	}

	public static boolean isEconDataWithLibref(String dataName) {
		// The name must have the suffix and must also fully match the economic libref pattern.
		return dataName != null && dataName.endsWith(ECON_DATA_USER_LIBREF_SUFFIX)
				&& ValidationHelper.SAS_ECON_LIBREF_DATASET_PATTERN.matcher(dataName).matches();
	}

	public static boolean isDataWithLibref(String dataName) {
		// The dot check is a quick rejection, and the regex pattern makes the final decision.
		return dataName != null && dataName.indexOf('.') != -1
				&& ValidationHelper.SAS_LIBREF_DATASET_PATTERN.matcher(dataName).matches();
	}

	public static String getFullName(String libref, String dataset) {
		return libref + "." + dataset;
	}

	public static String getFullName(BaseDataRep dataRep) {
		return DirectoryHelper.getFullName(dataRep.getLibref(), dataRep.getName());
	}

	public static String getLabel(BaseDataRep dataRep) {
		return dataRep.getLibref() + "." + dataRep.getName();
	}

	public static BaseDataRep createDataRep(String libraryName, String dataName) {
		BaseDataRep dataRep = new BaseDataRep();
		// When importing an imported library....
		if (DirectoryHelper.isDataWithLibref(dataName)) {
			// The dot is escaped because split takes a regex. Only the first two parts are used,
			// and both are lowercased.
			String[] parts = dataName.split("\\.");
			dataRep.setLibref(parts[0].toLowerCase());
			dataRep.setName(parts[1].toLowerCase());
		} else {
			// For library "WORK" and data "X" the result is libref "work" and name "x", so the
			// label and full name are "work.x".
			dataRep.setLibref(libraryName.toLowerCase());
			dataRep.setName(dataName.toLowerCase());
		}

		// Label and full name are built after lowercasing, so they always match the stored libref
		// and name.
		dataRep.setLabel(getLabel(dataRep));
		dataRep.setFullName(getFullName(dataRep));

		return dataRep;
	}

	public static LibraryRep createLibraryRep(String libraryName, LibraryDataType dataType, String dataName) {
		LibraryRep libraryRep = new LibraryRep();
		if (dataType == LibraryDataType.economicData) {
			// When importing an imported library....
			if (DirectoryHelper.isEconDataWithLibref(dataName)) {
				// replace removes every ".*" in the name, not only the trailing one. No category
				// is set on this branch, unlike the folder branch.
				libraryRep.setName(dataName.replace(DirectoryHelper.ECON_DATA_USER_LIBREF_SUFFIX, ""));
				libraryRep.setLabel(libraryRep.getName());
			} else {
				// Standard case
				libraryRep.setName(dataName);
				libraryRep.setCategory(LibraryCategory.folder);
				libraryRep.setLabel(libraryRep.getName());
			}
		} else {
			// Only economicData is handled, and any other type throws.
			throw new RuntimeException("Unexpected dataType");
		}
		return libraryRep;
	}

	public static String getFullName(DirectoryType type, String dataSetName) {
		return getFullName(type.getLibname(), dataSetName);
	}

	public static String getFullName(RiskDataObjectType type, String dataSetName) {
		// The three input data kinds are qualified with their directory's libname. Any other type
		// returns the dataset name unqualified.
		switch (type) {
		case cashFlow:
			return getFullName(DirectoryType.INPUT_CASHFLOW_DATA, dataSetName);
		case pmxData:
			return getFullName(DirectoryType.INPUT_PMX_DATA, dataSetName);
		case valueData:
			return getFullName(DirectoryType.INPUT_VALUE_DATA, dataSetName);
		default:
			return dataSetName;
		}
	}
}
