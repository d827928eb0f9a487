package com.ralnoro.risk.scenariorepo.jdbc;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.schema.DatabaseInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Utilities for JDBC operations
 * 
 *
 */
public class JdbcUtil {
    private static Logger log = Logger.getLogger(JdbcUtil.class);
    private String schemaName;
    private AtomikosNonXADataSourceBean dataSource;
    /**
     * The backslash escapes the semicolon for String.split, which takes a regular expression; a
     * plain ";" splits the same way.
     */
    private static final String SQL_DELIMITER = "\\;"; // semicolon delimiter
                                                        // for SQL statements

    /**
     * Construct the JdbcUtil with a datasource
     * 
     * @param dataSource
     */
    public JdbcUtil(AtomikosNonXADataSourceBean dataSource) {
        this.dataSource = dataSource;

        // If system property "com.ralnoro.scenariorepo.jdbc.schemaName" exists, then use it.
        // Otherwise use the data source user for Oracle and "public" for other databases.
        String schemaFromProperty = System.getProperty("com.ralnoro.scenariorepo.jdbc.schemaName");
        if (schemaFromProperty != null) {
            setSchemaName(schemaFromProperty);
        } else {
            // Only reached when the system property is absent; the database product name decides
            // between the user's own schema and "public".
            DatabaseInfo dbInfo = DatabaseInfo.fetchDatabaseInfo(dataSource);
            setSchemaName(dbInfo.getDbName().contains("oracle") ? dataSource.getUser() : "public");
        }
    }

    /**
     * get data source
     */
    public AtomikosNonXADataSourceBean getDataSource() {
        return dataSource;
    }

    public Connection getConnection() throws SQLException {
        return DataSourceUtils.getConnection(dataSource);
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        log.debug("Setting schema name to " + schemaName);
        this.schemaName = schemaName;

        // The schema name is concatenated into the statement unquoted, so it must already be a
        // valid identifier for the target database. Because it is set as the pool's test query, it
        // runs whenever the pool validates a connection, which keeps each pooled session on this
        // schema.
        String testQuery = isOracle() ? "ALTER SESSION SET CURRENT_SCHEMA = " + schemaName + " NLS_DATE_FORMAT = 'YYYY-MM-DD'"
                : "set search_path to " + schemaName;

        dataSource.setTestQuery(testQuery);
    }

    /**
     * Determine is this utility's data source is an Oracle data source.
     * 
     * @return
     */
    public boolean isOracle() {
        return isOracle(dataSource);
    }

    /**
     * Determine is jdbcTemplate is wrapping an Oracle data source.
     * 
     * @param jdbcTemplate
     * @return
     */
    public static boolean isOracle(JdbcTemplate jdbcTemplate) {
        return isOracle((AtomikosNonXADataSourceBean) jdbcTemplate.getDataSource());
    }

    /**
     * Determine is dataSource is an Oracle data source.
     * 
     * @param dataSource
     * @return
     */
    public static boolean isOracle(AtomikosNonXADataSourceBean dataSource) {
        // Matches on the driver class name, not the product name the constructor checks, so the
        // two tests can disagree for an unusual driver.
        return dataSource.getDriverClassName().contains("oracle");
    }

    /**
     * Execute the sql script read from input stream. Each individual SQL
     * statement should be separated by a semicolon; a doubled semicolon is
     * kept as part of the statement.
     * 
     * @param is
     *            SQL SCRIPT
     * @param dataSource
     */
    public static void executeFile(InputStream is, DataSource dataSource, String schemaName) {
        log.debug("Executing SQL script from stream ...");

        String script = readTextFile(is);
        log.debug("Executing script: \n" + script);

        // Splitting on ";" yields an empty element between two adjacent semicolons: "a;;b;c" gives
        // ["a", "", "b", "c"]. Trailing empty strings are dropped by split.
        String[] snippets = script.split(SQL_DELIMITER);

        Connection connection = null;
        Statement stmt = null;

        try {
            try {
                connection = DataSourceUtils.getConnection(dataSource);

                stmt = connection.createStatement();

                String sql = "";
                for (int i = 0; i < snippets.length; i++) {
                    // An empty next element marks a doubled semicolon. One semicolon is restored,
                    // the empty element is skipped, and the text keeps accumulating into the same
                    // statement. For "a;;b;c" this batches "a;b;" and then "c;".
                    if (i < snippets.length - 1 && snippets[i + 1].length() == 0) {
                        sql += (snippets[i] + ";");
                        i++;
                    } else {
                        sql += snippets[i];
                        sql = sql.trim();
                        // Whitespace-only pieces, such as the tail after the final semicolon, are
                        // skipped so no empty statement is batched.
                        if (sql.length() == 0)
                            continue;

                        // The terminating semicolon is put back on every statement, so the driver
                        // must accept it.
                        stmt.addBatch(sql + ";");
                        sql = "";
                    }
                }

                // All statements go as one batch on one connection. Whether earlier statements
                // persist after a later one fails depends on the connection's auto-commit and
                // transaction state.
                stmt.executeBatch();
            }

            finally {
                if (stmt != null) {
                    stmt.close();
                }
                if (connection != null) {
                    // This closes the connection directly instead of releasing it through
                    // DataSourceUtils.
                    connection.close();
                }
            }

        } catch (SQLException e) {
            // 'e' or its 'next exception' sometimes has the info on the
            // underlying error to help debug.
            System.out.print("e.getNextException() = " + e.getNextException());
            // SQL failures surface unchecked; callers receive a RuntimeException wrapping the
            // SQLException.
            throw new RuntimeException(e);
        }
    }

    // read text file and return the string
    private static String readTextFile(InputStream is) {
        try {
            // The stream is decoded as UTF-8 whatever the platform default is, and it is closed
            // here once fully read.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "utf-8"));

            char[] inbuf = new char[4096];
            int charCount = bufferedReader.read(inbuf);
            StringBuffer buf = new StringBuffer();

            while (charCount != -1) {
                String chunk = new String(inbuf, 0, charCount);
                buf.append(chunk);
                charCount = bufferedReader.read(inbuf);
            }
            bufferedReader.close();
            is.close();

            return buf.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Simplified interface from JdbcTemplate--just return number of rows
     * affected.
     * 
     * @param ds
     * @param sql
     * @return
     * @throws SQLException
     */
    public static int executeUpdate(DataSource ds, String sql) throws SQLException {
        Connection connection = null;
        Statement stmt = null;

        try {
            connection = DataSourceUtils.getConnection(ds);
            stmt = connection.createStatement();
            // Returns the driver's affected-row count; statements that return no rows report 0.
            return stmt.executeUpdate(sql);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }

    /*
     * Doubles single quotes for use in an SQL string literal
     */
    public static String dupeQuote(String s) {

        // Skips the regex replace when there is nothing to double. A null s throws
        // NullPointerException.
        if (s.indexOf('\'') == -1) {
            return s;
        }

        return s.replaceAll("'", "''");
    }

    /**
     * Returns a string representation of a boolean value.
     * 
     * @param b
     *            The boolean value
     * @return stringValue The string value
     */
    public static String stringValue(boolean b) {
        return (b) ? "Y" : "N";
    }

    /**
     * Returns the boolean value of a "Y"/"N" string.
     * 
     * @param value
     *            The string value
     * @return true if the value is "Y" (ignoring case)
     */
    public static boolean booleanValue(String value) {
        // Any value other than "Y" or "y", including null, maps to false.
        return "Y".equalsIgnoreCase(value);
    }

}
