/*
 * Feeds this module's schema property and development default into the shared provider logic. On
 * Oracle the default gives way to the user name, and on deployed PostgreSQL to "public".
 */
package com.ralnoro.risk.modimp.jdbc;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;

/**
 * The schema comes from com.ralnoro.risk.modimp.schemaName, else modimp_data in development.
 */
public class ModImpDataSourceProvider extends AbstractDataSourceProvider {
  
  private static final String DEFAULT_DEV_SCHEMA = "modimp_data";
  private static final String SCHEMA_NAME_PROPERTY = "com.ralnoro.risk.modimp.schemaName";
  
  public ModImpDataSourceProvider(AtomikosNonXADataSourceBean dataSource) {
    super(dataSource, SCHEMA_NAME_PROPERTY, DEFAULT_DEV_SCHEMA);
  }

}
