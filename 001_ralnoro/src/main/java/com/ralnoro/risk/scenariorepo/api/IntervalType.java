package com.ralnoro.risk.scenariorepo.api;

import com.ralnoro.commons.rest.util.Timestamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public enum IntervalType {
    IMPLICIT,
    DAY("DAYS", "DAILY"),
    WEEKDAY("WEEKDAYS"),
    /**
     * Constants are declared in the order used for sorting in Period.compareTo. String arguments
     * become aliases and formatters become MONTH/WEEK/YEAR-specific parse formats, as the
     * constructor sorts them by type.
     */
    WEEK("WEEKS", "WEEKLY", ISODateTimeFormat.weekyearWeek(), DateTimeFormat.forPattern("xxxx 'W'w"), DateTimeFormat.forPattern("'W'w xxxx"), DateTimeFormat.forPattern("'W'w-xxxx"), DateTimeFormat.forPattern("xxxx'W'w")),
    TENDAY("TENDAYS"),
    SEMIMONTH("SEMIMONTHS", "SEMIMONTHLY", "SEMIMON"),
    MONTH("MONTHS", "MONTHLY", "MON", DateTimeFormat.forPattern("MMM yy"), DateTimeFormat.forPattern("MMM-yy"), DateTimeFormat.forPattern("MMM yyyy"), DateTimeFormat.forPattern("MMM-yyyy"), ISODateTimeFormat.yearMonth(), DateTimeFormat.forPattern("yyyyMM")),
    QUARTER("QUARTERS", "QUARTERLY","QTR","QTRS","QTRLY"),
    SEMIYEAR("SEMIYEARS", "SEMIYEARLY", "SEMIYR", "SEMIANNUAL", "SEMIANN"),
    YEAR("YEARS","YEARLY","YR","ANNUAL","ANNUALLY","ANNUALS", ISODateTimeFormat.year()),
    CUSTOM
    ;

    /**
     * @param str string to check whether it is implicit interval field
     * @return true if str is blank or equals IMPLICIT (case-insensitively)
     */
    public static boolean isImplicit(String str) {
        // Blank includes null, so null counts as implicit.
        return StringUtils.isBlank(str) || str.toUpperCase().equals(IMPLICIT.name());
    }
    /**
     * ^(DT)?([A-Z]+)$
     * 		optional DT prefix
     * 		followed by one or more alpha-only intrvl type name or alias
     * match case-insensitively
     */
    private static Pattern ivalRxp = Pattern.compile("^(DT)?([A-Z]+)$", Pattern.CASE_INSENSITIVE);

    /**
     *
     * @param str potential SAS interval type name or alias
     * @return matching IntervalType constant.  If no match, return CUSTOM;
     * IMPLICIT if str is blank
     */
    public static IntervalType fromSASInterval(String str) {
        if (StringUtils.isBlank(str))
            return IMPLICIT;
        Matcher m = ivalRxp.matcher(str);
        if (!m.matches())
            return CUSTOM;
        // Group 2 is the name after an optional "DT" prefix, so "DTMONTH" and "monthly" both
        // resolve to MONTH.
        String name = m.group(2);
        if (name == null || name.trim().isEmpty())
            return IMPLICIT;
        name = name.toUpperCase();
        for (IntervalType type : IntervalType.values()) {
            // The first constant whose name or alias matches wins.
            if (name.equals(type.name()) || type.getAliases().contains(name))
                return type;
        }
        return CUSTOM;
    }

    /**
     * Fallback formats tried after a type's own formats; the first uses the default locale and the
     * second forces US month abbreviations.
     */
    private static List<DateTimeFormatter> stdFormats = Arrays.asList(
        DateTimeFormat.forPattern("ddMMMyyyy"),
        DateTimeFormat.forPattern("ddMMMyyyy").withLocale(Locale.US),
        DateTimeFormat.shortDate(),
        DateTimeFormat.mediumDate(),
        DateTimeFormat.longDate(),
        DateTimeFormat.fullDate());

    /**
     *
     * @param dateStr supposedly a date string containing no time-of-day info
     * @return the IntervalType guessed from the characters of dateStr:
     * Q implies QUARTER; W or w implies WEEK;
     * length 4 (as in 1999) implies YEAR;
     * everything else is presumed MONTH.
     */
    public static IntervalType guess(String dateStr) {
        // The checks run in order: "Q" anywhere wins over "W", and length 4 is checked only after
        // both. A null argument throws NullPointerException.
        if (dateStr.indexOf((int) 'Q') >= 0)
            return QUARTER;
        if (dateStr.indexOf((int) 'W') >= 0 || dateStr.indexOf((int) 'w') >= 0)
            return WEEK;
        if (dateStr.length() == 4)
            return YEAR;
        return MONTH;
    }

    /**
     *
     * @param start
     * @param end
     * @return best guess frequency (IntervalType) given these 2 dates as start and end of a range
     */
    public static IntervalType guess(Date start, Date end) {
        if (start == null || end == null)
            return IMPLICIT;
        // The absolute whole-day difference, so argument order does not matter; for example, a
        // 31-day gap gives MONTH.
        long diff = Math.abs((end.getTime() - start.getTime()) / MILLIS_PER_DAY);
        if (diff <= 4)
            return DAY;
        else if (diff >= 5 && diff <= 10)
            return WEEK;
        else if (diff >= 25 && diff <= 35)
            return MONTH;
        else if (diff >= 85 && diff <= 95)
            return QUARTER;
        else if (diff >= 175 && diff <= 190)
            return SEMIYEAR;
        else if (diff >= 360 && diff <= 370)
            return YEAR;
        // Gaps between the bands (11–24 days, 36–84 days and so on, or more than 370 days) return
        // null rather than CUSTOM.
        return null;
    }

    private static IntervalType[] _stressModel =
            new IntervalType[]{WEEK, MONTH, QUARTER, YEAR};

    /**
     * Returns the shared array itself, so changes by callers affect every later call.
     */
    public static IntervalType[] getStressValues() {
        return _stressModel;
    }

    public static boolean isStressType(IntervalType pType) {
        return (pType == WEEK || pType == MONTH || pType == QUARTER || pType == YEAR);
    }

    IntervalType(Object... args) {
        for (Object arg : args) {
            if (arg instanceof String)
                aliases.add((String) arg);
            else if (arg instanceof DateTimeFormatter)
                formats.add((DateTimeFormatter) arg);
        }
    }

    public List<String> getAliases() {
        return Collections.unmodifiableList(aliases);
    }

    private List<String> aliases = new ArrayList<String>();

    private List<DateTimeFormatter> formats = new ArrayList<DateTimeFormatter>();

    /**
     * Resolve a date from a given string.
     *
     * @return the parsed date, or null if unable to extract a date
     */
    public Date parseDate(String str) {
        // QUARTER has no formatters and uses its own parser instead.
        if (this == QUARTER)
            return parseQuarter(str);
        for (DateTimeFormatter fmt : formats) {
            try {
                LocalDate dttm = fmt.parseLocalDate(str);
                return dttm.toDate();
            } catch (IllegalArgumentException x) {
                // try next format
            }
        }
        for (DateTimeFormatter fmt : stdFormats) {
            try {
                LocalDate dttm = fmt.parseLocalDate(str);
                return dttm.toDate();
            } catch (IllegalArgumentException x) {
                // try next format
            }
        }
        // One last chance
        try {
            // Exceptions other than IllegalArgumentException are not caught here and propagate.
            return Timestamp.parseDateAsDateTime(str).toLocalDate().toDate();
        } catch (IllegalArgumentException x) {
            // fall through - will return null
        }

        return null;
    }

    private Date parseQuarter(String str) {
        /*
        can be a string like Q2-93 or ([Q#]|[#Q])[-\s]([\d]{2,4}) or (\d{4})Q[1-4]
         */
        String strs[] =  str.toLowerCase().split("[\\s-]");
        String qs[] = {"##", "q1", "q2", "q3", "q4"};
        if (strs.length >= 2) {
            boolean qtrIsFirst = strs[0].indexOf((int) 'q') >= 0;
            String qtr = qtrIsFirst ? strs[0] : strs[1];
            if (qtr.matches("[1-4]q"))
                qtr = "q" + qtr.charAt(0);
            // An unknown quarter token or a non-numeric year gives no date.
            int m = ArrayUtils.indexOf(qs, qtr) * 3 - 2;
            String ys = qtrIsFirst ? strs[1] : strs[0];
            if (m < 1 || !ys.matches("\\d+"))
                return null;
            int y = ys.length() == 2 ? DateTimeFormat.forPattern("yy").parseLocalDate(ys).getYear() : Integer.valueOf(ys);
            // Day is set to 1 before the month, so no month rollover can hit an invalid day such
            // as the 31st.
            LocalDate date = new LocalDate()
                    .withYear(y)
                    .withDayOfMonth(1)
                    .withMonthOfYear(m);
            return date.toDate();
        }
        // Reached only for unsplit input such as "1993Q2", which gives April 1993.
        Matcher m = qtrRxp.matcher(str);
        if (m.matches()) {
            int y = Integer.valueOf(m.group(1));
            int q = Integer.valueOf(m.group(2));
            LocalDate date = new LocalDate()
                    .withYear(y)
                    .withDayOfMonth(1)
                    .withMonthOfYear(q * 3 - 2);
            return date.toDate();
        }

        return null;
    }

    private static Pattern qtrRxp = Pattern.compile("^(\\d{4})Q([1-4])$", Pattern.CASE_INSENSITIVE);

    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

    public String toString() {
        return name();
    }
}
