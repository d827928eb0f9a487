/*
 * Wraps an Atomikos non-XA data source bean, picks the schema name from a system property with a
 * fallback that depends on the database, and then brings that schema up to date. The constructor
 * sets the pool's test query for the database. On Oracle it is a session setting; on PostgreSQL it
 * sets search_path to the chosen schema. After injection, init runs a RollingSchemaManager over
 * the classpath SQL, starting from a baseline version. It adds optional extra SQL folders from a
 * system property and from the web application's WEB-INF/sql directory, so the servlet context
 * must be injected before init runs.
 */
package com.ralnoro.risk.modimp.jdbc;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.schema.RollingSchemaManager;

import java.util.Set;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class AbstractDataSourceProvider implements DataSourceProvider {

  private static final Logger logger = Logger.getLogger(AbstractDataSourceProvider.class);
	private static final String BASELINE_SCHEMA_VERSION = "2.1.0";
  private static final String SCHEMA_SQL_CLASSPATH = "com/ralnoro/risk/modimp/schema";
	private static final String WEB_INF_SQL_LOCATION = "/WEB-INF/sql";
	private static final String EXTRA_SQL_LOCATION_PROPERTY = "com.ralnoro.risk.modimp.extra_sql_location";
  private static final String PUBLIC_SCHEMA = "public";
  private static final String DEV_DATA_SOURCE_NAME_INFIX = "Bogus";
  

  private final String schemaName;
  private final AtomikosNonXADataSourceBean dataSource;
  
	@Autowired
  private ServletContext servletContext;

  protected AbstractDataSourceProvider(AtomikosNonXADataSourceBean dataSource, 
      String schemaProperty, final String defaultDevSchemaName) {

    this.dataSource = dataSource;
    logger.debug("Data source: " + dataSource.getUrl() + " as user '" + dataSource.getUser() + "'");
    
    
    String jdbcUrl = dataSource.getUrl().toLowerCase();

    String devSchemaName = defaultDevSchemaName;
    // On Oracle the fallback schema is the connecting user's name, and on deployed PostgreSQL it
    // is "public"; otherwise the supplied default stays. For example, a PostgreSQL resource named
    // with "Bogus" keeps the default. isDeployed reads the dataSource field, so that field must be
    // assigned before this point.
    if (jdbcUrl.startsWith("jdbc:oracle")) {
      devSchemaName =  dataSource.getUser();
      dataSource.setTestQuery("ALTER session SET nls_length_semantics=CHAR");
    } else if (isDeployed() && jdbcUrl.startsWith("jdbc:postgresql")) {
      devSchemaName = PUBLIC_SCHEMA;
    }

    schemaName = System.getProperty(schemaProperty, devSchemaName);

    // When the pool runs this test query, the connection resolves unqualified table names in the
    // chosen schema.
    if (dataSource.getUrl().startsWith("jdbc:postgresql")) {
      logger.debug("Setting schema name to " + schemaName);
      dataSource.setTestQuery("set search_path to " + schemaName);
    }
  }

  @PostConstruct
  private void init() {
    checkSchema();
  }
  
  /**
   * Deployment is judged only by the unique resource name: any name containing "Bogus" counts as a
   * development source.
   */
  protected boolean isDeployed() {
    return !dataSource.getUniqueResourceName().contains(DEV_DATA_SOURCE_NAME_INFIX);
  }

  private void checkSchema() {
    final RollingSchemaManager rollingSchemaManager = new RollingSchemaManager(dataSource, schemaName, SCHEMA_SQL_CLASSPATH);
    rollingSchemaManager.setBaselineVersion(BASELINE_SCHEMA_VERSION);
    addExternalLocations(rollingSchemaManager);
    rollingSchemaManager.run();
  }
  
  /**
   * Locations are added in order: the system-property location first, then the real path of
   * WEB-INF/sql, and the latter only if that directory lists resources. If the container cannot
   * map it to a file path, only an error is logged and the schema run goes on without it.
   */
  private void addExternalLocations(RollingSchemaManager rollingSchemaManager) {

    String extraSqlLocation = System.getProperty(EXTRA_SQL_LOCATION_PROPERTY);
    if (extraSqlLocation != null) {
      rollingSchemaManager.addExtraLocation(extraSqlLocation);
    }

    Set<String> webinfSqlResourcePaths = servletContext.getResourcePaths(WEB_INF_SQL_LOCATION);
    if (webinfSqlResourcePaths != null && webinfSqlResourcePaths.size() > 0) {
      String realPath = servletContext.getRealPath(WEB_INF_SQL_LOCATION);
      if (realPath != null) {
        rollingSchemaManager.addExtraLocation(realPath);
      } else {
        logger.error("Failed to obtain real path for " + WEB_INF_SQL_LOCATION);
      }
    }
  }

  @Override
  public String getSchemaName() {
    return schemaName;
  }

  @Override
  public DataSource getDataSource() {
    return dataSource;
  }

}
