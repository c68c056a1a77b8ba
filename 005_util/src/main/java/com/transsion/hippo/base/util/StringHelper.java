/*
 * Converts strings into numbers, booleans, dates and decimals, with a fallback that the caller
 * supplies, and also truncates strings and builds random text. The numeric methods hand off to
 * commons-lang NumberUtils, which returns the default for null or unparsable input. Random text
 * draws each character independently from a source alphabet.
 */
package com.transsion.hippo.base.util;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public final class StringHelper {
    public static final String EMPTY = "";

    /**
     * 62 characters: digits, then uppercase, then lowercase letters.
     */
    private static final String NUMBER_LETTER = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private StringHelper() {

    }

    /**
     * Blank input (null, empty or whitespace only) gives EMPTY. Otherwise it returns the first len
     * characters, for example "abcdef" with 3 gives "abc". len must be zero or more whenever str
     * is longer than it.
     */
    public static String substring(String str, int len) {
        if (StringUtils.isNotBlank(str)) {
            if (str.length() > len) {
                return str.substring(0, len);
            } else {
                return str;
            }
        } else {
            return StringHelper.EMPTY;
        }
    }

    /**
     * Whitespace-only text such as "  " counts as blank and yields def.
     */
    public static String toString(String str, String def) {
        if (StringUtils.isNotBlank(str)) {
            return str;
        } else {
            return def;
        }
    }

    /**
     * Parses a short but returns an int; out-of-range text such as "40000" makes Short.parseShort
     * throw, and NumberUtils then returns def.
     */
    public static int toShort(String str, short def) {
        return NumberUtils.toShort(str, def);
    }

    public static int toInt(String str, int def) {
        return NumberUtils.toInt(str, def);
    }

    public static long toLong(String str, long def) {
        return NumberUtils.toLong(str, def);
    }

    public static float toFloat(String str, float def) {
        return NumberUtils.toFloat(str, def);
    }

    public static double toDouble(String str, double def) {
        return NumberUtils.toDouble(str, def);
    }

    public static boolean toBoolean(String str, boolean def) {
        // toBooleanObject recognises words such as true/false, yes/no and on/off; any other text
        // maps to null, which becomes def.
        return BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBooleanObject(str), def);
    }

    public static Date toDate(String str, String df, Date def) {
        return DateHelper.parse(str, df, def);
    }

    public static BigDecimal toBigDecimal(String str, BigDecimal def) {
        try {
            // Blank text returns def without parsing; createBigDecimal throws on bad text, which
            // is caught and gives def. Example: "1.50" keeps its scale of 2.
            if (StringUtils.isNotBlank(str)) {
                return NumberUtils.createBigDecimal(str);
            } else {
                return def;
            }
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * nextInt(0, max) excludes max, so indices run from 0 to max-1. src must be non-empty when len
     * is positive; a len of zero or less gives "".
     */
    public static String genRandomText(String src, int len) {
        StringBuilder sb = new StringBuilder();
        int max = src.length();
        for (int i = 0; i < len; i++) {
            sb.append(src.charAt(RandomUtils.nextInt(0, max)));
        }
        return sb.toString();
    }

    public static String genRandomText(int len) {
        // For example, a len of 6 gives six characters, each taken from NUMBER_LETTER.
        return genRandomText(NUMBER_LETTER, len);
    }

}
