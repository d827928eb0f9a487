/*
 * Computes the normal distribution at a value for a given mean and standard deviation. It returns
 * the density by default, or the cumulative probability when a fourth argument is true.
 */
package com.ralnoro.stress.parser.function;

public class NormDistFunction extends BaseFunction {

	public Object execute(Object... values) {

		valuesCountRange(values, 3, 4);

		double value = getDouble(values[0]);
		double mean = getDouble(values[1]);
		double stdev = getDouble(values[2]);
		double variance = stdev * stdev;
		boolean cumulative = values.length == 4 && getBoolean(values[3]);

		if (!cumulative)
			return (1d / (Math.sqrt(2 * Math.PI) * Math.sqrt(variance)) * Math
					.exp(-1d * (value - mean) * (value - mean)
							/ (2d * variance)));

		else {
			// polynomial approximation of the error function
			double x = (value - mean) / Math.sqrt(2 * variance);
			// The approximation works on x >= 0 and erf is odd, so the sign is reapplied
			// afterwards. For example, a value equal to the mean gives x = 0, erf near 0, and a
			// result near 0.5.
			double sign = x >= 0 ? 1 : -1;

			x = Math.abs(x);

			double a1 = 0.254829592d;
			double a2 = -0.284496736d;
			double a3 = 1.421413741d;
			double a4 = -1.453152027d;
			double a5 = 1.061405429d;
			double p = 0.3275911d;
			double t = 1d / (1d + p * x);

			double y = 1d - (((((a5 * t + a4) * t) + a3) * t + a2) * t + a1)
					* t * Math.exp(-x * x);

			double erf = sign * y;

			return .5d * (1 + erf);
		}
	}

}
