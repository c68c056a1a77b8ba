/*
 * Checks that the typed setters store text or values that the lenient getters read back, and that
 * a missing, null or unparsable entry gives the default.
 */
package com.transsion.hippo.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MapHelperTest {

	@Test
	void typedSettersAndLenientGetters() {
		Map<String, Object> map = new HashMap<>();
		MapHelper.setInt(map, "i", 5);
		// setString stores the number as text, and getLong parses "7" back to 7.
		MapHelper.setString(map, "s", 7L);
		// A null value with no default leaves the key out altogether, while one with a default
		// stores "dv".
		MapHelper.setString(map, "n", (String) null);
		MapHelper.setString(map, "d", (String) null, "dv");
		// 1E+3 is stored in plain form as "1000" and not in exponent form.
		MapHelper.setString(map, "bd", new BigDecimal("1E+3"));
		MapHelper.setBoolean(map, "b", true);
		MapHelper.set(map, "x", "5.0");

		assertEquals(5, MapHelper.getInt(map, "i", 0));
		assertEquals(7L, MapHelper.getLong(map, "s", 0));
		assertFalse(map.containsKey("n"));
		assertEquals("dv", MapHelper.getString(map, "d", null));
		assertEquals("1000", MapHelper.getString(map, "bd", null));
		assertEquals(new BigDecimal("1000"), MapHelper.getBigDecimal(map, "bd", null));
		assertTrue(MapHelper.getBoolean(map, "b", false));
		// "5.0" is not an int, so getInt gives the default -1, while getDouble reads it as 5.0.
		assertEquals(-1, MapHelper.getInt(map, "x", -1));
		assertEquals(5.0, MapHelper.getDouble(map, "x", 0));
		assertEquals(9, MapHelper.getShort(map, "missing", (short) 9));
		// A null map gives null, and get with a default returns the stored Integer itself.
		assertNull(MapHelper.get(null, "i"));
		assertEquals(Integer.valueOf(5), MapHelper.get(map, "i", 0));
	}

	@Test
	void datesGoThroughThePattern() throws Exception {
		Map<String, Object> map = new HashMap<>();
		// Both the parse here and the pattern in MapHelper use the default zone, so the date
		// survives the round trip through text.
		Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-02-29 13:45");
		MapHelper.setString(map, "d", date, "yyyy-MM-dd HH:mm");
		// A null date with a default stores "never"; reading it back with a date pattern fails and
		// gives the default, the same as a missing key.
		MapHelper.setString(map, "none", null, "yyyy", "never");
		assertEquals("2024-02-29 13:45", map.get("d"));
		assertEquals("never", map.get("none"));
		assertEquals(date, MapHelper.getDate(map, "d", "yyyy-MM-dd HH:mm", null));
		Date def = new Date(0);
		assertEquals(def, MapHelper.getDate(map, "none", "yyyy-MM-dd HH:mm", def));
		assertEquals(def, MapHelper.getDate(map, "missing", "yyyy", def));
	}
}
