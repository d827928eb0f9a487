/*
 * Turns a message key into text for a locale by loading the resources bundle and filling its
 * placeholders with MessageFormat.
 */
package com.ralnoro.risk.scenariorepo.nls;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18NResolver {
    public static String RESOURCES ="com/ralnoro/risk/scenariorepo/nls/resources";
    
    public static String getText(String messageKey, Object... parms) {
        return getText(messageKey, Locale.getDefault(), parms);
    }

    public static String getText(String messageKey, Locale locale, Object... parms) {
        if (locale == null)
            locale = Locale.getDefault();

        try {
            ResourceBundle bundle = ResourceBundle.getBundle(RESOURCES, locale);
            return new MessageFormat(bundle.getString(messageKey), locale).format(parms);
        }

        catch (MissingResourceException e) {
            System.out.println("couldn't find the requested resource bundle! ");
        }

        // Reached when the bundle or the key is missing, since both raise
        // MissingResourceException; key "x.y" with params 1 and "a" gives "x.y [1, a]".
        return messageKey + " " + Arrays.deepToString(parms);
    }
}
