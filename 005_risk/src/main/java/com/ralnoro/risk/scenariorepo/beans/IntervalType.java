package com.ralnoro.risk.scenariorepo.beans;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Represents various time intervals, with potential string formats that may be parsed.
 */
public enum IntervalType
{
  IMPLICIT, //
  DAY, //
  WEEKDAY, //
  WEEK(
    ISODateTimeFormat.weekyearWeek(),           // 2016-W22
    DateTimeFormat.forPattern ("xxxx 'W'w"),    // 2016 W22
    DateTimeFormat.forPattern ("'W'w xxxx"),    // W22 2016
    DateTimeFormat.forPattern ("'W'w-xxxx"),    // W22-2016
    DateTimeFormat.forPattern ("xxxx'W'w")),    // 2016W22
  TENDAY, //
  SEMIMONTH, //
  MONTH(
    DateTimeFormat.forPattern ("MMM yy"),       // Jun 16
    DateTimeFormat.forPattern ("MMM-yy"),       // Jun-16
    DateTimeFormat.forPattern ("MMM yyyy"),     // Jun 2016
    DateTimeFormat.forPattern ("MMM-yyyy"),     // Jun-2016
    ISODateTimeFormat.yearMonth(),              // 2016-06
    DateTimeFormat.forPattern ("yyyyMM")),      // 201606
  QUARTER, //
  SEMIYEAR, //
  YEAR(
    ISODateTimeFormat.year()),                  // 2016
  CUSTOM;

  /**
   * Accepts an optional DT prefix followed by letters only, so an interval with digits, such as
   * "MONTH2", matches nothing.
   */
  private static Pattern ivalRxp = Pattern.compile ("^(DT)?([A-Z]+)$", Pattern.CASE_INSENSITIVE);

  /**
   * Convenience method that examines a string to determine if it indicates that implicit intervals are to be used, i.e., empty, or upper-cased
   * <code>IMPLICIT.toString</code>; compared as upper-case.
   * @param str
   * @return boolean
   */
  public static boolean isImplicit (String str)
  {
    // Only the exact name is accepted, ignoring case; blank text made of spaces does not count as
    // empty here.
    return StringUtils.isEmpty (str) || str.toUpperCase ().equals (IMPLICIT.name ());
  }

  /**
   * Locates an enumerated {@link IntervalType} that represents an expected SAS interval, e.g., given "DTDAY", the result would be
   * {@link IntervalType#DAY}, or given "DTMONTH", the result would be {@link IntervalType#MONTH}, and so on. <code>IMPLICIT</code> is
   * returned if no interval is specified (<code>null</code>, empty or blank). {@link IntervalType#CUSTOM} is returned for undetermined
   * non-empty strings.
   * @param str
   * @return {@link IntervalType}
   */
  public static IntervalType fromSASInterval (String str)
  {
    if (str == null || str.trim ().isEmpty ()) return IMPLICIT;

    Matcher m = ivalRxp.matcher (str);
    if (!m.matches ())
    {
      return CUSTOM;
    }
    String name = m.group (2);
    // Here group 2 is never empty, since the pattern needs one letter at least; the check only
    // guards.
    if (name == null || name.trim ().isEmpty ()) return IMPLICIT;

    name = name.toUpperCase ();
    // QTR is an alias; other names must equal an enum name exactly, e.g. "DTMONTH" gives MONTH.
    if (name.equals ("QTR")) return QUARTER;

    for (IntervalType type : IntervalType.values ())
    {
      if (name.equals (type.name ())) return type;
    }

    return CUSTOM;
  }

  /**
   * Attempts to guess an interval based strictly on date strings, which may or may not reflect the type of interval represented internally. This
   * is a "best guess" method in an attempt to determine if dates are "monthly" or "weekly" or "quarterly" based on alphanumeric patterns.
   * @param d8str
   * @return {@link IntervalType}
   */
  public static IntervalType guess (String d8str)
  {
    // Checks run in order, so "2016Q1" gives QUARTER before the length rule. Lower-case 'q' is not
    // caught and null input throws.
    if (d8str.indexOf ('Q') >= 0) return QUARTER;
    if (d8str.indexOf ('W') >= 0 || d8str.indexOf ('w') >= 0) return WEEK;
    if (d8str.length () == 4) return YEAR;

    return MONTH;
  }

