/*
 * Computes the sample variance. The mean comes from AverageFunction, then the squared deviations
 * of the numbers, nested collections included, are summed and divided by the count minus one.
 */
package com.ralnoro.stress.parser.function;

import java.util.Collection;

import org.apache.commons.lang.mutable.MutableInt;

/**
 * Calculate the variance of a set of numbers.
 */
public class VarFunction extends BaseFunction {

	public Object execute(Object... values) {

		Object meanObj = new AverageFunction().execute(values);
		double mean = getDouble(meanObj);
		double meanSquared = mean * mean;
		double meanDoubled = 2 * mean;
		MutableInt count = new MutableInt(0);

		double result = varItUp(values, meanSquared, meanDoubled, count);

		return result / (count.intValue() - 1);
	}

	private double varItUp(Object[] values, double meanSquared,
			double meanDoubled, MutableInt count) {

		double result = 0;

		for (Object value : values) {

			if (value instanceof Collection) {
				result += varItUp(getArray(value), meanSquared, meanDoubled,
						count);
			} else if (value instanceof Number) {
				double val = getDouble(value);
				// summation of (x-bar)^2 = (x^2 - 2*x*bar + bar^2)
				result += val * (val - meanDoubled) + meanSquared;
				count.increment();
			}
		}
		return result;
	}
}
