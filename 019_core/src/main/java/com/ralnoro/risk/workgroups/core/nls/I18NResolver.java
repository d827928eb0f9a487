package com.ralnoro.risk.workgroups.core.nls;

import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.services.user.UserContextInterface;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

/**
 * Utility that uses localization classes to resolve localized text messages.
 * The localized messages are resolved using a MessageFormat object.
 * 
 * This resolver:
 *  checks the UserContextInterface object
 * 	Uses the LocaleHolder to find the current locale.
 * 	Uses Locale.getDefault() if the LocaleHolder returns null
 * 
 * The parameters in calls to get error messages use java.text.MessageFormat syntax.
 *
 */
public class I18NResolver {

    private static final Log log = LogFactory.getLog(I18NResolver.class);

    /**
     * Resource bundle name that is used to find all messages.
     */
    public static String RESOURCES = "com/ralnoro/risk/workgroups/core/nls/resources";

    /**
     * Overloaded method used when no parameters are passed.
     *
     * @param user UserContextInterface usually from the web session
     * @param messageKey The text key from the linked resource bundle
     * @return The value from the resource bundle.
     */
    public static String getText(UserContextInterface user, String messageKey) {
        // An empty argument array keeps MessageFormat from seeing a null array; placeholders in
        // the bundle text stay unreplaced.
        return getText(user, messageKey, new Object[0]);
    }

    /**
     * Gets a localized string from the linked resource bundle.
     * Uses the locale defined in the UserContextInterface object.
     * Uses the locale defined in the LocaleHolder if user context is not passed
     * Uses the default locale otherwise.
     *
     * @param messageKey The text key from the linked resource bundle
     * @param parms A list of string to feed MessageFormat.format(bundleValue, parms);
     * @return The value from the resource bundle.
     */
    public static String getText(UserContextInterface user, String messageKey, Object... parms) {
        if (user == null) return getText(messageKey, parms);
        Locale locale = null;
        // A failing locale lookup on the user context is treated like a missing locale, so the
        // LocaleHolder and then the JVM default are used instead.
        try { locale = user.getLocale(); } catch (Exception e) { /*do nothing*/ }
        if (locale == null) return getText(messageKey, parms);
        return getText(messageKey, locale, parms);
    }

    /**
     * Overloaded method uses the locale in the LocaleHolder.
     *
     * @param messageKey The text key from the linked resource bundle
     * @param parms A list of string to feed MessageFormat.format(bundleValue, parms);
     * @return The value from the resource bundle.
     */
    public static String getText(String messageKey, Object... parms) {
        return getText(messageKey, LocaleHolder.get(), parms);
    }

    /**
     * Gets a localized string from the linked resource bundle.
     *
     * @param messageKey The text key from the linked resource bundle
     * @param parms A list of string to feed MessageFormat.format(bundleValue, parms);
     * @param locale The current locale
     * @return The value from the resource bundle.
     */
    public static String getText(String messageKey, Locale locale, Object... parms) {
        // A null or empty key returns an empty string without touching the bundle.
        if(StringUtils.isEmpty(messageKey)) {
            return "";
        } else {
            if(locale == null) {
                locale = LocaleHolder.get();
            }

            if(locale == null) {
                locale = Locale.getDefault();
            }

            // Lookup order is the given locale, then LocaleHolder, then Locale.getDefault(), so
            // the bundle is never asked with a null locale.
            try {
                ResourceBundle bundle = ResourceBundle.getBundle(RESOURCES, locale);
                return new MessageFormat(bundle.getString(messageKey), locale).format(parms);
            }
            catch(MissingResourceException e) {
                // A missing bundle or key returns the key plus its arguments, e.g. "err.x [a, 3]",
                // instead of throwing. Errors from MessageFormat itself are not caught.
                return messageKey + " " + Arrays.deepToString(parms); //$NON-NLS-1$
            }
        }
    }
}
