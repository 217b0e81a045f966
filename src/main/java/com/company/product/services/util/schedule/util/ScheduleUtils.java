package com.company.product.services.util.schedule.util;

import com.company.product.services.util.schedule.ScheduleConstants;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public final class ScheduleUtils {

	private ScheduleUtils() {
	}

	/** The same time of day on the latest date, not after dateTime, that falls on firstDayOfWeek. */
	public static DateTime calculateFirstDayOfWeek(DateTime dateTime, ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek) {
		int firstDay = firstDayOfWeek == ScheduleConstants.FIRST_DAY_OF_WEEK.SUNDAY ? DateTimeConstants.SUNDAY : DateTimeConstants.MONDAY;
		return dateTime.minusDays((dateTime.getDayOfWeek() - firstDay + 7) % 7);
	}
}
