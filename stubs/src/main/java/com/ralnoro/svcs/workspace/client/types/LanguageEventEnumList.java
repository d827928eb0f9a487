// Stand-in for the compute server's language events: a list of event kinds.
package com.ralnoro.svcs.workspace.client.types;

import java.util.ArrayList;
import java.util.List;

public class LanguageEventEnumList {
  private List<LanguageEventEnum> items = new ArrayList<LanguageEventEnum>();

  public List<LanguageEventEnum> getItems() {
    return items;
  }

  public void setItems(List<LanguageEventEnum> items) {
    this.items = items;
  }
}
