package com.cyveren.lib.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CalendarHelper {

	/**
	 * Formats the calendar's time as "yyyy-MM-dd HH:mm:ss", e.g. "2014-03-05 18:20:07".
	 */
	public static String getCalendarFormatString(Calendar calendar) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		// Uses the calendar's zone, not the device's, so the printed fields match the calendar.
		sdf.setTimeZone(calendar.getTimeZone());
		return sdf.format(calendar.getTime());
	}
}
