/*
 * Compresses and decompresses data in memory, with GZIP or with a ZIP archive holding one entry.
 * The String overloads encode the text with the caller's charset and pass the bytes to the byte[]
 * methods. They map the compressed result back one char per byte. compress and decompress choose
 * the codec by type name. They return the input unchanged when the type is unknown or an
 * IOException occurs. No state is kept between calls.
 */
package com.transsion.hippo.base.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Stateless compression helpers. TYPE__GZIP and TYPE__ZIP select the codec in compress and
 * decompress, matched without regard to case. The String forms encode the text in enc and carry
 * the compressed bytes one char a byte (ISO-8859-1), so any byte survives the round trip.
 */
public final class CompressHelper {

	public static final String TYPE__GZIP = "GZIP";
	public static final String TYPE__ZIP = "ZIP";

	private CompressHelper() {
	}

	private static final int BUFFER = 1024;

	public static byte[] compressGZIP(byte[] b) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(b);
		// close() finishes the deflater and writes the GZIP trailer, so out must be read only
		// after it.
		gzip.close();
		return out.toByteArray();
	}

	public static byte[] decompressGZIP(byte[] b) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(b);
		GZIPInputStream gunzip = new GZIPInputStream(in);
		byte[] buffer = new byte[BUFFER];
		int n;
		while ((n = gunzip.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static String compressGZIP(String str, String enc) throws IOException {
		// Null and empty strings come back as they are, so empty text never turns into a bare GZIP
		// header.
		if (str == null || str.length() == 0) {
			return str;
		}
		byte[] c = compressGZIP(str.getBytes(enc));
		return new String(c, StandardCharsets.ISO_8859_1);
	}

	public static String decompressGZIP(String str, String enc) throws IOException {
		if (str == null || str.length() == 0) {
			return str;
		}
		// Every char must be below 256, as the compress methods produce. Any other char becomes
		// '?' under ISO-8859-1 and corrupts the stream.
		byte[] c = decompressGZIP(str.getBytes(StandardCharsets.ISO_8859_1));
		return new String(c, enc);
	}

	public static byte[] compressZIP(byte[] b) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		// All the input goes into one entry named "data". decompressZIP reads only the first
		// entry, which keeps the two in step.
		zip.putNextEntry(new ZipEntry("data"));
		zip.write(b);

		zip.close();
		return out.toByteArray();
	}

	public static byte[] decompressZIP(byte[] b) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(b);
		ZipInputStream unzip = new ZipInputStream(in);
		// With no entry, read returns -1 at once and the result is empty.
		unzip.getNextEntry();
		byte[] buffer = new byte[BUFFER];
		int n;
		while ((n = unzip.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static String compressZIP(String str, String enc) throws IOException {
		if (str == null || str.length() == 0) {
			return str;
		}
		byte[] c = compressZIP(str.getBytes(enc));
		return new String(c, StandardCharsets.ISO_8859_1);
	}

	public static String decompressZIP(String str, String enc) throws IOException {
		if (str == null || str.length() == 0) {
			return str;
		}
		byte[] c = decompressZIP(str.getBytes(StandardCharsets.ISO_8859_1));
		return new String(c, enc);
	}

	/**
	 * A null type matches neither name and returns b. On failure b also comes back, so the result
	 * alone cannot show whether compression happened.
	 */
	public static byte[] compress(String type, byte[] b) {
		try {
			if (TYPE__GZIP.equalsIgnoreCase(type)) {
				return compressGZIP(b);
			} else if (TYPE__ZIP.equalsIgnoreCase(type)) {
				return compressZIP(b);
			} else {
				return b;
			}
		} catch (IOException e) {
			return b;
		}
	}

	/**
	 * type must name the codec that compressed b. Input in another format throws IOException and
	 * comes back unchanged.
	 */
	public static byte[] decompress(String type, byte[] b) {
		try {
			if (TYPE__GZIP.equalsIgnoreCase(type)) {
				return decompressGZIP(b);
			} else if (TYPE__ZIP.equalsIgnoreCase(type)) {
				return decompressZIP(b);
			} else {
				return b;
			}
		} catch (IOException e) {
			return b;
		}
	}

	public static String compress(String type, String str, String enc) {
		try {
			if (TYPE__GZIP.equalsIgnoreCase(type)) {
				return compressGZIP(str, enc);
			} else if (TYPE__ZIP.equalsIgnoreCase(type)) {
				return compressZIP(str, enc);
			} else {
				return str;
			}
		} catch (IOException e) {
			return str;
		}
	}

	public static String decompress(String type, String str, String enc) {
		try {
			if (TYPE__GZIP.equalsIgnoreCase(type)) {
				return decompressGZIP(str, enc);
			} else if (TYPE__ZIP.equalsIgnoreCase(type)) {
				return decompressZIP(str, enc);
			} else {
				return str;
			}
		} catch (IOException e) {
			return str;
		}
	}
}
