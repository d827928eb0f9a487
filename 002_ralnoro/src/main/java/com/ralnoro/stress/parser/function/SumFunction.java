/*
 * Adds all Number arguments, reaching into collections by calling execute itself; other values are
 * ignored.
 */
package com.ralnoro.stress.parser.function;

import java.util.Collection;

public class SumFunction extends BaseFunction {

	public Object execute(Object... values) {

		valuesCountAtLeast(values, 1);

		double sum = 0;

		for (Object value : values) {
			if (value instanceof Number) {
				sum += getDouble(value);
			} else if (value instanceof Collection) {
				// An empty nested collection throws, because the recursive call needs at least one
				// value.
				sum += getDouble(execute(getArray(value)));
			}
		}
		return sum;
	}

}
