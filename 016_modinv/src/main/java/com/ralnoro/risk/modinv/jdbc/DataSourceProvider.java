package com.ralnoro.risk.modinv.jdbc;

import javax.sql.DataSource;

/**
 * Interface to represent the basic methods we want to perform
 */
public interface DataSourceProvider
{
  /**
   * Returns the database schema to use.
   *
   * @return The name of the DB_SCHEMA.
   */
  String getSchemaName();

  /**
   * Returns the data source.
   *
   * @return DataSource
   */
  DataSource getDataSource();
}
