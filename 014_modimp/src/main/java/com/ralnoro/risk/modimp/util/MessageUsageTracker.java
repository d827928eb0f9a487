package com.ralnoro.risk.modimp.util;

/**
 * Implementations of this interface can be used to track which i18n string
 * message keys are used. To use, call {@link Messages#setMessageTracker(MessageUsageTracker)}.
 */
public interface MessageUsageTracker {
	/**
	 * Called with each key before it is looked up, including keys that turn out to be missing.
	 */
	void used(String key);
	
	void setProperties(String properties);
}
