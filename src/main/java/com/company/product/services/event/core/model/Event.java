/*
 * Maps one row of the Events table; field access makes Hibernate read and write the fields
 * directly, so the Lombok accessors play no part in persistence, and added goes through the Jadira
 * type that stores a Joda DateTime.
 */
package com.company.product.services.event.core.model;

import com.company.product.services.event.PlatformEventConstants;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A stored event or alarm. Enums are stored as their ordinals, as the native SQL in
 * {@link com.company.product.services.event.core.EventDao} binds them.
 */
@Entity
@Table(name = "Events")
@Access(AccessType.FIELD)
@Getter
@Setter
public class Event {

  /**
   * The database fills this in on insert, so it stays null until the entity is saved.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  private String name;
  private PlatformEventConstants.TYPE type;
  private PlatformEventConstants.SEVERITY severity;
  private boolean dismissed;
  private boolean dismissible;
  private boolean hidden;
  private Long jobId;
  private Long lParam;
  private Long rParam;
  private Integer source;
  private Integer progress;
  private String description;

  @Type(type = "org.jadira.usertype.dateandtime.joda.PersistentDateTime")
  private DateTime added;
}
