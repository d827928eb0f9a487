/*
 * Tracks and applies schema changes for one named database schema through a schema_version table.
 * readSchemaVersion lists the schema's tables from JDBC metadata and returns the empty string for
 * a schema that holds no tables or only an empty schema_version, null when that table is absent,
 * or else the highest recorded version. It throws if any row is not marked SUCCESS. applySql runs
 * one alter script in a transaction, and first creates schema_version from a database-specific
 * classpath script unless readSchemaVersion has already found it. The database information is
 * fetched once per instance and decides identifier case, the script folder and how scripts are
 * executed.
 */
package com.ralnoro.risk.common.schema;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import javax.sql.DataSource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class SchemaDbHelper {
	private static final Logger logger = Logger.getLogger(SchemaDbHelper.class);
	private static final String JDBC_SCHEMA_SQL_CLASSPATH = "/com/ralnoro/risk/common/schema/";
	private final JdbcTemplate jdbcTemplate;
	private final String schemaName;

	private enum DbUpdateStatus {
		STARTED, SUCCESS
	}

	private final String schemaVersionTableName = "schema_version";
	private final DatabaseInfo dbInfo;

	/**
	 * Set when readSchemaVersion finds the table or applySql creates it; applySql reads it so that
	 * it creates the table at most once per helper instance.
	 */
	private boolean schemaVersionTableNameExists = false;

	public SchemaDbHelper(DataSource dataSource, String schemaName) {
		this.schemaName = schemaName;
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.dbInfo = DatabaseInfo.fetchDatabaseInfo(dataSource);
	}

	public DatabaseInfo getDbInfo() {
		return this.dbInfo;
	}

	/**
	 * Reads the latest schema version from db. Returns an empty string if the
	 * schema has no tables, or null if the schema_version table is not found.
	 *
	 * @return last schema version.
	 */
	public String readSchemaVersion() {
		// find a list of tables.
		List<String> tables = getTables();
		// A schema with no tables reports the empty string, which
		// SchemaFileProvider.getApplicableFiles treats as any version.
		if (tables.isEmpty()) {
			return "";
		}
		// Names from getTables are lower-cased, so this match holds whatever case the database
		// stores.
		if (!tables.contains(schemaVersionTableName)) {
			return null;
		}

		// check for failed records.
		schemaVersionTableNameExists = true;

		// Versions compare part by part as numbers (10 comes after 9), so the latest is found here
		// rather than by the database's text ordering.
		String lastVersion = null;
		for (String version : jdbcTemplate.queryForList("select version_id from " + schemaVersionTableName, String.class)) {
			// For rows "9", "10" and "9.1" this picks "10", where text order would pick "9.1".
			if (lastVersion == null || SqlAlterFile.compareVersions(version, lastVersion) > 0) {
				lastVersion = version;
			}
		}

		// Any row whose status is not SUCCESS, such as one left at STARTED, stops the run. The
		// message names the highest recorded version, which need not be the failing one.
		int failureCnt = jdbcTemplate.queryForObject(
				"select count(*) from " + schemaVersionTableName + " where status_cd <> '"
						+ DbUpdateStatus.SUCCESS.name() + "'",
				Integer.class);

		if (failureCnt > 0) {
			String msg = String.format(
					"Schema version %s failed to apply, please fix the schema, update the %s table and try again",
					lastVersion, schemaVersionTableName);
			throw new IllegalStateException(msg);
		}

		// An existing but empty schema_version table means no alter file has been applied yet:
		// with no other table the schema counts as empty (""), else as unversioned (null).
		if (lastVersion == null) {
			return tables.size() == 1 ? "" : null;
		}
		return lastVersion;
	}

	/**
	 * Runs the STARTED insert, the script and the SUCCESS update in one transaction. JdbcTemplate
	 * turns SQLExceptions from the callback into DataAccessException, so script errors reach the
	 * rollback branch and are rethrown to the caller.
	 */
	public void applySql(SqlAlterFile file, String sql, List<String> preProcessors) {
		// Unless readSchemaVersion ran first and found the table, this creates it from the
		// database-specific script.
		if (!schemaVersionTableNameExists) {
			createSchemaVersionTable(preProcessors);
			schemaVersionTableNameExists = true;
		}

		// JdbcTemplate uses the connection this manager binds to the thread, so the callback's
		// statements join this transaction.
		DataSourceTransactionManager transactionManager = new DataSourceTransactionManager(jdbcTemplate.getDataSource());
		TransactionDefinition def = new DefaultTransactionDefinition();

		TransactionStatus status = transactionManager.getTransaction(def);
		try {
			jdbcTemplate.execute(new SqlAlterStatementExecutorExtension(sql, file, preProcessors));
			transactionManager.commit(status);
		} catch (DataAccessException e) {
			logger.fatal("Schema update failed, rolling back");
			transactionManager.rollback(status);
			throw e;
		}
	}

	/**
	 * Creates schema_version table.
	 */
	private void createSchemaVersionTable(List<String> preProcessors) {
		String sql = getCreateSchemaVersionTableSql();
		// Runs before and outside the alter transaction, with the same preprocessors applied to
		// the create script.
		jdbcTemplate.execute(new SqlBatchStatementExecutor(sql, dbInfo, preProcessors));
	}

	String getCreateSchemaVersionTableSql() {
		// The \A delimiter matches only at the start of input, so next() returns the whole script.
		// A missing resource gives a null stream, which makes the Scanner constructor throw.
		Scanner scanner = new Scanner(getClass().getResourceAsStream(getCreateSqlResourceName()), "UTF-8");

		String sql = scanner.useDelimiter("\\A").next();
		scanner.close();
		return sql;
	}

	private String getCreateSqlResourceName() {
		// For a database name of "Foo" this gives
		// "/com/ralnoro/risk/common/schema/foo/schema_version.sql".
		return JDBC_SCHEMA_SQL_CLASSPATH + getDbFolderName() + "/schema_version.sql";
	}

	public String getDbFolderName() {
		return this.dbInfo.getDbName().toLowerCase();
	}

	/**
	 * Gets all tables in the db schema.
	 *
	 * @return List<String> with all tables.
	 */
	public List<String> getTables() {
		return jdbcTemplate.execute(new ConnectionCallback<List<String>>() {
			@Override
			public List<String> doInConnection(Connection connection) throws SQLException, DataAccessException {
				// getSchemas takes a pattern, so the name is adjusted to the case the database
				// stores identifiers in. A missing schema is reported before any tables are
				// listed.
				ResultSet schemaRs = connection.getMetaData().getSchemas(connection.getCatalog(),
						adjustCase(schemaName));
				boolean hasSchema = schemaRs.next();
				schemaRs.close();
				if (!hasSchema) {
					throw new IllegalArgumentException(String.format("Schema \"%s\" does not exists", schemaName));
				}

				ResultSet tablesRs = connection.getMetaData().getTables(connection.getCatalog(),
						adjustCase(schemaName), null, new String[] { "TABLE" });

				ArrayList<String> tables = new ArrayList<String>();
				while (tablesRs.next()) {
					// Lower-casing lets callers compare names such as schema_version without
					// knowing the database's identifier case.
					tables.add(tablesRs.getString("TABLE_NAME").toLowerCase());
				}
				tablesRs.close();
				return tables;
			}
		});
	}

	/**
	 * Mirrors how the database stores unquoted identifiers, for metadata lookups: "risk" becomes
	 * "RISK" when identifiers are stored upper-case. Otherwise the name is passed unchanged.
	 */
	protected String adjustCase(final String dbObjectName) {
		if (dbInfo.isLowerCaseIdentifiers()) {
			return dbObjectName.toLowerCase();
		}

		if (dbInfo.isUpperCaseIdentifiers()) {
			return dbObjectName.toUpperCase();
		}

		return dbObjectName;
	}

	/**
	 * Wraps the script run with schema_version bookkeeping, so that a row records each attempt.
	 * The table name is fixed in these statements and is not taken from schemaVersionTableName.
	 */
	private final class SqlAlterStatementExecutorExtension extends SqlBatchStatementExecutor {
		private static final String insertSql = "INSERT INTO schema_version"
				+ " (version_id, version_from, version_desc, status_cd, updated_dttm) VALUES(?, ?, ?, ?, ?)";
		private static final String updateSql = "UPDATE schema_version"
				+ " SET status_cd=?, updated_dttm=? WHERE version_id = ?";
		private final SqlAlterFile file;

		private SqlAlterStatementExecutorExtension(String sql, SqlAlterFile file, List<String> preprocessors) {
			super(sql, getDbInfo(), preprocessors);
			this.file = file;
		}

		@Override
		public Void doInStatement(Statement statement) throws SQLException, DataAccessException {
			String externalStr = file.external ? "external " : "";

			logger.info("Applying schema update from " + externalStr + file.resource.getFilename());

			// start
			PreparedStatement insertStatement = statement.getConnection().prepareStatement(insertSql);
			try {
				ArgumentPreparedStatementSetter insertValues = new ArgumentPreparedStatementSetter(
						new Object[] { file.toVersion, file.fromVersion, file.description, DbUpdateStatus.STARTED.name(),
								new Date() });
				insertValues.setValues(insertStatement);
				insertStatement.execute();
			} finally {
				JdbcUtils.closeStatement(insertStatement);
			}

			// batch execute
			Level originalLevel = Logger.getLogger(JdbcTemplate.class).getLevel();
			Logger.getLogger(JdbcTemplate.class).setLevel(Level.INFO);
			try {
				super.doInStatement(statement);
			} finally {
				Logger.getLogger(JdbcTemplate.class).setLevel(originalLevel);
			}

			// end
			PreparedStatement updateStatement = statement.getConnection().prepareStatement(updateSql);
			try {
				ArgumentPreparedStatementSetter updateValues = new ArgumentPreparedStatementSetter(
						new Object[] { DbUpdateStatus.SUCCESS.name(), new Date(), file.toVersion });
				updateValues.setValues(updateStatement);
				updateStatement.execute();
			} finally {
				JdbcUtils.closeStatement(updateStatement);
			}
			return null;
		}

	}
}
