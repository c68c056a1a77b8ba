package com.transsion.hippo.base.socket.util;

/**
 * Big-endian writes into a byte array, as SocketPackage lays out its header.
 */
public final class ByteHelper {

	private ByteHelper() {
	}

	/**
	 * Four bytes at dst[offset..offset+3], the highest first.
	 */
	public static void writeInt(int value, byte[] dst, int offset) {
		dst[offset] = (byte) (value >>> 24);
		writeMedium(value, dst, offset + 1);
	}

	/**
	 * The low three bytes at dst[offset..offset+2], the highest first.
	 */
	public static void writeMedium(int value, byte[] dst, int offset) {
		dst[offset] = (byte) (value >>> 16);
		dst[offset + 1] = (byte) (value >>> 8);
		dst[offset + 2] = (byte) value;
	}
}
