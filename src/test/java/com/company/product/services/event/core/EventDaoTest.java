/*
 * Exercises EventDao against the configured database. Each test builds Event rows with the row,
 * alarm and params helpers, saves them through the transaction's current session, and calls one or
 * more DAO methods. It then reloads the rows from a cleared session and compares their dismissed,
 * hidden, existence or progress values, listed in argument order.
 */
package com.company.product.services.event.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.PlatformConfiguration;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.event.PlatformEventConstants.TYPE;
import com.company.product.services.event.core.model.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.transaction.annotation.Transactional;

/** Runs each call on the Events table inside a transaction that is rolled back afterwards. */
@SpringJUnitConfig(PlatformConfiguration.class)
@Transactional
class EventDaoTest {

  @Autowired
  private EventDao dao;

  /**
   * Used directly to store and reload rows through the session that HibernateTransactionManager
   * binds to the test transaction.
   */
  @Autowired
  private SessionFactory sessionFactory;

  @Test
  void clearJobAlarmsDismissesTheGivenJobsAlarmsOnly() {
    Event job1 = alarm("A", 1L), job2 = alarm("A", 2L), job3 = alarm("A", 3L), warning = alarm("A", 1L),
      fixed = alarm("A", 1L), event = row(TYPE.EVENT, "A", 1L);
    warning.setSeverity(SEVERITY.WARNING);
    fixed.setDismissible(false);
    store(job1, job2, job3, warning, fixed, event);

    // ERROR and true limit the clear to dismissible ERROR alarms of jobs 1 and 2, so warning,
    // fixed, the EVENT row and job 3 stay open.
    dao.clearJobAlarms(SEVERITY.ERROR, true, 1L, 2L);

    assertEquals(List.of(true, true, false, false, false, false), dismissed(job1, job2, job3, warning, fixed, event));
    // A null severity and false lift both limits, so warning and the non-dismissible fixed are
    // dismissed; job 3 and the EVENT row still are not.
    dao.clearJobAlarms(null, false, 1L);
    assertEquals(List.of(false, true, true, false), dismissed(job3, warning, fixed, event));
  }

  @Test
  void clearAllJobAlarmsLeavesNonJobAlarms() {
    Event job = alarm("A", 1L), fixed = alarm("A", 2L), nonJob = alarm("A", null);
    fixed.setDismissible(false);
    store(job, fixed, nonJob);

    // true skips the non-dismissible fixed, false then reaches it, and nonJob, having no job id,
    // stays open after both calls.
    dao.clearAllJobAlarms(true);
    assertEquals(List.of(true, false, false), dismissed(job, fixed, nonJob));
    dao.clearAllJobAlarms(false);
    assertEquals(List.of(true, false), dismissed(fixed, nonJob));
  }

  @Test
  void clearAlarmsWithSourceFiltersBySource() {
    Event job = alarm("A", 1L), source5 = alarm("A", null), source6 = alarm("A", null);
    source5.setSource(5);
    source6.setSource(6);
    store(job, source5, source6);

    dao.clearAlarmsWithSource(5, null, null);
    assertEquals(List.of(false, true, false), dismissed(job, source5, source6));
    // A null source with an empty severity list dismisses source6 but leaves the job alarm, which
    // has no source, open.
    dao.clearAlarmsWithSource(null, new ArrayList<>(), null);
    assertEquals(List.of(false, true), dismissed(job, source6));
    // Source 0 is expected to reach the job alarm, whose own source is null.
    dao.clearAlarmsWithSource(0, null, null);
    assertTrue(dismissed(job).get(0));
  }

  @Test
  void clearAlarmsWithSourceFiltersBySeverityAndLParam() {
    Event warning = alarm("A", null), error = alarm("A", null), otherLParam = alarm("A", null);
    warning.setSeverity(SEVERITY.WARNING);
    warning.setLParam(1L);
    error.setLParam(1L);
    otherLParam.setLParam(2L);
    store(warning, error, otherLParam);

    dao.clearAlarmsWithSource(null, List.of(SEVERITY.WARNING, SEVERITY.INFO), null);
    assertEquals(List.of(true, false, false), dismissed(warning, error, otherLParam));
    // A null severity list sets no severity limit, and lParam 1 picks error but not otherLParam.
    dao.clearAlarmsWithSource(null, null, 1L);
    assertEquals(List.of(true, false), dismissed(error, otherLParam));
  }

