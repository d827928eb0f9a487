// Stand-in for the platform's compute-server formats: writes dates in the named format (DATE9, DATE7, YYMMDD10).
package com.ralnoro.text;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SASFormat {

  private final String pattern;

  private SASFormat(String pattern) {
    this.pattern = pattern;
  }

  /** The format of that name; fails for a format this stand-in does not know. */
  public static SASFormat getInstance(String name) {
    String n = name.toUpperCase(Locale.ENGLISH).replace(".", "");
    if ("DATE9".equals(n)) {
      return new SASFormat("ddMMMyyyy");
    }
    if ("DATE7".equals(n)) {
      return new SASFormat("ddMMMyy");
    }
    if ("YYMMDD10".equals(n)) {
      return new SASFormat("yyyy-MM-dd");
    }
    throw new IllegalArgumentException("Unknown format " + name);
  }

  /** The date in the format, e.g. 01JAN2020 for DATE9. */
  public String format(Date date) {
    return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date).toUpperCase(Locale.ENGLISH);
  }
}
