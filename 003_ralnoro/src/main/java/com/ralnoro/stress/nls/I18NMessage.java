/*
 * Holds a message key and its insert values so the text can be resolved later, in the default or a
 * given locale, through I18NResolver.
 */
package com.ralnoro.stress.nls;

import java.util.Locale;

public class I18NMessage {
	String messageKey = null;
	Object[] messageParams = new Object[0];
	
	public I18NMessage(String key) {
		// The null goes in as the varargs array itself, so params is null and messageParams stays
		// the empty array.
		this(key, null);
	}
	
	public I18NMessage(String key, Object... params) {
		messageKey = key;
		if (params != null) {
			messageParams = params;
		}
	}
	
	public String getMessageKey() {
		return messageKey;
	}

	public Object[] getMessageParams() {
		return messageParams;
	}
	
	public String getMessage() {
		// A null locale makes the resolver fall back to the JVM default locale.
		return getMessage(null);
	}
	
	public String getMessage(Locale locale) {
		return I18NResolver.getText(messageKey, locale, messageParams);
	}

	@Override
	public String toString() {
		return getMessage();
	}

}
