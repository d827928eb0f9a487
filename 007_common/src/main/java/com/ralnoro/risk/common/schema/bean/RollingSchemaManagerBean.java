package com.ralnoro.risk.common.schema.bean;

import com.ralnoro.risk.common.schema.RollingSchemaManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.ServletContextAware;

/**
 * This is a Spring-oriented subclass of {@link RollingSchemaManager} that
 * implements the ServletContextAware interface, in order to allow the schema
 * file locations to be easily configured.
 * <p>
 * Besides the classpath location, there are two further ways to specify where
 * the SQL files that build the schema are located.
 * <ul>
 * <li>The webInfSqlLocation property names a folder inside the web application
 * that holds SQL files; it is used when that folder has any content.</li>
 * <li>When the extraSqlLocationProperty property is defined, its value will be
 * used as a Java system property name whose own value is the directory
 * where extra SQL files used for the schema are located.  For instance, if
 * extraSqlLocationProperty is &quot;foo.bar&quot;, then the system property &quot;foo.bar&quot;
 * is looked up when launched with e.g. <tt>java -Dfoo.bar=/some/extra/dir</tt> and the extra SQL files
 * are found in the <tt>/some/extra/dir</tt> directory.</li>
 * </ul>
 *
 */
public class RollingSchemaManagerBean extends RollingSchemaManager implements ServletContextAware {
	private static final Log log = LogFactory.getLog(RollingSchemaManagerBean.class);
	
	private ServletContext servletContext = null;
	private String extraSqlLocationProperty;
	private String webInfSqlLocation;
	
	
	@Autowired
	public RollingSchemaManagerBean(DataSource dataSource, String sqlFileClasspath, String baselineSchemaVersion) {
		// The schema name must be known before super() runs, hence the static lookup; this opens a
		// connection on the given data source during construction.
		super(dataSource, getSchemaName(dataSource), sqlFileClasspath);
		setBaselineVersion(baselineSchemaVersion);
	}
	
	
	/**
	 * Calls the parent method, but first adding all the external locations.
	 */
	@Override
	@PostConstruct
	public String run() {
		// External locations must be registered before super.run() so the parent sees them when it
		// builds the schema; adding them afterwards would have no effect on this run.
		addExternalLocations();
		String version = super.run();
		return version;
	}
	
	
	private void addExternalLocations() {
		// check for a Java system property whose value is an extra SQL directory
		if (extraSqlLocationProperty != null) {
			// An unset system property is ignored; an empty one is passed through as a location.
			String extraSqlLocation = System.getProperty(extraSqlLocationProperty);
			if (extraSqlLocation != null) {
				addExtraLocation(extraSqlLocation);
			}
		}
		
		// check for a non-empty SQL folder inside the web application
		if (servletContext != null && webInfSqlLocation != null) {
			// getResourcePaths returns null or an empty set when the folder is absent or empty, so
			// in that case no location is added and nothing is logged.
			Set<String> webinfSqlResourcePaths = servletContext.getResourcePaths(webInfSqlLocation);
			if (webinfSqlResourcePaths != null && webinfSqlResourcePaths.size() > 0) {
				// getRealPath can be null when the application runs from an unexpanded archive;
				// that case is logged and the folder is skipped.
				String realPath = servletContext.getRealPath(webInfSqlLocation);
				if (realPath != null){
					addExtraLocation(realPath);
				} else {
					log.error("Failed to obtain real path for " + webInfSqlLocation);
				}
			}
		}
	}
	
	
	/**
	 * Retrieve the schema name from the database.  If this is an Oracle db,
	 * then retrieve user name of the schema.  If this is Postgres or any other
	 * db, default to using 'public'.
	 * @param dataSource
	 * @return name - The Schema name to use
	 */
	private static String getSchemaName(DataSource dataSource){
		// Any SQLException, or a product name without "oracle", leaves this default in place.
		String schemaName = "public";
		
		try (Connection conn = dataSource.getConnection()) {
			DatabaseMetaData md = conn.getMetaData();
			if( md.getDatabaseProductName().toLowerCase().contains("oracle") ){
				// For Oracle the schema is the connecting user's name as reported by the driver
				// metadata.
				schemaName = md.getUserName();
			}
		} catch (SQLException e) {
			//no schema name, default to public
		}
		
		return schemaName;			
	}

	
	// fields
	
	public String getWebInfSqlLocation() { return webInfSqlLocation; }
	public void setWebInfSqlLocation(String webInfSqlLocation) { this.webInfSqlLocation = webInfSqlLocation; }
	public String getExtraSqlLocationProperty() { return extraSqlLocationProperty; }
	public void setExtraSqlLocationProperty(String extraSqlLocationProperty) { this.extraSqlLocationProperty = extraSqlLocationProperty; }
	
	
	@Override
	public void setServletContext(ServletContext servletContext) { this.servletContext = servletContext; }

}
