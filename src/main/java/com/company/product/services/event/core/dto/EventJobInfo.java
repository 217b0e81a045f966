package com.company.product.services.event.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Information about the currently executing Job
 * It's used to track provenance of the event to store information
 * for {@link com.company.product.services.event.core.model.Event}
 */
@Getter
public class EventJobInfo {

  private final Long jobId;
  private final Long jobExecutionId;
  private final String jobScheduleName;

  /**
   * Initiator provenance tracking if executing job was initiated by an user.
   * This is the only mutable field. The chained setter returns this, so it can follow a create
   * call.
   */
  @Setter
  @Accessors(chain = true)
  private Long initiatedByUserId;

  /**
   * Every final field is null.
   */
  public static EventJobInfo EMPTY = new EventJobInfo(null, null, null);

  /**
   * Private, so the create overloads are the only way in. None of them sets both jobExecutionId
   * and jobScheduleName.
   */
  private EventJobInfo(Long jobId, Long jobExecutionId, String jobScheduleName) {
    this.jobId = jobId;
    this.jobExecutionId = jobExecutionId;
    this.jobScheduleName = jobScheduleName;
  }

  public static EventJobInfo create(Long jobId, Long jobExecutionId) {
    return new EventJobInfo(jobId, jobExecutionId, null);
  }

  public static EventJobInfo create(Long jobId) {
    return new EventJobInfo(jobId, null, null);
  }

  public static EventJobInfo create(Long jobId, String jobScheduleName) {
    return new EventJobInfo(jobId, null, jobScheduleName);
  }

  @Override
  public String toString() {
    return "EventJobInfo{" +
      "jobId=" + jobId +
      ", jobExecutionId=" + jobExecutionId +
      ", jobScheduleName=" + jobScheduleName +
      ", initiatedByUserId=" + initiatedByUserId +
      '}';
  }
}
