package com.ralnoro.stress.util;

import com.ralnoro.stress.config.bean.DataPointValue;

import java.math.BigDecimal;

public class MeasureValue {

	private DataPointValue.DataPointType type;
	private String value;

	public MeasureValue(String valueToParse) {
		// Null or empty input leaves both value and type null.
		value = null;
		type = null;
		if (valueToParse != null && valueToParse.length() > 0) {
			try {
				// To check if it's a number, we remove the (potential) Excel formula indicator,
				// and then parse it as a BigDecimal
				valueToParse = valueToParse.trim(); // potential spaces
				// A leading "=" is ignored when testing for a number, so "=12.50" is stored as
				// numeric "12.50" in plain notation, never exponent form.
				BigDecimal measureValueBigDecimal = new BigDecimal(
						(valueToParse.startsWith("=") ? valueToParse.substring(1) : valueToParse).trim());
				value = measureValueBigDecimal.toPlainString();
				type = DataPointValue.DataPointType.numeric;
			} catch (Exception nfe) {
				// Not a number
				if (!valueToParse.startsWith("=")) {
					// Need to enclose string in single quotes if not already there, and then
					// prepend an equal sign
					if (!valueToParse.startsWith("'")) {
						valueToParse = "'" + valueToParse;
					}
					if (!valueToParse.endsWith("'")) {
						valueToParse += "'";
					}
					valueToParse = "=" + valueToParse;
				}
				value = valueToParse;
				type = DataPointValue.DataPointType.formula;
			}
		}
	}

	public DataPointValue.DataPointType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

}
