// Stand-in for the platform's date helpers: SAS datetimes (seconds from 1960-01-01) as Java times.
package com.ralnoro.services.util;

import java.util.TimeZone;

public final class DateUtil {

    /** 1960-01-01T00:00:00 UTC in Java milliseconds. */
    private static final long SAS_EPOCH_MILLIS = -315619200000L;

    private DateUtil() {
    }

    /**
     * The Java time (milliseconds) of a SAS datetime. The SAS value counts local time: it is read
     * in the given zone, or in this machine's zone when none is given.
     */
    public static long SASDateTimeToJavaDate(double sasDateTime, TimeZone zone) {
        long utc = SAS_EPOCH_MILLIS + Math.round(sasDateTime * 1000);
        TimeZone tz = zone != null ? zone : TimeZone.getDefault();
        return utc - tz.getOffset(utc);
    }
}
