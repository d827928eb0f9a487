/*
 * Helpers for SAS conventions. Table and variable names are checked against the same pattern: a
 * letter or underscore followed by at most 31 letters, digits or underscores. NaN and infinite
 * doubles count as missing.
 */
package com.ralnoro.risk.common.util;

import java.util.regex.Pattern;

public class SasUtils
{
	public static final Pattern SASNAME = Pattern.compile("^[a-zA-Z_][a-zA-Z_0-9]{0,31}$");

	/**
	 * NaN and infinite values are treated as a SAS numeric missing value
	 */
	public static boolean isMissing(double value)
	{
		return Double.isNaN(value) || Double.isInfinite(value);
	}

	public static String toString(double value)
	{
		// A missing value is written as a single period; any other value uses Double.toString.
		return isMissing(value) ? "." : Double.toString(value);
	}

	public static boolean isValidTableName(String name)
	{
		if (name == null)
			return false;
		return SASNAME.matcher(name).matches();
	}

	public static boolean isValidVariableName(String name)
	{
		if (name == null)
			return false;
		return SASNAME.matcher(name).matches();
	}

}
