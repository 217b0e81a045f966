/*
 * Checks ScheduleCalculationService's next-run, run-list, deadline and conflict calculations
 * against fixed dates, with Joda's clock pinned to NOW around each test. Schedules come from
 * helpers that fix the name test and the UTC zone, so results do not depend on the JVM's default
 * zone. Expected values are UTC instants worked out from the December 2026 and 2027 calendars.
 */
package com.company.product.services.util.schedule.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.PlatformConfiguration;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.util.schedule.ScheduleConstants.EveryType;
import com.company.product.services.util.schedule.ScheduleConstants.FIRST_DAY_OF_WEEK;
import com.company.product.services.util.schedule.ScheduleConstants.MonthlyEveryType;
import com.company.product.services.util.schedule.ScheduleConstants.ScheduleType;
import com.company.product.services.util.schedule.model.Schedule;

import java.sql.Time;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/** The clock stands at Thursday 2026-12-17 12:00 UTC. */
@SpringJUnitConfig(PlatformConfiguration.class)
class ScheduleCalculationServiceTest {

	private static final DateTime NOW = utc("2026-12-17T12:00");
	private static final FIRST_DAY_OF_WEEK MONDAY = FIRST_DAY_OF_WEEK.MONDAY;

	@Autowired
	private ScheduleCalculationService service;

	@BeforeEach
	void pinClock() {
		// Joda's current time then reads as NOW; releaseClock restores the system clock so later
		// tests are unaffected.
		DateTimeUtils.setCurrentMillisFixed(NOW.getMillis());
	}

	@AfterEach
	void releaseClock() {
		DateTimeUtils.setCurrentMillisSystem();
	}

	@Test
	void dailyNextRunFollowsDaysAndWeekCycle() {
		// Bits 0 and 2 are Monday and Wednesday, so from Thursday noon the next run is Monday the
		// 21st.
		Schedule monWed = schedule(ScheduleType.DAILY, 0b0000101, 1, "09:00");
		assertEquals(utc("2026-12-21T09:00"), service.getNextRunDate(monWed, NOW, null));
		// Bit 3 is Thursday: counting from the run on the 3rd, the cycle's 09:00 run on the 17th
		// has passed and the 24th is off-cycle, giving the 31st.
		Schedule thursdayEvery2Weeks = schedule(ScheduleType.DAILY, 0b0001000, 2, "09:00");
		thursdayEvery2Weeks.setReferenceTime(utc("2026-12-03T09:00"));
		assertEquals(utc("2026-12-31T09:00"), service.getNextRunDate(thursdayEvery2Weeks, NOW, utc("2026-12-03T09:00"), MONDAY));
	}

	@Test
	void periodicNextRunKeepsToItsWindowAndGrid() {
		Schedule quarterHours = periodic(0b1111111, 15, EveryType.MINUTE, "08:00", "18:00");
		// Slots run from 08:00 every 15 minutes, so 12:07 moves to 12:15.
		assertEquals(utc("2026-12-17T12:15"), service.getNextRunDate(quarterHours, utc("2026-12-17T12:07"), null));
		assertEquals(utc("2026-12-17T12:15"), service.getNextRunDate(quarterHours, utc("2026-12-17T12:01"), utc("2026-12-17T12:00")));
		// 18:00 itself yields no run, and the next is 08:00 the following day.
		assertEquals(utc("2026-12-18T08:00"), service.getNextRunDate(quarterHours, utc("2026-12-17T18:00"), null));
		Schedule nightly = periodic(0b0011000, 1, EveryType.HOUR, "22:00", "06:00");
		// Bits 3 and 4 are Thursday and Friday; Friday 03:10 lies in the window that opened
		// Thursday 22:00, so the next hourly slot is 04:00.
		assertEquals(utc("2026-12-18T04:00"), service.getNextRunDate(nightly, utc("2026-12-18T03:10"), null));
		// Saturday 06:00 ends Friday night's window, and the next start day is Thursday the 24th.
		assertEquals(utc("2026-12-24T22:00"), service.getNextRunDate(nightly, utc("2026-12-19T06:00"), null));
		Schedule every3Days = periodic(0, 3, EveryType.DAY, "07:00", null);
		// An empty mask does not stop a day-based period: the run on the 16th plus 3 days gives
		// the 19th.
		assertEquals(utc("2026-12-19T07:00"), service.getNextRunDate(every3Days, NOW, utc("2026-12-16T07:00")));
	}

