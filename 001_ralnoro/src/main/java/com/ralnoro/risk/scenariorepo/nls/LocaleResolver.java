package com.ralnoro.risk.scenariorepo.nls;

import com.ralnoro.framework.commons.holders.LocaleHolder;

import java.util.Locale;

public class LocaleResolver {

	public static Locale getLocale() {

		Locale locale = null;
		// Any Throwable from the holder, even an Error, is swallowed and leads to the default
		// locale.
		try {
			locale = LocaleHolder.get();
		}
		// any failure falls back to the default locale
		catch (Throwable t) { }
		

		if (locale == null)
			locale = Locale.getDefault();
		return locale;
	}
}
