/*
 * Cuts a number toward zero at a given count of decimal places, using one place when the second
 * argument is missing or not a Number. Non-number input gives 0.0.
 */
package com.ralnoro.stress.parser.function;

import java.math.BigDecimal;

public class RoundDownFunction extends BaseFunction {
	public Object execute(Object... values) {
		valuesCountAtLeast(values, 1);
		double roundDownValue = 0.0;
		if (values[0] instanceof Number) {
			// BigDecimal of the double's shortest decimal form, so 2.3 stays 2.3 at scale 1.
			BigDecimal bd = BigDecimal.valueOf(getDouble(values[0]));
			if (values.length > 1 && values[1] instanceof Number) {
				// ROUND_DOWN moves toward zero, so -2.37 at scale 1 gives -2.3. A negative scale
				// cuts left of the point, so 157 at -1 gives 150.0.
				bd = bd.setScale(getInt(values[1]), BigDecimal.ROUND_DOWN);
			} else {
				bd = bd.setScale(1, BigDecimal.ROUND_DOWN);
			}
			roundDownValue = bd.doubleValue();
		}
		return roundDownValue;
	}
}