  @Test
  void clearAlarmsByParamsAppliesEachOptionalFilter() {
    Event match = params(alarm("A", null), 1L, 9L), otherRParam = params(alarm("A", null), 1L, 8L),
      otherLParam = params(alarm("A", null), 2L, 9L), job = params(alarm("A", 3L), 1L, 9L),
      warning = params(alarm("A", null), 1L, 9L), fixed = params(alarm("A", null), 1L, 9L),
      named = params(alarm("B", null), 1L, 9L);
    warning.setSeverity(SEVERITY.WARNING);
    fixed.setDismissible(false);
    store(match, otherRParam, otherLParam, job, warning, fixed, named);

    // The arguments are lParam, rParam, severity, dismissible-only, names to leave out and names
    // to keep; only match passes, and job is skipped though it fits every filter.
    dao.clearAlarms(1L, 9L, SEVERITY.ERROR, true, new String[0], new String[] {"A"});
    assertEquals(List.of(true, false, false, false, false, false, false),
      dismissed(match, otherRParam, otherLParam, job, warning, fixed, named));
    // A null lParam and a null severity match any value, name B is left out by the fifth argument,
    // and job is still skipped.
    dao.clearAlarms(null, 9L, null, false, new String[] {"B"}, null);
    assertEquals(List.of(false, true, false, true, true, false),
      dismissed(otherRParam, otherLParam, job, warning, fixed, named));
    // With nothing left out and an empty keep list, named B is dismissed too, so an empty list
    // sets no name filter.
    dao.clearAlarms(null, 9L, null, false, null, new String[0]);
    assertEquals(List.of(false, false, true), dismissed(otherRParam, job, named));
  }

  @Test
  void clearAlarmsByIdsAndByName() {
    Event byId = alarm("A", null), eventById = row(TYPE.EVENT, "A", null), jobNamed = alarm("N", 4L),
      otherJob = alarm("N", 5L), nonJobNamed = alarm("N", null), otherName = alarm("M", null);
    store(byId, eventById, jobNamed, otherJob, nonJobNamed, otherName);

    // Clearing by id touches alarms only; the EVENT row in the list stays open.
    dao.clearAlarms(List.of(byId.getId(), eventById.getId()));
    assertEquals(List.of(true, false), dismissed(byId, eventById));
    // The lambda gives job id 4, so only that job's N alarm is dismissed; no row is named X.
    dao.clearAlarmsWithName(() -> 4L, "N", "X");
    assertEquals(List.of(true, false, false), dismissed(jobNamed, otherJob, nonJobNamed));
    // The single-name form dismisses only the non-job alarm named N, leaving job 5's alarm and the
    // M alarm open.
    dao.clearAlarmsWithName("N");
    assertEquals(List.of(false, true, false), dismissed(otherJob, nonJobNamed, otherName));
  }

  @Test
  void existsNotDismissedMatchesNullsAsIsNull() {
    Event plain = row(TYPE.EVENT, "E", null), job = params(alarm("J", 7L), 1L, 2L), gone = alarm("D", null);
    gone.setDismissed(true);
    store(plain, job, gone);

    // Row type is not filtered here, so the EVENT row counts.
    assertTrue(dao.existsNotDismissed("E", null, null, null));
    assertTrue(dao.existsNotDismissed("J", 7L, 1L, 2L));
    // A null argument is matched as a null column, not as a wildcard, so changing any one of job,
    // lParam or rParam from the stored value finds nothing.
    assertFalse(dao.existsNotDismissed("J", null, 1L, 2L));
    assertFalse(dao.existsNotDismissed("J", 7L, null, 2L));
    assertFalse(dao.existsNotDismissed("J", 7L, 1L, null));
    assertFalse(dao.existsNotDismissed("D", null, null, null));
  }

  @Test
  void removeOlderThanKeepsNewerEvents() {
    DateTime cutoff = new DateTime(2026, 6, 1, 12, 0);
    Event older = row(TYPE.EVENT, "A", null), atCutoff = row(TYPE.EVENT, "A", null), newer = row(TYPE.EVENT, "A", null);
    older.setAdded(cutoff.minusDays(1));
    atCutoff.setAdded(cutoff);
    newer.setAdded(cutoff.plusSeconds(1));
    store(older, atCutoff, newer);

    // The row added exactly at the cutoff is removed too, so the bound is inclusive.
    dao.removeOlderThan(cutoff);
    assertEquals(List.of(false, false, true), exist(older, atCutoff, newer));
    dao.removeAll();
    assertEquals(List.of(false), exist(newer));
  }

