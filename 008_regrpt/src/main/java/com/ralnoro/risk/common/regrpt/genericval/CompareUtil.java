/*
 * Compares two BigDecimal values after rounding both half-up to a shared scale and reports the
 * outcome as a string: "0" when the tested relation holds and "1" when it does not. The scale
 * comes from the constructor, and setScale replaces it for every later call; a null operand throws
 * NullPointerException at setScale.
 */
package com.ralnoro.risk.common.regrpt.genericval;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Use {@link BigDecimal} to compare values
 * 
 */

public class CompareUtil {

	private static String ZERO = "0";
	private static String ONE = "1";
	private int scale;

	public CompareUtil(int passedScale) {
		this.scale = passedScale;
	}

	public String gt(BigDecimal one, BigDecimal two) {
		// Rounding first lets near-equal values meet: with scale 2, 1.005 becomes 1.01, so
		// gt(1.005, 1.01) compares 1.01 with 1.01 and returns "1".
		one = one.setScale(this.scale, RoundingMode.HALF_UP);
		two = two.setScale(this.scale, RoundingMode.HALF_UP);
		if (one.compareTo(two) > 0) {
			return ZERO;
		}
		return ONE;

	}

	public String ge(BigDecimal one, BigDecimal two) {
		one = one.setScale(this.scale, RoundingMode.HALF_UP);
		two = two.setScale(this.scale, RoundingMode.HALF_UP);
		if (one.compareTo(two) >= 0) {
			return ZERO;
		}
		return ONE;
	}

	public String le(BigDecimal one, BigDecimal two) {
		one = one.setScale(this.scale, RoundingMode.HALF_UP);
		two = two.setScale(this.scale, RoundingMode.HALF_UP);
		if (one.compareTo(two) <= 0) {
			return ZERO;
		}
		return ONE;
	}

	public String lt(BigDecimal one, BigDecimal two) {
		one = one.setScale(this.scale, RoundingMode.HALF_UP);
		two = two.setScale(this.scale, RoundingMode.HALF_UP);
		if (one.compareTo(two) < 0) {
			return ZERO;
		}
		return ONE;
	}

	public String eq(BigDecimal one, BigDecimal two) {
		one = one.setScale(this.scale, RoundingMode.HALF_UP);
		two = two.setScale(this.scale, RoundingMode.HALF_UP);
		if (one.compareTo(two) == 0) {
			return ZERO;
		}
		return ONE;
	}

	/**
	 * Set number of digits considered for comparisons. Useful when two numbers
	 * need to be compared after rounding off instead of being an exact
	 * comparison
	 * 
	 * @param passedScale
	 */
	public void setScale(int passedScale) {
		this.scale = passedScale;
	}

}
