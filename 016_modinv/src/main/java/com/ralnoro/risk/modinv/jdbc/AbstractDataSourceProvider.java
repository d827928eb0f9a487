/*
 * Wraps a pooled data source and settles which database schema it serves. The schema name comes
 * from a system property, defaulting to "public" when deployed or to a name supplied by the
 * subclass otherwise. The constructor points the pool's test query at that schema. When deployed,
 * it then counts the schema's tables and, if there are none, builds the schema from a create
 * script and a seed script on the classpath. Deployment is inferred from the resource name not
 * containing a marker word. Callers then read the schema name and data source through the
 * interface getters.
 */
package com.ralnoro.risk.modinv.jdbc;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;

import java.io.InputStream;
import java.util.Scanner;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Base class to perform common logic for initializing a data source.
 */
public class AbstractDataSourceProvider implements DataSourceProvider
{
  /** Default postgresql public schema name */
  public static final String PUBLIC_SCHEMA = "public";

  private static final Logger logger = Logger.getLogger(AbstractDataSourceProvider.class);

  private static final String DEV_DATA_SOURCE_NAME_INFIX = "Bogus";
  private final String schemaName;
  private final AtomikosNonXADataSourceBean dataSource;

  protected AbstractDataSourceProvider(AtomikosNonXADataSourceBean dataSource, String schemaProperty, String defaultDevSchemaName)
  {
    this.dataSource = dataSource;
    // isDeployed reads the resource name from dataSource, so the field must be assigned on the
    // line above before this call.
    String defaultSchemaName = isDeployed() ? PUBLIC_SCHEMA : defaultDevSchemaName;
    schemaName = System.getProperty(schemaProperty, defaultSchemaName);
    logger.debug("Setting schema name to " + schemaName);
    // Connections validated with this test query get their search path set to the chosen schema,
    // so unqualified table names resolve there.
    dataSource.setTestQuery("set search_path to " + schemaName);
    checkSchema();
  }

  private void checkSchema()
  {
    // Only check (and initialize if empty) the schema when deployed.
    if (isDeployed())
    {
      JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
      // A result of zero means the schema has no tables or does not exist yet, and both cases
      // trigger initialization below.
      int count = jdbcTemplate.queryForObject("select count(*) from information_schema.tables where table_schema=?", Integer.class, schemaName);
      logger.debug("Schema " + schemaName + " table count is: " + count);
      if (count == 0)
      {
        recreateSchema(jdbcTemplate);
      }
    }
  }

  /**
   * Checks if the data source is deployed.
   *
   * @return True if this data source is deployed (detection is based on the un-deployed version containing
   * {@value DEV_DATA_SOURCE_NAME_INFIX} in the name).
   */
  protected boolean isDeployed()
  {
    return !dataSource.getUniqueResourceName().contains(DEV_DATA_SOURCE_NAME_INFIX);
  }

  private void recreateSchema(JdbcTemplate jdbcTemplate)
  {
    // The create script must run before the seed script, because seeding inserts into the tables
    // it creates.
    runSqlScript(jdbcTemplate, "/create_pgtables.sql");
    runSqlScript(jdbcTemplate, "/seed_pgtables.sql");

    logger.info("Successfully initialized schema " + schemaName);
  }

  protected void runSqlScript(JdbcTemplate jdbcTemplate, String scriptFileToRun)
  {
    InputStream sqlInputStream = this.getClass().getResourceAsStream(scriptFileToRun);
    if (sqlInputStream == null)
    {
      throw new RuntimeException("Could not find SQL file to initialize schema: " + scriptFileToRun);
    }
    logger.info("Running script on schema " + schemaName + ": " + scriptFileToRun);
    Scanner scanner = new Scanner(sqlInputStream);
    try
    {
      // The end-of-input delimiter makes next() return the whole script as one string, so it is
      // sent in a single execute call; an empty file makes next() throw.
      String seedSql = scanner.useDelimiter("\\Z").next();
      jdbcTemplate.execute(seedSql);
    }
    finally
    {
      // Closing the scanner also closes the underlying resource stream.
      scanner.close();
    }
  }

  @Override
  public String getSchemaName()
  {
    return schemaName;
  }

  @Override
  public DataSource getDataSource()
  {
    return dataSource;
  }
}
