package com.ralnoro.risk.common.schema;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class RollingSchemaManager  extends SchemaManager {
	private static final Logger logger = Logger.getLogger(RollingSchemaManager.class);

	private final SchemaFileProvider sqlFileProvider;
	private final SchemaDbHelper schemaDbHelper;
	private final List<String> extraSqlFileLocations = new ArrayList<String>();
	private String baselineVersion;
	protected List<String> preProcessors;
	private final List<ISQLPreprocessor> sqlPreprocessors = new ArrayList<ISQLPreprocessor>();
	private final List<SchemaChangeListener> schemaChangeListeners = new ArrayList<SchemaChangeListener>();

	/**
	 * SQL files are read from a subfolder named after the database type under the given classpath.
	 */
	public RollingSchemaManager(DataSource dataSource, String schemaName, String sqlFileClasspath){
	    super(dataSource, schemaName);
		this.schemaDbHelper = new SchemaDbHelper(dataSource, schemaName);
		// append db type to sqlFileClassLocation
		this.sqlFileProvider = new SchemaFileProvider(sqlFileClasspath + "/" + schemaDbHelper.getDbFolderName());
	}

	/**
	 * Version assumed for the schema when the db has no schema version.
	 */
	public void setBaselineVersion(String baselineVersion) {
		// Rejects values not matching the version pattern at configuration time rather than at run
		// time.
		if (!SchemaFileProvider.VERSION_PATTERN.matcher(baselineVersion).matches()) {
			throw new IllegalArgumentException(String.format("Invalid version format: \"%s\"", baselineVersion));
		}
		this.baselineVersion = baselineVersion;
	}

	/**
	 * Extra sql location
	 */
	public void addExtraLocation(String path) {
		File dir = new File(path);
		// Only existing directories are accepted; the path is checked when it is added.
		if (!dir.isDirectory()) {
			throw new IllegalArgumentException(String.format("Invalid external sql path: \"%s\"", path));
		}
		extraSqlFileLocations.add(path);
		logger.info(String.format("Added extra sql location \"%s\"", path));
	}

	/**
	 * Adds a preprocessor that cleans the text of each sql file before it runs, in the order added.
	 */
	public void addSQLPreprocessor(ISQLPreprocessor preprocessor) {
		sqlPreprocessors.add(preprocessor);
	}

	/**
	 * Adds a listener told before and after each sql file is applied.
	 */
	public void addSchemaChangeListener(SchemaChangeListener listener) {
		schemaChangeListeners.add(listener);
	}

	/**
	 * Applies all sql files applicable to the current version to the schema.
	 *
	 * @return current schema version
	 */
	public String run() {
		// Extra locations are added on every call, so repeated runs add them to the provider
		// again.
		for (String location : extraSqlFileLocations) {
			sqlFileProvider.addLocation(location);
		}
		List<SqlAlterFile> sqlFiles = sqlFileProvider.getSqlFiles();

		String currentVersion = getCurrentVersion();
		logger.info(String.format("Current schema version is \"%s\"", currentVersion));

		List<SqlAlterFile> applicableSqlFiles = sqlFileProvider.getApplicableFiles(currentVersion, sqlFiles);

		apply(applicableSqlFiles, preProcessors);

		// The version is reread only when files were applied; otherwise the earlier value is
		// returned.
		if (applicableSqlFiles.size() > 0) {
			currentVersion = getCurrentVersion();
			logger.info(String.format("Schema version is now \"%s\"", currentVersion));
		}
		return currentVersion;
	}

	/**
	 * apply any sql files in this list to the database
	 */
	private void apply(List<SqlAlterFile> applicableSqlFiles, List<String> preProcessors) {
		for (SqlAlterFile file : applicableSqlFiles) {
			String sql = SchemaFileProvider.getSqlFileContents(file.resource);
			for (ISQLPreprocessor preprocessor : sqlPreprocessors) {
				sql = preprocessor.clean(sql, schemaDbHelper.getDbInfo());
			}
			SchemaChangeEvent event = new SchemaChangeEvent(file);
			for (SchemaChangeListener listener : schemaChangeListeners) {
				listener.before(event);
			}
			schemaDbHelper.applySql(file,sql,preProcessors);
			for (SchemaChangeListener listener : schemaChangeListeners) {
				listener.after(event);
			}
		}
	}

	/**
	 * This reads the version from the corresponding table being used to control
	 * schema version.
	 *
	 * @return current version in db controlling table
	 */
	public String getCurrentVersion() {
		String version = schemaDbHelper.readSchemaVersion();
		if (version == null) {
			// A missing stored version with no baseline is fatal, since the starting point of the
			// upgrade is unknown.
			if (baselineVersion == null) {
				throw new IllegalStateException(
						"If tables in schema exist and version schema table is not present you must set baselineVersion");
			} else {
				// no version stored, fall back to the baseline
				version = baselineVersion;
			}
		}
		return version;
	}

	public String getSQLPreprocessors() {
	    return "";
    }

	/**
	 * @param SQLPreprocessors comma separated list of preprocessors
	 */
	public void setSQLPreprocessors(String SQLPreprocessors) {
        preProcessors = new ArrayList<String>();
        // Entries are not trimmed, so "a, b" yields " b" with a leading space.
        for (String s: SQLPreprocessors.split(",")){
            preProcessors.add(s);
        }
	}

}
