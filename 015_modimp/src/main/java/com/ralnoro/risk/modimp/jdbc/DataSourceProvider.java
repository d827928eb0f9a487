/*
 * Pairs a data source with the schema name its tables live in.
 */
package com.ralnoro.risk.modimp.jdbc;

import javax.sql.DataSource;

public interface DataSourceProvider {

  public abstract String getSchemaName();

  public abstract DataSource getDataSource();

}
