/*
 * Wraps one Atomikos non-XA data source with small JDBC helpers: choosing the schema, detecting
 * Oracle, reading sequence values, looking up column and index names, and totalling batch inserts.
 * The data-source constructor picks the schema and stores the instance in the static jdbcUtil
 * field, so readers of that field see the most recently constructed instance. Connections are
 * taken and returned through Spring's DataSourceUtils, so a connection bound to a running Spring
 * transaction is reused rather than opened and closed here.
 */
package com.ralnoro.stress.jdbc;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.schema.DatabaseInfo;
import com.ralnoro.stress.util.CaseInsensitiveSet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class JdbcUtil {
	private final static Log log = LogFactory.getLog(JdbcUtil.class);
	private String schemaName;
	private AtomikosNonXADataSourceBean dataSource;
	
	/**
	 * Assigned only by the data-source constructor; it stays null if only the no-argument
	 * constructor has run.
	 */
	public static JdbcUtil jdbcUtil;
	
	public JdbcUtil() {}
	
	public JdbcUtil(AtomikosNonXADataSourceBean dataSource) {
		this.dataSource = dataSource;
		
		DatabaseInfo dbInfo = DatabaseInfo.fetchDatabaseInfo(dataSource);
		// The system property wins. Otherwise an Oracle database uses the connection user as
		// schema, because Oracle schemas belong to users, and any other database uses "public".
		String schemaFromProperty = System.getProperty("com.ralnoro.stress.rest.jdbc.schemaName");
		if (schemaFromProperty != null) {
			setSchemaName(schemaFromProperty);
		}
		else {
			setSchemaName(dbInfo.getDbName().contains("oracle") ? dataSource.getUser() : "public");
		}
		jdbcUtil = this;
	}
	
	public AtomikosNonXADataSourceBean getDataSource() {
		return this.dataSource;
	}
	
	public String getSchemaName() {
		return this.schemaName;
	}
	
	public Connection getConnection() throws SQLException {
		return DataSourceUtils.getConnection(this.dataSource);
	}
	
	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}
	
	public boolean isOracle() {
		return isOracle(dataSource);
	}

	public boolean isOracle(JdbcTemplate jt) {
		return isOracle((AtomikosNonXADataSourceBean) jt.getDataSource());
	}
	
	/**
	 * Looks at the driver class name, while the constructor checks the database name from
	 * DatabaseInfo; both are case-sensitive matches on "oracle".
	 */
	public boolean isOracle(AtomikosNonXADataSourceBean ds) {
		return (ds.getDriverClassName().contains("oracle"));
	}
	
	public int executeUpdate(DataSource ds, String sql) throws SQLException {
		Connection connection = null;
		Statement stmt = null;
		try {
			connection = DataSourceUtils.getConnection(ds);
			stmt = connection.createStatement();
			return stmt.executeUpdate(sql);
		} finally {
			if (stmt != null) stmt.close();
			if (connection != null) {
				DataSourceUtils.releaseConnection(connection, ds);
			}
		}
		
	}
	
	public static CaseInsensitiveSet getColumnNames(DataSource ds, String tableName) throws SQLException {
		CaseInsensitiveSet names = new CaseInsensitiveSet();
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = DataSourceUtils.getConnection(ds);
			stmt = conn.createStatement();
			// "where 0=1" matches no row, so only the metadata is read. Closing the statement in
			// the finally block also closes this result set.
			ResultSet rs = stmt.executeQuery("select * from "+tableName+" where 0=1");
			ResultSetMetaData rsmd = rs.getMetaData();
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				names.add(rsmd.getColumnName(i));
			}
			return names;
		} finally {
			if (stmt != null) stmt.close();
			if (conn !=null) DataSourceUtils.releaseConnection(conn, ds);
		}
	}

	/**
	 * The names of the indexes in this service's schema (Oracle: the connection user's indexes;
	 * otherwise pg_indexes of the schema), compared without case.
	 */
	public CaseInsensitiveSet getIndexNamesCreatedInOurSchema() {
		JdbcTemplate jt = new JdbcTemplate(dataSource);
		List<String> names = isOracle()
				? jt.queryForList("select index_name from user_indexes", String.class)
				: jt.queryForList("select indexname from pg_indexes where schemaname = ?", String.class, getSchemaName());
		return new CaseInsensitiveSet(names);
	}

	/**
	 * Doubles each single quote for use inside a SQL string literal, so it's becomes it''s.
	 * Returns null for null and the same string when it has no quote.
	 */
	public String dupeQuote(String s) {
		if (s == null) return null;
		if (s.indexOf('\'') == -1) return s;
		return s.replaceAll("'", "''");
	}

	public int getNextVal(String seq) {
		return getNextVal(dataSource, seq);
	}
	
	public int getNextVal(AtomikosNonXADataSourceBean dataSource, String seq) {
		// A name not ending in "_seq" (any case) gets "_sk_seq" appended. For example, "account"
		// becomes "select account_sk_seq.nextval from dual" on Oracle and "select
		// nextval('account_sk_seq')" elsewhere.
		if (!seq.toLowerCase().endsWith("_seq")) seq += "_sk_seq";
		String sql = (isOracle(dataSource)) ? "select " + seq + ".nextval from dual":"select nextval('"+seq+"')";
		return new JdbcTemplate(dataSource).queryForObject(sql, Integer.class);
	}
	
	/**
	 * tableName is used only in the debug message.
	 */
	public int executeBatchUpdate(NamedParameterJdbcTemplate namedParameterJdbcTemplate, String tableName, String notificationRuleInsertSql, List<SqlParameterSource> paramsList) {
		int[] rows = namedParameterJdbcTemplate.batchUpdate(notificationRuleInsertSql, paramsList.toArray(new SqlParameterSource[0]));
		int totalRows = 0;
		for(int r : rows) {
			totalRows += r;
		}
		// Drivers may report a statement's count as a negative code such as
		// Statement.SUCCESS_NO_INFO (-2). A negative sum is replaced by the number of parameter
		// sets, so three -2 entries sum to -6 and become 3.
		if (totalRows < 0) totalRows = paramsList.size();
		log.debug(tableName + ": Inserted " + totalRows + " rows");
		return totalRows;

	}
}
