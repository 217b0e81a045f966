package com.company.product.services.event.core;

import com.company.product.PlatformConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.model.Event;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
class EventDao {

  @Autowired
  protected SessionFactory sessionFactory;

  /** job - NOT NATIVE SQL */

  public void clearJobAlarms(PlatformEventConstants.SEVERITY severity, boolean dismissibleOnly, Long... id) {

    // Each optional clause is added only when its value is given, and its parameter is bound under
    // the same condition below. Hibernate fails if a bound name is missing from the query or a
    // query name is left unbound. Fragments keep their spaces so the joined HQL stays well-formed.
    Query query = sessionFactory.getCurrentSession()
      .createQuery(
        "UPDATE Event e SET e.dismissed = 'true' WHERE " +
          "e.type = :type AND e.dismissed = 'false' " +
          (severity != null ? "AND e.severity = :severity " : "") +
          (dismissibleOnly ? " AND e.dismissible = 'true' " : "") +
          "AND jobId in (:list)")
      .setParameterList("list", id)
      .setParameter("type", PlatformEventConstants.TYPE.ALARM);

    if (severity != null)
      query.setParameter("severity", severity);

    query.executeUpdate();
  }

  /**
   * Clear the job alarms for all jobs in the system.
   * @param dismissibleOnly if only dismissible alarms should be cleared
   */
  public void clearAllJobAlarms(boolean dismissibleOnly) {
    // Targets every alarm with a non-null jobId that is not yet dismissed.
    sessionFactory.getCurrentSession()
      .createQuery(
        "UPDATE Event e SET e.dismissed = 'true' WHERE " +
          "e.type = :type AND e.jobId is not null AND e.dismissed = 'false'" +
          (dismissibleOnly ? " AND e.dismissible = 'true' " : ""))
      .setParameter("type", PlatformEventConstants.TYPE.ALARM)
      .executeUpdate();
  }

  public void clearAlarmsWithSource(Integer source, List<PlatformEventConstants.SEVERITY> severities, Long lParam) {
    // null source: only non-job alarms; source 0: no source/job filter; otherwise non-job alarms of that source
    Query query = sessionFactory.getCurrentSession()
      .createQuery(
        "UPDATE Event e SET e.dismissed = 'true' WHERE " +
          "e.type = :type AND e.dismissed = 'false' " +
          (source != null ? (source != 0 ? "AND e.jobId = null AND e.source = :source " : " ") : "AND e.jobId = null ") +
          ( CollectionUtils.isNotNullAndNotEmpty(severities) ? "AND e.severity in :severities " : "") +
          (lParam != null ? "AND e.lParam = :lParam " : ""))

      .setParameter("type", PlatformEventConstants.TYPE.ALARM);

    // Guarded like its clause, so source 0 adds no filter and binds nothing.
    if (source != null && source != 0)
      query.setParameter("source", source);

    if (CollectionUtils.isNotNullAndNotEmpty(severities))
      query.setParameterList("severities", severities);

    if (lParam != null)
      query.setParameter("lParam", lParam);

    query.executeUpdate();
  }

  /**
   * Clear the non-job alarms for the given rParam and optional lParam.
   *
   * @param lParam (optional) lParam
   * @param rParam rParam
   * @param severity (optional) the severity. If null, all severities will be considered.
   * @param dismissibleOnly if only dismissible alarms should be cleared
   * @param excludeNames (optional) name parameter will be excluded in query
   * @param includeNames (optional) name parameter will be included in query
   */

