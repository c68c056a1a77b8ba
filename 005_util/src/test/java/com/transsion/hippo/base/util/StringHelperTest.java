/*
 * Checks substring limits and the parsers that fall back to a default on blank, unparsable or
 * out-of-range text, and the random text generator.
 */
package com.transsion.hippo.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class StringHelperTest {

	@Test
	void substringAndConversions() throws Exception {
		// substring keeps at most n characters, and text shorter than n is kept whole.
		assertEquals("ab", StringHelper.substring("abc", 2));
		assertEquals("abc", StringHelper.substring("abc", 5));
		// Blank text is treated as empty, so " " gives "", and toString of " " gives the default.
		assertEquals("", StringHelper.substring(" ", 2));
		assertEquals("d", StringHelper.toString(" ", "d"));
		assertEquals(12, StringHelper.toInt("12", 0));
		assertEquals(-1, StringHelper.toInt("x", -1));
		// 70000 is over the short range, so the default 7 is returned.
		assertEquals(7, StringHelper.toShort("70000", (short) 7));
		assertEquals(3L, StringHelper.toLong("3", 0));
		assertEquals(1.5f, StringHelper.toFloat("1.5", 0));
		assertEquals(2.5, StringHelper.toDouble("2.5", 0));
		// "yes" reads as true, and "maybe" does not parse, so the default true is returned.
		assertEquals(true, StringHelper.toBoolean("yes", false));
		assertEquals(true, StringHelper.toBoolean("maybe", true));
		// The scale of "1.10" is kept, as BigDecimal equals needs.
		assertEquals(new BigDecimal("1.10"), StringHelper.toBigDecimal("1.10", null));
		assertEquals(BigDecimal.ONE, StringHelper.toBigDecimal("x", BigDecimal.ONE));

		Date date = new SimpleDateFormat("yyyyMMdd").parse("20240229");
		assertEquals(date, StringHelper.toDate("20240229", "yyyyMMdd", null));
		Date def = new Date(0);
		assertEquals(def, StringHelper.toDate("bad", "yyyyMMdd", def));
		assertEquals(def, StringHelper.toDate(null, "yyyyMMdd", def));
	}

	@Test
	void randomTextComesFromTheSource() {
		// With "a" as the only source character the result is all "a"; the default source is
		// letters and digits.
		assertEquals("aaaa", StringHelper.genRandomText("a", 4));
		String text = StringHelper.genRandomText(32);
		assertEquals(32, text.length());
		assertTrue(text.matches("[0-9A-Za-z]+"), text);
	}
}
