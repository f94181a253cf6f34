package com.valnerio.sdk.utility;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers. Months are 1-based (1-12) everywhere here.
 */
public final class DateUtils {

	/** createdAt format of messages and comments */
	private static final String PATTERN_DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	private DateUtils() {
	}

	/**
	 * 当前时间 "yyyy-MM-dd HH:mm:ss"
	 */
	public static String getNow() {
		return dateToString(new Date(), PATTERN_DATE_TIME);
	}

	public static String dateToString(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/**
	 * Returns null when the text is empty or does not parse.
	 */
	public static Date stringtoDate(String value, String pattern) {
		if (TextUtils.isEmpty(value) || TextUtils.isEmpty(pattern)) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern, Locale.getDefault()).parse(value);
		} catch (ParseException | IllegalArgumentException e) {
			return null;
		}
	}

	public static int getYear(Date date) {
		return toCalendar(date).get(Calendar.YEAR);
	}

	public static int getMonth(Date date) {
		return toCalendar(date).get(Calendar.MONTH) + 1;
	}

	public static int getDay(Date date) {
		return toCalendar(date).get(Calendar.DAY_OF_MONTH);
	}

	public static int getToYear() {
		return getYear(new Date());
	}

	public static int getToMonth() {
		return getMonth(new Date());
	}

	public static int getToday() {
		return getDay(new Date());
	}

	/**
	 * false when end is before begin. Inputs are "yyyy/MM/dd" or "yyyy/MM/dd HH:mm"; text that
	 * does not parse is not judged (true).
	 */
	public static boolean compareDate(String begin, String end) {
		Date beginDate = parsePickerDate(begin);
		Date endDate = parsePickerDate(end);
		if (beginDate == null || endDate == null) {
			return true;
		}
		return !endDate.before(beginDate);
	}

	/**
	 * 列表中显示的时间: 刚刚 / N分钟前 / HH:mm (今天) / 昨天 HH:mm / MM-dd HH:mm / yyyy-MM-dd HH:mm.
	 * Text that does not parse is returned as is ("" for null).
	 */
	public static String getIntervalTime(String createdAt) {
		Date date = stringtoDate(createdAt, PATTERN_DATE_TIME);
		if (date == null) {
			return createdAt == null ? "" : createdAt;
		}
		long diff = System.currentTimeMillis() - date.getTime();
		if (diff >= 0 && diff < 60 * 1000L) {
			return "刚刚";
		}
		if (diff >= 0 && diff < 60 * 60 * 1000L) {
			return (diff / (60 * 1000L)) + "分钟前";
		}
		Calendar now = Calendar.getInstance();
		Calendar then = toCalendar(date);
		String time = dateToString(date, "HH:mm");
		if (isSameDay(now, then)) {
			return time;
		}
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		if (isSameDay(yesterday, then)) {
			return "昨天 " + time;
		}
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			return dateToString(date, "MM-dd HH:mm");
		}
		return dateToString(date, "yyyy-MM-dd HH:mm");
	}

	/**
	 * Epoch millis of createdAt as 13 digits, zero padded, so that text order is time order.
	 * Text that does not parse gets the current time.
	 */
	public static String getTimestampStr(String createdAt) {
		Date date = stringtoDate(createdAt, PATTERN_DATE_TIME);
		long millis = date != null ? date.getTime() : System.currentTimeMillis();
		return String.format(Locale.US, "%013d", Math.max(0L, millis));
	}

	private static Date parsePickerDate(String value) {
		Date date = stringtoDate(value, "yyyy/MM/dd HH:mm");
		return date != null ? date : stringtoDate(value, "yyyy/MM/dd");
	}

	private static Calendar toCalendar(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	private static boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