  public void clearAlarms(@N Long lParam, Long rParam, @N PlatformEventConstants.SEVERITY severity, boolean dismissibleOnly,
    @N String[] excludeNames, @N String[] includeNames) {

    // Null and empty arrays both mean no name filter, so an empty list is never bound to an IN
    // clause here.
    boolean hasIncludeNameFilter = includeNames != null && includeNames.length > 0;
    boolean hasExcludeNameFilter = excludeNames != null && excludeNames.length > 0;

    // Only non-job alarms are affected, and rParam must always match. A null lParam or severity
    // drops that filter. Include and exclude name filters can apply together.
    Query query = sessionFactory.getCurrentSession()
      .createQuery("UPDATE Event e SET e.dismissed = 'true' WHERE e.type = :type AND e.dismissed = 'false' AND e.jobId = null AND e.rParam = :rParam " +
        (lParam != null ? "AND e.lParam = :lParam " : "") +
          (severity != null ? "AND e.severity = :severity " : "") +
          (dismissibleOnly ? " AND e.dismissible = 'true' " : "") +
          (hasIncludeNameFilter ? " AND e.name in (:includeName) " : "") +
          (hasExcludeNameFilter ? " AND e.name not in (:excludeName) " : "")
      )
        .setParameter("rParam", rParam)
        .setParameter("type", PlatformEventConstants.TYPE.ALARM);

    if (severity != null)
      query.setParameter("severity", severity);

    if (lParam != null)
      query.setParameter("lParam", lParam);

    if (hasIncludeNameFilter)
      query.setParameterList("includeName", includeNames);

    if (hasExcludeNameFilter)
      query.setParameterList("excludeName", excludeNames);

    query.executeUpdate();
  }


  /**
   * Clear Alarms by ids.
   * 
   * @param eventIds to be cleared
   */
  public void clearAlarms(List<Long> eventIds) {
    Query query = sessionFactory.getCurrentSession()
        .createQuery("UPDATE Event e SET e.dismissed = 'true' WHERE e.type = :type AND e.dismissed = 'false' AND e.id in (:eventIds) ")
        .setParameter("eventIds", eventIds)
        .setParameter("type", PlatformEventConstants.TYPE.ALARM);

    query.executeUpdate();
  }

  /**
   * Clear the alarms with specified name for Job.
   *
   */
  public void clearAlarmsWithName(Identifiable job, String... name) {
    sessionFactory.getCurrentSession()
        .createQuery("UPDATE Event e SET e.dismissed = 'true' WHERE e.type = :type AND e.dismissed = 'false' AND e.jobId = :jobId AND e.name in (:name)")
        .setParameter("type", PlatformEventConstants.TYPE.ALARM)
        .setParameterList("name", name)
        .setParameter("jobId", job.getId())
        .executeUpdate();
  }

  /**
   * Clear all NON-JOB alarms with specified name.
   *
   */
  public void clearAlarmsWithName(String... name) {
    sessionFactory.getCurrentSession()
        .createQuery("UPDATE Event e SET e.dismissed = 'true' WHERE e.dismissed = 'false' AND e.type = :type AND e.jobId = null AND e.name in (:name)")
        .setParameter("type", PlatformEventConstants.TYPE.ALARM)
        .setParameterList("name", name)
        .executeUpdate();
  }
  /**
   * Queries if not dismissed event by name and optional jobId, lParam and rParam does exist
   *
   * @param name event name
   * @param jobId if not null 'jobId' = jobId will be added as restriction
   * @param lParam if not null "lParam" = lParam will be added as restriction
   * @param rParam optional rParam
   *
   * @return true if not dismissed event exists
   */
  public boolean existsNotDismissed(String name, @N Long jobId, @N Long lParam, @N Long rParam) {
    // A null jobId, lParam or rParam is matched with IS NULL, not ignored, unlike in clearAlarms.
    // Type is not filtered, so plain events count as well as alarms. setMaxResults(1) keeps
    // uniqueResult from throwing when several rows match.
    Object result = sessionFactory.getCurrentSession()
      .createCriteria(Event.class)
        .add(Restrictions.eq("dismissed", false))
          .add(Restrictions.eq("name", name))
            .add(jobId == null ?
              Restrictions.isNull("jobId") : Restrictions.eq("jobId", jobId))
              .add(lParam == null ?
                Restrictions.isNull("lParam") : Restrictions.eq("lParam", lParam))
                .add(rParam == null ? Restrictions.isNull("rParam") : Restrictions.eq("rParam", rParam))
                  .setMaxResults(1)
                    .setReadOnly(true)
                      .uniqueResult();

    return result != null;
  }