  /**
   * Examines the range represented by the given arguments and guesses at the interval type. Approximations of 7 days, 30 days, 90 days, and 365
   * days represent {@link #WEEK}, {@link #MONTH}, {@link #QUARTER}, and {@link #YEAR} respectively. Note the ranges are inclusive. Ranges
   * not contained inbetween the values described above will return a <code>null</code> result.
   * @param d0
   * @param d1
   * @return {@link IntervalType} or <code>null</code>
   */
  public static IntervalType guess (Date d0, Date d1)
  {
    if (d0 == null || d1 == null) return IMPLICIT;

    // Integer division truncates partial days, e.g. 36 hours counts as 1 day, and the order of the
    // two dates does not matter.
    long diff = Math.abs ((d1.getTime () - d0.getTime ()) / (24L * 60L * 60L * 1000L));
    // Gaps between the bands, e.g. 11 to 24 days, give null. Null dates give IMPLICIT, not null.
    if (diff <= 4L) return DAY;
    if (diff>=5L&& diff <= 10L) return WEEK;
    if (diff>=25L&& diff <= 35L) return MONTH;
    if (diff>=85L&& diff <= 95L) return QUARTER;
    if (diff>=360L&& diff <= 370) return YEAR;

    return null;
  }
  
  private static IntervalType[] _stressModel = new IntervalType[] { WEEK, MONTH, QUARTER, YEAR };

  /**
   * Returns WEEK, MONTH, QUARTER, and YEAR.
   * @return {@link IntervalType}[]
   */
  public static IntervalType[] getStressValues ()
  {
    // Returns the shared array, so a caller that changes it changes it for every caller.
    return _stressModel;
  }

  /**
   * Convenience method that returns <code>true</code> only if the argument is WEEK, MONTH, QUARTER, or YEAR.
   * @param type
   * @return boolean
   */
  public static boolean isStressType (IntervalType type)
  {
    return type == WEEK || type == MONTH || type == QUARTER || type == YEAR;
  }

  private DateTimeFormatter formats[];

  private IntervalType (DateTimeFormatter... formats)
  {
    this.formats = formats;
  }

  /**
   * Attempts to parse a date string into a Date value by evaluating it against each configured format, i.e., returns on the first one that
   * succeeds. Returns <code>null</code> if all fail.
   * @param str
   * @return java.util.Date
   */
  public Date parseDate (String str)
  {
    // QUARTER has no formatters, so it is parsed by hand; other types with no formats always give
    // null.
    if (this == QUARTER) return parseQuarter (str);

    for (DateTimeFormatter fmt : formats)
    {
      try
      {
        LocalDate dttm = fmt.parseLocalDate (str);
        return dttm.toDate ();
      }
      catch (IllegalArgumentException x)
      {
        // not this format; try the next one
      }
    }
    return null;
  }

  private static Pattern qtrRxp = Pattern.compile ("^(\\d{4})Q([1-4])$", Pattern.CASE_INSENSITIVE);

  // Special cases for quarterly formats:
  //  - Support quarter formats like Qn yyyy or yyyy Qn (separated by space or -), or yyyyQn.
  //    Default to first month of the quarter.
  private Date parseQuarter (String str)
  {
    // Splitting on space or dash handles "Q2 2016" and "2016-q2". An unknown quarter token gives
    // null.
    String[] strs = str.toLowerCase ().split ("[\\s-]");
    String[] mos = { "##", "q1", "q2", "q3", "q4" };
    if (strs.length >= 2)
    {
      boolean qtrIsFirst = strs[0].indexOf ('q') >= 0;
      String qtr = qtrIsFirst ? strs[0] : strs[1];
      int idx = ArrayUtils.indexOf (mos, qtr);
      if (idx < 1) return null;
      int m = idx * 3 - 2;
      // A year that is not numeric gives null.
      int y;
      try
      {
        y = Integer.valueOf (qtrIsFirst ? strs[1] : strs[0]);
      }
      catch (NumberFormatException x)
      {
        return null;
      }

      // The day is set to 1 before the month, so today's day never overflows a shorter month.
      LocalDate local = new LocalDate ().withYear (y).withDayOfMonth (1).withMonthOfYear (m);
      return local.toDate ();
    }
    Matcher m = qtrRxp.matcher (str);
    if (m.matches ())
    {
      int y = Integer.valueOf (m.group (1));
      int q = Integer.valueOf (m.group (2));
      // Quarter q starts in month 3q-2, e.g. Q3 gives July 1.
      LocalDate local = new LocalDate ().withYear (y).withDayOfMonth (1).withMonthOfYear (q * 3 - 2);
      return local.toDate ();
    }

    return null;
  }

  @Override
  public String toString ()
  {
    return name ();
  }
}
