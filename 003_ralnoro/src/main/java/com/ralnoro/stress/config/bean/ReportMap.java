package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Report map 
 *
 */
public class ReportMap {
  
  /** the name of this sheet */
  private String sheetName;
  
  /** the name of the target sheet to map */
  private String targetSheetName;
  
  /** column definitions records */
  private List<ReportMapRecord>columns;
  
  /** a HashMap from axis data key to target value */
  private Map<String, String> axisDataKeyToTargetColumn;
  
  /** row definitions records */
  private List<ReportMapRecord>rows;
  
  /** a HashMap from axis data key to target value */
  private Map<String, String> axisDataKeyToTargetRow;
  
  /**
   * Unlike cells, filters are stored as passed and may be null.
   */
  private List<String> filters;
  /** cell values to be placed into the target sheets */
  private List<ReportMapCellValue> cells;
  /**
   * Create a new empty report mapping.
   */
  public ReportMap() {
    // Starts with empty lists so the lookup maps and getters work on an empty mapping.
    this("", "", new ArrayList<ReportMapRecord>(), new ArrayList<ReportMapRecord>(), 
        new ArrayList<String>(), new ArrayList<ReportMapCellValue>());
  }
  
  /**
   * Create a new report mapping.
   * 
   * @param sheetName - name of the sheet
   * @param targetSheetName - name of the target sheet
   * @param rows - row definitions of the report config
   * @param columns - columns definitions of the report config
   * @param filters - filters
   * @param cells - cell values
   */
  public ReportMap(
      String sheetName, 
      String targetSheetName, 
      List<ReportMapRecord>rows,
      List<ReportMapRecord>columns,
      List<String> filters,  
      List<ReportMapCellValue> cells) {
    this.sheetName = sheetName;
    this.targetSheetName = targetSheetName;
    this.rows = rows;
    // Lookup maps are built from the lists given here; setRows and setColumns rebuild them.
    this.axisDataKeyToTargetRow = new HashMap<String, String>();
    // rows must be non-null; setMaps iterates it directly.
    setMaps(rows, this.axisDataKeyToTargetRow);
    this.columns = columns;
    this.axisDataKeyToTargetColumn = new HashMap<String, String>();
    setMaps(columns, this.axisDataKeyToTargetColumn);
    this.filters = filters;
    // Null cells become an empty list; rows and columns get no such default.
    this.cells = cells != null ? cells : new ArrayList<ReportMapCellValue>();
  }
  
  /**
   * Set the sheet name
   * @param sheetName value of sheet name
   */
  public void setSheetName(String sheetName) {
    this.sheetName = sheetName;
  }
  
  /**
   * Get the sheet name
   * @return sheet name
   */
  public String getSheetName() {
    return sheetName == null ? "" : sheetName;
  }
  
  public String getTargetSheetName() {
    return this.targetSheetName;
  }
  
  
  /**
   * Set the columns where
   *         <ul>
   *         <li>the sheet column entry is the axialDataKey
   *         <li>the table column entry is the targetKey
   *         </ul> 
   * @param columns value of source and target column keys
   */
  public void setColumns(List<ReportMapRecord>columns) {
    this.columns = columns;
    this.axisDataKeyToTargetColumn = new HashMap<String, String>();
    if (columns != null) {
      setMaps(columns, this.axisDataKeyToTargetColumn);
    }
  }
  
  public List<ReportMapRecord> getColumns() {
    return this.columns;
  }
  
  /**
   * Returns the target column mapped to the axis data key, case ignored.
   * @param axisDataKey the axis data key
   * @return the target column, or null if not mapped
   */
  public String convertToTargetColumn(String axisDataKey) {
    // Keys are stored upper-cased, so lookup is case-insensitive; a null key throws
    // NullPointerException.
    return axisDataKeyToTargetColumn.get(axisDataKey.toUpperCase());
  }
  
  /**
   * Set the rows where
   *         <ul>
   *         <li>the sheet row entry is the axialDataKey
   *         <li>the table row entry is the targetKey
   *         </ul>
   * @param rows value of source and target row keys
   */
  public void setRows(List<ReportMapRecord>rows) {
    this.rows = rows;
    this.axisDataKeyToTargetRow = new HashMap<String, String>();
    if (rows != null) {
      setMaps(rows, this.axisDataKeyToTargetRow);
    }
  }
  
  public List<ReportMapRecord> getRows() {
    return this.rows;
  }
  
  /**
   * Returns the target row mapped to the axis data key, case ignored.
   * @param axisDataKey the axis data key
   * @return the target row, or null if not mapped
   */
  public String convertToTargetRow(String axisDataKey) {
    return axisDataKeyToTargetRow.get(axisDataKey.toUpperCase());
  }
  
  /**
   * Fills the map from upper-cased axis data key to target key.
   * @param maps the mapping records
   * @param axisDataKeyToTarget the map to fill
   */
  private void setMaps(List<ReportMapRecord> maps, Map<String, String> axisDataKeyToTarget) {
    // On duplicate keys differing only in case, the last record wins, e.g. "q1" then "Q1" keeps
    // the second target.
    for (ReportMapRecord rmc : maps) {
      axisDataKeyToTarget.put(rmc.getAxisDataKey().toUpperCase(), rmc.getTargetKey());
    }
  }

  public void setFilters(List<String>filters) {
    this.filters = filters;
  }

  public List<String> getFilters() {
    return this.filters;
  }
  

  public void setCells(List<ReportMapCellValue> cells) {
    this.cells = cells;
  }
  
  public List<ReportMapCellValue>getCells() {
    return this.cells;
  }
  
  /**
   * Returns a string representation of this object.
   */
  @Override
  public String toString() {
    return Utils.toLogString(this);
  }
}
