/*
 * Checks that the converter writes beans as JSON, reads lenient JSON back, gives null on bad
 * input, and applies a given date format both ways.
 */
package com.transsion.hippo.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class JsonConverterTest {

	public static class Bean {
		private String name;
		private Integer count;
		private Date at;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Integer getCount() {
			return count;
		}

		public void setCount(Integer count) {
			this.count = count;
		}

		public Date getAt() {
			return at;
		}

		public void setAt(Date at) {
			this.at = at;
		}
	}

	@Test
	void objectToJsonAndBack() {
		JsonConverter converter = new JsonConverter();
		Bean bean = new Bean();
		bean.setName("a");
		// Null fields are left out, so only "name" is written.
		assertEquals("{\"name\":\"a\"}", converter.convert(bean));

		// Unquoted field names are accepted, and the unknown field "other" is skipped instead of
		// failing the read.
		Bean back = converter.convert("{name:\"b\",count:3,other:1}", Bean.class);
		assertEquals("b", back.getName());
		assertEquals(3, back.getCount());
		// Blank or malformed text gives null instead of throwing.
		assertNull(converter.convert(" ", Bean.class));
		assertNull(converter.convert("{broken", Bean.class));
	}

	@Test
	void dateFormatIsUsedBothWays() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// UTC makes Date(0) read as 1970-01-01 whatever the machine's zone, and the same format is
		// used for writing and for reading.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		JsonConverter converter = new JsonConverter(format);
		Bean bean = new Bean();
		bean.setAt(new Date(0));
		assertEquals("{\"at\":\"1970-01-01\"}", converter.convert(bean));
		assertEquals(new Date(0), converter.convert("{\"at\":\"1970-01-01\"}", Bean.class).getAt());
	}
}
