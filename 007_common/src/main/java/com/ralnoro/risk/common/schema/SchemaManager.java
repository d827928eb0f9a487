/*
 * Holds a data source and a schema name, both set at construction and exposed only through the
 * getters.
 */
package com.ralnoro.risk.common.schema;

import javax.sql.DataSource;

public abstract class SchemaManager {
	private final DataSource dataSource;
	private final String schemaName;

	public SchemaManager(DataSource dataSource, String schemaName) {
        this.dataSource = dataSource;
        this.schemaName = schemaName;
    }

	public DataSource getDataSource() { return dataSource; }
	public String getSchemaName() { return schemaName; }

	
	
}
