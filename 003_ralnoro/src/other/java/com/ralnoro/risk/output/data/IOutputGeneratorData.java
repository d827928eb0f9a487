package com.ralnoro.risk.output.data;

import com.ralnoro.stress.config.bean.ReportConfig;

import java.util.List;

/**
 * Source of report values, addressed either by tuples or by special keywords; initialize should be
 * called before the other methods.
 */
public interface IOutputGeneratorData 
{
  /**
   *  Initialize with info needed
   *  Normally called soon after construction,
   *  and before other methods are called.
   * @param config
   */
  public void initialize(ReportConfig config);

  /**
   * Returns the data value associated with the tuple
   * @param tuple
   */
  public TupleValue<?> get(Tuple tuple);

  /**
   * Returns the value of the special keyword (e.g. %DATE, %USER etc)
   * @param keyword
   * @return value
   */
  public String get(String keyword);

  /**
   * Returns id combinations of columns, rows
   * @param id
   *
   */
  public String[] listUniqueTuple3s(String id);

  /**
   * Given a columns setting, return the columns value as it would appear for V2.2 or later
   *  (i.e. identify old style 2.1 "timePeriodId" entries and return date entries)
   * 
   * @param cols
   * @return the new columns value
   */
  public String migrate21TimePeriodsTo22Dates(String cols);

  /**
   * Implementations may return an empty list or null, so callers must handle both.
   */
  public List<String> getRowRange(String sheetName, String fromRowId, String toRowId);

  public List<String> getColumnRange(String sheetName, String fromColId, String toColId);

}
