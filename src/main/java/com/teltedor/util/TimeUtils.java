/*
 * Converts between time values and text. Dates are parsed and formatted with SimpleDateFormat
 * under Locale.CHINA. Whole numbers that pack the fields as digits, HHmm or yyyyMMddHHmm, are
 * turned into display strings.
 */
package com.teltedor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具
 */
public class TimeUtils {

	public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm";

	/**
	 * 按格式解析时间，失败返回null
	 */
	public static Date parse(String time, String pattern) {
		if (time == null) {
			return null;
		}
		try {
			// A new SimpleDateFormat is built on every call because that class is not thread-safe.
			// Text that does not match the pattern gives null, the same as null input.
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 毫秒时间按格式输出
	 */
	public static String format(long time, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
	}

	/**
	 * 毫秒时间按默认格式输出
	 */
	public static String format(long time) {
		return format(time, DEFAULT_PATTERN);
	}

	/**
	 * 数字时间HHmm转为HH:mm，如730转为07:30
	 */
	public static String numTime2Str(long time) {
		// 730 / 100 is 7 and 730 % 100 is 30, which gives 07:30. Nothing checks the range, so 2575
		// gives 25:75.
		return String.format(Locale.CHINA, "%02d:%02d", time / 100, time % 100);
	}

	/**
	 * 数字时间yyyyMMddHHmm转为"yyyy.MM.dd HH:mm"
	 */
	public static String numDateTime2Str(long time) {
		// Each field is cut out by integer division by a power of ten, then modulo 100. For a
		// 12-digit value, / 10^8 leaves the year, / 10^6 % 100 the month, / 10^4 % 100 the day, /
		// 100 % 100 the hour and % 100 the minute.
		return String.format(Locale.CHINA, "%04d.%02d.%02d %02d:%02d",
				time / 100000000L, time / 1000000L % 100, time / 10000L % 100,
				time / 100 % 100, time % 100);
	}
}
