package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.config.ConfigurationResolver;
import com.ralnoro.risk.common.web.RiskSessionHolder;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Concrete class implementation of GridConfigurationService, which contains
 * service API for retrieving the grid metadata configuration settings.
 */
public class GridConfigurationServiceImpl implements GridConfigurationService {

	public static final String GRID_INSTALL_LOC_KEY = "risk.grid.path";
	public static final String GRID_NODES_KEY = "risk.grid.nodes";
	public static final String GRID_THREADS_KEY = "risk.grid.threads";
	
	@Autowired
	private ConfigurationResolver configurationResolver;
	
	@Override
	public String getGridPathPrefix() throws Exception {
		String value = getProperty(GRID_INSTALL_LOC_KEY);
		return value;
	}
	
	@Override
	public Integer getGridNNodes() throws Exception {
		// getProperty returns "" rather than null when a key is missing, so the null check rarely
		// applies and the empty check below does the work.
		String value = getProperty(GRID_NODES_KEY);
		// null means use default options
		if (value == null) {
			return null;
		}
		value = value.trim();
		if (value.trim().length() == 0) {
			return null;
		}
		// ALL means use ALL of the grid nodes
		if (value.equalsIgnoreCase("ALL")) {
			// -999 is the sentinel documented in the interface for using all grid nodes, and it is
			// matched case-insensitively as ALL.
			return -999;
		}
		try {
			// A non-numeric value such as "4x" gives null, so the job submission default applies.
			// Negative numbers other than -999 are passed through unchanged.
			Integer num = Integer.parseInt(value.trim());
			return num;
		} catch (Exception e) {
			// could not parse metadata property. return null to cause the
			// default option of the job submission api to be used
			return null;
		}
		
	}
	
	@Override
	public Integer getGridNThreads() throws Exception {
		String value = getProperty(GRID_THREADS_KEY);
		// null means use default options
		if (value == null) {
			return null;
		}
		if (value.trim().length() == 0) {
			return null;
		}
		try {
			// Unlike the node count, ALL is not accepted here. It fails to parse and gives null.
			Integer num = Integer.parseInt(value.trim());
			return num;
		} catch (Exception e) {
			// could not parse metadata property. return null to cause the
			// default option of the job submission api to be used
			return null;
		}
		
	}
	
	/**
	 * Gets a grid metadata property value from the application properties of
	 * the current <code>RiskSession</code>.
	 * 
	 * @param configurationKey
	 *            The name of the configuration property in metadata to retrieve.
	 * @return The value of the metadata attribute, or an empty string if it is
	 *         missing or empty.
	 * @throws Exception
	 *             if a problem occurred in retrieving the given property key
	 */
	private String getProperty(String configurationKey) throws Exception {
		// Never returns null. A missing properties file, a missing key or a blank value each log
		// an error and give "". A value is returned untrimmed.
		Logger log = Logger.getLogger(getClass());
		
		RiskSession session = RiskSessionHolder.getSession();
		Properties applicationProperties = configurationResolver.getApplicationProperties(session);
		
		// return an empty string if the application properties file couldn't be resolved
		if (applicationProperties == null) {
			log.error("\n\nERROR: No application properties were found. Metadata attributes for grid cannot be retrieved.");
			return "";
		}
		
		String value = applicationProperties.getProperty(configurationKey);
		if (value == null) {
			log.error("\n\nERROR: No grid metadata attribute of name =>"
					+ configurationKey + "< was found. Check your metadata settings.\n");
			return "";
		} else if (value.trim().length() == 0) {
			log.error("\n\nERROR: The grid metadata attribute of name =>" + configurationKey
					+ "< is set to empty. Check your metadata settings.\n");
			return "";
		}
		
		// log trace message of the grid configuration setting
		log.trace("Grid Configuration Metadata property " + configurationKey + " =>" + value + "<");
		return String.valueOf(value);
	}
	
	public void setConfigurationResolver(ConfigurationResolver configurationResolver) {
		this.configurationResolver = configurationResolver;
	}
}
