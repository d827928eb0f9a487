package com.ralnoro.risk.scenariorepo.nls;

import com.ralnoro.risk.scenariorepo.api.ScenarioErrorCode;

import java.util.Locale;

/**
 * Runtime exception that carries message and remediation keys and resolves text lazily, per
 * locale, when it is read.
 */
public class LocalizedException extends RuntimeException {
  private static final long serialVersionUID = 6404612155339106436L;

  private int messageId = 0;
  private String messageKey = "";
  private String remediationKey = "";
  /**
   * Constructors may overwrite these defaults with null, so the getters can return null arrays and
   * keys.
   */
  private Object[] messageParams = new Object[0];
  private Object[] remediationParams = new Object[0];

  /**
   * Constructs a new exception.
   */
  public LocalizedException() {}

  /**
   * Constructs the exception from the specified message.
   * 
   * @param msgKey
   *          The message key.
   */
  public LocalizedException(String msgKey) {
    this(msgKey, new Object[0]);
  }

  public LocalizedException(ScenarioErrorCode err, String msgKey) {
    this(msgKey, new Object[0]);
    // messageId stays 0 unless a ScenarioErrorCode constructor sets it after delegation.
    messageId = err.getValue();
  }

  /**
   * Constructs the exception from the specified throwable.
   * 
   * @param throwable
   *          The original Throwable.
   */
  public LocalizedException(Throwable throwable) {
    // Null key means getMessage returns null. The cause is kept but its message is not used.
    this(null, (Object[]) null, throwable);
  }

  /**
   * Constructs the exception from the specified message.
   * 
   * @param msgKey
   *          The message key.
   * @param throwable
   *          The original Throwable.
   */
  public LocalizedException(String msgKey, Throwable throwable) {
    this(msgKey, new Object[0], throwable);
  }

  /**
   * Constructs the exception from the specified message.
   * 
   * @param msgKey
   *          The message key.
   * @param messageParams
   *          - parameters to be substituted in the message.
   */
  public LocalizedException(String msgKey, Object[] messageParams) {
    this(msgKey, messageParams, null, null, null);
  }

  public LocalizedException(ScenarioErrorCode err, String msgKey, Object[] messageParams) {
    this(msgKey, messageParams, null, null, null);
    messageId = err.getValue();
  }

  /**
   * Constructs the exception from the specified message.
   * 
   * @param msgKey
   *          The message key.
   * @param messageParams
   *          - parameters to be substituted in the message.
   * @param throwable
   *          The original Throwable.
   */
  public LocalizedException(String msgKey, Object[] messageParams, Throwable throwable) {
    // Passing a null throwable leaves the cause unset. The remediation fields keep their empty
    // defaults.
    super(throwable);
    this.messageKey = msgKey;
    this.messageParams = messageParams;
  }

  /**
   * Constructs the exception from the specified message.
   * 
   * @param messageKey
   *          The message key.
   * @param messageParams
   *          - parameters to be substituted in the message.
   * @param remediationKey
   *          The remediation key associated with the message.
   */
  public LocalizedException(String messageKey, Object[] messageParams, String remediationKey) {
    this(messageKey, messageParams, remediationKey, null, null);
  }

  /**
   * Constructs the exception from the specified message.
   * 
   * @param messageKey
   *          The message key.
   * @param remediationKey
   *          The remediation key associated with the message.
   * @param remediationParams
   *          - parameters to be substituted in the remediation text.
   */
  public LocalizedException(String messageKey, String remediationKey, Object[] remediationParams) {
    this(messageKey, null, remediationKey, remediationParams, null);
  }

  /**
   * Constructs the exception from the specified message.
   * 
   * @param messageKey
   *          The message key.
   * @param messageParams
   *          - parameters to be substituted in the message.
   * @param remediationKey
   *          The remediation key associated with the message.
   * @param remediationParams
   *          - parameters to be substituted in the remediation text.
   */
  public LocalizedException(String messageKey, Object[] messageParams, String remediationKey,
      Object[] remediationParams) {
    this(messageKey, messageParams, remediationKey, remediationParams, null);
  }

  public LocalizedException(ScenarioErrorCode err, String messageKey, Object[] messageParams,
      String remediationKey, Object[] remediationParams) {
    this(messageKey, messageParams, remediationKey, remediationParams, null);
    messageId = err.getValue();
  }

  /**
   * Constructs the exception from the specified message.
   * 
   * @param messageKey
   *          The message key.
   * @param messageParams
   *          - parameters to be substituted in the message.
   * @param remediationKey
   *          The remediation key associated with the message.
   * @param remediationParams
   *          - parameters to be substituted in the remediation text.
   * @param throwable
   *          The original Throwable.
   */
  public LocalizedException(String messageKey, Object[] messageParams, String remediationKey,
      Object[] remediationParams, Throwable throwable) {
    super(throwable);
    this.messageKey = messageKey;
    this.messageParams = messageParams;
    this.remediationKey = remediationKey;
    this.remediationParams = remediationParams;
  }

  public int getMessageId() {
    return messageId;
  }

  /**
   * Gets the message in the holder's locale, or the default locale if none is set.
   * 
   * @return the message if there is one; else null.
   */
  public String getMessage() {
    // A null locale makes I18NResolver fall back to the holder, then to the default locale.
    return getMessage((Locale) null);
  }

  /**
   * Gets the message in the current Locale
   * 
   * @return The message if there is one; else null.
   */
  public String getLocalizedMessage() {
    // Calls LocaleResolver, which also swallows errors from the holder, while getMessage() lets
    // them propagate.
    Locale locale = LocaleResolver.getLocale();
    return getMessage(locale);
  }

  /**
   * Gets the message.
   * 
   * @param locale
   *          The locale of the message.
   * @return the message if there is one; else null.
   */
  public String getMessage(Locale locale) {
	  // A blank or null key gives null. A key missing from the bundle gives the key and its
	  // parameters, not null.
	  return messageKey != null && messageKey.trim().length() != 0 ? I18NResolver.getText(messageKey, locale, messageParams)
        : null;
  }

  /**
   * Gets the message key.
   * 
   * @return the message key if there is one; else null.
   */
  public String getMessageKey() {
    return messageKey;
  }

  /**
   * Get the parameters used to substitute into the Message. This may return null or an empty array
   * if no params are defined.
   * 
   * @return the parameters substitute into the message.
   */
  public Object[] getMessageParameters() {
    return messageParams;
  }

  /**
   * Gets the remediation text in the holder's locale, or the default locale if none is set.
   * 
   * @return the remediation if there is one; else null.
   */
  public String getRemediation() {
    return getRemediation((Locale) null);
  }

  /**
   * Gets the remediation text.
   * 
   * @param locale
   *          The locale of the remediation text.
   * @return the remediation text if there is one; else null.
   */
  public String getRemediation(Locale locale) {
	  // Same rule as for messages: a blank remediation key yields null.
	  return remediationKey != null && remediationKey.trim().length() != 0 ? I18NResolver.getText(remediationKey, locale, remediationParams)
        : null;
  }

  /**
   * Gets the remediation key.
   * 
   * @return the remediation key if there is one; else null.
   */
  public String getRemediationKey() {
    return remediationKey;
  }

  /**
   * Get the parameters used to substitute into the remediation text. This may return null or an
   * empty array if no params are defined.
   * 
   * @return the parameters substitute into the remediation text.
   */
  public Object[] getRemediationParameters() {
    return remediationParams;
  }
}
