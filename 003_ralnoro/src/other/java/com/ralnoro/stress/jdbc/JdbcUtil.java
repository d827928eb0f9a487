/*
 * Wraps an Atomikos non-XA data source together with a chosen schema name. It adds static helpers
 * that detect Oracle, run an update statement, double the quotes in literals and draw the next
 * value from a database sequence, with the SQL syntax picked by the Oracle check.
 */
package com.ralnoro.stress.jdbc;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.schema.DatabaseInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class JdbcUtil {

    private String schemaName;
    private AtomikosNonXADataSourceBean dataSource;

    public JdbcUtil() {

    }

    public JdbcUtil(AtomikosNonXADataSourceBean dataSource) {
        this.dataSource = dataSource;
        DatabaseInfo dbInfo = DatabaseInfo.fetchDatabaseInfo(dataSource);

        // The system property takes precedence. Otherwise an Oracle database uses the connecting
        // user as the schema and any other database uses public.
        String schemaFromProperty = System.getProperty("com.ralnoro.stress.rest.jdbc.schemaName");
        if (schemaFromProperty != null) {
            setSchemaName(schemaFromProperty);
        } else {
            setSchemaName(dbInfo.getDbName().contains("oracle") ? dataSource.getUser() : "public");
        }
    }

	public AtomikosNonXADataSourceBean getDataSource() {
		return dataSource;
	}
	
    public String getSchemaName() {
        return schemaName;
    }

    /**
     * Goes through DataSourceUtils, so within a Spring-managed transaction the connection bound to
     * that transaction is returned.
     */
    public Connection getConnection() throws SQLException {
        return DataSourceUtils.getConnection(dataSource);
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public boolean isOracle() {
        return isOracle(dataSource);
    }

    public static boolean isOracle(JdbcTemplate jdbcTemplate) {
    	// Requires the template's data source to be an AtomikosNonXADataSourceBean. The check is a
    	// case-sensitive match on the driver class name.
    	return isOracle((AtomikosNonXADataSourceBean)jdbcTemplate.getDataSource());
    }
    
    public static boolean isOracle(AtomikosNonXADataSourceBean dataSource) {
        return dataSource.getDriverClassName().contains("oracle");
    }
    
    public static int executeUpdate(DataSource ds, String sql) throws SQLException {
		Connection connection = null;
		Statement stmt = null;
		try {
			connection = DataSourceUtils.getConnection(ds);
			stmt = connection.createStatement();
			// Releases the connection through DataSourceUtils rather than closing it directly.
			return stmt.executeUpdate(sql);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			if (connection != null) {
				DataSourceUtils.releaseConnection(connection, ds);
			}
		}
    }

	/**
	 * Do a simple transformation on string literals to protect them 
	 * in a SQL statement. Though some current callers may provide
	 * wholly-quoted Strings, the general assumption is that a literal
	 * might not be surrounded by quotes.
	 *  
	 * TODO: Deal with corner-cases; e.g. escape char prefixing
	 */
	public static String dupeQuote (String s) {
		if (s == null) return null;
		if (s.indexOf('\'') == -1) return s;
		// Doubles each single quote, so O'Neil becomes O''Neil; null and strings without quotes
		// are returned unchanged.
		return s.replaceAll("'", "''");
	}

	public int getNextVal(String seq) {
		return getNextVal(dataSource, seq);
	}
    
	public static int getNextVal(AtomikosNonXADataSourceBean dataSource, String seq) {
        // A name without a _seq ending, compared case-insensitively, gets _sk_seq appended. For
        // example, project becomes project_sk_seq, which is queried as project_sk_seq.nextval on
        // Oracle and as nextval('project_sk_seq') elsewhere.
        if (!seq.toLowerCase().endsWith("_seq")) {
        	seq += "_sk_seq";
        }
        String sql = isOracle(dataSource) ? "select " + seq + ".nextval from dual" : "select nextval('" + seq + "')";
    	return new JdbcTemplate(dataSource).queryForObject(sql, Integer.class);
	}

}
