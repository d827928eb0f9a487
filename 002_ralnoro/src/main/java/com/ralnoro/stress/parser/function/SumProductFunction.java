/*
 * Multiplies the argument collections element by element, from left to right, and then adds the
 * numeric results.
 */
package com.ralnoro.stress.parser.function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Sums the element-wise products of the given collections.
 * Non-numeric or missing elements count as 0.
 */
public class SumProductFunction extends BaseFunction {

	@Override
	public Object execute(Object... values) {
		
		valuesCountAtLeast(values, 1);

		// With a single argument, the result is simply the sum of its numbers.
		Collection<?> prev = getCollection(values[0]);

		for (int i = 1; i < values.length; i++) {
			prev = doProduct(prev, values[i]);
		}

		double result = 0d;
		
		for (Object val : prev)
			if (val instanceof Number)
				result += ((Number) val).doubleValue();
		
		return result;
	}

	private Collection<Double> doProduct(Collection<?> c1, Object c2) {

		List<Double> result = new ArrayList<Double>(c1.size());

		int idx = 0;

		// The result's length follows c1: extra elements of c2 are dropped and missing ones pair
		// with null, giving 0. For example, [1,2,3] and [4,5] give [4,10,0], which sums to 14.
		for (Iterator<?> it1 = c1.iterator(), it2 = getCollection(c2)
				.iterator(); it1.hasNext();) {

			Object val1 = it1.next();
			Object val2 = it2.hasNext() ? it2.next() : null;

			double val;
			if (val1 instanceof Number && val2 != null
					&& val2 instanceof Number) {

				val = getDouble(val1) * getDouble(val2);
			} else
				val = 0d;

			result.add(idx++, val);
		}

		return result;
	}

}
