package com.ralnoro.risk.common.rest.utils;

import java.util.Date;

/**
 * Builds the ETag headers of responses from the time a resource last changed.
 */
public class CacheControlUtils {

  /** A strong ETag of the value, for example "1490000000000" (with the quotes). */
  public static String buildETag(long value) {
    return '"' + Long.toString(value) + '"';
  }

  /** A null time gives no ETag. */
  public static String buildETag(Date time) {
    return time == null ? null : buildETag(time.getTime());
  }

  /** A null or empty text gives no ETag. */
  public static String buildETag(String text) {
    // Inner double quotes are dropped so the value stays one quoted token; for example a"b gives
    // "ab" with outer quotes.
    return text == null || text.isEmpty() ? null : '"' + text.replace("\"", "") + '"';
  }
}
