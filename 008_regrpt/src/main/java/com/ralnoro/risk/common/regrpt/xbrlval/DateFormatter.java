package com.ralnoro.risk.common.regrpt.xbrlval;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A class with Utility methods used by Validation Service
 *
 */
public class DateFormatter {	
	/**
	 * Date formats recognized by the date parser, tried in this order.
	 */	
	final static String []VALID_FORMATS = {"yyyy-MM-dd", 
			"MM/yyyy", 
			"dd/MM/yyyy"};

	/**
	 *
	 * @param valueIn - Date can be in "YYYY-MM-DD",  "MM/YYYY"  or dd/MM/YYYY format.
	 * @return normalised Date string of format "YYYY-MM-DD"
	 * @exception java.text.ParseException if the date could not be parsed successfully according to the format
	 */
	public static String formatDate(String valueIn) throws ParseException {
		String parsedDate = null;
		Date initDate;

		// Patterns are tried in VALID_FORMATS order and the first one that consumes the whole
		// string wins, so "2020-03-15" matches "yyyy-MM-dd" and is returned unchanged.
		initDate = parseDate(valueIn, VALID_FORMATS);
		// Output is always "yyyy-MM-dd"; for example "03/2020" parses as the first day of that
		// month and comes out as "2020-03-01".
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		parsedDate = formatter.format(initDate);

		return parsedDate;
	}

	/**
	 * Checks if a string date can be parsed according to a multiple String date format patterns.
	 * The parse fails for a pattern unless the whole string is consumed.
	 *
	 * @param date    Date to be Parsed
	 * @param VALID_FORMATS Date Patterns that will be used to parse the date
	 * @return a new Date Object
	 * @throws IllegalArgumentException Null Date or null pattern array
	 * @exception ParseException if the date could not be parsed successfully according to the format
	 */
	private static Date parseDate(String date, String[] VALID_FORMATS)
			throws ParseException {

		if ((date == null) || (VALID_FORMATS == null)) {
			throw new IllegalArgumentException("Date and Patterns must not be null");
		}

		SimpleDateFormat parser = new SimpleDateFormat();
		// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them into
		// the next year.
		parser.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		for (String pattern : VALID_FORMATS) {

			parser.applyPattern(pattern);
			// The shared ParsePosition has to be reset before each pattern, or the next attempt
			// would start where the last one stopped.
			pos.setIndex(0);
			Date parsedDate = parser.parse(date, pos);
			// A parse that stops early leaves the index short of the length, so "2020-03-15xyz"
			// fails every pattern instead of matching "yyyy-MM-dd".
			if ( (date != null) && (pos.getIndex() == date.length())) {      //by default parse method return success even if the string passed is larger than the format
				return parsedDate;
			}
		}
		// Error offset is always 0 because no single pattern's failure position is meaningful.
		throw new ParseException("Date must be specified in \"YYYY-MM-DD\",\"MM/yyyy\" "
				+ "or \"dd/MM/yyyy\" format.", 0);
	}
}
