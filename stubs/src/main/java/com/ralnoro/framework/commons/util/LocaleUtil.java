// Stand-in for the platform's locale helpers: a locale from its text form.
package com.ralnoro.framework.commons.util;

import java.util.Locale;

public final class LocaleUtil {

    private LocaleUtil() {
    }

    /** "en", "en_US", "en-US" or "en_US_variant" as a locale. */
    public static Locale getLocaleFromString(String text) {
        String[] parts = text.trim().split("[_-]", 3);
        if (parts.length == 1) {
            return new Locale(parts[0]);
        }
        return parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0], parts[1], parts[2]);
    }
}
