/*
 * Pairs a Filter with complement and covered flags. getExplodedList expands the wrapped filter
 * into one FactFilter per exploded Filter, and these expansions are what execution contexts are
 * built from.
 */
package com.ralnoro.risk.common.regrpt.xbrlval.elements;

import com.ralnoro.risk.common.regrpt.xbrlval.assertion.filter.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class FactFilter.
 */
public class FactFilter {

  private Filter filter;

  private boolean complement;

  private boolean covered;
  
  /**
   * Replaced by each call to getExplodedList, so it holds only the latest expansion.
   */
  private List<FactFilter> explodedList;

  public FactFilter(Filter paramFilter, boolean paramComplement, boolean isCovered) {
    filter = paramFilter;
    complement = paramComplement;
    covered = isCovered;
  }

  public List<FactFilter> getExplodedList() {
      // rebuilt on every call; each exploded filter keeps this filter's flags
      explodedList = new ArrayList<>();
  
      // The expansion depends entirely on the wrapped Filter's own exploded list; an empty one
      // gives no variants.
      List<Filter> fList = filter.getExplodedList();
      FactFilter locFactFilter = null;
      
      for (Filter locFilter:fList) {
        locFactFilter = new FactFilter(locFilter, this.complement, this.covered);
        explodedList.add(locFactFilter);
      }
      return explodedList;
  }
  
  
  public boolean isCovered() {
    return covered;
  }

  public Filter getFilter() {
    return filter;
  }
 

  public boolean getComplement() {
    return complement;
  }

  @Override
  public String toString() {
    return "FactFilter [filter=" + filter + ", complement=" + complement + ", covered=" + covered + "]";
  }
  
  
}
