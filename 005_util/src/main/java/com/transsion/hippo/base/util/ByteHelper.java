package com.transsion.hippo.base.util;

import org.apache.commons.codec.binary.Hex;

public final class ByteHelper {

	private ByteHelper() {
	}

	/**
	 * Two lowercase hex digits a byte, so {0x0a, (byte) 0xff} gives "0aff". Null gives null.
	 */
	public static String bytes2HexString(byte[] b) {
		if (b == null) {
			return null;
		}
		return Hex.encodeHexString(b);
	}
}
