package com.ralnoro.risk.workgroups.util;

import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;

import java.util.Properties;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 *
 * Provide the ApplicationContext when called via the getApplicationContext class method.
 * Note there should only be one ApplicationContext per application (i.e., VM).
 */

public class AppSpringContext implements ApplicationContextAware {

	private static final Log log = LogFactory.getLog(AppSpringContext.class);

	public static final String DEFAULT_CONFIGURATION_NAME = "Risk Work Group Mid-Tier";
	/**
	 * Static so getApplicationContext works without a bean reference; it stays null until Spring
	 * calls setApplicationContext.
	 */
	private static ApplicationContext appCtxt;
	private static ConfigurationServiceInterface configService;

	@PostConstruct
	private void determineApplicationSettings() {
		// Determine Configuration that is active in the application
		try {
			// Populate the active Configuration
			Properties appProps = configService
					.getSettings(DEFAULT_CONFIGURATION_NAME);
			log.info("***Using application settings for "
					+ DEFAULT_CONFIGURATION_NAME + ": " + appProps);
		} catch (Exception e) {
			// Settings are only logged; failures are ignored
		}
	}

	/**
	 * @see org.springframework.context.ApplicationContextAware#setApplicationContext
	 *      (org.springframework.context.ApplicationContext)
	 */
	public void setApplicationContext(ApplicationContext ctxt)
			throws BeansException {
		appCtxt = ctxt;
	}

	/**
	 * The instance setter writes a static field, so a second bean of this class would replace the
	 * service for every caller.
	 */
	@Autowired
	public void setConfigurationService(
			ConfigurationServiceInterface configurationService) {
		configService = configurationService;
	}

	/**
	 * Returns the stored application context.
	 * 
	 * @return appCtxt the ApplicationContext
	 */
	public static ApplicationContext getApplicationContext() {
		// May return null if called before this bean is initialized.
		return appCtxt;
	}
}
