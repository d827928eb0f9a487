/*
 * Enumerates the scenario input columns, each with a length and, for VARIABLE_NAME, CHANGE_TYPE
 * and CHANGE_VALUE, an alias. Incoming column names map to a constant either by constant name or
 * by alias, both ignoring case. toString gives the name readers query, which is lower-case except
 * "Change_type".
 */
package com.ralnoro.risk.scenariorepo.services;

enum ScenarioColumn {
    SCENARIO_NAME(32),
    BASELINE(32),
    LABEL(256),
    INTERVAL(16),
    VARIABLE_NAME(32, "_name_"),
    CHANGE_TYPE(8, "_type_"),
    HORIZON(8),
    DATE(16),
    CHANGE_VALUE(8, "_value_"),
    LONGLABEL(512),
    CHANGE_VALUE_CHAR(256),
    RULE_TYPE(8),
    RULE_VALUE(128),
    SCENARIO_VERSION(32),
    BASELINE_VERSION(32),
    SOURCE_NAME(32),
    SOURCE_VERSION(32);

    /**
     * str must be non-null. It is upper-cased and compared with name(), so "Scenario_Version"
     * gives SCENARIO_VERSION and an unknown name gives null.
     */
    public static ScenarioColumn byStringValue(String str) {
        String upstr = str.toUpperCase();
        for (ScenarioColumn col : ScenarioColumn.values()) {
            if (upstr.equals(col.name())) return col;
        }
        return null;
    }

    /**
     * str is lower-cased, so "_TYPE_" gives CHANGE_TYPE. Constants without an alias hold null and
     * never match.
     */
    public static ScenarioColumn byAlias(String str) {
        String downstr = str.toLowerCase();
        for (ScenarioColumn col : ScenarioColumn.values()) {
            if (downstr.equals(col.getAlias())) return col;
        }
        return null;
    }

    private int _length;

    private String _alias;

    /**
     * Holds all 17 constants in a different order from their declaration. getLuaColumns returns
     * this array itself, so callers must not modify it.
     */
    private static ScenarioColumn[] luaColumns = new ScenarioColumn[] { CHANGE_TYPE, BASELINE, CHANGE_VALUE,
            CHANGE_VALUE_CHAR, DATE, HORIZON, INTERVAL, LABEL, LONGLABEL, RULE_TYPE, RULE_VALUE, SCENARIO_NAME,
            VARIABLE_NAME, SCENARIO_VERSION, BASELINE_VERSION, SOURCE_NAME, SOURCE_VERSION };

    public static ScenarioColumn[] getLuaColumns() {
        return luaColumns;
    }

    private ScenarioColumn(int length) {
        _length = length;
    }

    private ScenarioColumn(int length, String alias) {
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
        // CHANGE_TYPE is the only constant whose name is not simply lower-cased.
        return this == CHANGE_TYPE ? "Change_type" : name().toLowerCase();
    }
}
