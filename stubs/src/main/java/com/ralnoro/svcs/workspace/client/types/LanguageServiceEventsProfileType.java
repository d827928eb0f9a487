// Stand-in for the compute server's events profile (which events a service reports).
package com.ralnoro.svcs.workspace.client.types;

public class LanguageServiceEventsProfileType {
  private LanguageEventEnumList eventTypes = new LanguageEventEnumList();

  public LanguageEventEnumList getEventTypes() {
    return eventTypes;
  }

  public void setEventTypes(LanguageEventEnumList eventTypes) {
    this.eventTypes = eventTypes;
  }
}
