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
	
	/**
	 * Execute the given SQL update command (UPDATE | DELETE | INSERT).  If
	 * the Logger for this class is at DEBUG, sqltext will be logged and a
	 * note about how long it took to run will be logged.
	 */
	public static void submitUpdate(Statement stmt, String sqlText) throws java.sql.SQLException { 
		// start stays 0 unless DEBUG is on, and the elapsed time is only printed under the same
		// check.
		long start = 0;
		if (log.isDebugEnabled()) {
			log.debug("Submitting SQL using " + Objects.whoAreYou(stmt) + ":\n" + PasswordCleaner.clean(sqlText));
			start = System.currentTimeMillis(); 
		}
		// The error is logged with the cleaned SQL and then rethrown unchanged, so callers still
		// see the original exception.
		try { stmt.executeUpdate(sqlText); }
		catch (java.sql.SQLException e) { log.error("SQL error seen when submitting: " + PasswordCleaner.clean(sqlText)); throw e; }
		if (log.isDebugEnabled())
			log.debug("Returning from update.  Took " + (System.currentTimeMillis() - start) + "ms");
	}
	
	/**
	 * Execute the given SQL command.  If the Logger for this class is at DEBUG, sqltext 
	 * will be logged and a note about how long it took to run will be logged.
	 */
	public static void submit(Statement stmt, String sqlText) throws Exception { 
		long start = 0;
		if (log.isDebugEnabled()) {
			log.debug("Submitting SQL using " + Objects.whoAreYou(stmt) + ":\n" + PasswordCleaner.clean(sqlText));
			start = System.currentTimeMillis(); 
		}
		// execute() accepts any statement kind; any result it produces is not read here.
		try { stmt.execute(sqlText); }
		catch (java.sql.SQLException e) { log.error("SQL error seen when submitting: " + PasswordCleaner.clean(sqlText)); throw e; }
		if (log.isDebugEnabled())
			log.debug("Returning from update.  Took " + (System.currentTimeMillis() - start) + "ms");
	}
	
	/**
	 * Execute the given SQL query (SELECT).  If the Logger for this class is at DEBUG, sqltext 
	 * will be logged and a note about how long it took to run will be logged.
	 */
	public static ResultSet submitQuery(Statement stmt, String sqlText) throws java.sql.SQLException { 
		long start = 0;
		if (log.isDebugEnabled()) {
			// Unlike the update methods, the query text is logged without PasswordCleaner.
			log.debug("Submitting SQL using " + Objects.whoAreYou(stmt) + ":\n" + sqlText);
			start = System.currentTimeMillis(); 
		}
		ResultSet rs = null;
		try { rs = stmt.executeQuery(sqlText); }
		catch (java.sql.SQLException e) { log.error("SQL error seen when submitting: " + sqlText); throw e; }
		if (log.isDebugEnabled())
			log.debug("Returning ResultSet: " + toString(rs) + ".  Took " + (System.currentTimeMillis() - start) + "ms");
		return rs;
	}

	public static String toString(Connection conn) throws SQLException {
		if (conn == null)
			return "null";

		Map<String, String> attrs = new HashMap<String, String>();
		
		// Each getter has its own try so one unsupported attribute leaves the others in the map.
		try { attrs.put("holdability", "" + conn.getHoldability()); } catch (SQLException e) {}
		
		try{
			if(!conn.isClosed()){
				addWarnings(conn.getWarnings(), attrs);
				// Warnings are cleared after being read, so calling this for logging changes the
				// connection's state and later getWarnings calls will not see them.
				conn.clearWarnings();
			}
		}	catch(SQLException e){ /* ignore the error */ }
		
		return Objects.whoAreYou(conn) + ", connAttrs=" + attrs;
	}
		

	private static String toString(ResultSet rs) throws SQLException {
		if (rs == null)
			return "null";

		Map<String, String> attrs = new HashMap<String, String>();
		
		try { attrs.put("fetchDirection", "" + rs.getFetchDirection()); } catch (SQLException e) {}
		try { attrs.put("fetchSize", "" + rs.getFetchSize()); } catch (SQLException e) {}
		try { attrs.put("concurrency", "" + rs.getConcurrency()); } catch (SQLException e) {}
		try { attrs.put("holdability", "" + rs.getHoldability()); } catch (SQLException e) {}
		try { attrs.put("type", "" + rs.getType()); } catch (SQLException e) {}
	
		try{
			if( !rs.isClosed() ){
				addWarnings( rs.getWarnings(), attrs );
				// Same as for connections: reading warnings here also clears them on the result
				// set.
				rs.clearWarnings();
			}
		}	catch(SQLException e){ /* ignore the error */ }
		
		return Objects.whoAreYou(rs) + ", rsAttrs=" + attrs;
	}


	public static String toString(Statement stmt) throws java.sql.SQLException {
		if (stmt == null) 
			return "null";
		
		Map<String, String> attrs = new HashMap<String, String>(); 
		
		try { attrs.put("fetchDirection", "" + stmt.getFetchDirection()); } catch (java.sql.SQLException e) {}
		try { attrs.put("fetchSize", "" + stmt.getFetchSize()); } catch (java.sql.SQLException e) {}
		try { attrs.put("maxFieldSize", "" + stmt.getMaxFieldSize()); } catch (java.sql.SQLException e) {}
		try { attrs.put("maxRows", "" + stmt.getMaxRows()); } catch (java.sql.SQLException e) {}
		try { attrs.put("queryTimeout", "" + stmt.getQueryTimeout()); } catch (java.sql.SQLException e) {}
		try { attrs.put("resultSetConcurrency", "" + stmt.getResultSetConcurrency()); } catch (java.sql.SQLException e) {}
		try { attrs.put("resultSetHoldability", "" + stmt.getResultSetHoldability()); } catch (java.sql.SQLException e) {}
		try { attrs.put("resultSetType", "" + stmt.getResultSetType()); } catch (java.sql.SQLException e) {}
		
		try{
			if(!stmt.isClosed()){
				addWarnings(stmt.getWarnings(), attrs);
				stmt.clearWarnings();
			}
		}	catch(java.sql.SQLException e){ /* ignore the error */ }
		return Objects.whoAreYou(stmt) + ", stmtAttrs=" + attrs;
	}

    // add the warnings from a connection, result set, or statement into a map of attributes
	private static void addWarnings(SQLWarning w, Map<String, String> attrs) throws SQLException {
		StringBuffer buf = new StringBuffer();
		while( w != null ) {
			if (buf.length() > 0)
				buf.append(",");
			buf.append("'" + w.toString() + "'");
			w = w.getNextWarning();
		}
		
		// An empty string is stored when there are no warnings, so the key is always present after
		// this call.
		attrs.put("SQLWarnings", buf.toString()); // even if empty, add it to the map so we see this attr is empty and not just forgotten
	}
	
	// doubles single quotes so the value can sit inside an SQL string literal
	private static String escapeLiteral(String value) {
		// Every library, table and schema name below passes through here before being placed
		// between quotes, e.g. O'X becomes O''X.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Returns a list of all the data tables in the libref (all lower case).
	 */
	public static List<String> getTablesInLib(Statement stmt, String lib) throws SQLException {
		List<String> tables = new ArrayList<String>();
		ResultSet rs = submitQuery(stmt, " "+
				"  select memname from dictionary.tables\n   " +
                "where libname='" + escapeLiteral(lib.toUpperCase()) + "' and memtype='DATA'");
		while (rs.next()) 
			tables.add(rs.getString("memname").trim().toLowerCase());
		rs.close();
		return tables;
	}
	
	/**
	 * Returns the names of the data tables in the libref, as the table listing of the connection
	 * of the given template gives them (all lower case).
	 */
	public static List<String> getSASTablesInLibref(String libref, org.springframework.jdbc.core.JdbcTemplate jdbcTemplate) {
		List<String> tables = new ArrayList<String>();
		for (String name : jdbcTemplate.queryForList(
				"select memname from dictionary.tables where libname = ? and memtype = 'DATA'", String.class,
				libref.toUpperCase())) {
			tables.add(name.trim().toLowerCase());
		}
		return tables;
	}

	// no memtype='DATA' filter, so views are included as well
		public static List<String> getTablesAndViewsInLib(Statement stmt, String lib) throws SQLException {
			List<String> tables = new ArrayList<String>();
			ResultSet rs = submitQuery(stmt, " "+
					"  select memname from dictionary.tables\n   " +
	                "where libname='" + escapeLiteral(lib.toUpperCase()) + "'");
			while (rs.next()) 
				tables.add(rs.getString("memname").trim().toLowerCase());
			rs.close();
			return tables;
		}
	
		public static List<String> getTablesAndViewsInPostgres(Statement stmt, String schema) throws SQLException {
			List<String> tables = new ArrayList<String>();
			ResultSet rs = submitQuery(stmt,
			    "   select table_name from information_schema.tables\n   " +
	        "where table_schema='" + escapeLiteral(schema) + "'");
			while (rs.next()) 
				tables.add(rs.getString("table_name").trim());
			rs.close();
			return tables;
		}


	/**
	 * This method return a list of all the column names in the given table (all lower case).
	 * 
	 * @param stmt
	 * @param lib
	 * @param table
	 * @return
	 * @throws SQLException
	 */
	public static List<String> getColumnNames(Statement stmt, String lib, String table) throws SQLException {
		List<String> columnNames = new ArrayList<String>();
		ResultSet rs = submitQuery(stmt,
				"  " + 
		        " select distinct name \n  " + 
				" from dictionary.columns \n  " + 
		        " where libname='" + escapeLiteral(lib.toUpperCase()) + "' and memname='" + escapeLiteral(table.toUpperCase()) + "';");
			
		while (rs.next()) {
			columnNames.add(rs.getString("name").trim().toLowerCase());
		}
		rs.close();
		
		return columnNames;
	}
	
	/**
	 * This method drops a list of tables.  
	 * 
	 * @param Statement stmt
	 * @param String tables
	 * @throws SQLException
	 */
	public static void dropTables(Statement stmt, String tables) throws SQLException {
		// tables is inserted verbatim, so it may hold a comma-separated list but is not escaped.
		JdbcHelper.submitUpdate(stmt, "" + 
				"   DROP TABLE " + tables + " \n" +
				"");
	}
	
	
	
	/**
	 * Returns the last-modified timestamp (modate) of the given data set, or null if it is not found.
	 */
	public static Double getDatasetLastModifiedTimestamp(Statement stmt, String libref, String datasetName) throws SQLException {
		Double out = null;
		ResultSet rs = submitQuery(stmt,
		    "   select modate \n "+
		    "  from dictionary.tables \n" +
		    "   where memname='" + escapeLiteral(datasetName.toUpperCase()) + "' and libname='" + escapeLiteral(libref.toUpperCase()) + "' and memtype='DATA' \n" +
		    "");
		// If several rows match, the last one read wins; no match leaves null.
		while (rs.next()) 
			out = rs.getDouble("modate");
		rs.close();
		return out;
	}
	
	
	/**
	 * Returns in a list all the database schemas in postgres (all lower case).
	 */
	public static List<String> getLowerCaseSchemasInPostgres(Statement stmt) throws Exception{
		List<String> schemas = new ArrayList<String>();
		ResultSet rs = submitQuery(stmt,
			  "   select schema_name from information_schema.schemata;"
			  );
		while (rs.next()) 
		  schemas.add(rs.getString("schema_name").trim().toLowerCase());
		rs.close();
		return schemas;
	}
	
	
	public static String getLibnameDefinitionToAccess(AtomikosNonXADataSourceBean dataSource, String dataSourceSchemaName) {
		
		DBInfo dbInfo = getHostPortDB(dataSource);
		
		// The result embeds the data source password in clear text, so it must not be logged as
		// is.
		return new StringBuilder()
		.append("postgres ")
		.append("server='").append(dbInfo.host).append("'")
		.append(" port=").append(dbInfo.port)
		.append(" " ).append("user='").append(dataSource.getUser()).append("'")
		.append(" " ).append("password='").append(dataSource.getPassword()).append("'")
		.append(" " ).append("database='").append(dbInfo.database).append("'")
		.append(" " ).append("schema='").append(dataSourceSchemaName).append("'")
		.append(" " ).append("spool=NO ")
		.toString();
	}
	
	public static String getConnectionInfo(AtomikosNonXADataSourceBean dataSource) {
		
		DBInfo dbInfo = getHostPortDB(dataSource);
		
		return new StringBuilder()
		.append("server='").append(dbInfo.host).append("'")
		.append(" port=").append(dbInfo.port)
		.append(" " ).append("user='").append(dataSource.getUser()).append("'")
		.append(" " ).append("password='").append(dataSource.getPassword()).append("'")
		.append(" " ).append("database='").append(dbInfo.database).append("'")
		.toString();
	}
	
	public static class DBInfo {		
		public String host; //IPV4 or IPV6 or DNS name
		public String port;
		public String database;
		/** The database product named in the URL, e.g. "postgresql" in jdbc:postgresql://host:5432/db. */
		public String dbType;
	}
	
	/**
	 * Extract the host, port and database from the host:port/dbname from the JDBC url 
	 * @param dataSource
	 * @return
	 */
	//CHECKSTYLE.OFF: NestedIfDepth
	public static DBInfo getHostPortDB(AtomikosNonXADataSourceBean dataSource) {
		
		DBInfo dbInfo = new DBInfo();
		
		String jdbcurl = dataSource.getUrl();		
			
		int iLastSlash = jdbcurl.lastIndexOf('/');
		if(iLastSlash==-1) {
			throw new RuntimeException("Cannot find database in JDBC URL:" + jdbcurl);
		}
		dbInfo.database = jdbcurl.substring(iLastSlash+1);
		String[] urlParts = jdbcurl.split(":");
		dbInfo.dbType = urlParts.length > 1 ? urlParts[1] : null;
		
		// The host part starts after the first "//"; a URL whose only slash is the database
		// separator fails here, not earlier.
		int iSlashSlash = jdbcurl.indexOf("//");
		if(iSlashSlash==-1) {
				throw new RuntimeException("Cannot find host in JDBC URL:" + jdbcurl);
		}
		
		String hostPort =  jdbcurl.substring(iSlashSlash+2, iLastSlash);
		
		// The last colon is used so an IPv6 host such as "[::1]:5432" splits into "[::1]" and
		// "5432".
		int iColon = hostPort.lastIndexOf(':');
		// A URL with no explicit port is rejected; no default port is assumed.
		if(iColon==-1) {
			throw new RuntimeException("Cannot find port in JDBC URL:" + jdbcurl);
		}
		
		dbInfo.host = hostPort.substring(0, iColon);
		
		//If this is an IPV6 address in brackets, remove the brackets
		if(dbInfo.host.startsWith("[") && dbInfo.host.endsWith("]")) {
			dbInfo.host = dbInfo.host.substring(1, dbInfo.host.length()-1);
		}
		
		dbInfo.port = hostPort.substring(iColon+1);
		
		return dbInfo;	
	}
	//CHECKSTYLE.ON: NestedIfDepth
}
