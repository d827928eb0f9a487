package com.ralnoro.stress.parser.function;

public class MRoundFunction extends BaseFunction {
	public Object execute(Object... values) {
		valuesCountAtLeast(values, 2);
		double mRoundValue = 0.0;
		if (values[0] instanceof Number) {
			double number = getDouble(values[0]);
			if (values[1] instanceof Number) {
				double roundTo = getDouble(values[1]);
				// Example: number 7, roundTo 5 gives 5 * round(1.4) = 5. The multiple is read
				// by getDouble, so roundTo 0.5 stays 0.5.
				mRoundValue = roundTo *Math.round(number /roundTo);
			}
		}
		// Returns 0.0 whenever either argument is not a Number.
		return mRoundValue;
	}
}
