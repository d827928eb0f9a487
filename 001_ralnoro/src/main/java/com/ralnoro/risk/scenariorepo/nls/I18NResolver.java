package com.ralnoro.risk.scenariorepo.nls;

import com.ralnoro.framework.commons.holders.LocaleHolder;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

/**
 * Looks up messages in the resources bundle and fills in {n} parameters with MessageFormat.
 */
public class I18NResolver {
	private static final Log log = LogFactory.getLog(I18NResolver.class);

	public static String RESOURCES = "com/ralnoro/risk/scenariorepo/nls/resources";

	/**
	 * Return the text for the specified message key. The characters '{0}' '{1}' and
	 * so on in the returned message will be replaced by the corresponding parameter
	 * represented as a String.
	 * 
	 * @param messageKey message key
	 * @param parms      array of 0 or more parameters representing the values of
	 *                   the parameters {0} {1}, etc
	 * @return text associated with the message key
	 */
	public static String getText(String messageKey, Object... parms) {
		return getText(messageKey, LocaleHolder.get(), parms);
	}

	/**
	 * Return the text for the specified message key. The characters '{0}' '{1}' and
	 * so on in the returned message will be replaced by the corresponding parameter
	 * represented as a String.
	 * 
	 * @param messageKey message key
	 * @param locale     the locale for the resource bundle
	 * @param parms      array of 0 or more parameters representing the values of
	 *                   the parameters {0} {1}, etc
	 * @return text associated with the message key
	 */
	public static String getText(String messageKey, Locale locale, Object... parms) {
		// A null or empty key returns an empty string instead of throwing. The exception is only
		// there to put a stack trace in the debug log.
		if (StringUtils.isEmpty(messageKey)) {
			log.debug("A null message key was passed to I18NResolver.getText",
					new java.lang.NullPointerException("No message key provided for i18n text lookup."));
			return "";
		}

		// The locale falls back from the argument, to the holder, to the JVM default.
		if (locale == null)
			locale = LocaleHolder.get();

		//  Shouldn't really need this but just in case.
		if (locale == null)
			locale = Locale.getDefault();

		try {
			ResourceBundle bundle = ResourceBundle.getBundle(RESOURCES, locale);
			// MessageFormat treats single quotes as escapes, so bundle texts need '' for a literal
			// quote.
			return new MessageFormat(bundle.getString(messageKey), locale).format(parms);
		} catch (MissingResourceException e) {
			// Fall back to the key and its parameters.
			log.debug("Missing resource bundle or message.  bundle=" + RESOURCES + "  key=>" 
					+ messageKey + "<  locale=" + locale);
			// A missing bundle or key returns, for example, "my.key [a, 2]" rather than failing.
			return messageKey + " " + Arrays.deepToString(parms);
		}
	}
}
