/*
 * Lists the scenario dataset columns, each with a length and, for some, a lower-case alias such as
 * "_name_" for VARIABLE_NAME. The static lookups map a column string to a constant by name, by
 * alias or by either, each returning null when nothing matches. getLuaColumns gives a fixed
 * subset, and toString gives the printed form.
 */
package com.ralnoro.risk.scenariorepo.services.importexport;

public enum ScenarioColumn {
  SCENARIO_NAME(32), BASELINE(32), LABEL(256), INTERVAL(64), VARIABLE_NAME(32, "_name_"), CHANGE_TYPE(
      8, "_type_"), HORIZON(8), DATE(16, "obs"), CHANGE_VALUE(8, "_value_"), LONGLABEL(512), CHANGE_VALUE_CHAR(
      256, "_char_value_"), RULE_TYPE(8, "_rule_type_"), RULE_VALUE(128, "_rule_value_"), SCENARIO_VERSION(
      32), BASELINE_VERSION(32), SOURCE_NAME(32), SOURCE_VERSION(32), CHANGE_ORDER(8);

  /**
   * Holds every constant except CHANGE_ORDER, in its own order; the getter returns this array
   * itself, so a caller that changes it changes it for all callers.
   */
  private static ScenarioColumn[] luaColumns = { CHANGE_TYPE, BASELINE, CHANGE_VALUE,
      CHANGE_VALUE_CHAR, DATE, HORIZON, INTERVAL, LABEL, LONGLABEL, RULE_TYPE, RULE_VALUE,
      SCENARIO_NAME, VARIABLE_NAME, SCENARIO_VERSION, BASELINE_VERSION, SOURCE_NAME,
      SOURCE_VERSION };

  public static ScenarioColumn byStringValue(String value) {
    String upstr = value.toUpperCase();
    for ( ScenarioColumn col : ScenarioColumn.values() ) {
      if ( upstr.equals(col.name()) )
        return col;
    }
    return null;
  }

  /**
   * Constants without an alias have a null alias, which never equals the input, so only the seven
   * aliased columns can match; "OBS" gives DATE.
   */
  public static ScenarioColumn byAlias(String value) {
    String downstr = value.toLowerCase();
    for ( ScenarioColumn col : ScenarioColumn.values() ) {
      if ( downstr.equals(col.getAlias()) )
        return col;
    }
    return null;
  }

  /**
   * Checks the name, then the alias, for each constant in declaration order: "horizon" gives
   * HORIZON and "_type_" gives CHANGE_TYPE.
   */
  public static ScenarioColumn fromString(String value) {
    for ( ScenarioColumn col : ScenarioColumn.values() ) {
      if ( value.toUpperCase().equals(col.name()) )
        return col;
      else if ( value.toLowerCase().equals(col.getAlias()) )
        return col;
    }
    return null;
  }

  public static ScenarioColumn[] getLuaColumns() {
    return luaColumns;
  }

  private int _length;

  private String _alias;

  ScenarioColumn(int length) {
    _length = length;
  }

  ScenarioColumn(int length, String alias) {
    this(length);
    _alias = alias;
  }

  public int getLength() {
    return _length;
  }

  public String getAlias() {
    return _alias;
  }

  @Override
  public String toString() {
    // CHANGE_TYPE prints as "Change_type"; every other constant prints its name in lower case,
    // e.g. "scenario_name".
    return ( this == CHANGE_TYPE ) ? "Change_type" : this.name().toLowerCase();
  }
}
