/*
 * Builds the shared data-source setup for the ModInv database, reading the schema from the
 * property below or using modinv_data outside deployment.
 */
package com.ralnoro.risk.modinv.jdbc;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;

/**
 * Provides connections to the ModInv postgresql database.
 */
public class ModInvDataSourceProvider extends AbstractDataSourceProvider
{
  private static final String DEFAULT_DEV_SCHEMA = "modinv_data";
  /**
   * A system property with this name overrides the schema in every environment.
   */
  private static final String SCHEMA_NAME_PROPERTY = "com.ralnoro.risk.modinv.schemaName";

  public ModInvDataSourceProvider(AtomikosNonXADataSourceBean dataSource)
  {
    super(dataSource, SCHEMA_NAME_PROPERTY, DEFAULT_DEV_SCHEMA);
  }
}
