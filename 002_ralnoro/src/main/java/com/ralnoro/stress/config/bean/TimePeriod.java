/*
 * Works out the calendar period of a given type (year, half-year, quarter, month or ISO-style
 * week) that contains a date, and builds its id, start date and end date. Rows read through the
 * nested mapper fill the same fields directly instead. Equality and hashing use only the id.
 * Neighbouring periods can be linked through the prev/next fields, which are left out of JSON.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.util.CaseInsensitiveSet;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.springframework.jdbc.core.RowMapper;

public class TimePeriod {
	public static final String YEAR = "YEAR"; 
	public static final String SEMIYEAR = "SEMIYEAR"; 
	public static final String QUARTER = "QUARTER"; 
	public static final String MONTH = "MONTH";
	public static final String WEEK = "WEEK";
	
	private static final CaseInsensitiveSet SUPPORTED_PERIOD_TYPES = new CaseInsensitiveSet(Arrays.asList(YEAR, SEMIYEAR, QUARTER, MONTH, WEEK));
	/**
	 * Returns a copy so callers cannot change the shared static set.
	 */
	public static CaseInsensitiveSet getSupportedTimePeriodTypes() {
		return new CaseInsensitiveSet(SUPPORTED_PERIOD_TYPES);
	}
	public static boolean isSupportedPeriodType(String type) {
		// The set is case-insensitive, so "month" and "MONTH" both pass.
		return type != null && SUPPORTED_PERIOD_TYPES.contains(type);
	}

	private String periodId; // for a week, it is of the form YYYYW## (e.g. 2010W01), zero-padded for sortability
	private Date endDate;
	private Date startDate;
	private String periodType;
	@JsonIgnore
	private TimePeriod prevTP;
	@JsonIgnore
	private TimePeriod nextTP;
	
	public TimePeriod() {
		super();
	}
	
	/**
	 * The type is upper-cased by setType. A null type throws NullPointerException at the first
	 * equals call, and an unknown type throws StressException with the type as its argument.
	 */
	public TimePeriod(String type, Date dateWithinPeriod) {
		setType(type);
		DateTime start;
		DateTime end;
		
		if (periodType.equals(YEAR)) {
			start = new DateTime(dateWithinPeriod).withMonthOfYear(1).withDayOfMonth(1);
			end = start.withMonthOfYear(12).withDayOfMonth(31);
			periodId = String.valueOf(start.getYear()); 
		}
		else if (periodType.equals(SEMIYEAR)){
			DateTime dt = new DateTime(dateWithinPeriod);
			int semi;
			if (dt.getMonthOfYear() <= 6) {
				semi = 1; //first half
				start = new DateTime(dateWithinPeriod).withMonthOfYear(1).withDayOfMonth(1);
				end = start.withMonthOfYear(6).withDayOfMonth(30);
			}
			else {
				semi = 2; //second half
				start = new DateTime(dateWithinPeriod).withMonthOfYear(7).withDayOfMonth(1);
				end = start.withMonthOfYear(12).withDayOfMonth(31);
			}
			periodId = String.valueOf(start.getYear()) + "SY" + semi;
		}
		else if (periodType.equals(QUARTER)) {
			// Quarter# -> start month mapping is as follows:
			// Start Month = (QuarterNo - 1 ) * 3 + 1. 
			// Eg: Quarter# 1 -> StartMonth = (1-1) * 3 + 1 = 1; January
			// Eg: Quarter# 4 -> StartMonth = (4-1) * 3 + 1 = 10; October
			int month = new DateTime(dateWithinPeriod).getMonthOfYear();
			// Integer division groups the months in threes. For example, May is month 5, so
			// (5-1)/3 = 1 and the quarter is 2. Its start month is 4 and its end month is 6, so
			// the id ends in "Q2".
			int quarterNo = ((month - 1) / 3)  + 1;
			start = new DateTime(dateWithinPeriod).withMonthOfYear((quarterNo - 1) * 3 + 1).withDayOfMonth(1);
			// dayOfMonth().withMaximumValue() gives the real last day of the month, so the 30-day
			// and 31-day months need no special case.
			end = start.withMonthOfYear(quarterNo * 3).dayOfMonth().withMaximumValue();
			periodId = String.valueOf(start.getYear()) + "Q" + quarterNo;
		}
		else if (periodType.equals(MONTH)) {
			start = new DateTime(dateWithinPeriod).withDayOfMonth(1);
			end = start.dayOfMonth().withMaximumValue();
			periodId = String.valueOf(start.getYear()) + "M" + prependZero(start.getMonthOfYear());
		}
		else if (periodType.equals(WEEK)) {
			DateTime dateInWeek = new DateTime(dateWithinPeriod);
			// Joda weeks run Monday to Sunday, so these two calls give the bounds of the week that
			// holds the date.
			start = dateInWeek.withDayOfWeek(DateTimeConstants.MONDAY);
			end = dateInWeek.withDayOfWeek(DateTimeConstants.SUNDAY);
			//if week spans across years, determine year number based on what year has 4 or more days
			int y;
			if (start.getYear() == end.getYear())
				y = start.getYear();
			else {
				DateTime jan01 = end.withMonthOfYear(1).withDayOfMonth(1);
				// A day of week after Thursday means the new year holds at most three days of this
				// week (for example Jan 1 on a Friday), so the week counts toward the earlier
				// year.
				y = (jan01.getDayOfWeek() > DateTimeConstants.THURSDAY) ? start.getYear() : end.getYear();
			}
			periodId =  String.valueOf(y) + "W" + prependZero(dateInWeek.getWeekOfWeekyear());
		}
		else {
			throw new StressException("services.time.period.invalid.period.type.fmt.txt", new Object[]{periodType});
		}
		
		// Both bounds are set to midnight, so endDate is the start of the last day, not its end.
		start = start.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
		end = end.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
		this.startDate = new Date(start.getMillis());
		this.endDate = new Date(end.getMillis());
	}

	public static Date findStartPeriodDate(String periodType, Date date) {
		return new TimePeriod(periodType, date).getStartDate();
	}

	private String prependZero(int i) {
		// Keeps the last two characters of "0" plus the number. For example, 7 becomes "07" and 12
		// becomes "012", which is cut to "12".
		return ("0" + i).substring(("0" + i).length()-2); 
	}
	
	public void setId(String id) {
		this.periodId = id;
	}
	
	public String getId() {
		return periodId;
	}
	
	public void setType(String type) {
		if (type != null)
			type = type.toUpperCase();
		this.periodType = type;
	}
	
	public String getType() {
		return periodType;
	}
	
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	
	public Date getStartDate() {
		return startDate;
	}
	
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	
	public Date getEndDate() {
		return endDate;
	}
	
	public TimePeriod getNextTimePeriod() {
		return nextTP;
	}
	
	public void setNextTimePeriod(TimePeriod nextTP) {
		this.nextTP = nextTP;
	}
	
	public TimePeriod getPrevTimePeriod() {
		return prevTP;
	}

	public void setPrevTimePeriod(TimePeriod prevTP) {
		this.prevTP = prevTP;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof TimePeriod))
			return false;
		TimePeriod tp = (TimePeriod) obj;
		// The other period's id must be non-null, or this throws NullPointerException.
		return tp.getId().equals(this.periodId);
	}

	@Override
	public int hashCode() {
		// The id must be set before the object goes into a hash-based collection.
		return this.periodId.hashCode();
	}
	
	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
	
	public static class TimePeriodMapper implements RowMapper<TimePeriod> {
		@Override
		public TimePeriod mapRow(ResultSet rs, int rowNum) throws SQLException {
			// Only the four columns are read. The type is upper-cased through setType, and the
			// prev/next links stay null.
			TimePeriod tp = new TimePeriod(); 
			tp.setId(rs.getString("period_id"));
			tp.setType(rs.getString("period_type_cd"));
			tp.setStartDate(rs.getDate("start_dt"));
			tp.setEndDate(rs.getDate("end_dt"));
			return tp;
		}
	}
}