	@Test
	void monthlyAndYearlyNextRunFindTheirDay() {
		Schedule day31 = monthly(ScheduleType.MONTHLY, MonthlyEveryType.DAY, 31, 0);
		assertEquals(utc("2026-12-31T06:00"), service.getNextRunDate(day31, utc("2026-11-30T12:00"), null));
		// February 2027 has no 31st, so the run skips to March 31.
		assertEquals(utc("2027-03-31T06:00"), service.getNextRunDate(day31, utc("2027-02-28T12:00"), null));
		day31.setLastDateOfMonth(true);
		// With lastDateOfMonth set, April's missing 31st falls back to April 30.
		assertEquals(utc("2027-04-30T06:00"), service.getNextRunDate(day31, utc("2027-03-31T12:00"), null));
		// Day 2 is Tuesday: December's second Tuesday, the 8th, has passed, and January 2027's
		// Tuesdays start on the 5th, then the 12th.
		assertEquals(utc("2027-01-12T06:00"), service.getNextRunDate(monthly(ScheduleType.MONTHLY, MonthlyEveryType.SECOND, 2, 0), NOW, null));
		// Day 4 is Thursday, and December 2026's Thursdays end on the 31st.
		assertEquals(utc("2026-12-31T06:00"), service.getNextRunDate(monthly(ScheduleType.MONTHLY, MonthlyEveryType.LAST, 4, 0), NOW, null));
		Schedule every3Months = monthly(ScheduleType.MONTHLY, MonthlyEveryType.DAY, 5, 0);
		every3Months.setEvery(3);
		every3Months.setReferenceTime(utc("2026-11-05T06:00"));
		// Three months on from the November 5 run gives February 5, passing over December and
		// January.
		assertEquals(utc("2027-02-05T06:00"), service.getNextRunDate(every3Months, NOW, utc("2026-11-05T06:00")));
		Schedule leapDay = monthly(ScheduleType.YEARLY, MonthlyEveryType.DAY, 29, 2);
		// 2027 has no February 29, so the yearly run waits for leap year 2028.
		assertEquals(utc("2028-02-29T06:00"), service.getNextRunDate(leapDay, utc("2027-03-01T12:00"), null));
	}

	@Test
	void nextRunStartsAtAFutureEffectiveDateAndRefusesTriggers() {
		Schedule daily = schedule(ScheduleType.DAILY, 0b1111111, 1, "09:00");
		daily.setEffectiveDate(utc("2027-01-10T00:00"));
		assertEquals(utc("2027-01-10T09:00"), service.getNextRunDate(daily, NOW, null));
		Schedule trigger = schedule(ScheduleType.TRIGGER, 0, 1, "09:00");
		InvalidScheduleException refused = assertThrows(InvalidScheduleException.class, () -> service.getNextRunDate(trigger, NOW, null));
		// The message names the type and the helper's schedule name test.
		assertEquals("Schedule type TRIGGER of schedule test is not supported", refused.getMessage());
	}

