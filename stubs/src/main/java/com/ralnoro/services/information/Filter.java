// Stand-in for the platform's metadata search filter: object type plus a component or an explicit search string.
package com.ralnoro.services.information;

import java.util.List;

import java.util.ArrayList;

public class Filter {

  private String type;
  private FilterComponent filterComponent;
  private String searchLanguage;
  private String searchString;

  public String getType() { return type; }
  public void setType(String type) { this.type = type; }
  public FilterComponent getFilterComponent() { return filterComponent; }
  public void setFilterComponent(FilterComponent filterComponent) { this.filterComponent = filterComponent; }

  public void setExplicitSearchString(String language, String searchString) {
    this.searchLanguage = language;
    this.searchString = searchString;
  }

  public String getSearchLanguage() { return searchLanguage; }
  public String getSearchString() { return searchString; }

  private final List<String> protocols = new ArrayList<String>();

  public Filter() {
  }

  /** A filter on one attribute: attribute, comparison (0 = equals) and value, written as [@attribute='value']. */
  public Filter(String attribute, int comparison, String value) {
    this.filterComponent = new FilterComponent(attribute, comparison, value);
  }

  public void addProtocol(String protocol) { protocols.add(protocol); }

  public List<String> getProtocols() { return protocols; }
}
