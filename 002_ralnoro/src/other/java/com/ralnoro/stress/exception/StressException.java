/*
 * Runtime exception that carries either plain message text or an i18n message key with parameters,
 * plus an optional remediation key with its own parameters; I18NResolver turns keys into text only
 * when a getter asks. The shorter constructors fill missing parts with null and funnel into the
 * five-argument form. getMessage prefers explicit text and otherwise resolves the key with a null
 * locale, while getLocalizedMessage resolves it with the current session's locale.
 */
package com.ralnoro.stress.exception;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.nls.I18NResolver;

import java.util.Locale;

public class StressException extends RuntimeException {
	private static final long serialVersionUID = 6404612155339106436L;

	/**
	 * Explicit text; it takes priority in getMessage() but is ignored by getMessage(Locale)
	 * whenever a key is set.
	 */
	String message;

	String messageKey = null;
	Object[] messageParams = new Object[0];
	int messageId = 0;
	String remediationKey = null;
	Object[] remediationParams = new Object[0];

	public StressException() {
	}
	
	public StressException(String messageKey) {
		this(messageKey, new Object[0]);
	}

	/**
	 * Wrapping another StressException copies its key, parameters and remediation so the wrapper
	 * resolves to the same text in any locale. If that exception has no key, its resolved message
	 * is copied instead.
	 */
	public StressException(Throwable cause) {
		super(cause);
		if (cause instanceof StressException) {
			StressException se = (StressException)cause;
			if (se.getMessageKey() == null || se.getMessageKey().isEmpty()) {
				this.message = se.getMessage();
			}
			else {
				this.messageKey = se.getMessageKey();
				this.messageParams = se.getMessageParameters();
				this.remediationKey = se.getRemediationKey();
				this.remediationParams = se.getRemediationParameters();
			}
		}
		else {
			this.message = cause.getMessage();
		}
	}

	public StressException(String messageKey, Object[] messageParams) {
		this(messageKey, messageParams, null, null, null);
	}

	public StressException(String messageKey, Throwable cause) {
		this(messageKey, new Object[0], cause);
	}

	/**
	 * Unlike the five-argument form, this leaves the remediation key and parameters at their
	 * defaults.
	 */
	public StressException(String messageKey, Object[] messageParams, Throwable cause) {
		super(cause);
		this.messageKey = messageKey;
		this.messageParams = messageParams;
	}

	public StressException(String messageKey, String remediationKey) {
		this(messageKey, null, remediationKey, null, null);
	}

	public StressException(String messageKey, Object[] messageParams, String remediationKey) {
		this(messageKey, messageParams, remediationKey, null, null);
	}

	public StressException(String messageKey, String remediationKey, Object[] remediationParams) {
		this(messageKey, null, remediationKey, remediationParams, null);
	}

	public StressException(String messageKey, Object[] messageParams, String remediationKey, Object[] remediationParams) {
		this(messageKey, messageParams, remediationKey, remediationParams, null);
	}

	public StressException(String messageKey, Object[] messageParams, String remediationKey, Object[] remediationParams, Throwable cause) {
		super(cause);
		this.messageKey = messageKey;
		this.messageParams = messageParams;
		this.remediationKey = remediationKey;
		this.remediationParams = remediationParams;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	@Override
	public String getMessage() {
		// Returns null only when neither text nor key is set.
		return message != null ? message : getMessage((Locale)null);
	}
	
	public int getMessageId() {
		return messageId;
	}
	
	public String getMessage(Locale locale) {
		return messageKey != null ? I18NResolver.getText(messageKey, locale, messageParams) : message;
	}
	
	public String getMessageKey() {
		return messageKey;
	}
	
	public Object[] getMessageParameters() {
		return messageParams;
	}
	
	public String getRemediation() {
		return getRemediation((Locale)null);
	}
	
	public String getRemediation(Locale locale) {
		// Null when no remediation key was given, whatever the locale.
		return remediationKey != null ? I18NResolver.getText(remediationKey, locale, remediationParams) : null;
	}
	
	public String getRemediationKey() {
		return remediationKey;
	}

	public Object[] getRemediationParameters() {
		return remediationParams;
	}
	
	@Override
	public String getLocalizedMessage() {
		// Unlike getMessage(), which passes a null locale, this uses the locale of the session
		// from RiskSessionHolder.
		return getMessage(RiskSessionHolder.getSession().getLocale());
	}
}
