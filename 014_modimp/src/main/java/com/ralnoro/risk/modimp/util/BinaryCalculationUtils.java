package com.ralnoro.risk.modimp.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Utility class for handling of reading and adding binaries
 *
 */
public class BinaryCalculationUtils {

    /** Map which maps binary short character (i.e. TB,GB,MB,KB) to power to calculate binary values */
	private static Map<String,Integer> powersMap = new HashMap<String,Integer>();
	static {
		// Each unit is 1024 raised to its power, so TB is 1024^4 bytes; a unit not listed here
		// fails the lookup in convertBinaryString.
		powersMap.put("TB", 4);
		powersMap.put("GB", 3);
		powersMap.put("MB", 2);
		powersMap.put("KB", 1);
	}

	/**
	 * Converts(if needed) and totals an array of binary strings, supports short abbreviated strings (i.e. TB,GB,MB,KB,Bytes) 
	 * and standard (worded) strings.
	 * Returns null if the binaryStrings is blank
	 * Example: new String[] {"","2TB","1GB"} would yield 2200096997376
	 *
	 * @param binaryStrings  Binary String values supports short abbreviated strings (i.e. TB,GB,MB,KB,Bytes) 
	 * and standard (worded) strings.
	 * @return sum - The sum of an array of binary strings in bytes
	 */
	public static BigInteger convertAndAddBinaryStrings(String[] binaryStrings) {
		// A null or zero-length array gives null rather than zero, so callers must tell "nothing
		// given" apart from a total of 0.
		if(ArrayUtils.isEmpty(binaryStrings)) return null;

		BigInteger totalBytes = null;
		for(String binaryString : binaryStrings) {
			if(StringUtils.isNotEmpty(binaryString)) {
				// Stays null until a non-empty entry is met, so an array of only empty strings
				// also returns null; {"","2TB","1GB"} gives 2199023255552 + 1073741824 =
				// 2200096997376.
				if (totalBytes == null) totalBytes = BigInteger.valueOf(0);
				totalBytes = totalBytes.add(convertBinaryString(binaryString));
			}
		}
		return totalBytes;
	}

	/**
	 * Converts binary strings, supports short abbreviated strings (i.e. TB,GB,MB,KB,Bytes) and standard (worded) strings.
	 * Warning: Using just a number could yield an invalid result(since Bytes is assumed) if it was intended as a different value (e.g. 1KB)
	 * Example: "2TB" would yield 2199023255552
	 *
	 * @param binaryString  Binary String values supports short abbreviated strings (i.e. TB,GB,MB,KB,Bytes) 
	 * and standard (worded) strings.
	 * @return numBytes - The binary string converted to bytes as numeric
	 */
	public static BigInteger convertBinaryString(String binaryString) {
		BigInteger numBytes = null;

		// Removes "Bytes", thousands separators and all spaces, so "1,024 Bytes" becomes "1024"
		// and "2 TB" becomes "2TB"; a null argument throws here.
		String cleanBinaryString = binaryString.trim().replace("Bytes", "").replace(",","").replace(" ","");
		// find() takes the first number-unit pair anywhere in the string, so text after it is
		// ignored; the unit match is case-insensitive.
		Pattern pattern = Pattern.compile("([\\d.]+)([TGMK]B)", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(cleanBinaryString);
		if(matcher.find()) {
			String number = matcher.group(1);
			// Upper-casing is needed because the map keys are upper case while the pattern also
			// accepts "gb" or "Kb".
			int power = powersMap.get(matcher.group(2).toUpperCase());
			BigDecimal bdNum = new BigDecimal(number);
			// Fractions are allowed and truncated toward zero: "1.5KB" gives 1536 and "0.0001KB"
			// gives 0.
			numBytes = bdNum.multiply(BigDecimal.valueOf(1024).pow(power)).toBigInteger();
		} else {
			// Without a unit the whole cleaned string must be a plain integer; "1.5" or "abc"
			// throws NumberFormatException.
			numBytes = new BigInteger(cleanBinaryString);
		}

		return numBytes;
	}
}
