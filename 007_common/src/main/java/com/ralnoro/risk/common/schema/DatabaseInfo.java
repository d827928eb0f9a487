/*
 * Holds database traits read once from JDBC metadata and used by SQL preprocessors and schema
 * code. The traits are final and fixed at construction.
 */
package com.ralnoro.risk.common.schema;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Database properties read from the JDBC metadata.
 * @see DatabaseInfo#fetchDatabaseInfo(DataSource)
 */
public class DatabaseInfo {
    private final boolean ddlTransactionSupported;
    private final String dbName;
    private final boolean lowerCaseIdentifiers;
    private final boolean upperCaseIdentifiers;

    /**
     * Factory method to fetch database info given a datasource.
     */
    static public DatabaseInfo fetchDatabaseInfo(DataSource dataSource) {
        // JdbcTemplate opens the connection, runs the callback and releases the connection
        // afterwards.
        return new JdbcTemplate(dataSource).execute(new ConnectionCallback<DatabaseInfo>() {
            @Override
            public DatabaseInfo doInConnection(Connection connection) throws SQLException, DataAccessException {
                DatabaseMetaData metaData = connection.getMetaData();
                // DDL counts as transactional only if it neither forces an implicit commit nor is
                // ignored inside a transaction; either of these makes the flag false.
                final boolean ddlTransactionSupported = !metaData.dataDefinitionCausesTransactionCommit() && !metaData.dataDefinitionIgnoredInTransactions();
                // The product name is lower-cased so that prefix checks work. For example,
                // "PostgreSQL" becomes "postgresql", which isMultistatementSupported accepts.
                final String dbName = metaData.getDatabaseProductName().toLowerCase();

                return new DatabaseInfo(
                        ddlTransactionSupported,
                        dbName,
                        metaData.storesLowerCaseIdentifiers(),
                        metaData.storesUpperCaseIdentifiers());
            }
        });
    }

    public DatabaseInfo(boolean ddlTransactionSupported, String dbName, boolean lowerCaseIdentifiers, boolean upperCaseIdentifiers){
        this.ddlTransactionSupported = ddlTransactionSupported;
        this.dbName = dbName;
        this.lowerCaseIdentifiers = lowerCaseIdentifiers;
        this.upperCaseIdentifiers = upperCaseIdentifiers;
    }

    public boolean isMultistatementSupported(){
        // Only names that start with "postgresql" return true.
        return dbName.startsWith("postgresql");
    }

    /**
     * @return boolean value telling if DDL statements participate in
     * transactions
     */
    public boolean isDdlTransactionSupported() {
        return ddlTransactionSupported;
    }

    public String getDbName() {
        return dbName;
    }

    public boolean isLowerCaseIdentifiers() {
        return lowerCaseIdentifiers;
    }

    public boolean isUpperCaseIdentifiers() {
        return upperCaseIdentifiers;
    }
}
