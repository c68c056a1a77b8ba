/*
 * Round-trips bytes and text through both compression types, and checks that an unknown or null
 * type hands back the very input object.
 */
package com.transsion.hippo.base.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CompressHelperTest {

	private static final String TEXT = "hello hello hello hello 你好";

	@Test
	void gzipAndZipRoundTrip() {
		byte[] b = TEXT.getBytes(StandardCharsets.UTF_8);
		// The type is given both as the gzip constant and as the literal "zip"; the compressed
		// bytes must differ from the input.
		for (String type : new String[] { CompressHelper.TYPE__GZIP, "zip" }) {
			byte[] c = CompressHelper.compress(type, b);
			assertFalse(Arrays.equals(b, c), type);
			assertArrayEquals(b, CompressHelper.decompress(type, c), type);

			String s = CompressHelper.compress(type, TEXT, "UTF-8");
			assertEquals(TEXT, CompressHelper.decompress(type, s, "UTF-8"), type);
		}
	}

	@Test
	void unknownTypeReturnsTheInput() {
		byte[] b = TEXT.getBytes(StandardCharsets.UTF_8);
		// assertSame requires the same instance back, not an equal copy.
		assertSame(b, CompressHelper.compress("LZ4", b));
		assertSame(b, CompressHelper.decompress(null, b));
		assertSame(TEXT, CompressHelper.compress("LZ4", TEXT, "UTF-8"));
		assertSame(TEXT, CompressHelper.decompress("LZ4", TEXT, "UTF-8"));
	}
}