  /** Remove all events older than a provided date */
  public void removeOlderThan(final DateTime killAllBefore) {
    // Using <= also removes events added exactly at the cutoff. The Joda DateTime is bound through
    // the configured custom Hibernate type.
    sessionFactory.getCurrentSession()
      .createQuery("DELETE FROM Event e WHERE e.added <= :added")
      .setParameter("added", killAllBefore,  sessionFactory.getTypeHelper().custom(PlatformConstants.HIBERNATE_DATETIME_TYPE_CLASS)).executeUpdate();
    // Writes any changes still pending in the session once the delete has run.
    this.sessionFactory.getCurrentSession().flush();
  }

  /** Remove all events */
  public void removeAll() {
    // Native TRUNCATE removes every row whatever its type or state. It bypasses the session, so
    // Event objects already loaded are left as they were.
    final String truncate = "TRUNCATE TABLE Events";
    sessionFactory.getCurrentSession()
      .createSQLQuery(truncate).executeUpdate();
  }

  /**
   * Toggles the visibility state for all alarms (which are both not dismissed and are with given 'jobId' ).
   * The visibility state affects only jobs-alarms.
   *
   * @param hidden State of hidden to be set
   * @param jobId Job id
   */
  public void toggleJobNonDismissedAlarms(boolean hidden, Long jobId) {
    // Native SQL has no entity mapping, so the enum is bound as its ordinal to compare with the
    // stored column. Only this job's alarms that are still not dismissed change.
    sessionFactory.getCurrentSession()
      .createNativeQuery("UPDATE Events SET hidden = :hidden WHERE type = :type AND dismissed = :dismissed AND jobId = :jobId")
      .setParameter("hidden", hidden)
      .setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
      .setParameter("jobId", jobId)
      .setParameter("dismissed", false)
      .executeUpdate();
  }

  /**
   * Updates progress and description in a single update query
   *
   * @param id unique Event id
   * @param progress to be updated
   * @param description to be updated
   */
  public void updateProgressAndDescription(Long id, Integer progress, String description) {
    // With neither value the SET clause would be empty, so nothing runs.
    if (progress == null && description == null)
      return;

    String filter = (progress != null ? "progress = :progress," : "")
      + (description != null ? "description = :description," : "");
    // Drops the trailing comma. With both values, "progress = :progress,description =
    // :description," loses its final comma.
    filter = filter.substring(0, filter.length() - 1);

    Query query = sessionFactory.getCurrentSession()
      .createQuery("UPDATE Event SET " + filter + " WHERE id = :id");

    query.setParameter("id", id);

    if (progress != null)
      query.setParameter("progress", progress);

    if (description != null)
      query.setParameter("description", description);

    query.executeUpdate();
  }

  /**
   * Removing Alarms with given combination of lParam and rParam
   * @param lParam the lParam to remove
   * @param rParam the rParam to remove
   */
  public void removeAlarms(@N Long lParam, Long rParam) {
    Session session = sessionFactory.getCurrentSession();
    // A null lParam drops the lParam filter and deletes every non-job alarm with this rParam.
    final String sql = "DELETE FROM Events WHERE type = :type AND jobId is null AND rParam = :rParam " +
      (lParam != null ? "AND lParam = :lParam " : "");
    Query query = session.createSQLQuery(sql)
      .setParameter("rParam", rParam)
      .setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal());

    if (lParam != null)
      query.setParameter("lParam", lParam);

    query.executeUpdate();
    // Flush then clear, so the session holds no entities for rows the native delete removed.
    session.flush();
    session.clear();
  }

  /** Removing Alarms with the given name(s) (excluding the job alarms).
   * @param name the name(s) to be removed
   */
  public void removeAlarmsWithName(String... name) {
    Session session = sessionFactory.getCurrentSession();

    final String sql = "DELETE FROM Events WHERE type = :type AND jobId is null AND name in (:name)";
    Query query = session.createSQLQuery(sql)
      .setParameter("type", PlatformEventConstants.TYPE.ALARM.ordinal())
      .setParameterList("name", name);

    query.executeUpdate();
    // Flushed and cleared after the native delete, as in removeAlarms.
    session.flush();
    session.clear();
  }

}
