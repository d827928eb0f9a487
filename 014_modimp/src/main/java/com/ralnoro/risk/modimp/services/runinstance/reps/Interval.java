package com.ralnoro.risk.modimp.services.runinstance.reps;

/**
 * Time interval enumeration with the mapping of interval string to enum code and vice versa
 * Interval enums: day, weekday, week, tenday, semimonth, month, quarter, semiyear, year.
 */
public enum Interval {

    day, weekday, week, tenday, semimonth, month, quarter, semiyear, year;

    /**
     * Maps the four alias spellings, case-insensitively, to enum names; any other input is
     * returned unchanged, and null throws NullPointerException.
     */
    public static String mapIntervalString(String origIntervalString) {

        if (origIntervalString.equalsIgnoreCase("monthly")) {
            origIntervalString = Interval.month.name();
        } else if (origIntervalString.equalsIgnoreCase("weekdays")) {
            origIntervalString = Interval.weekday.name();
        } else if (origIntervalString.equalsIgnoreCase("quarterly")) {
            origIntervalString = Interval.quarter.name();
        } else if (origIntervalString.equalsIgnoreCase("yearly")) {
            origIntervalString = Interval.year.name();
        }

        return origIntervalString;

    }
    public static Interval fromString(String s) {
        try {
            s = Interval.mapIntervalString(s);
            // valueOf is case-sensitive; the catch below retries without case so that "Month"
            // still resolves.
            return Interval.valueOf(s);
        } catch (final IllegalArgumentException e) {
            final Interval[] values = Interval.values();
            for (int i = 0; i < values.length; i++) {
                if (String.valueOf(values[i]).equalsIgnoreCase(s)) {
                    return values[i];
                }
            }
            // The value was not found so throw the exception again
            throw e;
        }
    }
    /*
     * This function defines cashflow interval types.
     * N.B. Update this function when more cashflow intervals are defined.
     */
    public static boolean isCashFlowInterval(Enum<?> enumValue){
        // Only day, week, month and year count; any other value, including another enum type,
        // gives false, and null throws.
        if (    enumValue.equals(day) ||
                enumValue.equals(week) ||
                enumValue.equals(month) ||
                enumValue.equals(year)    ){
            return true;
        }
        return false;
    }
}
