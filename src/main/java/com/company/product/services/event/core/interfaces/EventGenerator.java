package com.company.product.services.event.core.interfaces;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.Event;

import java.util.List;

/**
 * Defines a common interface for all services that host and generate events (and alarms).
 *
 */
public interface EventGenerator<E extends Enum> {

  /**
   * Search recursively all annotated methods for {@link GenericEventListener} interface
   * @param instance the instance to find the binded methods of.
   */
  void addListenersForInstance(Object instance);

  /**
   * Remove instance extracted listener methods ({@code addListenersForInstance}
   * @param instance the instance to find the binded methods of.
   */
  void removeListenersFromInstance(Object instance);

  /**
   * Adds a generic listener to the instance.
   *
   * @param eventType the event class type to listen to
   * @param listener the listener to add
   */
  void on(Class eventType, GenericEventListener listener);

  /**
   * Remove an instance of a registered listener for a certain event type.
   *
   * @param eventType the event class type to which the listener is bind
   * @param listener the listener to remove
   */
  void un(Class eventType, GenericEventListener listener);

  /**
  * Updates progress and/or description for the given {@link Event}
  * @param event the event to update.
  * @param progress the progress to be set.
  * @param description the description to be set.
  */
  void updateProgressAndDescription(Event event, @N Integer progress, @N String description) throws EventServiceException;

  /**
   * Fires event.
   *
   * @param severity event severity
   * @param type event type
   * @param eventInfo extended event info
   * @return fired event
   */
  Event event(PlatformEventConstants.SEVERITY severity, E type, BasicEvent eventInfo);

  /**
   * Fires INFO event.
   *
   * @param type event type
   * @param eventInfo extended event info
   * @return fired event
   */
  Event eventInfo(E type, BasicEvent eventInfo);

  /**
   * Fires a WARNING event.
   *
   * @param type event type
   * @param eventInfo extended event info
   * @return fired event
   */
  Event eventWarning(E type, BasicEvent eventInfo);

  /**
   * Fires an ERROR event.
   *
   * @param type event type
   * @param eventInfo extended event info
   * @return fired event
   */
  Event eventError(E type, BasicEvent eventInfo);

  /**
   * Fires an alarm with INFO severity.
   * Use the {@code eventInfo} param to add detailed event info to it, for example:
   *
   *  eventInfo.setTitle("An error occurred");
   *  eventInfo.setMessage("Error message");
   *  eventInfo.setStacktrace("Exception stack")
   *
   * @param type event type
   * @param eventInfo extended event info
   * @return fired event
   */
  Event alarmInfo(E type, BasicEvent eventInfo);

  /**
   * Fires an alarm with WARNING severity.
   * Use the {@code eventInfo} param to add detailed event info to it, for example:
   *
   *  eventInfo.setTitle("An error occurred");
   *  eventInfo.setMessage("Error message");
   *  eventInfo.setStacktrace("Exception stack")
   *
   * @param type event type
   * @param eventInfo extended event info
   * @return fired event
   */
  Event alarmWarning(E type, BasicEvent eventInfo);

  /**
   * Just as {@link #alarmWarning} except it will not fire the event if an active alarm already exists.
   * @param type event type
   * @param evt extended event info
   * @return the event
   */
  Event alarmWarningLazy(E type, BasicEvent evt);

  /**
   * Fires an alarm with ERROR severity.
   * Use the {@code eventInfo} param to add detailed event info to it, for example:
   *
   *  eventInfo.setTitle("An error occurred");
   *  eventInfo.setMessage("Error message");
   *  eventInfo.setStacktrace("Exception stack")
   *
   * @param type event type
   * @param eventInfo extended event info
   * @return fired event
   */
  Event alarmError(E type, BasicEvent eventInfo);

  /**
   * Just as {@link #alarmError} except it will not fire the event if an active alarm already exists.
   * @param type event type
   * @param evt extended event info
   * @return the event
   */
  Event alarmErrorLazy(E type, BasicEvent evt);

  /**
   * Dismisses the given alarm.
   *
   * @param alarm the alarm to dismiss
   */
  void dismissAlarm(Event alarm);

  /**
   * Dismiss alarm by list of alarms
   *
   * @param eventIds list of event ids
   */
  void dismissAlarms(List<Long> eventIds);

  /**
   * Sets the dismiss property for all alarms of the job with name = {@code alarmType.name()}.
   *
   * @param job the job
   * @param name the alarm name
   */
  void dismissAlarmsWithName(Identifiable job, Class... name);

