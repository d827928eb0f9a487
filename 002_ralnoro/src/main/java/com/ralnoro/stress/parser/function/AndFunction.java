package com.ralnoro.stress.parser.function;

public class AndFunction extends BaseFunction {

	public Object execute(Object... values) {

		valuesCountAtLeast(values, 1);

		Object result = null;

		// Stops at the first false; non-numeric, non-boolean values are skipped, and a number is
		// true when its int part is nonzero, so 0.5 counts as false.
		for (int i = 0; i < values.length && result != Boolean.FALSE; i++) {
			if (values[i] instanceof Number)
				result = getInt(values[i]) != 0;
			else if (values[i] instanceof Boolean)
				result = values[i];
		}
		// If we couldn't find a boolean in the original values there's no way
		// to produce a boolean result
		if (result == null)
			throw new IllegalArgumentException("No parameters evaluated to a boolean expresion.");
		return result;
	}

}
