package com.ralnoro.risk.common.rest.selection;

import java.util.List;

/**
 * A request body that selects resources, for example the ids of the resources to delete.
 */
public class ResourceSelection {

  /** How the selected resources are named. */
  public enum SelectionType {
    /**
     * The constants are lower case so that a type spelled id or uri matches them by name.
     */
    id, uri
  }

  private SelectionType type;
  private List<String> resources;

  public SelectionType getType() {
    return type;
  }

  public void setType(SelectionType type) {
    this.type = type;
  }

  public List<String> getResources() {
    return resources;
  }

  public void setResources(List<String> resources) {
    this.resources = resources;
  }
}
