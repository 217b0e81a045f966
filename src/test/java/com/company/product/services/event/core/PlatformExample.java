/*
 * Runnable demonstration that boots the full Spring context and asks ScheduleCalculationService
 * for next run dates of daily, periodic and monthly schedules, then checks two daily schedules for
 * a conflict. It then stores three same-named events inside a TransactionTemplate, prints the
 * table before and after an EventDao clear, queries for an open job alarm, and marks the
 * transaction rollback-only so nothing stays in the database.
 */
package com.company.product.services.event.core;

import com.company.product.PlatformConfiguration;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;

import java.sql.Time;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** Starts the platform's Spring context and runs a few schedule and event-store calls. */
public class PlatformExample {

  public static void main(String[] args) {
    // Closing the context at the end of the try releases its beans.
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(PlatformConfiguration.class)) {
      ScheduleCalculationService schedules = context.getBean(ScheduleCalculationService.class);
      DateTime now = DateTime.now();
      // Mask bits 0, 2 and 4 are Monday, Wednesday and Friday, per Schedule's on field.
      Schedule daily = schedule("backup", ScheduleConstants.ScheduleType.DAILY, 0b0010101, "02:30:00");
      daily.setEvery(1);
      Schedule periodic = schedule("sync", ScheduleConstants.ScheduleType.PERIODIC, 0b1111111, "08:00:00");
      periodic.setEvery(15);
      periodic.setEveryType(ScheduleConstants.EveryType.MINUTE);
      periodic.setEndTime(Time.valueOf("18:00:00"));
      // dayOfWeek 5 is Friday in Joda numbering, so together with LAST it names the month's last
      // Friday.
      Schedule monthly = schedule("report", ScheduleConstants.ScheduleType.MONTHLY, 0, "06:00:00");
      monthly.setEvery(1);
      monthly.setMonthlyEveryType(ScheduleConstants.MonthlyEveryType.LAST);
      monthly.setDayOfWeek(5);
      // Bit 2 alone is Wednesday, so both daily schedules run on Wednesdays, at 02:30 and 02:45,
      // 15 minutes apart.
      Schedule otherDaily = schedule("cleanup", ScheduleConstants.ScheduleType.DAILY, 0b0000100, "02:45:00");
      otherDaily.setEvery(1);
      System.out.println("now:                            " + now);
      System.out.println("daily Mon/Wed/Fri 02:30:        " + schedules.getNextRunDate(daily, now, null));
      System.out.println("every 15 minutes 08:00-18:00:   " + schedules.getNextRunDate(periodic, now, null));
      System.out.println("monthly, last Friday 06:00:     " + schedules.getNextRunDate(monthly, now, null));
      System.out.println("Wed 02:45 within 30 min of it:  " + schedules.hasScheduleConflicts(daily, otherDaily, 30,
        ScheduleConstants.FIRST_DAY_OF_WEEK.MONDAY));

      EventDao events = context.getBean(EventDao.class);
      SessionFactory sessionFactory = context.getBean(SessionFactory.class);
      // getCurrentSession needs a transaction; the template supplies one, and setRollbackOnly at
      // its end undoes the inserts and the dismissals.
      new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
        Session session = sessionFactory.getCurrentSession();
        // One job-7 alarm, one non-job alarm and one plain event, all with the same name.
        session.save(event("DiskFull", PlatformEventConstants.TYPE.ALARM, 7L));
        session.save(event("DiskFull", PlatformEventConstants.TYPE.ALARM, null));
        session.save(event("DiskFull", PlatformEventConstants.TYPE.EVENT, null));
        print("stored events:", session);
        events.clearAlarmsWithName("DiskFull");
        print("after clearAlarmsWithName(\"DiskFull\"), which dismisses the non-job alarms:", session);
        // The job-7 alarm was stored with null lParam and rParam, matching the nulls passed here.
        System.out.println("not-dismissed job 7 DiskFull exists: " + events.existsNotDismissed("DiskFull", 7L, null, null));
        status.setRollbackOnly();
      });
    }
  }

  private static Schedule schedule(String name, ScheduleConstants.ScheduleType type, int on, String startTime) {
    Schedule schedule = new Schedule();
    schedule.setName(name);
    schedule.setType(type);
    schedule.setOn(on);
    schedule.setStartTime(Time.valueOf(startTime));
    return schedule;
  }

  private static Event event(String name, PlatformEventConstants.TYPE type, Long jobId) {
    Event event = new Event();
    event.setName(name);
    event.setType(type);
    event.setSeverity(PlatformEventConstants.SEVERITY.ERROR);
    event.setJobId(jobId);
    event.setDismissible(true);
    event.setAdded(DateTime.now());
    return event;
  }

  private static void print(String title, Session session) {
    // Flush comes before clear because clear drops unsaved changes; the clear then makes the query
    // return fresh instances that show what the DAO changed.
    session.flush();
    session.clear();
    System.out.println(title);
    for (Event event : session.createQuery("FROM Event e ORDER BY e.id", Event.class).list()) {
      System.out.println("  #" + event.getId() + " " + event.getName() + " " + event.getType() + " job=" + event.getJobId()
        + " dismissed=" + event.isDismissed());
    }
  }
}
