/*
 * Checks rounding, comparison within a tolerance, and conversion between yuan and fen.
 */
package com.transsion.hippo.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class CurrencyHelperTest {

	@Test
	void roundingComparingAndRmbUnits() {
		// 12.345 rounded to two places is 12.35, so a half rounds up.
		assertEquals(new BigDecimal("12.35"), CurrencyHelper.rounding(new BigDecimal("12.345"), 2));
		// A difference of exactly 0.01 counts as the same, so the tolerance bound is inclusive.
		assertTrue(CurrencyHelper.isSame(new BigDecimal("1.00"), new BigDecimal("1.01"), new BigDecimal("0.01")));
		assertFalse(CurrencyHelper.isSame(new BigDecimal("1.00"), new BigDecimal("1.02"), new BigDecimal("0.01")));
		// 12.345 yuan is 1235 fen after rounding, and null gives 0.
		assertEquals(1235L, CurrencyHelper.getRmbFen(new BigDecimal("12.345")));
		assertEquals(0L, CurrencyHelper.getRmbFen(null));
		assertEquals(new BigDecimal("12.35"), CurrencyHelper.getRmbYuan(1235));
		// BigDecimal equals compares scale, so 5 fen must come back as 0.05 with two places.
		assertEquals(new BigDecimal("0.05"), CurrencyHelper.getRmbYuan(5));
	}
}