	@Test
	void runDateTimesListsRunsBeforeTheIntervalEnd() {
		Schedule monWed = schedule(ScheduleType.DAILY, 0b0000101, 1, "09:00");
		// From December 17 the Monday and Wednesday runs are the 21st, 23rd and 28th; the 30th at
		// 09:00 equals the end and is left out.
		assertEquals(List.of(utc("2026-12-21T09:00"), utc("2026-12-23T09:00"), utc("2026-12-28T09:00")),
			service.getRunDateTimes(monWed, utc("2026-12-17T00:00"), utc("2026-12-30T09:00"), MONDAY));
		monWed.setEffectiveDate(utc("2026-12-22T00:00"));
		// The effective date of the 22nd drops the run on the 21st.
		assertEquals(List.of(utc("2026-12-23T09:00"), utc("2026-12-28T09:00")),
			service.getRunDateTimes(monWed, utc("2026-12-17T00:00"), utc("2026-12-30T09:00"), MONDAY));
	}

	@Test
	void runDateTimesAreCappedPerDayAndInAll() {
		Schedule quarterHours = periodic(0b1111111, 15, EveryType.MINUTE, "08:00", "18:00");
		List<DateTime> runs = service.getRunDateTimes(quarterHours, utc("2026-12-17T00:00"), utc("2026-12-25T00:00"), MONDAY);
		// The 08:00 to 18:00 window holds 40 quarter-hour slots a day, yet the 17th yields 30:
		// index 29 is 08:00 plus 29 times 15 minutes, which is 15:15.
		assertEquals(100, runs.size());
		assertEquals(utc("2026-12-17T15:15"), runs.get(29));
		assertEquals(utc("2026-12-18T08:00"), runs.get(30));
		// Three days of 30 runs fill indexes 0 to 89, and the 20th adds ten more, 08:00 to 10:15,
		// before the total stops at 100.
		assertEquals(utc("2026-12-20T10:15"), runs.get(99));
	}

	@Test
	void runDateTimesAreEmptyWhenNoRunCanFall() {
		DateTime from = utc("2026-12-17T00:00"), to = utc("2026-12-30T00:00");
		// Unlike getNextRunDate, a trigger schedule gives an empty list instead of an exception.
		assertTrue(service.getRunDateTimes(schedule(ScheduleType.TRIGGER, 0b1111111, 1, "09:00"), from, to, MONDAY).isEmpty());
		assertTrue(service.getRunDateTimes(schedule(ScheduleType.DAILY, 0, 1, "09:00"), from, to, MONDAY).isEmpty());
		Schedule later = schedule(ScheduleType.DAILY, 0b1111111, 1, "09:00");
		later.setEffectiveDate(utc("2027-01-10T00:00"));
		assertTrue(service.getRunDateTimes(later, from, to, MONDAY).isEmpty());
	}

	@Test
	void deadlineIsTheNextEndTime() {
		Schedule window = periodic(0b1111111, 1, EveryType.HOUR, "08:00", "18:00");
		// From 10:00 the next end is 18:00 the same day; from 22:00 it is the next day's.
		assertEquals(utc("2026-12-17T18:00"), service.getDeadline(utc("2026-12-17T10:00"), window));
		assertEquals(utc("2026-12-18T18:00"), service.getDeadline(utc("2026-12-17T22:00"), window));
		// An end at exactly the given time does not count, so 18:00 moves to the next day.
		assertEquals(utc("2026-12-18T18:00"), service.getDeadline(utc("2026-12-17T18:00"), window));
		window.setEndTime(null);
		assertNull(service.getDeadline(NOW, window));
	}

