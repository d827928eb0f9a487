package com.ralnoro.stress.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.Days;
import org.joda.time.LocalDate;

public class DateHelper {

	public static final String PREFERRED_DATE_FORMAT = "yyyy-MM-dd";
	
	public static Date getToday() {
		// Resolves the current instant in the default zone; convertToDateOnly then reads fields in
		// the default zone too.
		return getToday(TimeZone.getDefault());
	}

	public static Date getToday(TimeZone timeZone) {
		GregorianCalendar gregorianCalendar = new GregorianCalendar(timeZone);
		return new GregorianCalendar(gregorianCalendar.get(GregorianCalendar.YEAR), gregorianCalendar.get(GregorianCalendar.MONTH), gregorianCalendar.get(GregorianCalendar.DATE)).getTime();
	}
	
	/**
	 * Returns midnight in the default time zone of the same calendar day; null passes through as
	 * null.
	 */
	public static Date convertToDateOnly(Date date) {
		if(date == null) {
			return null;
		}
		GregorianCalendar gregorianCalendar = new GregorianCalendar();
		gregorianCalendar.setTime(date);
		int year = gregorianCalendar.get(GregorianCalendar.YEAR);
		int month = gregorianCalendar.get(GregorianCalendar.MONTH);
		int day = gregorianCalendar.get(GregorianCalendar.DATE);
		GregorianCalendar cleanGregorianCalendar = new GregorianCalendar(year, month, day);
		return cleanGregorianCalendar.getTime();
	}
	
	/**
	 * Add the given number of days to the old date
	 * @param oldDate the start date
	 * @param days the number of days to add to the start date
	 * @return a new Date, or the old date if days is zero
	 */
	public static Date addDays(Date oldDate, int days) {
		// Returns the same instance, so callers mutating the result also mutate the input.
		if(days == 0)
			return oldDate;
		Calendar cal = Calendar.getInstance();
		cal.setTime(oldDate);
		cal.add(Calendar.DAY_OF_YEAR, days);
		
		return new Date(cal.getTimeInMillis());
	}
	
	/**
	 * @param endDate the end date
	 * @param startDate the start date
	 * @return the number of days between end date and start date 
	 */
	public static int diffInDays(Date endDate, Date startDate) {
		// Both dates become LocalDate in the default zone, so time of day is ignored; a negative
		// result means endDate is before startDate.
		return Days.daysBetween(new LocalDate(startDate.getTime()), new LocalDate(endDate.getTime())).getDays();
	}

    private static final String[] RECOGNIZED_FORMATS  = {DateHelper.PREFERRED_DATE_FORMAT, "MM/dd/yyyy"};
    private static final List<DateFormat> DATE_PARSERS = new ArrayList<DateFormat>();
    static {
  	  for (String format : RECOGNIZED_FORMATS) {
         DateFormat parser = new SimpleDateFormat(format);
         // Strict parsing, so "2020-02-30" fails instead of rolling over into March.
         parser.setLenient(false);
         DATE_PARSERS.add(parser);
  	  }
      
   }

   /**
    * Parses the supplied String and returns a Date object using the first
    * pattern that matches, in the following order:
    * <ul>
    * <li>yyyy-MM-dd
    * <li>MM/dd/yyyy
    * </ul>
    * It returns null if the String is null or empty, and throws an exception if the String does not match any of the formats.
    * @param s the input String to parse as a Date
    * @throws java.text.ParseException if <code>String</code> does not match any of the formats.
    */
   public static Date toDate(String s) throws ParseException {
      if (s != null && s.length() > 0) {
         for (DateFormat parser : DATE_PARSERS) {
            
             // SimpleDateFormat is not thread-safe and these parsers are shared statically, so
             // each use locks its instance.
             synchronized (parser) {
                try {
                   return parser.parse(s);
                } catch (ParseException e) {
                	// Earlier formats swallow their failure so the next can be tried; only the
                	// last format's exception reaches the caller.
                	if (parser == DATE_PARSERS.get(DATE_PARSERS.size() - 1)) {
                     //Re-throw ParseException if string does not match last format.
                     throw e;
                  }
                }
             }
         }
      }
      return null;
   }

   /**
    * The timestamp as the ISO form a database bulk load reads: yyyy-MM-dd HH:mm:ss.SSS, local time;
    * null stays null.
    */
   public static String timeStampToIsoString(java.sql.Timestamp ts) {
      if (ts == null) return null;
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(ts);
   }

   public static String dateToString(Date date) {
      // Always writes the preferred yyyy-MM-dd format.
      DateFormat formatter = DATE_PARSERS.get(0);
      synchronized (formatter){
         return formatter.format(date);
      }
   }
   
   /**
    * Given the period type, get the date range around the as of date.
    *
    * @param periodType the string representing the period type: MONTH, QUARTER, SEMIYEAR, YEAR or WEEK.
    *            Any other value is treated as MONTH.
    * @return an Array of dates representing the from and to date for the Period Type, as of the as of date;
    *            both are null if periodType is null
    */
   public static Date[] getSheetDateRange(String periodType, Date asOfDate,
		   int numHistoryPeriods, int numFuturePeriods) {

	   // determine the from and to date for filtering the results.
	   Calendar fromCal = Calendar.getInstance();
	   Calendar toCal = Calendar.getInstance();
	   // Defaults to one month per period, so unknown period types behave as MONTH.
	   int calPeriod = Calendar.MONTH;
	   int calMultiple = 1;
	   if(periodType != null) {

		   if( periodType.equals("QUARTER") ) {
			   calMultiple = 3;
		   } else if( periodType.equals("SEMIYEAR") ) {
			   calMultiple = 6;
		   } else if( periodType.equals("YEAR") )
			   calPeriod = Calendar.YEAR;
		   else if( periodType.equals("WEEK") )
			   calPeriod = Calendar.WEEK_OF_YEAR;

		   fromCal.setTime(asOfDate);
		   // one less because the as of date counts as one of the history periods
		   fromCal.add(calPeriod, -1 * calMultiple * (numHistoryPeriods - 1));
		   toCal.setTime(asOfDate);
		   toCal.add(calPeriod, calMultiple * numFuturePeriods);
	   }

	   Date fromDate = (periodType != null) ? fromCal.getTime() : null;
	   Date toDate = (periodType != null) ? toCal.getTime() : null;

	   return new Date[] { fromDate, toDate };
   }

}
