package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

/**
 * One value placed at a sheet, row target and column target; every field may be null.
 */
public class ReportMapCellValue {
  
  private String targetSheetName;
  private String rowTargetKey;
  private String columnTargetKey;
  private String value;
  
  /**
   * No-argument form leaves every field null until set.
   */
  public ReportMapCellValue() {
  }
  /**
   *         <ul>
   *         <li>sheet name identifies the target sheet and
   *         <li>row target key is the target cell row reference and 
   *         <li>colum target key is the target cell column reference
   *         <li>value is the cell content
   *         </ul>
   * @param targetSheetName value of target sheet
   * @param rowTargetKey value of the row target key
   * @param columnTargetKey value of the column target key
   * @param value value of the cell
   */
  public ReportMapCellValue(String targetSheetName, String rowTargetKey, String columnTargetKey, String value) {
    this.targetSheetName = targetSheetName;
    this.rowTargetKey = rowTargetKey;
    this.columnTargetKey = columnTargetKey;
    this.value = value;
  }
  /**
   * 
   * @param targetSheetName the name of the sheet where a particular value should be
   * placed.
   */
  public void setTargetSheetName(String targetSheetName) {
    this.targetSheetName = targetSheetName;
  }
  
  /**
   * 
   * @return name of sheet
   */
  public String getTargetSheetName() {
    return targetSheetName;
  }
  
  /**
   * 
   * @param rowTargetKey the reference of the row where this value should be
   * placed.
   */
  public void setRowTargetKey(String rowTargetKey) {
    this.rowTargetKey = rowTargetKey;
  }
  
  /**
   * 
   * @return row reference of this value's cell 
   */
  public String getRowTargetKey() {
    return rowTargetKey;
  }
  
  /**
   * 
   * @param columnTargetKey the reference of the column where this value should be
   * placed
   */
  public void setColumnTargetKey(String columnTargetKey) {
    this.columnTargetKey = columnTargetKey;
  }
  
  /**
   * 
   * @return column reference of this value's cell
   */
  public String getColumnTargetKey() {
    return this.columnTargetKey;
  }
  
  /**
   * 
   * 
   * @param value the value used in the cell
   */
  
  public void setValue(String value) {
    this.value = value;
  }
  /**
   * 
   * @return the value used in the cell 
   */
  public String getValue() {
    return value;
  }
  
  /**
   * Returns a string representation of this object.
   */
  @Override
  public String toString() {
    return Utils.toLogString(this);
  } 
}
