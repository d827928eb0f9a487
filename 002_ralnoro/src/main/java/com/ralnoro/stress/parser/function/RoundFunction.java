/*
 * Rounds a number to a given count of decimal places by scaling it with a power of ten. It returns
 * 0.0 unless both arguments are Numbers.
 */
package com.ralnoro.stress.parser.function;

public class RoundFunction extends BaseFunction {
	public Object execute(Object... values) {
		valuesCountAtLeast(values, 2);
		double roundValue = 0.0;
		if (values[0] instanceof Number) {
			double factor = 1;
			double tempNumber = getDouble(values[0]);
			if (values[1] instanceof Number) {
				factor = Math.pow(10, getInt(values[1]));
				tempNumber = tempNumber * factor;
				// Math.round rounds halves upward: 1.25 at 1 becomes 12.5, then 13, then 1.3,
				// while -1.25 gives -1.2.
				tempNumber = Math.round(tempNumber);
				roundValue = tempNumber / factor;
			}
		}
		return roundValue;
	}
}
