/*
 * Enums for an entry's severity and for whether it is an event or an alarm.
 */
package com.company.product.services.event;

public final class PlatformEventConstants {

  public enum SEVERITY {
    INFO, WARNING, ERROR
  }

  public enum TYPE {
    EVENT, ALARM
  }

  private PlatformEventConstants() {
  }
}
