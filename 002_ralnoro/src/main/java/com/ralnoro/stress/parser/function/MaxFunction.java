/*
 * Finds the largest number among the arguments, searching nested collections and counting true as
 * 1 and false as 0; other values are skipped.
 */
package com.ralnoro.stress.parser.function;

import java.util.Collection;

public class MaxFunction extends BaseFunction {

	public Object execute(Object... values) {

		valuesCountAtLeast(values, 1);

		double max = getMax(values);

		// Negative infinity is the untouched starting value, so it means nothing numeric was
		// found.
		if (max == Double.NEGATIVE_INFINITY)
			throw new IllegalArgumentException("No numeric values found in MAX.");

		return max;
	}

	private double getMax(Object[] values) {

		double max = Double.NEGATIVE_INFINITY;

		for (Object value : values) {

			double result;

			if (value instanceof Collection) {
				result = getMax(getArray(value));
			} else if (value instanceof Number) {
				result = getDouble(value);
			} else if (value instanceof Boolean) {
				result = getBoolean(value) ? 1 : 0;
			} else
				continue;

			max = Math.max(max, result);
		}

		return max;
	}
}
