/*
 * Looks up localized message text from one resource bundle, using the current request's locale
 * unless a locale is given. A missing key is logged and, by default, the key itself is returned so
 * callers still get text. A static flag switches that fallback to rethrowing the exception.
 */
package com.ralnoro.risk.common.rest.messages;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class Messages {
  private static final Logger logger = LoggerFactory.getLogger(Messages.class);
	
	private static final String PROPERTIES_MESSAGES = "com.ralnoro.risk.common.rest.properties.Messages";
	/**
	 * Shared by all callers; false means a missing key falls back to the key itself.
	 */
	private static boolean throwMissingResourceException = false;

	public static String getString(String key) {
		return getString(key, LocaleContextHolder.getLocale());
	}

	public static String getString(String key, Locale locale) {
		try {
			return getRb(locale).getString(key);
		} catch (MissingResourceException e) {
			logger.error(String.format("Missing resource string: \"%s\"", key));
			if (throwMissingResourceException)
				throw e;
			return key; // use the key value rather than blowing up
		}
	}

	public static void setThrowMissingResourceException(boolean throwException) {
		throwMissingResourceException = throwException;
	}

	private static ResourceBundle getRb(Locale locale) {
		return ResourceBundle.getBundle(PROPERTIES_MESSAGES, locale);
	}
}
