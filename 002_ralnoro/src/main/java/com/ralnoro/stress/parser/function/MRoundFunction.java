package com.ralnoro.stress.parser.function;

public class MRoundFunction extends BaseFunction {
	public Object execute(Object... values) {
		valuesCountAtLeast(values, 2);
		double mRoundValue = 0.0;
		if (values[0] instanceof Number) {
			double number = getDouble(values[0]);
			if (values[1] instanceof Number) {
				double roundTo = getInt(values[1]);
				// Example: number 7, roundTo 5 gives 5 * round(1.4) = 5. The multiple is truncated
				// by getInt first, so roundTo 0.5 becomes 0.
				mRoundValue = roundTo *Math.round(number /roundTo);
			}
		}
		// Returns 0.0 whenever either argument is not a Number.
		return mRoundValue;
	}
}
