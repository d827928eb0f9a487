/*
 * Classifies the first argument: 16 for the string "#NAME?", 2 for any other String, and 1 for a
 * Double or any other non-String value.
 */
package com.ralnoro.stress.parser.function;

public class TypeFunction extends BaseFunction {
	public Object execute(Object... values) {
		valuesCountAtLeast(values, 1);
		int answer = 1;
		if (values[0] instanceof Double) {
			answer = 1;
		} else if (values[0] instanceof String) {
			String value = String.valueOf(values[0]);
			if ("#NAME?".equals(value)) {
				answer = 16;
			} else {
				answer = 2;
			}
		}
		return answer;
	}
}
