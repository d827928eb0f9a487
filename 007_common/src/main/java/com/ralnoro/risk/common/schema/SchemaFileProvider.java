/*
 * Finds alter SQL files in a classpath package and in any added file-system directories, and
 * parses each file name into from and to versions plus an optional description. getSqlFiles merges
 * both sources into one list sorted by SqlAlterFile's ordering. getApplicableFiles then walks that
 * list from the schema's current version and keeps the chain of files whose fromVersion follows on
 * from the previous file's toVersion. Where files overlap, an external file supersedes the
 * built-in files it jumps over.
 */
package com.ralnoro.risk.common.schema;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Scans given location for applicable sql files named with the following
 * pattern
 * 
 * V(\\d+(?:[_.]\\d+)*)_from_(\\d+(?:[_.]\\d+)*)(?:__(.*))?.sql
 * 
 * Skips all files that do not match the sql pattern and issues a warning.
 *
 */
class SchemaFileProvider {
	private static final Logger logger = Logger.getLogger(SchemaFileProvider.class);
	/**
	 * matches
	 * 
	 * "V9_from_0__foo_bar.sql" "V9.2_from_0.9__foo_bar.sql"
	 * "V9_2_from_0_9__foo_bar.sql" "V9.1.1.5_from_9.0.1.5__foo_bar.sql"
	 */
	private static final Pattern FILENAME_PATTERN = Pattern
			.compile("V(\\d+(?:[_.]\\d+)*)_from_(\\d+(?:[_.]\\d+)*)(?:__(.*))?.sql");
	private String sqlFileClasspath;

	static final Pattern VERSION_NUMBER_SEPARATOR_PATTERN = Pattern.compile("[._]");
	/**
	 * Versions are digit groups joined by dots or underscores, such as "9.1_2". The separator
	 * pattern splits them so their parts can be compared as numbers.
	 */
	static final Pattern VERSION_PATTERN = Pattern.compile("\\d+([._]\\d+)*");

	/**
	 * Filled by addLocation; readExternalFiles lists each directory flat, without recursing into
	 * subdirectories.
	 */
	private final ArrayList<String> extraLocations = new ArrayList<>();

	public SchemaFileProvider(String sqlFileClasspath) {
		// A dotted package such as "com.ralnoro.sql" becomes the classpath path "com/ralnoro/sql".
		this.sqlFileClasspath = sqlFileClasspath.replace(".", "/");
	}

	public void addLocation(String path) {
		this.extraLocations.add(path);
	}

