package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

/**
 * 
 *         <ul>
 *         <li>AxisData Key corresponding to a spreadsheet temporal column
 *         <li>Target Key corresponding to a spreadsheet table's column origin cell
 *         </ul> 
 */
public class ReportMapRecord {
  
  /**
   * Used by ReportMap upper-cased as a lookup key, so it must be non-null there.
   */
  private String axisDataKey;
  
  private String targetKey;
  
  /**
   * Both keys are stored as given, with no trimming or case change.
   */
  public ReportMapRecord(String axisDataKey, String targetKey) {
    this.axisDataKey = axisDataKey;
    this.targetKey = targetKey;
  }
  /**
   * The axis data key in the spread sheet
   * @param axisDataKey the axis data time in the spreadsheet
   */
  public void setAxixDataKey(String axisDataKey) {
    // The setter name is spelled differently from the getter; both use axisDataKey.
    this.axisDataKey = axisDataKey;
  }
  
  /**
   * Get the axis data key in the spread sheet
   * @return the axis data time corresponding to the column
   */
  public String getAxisDataKey() {
    return axisDataKey;
  }
  /**
   * The cell reference name of target table
   * @param targetKey the cell reference of a table column
   */
  public void setTargetKey(String targetKey) {
    this.targetKey = targetKey;
  }
  
  /**
   * The cell reference name of target table
   * @return the cell reference of a table column
   */
  public String getTargetKey() {
    return targetKey;
  }
 
  /**
   * Returns a string representation of this object.
   */
  @Override
  public String toString() {
    return Utils.toLogString(this);
  }

}
