package com.ralnoro.stress.util;

import com.ralnoro.stress.config.bean.DataPointValue.DataPointType;

import java.math.BigDecimal;

public class MeasureValue {

	private DataPointType type;
	private String value;

	/**
	 * This constructor will parse the String and determine whether it is a number or a formula.  Everything is
	 * assumed to be a formula unless it can be parsed by our BigDecimal constructor.
	 *  
	 * @param valueToParse
	 */
	public MeasureValue(String valueToParse) {
		// Null or empty input leaves both type and value null.
		if (valueToParse == null || valueToParse.length() <= 0) {
			return;
		}

		// try to parse as a number
		try {
			valueToParse = valueToParse.trim();
			// A leading "=" is dropped before parsing, so "=12.5" is stored as the number 12.5
			// rather than a formula.
			BigDecimal measureValueBigDecimal = new BigDecimal(valueToParse.startsWith("=") ? valueToParse.substring(1).trim()
					: valueToParse);
			// note that cases like numbers in scientific notation (e.g. 4.9E-6) will be stored in non-scientific notation
			value = measureValueBigDecimal.toPlainString();
			type = DataPointType.numeric;
		} catch (Exception nfe) {

			// case where value contains a formula
			if (!valueToParse.startsWith("=")) {
				// Text that is not a number is quoted and prefixed, so "abc" becomes "='abc'";
				// text starting with "=" is kept as is.
				if (!valueToParse.startsWith("'")) {
					valueToParse = "'" + valueToParse;
				}
				if (!valueToParse.endsWith("'")) {
					valueToParse += "'";
				}
				valueToParse = '=' + valueToParse;
			}

			// don't know if formula is valid
			value = valueToParse;
			type = DataPointType.formula;
		}
	}

	public MeasureValue(BigDecimal bd) {
		// note that cases like numbers in scientific notation (e.g. 4.9E-6) will be stored in non-scientific notation
		value = bd.toPlainString();
		// BigDecimal.toPlainString() can return Strings that look like ints as "<valueXxx>.0"; below, we filter out the
		// ".0"
		if (value.endsWith(".0")) {
			// Strips a trailing ".0" only, so "5.0" becomes "5" while "5.00" and "5.10" are kept.
			value = value.substring(0, value.length() - 2);
		}
		type = DataPointType.numeric;
	}

	public DataPointType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

}
