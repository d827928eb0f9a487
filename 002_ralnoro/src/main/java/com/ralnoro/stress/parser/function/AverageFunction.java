/*
 * Averages the Number arguments and looks inside nested collections. Nulls and other non-numbers
 * are counted apart from the numbers and take no part in the mean.
 */
package com.ralnoro.stress.parser.function;

import java.util.Collection;

import org.apache.commons.lang.mutable.MutableInt;

/**
 * Determine the average of a set of values
 */
public class AverageFunction extends BaseFunction {

	public Object execute(Object... values) {

		valuesCountAtLeast(values, 1);

		double value = 0;

		MutableInt count = new MutableInt(0);
		MutableInt nullCount = new MutableInt(0);

		value = sumItUp(values, count, nullCount);

		// With no numbers found, an input where nothing was skipped either, such as one empty
		// collection, is a syntax error, while input holding only nulls or non-numbers gives
		// #DIV/0!.
		if (count.intValue() == 0) {

			if (nullCount.intValue() == 0)

				throw new IllegalArgumentException("Error:Invalid syntax for Average");
			else
				throw new IllegalArgumentException("#DIV/0!");
		}

		return value / count.doubleValue();
	}

	private double sumItUp(Object[] values, MutableInt count, MutableInt nullCount) {

		double total = 0;

		for (Object value : values) {
			if (value == null) {
				nullCount.increment();
			} else if (value instanceof Collection) {
				total += sumItUp(getArray(value), count, nullCount);
			} else if (value instanceof Number) {
				total += getDouble(value);
				count.increment();
			} else {
				nullCount.increment();
			}
		}
		return total;
	}
}
