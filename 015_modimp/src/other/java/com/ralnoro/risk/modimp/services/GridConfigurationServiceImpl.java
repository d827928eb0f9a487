/*
 * Reads three grid settings (install path, node count and thread count) from the application
 * properties that the injected ConfigurationResolver returns for the current session. Every lookup
 * goes through getProperty. It logs an error and returns an empty string when the properties, the
 * key or a non-blank value are missing, so it never returns null. The public getters then shape
 * that string: the path is returned as is, the node count becomes an integer string, ALL or empty,
 * and the thread count becomes an Integer or null.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.config.ConfigurationResolver;
import com.ralnoro.risk.common.web.RiskSessionHolder;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 
 * A service class that retrieves the grid configuration from the metadata
 * with the user session as a parameter.
 * 
 *
 */
public class GridConfigurationServiceImpl implements GridConfigurationService {
    
    public static final String GRID_INSTALL_LOC_KEY = "risk.grid.path";
    public static final String GRID_NODES_KEY = "risk.grid.nodes";
    public static final String GRID_THREADS_KEY = "risk.grid.threads";
    
    @Autowired
    private ConfigurationResolver configurationResolver;

    @Override
    public String getGridPathPrefix() throws Exception {

        // Returns an empty string, not null, when the path setting is missing or blank.
        String value = getProperty(GRID_INSTALL_LOC_KEY);
        return value;
    }

    @Override
    public String getGridNNodes() throws Exception {
        String value = getProperty(GRID_NODES_KEY);
        if (value == null) return "";
        value = value.trim();
        // The match ignores case, so a stored "all" comes back as "ALL".
        if (value.equalsIgnoreCase("ALL")) { 
            return "ALL";
        }
        // Try interpreting this value as an Integer
        try {
            // The parsed number is thrown away because the call only validates. A value of 4 is
            // returned as the trimmed text "4", while "four" is logged and becomes an empty
            // string.
            Integer.parseInt(value);
        } catch (Exception e) {
            Logger.getLogger(getClass()).error("An invalid option was specified  in the metadata for the number of nodes option.  The only valid values are integers or  or ALL. Invalid value =>"+value+"<=");
            value = "";
        }
        return value;
    }

    @Override
    public Integer getGridNThreads() throws Exception {
        String value = getProperty(GRID_THREADS_KEY);
        if (value == null) return null;
        // An empty string from getProperty, which means the setting was missing or blank, ends
        // here as null.
        if (value.trim().length() == 0) return null;
        try {
            int nThreads = Integer.parseInt(value.trim());
            return nThreads;
        } catch (Exception e) {
            // A value that does not parse, such as "2x", yields null without the error log that
            // the node count writes.
            return null;
        }
    }
    
    private String getProperty(final String key) throws Exception {
        Logger log = Logger.getLogger(getClass());
        RiskSession session = RiskSessionHolder.getSession();
        Properties applicationProperties = configurationResolver.getApplicationProperties(session);
        if (applicationProperties == null) {
            log.error("\n\nERROR: No application properties were found. Metadata attributes for grid cannot be retrieved.");
            return "";
        }
        String value = applicationProperties.getProperty(key);
        if (value == null) {
            log.error("\n\nERROR: No grid metadata attribute of name =>"+key+"< was found. Check your metadata settings.\n");
            return "";
        }
        if( value.trim().length() == 0) {
            log.error("\n\nERROR: The grid metadata attribute of name =>"+key+"< is set to empty. Check your metadata settings.\n");
            return "";
        }
        log.trace("Grid Configuration Metadata property " + key + " =>" + value + "<");
        return String.valueOf(value);
    }

    /**
     * Sets the ConfigurationResolver used to read the application properties.
     * 
     */
    public void setConfigurationResolver(final ConfigurationResolver configurationResolver) {
        this.configurationResolver = configurationResolver;
    }
}
