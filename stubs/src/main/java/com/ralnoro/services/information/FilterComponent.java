// Stand-in for the platform's metadata search filter component: field, comparison, value.
package com.ralnoro.services.information;

public class FilterComponent {

  private final String field;
  private final int comparison;
  private final String value;

  public FilterComponent(String field, int comparison, String value) {
    this.field = field;
    this.comparison = comparison;
    this.value = value;
  }

  public String getField() { return field; }
  public int getComparison() { return comparison; }
  public String getValue() { return value; }
}
