/*
 * Classifies time intervals and turns period labels into dates. Static methods map SAS-style
 * interval names, sample label strings and pairs of dates each to a constant. Each constant
 * carries an ordered list of Joda formatters that parseDate tries in turn, while quarter labels go
 * to a separate parser. Period uses fromSASInterval and the declaration order of these constants
 * to sort horizon periods.
 */
package com.ralnoro.risk.scenarios;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public enum IntervalType {
  IMPLICIT,
  DAY,
  WEEKDAY,
  /**
   * Week labels are tried in this order; in these patterns 'x' is the Joda week-year field and 'w'
   * the week of that year.
   */
  WEEK(ISODateTimeFormat.weekyearWeek(),
       DateTimeFormat.forPattern("xxxx 'W'w"),
       DateTimeFormat.forPattern("'W'w xxxx"),
       DateTimeFormat.forPattern("'W'w-xxxx"),
       DateTimeFormat.forPattern("xxxx'W'w")),
  TENDAY,
  SEMIMONTH,
  /**
   * Each pattern is tried in turn until one accepts the text, so month names with two- or
   * four-digit years, dashed forms and the compact ISO forms are all accepted.
   */
  MONTH(DateTimeFormat.forPattern("MMM yy"),
        DateTimeFormat.forPattern("MMM-yy"),
        DateTimeFormat.forPattern("MMM yyyy"),
        DateTimeFormat.forPattern("MMM-yyyy"),
        ISODateTimeFormat.yearMonth(),
        DateTimeFormat.forPattern("yyyyMM")),
  QUARTER,
  SEMIYEAR,
  YEAR(ISODateTimeFormat.year()),
  CUSTOM;

  /**
   * An optional DT prefix is matched and dropped, and group 2 must be letters only, so a name
   * carrying digits such as MONTH2 fails the match and becomes CUSTOM.
   */
  private static Pattern ivalRxp = Pattern.compile("^(DT)?([A-Z]+)$", Pattern.CASE_INSENSITIVE);

  /**
   * Blank input gives IMPLICIT and unmatched or unknown names give CUSTOM; for example "dtqtr"
   * drops DT, is uppercased to QTR, matches no constant name and so returns QUARTER through the
   * alias check.
   */
  public static IntervalType fromSASInterval(String sasInterval) {
    if (sasInterval == null || sasInterval.trim().isEmpty()) {
      return IMPLICIT;
    }
    Matcher m = ivalRxp.matcher(sasInterval);
    if (!m.matches()) {
      return CUSTOM;
    }
    String name = m.group(2);
    if (name == null || name.trim().isEmpty()) {
      return IMPLICIT;
    }
    name = name.toUpperCase();
    // Matching is by exact constant name, so "IMPLICIT" and "CUSTOM" themselves are accepted too.
    for (IntervalType type : IntervalType.values()) {
      if (name.equals(type.name())) {
        return type;
      }
    }
    if (name.equals("QTR")) {
      return QUARTER;
    }

    return CUSTOM;
  }
  
  /**
   * Decides from the label's characters alone: a capital Q means quarter, W in either case means
   * week, exactly four characters means year, and anything else is taken as a month, so "2015q1"
   * falls through to MONTH.
   */
  public static IntervalType guess(String d8str) {
    if (d8str.indexOf('Q') >= 0)
      return QUARTER;
    if (d8str.indexOf('W') >= 0 || d8str.indexOf('w') >= 0)
      return WEEK;
    if (d8str.length() == 4)
      return YEAR;
    return MONTH;
  }
  
  /**
   * Uses the whole-day gap in either order, truncated toward zero; 31 days gives MONTH, while gaps
   * outside the four bands, such as 15 or 60 days, return null.
   */
  public static IntervalType guess(Date d0, Date d1) {
    if (d0 == null || d1 == null) return IMPLICIT;
    long diff = 86400000L; // milliseconds per day
    long days = Math.abs((d1.getTime() - d0.getTime())/diff);
    if (days >= 5 && days <= 10) return WEEK;
    if (days >= 25 && days <= 35) return MONTH;
    if (days >= 85 && days <= 95) return QUARTER;
    if (days >= 360 && days <= 370) return YEAR;
    return null;
  }
  
  /**
   * getStressValues returns this same array instance; it holds the same four types that
   * isStressType accepts.
   */
  private static IntervalType[] _stressModel = new IntervalType[] {
    WEEK,
    MONTH,
    QUARTER,
    YEAR,
  };

  public static IntervalType[] getStressValues() {
    return _stressModel;
  }
  
  public static boolean isStressType(IntervalType type) {
    return type == WEEK ||
           type == MONTH ||
           type == QUARTER ||
           type == YEAR;
  }
  
  /**
   * Constants declared without arguments get an empty array, so their parseDate returns null
   * unless the constant is QUARTER.
   */
  private DateTimeFormatter[] formats;
  
  IntervalType(DateTimeFormatter... formats) {
    this.formats = formats;
  }
  
  /**
   * Returns the date from the first formatter that accepts the text, else null; Joda reports a
   * mismatch as IllegalArgumentException, which is caught so the next format gets a turn.
   */
  public Date parseDate(String text) {
    if (this == QUARTER) return parseQuarter(text);
    for (DateTimeFormatter fmt : formats) {
      try {
        LocalDate dttm = fmt.parseLocalDate(text);
        return dttm.toDate();
      }
      catch (IllegalArgumentException x) {
        // continue
      }
    }
    return null;
  }
  
  private static Pattern qtrRxp = Pattern.compile("^(\\d{4})Q([1-4])$", Pattern.CASE_INSENSITIVE);
  private Date parseQuarter(String text) {
    int y, q, m;
    // Splitting on one space or dash lets "Q3 2015", "2015-Q3" and "q3-2015" all yield two parts,
    // with the quarter part first or second.
    String[] strs = text.toLowerCase().split("[\\s-]");
    // Each label's index equals its quarter number; slot 0 is a placeholder, so a miss (-1) or the
    // placeholder both fail the m < 1 check.
    String[] mos = {"##","q1","q2","q3","q4"};
    if (strs.length >= 2) {
      boolean qtrIsFirst = strs[0].indexOf('q') >= 0;
      String qtr = qtrIsFirst ? strs[0] : strs[1];
      m = ArrayUtils.indexOf(mos, qtr);
      if (m < 1) return null;
      // First month of the quarter: Q1→1, Q2→4, Q3→7, Q4→10.
      m = 3*m-2;
      try {
        y = Integer.valueOf(qtrIsFirst ? strs[1] : strs[0]);
      } catch (NumberFormatException x) {
        return null;
      }
      // Starts from today and overwrites year, day and month, so the result is the first of the
      // quarter's opening month whatever today's date is.
      LocalDate local = new LocalDate().withYear(y).withDayOfMonth(1).withMonthOfYear(m);
      return local.toDate();
    }
    // Handles compact labels with no separator, e.g. "2015Q2" or "2015q2" gives 1 April 2015.
    Matcher m1 = qtrRxp.matcher(text);
    if (m1.matches()) {
      y = Integer.valueOf(m1.group(1));
      q = Integer.valueOf(m1.group(2));
      LocalDate local = new LocalDate().withYear(y).withDayOfMonth(1).withMonthOfYear(3*q-2);
      return local.toDate();        
    }
    return null;
  }

  @Override
  public String toString() {
    return name();
  }
}
