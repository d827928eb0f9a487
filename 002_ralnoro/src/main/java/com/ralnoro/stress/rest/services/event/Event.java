/*
 * Holds one event: its code, description, user, creation time and detail, laid out as a bean for
 * JSON. The key, object key, SQL code and raw detail JSON are marked JsonIgnore, so they stay out
 * of serialized output.
 */
package com.ralnoro.stress.rest.services.event;

import com.ralnoro.stress.util.Utils;

import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Event {
  private int key;
  private EventCode code;
  private String desc;
  private String user;
  private Timestamp createdTimeStamp;
  private IEventDetail eventDetail;
  private int objectKey;
  private String eventDetailJson;

  @JsonIgnore
  public int getKey() {
    return key;
  }

  public void setKey(int key) {
    this.key = key;
  }

  @JsonIgnore
  public int getObjectKey() {
    return objectKey;
  }

  @JsonIgnore
  public void setObjectKey(int objectKey) {
    this.objectKey = objectKey;
  }

  public EventCode getCode() {
    return code;
  }

  /**
   * Returns the code's string form for database use, or null when no code has been set.
   */
  @JsonIgnore
  public String getSqlCode() {
    return code == null ? null : code.getCode();
  }

  @JsonIgnore
  public void setEventDetailJson(String eventDetailJson) {
    this.eventDetailJson = eventDetailJson;
  }

  @JsonIgnore
  public String getEventDetailJson() {
    return eventDetailJson;

  }

  public void setCode(EventCode code) {
    this.code = code;
  }

  public String getDescription() {
    return desc;
  }

  public void setDescription(String desc) {
    // Longer descriptions are cut so the stored value is exactly 1024 characters. A 1500-character
    // text keeps its first 1021 characters plus three dots; null and shorter strings pass through
    // unchanged.
    if (desc != null && desc.length() > 1024) {
      desc = desc.substring(0, 1024 - 3) + "...";
    }
    this.desc = desc;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public Timestamp getCreatedTimeStamp() {
    return createdTimeStamp;
  }

  public void setCreatedTimeStamp(Timestamp createdTime) {
    this.createdTimeStamp = createdTime;
  }

  public IEventDetail getEventDetail() {
    return eventDetail;
  }

  public void setEventDetail(IEventDetail detail) {
    this.eventDetail = detail;
  }

  @Override
  public String toString() {
    return Utils.toLogString(this);
  }
}
