/*
 * Represents a calendar year, quarter, month or ISO week. The two-argument constructor derives one
 * from any date inside it, and TimePeriodMapper fills one column by column from a database row.
 * The constructor computes start and end dates with Joda-Time and builds an id of the form yyyy,
 * yyyyQn, yyyyMmm or yyyyWww. That id alone drives equals and hashCode.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.jdbc.core.RowMapper;

public class TimePeriod {

	public static final String YEAR		= "YEAR";
	public static final String QUARTER	= "QUARTER";
	public static final String MONTH	= "MONTH";
	public static final String WEEK		= "WEEK";
	/**
	 * Holds the same four codes the constructor branches on; getUpperTimePeriodTypes copies them
	 * into a set.
	 */
	public static final String[] TYPES	= new String[] {YEAR, QUARTER, MONTH, WEEK};

	private String periodId;
	private Date endDate;
	private Date startDate;
	private int month;
	private int quarter;
	private int year;
	private String periodType;

	public TimePeriod() {
		super();
	}

	/**
	 * Derives id, year, quarter or month, and start and end dates from any date inside the period.
	 * The type is upper-cased for the stored field, and the branches compare the upper-cased
	 * value, so "year" is accepted.
	 */
	public TimePeriod(String periodType, Date dateWithinPeriod) {
		super();
		// A null periodType throws NullPointerException here, before the unsupported-type check.
		this.periodType = periodType.toUpperCase();

		// Calculate the start and end dates of this time period
		DateTime start;
		DateTime end;

		if (this.periodType.equals(TimePeriod.YEAR)) {
			// Only month and day are changed, so startDate and endDate keep the time of day of
			// dateWithinPeriod.
			start		= new DateTime(dateWithinPeriod).withMonthOfYear(1).withDayOfMonth(1);
			end			= start.withMonthOfYear(12).withDayOfMonth(31);
			this.year	= start.getYear();
			this.periodId = String.valueOf(this.year);

		} else if (this.periodType.equals(TimePeriod.QUARTER)) {
	        // Integer division maps months to quarters; month 8 gives (8-1)/3+1 = 3.
	        this.quarter	= (new DateTime(dateWithinPeriod).getMonthOfYear() - 1) / 3 + 1;
			// For quarter 3 the start month is (3-1)*3+1 = 7. Joda clamps an invalid day when the
			// month changes, and the day is then forced to 1.
			start			= new DateTime(dateWithinPeriod).withMonthOfYear((this.quarter - 1) * 3 + 1).withDayOfMonth(1);
			// The end is the last day of the quarter's final month, e.g. month 9 gives day 30.
			end				= start.withMonthOfYear(this.quarter * 3).dayOfMonth().withMaximumValue();
			this.year		= start.getYear();
			this.periodId	= String.valueOf(this.year) + 'Q' + this.quarter;

		} else if (this.periodType.equals(TimePeriod.MONTH)) {
			start			= new DateTime(dateWithinPeriod).withDayOfMonth(1);
			end				= start.dayOfMonth().withMaximumValue();
			this.year		= start.getYear();
			this.month		= start.getMonthOfYear();
			this.periodId	= String.valueOf(this.year) + 'M' + prependZero(this.month);

		} else if (this.periodType.equals(TimePeriod.WEEK)) {
			DateTime weekDate = new DateTime(dateWithinPeriod);
			// Joda uses ISO weekdays, so 1 is Monday and 7 is Sunday; the week runs Monday to
			// Sunday around the given date.
			start	= weekDate.withDayOfWeek(1);
			end		= weekDate.withDayOfWeek(7);

			if (start.getYear() == end.getYear()) {
				this.year = start.getYear();
			} else {
				// Find the first day of this year and determine which year to assign based on an ISO-8601 calendar
				// In this calendar, the first week in the year is the week containing the first thursday of the year
				DateTime jan01 = end.withMonthOfYear(1).withDayOfMonth(1);
				// A getDayOfWeek value above 4 means January 1 falls on Friday, Saturday or
				// Sunday, so the week holds no Thursday of the new year and stays in the old one.
				// For example, 6 (Saturday) assigns start's year.
				if (jan01.getDayOfWeek() > 4) {
					this.year = start.getYear();
				} else {
					this.year = end.getYear();
				}
			}
			// getWeekOfWeekyear is the ISO week number, which matches the year chosen above; week
			// 1 becomes "01".
			this.periodId	= String.valueOf(this.year) + 'W' + prependZero(weekDate.getWeekOfWeekyear());

		} else {
			throw new IllegalArgumentException("Unsupported period type \"" + periodType + "\"");
		}

		// Set the start and end dates
		this.startDate = new Date(start.getMillis());
		this.endDate = new Date(end.getMillis());
	}

	/**
	 * Builds a new mutable set on each call, so callers can change it without affecting TYPES.
	 */
	public static Set<String> getUpperTimePeriodTypes() {
		HashSet<String> validTimePeriodTypes = new HashSet<String>();
		for (String type : TimePeriod.TYPES) {
			validTimePeriodTypes.add(type);
		}
		return validTimePeriodTypes;
	}

	/**
	 * Keeps the last two characters of "0" + num, so 7 gives "07" and 12 gives "12"; this only
	 * pads correctly for 0 to 99.
	 */
	private String prependZero(int num) {
		String padded = "0" + num;
		return padded.substring(padded.length() - 2); 
	}

	public void setId(String id) {
		this.periodId = id;
	}

	public String getId() {
		return this.periodId;
	}

	public void setType(String type) {
		this.periodType = type;
	}

	public String getType() {
		return this.periodType;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getYear() {
		return this.year;
	}

	public void setQuarter(int quarter) {
		this.quarter = quarter;
	}

	public int getQuarter() {
		return this.quarter;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getMonth() {
		return this.month;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getStartDate() {
		return this.startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getEndDate() {
		return this.endDate;
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else {
			if (!(obj instanceof TimePeriod)) {
				return false;
			} else {
				// Only ids are compared, so two periods with the same id but different dates or
				// types are equal.
				return ((TimePeriod) obj).getId().equals(this.periodId);
			}
		}
	}

	public int hashCode() {
		// Throws NullPointerException if periodId was never set, e.g. on a bean from the
		// no-argument constructor.
		return this.periodId.hashCode();
	}

	public String toString() {
		return Utils.toLogString(this);
	}


	/**
	 * Copies columns as stored: the type is not upper-cased and the dates are not recomputed.
	 * getInt yields 0 for SQL NULL, so unused quarter or month columns read as 0.
	 */
	public static class TimePeriodMapper implements RowMapper<TimePeriod> {
		public TimePeriod mapRow(ResultSet rs, int rowNum) throws SQLException {
			TimePeriod tp = new TimePeriod();
			tp.setId(rs.getString("period_id"));
			tp.setType(rs.getString("period_type_cd"));
			tp.setYear(rs.getInt("year_no"));
			tp.setQuarter(rs.getInt("quarter_no"));
			tp.setMonth(rs.getInt("month_no"));
			tp.setStartDate(rs.getDate("start_dt"));
			tp.setEndDate(rs.getDate("end_dt"));

			return tp;
		}
	}

}
