package com.android.util;

import java.math.BigDecimal;

public class MathUtil {

	/**
	 * Rounds value to scale decimal places with a BigDecimal rounding mode, such as
	 * BigDecimal.ROUND_HALF_UP.
	 */
	public static double round(double value, int scale, int roundingMode) {
		return new BigDecimal(Double.toString(value)).setScale(scale, roundingMode).doubleValue();
	}
}
