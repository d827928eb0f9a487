package com.ralnoro.risk.modimp.domain;

/**
 * Holds the various interval types.
 */
public enum Interval {
    /**
     * Run on weekdays.
     */
    weekday, // NOPMD

    /**
     * Run monthly.
     */
    month, // NOPMD

    /**
     * Run quarterly (end of quarter).
     */
    quarter, // NOPMD

    /**
     * Run yearly.
     */
    year; // NOPMD
    
    /**
     * Maps the alternative interval names (monthly, weekdays, quarterly, yearly) to the enum names; other values are returned unchanged.
     */
    public static String mapIntervalString(String origIntervalString) {
        // Comparison is case-insensitive, so "QUARTERLY" maps to "quarter"; calling this with null
        // throws a NullPointerException.
        if (origIntervalString.equalsIgnoreCase("monthly")) {
            origIntervalString = month.name();
        }  else if (origIntervalString.equalsIgnoreCase("weekdays")) {
            origIntervalString = weekday.name();
        }  else if (origIntervalString.equalsIgnoreCase("quarterly")) {
            origIntervalString = quarter.name();
        }  else if (origIntervalString.equalsIgnoreCase("yearly")) {
            origIntervalString = year.name();
        } 
        return origIntervalString;
    }

    /**
     * Alternative names are mapped before lookup, so "Monthly" becomes "month" and "WEEKDAY"
     * resolves through the case-insensitive fallback. A null argument throws from
     * mapIntervalString before the try can help.
     */
    public static Interval fromString (String s) {
        try {
            s = mapIntervalString(s);
            return valueOf(s);
        } catch (IllegalArgumentException lenient) {
            Interval[] values = values();
            for (int i = 0; i < values.length; i++) {
                if (String.valueOf(values[i]).equalsIgnoreCase(s)) {
                    return values[i];
                }
            }
            // The unchanged original exception is rethrown, so callers see the valueOf message for
            // the mapped string.
            throw lenient;
        }
    }
}
