/*
 * Static helpers that run SQL through a JDBC Statement with logging, describe connections,
 * statements and result sets for debug output, and read table, column and schema names from
 * catalog views. Each submit method logs the SQL with passwords masked by PasswordCleaner and
 * times the call only when debug logging is on. On an SQLException it logs the masked SQL at error
 * level and rethrows. The lookups that take names pass them through escapeLiteral, collect one
 * column into a list and close the result set. getLibnameDefinitionToAccess turns a data source's
 * JDBC URL and credentials into a postgres libname option string.
 */
package com.ralnoro.risk.common.util;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class JdbcHelper {

	private static Logger log = Logger.getLogger(JdbcHelper.class);

	// doubles single quotes so the value stays inside an SQL string literal
	private static String escapeLiteral(String value) {
		// Example: "O'Brien" becomes "O''Brien".
		return value == null ? null : value.replace("'", "''");
	}

	public static void submitUpdate(Statement stmt, String sqlText) throws SQLException {
		// start stays 0 unless debug is on, and it is read only inside the matching debug block,
		// so the elapsed time is computed only when it was set.
		long start = 0;
		if (log.isDebugEnabled()) {
			log.debug("Submitting SQL using " + Objects.whoAreYou(stmt) + ":\n"
					+ PasswordCleaner.clean(sqlText));
			start = System.currentTimeMillis();
		}
		try {
			// Under JDBC, executeUpdate throws if the SQL produces a result set; that exception
			// reaches the catch below like any other failure.
			stmt.executeUpdate(sqlText);
		} catch (SQLException e) {
			// The SQL is logged whatever the debug setting, with the password masked, and the
			// original exception is rethrown unchanged.
			log.error("SQL error seen when submitting: " + PasswordCleaner.clean(sqlText));
			throw e;
		}
		if (log.isDebugEnabled()) {
			log.debug("Returning from update.  Took " + (System.currentTimeMillis() - start)
					+ "ms");
		}
	}
	
	/**
	 * This method should be used for submitting SQL that may or may not produce a
	 * result set.
	 * 
	 * @param stmt Statement object to use for the submit
	 * @param sqlText SQL to be submitted
	 * @throws Exception 
	 */
	public static void submit(Statement stmt, String sqlText) throws Exception {
		long start = 0;
		if (log.isDebugEnabled()) {
			log.debug("Submitting SQL using " + Objects.whoAreYou(stmt) + ":\n"
					+ PasswordCleaner.clean(sqlText));
			start = System.currentTimeMillis();
		}
		try {
			// execute accepts SQL with or without a result set; any result it produces is left on
			// the statement for the caller to fetch.
			stmt.execute(sqlText);
		} catch (SQLException e) {
			log.error("SQL error seen when submitting: " + PasswordCleaner.clean(sqlText));
			throw e;
		}
		if (log.isDebugEnabled()) {
			log.debug("Returning from update.  Took " + (System.currentTimeMillis() - start)
					+ "ms");
		}
	}
	
	public static ResultSet submitQuery(Statement stmt, String sqlText) throws SQLException {
		long start = 0;
		if (log.isDebugEnabled()) {
			log.debug("Submitting SQL using " + Objects.whoAreYou(stmt) + ":\n"
					+ PasswordCleaner.clean(sqlText));
			start = System.currentTimeMillis();
		}
		ResultSet rs = null;
		try {
			// The returned ResultSet belongs to the caller, who must close it; the catalog lookups
			// below close it after reading.
			rs = stmt.executeQuery(sqlText);
		} catch (SQLException e) {
			log.error("SQL error seen when submitting: " + PasswordCleaner.clean(sqlText));
			throw e;
		}
		if (log.isDebugEnabled()) {
			// toString(rs) clears the result set's warnings, so with debug on, a later
			// rs.getWarnings call no longer sees those warnings.
			log.debug("Returning ResultSet: " + toString(rs) + ".  Took "
					+ (System.currentTimeMillis() - start) + "ms");
		}
		return rs;
	}

	public static String toString(Connection conn) throws SQLException {
		if (conn == null)
			return "null";
		Map<String, String> attrs = new HashMap<String, String>();
		// Each probe swallows its own SQLException, so one call the driver does not support only
		// leaves its key out of the map.
		try {
			attrs.put("holdability", "" + conn.getHoldability());
		} catch (SQLException e) {
		}
		try {
			// Warnings are read only from an open connection and are cleared after reading, so a
			// second call reports none unless new ones arrive.
			if (!conn.isClosed()) {
				addWarnings(conn.getWarnings(), attrs);
				conn.clearWarnings();
			}
		} catch (SQLException e) {
		}
		return Objects.whoAreYou(conn) + ", connAttrs=" + attrs;

	}

	private static String toString(ResultSet rs) throws SQLException {
		if (rs == null)
			return "null";
		Map<String, String> attrs = new HashMap<String, String>();
		// This uses the same probe pattern as the connection version, over five result-set
		// settings plus warnings.
		try {
			attrs.put("fetchDirection", "" + rs.getFetchDirection());
		} catch (SQLException e) {
		}
		try {
			attrs.put("fetchSize", "" + rs.getFetchSize());
		} catch (SQLException e) {
		}
		try {
			attrs.put("concurrency", "" + rs.getConcurrency());
		} catch (SQLException e) {
		}
		try {
			attrs.put("holdability", "" + rs.getHoldability());
		} catch (SQLException e) {
		}
		try {
			attrs.put("type", "" + rs.getType());
		} catch (SQLException e) {
		}
		try {
			// A closed result set is described without a SQLWarnings entry.
			if (!rs.isClosed()) {
				addWarnings(rs.getWarnings(), attrs);
				rs.clearWarnings();
			}
		} catch (SQLException e) {
		}
		return Objects.whoAreYou(rs) + ", rsAttrs=" + attrs;
	}

	public static String toString(Statement stmt) throws SQLException {
		if (stmt == null)
			return "null";
		Map<String, String> attrs = new HashMap<String, String>();
		// Eight statement settings are probed, so the map lists those the driver reports, followed
		// by any warnings from an open statement, which are then cleared.
		try {
			attrs.put("fetchDirection", "" + stmt.getFetchDirection());
		} catch (SQLException e) {
		}
		try {
			attrs.put("fetchSize", "" + stmt.getFetchSize());
		} catch (SQLException e) {
		}
		try {
			attrs.put("maxFieldSize", "" + stmt.getMaxFieldSize());
		} catch (SQLException e) {
		}
		try {
			attrs.put("maxRows", "" + stmt.getMaxRows());
		} catch (SQLException e) {
		}
		try {
			attrs.put("queryTimeout", "" + stmt.getQueryTimeout());
		} catch (SQLException e) {
		}
		try {
			attrs.put("resultSetConcurrency", "" + stmt.getResultSetConcurrency());
		} catch (SQLException e) {
		}
		try {
			attrs.put("resultSetHoldability", "" + stmt.getResultSetHoldability());
		} catch (SQLException e) {
		}
		try {
			attrs.put("resultSetType", "" + stmt.getResultSetType());
		} catch (SQLException e) {
		}
		try {
			if (!stmt.isClosed()) {
				addWarnings(stmt.getWarnings(), attrs);
				stmt.clearWarnings();
			}
		} catch (SQLException e) {
		}
		return Objects.whoAreYou(stmt) + ", stmtAttrs=" + attrs;
	}

	private static void addWarnings(SQLWarning w, Map<String, String> attrs) throws SQLException {
		// Walks the chain through getNextWarning, quoting each warning and joining them with
		// commas, e.g. two warnings give 'w1','w2'. The SQLWarnings key is set even when there are
		// none, with an empty string as its value.
		StringBuffer buf = new StringBuffer();
		while (w != null) {
			if (buf.length() > 0)
				buf.append(",");
			buf.append("'" + w.toString() + "'");
			w = w.getNextWarning();
		}
		attrs.put("SQLWarnings", buf.toString());
	}

	public static List<String> getTablesInLib(Statement stmt, String lib) throws SQLException {
		List<String> tables = new ArrayList<String>();
		// The library name is upper-cased before the comparison, and memtype='DATA' restricts the
		// result to data members.
		ResultSet rs = submitQuery(stmt,
		"   select memname from dictionary.tables\n" +
		"   where libname='" + escapeLiteral(lib.toUpperCase()) + "' and memtype='DATA'");
		while (rs.next()) {
			// Returned names are trimmed and lower-cased, so callers compare them in lower case.
			tables.add(rs.getString("memname").trim().toLowerCase());
		}
		rs.close();
		return tables;
	}

	public static List<String> getTablesAndViewsInLib(Statement stmt, String lib) throws SQLException {
		List<String> tables = new ArrayList<String>();
		// Same as getTablesInLib but without the memtype condition, so every member the catalog
		// lists for the library is returned.
		ResultSet rs = submitQuery(stmt,
		"   select memname from dictionary.tables\n" +
		"   where libname='" + escapeLiteral(lib.toUpperCase()) + "'");
		while (rs.next()) {
			tables.add(rs.getString("memname").trim().toLowerCase());
		}
		rs.close();
		return tables;
	}

	public static List<String> getTablesAndViewsInPostgres(Statement stmt, String schema) throws SQLException {
		List<String> tables = new ArrayList<String>();
		// The schema is matched as given, not upper-cased, and names are only trimmed, so their
		// case is kept, unlike the library lookups.
		ResultSet rs = submitQuery(stmt,
		"   select table_name from information_schema.tables\n" +
		"   where table_schema='" + escapeLiteral(schema) + "'");
		while (rs.next()) {
			tables.add(rs.getString("table_name").trim());
		}
		rs.close();
		return tables;
	}

	public static List<String> getColumnNames(Statement stmt, String lib, String table) throws SQLException {
		List<String> columnNames = new ArrayList<String>();
		// Both library and table are upper-cased; distinct keeps each column name once.
		ResultSet rs = submitQuery(stmt,
		"   select distinct name \n"
				+ "   from dictionary.columns \n"
				+ "   where libname='" + escapeLiteral(lib.toUpperCase()) + "' and memname='" + escapeLiteral(table.toUpperCase()) + "';");
		while (rs.next()) {
			columnNames.add(rs.getString("name").trim().toLowerCase());
		}
		rs.close();
		return columnNames;
	}

	public static void dropTables(Statement stmt, String tables) throws SQLException {
		// tables is placed directly after DROP TABLE, and the statement goes through submitUpdate
		// for logging and error handling.
		submitUpdate(stmt, "   DROP TABLE " + tables + " \n");
	}
	
	public static Double getDatasetLastModifiedTimestamp(Statement stmt, String libref, String datasetName) throws SQLException {
		Double out = null;
		
		ResultSet rs = submitQuery(stmt,
		"   select modate \n"
		+ "   from dictionary.tables \n"
		+ "   where memname='" + escapeLiteral(datasetName.toUpperCase()) + "' and libname='" + escapeLiteral(libref.toUpperCase()) + "' and memtype='DATA' \n");
		// If several rows match, the last modate wins; with no match the method returns null.
		while(rs.next()) {
			// Under JDBC, getDouble reads an SQL NULL as 0.0, so a null modate comes back as 0.0,
			// not null.
			out = rs.getDouble("modate");
		}
		rs.close();
		
		return out;
	}
	
	public static List<String> getLowerCaseSchemasInPostgres(Statement stmt) throws Exception {
		List<String> schemas = new ArrayList<String>();
		// The query has no condition, so every schema the catalog shows is returned, lower-cased.
		ResultSet rs = submitQuery(stmt, "   select schema_name from information_schema.schemata;");
		while (rs.next()) {
			schemas.add(rs.getString("schema_name").trim().toLowerCase());
		}
		rs.close();
		return schemas;
	}
	
	public static String getLibnameDefinitionToAccess(AtomikosNonXADataSourceBean dataSource, String dataSourceSchemaName) {
		String jdbcurl = dataSource.getUrl();
		int iLastSlash = jdbcurl.lastIndexOf('/');
		if (iLastSlash == -1)
			throw new RuntimeException("Cannot find database in JDBC URL:" + jdbcurl);
		String database = jdbcurl.substring(iLastSlash + 1);
		int iSlashSlash = jdbcurl.indexOf("//");
		if (iSlashSlash == -1)
			throw new RuntimeException("Cannot find host in JDBC URL:" + jdbcurl);
		String hostPort = jdbcurl.substring(iSlashSlash + 2, iLastSlash);
		// lastIndexOf means colons inside a bracketed IPv6 host are not taken as the port
		// separator; the brackets are stripped below.
		int iColon = hostPort.lastIndexOf(':');
		if (iColon == -1)
			throw new RuntimeException("Cannot find port in JDBC URL:" + jdbcurl);
		String host = hostPort.substring(0, iColon);
		if (host.startsWith("[") && host.endsWith("]"))
			host = host.substring(1, host.length() - 1);// handle IPv6
		String port = hostPort.substring(iColon + 1);
		// The result starts with the engine name postgres, followed by quoted server, user,
		// password, database and schema values and an unquoted port, and ends with spool=NO.
		return "postgres " + "server='" + host + "'" + " port=" + port
				+ " user='" + dataSource.getUser() + "'" + " password='"
				+ dataSource.getPassword() + "'" + " database='" + database + "'"
				+ " schema='" + dataSourceSchemaName + "'" + " spool=NO ";
	}
}
