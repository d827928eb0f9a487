/*
 * Reads grid settings for the current session from application properties. Node count and threads
 * per node come from the injected configuration resolver, and grid mode comes from the one
 * qualified as hpRiskConfigurationResolver. Every call fetches the session from RiskSessionHolder
 * and reads the properties again, so nothing is cached here. A blank value means unset and is
 * returned as null. A malformed number is reported as an internal error that carries the key and
 * the raw value.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.config.ConfigurationResolver;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Implement the GridConfigurationService
 */
public class GridConfigurationServiceImpl implements GridConfigurationService {
	private static final Logger log = Logger.getLogger(GridConfigurationServiceImpl.class);
	public static final String GRID_NODES_KEY = "risk.grid.nodes"; //  access to metadata configuration
	public static final String GRID_THREADS_KEY = "risk.grid.threads"; //  access to metadata configuration

	@Autowired
	private ConfigurationResolver configurationResolver;

	@Qualifier("hpRiskConfigurationResolver")
	@Autowired
	private ConfigurationResolver hpRiskConfigurationResolver;

	/**
	 * return the grid configuration for # of nodes
	 */
	@Override
	public String getGridNNodes() {
		String value = getProperty(GRID_NODES_KEY);
		if (StringUtils.isBlank(value)) {
			return null;
		}
		else {
			value = value.trim();

			// check for a string
			if (value.equalsIgnoreCase(ALL_NODES)) {
				// Any case of the keyword counts, so " all " is trimmed and returned as the
				// constant "ALL".
				return ALL_NODES;
			}

			// try to make sure it is  a valid integer
			try {
				// Parsing only validates the value; the trimmed text is what gets returned, so " 4
				// " yields "4" as a string.
				Integer.parseInt(value);
				return value;
			} catch (NumberFormatException nfe) {
				String message = MessageFormat.format(Messages.getString("GridConfigurationServiceImpl.Error.InvalidGridConfiguration.fmt"), GRID_NODES_KEY, value);
				throw new MimInternalErrorException(message, nfe);
			}
		}
	}

	/**
	 * return the grid configuration for # of threads
	 */
	@Override
	public Integer getGridNThreads() {
		String value = getProperty(GRID_THREADS_KEY);
		if (StringUtils.isBlank(value)) {
			return null;
		}
		else {
			try {
				// Trimming before parsing lets " 8 " give 8, while the error message still shows
				// the untrimmed value.
				Integer result = Integer.parseInt(value.trim());
				return result;
			} catch (NumberFormatException nfe) {
				String message = MessageFormat.format(Messages.getString("GridConfigurationServiceImpl.Error.InvalidGridConfiguration.fmt"), GRID_THREADS_KEY, value);
				throw new MimInternalErrorException(message, nfe);
			}
		}
	}

	@Override
	public String getGridMode() {
		try {
			RiskSession session = RiskSessionHolder.getSession();
			Properties applicationProperties = hpRiskConfigurationResolver.getApplicationProperties(session);
			// Returns null when grid.mode is absent, and any failure while reading the properties
			// is wrapped in a RuntimeException.
			return applicationProperties.getProperty("grid.mode");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private String getProperty(String key) {
		try {
			RiskSession session = RiskSessionHolder.getSession();
			Properties applicationProperties = configurationResolver.getApplicationProperties(session);
			String value = applicationProperties.getProperty(key);
			log.trace(String.format("Grid Configuration Metadata property %s =>%s<",key, value));
			return value;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Replaces only the resolver used for nodes and threads; grid mode still reads through the
	 * qualified resolver.
	 */
	public void setConfigurationResolver(ConfigurationResolver configurationResolver) {
		this.configurationResolver = configurationResolver;
	}

}
