package com.transsion.hippo.base.util;

import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Date text in a given pattern, such as "yyyy-MM-dd HH:mm:ss". Failures give null or the default
 * instead of throwing.
 */
public final class DateHelper {

	private DateHelper() {
	}

	/**
	 * A null date or a bad pattern gives null.
	 */
	public static String format(Date date, String pattern) {
		try {
			return DateFormatUtils.format(date, pattern);
		} catch (Exception e) {
			return null;
		}
	}

	public static Date parse(String str, String pattern) {
		return parse(str, pattern, null);
	}

	/**
	 * Text that is null or does not parse in the pattern gives defaultValue.
	 */
	public static Date parse(String str, String pattern, Date defaultValue) {
		try {
			return DateUtils.parseDate(str, pattern);
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
