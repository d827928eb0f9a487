/*
 * Looks up a message key in the package resource bundle and formats it with MessageFormat. The
 * locale comes from the argument, then LocaleHolder, then the JVM default.
 */
package com.ralnoro.risk.scenariorepo.api;

import com.ralnoro.framework.commons.holders.LocaleHolder;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

class I18NResolver {

    public static String RESOURCES = "com/ralnoro/risk/scenariorepo/api/resources";

    public static String getText(String messageKey, Object... parms) {
        return getText(messageKey, LocaleHolder.get(), parms);
    }

    public static String getText(String messageKey, Locale locale, Object... parms) {
        if (locale == null) locale = LocaleHolder.get();
        if (locale == null) locale = Locale.getDefault();
        ResourceBundle bundle;
        try {
            bundle = ResourceBundle.getBundle(RESOURCES, locale);
            return new MessageFormat(bundle.getString(messageKey), locale).format(parms);

        } catch (MissingResourceException e) {
            // Reached when either the bundle or the key is missing; the caller then gets the key
            // and its parameters, e.g. key "x" with 1 gives "x [1]".
            System.out.println("couldn't find the requested resource bundle! ");
        }
        // Fall back to the key and its parameters
        return messageKey + " " + Arrays.deepToString(parms);
    }

}
