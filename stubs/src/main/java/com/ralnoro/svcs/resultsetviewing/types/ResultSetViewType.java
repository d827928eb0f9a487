// Stand-in for the compute server's table view: a page of rows, and whether the table's end was passed.
package com.ralnoro.svcs.resultsetviewing.types;

import java.util.List;

public class ResultSetViewType {

  private List<RowType> rows;
  private boolean afterLast;

  public List<RowType> getRows() { return rows; }
  public void setRows(List<RowType> rows) { this.rows = rows; }
  public boolean isAfterLast() { return afterLast; }
  public void setAfterLast(boolean afterLast) { this.afterLast = afterLast; }
}