  @Test
  void removeAlarmsByParamsAndByName() {
    Event match = params(alarm("A", null), 1L, 9L), otherLParam = params(alarm("A", null), 2L, 9L),
      job = params(alarm("A", 3L), 1L, 9L), event = params(row(TYPE.EVENT, "A", null), 1L, 9L),
      named = alarm("N", null), jobNamed = alarm("N", 3L), otherName = alarm("M", null);
    store(match, otherLParam, job, event, named, jobNamed, otherName);

    // Only the non-job alarm with both params goes; the job row and the EVENT row stay although
    // their params match.
    dao.removeAlarms(1L, 9L);
    assertEquals(List.of(false, true, true, true), exist(match, otherLParam, job, event));
    // A null lParam matches any lParam, which removes otherLParam, while the EVENT row still
    // stays.
    dao.removeAlarms(null, 9L);
    assertEquals(List.of(false, true), exist(otherLParam, event));
    // Non-job alarms with any of the names are removed, and jobNamed stays.
    dao.removeAlarmsWithName("N", "X");
    assertEquals(List.of(false, true, true), exist(named, jobNamed, otherName));
  }

  @Test
  void toggleJobNonDismissedAlarmsHidesOnlyOpenAlarmsOfTheJob() {
    Event open = alarm("A", 1L), gone = alarm("A", 1L), otherJob = alarm("A", 2L), event = row(TYPE.EVENT, "A", 1L);
    gone.setDismissed(true);
    store(open, gone, otherJob, event);

    // Only the job's alarm that is not yet dismissed is hidden; the dismissed one, the other job's
    // alarm and the EVENT row stay visible.
    dao.toggleJobNonDismissedAlarms(true, 1L);
    assertEquals(List.of(true, false, false, false), hidden(open, gone, otherJob, event));
    dao.toggleJobNonDismissedAlarms(false, 1L);
    assertEquals(List.of(false), hidden(open));
  }

  @Test
  void updateProgressAndDescriptionSetsTheGivenValues() {
    Event event = row(TYPE.EVENT, "A", null);
    store(event);

    dao.updateProgressAndDescription(event.getId(), 10, null);
    assertEquals(List.of(10, "-"), progressAndDescription(event));
    // A null argument leaves that column as it is, so progress stays 10 here, and the call with
    // two nulls changes nothing.
    dao.updateProgressAndDescription(event.getId(), null, "half");
    assertEquals(List.of(10, "half"), progressAndDescription(event));
    dao.updateProgressAndDescription(event.getId(), 100, "done");
    assertEquals(List.of(100, "done"), progressAndDescription(event));
    dao.updateProgressAndDescription(event.getId(), null, null);
    assertEquals(List.of(100, "done"), progressAndDescription(event));
  }

  /**
   * Defaults every row to a dismissible ERROR entry added now, so each test sets only the fields
   * it probes.
   */
  private static Event row(TYPE type, String name, Long jobId) {
    Event event = new Event();
    event.setType(type);
    event.setName(name);
    event.setJobId(jobId);
    event.setSeverity(SEVERITY.ERROR);
    event.setDismissible(true);
    event.setAdded(DateTime.now());
    return event;
  }

  private static Event alarm(String name, Long jobId) {
    return row(TYPE.ALARM, name, jobId);
  }

  private static Event params(Event event, Long lParam, Long rParam) {
    event.setLParam(lParam);
    event.setRParam(rParam);
    return event;
  }

  /**
   * Flushing puts the rows in the database before the DAO calls in the same transaction run.
   */
  private void store(Event... events) {
    Session session = sessionFactory.getCurrentSession();
    Arrays.stream(events).forEach(session::save);
    session.flush();
  }

  /** The rows as stored now, null where a row is gone. */
  private List<Event> reload(Event... events) {
    Session session = sessionFactory.getCurrentSession();
    // Clearing first makes get read the database; otherwise it would return the instances store
    // saved, still holding their values from before the DAO call.
    session.clear();
    List<Event> rows = new ArrayList<>();
    for (Event event : events) {
      rows.add(session.get(Event.class, event.getId()));
    }
    return rows;
  }

  private List<Boolean> dismissed(Event... events) {
    return reload(events).stream().map(Event::isDismissed).toList();
  }

  private List<Boolean> hidden(Event... events) {
    return reload(events).stream().map(Event::isHidden).toList();
  }

  private List<Boolean> exist(Event... events) {
    return reload(events).stream().map(row -> row != null).toList();
  }

  private List<Object> progressAndDescription(Event event) {
    Event row = reload(event).get(0);
    // Nulls become a dash because List.of rejects null elements.
    return List.of(row.getProgress() == null ? "-" : row.getProgress(), row.getDescription() == null ? "-" : row.getDescription());
  }
}
