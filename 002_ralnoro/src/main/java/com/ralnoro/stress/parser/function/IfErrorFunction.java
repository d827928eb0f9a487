/*
 * Returns the second argument as a string when the first argument's string form is one of six
 * spreadsheet error codes. Otherwise it returns the first argument unchanged in kind: a double for
 * numbers, a string for anything else.
 */
package com.ralnoro.stress.parser.function;

public class IfErrorFunction extends BaseFunction {
	public Object execute(Object... values) {
		valuesCountEqual(values, 2);
		String value0 = String.valueOf(values[0]);
		if ("#NAME?".equals(value0) 
				|| "#N/A".equals(value0) 
				|| "#VALUE!".equals(value0) 
				|| "#DIV/0!".equals(value0)
				|| "#NUM!".equals(value0)
				|| "#NULL!".equals(value0)) {
			return String.valueOf(values[1]);
		} else {
			if (values[0] instanceof Number) {
				return getDouble(values[0]);
			} else {
				return String.valueOf(values[0]);
			}
		}
	}
}
