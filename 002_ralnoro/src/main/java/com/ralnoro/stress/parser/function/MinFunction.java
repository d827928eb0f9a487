/*
 * Finds the smallest number among the arguments, searching nested collections and counting true as
 * 1 and false as 0; other values are skipped.
 */
package com.ralnoro.stress.parser.function;

import java.util.Collection;

public class MinFunction extends BaseFunction {

	public Object execute(Object... values) {

		valuesCountAtLeast(values, 1);

		double min = getMin(values);

		// Double.MAX_VALUE is the untouched starting value, so it signals that no numeric input
		// was found.
		if (min == Double.MAX_VALUE)
			throw new IllegalArgumentException("No numeric values found in MIN.");

		return min;
	}

	private double getMin(Object[] values) {

		double min = Double.MAX_VALUE;

		for (Object value : values) {

			double result;

			if (value instanceof Collection) {
				result = getMin(getArray(value));
			} else if (value instanceof Number) {
				result = getDouble(value);
			} else if (value instanceof Boolean) {
				result = getBoolean(value) ? 1 : 0;
			} else
				continue;

			min = Math.min(min, result);
		}

		return min;
	}
}
