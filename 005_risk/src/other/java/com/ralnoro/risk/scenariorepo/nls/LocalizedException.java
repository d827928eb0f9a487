/*
 * Unchecked exception that carries a message key, a remediation key and their parameter arrays
 * instead of fixed text. The text is resolved through I18NResolver only when a message or
 * remediation is asked for. The no-argument constructor calls super directly; the others chain
 * down to the two constructors that take a cause. The ScenarioErrorCode variants then store the
 * code's value as messageId. getMessage uses the default locale, while getLocalizedMessage uses
 * the locale of the current RiskSessionHolder session.
 */
package com.ralnoro.risk.scenariorepo.nls;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.scenariorepo.beans.ScenarioErrorCode;

import java.util.Locale;

public class LocalizedException extends RuntimeException {
    private static final long serialVersionUID = 6404612155339106436L;
    /**
     * Stays 0 unless a ScenarioErrorCode constructor overwrites it with err.getValue().
     */
    private int messageId = 0;
    private String messageKey = "";
    /**
     * These defaults survive only in constructors that never assign them; the five-argument
     * constructor overwrites them, with null when callers pass null.
     */
    private String remediationKey = "";
    private Object[] messageParams = new Object[0];
    private Object[] remediationParams = new Object[0];

    public LocalizedException() {
        super();
    }

    public LocalizedException(String messageKey) {
        this(messageKey, new Object[0]);
    }

    public LocalizedException(ScenarioErrorCode err, String messageKey) {
        this(messageKey, new Object[0]);
        this.messageId = err.getValue();
    }

    public LocalizedException(Throwable cause) {
        // messageKey ends up null here, so getMessage and getLocalizedMessage both return null and
        // only the cause describes the failure.
        this(null, null, cause);
    }

    public LocalizedException(String messageKey, Throwable cause) {
        this(messageKey, new Object[0], cause);
    }

    public LocalizedException(String messageKey, Object[] messageParams) {
        // Passes null for the remediation key and params, so getRemediation returns null for
        // exceptions built this way.
        this(messageKey, messageParams, null, null, null);
    }

    public LocalizedException(ScenarioErrorCode err, String messageKey, Object[] messageParams) {
        this(messageKey, messageParams, null, null, null);
        this.messageId = err.getValue();
    }

    public LocalizedException(String messageKey, Object[] messageParams, Throwable cause) {
        // Sets only the message fields, so remediationKey keeps its empty-string default and
        // getRemediation still looks that key up instead of returning null.
        super(cause);
        this.messageKey = messageKey;
        this.messageParams = messageParams;
    }

    public LocalizedException(String messageKey, Object[] messageParams, String remediationKey) {
        this(messageKey, messageParams, remediationKey, null, null);
    }

    public LocalizedException(String messageKey, String remediationKey, Object[] remediationParams) {
        // messageParams becomes null here and is handed to I18NResolver.getText as the parameter
        // array.
        this(messageKey, null, remediationKey, remediationParams, null);
    }

    public LocalizedException(String messageKey, Object[] messageParams, String remediationKey, Object[] remediationParams) {
        this(messageKey, messageParams, remediationKey, remediationParams, null);
    }

    public LocalizedException(ScenarioErrorCode err, String messageKey, Object[] messageParams, String remediationKey,
            Object[] remediationParams) {
        this(messageKey, messageParams, remediationKey, remediationParams, null);
        this.messageId = err.getValue();
    }

    public LocalizedException(String messageKey, Object[] messageParams, String remediationKey, Object[] remediationParams,
            Throwable cause) {
        super(cause);
        this.messageKey = messageKey;
        this.messageParams = messageParams;
        this.remediationKey = remediationKey;
        this.remediationParams = remediationParams;
    }
    
    public int getMessageId(){
    	return this.messageId;
    }

    /**
     * As specified by {@link Throwable}, returns the message of this
     * exception, resolved from its key in the default locale.
     * 
     * @see #getLocalizedMessage()
     */
    @Override
    public String getMessage() {
        // A null locale makes I18NResolver fall back to Locale.getDefault().
        return this.getMessage(null);
    }

    /**
     * As specified by {@link Throwable}, returns a description of the exception
     * that has been localized.
     * 
     * @see #getMessage()
     */
    @Override
    public String getLocalizedMessage() {
        // Requires a current session from RiskSessionHolder, so the same key can give different
        // text here than from getMessage.
        return this.getMessage(RiskSessionHolder.getSession().getLocale());
    }

    /**
     * Returns the exception message for this exception in the specified locale.
     * 
     * @param locale
     *            The locale to use, or <code>null</code> to use the default
     *            locale.
     * @return The exception message.
     */
    public String getMessage(Locale locale) {
        // A null key returns null without a lookup; a missing bundle or key yields the key
        // followed by its parameters, for example "a.b [3]".
        return this.messageKey != null ? I18NResolver.getText(this.messageKey, locale, this.messageParams) : null;
    }

    public String getMessageKey() {
        return this.messageKey;
    }

    public Object[] getMessageParameters() {
        return this.messageParams;
    }

    public String getRemediation() {
        return this.getRemediation(null);
    }

    public String getRemediation(Locale locale) {
        // Follows the same rules as getMessage(Locale), but applies them to the remediation key
        // and its parameters.
        return this.remediationKey != null ? I18NResolver.getText(this.remediationKey, locale, this.remediationParams) : null;
    }

    public String getRemediationKey() {
        return this.remediationKey;
    }

    public Object[] getRemediationParameters() {
        return this.remediationParams;
    }
}
