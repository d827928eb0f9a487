// Stand-in for the compute server's table view: the cells of one row.
package com.ralnoro.svcs.resultsetviewing.types;

import java.util.List;

public class RowDataType {

  private List<CellType> cells;

  public List<CellType> getCells() { return cells; }
  public void setCells(List<CellType> cells) { this.cells = cells; }
}
