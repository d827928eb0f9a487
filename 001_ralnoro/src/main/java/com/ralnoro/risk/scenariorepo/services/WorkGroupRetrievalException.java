/*
 * Localized error for a failed work group lookup. getMessage ignores the locale and builds English
 * text with the first message parameter as the user, so parameters {"u1"} give "...for user u1. ".
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.risk.scenariorepo.nls.LocalizedException;

import java.text.MessageFormat;
import java.util.Locale;

public class WorkGroupRetrievalException extends LocalizedException {
	
	public WorkGroupRetrievalException( Object[] objects, Throwable throwable ) {
		super("work.group.unknown.retrieve.error", objects, throwable);
	}

	@Override
	public String getMessage(Locale locale) {
		return MessageFormat.format("An error occured retrieving the work group information for " +
				"user {0}. ",
				getMessageParameters());
	}	
}
