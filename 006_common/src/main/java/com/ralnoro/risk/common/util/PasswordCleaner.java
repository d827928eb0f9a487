package com.ralnoro.risk.common.util;

import java.util.regex.Pattern;

/**
 * Utility to scrub Jdbc password info for logging purposes
 */
public class PasswordCleaner
{
	static String PASSWORD_XXXX = "PASSWORD=XXXX";
	/**
	 * Matches "PASSWORD=" even with no quoted value; the greedy .* runs to the last quote on the
	 * line, so text after the password may be masked too.
	 */
	static String PASSWORD_CAPTURING_REGEX = "PASSWORD=(['\"].*['\"]|[^;&\\s]*)";
	
	/**
	 * Clean the input string by replacing password values with 'XXXX'
	 * @param s the string to be cleaned
	 * @return the cleaned string
	 */
	public static String clean(String s)
	{
		if (s == null)
			return null;
		// The pattern is compiled on every call.
		return Pattern.compile(PASSWORD_CAPTURING_REGEX, Pattern.CASE_INSENSITIVE).matcher(s).replaceAll(PASSWORD_XXXX);
	}
}
