package com.ralnoro.commons.html.taglib;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The localized texts of this package, from the bundle resources/RB beside it. An unknown key
 * gives the key itself.
 */
class RB {
	private static final String BUNDLE = "com.ralnoro.commons.html.taglib.resources.RB";

	static String getStringResource(String key, Locale locale) {
		try {
			// A null locale falls back to the JVM default. A missing bundle and a missing key both
			// raise MissingResourceException and give back the key. A null key is not caught.
			return ResourceBundle.getBundle(BUNDLE, locale == null ? Locale.getDefault() : locale).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
