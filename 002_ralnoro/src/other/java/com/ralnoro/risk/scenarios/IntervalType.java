/*
 * Lists interval types, maps SAS-style interval names onto them, and parses date strings by type.
 * fromSASInterval drops an optional DT prefix and matches the rest against constant names, with
 * QTR as an alias for QUARTER; parseDate tries the formatters a constant was built with, and
 * QUARTER uses its own parser.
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

/**
 * This enum lists out most of the common SAS interval types. Additionally, it
 * provides methods for parsing dates based on these intervals.
 *
 */
public enum IntervalType {
	/**
	 * Declaration order is the ordinal order Enum.compareTo uses, which Period.compareTo relies on
	 * to sort horizon periods of different types; constants declared without formatters get an
	 * empty array, so parseDate returns null for them.
	 */
	IMPLICIT, DAY, WEEKDAY,
	WEEK(ISODateTimeFormat.weekyearWeek(), DateTimeFormat.forPattern("xxxx 'W'w"), DateTimeFormat.forPattern("'W'w xxxx"),
		DateTimeFormat.forPattern("'W'w-xxxx"), DateTimeFormat.forPattern("xxxx'W'w")), TENDAY,
	SEMIMONTH, MONTH(DateTimeFormat.forPattern("MMM yy"), DateTimeFormat.forPattern("MMM-yy"),
		DateTimeFormat.forPattern("MMM yyyy"), DateTimeFormat.forPattern("MMM-yyyy"), ISODateTimeFormat.yearMonth(),
		DateTimeFormat.forPattern("yyyyMM")),
	QUARTER, SEMIYEAR,
	YEAR(ISODateTimeFormat.year()), CUSTOM;

	private static Pattern ivalRxp = Pattern.compile("^(DT)?([A-Z]+)$", Pattern.CASE_INSENSITIVE);

	public static IntervalType fromSASInterval(String str) {
		if (str == null || str.trim().isEmpty()) {
			return IMPLICIT;
		}
		// Only letters with an optional DT match: "dtmonth" becomes MONTH and "QTR" becomes
		// QUARTER, while "MONTH3", or "DT" alone, ends as CUSTOM.
		Matcher m = ivalRxp.matcher(str);
		if (!m.matches()) {
			return CUSTOM;
		}
		String name = m.group(2);
		if (name == null || name.trim().isEmpty()) {
			return IMPLICIT;
		}
		name = name.toUpperCase();
		for (IntervalType type : values()) {
			if (name.equals(type.name())) {
				return type;
			}
		}
		if (name.equals("QTR")) {
			return QUARTER;
		}
		return CUSTOM;
	}

	private DateTimeFormatter[] formats;

	IntervalType(DateTimeFormatter ... formats) {
		this.formats = formats;
	}

	public Date parseDate(String str) {
		if (this == QUARTER) {
			return parseQuarter(str);
		}
		// Formatters are tried in declaration order and the first that parses wins, since Joda
		// reports a mismatch with IllegalArgumentException; MONTH turns "2020-03" into 1 March
		// 2020 at the start of the day in the default time zone.
		for (DateTimeFormatter fmt : formats) {
			try {
				LocalDate dttm = fmt.parseLocalDate(str);
				return dttm.toDate();
			} catch (IllegalArgumentException x) {
				// not this format; try the next one
			}
		}
		return null;
	}

	private static Pattern qtrRxp = Pattern.compile("^(\\d{4})Q([1-4])$", Pattern.CASE_INSENSITIVE);

	private Date parseQuarter(String str) {
		String[] strs = str.toLowerCase().split("[\\s-]");
		String[] mos = new String[] {"##", "q1", "q2", "q3", "q4"};
		if (strs.length >= 2) {
			boolean qtrIsFirst = strs[0].indexOf('q') >= 0;
			String qtr = qtrIsFirst ? strs[0] : strs[1];
			// The "##" placeholder puts q1 at index 1, so "q3 2020" gives 3*3-2 = 7, the first of
			// July 2020; an unknown token has index -1 and gives -5, and "##" gives -2, both
			// rejected below.
			int m = (ArrayUtils.indexOf(mos, qtr) * 3) - 2;
			if (m < 1) return null;
			int y;
			try {
				y = Integer.valueOf(qtrIsFirst ? strs[1] : strs[0]);
			} catch (NumberFormatException x) {
				return null;
			}
			LocalDate local = new LocalDate().withYear(y).withDayOfMonth(1).withMonthOfYear(m);
			return local.toDate();
		}
		Matcher m = qtrRxp.matcher(str);
		if (m.matches()) {
			int y = Integer.valueOf(m.group(1));
			int q = Integer.valueOf(m.group(2));
			LocalDate local = new LocalDate().withYear(y).withDayOfMonth(1).withMonthOfYear((q * 3) - 2);
			return local.toDate();
		}
		return null;
	}

	@Override
	public String toString() {
		return name();
	}
}
