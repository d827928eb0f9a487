package com.ralnoro.risk.jobexecframework;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Utility class to get messages from a corresponding properties resource bundle.
 *
 */
public class RB {
    /**
     * The bundle is looked up once, with the default locale at class load time; a later locale
     * change has no effect.
     */
    private static ResourceBundle RB = null;

    // Load a properties resource bundle
    static {
        try {
            RB = ResourceBundle.getBundle("com.ralnoro.risk.jobexecframework.properties.Resources", Locale.getDefault());
        }
        catch (MissingResourceException mre) {
            Logger.getLogger(RB.class).warn("Resource bundle: \"com.ralnoro.risk.jobexecframework.properties.Resources\" could not be found");
        }
    }

    /**
     * @param key to use to look up message string
     * @return message from properties resource bundle
     */
    public static String getString(String key) {
        if (RB == null) {
            // With no bundle loaded, the key itself is returned so callers still get non-null text
            // instead of an exception.
            return key;
        }
        try {
            return RB.getString(key);
        }
        catch (MissingResourceException mre) {
            Logger.getLogger(RB.class).warn(String.format("Message key %s could not be found in resource bundle com.ralnoro.risk.jobexecframework.properties.Resources", key));
        }
        // A key missing from the bundle is logged and also returned as the message.
        return key;
    }
}
