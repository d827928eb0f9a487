package com.ralnoro.risk.modimp.jdbc;

import javax.sql.DataSource;

/**
 * Hooked to allow a way to perform needed initialization across other components
 */
public interface DataSourceInitializer {

    /**
     * Called before schema migration with the same data source, schema name and URL.
     */
    void preInitialize(DataSource dataSource, String schemaName, String url);

    /**
     * Called after schema migration has run.
     */
    void postInitialize(DataSource dataSource, String schemaName, String url);
}