	@Test
	void dailySchedulesConflictWithinTheWindow() {
		Schedule monday2330 = schedule(ScheduleType.DAILY, 0b0000001, 1, "23:30");
		Schedule tuesday0010 = schedule(ScheduleType.DAILY, 0b0000010, 1, "00:10");
		// Monday 23:30 and Tuesday 00:10 are 40 minutes apart across midnight: inside 60, outside
		// 30.
		assertTrue(service.hasScheduleConflicts(monday2330, tuesday0010, 60, MONDAY));
		assertFalse(service.hasScheduleConflicts(monday2330, tuesday0010, 30, MONDAY));
		Schedule berlinTuesday0140 = schedule(ScheduleType.DAILY, 0b0000010, 1, "01:40");
		berlinTuesday0140.setTimezone("Europe/Berlin");
		// Tuesday 01:40 in Berlin is 00:40 UTC at UTC+1 or Monday 23:40 at UTC+2, 70 or 10 minutes
		// after 23:30, both inside 90.
		assertTrue(service.hasScheduleConflicts(monday2330, berlinTuesday0140, 90, MONDAY));
		Schedule berlinTuesday0020 = schedule(ScheduleType.DAILY, 0b0000010, 1, "00:20");
		berlinTuesday0020.setTimezone("Europe/Berlin");
		// The test needs the UTC+1 reading of the December clock: Tuesday 00:20 in Berlin is
		// Monday 23:20 UTC, 10 minutes after 23:10, while at UTC+2 the gap would be 50 minutes.
		assertTrue(service.hasScheduleConflicts(schedule(ScheduleType.DAILY, 0b0000001, 1, "23:10"), berlinTuesday0020, 30, MONDAY));
		Schedule thursdayEven = schedule(ScheduleType.DAILY, 0b0001000, 2, "23:40");
		Schedule thursdayOdd = schedule(ScheduleType.DAILY, 0b0001000, 2, "23:40");
		thursdayOdd.setReferenceTime(utc("2026-12-10T23:40"));
		// Same Thursday 23:40 time, but the test expects the cycle anchored by the run on the 10th
		// and the one with no reference time to fall on alternate weeks.
		assertFalse(service.hasScheduleConflicts(thursdayEven, thursdayOdd, 10, MONDAY));
	}

	@Test
	void dailyScheduleConflictsWithMonthlyYearlyAndPeriodicRuns() {
		Schedule everyDay = schedule(ScheduleType.DAILY, 0b1111111, 1, "06:00");
		assertTrue(service.hasScheduleConflicts(everyDay, monthly(ScheduleType.YEARLY, MonthlyEveryType.DAY, 19, 12), 30, MONDAY));
		Schedule thirdThursdayOfDecember = monthly(ScheduleType.YEARLY, MonthlyEveryType.THIRD, 4, 12);
		thirdThursdayOfDecember.setStartTime(Time.valueOf("18:00:00"));
		// December 2026's third Thursday is the 17th, and 18:00 on that day is still ahead of NOW.
		assertTrue(service.hasScheduleConflicts(schedule(ScheduleType.DAILY, 0b0001000, 1, "18:00"), thirdThursdayOfDecember, 30, MONDAY));
		Schedule wednesdayOfMarch31Week = schedule(ScheduleType.DAILY, 0b0000100, 52, "06:00");
		wednesdayOfMarch31Week.setReferenceTime(utc("2027-03-31T06:00"));
		// March 31, 2027 is a Wednesday, so with the reference run on that day both schedules meet
		// there.
		assertTrue(service.hasScheduleConflicts(wednesdayOfMarch31Week, monthly(ScheduleType.MONTHLY, MonthlyEveryType.DAY, 31, 0), 30, MONDAY));
		Schedule day31FromJanuary = monthly(ScheduleType.MONTHLY, MonthlyEveryType.DAY, 31, 0);
		day31FromJanuary.setEffectiveDate(utc("2027-01-01T00:00"));
		assertTrue(service.hasScheduleConflicts(wednesdayOfMarch31Week, day31FromJanuary, 30, MONDAY));
		Schedule berlinWednesdays = schedule(ScheduleType.DAILY, 0b0000100, 2, "06:00");
		berlinWednesdays.setTimezone("Europe/Berlin");
		Schedule april21 = monthly(ScheduleType.YEARLY, MonthlyEveryType.DAY, 21, 4), april14 = monthly(ScheduleType.YEARLY, MonthlyEveryType.DAY, 14, 4);
		april21.setTimezone("Europe/Berlin");
		april14.setTimezone("Europe/Berlin");
		// April 14 and 21, 2027 are both Wednesdays a week apart, so only one can lie in the
		// two-week cycle; the test expects the 21st.
		assertTrue(service.hasScheduleConflicts(berlinWednesdays, april21, 30, MONDAY));
		assertFalse(service.hasScheduleConflicts(berlinWednesdays, april14, 30, MONDAY));
		berlinWednesdays.setEffectiveDate(new DateTime("2027-04-07T00:00", DateTimeZone.forID("Europe/Berlin")));
		// April 7 is two weeks before the 21st, so starting there keeps the 21st in the cycle.
		assertTrue(service.hasScheduleConflicts(berlinWednesdays, april21, 30, MONDAY));
		Schedule monday0905 = schedule(ScheduleType.DAILY, 0b0000001, 1, "09:05");
		Schedule every20Minutes = periodic(0b0000001, 20, EveryType.MINUTE, "08:00", "10:00");
		// Slots fall at 08:00, 08:20 and so on; the test expects 09:05 to conflict within a
		// 15-minute window, which reaches 09:20, and not within 10.
		assertTrue(service.hasScheduleConflicts(monday0905, every20Minutes, 15, MONDAY));
		assertFalse(service.hasScheduleConflicts(monday0905, every20Minutes, 10, MONDAY));
		Schedule tuesday0110 = schedule(ScheduleType.DAILY, 0b0000010, 1, "01:10");
		// Monday's 22:00 window runs into Tuesday, with a slot at 01:20, 10 minutes after 01:10.
		assertTrue(service.hasScheduleConflicts(tuesday0110, periodic(0b0000011, 20, EveryType.MINUTE, "22:00", "06:00"), 15, MONDAY));
		// With bit 1 alone the window first opens Tuesday 22:00, after 01:10.
		assertFalse(service.hasScheduleConflicts(tuesday0110, periodic(0b0000010, 20, EveryType.MINUTE, "22:00", "06:00"), 15, MONDAY));
	}

