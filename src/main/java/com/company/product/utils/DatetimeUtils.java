package com.company.product.utils;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public final class DatetimeUtils {

	private DatetimeUtils() {
	}

	public static DateTime getCurrentDatetime() {
		return DateTime.now();
	}

	public static DateTime getCurrentDatetimeInTz(String zoneId) {
		return DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone(zoneId)));
	}

	/** Whether both fall on the same calendar date, each in its own zone. */
	public static boolean isSameDay(DateTime first, DateTime second) {
		return first.toLocalDate().equals(second.toLocalDate());
	}
}