  /**
   * Sets the dismiss property for all alarms with name = {@code alarmType.name()}.
   * Alarms with job = null are targeted, unlike
   * jobs which are targeted by {@link #dismissAlarmsWithName(com.company.product.services.core.model.Identifiable, Class...)}.
   *
   * @param name the alarm name
   */
  void dismissAlarmsWithName(Class... name);

  /**
   * Sets the dismiss property for all alarms with specified names.
   * Alarms with job = null are targeted, unlike
   * jobs which are targeted by {@link #dismissAlarmsWithName(com.company.product.services.core.model.Identifiable, Class...)}.
   *
   * @param names the alarm names
   */
  void dismissAlarmsWithName(String... names);

  /**
   * Sets the dismiss property for all alarms with lParam = {@code lParam} and rParam = {@code rParam}
   * Alarms with job = null are targeted.
   * @param lParam the alarm lParam
   * @param rParam the alarm rParam
   */
  void clearAlarmsByLRParam(Long lParam, Long rParam);

  /**
   * Clear all alarms for a certain item.
   *
   * @param item the Identifiable source generating the event
   */
  void clearAlarmsForItem(Identifiable item);

  /**
   * Clear all alarms for a certain item.
   *
   * @param item the Identifiable source generating the event
   * @param includeNames alarm name names to be considered
   */
  void clearAlarmsForItem(Identifiable item, Class... includeNames);

  /**
   * Clear alarms for item by lParam and type.
   *
   * @param lParam targeted lParam
   * @param hasTypeId hasTypeId item
   * @param eventClass the alarm type
   */
  void clearAlarmsForItemByLParamAndType(Long lParam, HasTypeId hasTypeId, Class eventClass);

  /**
   * Returns whether or not an event that has not been dismissed exists for a specific {@code alarmType}
   * @param clazz the alarm type
   * @return true if it exists
   */
  boolean existNotDismissed(Class clazz) throws EventServiceException;

  /**
   * Returns whether or not an event that has not been dismissed exists for a specific {@code alarmType}
   * for a specific job.
   * @param job the job
   * @param clazz the alarm type
   * @return true if it exists
   */
  boolean existNotDismissed(Identifiable job, Class clazz) throws EventServiceException;

  /**
   * Returns whether or not an event that has not been dismissed exists for combination if {@code alarmType}, {@code lParam}, {@code rParam}.
   * @param lParam the lParam to check for
   * @param rParam the rParam to check for
   * @param alarmType the alarm type to check for
   * @return true if it exists
   */
  boolean existNotDismissed(Long lParam, Long rParam, Class alarmType) throws EventServiceException;

  /**
   * Returns whether this event has been already generated
   * @return true if it exists
   */
  boolean exist(Class clazz) throws EventServiceException;

  /**
   * Returns the last event fired for a certain item
   *
   * @param item the item to check for
   * @param alarmName the alarm type
   * @return the event or null if no event can be located
   */
  Event getLastEventFor(Identifiable item, Class alarmName) throws EventServiceException;

  /**
   * Update the title and description for all non-dismissed events of the given type
   *
   * @param eventType the event type
   * @param title to be set
   * @param description to be set
   */
  void updateTitleAndDescriptionNotDismissed(Class eventType, String title, String description) throws EventServiceException;

  /**
   * Update the title and description and reset the dismissed state of the given event
   *
   * @param evt that will be updated
   * @param title to be set
   * @param description to be set
   * @throws EventServiceException
   */
  void updateTitleAndDescriptionAndResetDismissed(Event evt, String title, String description) throws EventServiceException;

  /**
   * Sets additional data about JOB execution context.
   * This data can be used by fired alarm/event and serves to
   *  establish relation between EventInfo and the JOB
   * @param jobInfo containing job execution information
   */
  void setJobInfo(@N EventJobInfo jobInfo);

  /**
   * This is expose as a public getter to extract job execution information.
   * @return the current {@link EventJobInfo}
   */
  EventJobInfo getJobInfo();

  /**
   * Reset information about JOB execution context.
   */
  void resetJobInfo();

  /**
   * Clear Event Alarms for Item, preserving the events.
   *
   * @param source which source to clear the alarms from
   * @param alarmName the alarm types
   */
  void clearAlarmsWithPreservedEventsForItem(Identifiable source, Class... alarmName);

  /** Removing Alarms with given combination of lParam and rParam
   * @param lParam the lParam to remove
   * @param rParam the rParam to remove
   */
  void removeAlarmsByLRParam(Long lParam, Long rParam);

  /** Removing Alarms with the given name(s) (excluding the job alarms)
   * @param name the name(s) to be removed
   */
  void removeAlarmsWithName(Class... name);

  /**
   * Suspends the listeners.
   */
  void suspendListeners();
  /**
   * Resumes the listeners.
   */
  void resumeListeners();
}
