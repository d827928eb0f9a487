/*
 * Lists the supported calendar intervals and parses text into them. Four adjective spellings are
 * first rewritten to constant names, and then a case-insensitive match is tried.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

public enum Interval {

	day, weekday, week, tenday, semimonth, month, quarter, semiyear, year;
	
	/**
	 * Only "monthly", "weekdays", "quarterly" and "yearly" (any case) are rewritten; any other
	 * text comes back unchanged, and null throws NullPointerException.
	 */
	public static String mapIntervalString(String origIntervalString){
		if(origIntervalString.equalsIgnoreCase("monthly")){
			origIntervalString = Interval.month.name();
		}else if(origIntervalString.equalsIgnoreCase("weekdays")){
			origIntervalString = Interval.weekday.name();			
		}else if(origIntervalString.equalsIgnoreCase("quarterly")){
			origIntervalString = Interval.quarter.name();			
		}else if(origIntervalString.equalsIgnoreCase("yearly")){
			origIntervalString = Interval.year.name();			
		}
		return origIntervalString;
	}
	
	/**
	 * Example: "Quarterly" maps to "quarter" and valueOf returns quarter. "WEEK" fails valueOf,
	 * and the loop then matches week. Text that matches nothing rethrows the original
	 * IllegalArgumentException.
	 */
	public static Interval fromString(String s){
		try {
			s = mapIntervalString(s);
			return valueOf(s);
		} catch (IllegalArgumentException e) {
			// See if it matches any other way, case insensitive
			Interval intervals[] = Interval.values();
			for (int i = 0; i < intervals.length; i++)
				if (String.valueOf(intervals[i]).equalsIgnoreCase(s)) {
					return intervals[i];
				}
			throw e;
		}
	}
}
