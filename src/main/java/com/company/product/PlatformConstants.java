package com.company.product;

import org.jadira.usertype.dateandtime.joda.PersistentDateTime;

public final class PlatformConstants {

  /** Hibernate type that stores a Joda {@code DateTime}. */
  public static final Class<PersistentDateTime> HIBERNATE_DATETIME_TYPE_CLASS = PersistentDateTime.class;

  private PlatformConstants() {
  }
}
