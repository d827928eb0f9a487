// Stand-in for the compute server's language events: the events of the last submission.
package com.ralnoro.svcs.workspace.client.types;

import java.util.ArrayList;
import java.util.List;

public class LanguageWorkspaceEventList {
  private final List<LanguageWorkspaceEvent> listOfEvents = new ArrayList<LanguageWorkspaceEvent>();

  public List<LanguageWorkspaceEvent> getListOfEvents() {
    return listOfEvents;
  }
}
