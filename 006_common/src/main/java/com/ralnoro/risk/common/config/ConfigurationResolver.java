package com.ralnoro.risk.common.config;

import com.ralnoro.risk.common.RiskSession;

import java.util.Properties;

/**
 * Source of application properties that may differ from one session to another.
 */
public interface ConfigurationResolver{

	/**
	 * Returns the application properties, as applicable for the
	 * given session.
	 * @param riskSession Current session.
	 * @return Properties of interest to the application, as intended
	 * for the given {@code riskSession}
	 */
	Properties getApplicationProperties( RiskSession riskSession ) throws Exception;
		
}
