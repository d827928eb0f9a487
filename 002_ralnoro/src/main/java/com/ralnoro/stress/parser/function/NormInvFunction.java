package com.ralnoro.stress.parser.function;

/**
 * NORMINV(probability, mean, stdev): the value whose cumulative normal probability, for the given
 * mean and standard deviation, is the given probability. The probability must lie strictly between
 * 0 and 1 and the standard deviation must be positive.
 */
public class NormInvFunction extends BaseFunction {

	// coefficients of the rational approximations of the inverse standard normal distribution
	private static final double[] A = { -3.969683028665376e+01, 2.209460984245205e+02, -2.759285104469687e+02,
			1.383577518672690e+02, -3.066479806614716e+01, 2.506628277459239e+00 };
	private static final double[] B = { -5.447609879822406e+01, 1.615858368580409e+02, -1.556989798598866e+02,
			6.680131188771972e+01, -1.328068155288572e+01 };
	private static final double[] C = { -7.784894002430293e-03, -3.223964580411365e-01, -2.400758277161838e+00,
			-2.549732539343734e+00, 4.374664141464968e+00, 2.938163982698783e+00 };
	private static final double[] D = { 7.784695709041462e-03, 3.224671290700398e-01, 2.445134137142996e+00,
			3.754408661907416e+00 };
	/**
	 * Below P_LOW the lower-tail formula applies, above 1 - P_LOW the upper one, and in between
	 * the central one.
	 */
	private static final double P_LOW = 0.02425;

	public Object execute(Object... values) {

		valuesCountEqual(values, 3);

		double probability = getDouble(values[0]);
		double mean = getDouble(values[1]);
		double stdev = getDouble(values[2]);

		// Exactly 0 and 1 are rejected, because a tail formula would then take the log of 0.
		if (probability <= 0 || probability >= 1)
			throw new IllegalArgumentException("The probability must be greater than 0 and less than 1, but was " + probability + ".");
		if (stdev <= 0)
			throw new IllegalArgumentException("The standard deviation must be greater than 0, but was " + stdev + ".");

		// Scales the standard result. For 0.5, mean 10 and stdev 2, standardInverse gives 0 and
		// the result is 10.
		return mean + stdev * standardInverse(probability);
	}

	/**
	 * Inverse of the standard normal distribution: a rational approximation in the central region
	 * and in each tail.
	 */
	private static double standardInverse(double p) {
		if (p < P_LOW) {
			double q = Math.sqrt(-2 * Math.log(p));
			return (((((C[0] * q + C[1]) * q + C[2]) * q + C[3]) * q + C[4]) * q + C[5])
					/ ((((D[0] * q + D[1]) * q + D[2]) * q + D[3]) * q + 1);
		}
		if (p > 1 - P_LOW) {
			double q = Math.sqrt(-2 * Math.log(1 - p));
			// Mirrors the lower tail: the same formula on 1 - p with the sign flipped, so results
			// are symmetric about 0.5.
			return -(((((C[0] * q + C[1]) * q + C[2]) * q + C[3]) * q + C[4]) * q + C[5])
					/ ((((D[0] * q + D[1]) * q + D[2]) * q + D[3]) * q + 1);
		}
		// Centred on 0.5, so p = 0.5 gives exactly 0.
		double q = p - 0.5;
		double r = q * q;
		return (((((A[0] * r + A[1]) * r + A[2]) * r + A[3]) * r + A[4]) * r + A[5]) * q
				/ (((((B[0] * r + B[1]) * r + B[2]) * r + B[3]) * r + B[4]) * r + 1);
	}
}
