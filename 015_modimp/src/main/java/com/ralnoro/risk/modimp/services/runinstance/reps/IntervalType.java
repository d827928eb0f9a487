package com.ralnoro.risk.modimp.services.runinstance.reps;

/**
 * Represents possible time series frequencies
 */
public enum IntervalType {
	/**
	 * Constant names are the exact strings used when the value is read or written by name.
	 */
	weekday, month, quarter, year;
}
