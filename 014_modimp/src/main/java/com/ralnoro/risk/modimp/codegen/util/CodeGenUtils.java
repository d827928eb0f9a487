/*
 * Static string helpers: wrap values in %bquote or %nrbquote calls or single quotes, turn a
 * java.sql.Date into a quoted date literal, and clamp an id length into 8 to 256.
 */
package com.ralnoro.risk.modimp.codegen.util;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class CodeGenUtils {

	private static int MIMIMUM_ID_LENGTH = 8;
	private static int MAXIMUM_ID_LENGTH = 256;
	
	
	public static String bquote(String value) {
		// Null gives an empty string, but an empty string gives %bquote().
		return value == null ? "" : "%bquote(" + value + ")";
	}
	
	public static String nrbquote(String value) {
		return value == null ? "" : "%nrbquote(" + value + ")";
	}

	public static String singleQuote(String s) {
		// Null and empty input both yield the two-character result ''.
		if (StringUtils.isEmpty(s)) {
			s = "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 5);
		sb.append('\'');
		sb.append(s);
		sb.append('\'');
		return sb.toString();
	}

	/**
	 * Accepts a date structure and produces a date string suited for SAS
	 *   For example: July 15 2014 produces '15Jul2014'd
	 * @param date
	 * @return date string
	 */
	public static String sasDateString(Date date) {
		// ENGLISH locale keeps month abbreviations like Jul regardless of the JVM default locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH);
		String dateStr = (date != null) ? dateFormat.format(date) : "";
		// A null date yields an empty string rather than ''d.
		dateStr = (StringUtils.isEmpty(dateStr) ? "" : "'" + dateStr + "'d");
		return dateStr;
	}
	
	public static int getValidIdLength(int idLength) {
		// For example 3 becomes 8, 300 becomes 256, and 100 stays 100.
		if (idLength < MIMIMUM_ID_LENGTH) {
			return MIMIMUM_ID_LENGTH;
		} else if (idLength > MAXIMUM_ID_LENGTH) {
			return MAXIMUM_ID_LENGTH;
		}
		return idLength;
	}

}
