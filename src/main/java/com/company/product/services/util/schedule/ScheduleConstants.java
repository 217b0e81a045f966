package com.company.product.services.util.schedule;

public final class ScheduleConstants {

	public enum ScheduleType {
		DAILY, PERIODIC, MONTHLY, YEARLY, TRIGGER
	}

	public enum EveryType {
		SECOND, MINUTE, HOUR, DAY
	}

	/** FIRST to FOURTH and LAST are read by ordinal as the weekday's occurrence in the month. */
	public enum MonthlyEveryType {
		FIRST, SECOND, THIRD, FOURTH, LAST, DAY
	}

	public enum FIRST_DAY_OF_WEEK {
		MONDAY, SUNDAY
	}

	private ScheduleConstants() {
	}
}
