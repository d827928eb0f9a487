// Stand-in for the compute server's table view: one row.
package com.ralnoro.svcs.resultsetviewing.types;

public class RowType {

  private RowDataType rowData;

  public RowDataType getRowData() { return rowData; }
  public void setRowData(RowDataType rowData) { this.rowData = rowData; }
}