	public List<SqlAlterFile> getSqlFiles() {
		try {
			// classpath*: collects matching files from every classpath root, jars included, not
			// only from the first root found.
			String locationPattern = "classpath*:" + sqlFileClasspath + "/*.sql";
			Resource[] resources = new PathMatchingResourcePatternResolver().getResources(locationPattern);

			ArrayList<SqlAlterFile> sqlFiles = new ArrayList<>();
			for (Resource resource : resources) {

				SqlAlterFile sqlAlterFile = getSqlAlterFile(resource, false);
				if (sqlAlterFile != null) {
					sqlFiles.add(sqlAlterFile);
				}
			}
			List<SqlAlterFile> externalFiles = readExternalFiles();
			// External files are merged before sorting, so they sit among the built-in files by
			// version.
			sqlFiles.addAll(externalFiles);
			// sort.
			Collections.sort(sqlFiles);

			logger.debug(String.format("Found %d sql files in %s", sqlFiles.size(), locationPattern));
			return sqlFiles;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private List<SqlAlterFile> readExternalFiles() {
		ArrayList<SqlAlterFile> sqlFiles = new ArrayList<>();
		for (String dirPath : this.extraLocations) {
			File dir = new File(dirPath);
			// listFiles returns null for a missing path, a non-directory or an unreadable
			// directory, and that case is only logged. Files whose names do not fit the pattern
			// are dropped with a warning.
			File[] extSqlFiles = dir.listFiles();

			if (extSqlFiles != null) {
				for (File file : extSqlFiles) {
					SqlAlterFile sqlAlterFile = getSqlAlterFile(new FileSystemResource(file), true);
					if (sqlAlterFile != null) {
						sqlFiles.add(sqlAlterFile);
						logger.info(String.format("Adding external schema file \"%s\"", file.getAbsolutePath()));
					}
				}
			} else {
				logger.warn(String.format("Extra schema file location \"%s\" is not found, no permission, or not a directory", dirPath));
			}
		}
		return sqlFiles;
	}

	/**
	 * Gets all the files that apply to the given version, with the first file
	 * having "fromVersion" equals to the given version.
	 * <p>
	 * All older files are skipped.
	 * 
	 * @param currentVersion
	 *            - current schema version, empty string means any version.
	 * @param sqlFiles
	 *            - list of db alter files (can be result of
	 *            {@link #getSqlFiles()}).
	 * @return the applicable alter files in order.
	 */
	public List<SqlAlterFile> getApplicableFiles(String currentVersion, List<SqlAlterFile> sqlFiles) {
		// Null is rejected. The empty string passes and stands for a fresh schema. A non-empty
		// value must be dot- or underscore-joined digits, so "1.a" fails.
		if (currentVersion == null || (currentVersion.length() > 0 && !VERSION_PATTERN.matcher(currentVersion).matches())) {
			throw new IllegalArgumentException(String.format("Invalid current version %s", currentVersion));
		}

		ArrayList<SqlAlterFile> applicableSqlFiles = new ArrayList<>();

		// Holds the version the chain has reached. While it is empty, the first newer file is
		// taken whatever its fromVersion.
		String prevVersion = currentVersion;
		
		boolean prevAlterIsExternal = false;

		SqlAlterFile prevAlter = null;

		for (SqlAlterFile file : sqlFiles) {

			// Skips by the starting version, not by the chain. With current "2", "V2_from_1" is
			// dropped and "V3_from_2" is kept. Against "", any file whose to-version is above 0
			// counts as newer, because an empty part compares as 0.
			if (SqlAlterFile.compareVersions(file.toVersion, currentVersion) <= 0) {
				logger.debug(String.format("Skipping older alter \"%s\"", file.resource.getFilename()));
				continue;
			}

			// With files sorted as (1→3), (1→2), (2→3) and current "1", (1→3) is taken and the
			// chain moves to "3". (1→2) then fails the run, unless (1→3) was external, in which
			// case it is skipped. The match is textual, so "0.9" does not chain to "0_9".
			if (!file.fromVersion.equals(prevVersion) && !prevVersion.isEmpty()) {
				// A skip leaves prevAlterIsExternal set, so an external file also passes over
				// every later file that does not start at its toVersion.
				if (prevAlterIsExternal) {
					logger.debug(String.format("Skipping alter \"%s\" superceeded by external \"%s\"", 
							file.resource.getFilename(), prevAlter.resource.getFilename()));
					continue;
				}

				throw new IllegalArgumentException(String.format(
						"File \"%s\" (from = \"%s\") does not apply to previous file destination version \"%s\"",
						file.resource.getFilename(), file.fromVersion, prevVersion));
			}

			applicableSqlFiles.add(file);
			prevVersion = file.toVersion;
			prevAlterIsExternal = file.external;
			prevAlter = file;
		}

		logger.info(String.format("Found %d applicable sql files in \"%s\", external paths: \"%s\"",
				applicableSqlFiles.size(), sqlFileClasspath, extraLocations));

		return applicableSqlFiles;
	}

	/**
	 * Reads the whole resource as one string. An empty resource makes next() throw
	 * NoSuchElementException, and I/O errors are rethrown unchecked.
	 */
	static String getSqlFileContents(Resource file) {
		try {
			Scanner scanner = new Scanner(file.getInputStream(), "UTF-8");
			String sqlText = scanner.useDelimiter("\\A").next();
			scanner.close();
			return sqlText;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Nullable
	private static SqlAlterFile getSqlAlterFile(Resource resource, boolean external) {
		Matcher matcher = FILENAME_PATTERN.matcher(resource.getFilename());
		if (!matcher.matches()) {
			logger.warn("Ignoring invalid file name: " + resource.getFilename());
			return null;
		}
		String toVersion = matcher.group(1);
		String fromVersion = matcher.group(2);
		String description = matcher.group(3);
		if (description != null) {
			description = description.replace("_", " ");
		}
		SqlAlterFile sqlAlterFile = new SqlAlterFile(resource, toVersion, fromVersion, description, external);
		// A file must raise the version: "V1_from_1.sql" and "V1_from_2.sql" throw instead of
		// being ignored.
		if (SqlAlterFile.compareVersions(sqlAlterFile.fromVersion, sqlAlterFile.toVersion) >= 0) {
			throw new IllegalArgumentException(String.format("\"From\" version is not less than \"to\" version in \"%s\"",
					sqlAlterFile.resource.getFilename()));
		}
		return sqlAlterFile;
	}

	public static Collection<String> getFileNames(List<SqlAlterFile> files) {
		ArrayList<String> names = new ArrayList<>();
		for (SqlAlterFile file : files) {
			names.add(file.resource.getFilename());
		}

		return names;
	}
}
