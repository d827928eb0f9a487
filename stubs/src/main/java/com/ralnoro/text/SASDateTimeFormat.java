// Stand-in for the platform's date helpers: compute-server dates (days since 1960-01-01) and
// datetimes (seconds since 1960-01-01 00:00) to Java times, as wall-clock times of the default zone.
package com.ralnoro.text;

import java.util.TimeZone;

public class SASDateTimeFormat {

  private static final long DAYS_1960_TO_1970 = 3653L;
  private static final long MILLIS_PER_DAY = 86400000L;

  public static long SASDateToJavaDate(double sasDate) {
    return toLocal(Math.round((sasDate - DAYS_1960_TO_1970) * MILLIS_PER_DAY));
  }

  public static long SASDateTimeToJavaDate(double sasDateTime) {
    return toLocal(Math.round(sasDateTime * 1000d) - DAYS_1960_TO_1970 * MILLIS_PER_DAY);
  }

  // The value counts wall-clock time; shift it so the default zone shows the same wall-clock time.
  private static long toLocal(long utcMillis) {
    TimeZone zone = TimeZone.getDefault();
    long guess = utcMillis - zone.getOffset(utcMillis);
    return utcMillis - zone.getOffset(guess);
  }
}
