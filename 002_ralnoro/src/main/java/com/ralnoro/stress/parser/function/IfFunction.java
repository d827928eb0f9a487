/*
 * Returns the second argument when the Boolean first argument is true, otherwise the third, or
 * FALSE if only two were given.
 */
package com.ralnoro.stress.parser.function;

/**
 * IF statement functionality
 *
 */
public class IfFunction extends BaseFunction {

	public Object execute(Object... values) {

		valuesCountRange(values, 2, 3);

		boolean ifCheck = getBoolean(values[0]);

		if (ifCheck)
			return values[1];

		return values.length > 2 ? values[2] : Boolean.FALSE;
	}
}
