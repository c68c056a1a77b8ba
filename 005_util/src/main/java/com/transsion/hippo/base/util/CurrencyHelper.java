/*
 * Converts between yuan amounts held as BigDecimal and whole fen held as long, rounding half up to
 * two decimals. Also compares two amounts within a tolerance.
 */
package com.transsion.hippo.base.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class CurrencyHelper {

	private CurrencyHelper() {
	}

	private static final int DEFAULT_SCALE__RMB = 2;
	private static final BigDecimal BD100 = new BigDecimal(String.valueOf(100));
	private static final double D100 = 100;

	public static BigDecimal rounding(BigDecimal src, int scale) {
		return src.setScale(scale, RoundingMode.HALF_UP);
	}

	public static boolean isSame(BigDecimal value1, BigDecimal value2, BigDecimal roundOffError) {
		return value1.subtract(value2).abs().compareTo(roundOffError) <= 0;
	}

	public static long getRmbFen(BigDecimal rmb) {
		if (rmb != null) {
			// Example: 12.345 rounds to 12.35, and times 100 gives 1235 fen.
			return rmb.setScale(DEFAULT_SCALE__RMB, RoundingMode.HALF_UP).multiply(BD100).longValue();
		} else {
			return 0;
		}
	}

	public static BigDecimal getRmbYuan(long rmb) {
		return new BigDecimal(String.valueOf(rmb / D100)).setScale(DEFAULT_SCALE__RMB);
	}
}
