// Stand-in for the compute server's language events: one event a submission reported.
package com.ralnoro.svcs.workspace.client.types;

public class LanguageWorkspaceEvent {
  private final LanguageEventEnum type;

  public LanguageWorkspaceEvent(LanguageEventEnum type) {
    this.type = type;
  }

  public LanguageEventEnum getType() {
    return type;
  }
}
