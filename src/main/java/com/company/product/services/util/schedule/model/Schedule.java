package com.company.product.services.util.schedule.model;

import com.company.product.services.util.schedule.ScheduleConstants;

import java.sql.Time;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@ToString
public class Schedule {

	private static final int DAY_PER_WEEK = 7;
	private static final int ALL_DAYS_MASK = 0b1111111;

	private String name;
	private ScheduleConstants.ScheduleType type;
	/** Days of the week, bit 0 Monday to bit 6 Sunday. */
	private int on;
	private int every;
	private ScheduleConstants.EveryType everyType;
	private Time startTime;
	/** May be null: no end time. */
	private Time endTime;
	/** The last run, if any. */
	private DateTime referenceTime;
	private DateTime effectiveDate;
	private int dayOfMonth;
	private boolean lastDateOfMonth;
	/** Joda day of week, 1 Monday to 7 Sunday. */
	private int dayOfWeek;
	/** 0 for every month, else 1 to 12. */
	private int month;
	private ScheduleConstants.MonthlyEveryType monthlyEveryType;
	private boolean calculateFromNow;
	/** Time-zone id; the JVM default when null. */
	private String timezone;

	public boolean isDailyWeekly() {
		return type == ScheduleConstants.ScheduleType.DAILY;
	}

	public boolean isPeriodic() {
		return type == ScheduleConstants.ScheduleType.PERIODIC;
	}

	public boolean isMonthlyYearly() {
		return type == ScheduleConstants.ScheduleType.MONTHLY || type == ScheduleConstants.ScheduleType.YEARLY;
	}

	public boolean isTrigger() {
		return type == ScheduleConstants.ScheduleType.TRIGGER;
	}

	public boolean isEffectiveDateAfterLastRun() {
		return effectiveDate != null && referenceTime != null && effectiveDate.isAfter(referenceTime);
	}

	public String resolveTimezone() {
		return timezone != null ? timezone : TimeZone.getDefault().getID();
	}

	/** The day indexes, 0 Monday to 6 Sunday, set in {@code on}. */
	public Set<Integer> maskToSet() {
		return daysOf(on);
	}

	public static Set<Integer> allDaysSet() {
		return daysOf(ALL_DAYS_MASK);
	}

	private static Set<Integer> daysOf(int mask) {
		Set<Integer> days = new TreeSet<>();
		for (int day = 0; day < DAY_PER_WEEK; day++) {
			if ((mask & (1 << day)) != 0) {
				days.add(day);
			}
		}
		return days;
	}
}
