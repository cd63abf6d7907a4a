package com.cyveren.lib.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CalendarHelper {
	private static final String[] WEEK_DAYS = { "日", "一", "二", "三", "四", "五", "六" };

	/**
	 * The date parsed with the pattern; today when it can't be parsed.
	 */
	public static Calendar getCalendar(String date, String pattern) {
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(new SimpleDateFormat(pattern, Locale.getDefault()).parse(date));
		} catch (ParseException e) {
			Logger.w(e);
		}
		return cal;
	}

	/**
	 * The Chinese day name after "星期": "日" for Sunday, "一" to "六" for Monday to Saturday.
	 */
	public static String getDayOfWeek(Calendar cal) {
		return WEEK_DAYS[cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
	}

	public static String getCalendarFormatString(Calendar cal) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(cal.getTime());
	}
}
