/*
 * Answers per-cell error lookups from a caller-supplied map keyed by a CellLocator built from
 * column, row and sheet.
 */
package com.ralnoro.risk.common.regrpt.rptrend;

import com.ralnoro.risk.common.regrpt.rptrend.content.ReportErrors;
import com.ralnoro.risk.common.regrpt.rptrend.elements.CellLocator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReportErrorUtil implements ReportErrors {
  private Map<CellLocator, List<String>> resultMap;

  public ReportErrorUtil(Map<CellLocator, List<String>> passedMap) {
    this.resultMap = passedMap;
  }

  @Override
  public List<String> getErrors(String column, String row, String sheet) {
    List<String> resultList = this.resultMap.get(new CellLocator(column, row, sheet));
    // A cell with no entry gets a new empty list instead of null, while a stored list is returned
    // itself, so a caller's changes to it reach the map.
    if(resultList == null)
      return new ArrayList<String>();
    return resultList;
  }

}
