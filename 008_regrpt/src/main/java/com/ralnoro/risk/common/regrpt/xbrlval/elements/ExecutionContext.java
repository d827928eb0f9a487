package com.ralnoro.risk.common.regrpt.xbrlval.elements;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class ExecutionContext.
 */
public class ExecutionContext {

  private List<FactFilter> filterList;

  /**
   * Instantiates a new execution context.
   */
  public ExecutionContext() {
    filterList = new ArrayList<>();
  }

  /**
   * Keeps the given list itself, so addFilter changes the caller's list too.
   */
  public ExecutionContext(List<FactFilter> paramFilterList) {
    filterList = paramFilterList;
  }

  /**
   * Gets the filter list.
   *
   * @return the filter list
   */
  public List<FactFilter> getFilterList() {
    return filterList;
  }

  /**
   * Adds the filter.
   *
   * @param filter the filter
   */
  public void addFilter(FactFilter filter) {
    this.filterList.add(filter);
  }

  @Override
  public String toString() {
    return "ExecutionContext [filterList=" + filterList + "]";
  }

  
}