	@Test
	void conflictsOfMissingSameAndNonDailySchedules() {
		Schedule daily = schedule(ScheduleType.DAILY, 0b1111111, 1, "09:00");
		// A null second schedule gives no conflict, and a schedule compared with itself does.
		assertFalse(service.hasScheduleConflicts(daily, null, 30, MONDAY));
		assertTrue(service.hasScheduleConflicts(daily, daily, 30, MONDAY));
		Schedule periodic = periodic(0b1111111, 1, EveryType.HOUR, "08:00", "18:00");
		assertThrows(FeatureNotSupportedException.class, () -> service.hasScheduleConflicts(periodic, daily, 30, MONDAY));
	}

	private static DateTime utc(String local) {
		return new DateTime(local, DateTimeZone.UTC);
	}

	private static Schedule schedule(ScheduleType type, int on, int every, String startTime) {
		Schedule schedule = new Schedule();
		schedule.setName("test");
		schedule.setType(type);
		schedule.setOn(on);
		schedule.setEvery(every);
		// Time.valueOf needs hh:mm:ss, hence the appended seconds.
		schedule.setStartTime(Time.valueOf(startTime + ":00"));
		// Without a zone, resolveTimezone would fall back to the JVM default.
		schedule.setTimezone("UTC");
		return schedule;
	}

	private static Schedule periodic(int on, int every, EveryType everyType, String startTime, String endTime) {
		Schedule schedule = schedule(ScheduleType.PERIODIC, on, every, startTime);
		schedule.setEveryType(everyType);
		// A null end means the window has no end time.
		schedule.setEndTime(endTime == null ? null : Time.valueOf(endTime + ":00"));
		return schedule;
	}

	/** At 06:00 on the day of month, or on the weekday (1 Monday to 7 Sunday) for the nth-weekday types. */
	private static Schedule monthly(ScheduleType type, MonthlyEveryType everyType, int day, int month) {
		Schedule schedule = schedule(type, 0, 1, "06:00");
		schedule.setMonthlyEveryType(everyType);
		schedule.setDayOfMonth(day);
		schedule.setDayOfWeek(day);
		schedule.setMonth(month);
		return schedule;
	}
}
