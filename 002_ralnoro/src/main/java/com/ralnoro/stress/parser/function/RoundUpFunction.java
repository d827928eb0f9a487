/*
 * Rounds a number away from zero at a given count of decimal places, using one place when that
 * argument is missing or not a Number. Non-number input gives 0.0.
 */
package com.ralnoro.stress.parser.function;

import java.math.BigDecimal;

public class RoundUpFunction extends BaseFunction {
	public Object execute(Object... values) {
		valuesCountAtLeast(values, 1);
		double roundUpValue = 0.0;
		if (values[0] instanceof Number) {
			// Decimal form of the double, so 1.1 at scale 1 stays 1.1.
			BigDecimal bd = BigDecimal.valueOf(getDouble(values[0]));
			if (values.length > 1 && values[1] instanceof Number) {
				// ROUND_UP moves away from zero, so 1.21 at scale 1 gives 1.3 and -1.21 gives
				// -1.3.
				bd = bd.setScale(getInt(values[1]), BigDecimal.ROUND_UP);
			} else {
				bd =
					bd.setScale(1, BigDecimal.ROUND_UP);
			}
			roundUpValue = bd.doubleValue();
		}
		return roundUpValue;
	}
}
