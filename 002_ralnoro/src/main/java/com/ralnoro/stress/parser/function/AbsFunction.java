/*
 * Returns the absolute value, as a double, of exactly one numeric argument.
 */
package com.ralnoro.stress.parser.function;

public class AbsFunction extends BaseFunction {

	public Object execute(Object... values) {
		valuesCountEqual(values, 1);

		return Math.abs(getDouble(values[0]));
	}

}
