package com.company.product.services.util.schedule.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.LangPlatformComponents;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.utils.DatetimeUtils;

import java.sql.Time;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Interval;
import org.joda.time.LocalDateTime;
import org.joda.time.Weeks;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ScheduleCalculationService {
	
	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;
	
	
	private static final int MAX_CALCULATION_RUNS_ALL_DAYS_COUNT = 100;
	private static final int MAX_CALCULATION_RUNS_PER_DAY_COUNT = 30;
	
	/**
	 * The week mask covers about a year of weeks, kept within the 64 bits of a long.
	 */
	private static final long WEEK_MASK_LENGTH = 52;
	private static final int DAY_PER_WEEK = 7;
	
	/**
	 * returns last run deadline date for schedule based on the reference dateTime.
	 * @param referenceTime dateTime to resolve deadline.
	 * @param schedule schedule instance for run time window.
	 * @return deadline datetime for the schedule in the reference date window.
	 */
	public DateTime getDeadline(DateTime referenceTime, Schedule schedule) {
		
		// Without an end time there is no deadline.
		if(schedule.getEndTime() == null) {
			return null;
		}
		DateTimeZone tz = DateTimeZone.forTimeZone(TimeZone.getTimeZone(schedule.resolveTimezone()));
		Time endTime = schedule.getEndTime();
		LocalDateTime now = referenceTime.toDateTime(tz).toLocalDateTime();	
		LocalDateTime end = now.withTime(endTime.getHours(), endTime.getMinutes(), endTime.getSeconds(), 0);
		// if object does not exist in date window - move to the next hour  
		if(tz.isLocalDateTimeGap(end)) {
			end = end.plusHours(1);
		}
		// An end equal to the reference time also counts as passed. For example, with reference
		// 22:00 and end 18:00, the deadline is 18:00 tomorrow.
		boolean endBeforeNow = !end.isAfter(now);
		if(endBeforeNow) {
			// if end is before now, move to tomorrow
			end = end.plusDays(1);
			// if object does not exist in date gap window - move to the next hour 
			if(tz.isLocalDateTimeGap(end)) {
				end = end.plusHours(1);
			}
		}
		return end.toDateTime(tz);
	}
	
	/**
	 * returns all the schedule-calculated run date times for time interval firstDayTz -  lastDayTz.
	 * limit to MAX_CALCULATION_RUNS_ALL_DAYS_COUNT (100) dates max (!)
	 * @param schedule schedule instance
	 * @param firstDayTz first date of the interval
	 * @param lastDayTz last date of the interval
	 * @return list of datetime scheduled runs
	 */
	public List<DateTime> getRunDateTimes(Schedule schedule, DateTime firstDayTz, DateTime lastDayTz,
			ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek) {
		// Joda intervals include their start and exclude their end, so a run exactly at lastDayTz
		// is not returned.
		Interval validInterval = new Interval(firstDayTz, lastDayTz);
		if(schedule.isTrigger()) {
			return Collections.emptyList();
		}
		// No days are selected, so no run can exist. Periodic schedules counted in days do not use
		// the day mask and are exempt.
		if(schedule.getOn() == 0 && (schedule.isDailyWeekly() || schedule.isPeriodic() && !ScheduleConstants.EveryType.DAY.equals(schedule.getEveryType()))) {
			// period or window is not selected
			return Collections.emptyList();
		}
		DateTime targetTz = schedule.getReferenceTime();
		DateTime currentDayTz = firstDayTz;
		if(schedule.getEffectiveDate() != null) {
			// return all datetimes from EffectiveDate
			if(schedule.getEffectiveDate().isAfter(firstDayTz) && schedule.getEffectiveDate().isBefore(lastDayTz)) {
				// EffectiveDate is between interval start and end, find first run datetme
				currentDayTz = schedule.getEffectiveDate();
				targetTz = null;
			} else if(schedule.getEffectiveDate().isAfter(lastDayTz)) {
				return Collections.emptyList();
			}
		}
		List<DateTime> runDateList = new ArrayList<>(MAX_CALCULATION_RUNS_ALL_DAYS_COUNT);
		int runCountInDay = 0;
		DateTime previousRunDate = null;
		do {
			if(schedule.isDailyWeekly()) {
				targetTz = getDailyNextRun(schedule, currentDayTz, targetTz, firstDayOfWeek, true);
			} else if(schedule.isPeriodic()) {
				targetTz = getPeriodicalNextRun(schedule, currentDayTz, targetTz);
			} else if(schedule.isMonthlyYearly()) {
				targetTz = getMonthlyYearlyNextRun(schedule, currentDayTz, targetTz);
			} else {
				throw new InvalidScheduleException(LangPlatformComponents.get("services.schedule.unsupported", schedule.getType(), schedule.getName()));
			}
			// Each computed run is passed back as the reference, so the next one must come later.
			// The first run outside the interval ends the list.
			if(!validInterval.contains(targetTz)) {
				break;
			}
			if(previousRunDate == null || !DatetimeUtils.isSameDay(previousRunDate, targetTz)) {
				runCountInDay = 0;
				previousRunDate = targetTz;
			}
			runCountInDay += 1;
			runDateList.add(targetTz);
			if(runDateList.size() == MAX_CALCULATION_RUNS_ALL_DAYS_COUNT) {
				// too many cycles - limiting schedule for 100 dates thus far
				break;
			}
			if(!schedule.isPeriodic()) {
				// A run more than a day ahead makes the search jump to that run's date, keeping
				// the interval start's time of day. Otherwise it moves one day forward.
				if(targetTz.isAfter(currentDayTz.plusDays(1))) {
					// target is several days from now, reset time to interval start date time
					currentDayTz = targetTz.withTime(firstDayTz.getHourOfDay(), firstDayTz.getMinuteOfHour(), firstDayTz.getSecondOfMinute(), 0);
				} else {
					// advance current date for calculation
					currentDayTz = currentDayTz.plusDays(1);
				}
			} else {
				// Periodic runs continue one period after the last run.
				currentDayTz = getPlusDateOfPeriodicSchedule(schedule, targetTz);
				// limit schedule execution for max 30 times in a day
				if(runCountInDay >= MAX_CALCULATION_RUNS_PER_DAY_COUNT) {
					// find the beginning of the next whole day in schedule timezone to jump to 
					while(DatetimeUtils.isSameDay(currentDayTz, targetTz)) {
						currentDayTz = getPlusDateOfPeriodicSchedule(schedule, currentDayTz);
					}
				}
			}
		} while(true);
		return runDateList;
	}
	
	/**
	 * Adds one period of every units. Only SECOND, MINUTE, HOUR and DAY are accepted, and any
	 * other type throws.
	 */
	private DateTime getPlusDateOfPeriodicSchedule(Schedule schedule, DateTime dateTz) {
		DateTime plusDateTz;
		switch (schedule.getEveryType()) {
		case SECOND:
			plusDateTz = dateTz.plusSeconds(schedule.getEvery());
			break;
		case MINUTE:
			plusDateTz = dateTz.plusMinutes(schedule.getEvery());
			break;
		case HOUR:
			plusDateTz = dateTz.plusHours(schedule.getEvery());
			break;
		case DAY:
			plusDateTz = dateTz.plusDays(schedule.getEvery());
			break;
		default:
			throw new InvalidScheduleException(LangPlatformComponents.get("services.schedule.every.unsupported", schedule.getEveryType(), schedule.getName()));
		}
		return plusDateTz;
	}
	
	/**
	 * returns next schedule run date time from NOW on the specified schedule
	 * @param schedule schedule to examine. 
	 * @param nowTz the current date time. 
	 * @param referenceTimeTz reference time for every catchup calculation. 
	 * @return next schedule run date time from NOW on the specified schedule  
	 * @throws InvalidScheduleException exception in case the schedule could not execute 
	 */
	public DateTime getNextRunDate(Schedule schedule, DateTime nowTz, @N DateTime referenceTimeTz) throws InvalidScheduleException {
		return getNextRunDate(schedule, nowTz, referenceTimeTz, ScheduleConstants.FIRST_DAY_OF_WEEK.MONDAY);
	}
	
	public DateTime getNextRunDate(Schedule schedule, DateTime nowTz, @N DateTime referenceTimeTz, ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek) throws InvalidScheduleException {
		// An effective date in the future replaces now, so no run comes before it.
		if(schedule.getEffectiveDate() != null && schedule.getEffectiveDate().isAfter(nowTz)) {
			// effective date is in the future, get next run from effective date
			nowTz = schedule.getEffectiveDate();
		}
		if(schedule.isPeriodic()) {
			return getPeriodicalNextRun(schedule, nowTz, referenceTimeTz);
		} else if(schedule.isMonthlyYearly()) {
			return getMonthlyYearlyNextRun(schedule, nowTz, referenceTimeTz);
		} else if(schedule.isDailyWeekly()) {
			return getDailyNextRun(schedule, nowTz, referenceTimeTz, firstDayOfWeek);
		} else {
			throw new InvalidScheduleException(LangPlatformComponents.get("services.schedule.unsupported", schedule.getType(), schedule.getName()));
		}
	}
	
	/**
	 * determines whether 2 schedules have conflicting run times in the given length time window
	 * @param dailySchedule1 schedule to compare. Must have DAILY/WEEKLY schedule type 
	 * @param schedule2 schedule to compare (any type) 
	 * @param withinMinutes desired time window for the schedule run in minutes
	 * @param firstDayOfWeek first day of scheduler week
	 * @return true - if there is conflict
	 */
	public boolean hasScheduleConflicts(@N Schedule dailySchedule1, @N Schedule schedule2, int withinMinutes, 
			ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek) {
		// A missing schedule never conflicts.
		if(dailySchedule1 == null || schedule2 == null) {
			return false;
		}
		if(!ScheduleConstants.ScheduleType.DAILY.equals(dailySchedule1.getType())) {
			throw new FeatureNotSupportedException("invalid schedule type");
		}
		// A schedule always conflicts with itself.
		if(dailySchedule1 == schedule2) {
			return true;
		}
		int on = dailySchedule1.getOn();
		DateTime startDateTime = DatetimeUtils.getCurrentDatetimeInTz(dailySchedule1.resolveTimezone());
		DateTime startDateTime2 = DatetimeUtils.getCurrentDatetimeInTz(schedule2.resolveTimezone());
		DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(dailySchedule1.resolveTimezone());
		DateTime nowTz2 = DatetimeUtils.getCurrentDatetimeInTz(schedule2.resolveTimezone());
		DateTime nextYearTz2 = nowTz2.plusYears(1);
		Time startTime = dailySchedule1.getStartTime();
		startDateTime = startDateTime.withHourOfDay(startTime.getHours()).withMinuteOfHour(startTime.getMinutes()).withSecondOfMinute(0).withMillisOfSecond(0);
		DateTime endDateTime = startDateTime.plusMinutes(withinMinutes);
		Time endTime = new Time(endDateTime.getHourOfDay(), endDateTime.getMinuteOfHour(), endDateTime.getSecondOfMinute());
		// The window crosses midnight when its end falls on a different day of the month. For
		// example, a 23:30 start with 60 minutes ends at 00:30 and sets this flag.
		boolean throughMidnight = endDateTime.getDayOfMonth() != startDateTime.getDayOfMonth();
		int targetOn = schedule2.getOn();
		Time startTime2 = schedule2.getStartTime();
		startDateTime2 = startDateTime2.withHourOfDay(startTime2.getHours()).withMinuteOfHour(startTime2.getMinutes()).withSecondOfMinute(0).withMillisOfSecond(0);
		Time targetTime = new Time(startDateTime2.getHourOfDay(), startDateTime2.getMinuteOfHour(), startDateTime2.getSecondOfMinute());
		// The reference time is preferred, then the effective date. With neither, weeks count from
		// now.
		DateTime referenceTimeTz = dailySchedule1.getReferenceTime() != null ? dailySchedule1.getReferenceTime() : dailySchedule1.getEffectiveDate() != null 
				? dailySchedule1.getEffectiveDate() : null;
		long weekOn = calculateWeekMask(dailySchedule1.getEvery(), nowTz, referenceTimeTz, firstDayOfWeek);
		DateTimeZone timezone1 = DateTimeZone.forTimeZone(TimeZone.getTimeZone(dailySchedule1.resolveTimezone()));
		DateTimeZone timezone2 = DateTimeZone.forTimeZone(TimeZone.getTimeZone(schedule2.resolveTimezone()));
		boolean oneDayEarlier = false;
		boolean oneDayLater = false;
		if(!timezone1.equals(timezone2)) {
			int dayOfYearOriginal = startDateTime2.getDayOfYear();
			int yearOriginal = startDateTime2.getYear(); 
			// Schedule 2's start is re-expressed in schedule 1's zone. If this moves it to another
			// date, its day mask rotates by one day, and only its time of day in that zone is
			// compared.
			startDateTime2 = new DateTime(startDateTime2.getMillis(), timezone1);
			int dayOfYear = startDateTime2.getDayOfYear();
			int year = startDateTime2.getYear();
			oneDayEarlier = year < yearOriginal || dayOfYear < dayOfYearOriginal;
			oneDayLater = year > yearOriginal || dayOfYear > dayOfYearOriginal;
			if(oneDayEarlier) { 
				// Each allowed day moves one day earlier, and Monday (bit 0) wraps to Sunday (bit
				// 6).
				targetOn = rotateDayMaskLeft(targetOn, 1);
			} else if(oneDayLater) {
				// Each allowed day moves one day later, and Sunday (bit 6) wraps to Monday (bit
				// 0).
				targetOn = rotateDayMaskRight(targetOn, 1);
			}
			targetTime = new Time(startDateTime2.getHourOfDay(), startDateTime2.getMinuteOfHour(), startDateTime2.getSecondOfMinute());
		}
		
		if(schedule2.isDailyWeekly()) {
			DateTime referenceTime2 = schedule2.getReferenceTime();
			if(referenceTime2 != null) {
				referenceTime2 = new DateTime(referenceTime2.getMillis(), timezone1);
			} else if(schedule2.getEffectiveDate() != null) {
				referenceTime2 = new DateTime(schedule2.getEffectiveDate().getMillis(), timezone1);
			}
			long targetWeekOn = calculateWeekMask(schedule2.getEvery(), nowTz, referenceTime2, firstDayOfWeek);
			long weekConflict = weekOn & targetWeekOn;
			// A conflict needs at least one shared week in the coming year, and then an overlap of
			// day and time within the window.
			return weekConflict != 0 && hasWeekTimeConflicts(on, startTime, endTime, targetOn, targetTime, throughMidnight);
		}
		if(schedule2.isMonthlyYearly()) {
			// Weeks count from now, as in schedule 1's week mask, even when runs start later.
			DateTime weekBaseTz2 = nowTz2;
			if(schedule2.getEffectiveDate() != null && schedule2.getEffectiveDate().isAfter(nowTz2)) {
				// effective date is in the future, get next run from effective date
				nowTz2 = schedule2.getEffectiveDate();
			}
			int scheduledDayOfMonth = schedule2.getDayOfMonth();
			int scheduledDayOfWeek = schedule2.getDayOfWeek();
			int scheduledMonth = schedule2.getMonth();
			boolean runOnExactMonthDay = ScheduleConstants.MonthlyEveryType.DAY.equals(schedule2.getMonthlyEveryType());
			boolean runEveryMonth = 0 == scheduledMonth;
			int targetMonth = runEveryMonth ? nowTz2.getMonthOfYear() : scheduledMonth;
			boolean result = false;
			
			if(runOnExactMonthDay) {
				DateTime withMonth = nowTz2.withMonthOfYear(targetMonth);
				int daysInTargetMonth = YearMonth.of(withMonth.getYear(), withMonth.getMonthOfYear()).lengthOfMonth();
				int effectiveDayOfMonth = schedule2.isLastDateOfMonth() ? daysInTargetMonth : Math.min(scheduledDayOfMonth, daysInTargetMonth);
				startDateTime2 = withMonth.withDayOfMonth(effectiveDayOfMonth).withTime(startTime2.getHours(), startTime2.getMinutes(), 0, 0);
			} else {
				LocalDateTime start2 = calculateExactDay(nowTz2.toLocalDateTime(), scheduledDayOfWeek, targetMonth, nowTz2.getYear(), schedule2.getMonthlyEveryType().ordinal());
				startDateTime2 = start2.withTime(startTime2.getHours(), startTime2.getMinutes(), 0, 0).toDateTime(timezone2);
			}
			int currentTargetMonth = targetMonth;
			int currentTargetYear = nowTz2.getYear();
			
			// Each occurrence of schedule 2 in the coming year is tested on its own. Its day in
			// schedule 1's zone gives a single-bit day mask, and its week gives a single-bit week
			// mask.
			while(startDateTime2.isBefore(nextYearTz2)) {
				if(startDateTime2.isAfter(nowTz2)) {
					DateTime dateTimeTz1 = new DateTime(startDateTime2.getMillis(), timezone1);
					targetOn = (int) Math.pow(2, dateTimeTz1.getDayOfWeek() - 1);
					long targetWeekOn = calculateWeekMask(weekBaseTz2, startDateTime2, firstDayOfWeek);
					long weekConflict = weekOn & targetWeekOn;
					result =  weekConflict != 0 && hasWeekTimeConflicts(on, startTime, endTime, targetOn, targetTime, throughMidnight);
					if(result) {
						return result;
					}
				}
				
				if(runOnExactMonthDay) {
					startDateTime2 = runEveryMonth ? startDateTime2.plusMonths(1) : startDateTime2.plusYears(1);
					int daysInMonth = YearMonth.of(startDateTime2.getYear(), startDateTime2.getMonthOfYear()).lengthOfMonth();
					startDateTime2 = startDateTime2.withDayOfMonth(schedule2.isLastDateOfMonth() ? daysInMonth : Math.min(scheduledDayOfMonth, daysInMonth))
							.withTime(startTime2.getHours(), startTime2.getMinutes(), 0, 0);
				} else {
					LocalDateTime start2;
					if(runEveryMonth) {
						if(++currentTargetMonth == 13) {
							currentTargetMonth = 1;
							currentTargetYear++;
						}
						start2 = calculateExactDay(nowTz2.toLocalDateTime(), scheduledDayOfWeek, currentTargetMonth, currentTargetYear, 
								schedule2.getMonthlyEveryType().ordinal());
					} else {
						LocalDateTime time = nowTz2.toLocalDateTime();
						currentTargetYear++;
						start2 = calculateExactDay(time, scheduledDayOfWeek, scheduledMonth, currentTargetYear, 
								schedule2.getMonthlyEveryType().ordinal());
					}
					start2 = start2.withTime(startTime2.getHours(), startTime2.getMinutes(), 0, 0);
					startDateTime2 = start2.toDateTime(timezone2);
				}

			}
			return result;
		}
		if(schedule2.isPeriodic()) {

			boolean runDaily = ScheduleConstants.EveryType.DAY.equals(schedule2.getEveryType());
			boolean result = false;
			
			if(runDaily) {
				DateTime referenceTime = schedule2.getReferenceTime();
				DateTime effectiveDate = schedule2.getEffectiveDate();
				if(referenceTime != null || effectiveDate != null) {
					if(referenceTime != null) {
						startDateTime2 = new DateTime(referenceTime.getMillis(), timezone1);
					} else {
						startDateTime2 = effectiveDate.withHourOfDay(startTime2.getHours()).withMinuteOfHour(startTime2.getMinutes());
						startDateTime2 = new DateTime(startDateTime2.getMillis(), timezone1);
					}
					// Steps forward by every days from the reference or effective date until the
					// run is no longer in the past. Day and time are taken in schedule 1's zone.
					do {
						startDateTime2 = startDateTime2.plusDays(schedule2.getEvery());
						targetTime = new Time(startDateTime2.getHourOfDay(), startDateTime2.getMinuteOfHour(), startDateTime2.getSecondOfMinute());
						targetOn = (int) Math.pow(2, startDateTime2.getDayOfWeek() - 1);
					} while(startDateTime2.isBeforeNow());
				}
				int attemptCount = 0;
				// At most 30 upcoming daily runs within the coming year are checked.
				while(startDateTime2.isBefore(nextYearTz2) && attemptCount ++ < MAX_CALCULATION_RUNS_PER_DAY_COUNT) {
					long targetWeekOn = calculateWeekMask(nowTz2, startDateTime2, firstDayOfWeek);
					long weekConflict = weekOn & targetWeekOn;
					result = weekConflict != 0 && hasWeekTimeConflicts(on, startTime, endTime, targetOn, targetTime, throughMidnight);
					if(result) {
						return result;
					}
					startDateTime2 = startDateTime2.plusDays(schedule2.getEvery());	
					targetTime = new Time(startDateTime2.getHourOfDay(), startDateTime2.getMinuteOfHour(), startDateTime2.getSecondOfMinute());
					targetOn = (int) Math.pow(2, startDateTime2.getDayOfWeek() - 1);
				}
				return result;
			}

			DateTime endDateTime2;
			if(schedule2.getEndTime() != null) {
				Time endTime2 = schedule2.getEndTime();			
				endDateTime2 = nowTz2.withHourOfDay(endTime2.getHours()).withMinuteOfHour(endTime2.getMinutes()).withSecondOfMinute(0).withMillisOfSecond(0);
				endDateTime2 = new DateTime(endDateTime2.getMillis(), timezone1);
				if(!endDateTime2.isAfter(startDateTime2)) {
					// The window crosses midnight and ends on the next day.
					endDateTime2 = endDateTime2.plusDays(1);
				}
			} else {
				endDateTime2 = nowTz.withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(0);
			}
			int seconds = 0;
			switch (schedule2.getEveryType()) {
			case SECOND:
				seconds = schedule2.getEvery();
				break;
			case MINUTE:
				seconds = schedule2.getEvery() * 60;
				break;
			case HOUR:
				seconds = schedule2.getEvery() * 60 * 60;
				break;
			default:
				throw new InvalidScheduleException(LangPlatformComponents.get("services.schedule.every.unsupported", schedule2.getEveryType(), schedule2.getName()));
			}
			
			// Every run of the day is checked from schedule 2's start, stepping by the period, up
			// to but not including its end time. The end of the day is used when schedule 2 has no
			// end time. For example, every 15 minutes from 08:00 to 10:00 checks 08:00 through
			// 09:45. After midnight a run needs both its day and the day before allowed, as in
			// getPeriodicalNextRun.
			int startDayOfWeek2 = startDateTime2.withZone(timezone2).getDayOfWeek();
			while(startDateTime2.isBefore(endDateTime2)) {
				int runOn = startDateTime2.withZone(timezone2).getDayOfWeek() == startDayOfWeek2 ? targetOn : targetOn & rotateDayMaskRight(targetOn, 1);
				result = hasWeekTimeConflicts(on, startTime, endTime, runOn, targetTime, throughMidnight);
				if(result) {
					break;
				}
				startDateTime2 = startDateTime2.plusSeconds(seconds);
				targetTime = new Time(startDateTime2.getHourOfDay(), startDateTime2.getMinuteOfHour(), startDateTime2.getSecondOfMinute());
			}
			return result;
		} else if(schedule2.isTrigger()) {
			return false;
		} else {
			throw new InvalidScheduleException(LangPlatformComponents.get("services.schedule.every.unsupported", schedule2.getType(), schedule2.getName()));
		}
	}
	
	/**
	 * returns the whole calendar bitmask for the weekly-scheduled object occurrences with minimum time interval (every 2 weeks, etc..) 
	 * @param everyWeek weeks interval for the week 
	 * @param nowTz the current date time (from which the schedule created)
	 * @param referenceTimeTz reference time for every catchup calculation. 
	 * @return the whole calendar bitmask for the weekly-scheduled object occurrences with minimum time interval (every 2 weeks, etc..)
	 */
	private long calculateWeekMask(int everyWeek, DateTime nowTz, @N DateTime referenceTimeTz, ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek) {
		long result = 0;
		long weekStart = 1;
		// The shift applies only when a reference exists and differs from nowTz. Otherwise weeks
		// count from the current week.
		if( referenceTimeTz != null && !nowTz.equals(referenceTimeTz)) {
			// apply 'every' shift for the first occurrence for 'every' weekly schedule
			DateTime dateTime1 = ScheduleUtils.calculateFirstDayOfWeek(nowTz, firstDayOfWeek)
					.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
			DateTime dateTime2 = ScheduleUtils.calculateFirstDayOfWeek(referenceTimeTz, firstDayOfWeek)
					.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
			while(dateTime2.isBefore(dateTime1)) {
				dateTime2 = dateTime2.plusWeeks(everyWeek);
			}
			// Each whole week between this week's start and the first reference-aligned week start
			// shifts the mask. For example, every 2 weeks with that week start 2 weeks ahead gives
			// weekStart 3 and bits 2, 4, … in the loop below.
			weekStart = weekStart + Weeks.weeksBetween(dateTime1, dateTime2).getWeeks();
		}
		// Each bit is set before the step is added, so with no shift and every 2 the set bits are
		// 0, 2, … 50. Bits stand for weeks counted from the week that holds nowTz.
		do {	
			result |= (long) Math.pow(2, weekStart - 1);
			weekStart = weekStart + everyWeek;
		} while(weekStart <= WEEK_MASK_LENGTH);
		return result;
	}
	
	private long calculateWeekMask(DateTime nowTz, DateTime targetTz, ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek) {
		if(targetTz.isBefore(nowTz)) {
			return 0;
		}
		DateTime dateTime1 = ScheduleUtils.calculateFirstDayOfWeek(nowTz, firstDayOfWeek)
				.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
		DateTime dateTime2 = ScheduleUtils.calculateFirstDayOfWeek(targetTz, firstDayOfWeek)
				.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
		// Bit index is the whole number of calendar weeks between the two week starts, so a
		// daylight saving change between them does not lose a week. A target in the following week
		// gives 1 and the mask 2. A target before nowTz gives the empty mask, which never overlaps.
		long weeks = Weeks.weeksBetween(dateTime1, dateTime2).getWeeks();
		return (long) Math.pow(2, weeks);
	}
	
	private DateTime getPeriodicalNextRun(Schedule schedule, DateTime nowTz, @N DateTime referenceTimeTz) {
		LocalDateTime target = null;
		Time startTime = schedule.getStartTime();
		Time endTime = schedule.getEndTime() == null ? new Time(23, 59, 59) : schedule.getEndTime();
		DateTimeZone tz = DateTimeZone.forTimeZone(TimeZone.getTimeZone(schedule.resolveTimezone()));
		boolean runDaily = ScheduleConstants.EveryType.DAY.equals(schedule.getEveryType());
		Set<Integer> validDays = runDaily ? Schedule.allDaysSet() : schedule.maskToSet();
		int runEvery = schedule.getEvery();
		LocalDateTime now = nowTz.toLocalDateTime();
		if(runDaily) {
			// The effective date becomes the reference only when no reference is given and the
			// effective date has already passed.
			if(referenceTimeTz == null && schedule.getEffectiveDate() != null && schedule.getEffectiveDate().isBeforeNow()) {
				referenceTimeTz = schedule.getEffectiveDate();
			}
			LocalDateTime referenceTime = referenceTimeTz == null ? null : referenceTimeTz.toLocalDateTime();
			// A reference older than two months is moved forward in steps of every days, to the
			// last step not after now. This keeps the day cycle without walking the whole span in
			// the search loop.
			if(referenceTime != null && referenceTime.isBefore(now.minusMonths(2))) {
				// do not track from very old times 
				while(!referenceTime.isAfter(now)) {
					referenceTime = referenceTime.plusDays(runEvery);
				}
				referenceTime = referenceTime.minusDays(runEvery);
			}
			target = referenceTime == null ? now : referenceTime;
			target = target.withTime(startTime.getHours(), startTime.getMinutes(), startTime.getSeconds(), 0);
			int attemptCount = 0;
			while(tz.isLocalDateTimeGap(target) || ((referenceTime != null && !target.isAfter(referenceTime)) || target.toDateTime(tz).isBefore(nowTz) || !(validDays.contains(getDayOfWeek(target, tz))))) {
				target = target.plusDays(runEvery);
				// After more than 366 steps the search gives up. The error is reported, target
				// becomes null, and the method throws.
				if(attemptCount++ > 365) {
					alerter.error(LangPlatformComponents.get("services.schedule.log.cannot.find4", schedule.getName(),  attemptCount, schedule.toString()));
					target = null;
					break;
				}
			}
		} else {
			if(schedule.getEffectiveDate() != null && 
					schedule.getEffectiveDate().isEqual(nowTz.withTime(0, 0, 0, 0)) && 
					nowTz.isBefore(nowTz.withTime(startTime.getHours(), startTime.getMinutes(), 0, 0))) {
				// make now time just before start time on the date of effective date (to avoid time duplicates in the next steps) 
				nowTz = nowTz.withTime(startTime.getHours(), startTime.getMinutes(), 0, 0).minusMillis(1);
			}
			// This is held in an int of milliseconds, so it stays in range only for every up to
			// 2147483 seconds, 35791 minutes or 596 hours.
			int runIntervalLength;
			switch (schedule.getEveryType()) {
			case SECOND:
				runIntervalLength = schedule.getEvery() * 1000;
				break;
			case MINUTE:
				runIntervalLength = schedule.getEvery() * 60 * 1000;
				break;
			case HOUR:
				runIntervalLength = schedule.getEvery() * 60 * 60 * 1000;
				break;
			default:
				throw new InvalidScheduleException(LangPlatformComponents.get("services.schedule.every.unsupported", schedule.getEveryType(), schedule.getName()));
			}
			LocalDateTime start = now.withTime(startTime.getHours(), startTime.getMinutes(), 0, 0);
			LocalDateTime end = now.withTime(endTime.getHours(), endTime.getMinutes(), endTime.getSeconds(), 0);
			// At most 24 daily windows are examined. If none gives a run, target stays null and
			// the method throws below.
			for(int i = 0; i < 24; i++) {
				// cycle the detection process in case the next day is left
				if(tz.isLocalDateTimeGap(start)) {
					// if object does not exist in date gap window - move to the next hour (day start or end time) 
					start = start.plusHours(1);
				}
				if(!validDays.contains(getDayOfWeek(start, tz))) {
					// find first valid day 
					start = start.plusDays(1);
					end = start.withTime(endTime.getHours(), endTime.getMinutes(), endTime.getSeconds(), 0);
				} else {
					if(tz.isLocalDateTimeGap(end)) {
						// if object does not exist in date gap window - move to the next hour (day start or end time) 
						end = end.plusHours(1);
					}
					boolean startAfterEnd = !start.isBefore(end);
					DateTime startTz = start.toDateTime(tz);
					DateTime endTz = end.toDateTime(tz);
	
					// Start not before end means the window crosses midnight, and equal times give
					// a full 24-hour window. For example, 22:00 to 06:00 on Tuesday gives Mon
					// 22:00 to Tue 06:00 and Tue 22:00 to Wed 06:00.
					if(startAfterEnd) {
						// split interval by days
						Interval validInterval1;
						if(validDays.contains(getDayOfWeek(start.minusDays(1), tz))) {
							LocalDateTime interval1start = start.minusDays(1);
							if(tz.isLocalDateTimeGap(interval1start)) {
								// if object does not exist in date gap window - move to the next hour (day start or end time) 
								interval1start = interval1start.plusHours(1);
							}
							validInterval1 = new Interval(interval1start.toDateTime(tz), endTz);
						} else {
							// When the previous day is not allowed, interval 1 does not exist.
							validInterval1 = null;
						}
						LocalDateTime interval2end;
						if(validDays.contains(getDayOfWeek(end.plusDays(1), tz))) {
							interval2end = end.plusDays(1);
						} else {
							// When the next day is not allowed, interval 2 is cut at the end of
							// the current day.
							interval2end = start.withTime(23, 59, 59, 999);
						}
						if(tz.isLocalDateTimeGap(interval2end)) {
							// if object does not exist in date gap window - move to the next hour (day start or end time) 
							interval2end = interval2end.plusHours(1);
						}
						Interval validInterval2 = new Interval(startTz, interval2end.toDateTime(tz));

						// When now is not after interval 1's start, the next run is that start.
						if(validInterval1 != null && !nowTz.isAfter(validInterval1.getStart())) {
							// just before interval 1
							target = validInterval1.getStart().toLocalDateTime();
							break;
						} else if(validInterval1 != null && validInterval1.contains(nowTz)) {
							// inside interval 1
							LocalDateTime candidate = findInInterval(validInterval1, tz, referenceTimeTz, nowTz, runIntervalLength, schedule.isCalculateFromNow());
							if(candidate == null) {
								target = validInterval2.getStart().toLocalDateTime();
								break;
							} else {
								target = candidate;
								break;
							}
						} else if(validInterval2.contains(nowTz)) {
							// inside interval 2
							LocalDateTime candidate = findInInterval(validInterval2, tz, referenceTimeTz, nowTz, runIntervalLength, schedule.isCalculateFromNow());
							if(candidate == null) {
								start = start.plusDays(1);
								end = start.withTime(endTime.getHours(), endTime.getMinutes(), endTime.getSeconds(), 0);
							} else {
								target = candidate;
								break;
							}
						} else {
							if(!nowTz.isAfter(validInterval2.getStart())) {
								// just before interval 2
								target = validInterval2.getStart().toLocalDateTime();
								break;
							} else if(!nowTz.isBefore(validInterval2.getEnd())) {
								// just after interval 2
								start = start.plusDays(1);
								end = start.withTime(endTime.getHours(), endTime.getMinutes(), endTime.getSeconds(), 0);
							} else {
								// Reached only when now is strictly inside interval 2, which the
								// earlier contains check already covers.
								System.out.println("Unexpected schedule condition #1");
							}
						}
					} else {
						// single interval
						Interval validInterval1 = new Interval(startTz, endTz);
						// When now is not after the window start, the next run is the start
						// itself.
						if(!nowTz.isAfter(validInterval1.getStart())) {
							// just before interval 1
							target = start;
							break;
						} else if(!nowTz.isBefore(validInterval1.getEnd())) {
							// just after interval 1
							start = start.plusDays(1);
							end = start.withTime(endTime.getHours(), endTime.getMinutes(), endTime.getSeconds(), 0);
						} else {
							// single interval, now inside interval 1
							LocalDateTime candidate = findInInterval(validInterval1, tz, referenceTimeTz, nowTz, runIntervalLength, schedule.isCalculateFromNow());
							if(candidate == null) {
								start = start.plusDays(1);
								end = start.withTime(endTime.getHours(), endTime.getMinutes(), endTime.getSeconds(), 0);
							} else {
								target = candidate;
								break;
							}
						}
					}
				}
			}
		}
		if(target == null) {
			throw new InvalidScheduleException(LangPlatformComponents.get("services.schedule.cannot.find2", schedule.getName()));
		}
		return target.toDateTime(tz);
	}
	
	private LocalDateTime findInInterval(Interval validInterval, DateTimeZone tz, @N DateTime referenceTimeTz, 
			DateTime nowTz, int runIntervalLength, boolean calculateFromNow) {
		LocalDateTime candidate = null;
		if(referenceTimeTz != null && validInterval.contains(referenceTimeTz)) {
			// next interval since last run inside interval 1
			candidate = referenceTimeTz.toLocalDateTime().plusMillis(runIntervalLength);
			if(tz.isLocalDateTimeGap(candidate)) {
				// if object does not exist in date gap window - move to the next hour (day start or end time) 
				candidate = candidate.plusHours(1);
			}
		}
		// The run after the reference is used only if it lies inside the interval and is not in
		// the past. Otherwise the next run is computed from now.
		if(candidate == null || !validInterval.contains(candidate.toDateTime(tz)) || nowTz.isAfter(candidate.toDateTime(tz))) {
			if(calculateFromNow) {
				// next interval from now
				candidate = nowTz.toLocalDateTime().plusMillis(runIntervalLength);
			} else if(validInterval.contains(nowTz)) {
				long start = validInterval.getStart().getMillis();
				long now = nowTz.getMillis();
				// Runs are aligned to a grid starting at the interval start. For example, start
				// 08:00, every 15 minutes, now 08:20: remainder 5 minutes, add 10, giving 08:30.
				// At now 08:30 the remainder is 0, so now itself is the run.
				long remainder = (now - start) % runIntervalLength;
				long toAdd = runIntervalLength - remainder;
				candidate = nowTz.toLocalDateTime().plusMillis(toAdd == runIntervalLength ? 0 : (int) toAdd);
			} else {
				candidate = null;
				alerter.error(LangPlatformComponents.get("services.schedule.log.cannot.find5", validInterval));
			}
			if(candidate != null) {
				if(tz.isLocalDateTimeGap(candidate)) {
					// if object does not exist in date gap window - move to the next hour (day start or end time) 
					candidate = candidate.plusHours(1);
				}
				if(!validInterval.contains(candidate.toDateTime(tz))) {
					candidate = null;
				}
			}
		}
		// Null means no run is left in this interval, and callers move on to the next interval or
		// day.
		return candidate;
	}
	
	private DateTime getMonthlyYearlyNextRun(Schedule schedule, DateTime nowTz, @N DateTime referenceTimeTz) {
		boolean isLastDayOfMonth = schedule.isLastDateOfMonth(); 
		int scheduledDayOfMonth = schedule.getDayOfMonth();
		int scheduledDayOfWeek = schedule.getDayOfWeek();
		int scheduledMonth = schedule.getMonth();
		boolean runOnExactMonthDay = ScheduleConstants.MonthlyEveryType.DAY.equals(schedule.getMonthlyEveryType());
		boolean runEveryMonth = 0 == scheduledMonth;
		int targetMonth = runEveryMonth ? nowTz.getMonthOfYear() : scheduledMonth;
		Time startTime = schedule.getStartTime();
		DateTimeZone tz = DateTimeZone.forTimeZone(TimeZone.getTimeZone(schedule.resolveTimezone()));
		LocalDateTime now = nowTz.toLocalDateTime();
		LocalDateTime referenceTime = referenceTimeTz == null ? null : referenceTimeTz.toLocalDateTime();
		LocalDateTime target;
		if(runOnExactMonthDay) {
			LocalDateTime withMonth = now.withMonthOfYear(targetMonth);
			int daysInTargetMonth = YearMonth.of(withMonth.getYear(), withMonth.getMonthOfYear()).lengthOfMonth();
			// A day number past the month's end is clamped, so day 31 in a 30-day month runs on
			// the 30th.
			int effectiveDayOfMonth = isLastDayOfMonth ? daysInTargetMonth : Math.min(scheduledDayOfMonth, daysInTargetMonth);
			target = withMonth.withDayOfMonth(effectiveDayOfMonth);
		} else {
			target = calculateExactDay(now, scheduledDayOfWeek, targetMonth, now.getYear(), schedule.getMonthlyEveryType().ordinal());
		}
		DateTime dailyReferenceTimeTz = null;
		if(schedule.getType().equals(ScheduleConstants.ScheduleType.MONTHLY)) {
			// always have minimum of 1-month schedule
			dailyReferenceTimeTz = getMonthlyFirstRun(schedule, schedule.getReferenceTime() == null ? nowTz : schedule.getReferenceTime());
		}

		target = target.withTime(startTime.getHours(), startTime.getMinutes(), 0, 0);
		boolean failed = false;
		int attemptCount = 0;
		int currentTargetMonth = targetMonth;
		int currentTargetYear = now.getYear();
		while((tz.isLocalDateTimeGap(target) || 
				(target.toDateTime(tz).isBefore(nowTz)) || 
				(referenceTime != null && !target.isAfter(referenceTime))) || 
				(dailyReferenceTimeTz != null && 
				calculateMonthsBetweenDates(dailyReferenceTimeTz, target.toDateTime(tz)) % schedule.getEvery() != 0)
				) {
			// Up to 25 steps are allowed: just over two years of monthly runs, or 25 years of
			// yearly runs.
			if(attemptCount++ > 24) {
				failed = true;
				break;
			}
			if(runOnExactMonthDay) {
				target = runEveryMonth ? target.plusMonths(1) : target.plusYears(1);
				// The day is clamped again in each month, so a day 31 clamped to the 30th runs on
				// the 31st of the next long month.
				int lastDayOfMonth = YearMonth.of(target.getYear(), target.getMonthOfYear()).lengthOfMonth();
				target = target.withDayOfMonth(isLastDayOfMonth ? lastDayOfMonth : Math.min(scheduledDayOfMonth, lastDayOfMonth));
			} else if(runEveryMonth){
				if(++currentTargetMonth == 13) {
					currentTargetMonth = 1;
					currentTargetYear++;
				}
				// The nth weekday is recomputed for each month from its explicit month and year,
				// so no day carries over from the previous month.
				target = calculateExactDay(now, scheduledDayOfWeek, currentTargetMonth, currentTargetYear, schedule.getMonthlyEveryType().ordinal());
			} else {
				target = calculateExactDay(now, scheduledDayOfWeek, scheduledMonth, ++currentTargetYear, schedule.getMonthlyEveryType().ordinal());
			}
			target = target.withTime(startTime.getHours(), startTime.getMinutes(), 0, 0);
		}
		if(failed) {
			throw new InvalidScheduleException(LangPlatformComponents.get("services.schedule.cannot.find3", schedule.getName()));
		}
		return target.toDateTime(tz);
	}
	
	private DateTime getDailyNextRun(Schedule schedule, DateTime nowTz, @N DateTime referenceTimeTz, ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek) throws InvalidScheduleException {
		return getDailyNextRun(schedule, nowTz, referenceTimeTz, firstDayOfWeek, false);
	}
	
	private DateTime getDailyNextRun(Schedule schedule, DateTime nowTz, @N DateTime referenceTimeTz, ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek, boolean startFromToday) throws InvalidScheduleException {
		// The stored reference time anchors the week cycle unless the effective date comes after
		// the last run. Then the cycle restarts from the current time, or from nowTz.
		DateTime weeklyAnchorRefTz =
				schedule.getReferenceTime() != null && !schedule.isEffectiveDateAfterLastRun()
						? schedule.getReferenceTime()
						: startFromToday
								? DatetimeUtils.getCurrentDatetime()
								: nowTz;
		DateTime dailyReferenceTimeTz = getDailyFirstWeekRun(schedule, weeklyAnchorRefTz, firstDayOfWeek);
		Time startTime = schedule.getStartTime();
		DateTimeZone tz = DateTimeZone.forTimeZone(TimeZone.getTimeZone(schedule.resolveTimezone()));
		Set<Integer> validDays = schedule.maskToSet();
		if((schedule.getReferenceTime() == null ||
				schedule.isEffectiveDateAfterLastRun() ||
				(schedule.getEffectiveDate() != null &&
						sameLocalCalendarDayInScheduleTz(schedule.getEffectiveDate(), schedule.getReferenceTime(), tz)))
				&& !validDays.isEmpty() && dailyReferenceTimeTz.isBefore(nowTz)) {
			// check that the referenceTimeTz is in allowed list of days, otherwise find another referenceTimeTz in the same week
			int anchorRefDayOfWeek = getDayOfWeek(weeklyAnchorRefTz.toLocalDateTime(), tz);
			// The anchor day is not allowed and falls after the last allowed day of its week.
			// Walking forward, at most 7 days, reaches an allowed day in the following week, and
			// that week becomes the base for the every-N-weeks count. For example, days Mon/Wed
			// with a Friday anchor lead to next Monday.
			if(!validDays.contains(anchorRefDayOfWeek) && anchorRefDayOfWeek > Collections.max(validDays)) {
				LocalDateTime walk = weeklyAnchorRefTz.toLocalDateTime();
				int walkAttempts = 0;
				while(!validDays.contains(getDayOfWeek(walk, tz)) && walkAttempts++ < DAY_PER_WEEK) {
					walk = walk.plusDays(1);
				}
				dailyReferenceTimeTz = getDailyFirstWeekRun(schedule, walk.toDateTime(tz), firstDayOfWeek);
			}
		}
		LocalDateTime now = nowTz.toLocalDateTime();
		LocalDateTime referenceTime = referenceTimeTz == null ? null : referenceTimeTz.toLocalDateTime();
		LocalDateTime target = now.withTime(startTime.getHours(), startTime.getMinutes(), 0, 0); 
		int attemptCount = 0;
		while(((tz.isLocalDateTimeGap(target) || 
				(referenceTime != null && !target.isAfter(referenceTime)) || 
				target.toDateTime(tz).isBefore(nowTz)) || 
				(Days.daysBetween(dailyReferenceTimeTz, target.toDateTime(tz)).getDays() / DAY_PER_WEEK) % schedule.getEvery() != 0) ||
			!validDays.contains(getDayOfWeek(target, tz))) {
			target = target.plusDays(1);
			if(attemptCount++ > 365) {
				target = null;
				break;
			}
		}
		if(target == null) {
			throw new InvalidScheduleException(LangPlatformComponents.get("services.schedule.cannot.find2", schedule.getName()));
		}
		return target.toDateTime(tz);
	}
	
	/**
	 * Finds the first allowed day, at start time, in the week holding nowTz. With no allowed days,
	 * it throws after 367 tries.
	 */
	private DateTime getDailyFirstWeekRun(Schedule schedule, DateTime nowTz, ScheduleConstants.FIRST_DAY_OF_WEEK firstDayOfWeek) throws InvalidScheduleException {
		Time startTime = schedule.getStartTime();
		DateTimeZone tz = DateTimeZone.forTimeZone(TimeZone.getTimeZone(schedule.resolveTimezone()));
		Set<Integer> validDays = schedule.maskToSet();

		LocalDateTime firstDay = ScheduleUtils.calculateFirstDayOfWeek(nowTz, firstDayOfWeek).toLocalDateTime();
		LocalDateTime target = firstDay.withTime(startTime.getHours(), startTime.getMinutes(), 0, 0);
		int attemptCount = 0;
		while(tz.isLocalDateTimeGap(target) || !validDays.contains(getDayOfWeek(target, tz))) {
			target = target.plusDays(1);
			if(attemptCount++ > 365) {
				target = null;
				break;
			}
		}
		if(target == null) {
			throw new InvalidScheduleException(LangPlatformComponents.get("services.schedule.cannot.find2", schedule.getName()));
		}
		return target.toDateTime(tz);
	}
	
	private int getDayOfWeek(LocalDateTime localDateTime, DateTimeZone tz) {
		// Joda's 1 (Monday) to 7 (Sunday) becomes 0 to 6, matching the bit positions of the day
		// masks built with Math.pow(2, day - 1).
		return localDateTime.toDateTime(tz).getDayOfWeek() - 1;

	}
	
	private LocalDateTime calculateExactDay(LocalDateTime now, int dayOfWeek, int month, int year, int dayOfMonthOrdinal) {
		List<LocalDateTime> list = new LinkedList<>();
		// withDayOfWeek stays within the ISO week of the 1st, so it may land in the previous
		// month. For example, Tuesday for a month starting on Wednesday gives the day before the
		// 1st, and adding 7 gives the 7th.
		LocalDateTime date = now.withYear(year).withMonthOfYear(month).withDayOfMonth(1).withDayOfWeek(dayOfWeek);
		if(date.getMonthOfYear() != month) {
			// skipping "last" week, it is in the previous month
			date = date.plusDays(7);
		}
		while(date.getMonthOfYear() == month) {
			list.add(date);
			date = date.plusDays(7);
		}
		// Ordinal 4 picks the last occurrence, whether the month has 4 or 5 of that weekday.
		// Ordinals 0 to 3 always exist, since every month holds at least 4 of each weekday.
		return list.get(dayOfMonthOrdinal == 4 ? list.size() - 1 : dayOfMonthOrdinal);
	}
	
	private boolean hasWeekTimeConflicts(int startOn, Time startTime, Time endTime, int targetOn, Time targetTime, boolean throughMidnight) {
		if(throughMidnight) {
			// window crosses midnight, check the following day as well
			int endOn = rotateDayMaskRight(startOn, 1);
			// When the window crosses midnight, a target conflicts if it is on a start day at or
			// after the start time, or on the following day at or before the end time.
			return (startOn & targetOn) != 0 && targetTime.compareTo(startTime) >= 0 || 
					(endOn & targetOn) != 0 && targetTime.compareTo(endTime) <= 0;
		} else {
			// Days must overlap and the target time must lie in the window, with both ends
			// inclusive.
			return (startOn & targetOn) != 0 && targetTime.compareTo(startTime) >= 0 && targetTime.compareTo(endTime) <= 0;
		}
	}
	
    private int rotateDayMaskRight(int on, int shift) {
        // Only the low 7 bits are used, one per day with Monday as bit 0. The result is masked
        // back to 7 bits.
        byte bits = (byte) on;
        return ((bits << shift) | (bits >>> (7 - shift))) & 0x7F;
    }
    
    private int rotateDayMaskLeft(int on, int shift) {
        byte bits = (byte) on;
        return (bits >>> shift) | ((bits << (7 - shift)) & 0x7F);
    }
    
    private int calculateMonthsBetweenDates(DateTime start, DateTime finish){
        // This counts calendar months and ignores the day of the month. For example, November 2023
        // to February 2024 gives 3.
        int yearsBetween = finish.getYear() - start.getYear();
        if(yearsBetween == 0) {
            return finish.getMonthOfYear() - start.getMonthOfYear();
        } else {
            return (finish.getMonthOfYear() - start.getMonthOfYear()) + 
                    (yearsBetween * 12);
        }
    }
    
    /**
     * This gives the schedule's run in the reference month, counted from day 1. It skips only DST
     * gaps and is never compared with now, so it may lie in the past. It serves as the anchor for
     * the every-N-months count.
     */
    private DateTime getMonthlyFirstRun(Schedule schedule, DateTime nowTz) throws InvalidScheduleException {
		boolean isLastDayOfMonth = schedule.isLastDateOfMonth(); 
		int scheduledDayOfMonth = schedule.getDayOfMonth();
		int scheduledDayOfWeek = schedule.getDayOfWeek();
		int scheduledMonth = schedule.getMonth();
		boolean runOnExactMonthDay = ScheduleConstants.MonthlyEveryType.DAY.equals(schedule.getMonthlyEveryType());
		boolean runEveryMonth = 0 == scheduledMonth;
		int targetMonth = runEveryMonth ? nowTz.getMonthOfYear() : scheduledMonth;
		Time startTime = schedule.getStartTime();
		DateTimeZone tz = DateTimeZone.forTimeZone(TimeZone.getTimeZone(schedule.resolveTimezone()));
		LocalDateTime now = nowTz.toLocalDateTime(); 
		DateTime firstDayOfMonthTz = nowTz.withDayOfMonth(1);
		LocalDateTime firstDay = firstDayOfMonthTz.toLocalDateTime();
		LocalDateTime target;
		if(runOnExactMonthDay) {
			LocalDateTime withMonth = firstDay.withMonthOfYear(targetMonth);
			int daysInTargetMonth = YearMonth.of(withMonth.getYear(), withMonth.getMonthOfYear()).lengthOfMonth();
			int effectiveDayOfMonth = isLastDayOfMonth ? daysInTargetMonth : Math.min(scheduledDayOfMonth, daysInTargetMonth);
			target = withMonth.withDayOfMonth(effectiveDayOfMonth);
		} else {
			target = calculateExactDay(firstDay, scheduledDayOfWeek, targetMonth, now.getYear(), schedule.getMonthlyEveryType().ordinal());
		}

		target = target.withTime(startTime.getHours(), startTime.getMinutes(), 0, 0);
		boolean failed = false;
		int attemptCount = 0;
		int currentTargetMonth = targetMonth;
		int currentTargetYear = now.getYear();
		while(tz.isLocalDateTimeGap(target)) {
			if(attemptCount++ > 24) {
				failed = true;
				break;
			}
			if(runOnExactMonthDay) {
				target = runEveryMonth ? target.plusMonths(1) : target.plusYears(1);
				if (isLastDayOfMonth) {
					int lastDayOfMonth = YearMonth.of(target.getYear(), target.getMonthOfYear()).lengthOfMonth();
					target = target.withDayOfMonth(lastDayOfMonth);
				}
			} else if(runEveryMonth){
				if(++currentTargetMonth == 13) {
					currentTargetMonth = 1;
					currentTargetYear++;
				}
				target = calculateExactDay(now, scheduledDayOfWeek, currentTargetMonth, currentTargetYear, schedule.getMonthlyEveryType().ordinal());
			} else {
				target = calculateExactDay(now, scheduledDayOfWeek, scheduledMonth, ++currentTargetYear, schedule.getMonthlyEveryType().ordinal());
			}
			target = target.withTime(startTime.getHours(), startTime.getMinutes(), 0, 0);
		}
		if(failed) {
			throw new InvalidScheduleException(LangPlatformComponents.get("services.schedule.cannot.find3", schedule.getName()));
		}
		return target.toDateTime(tz);
	}

	/**
	 * A missing date never matches. Both dates are compared by local calendar date in the
	 * schedule's zone.
	 */
	private boolean sameLocalCalendarDayInScheduleTz(@N DateTime a, @N DateTime b, DateTimeZone tz) {
		if (a == null || b == null) {
			return false;
		}
		LocalDateTime la = a.toDateTime(tz).toLocalDateTime();
		LocalDateTime lb = b.toDateTime(tz).toLocalDateTime();
		return la.getYear() == lb.getYear()
				&& la.getMonthOfYear() == lb.getMonthOfYear()
				&& la.getDayOfMonth() == lb.getDayOfMonth();
	}
}
