package com.ralnoro.stress.exception;

import com.ralnoro.stress.nls.I18NResolver;

import java.util.Locale;

/**
 * Base exception for app specific exceptions, class contains the proper methods to return a localized message and
 * suggestion Also handles nested exceptions. If initially created with a message and not message key it will override
 * any message found from cause exception
 */
public class StressException extends RuntimeException {
    private static final long serialVersionUID = 6404612155339106436L;
    //These are fields that are initialized different than parent's default exception values
    String messageKey = null;
    /**
     * Defaults to an empty array so formatting never sees a null parameter list unless a
     * constructor passes one in explicitly.
     */
    Object[] messageParams = new Object[0];
    int messageId = 0;
    String remediationKey = null;
    Object[] remediationParams = new Object[0];
    /**
     * Keyless message; when set, getMessage() returns it ahead of any localized text.
     */
    String message;

    /**
     * Parameterless constructor
     */
    public StressException() {
        super();
    }

    /**
     * @param messageKey
     */
    public StressException(String messageKey) {
        this(messageKey, new Object[0]);
    }

    /**
     * Copies the key, parameters and remediation from a wrapped StressException so the new
     * exception localizes the same way. For any other cause only its plain message is kept.
     */
    public StressException(Throwable cause) {
        super(cause);
        if (cause instanceof StressException) {
            StressException se = (StressException) cause;
            // A keyed cause is copied field by field. A keyless one can only pass on its plain
            // message text.
            if (se.getMessageKey() == null || se.getMessageKey().isEmpty()) {
                //If new exception message is still not keyed we have to override the resource message
                // with this message as there is no way to localize it still
                this.message = se.getMessage();
            } else {
                this.messageKey = se.getMessageKey();
                this.messageParams = se.getMessageParameters();
                this.remediationKey = se.getRemediationKey();
                this.remediationParams = se.getRemediationParameters();
            }
        } else {
            this.message = cause.getMessage();
        }
    }

    /**
     * @param messageKey
     * @param messageParams
     */
    public StressException(String messageKey, Object... messageParams) {
        this(messageKey, messageParams, null, null, null);
    }

    /**
     * @param messageKey
     * @param cause
     */
    public StressException(String messageKey, Throwable cause) {
        this(messageKey, new Object[0], cause);
    }

    /**
     * Constructor setting the message key and parameters, the cause is passed to the parent constructor
     *
     * @param messageKey
     * @param messageParams
     * @param cause
     */
    public StressException(String messageKey, Object[] messageParams, Throwable cause) {
        super(cause);
        this.messageKey = messageKey;
        this.messageParams = messageParams;
    }

    /**
     * @param messageKey
     * @param remediationKey
     */
    public StressException(String messageKey, String remediationKey) {
        // Callers also pass the one parameter of a ".fmt.txt" message here: a second text that is no
        // message key is that parameter, not a remediation.
        this(messageKey, isKey(remediationKey) ? null : new Object[] { remediationKey },
                isKey(remediationKey) ? remediationKey : null, null, null);
    }

    private static boolean isKey(String text) {
        return text == null || text.endsWith(".txt");
    }

    /**
     * @param messageKey
     * @param messageParams
     * @param remediationKey
     */
    public StressException(String messageKey, Object[] messageParams, String remediationKey) {
        this(messageKey, messageParams, remediationKey, null, null);
    }

    /**
     * @param messageKey
     * @param remediationKey
     * @param remediationParams
     */
    public StressException(String messageKey, String remediationKey, Object[] remediationParams) {
        this(messageKey, null, remediationKey, remediationParams, null);
    }

    /**
     * Base constructor to allow all the fields to be set
     *
     * @param messageKey
     * @param messageParams
     * @param remediationKey
     * @param remediationParams
     */
    public StressException(String messageKey, Object[] messageParams, String remediationKey, Object[] remediationParams) {
        this(messageKey, messageParams, remediationKey, remediationParams, null);
    }

    /**
     * Base constructor to allow all the fields to be set
     *
     * @param messageKey
     * @param messageParams
     * @param remediationKey
     * @param remediationParams
     * @param cause
     */
    public StressException(String messageKey, Object[] messageParams, String remediationKey, Object[] remediationParams,
                           Throwable cause) {
        // The parameter arrays are stored as given, so null is kept rather than replaced by an
        // empty array.
        super(cause);
        this.messageKey = messageKey;
        this.messageParams = messageParams;
        this.remediationKey = remediationKey;
        this.remediationParams = remediationParams;
    }

    /**
     * This method should only be used when the exception currently does not have a message key And the only thing known
     * about it currently is a keyless message
     *
     * @param message
     */
    /**
     * An exception whose message is looked up from the key, with the parameters inserted.
     */
    public static StressException build(String messageKey, Object... messageParams) {
        return new StressException(messageKey, messageParams);
    }

    public void setMessage(String message) {
        // Once set, this text takes precedence in getMessage() even if a message key is present.
        this.message = message;
    }

    /**
     * Returns the exception message for the default locale this code is run in Message should only be used if the
     * message is unlocalized
     *
     * @return
     */
    @Override
    public String getMessage() {
        // A keyless message wins. Otherwise the key is resolved with a null locale, which stands
        // for the default locale.
        return (message != null) ? message : getMessage(null);

    }

    /**
     * Get the message ID
     *
     * @return
     */
    public int getMessageId() {
        return messageId;
    }

    /**
     * Returns the localized exception message based on the exception's messageKey and messageParams
     *
     * @param locale
     * @return Localized Message
     */
    public String getMessage(Locale locale) {
        // When there is no key this falls back to the plain message, which may also be null.
        return (messageKey != null) ? I18NResolver.getText(messageKey, locale, messageParams) : message;
    }

    /**
     * Returns the message key
     *
     * @return
     */
    public String getMessageKey() {
        return messageKey;
    }

    /**
     * Returns the parameters used to format the message
     *
     * @return
     */
    public Object[] getMessageParameters() {
        return messageParams;
    }

    /**
     * Returns the suggested action an end user may take to resolve the issue that caused the exception. Returns a null
     * string if there is no remediation
     *
     * @return
     */
    public String getRemediation() {
        return getRemediation(null);
    }

    /**
     * Returns the suggested action an end user may take to resolve the issue that caused the exception. Returns a null
     * string if there is no remediation
     *
     * @param locale
     * @return
     */
    public String getRemediation(Locale locale) {
        // Returns null when no remediation key was given, whatever the remediation parameters
        // hold.
        return (remediationKey != null) ? I18NResolver.getText(remediationKey, locale, remediationParams) : null;
    }

    /**
     * Returns the suggested action an end user may take to resolve the issue that caused the exception
     *
     * @return
     */
    public String getRemediationKey() {
        return remediationKey;
    }

    /**
     * Returns the parameters used to format the remediation
     *
     * @return
     */
    public Object[] getRemediationParameters() {
        return remediationParams;
    }

}
