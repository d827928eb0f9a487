package com.ralnoro.stress.jdbc;

/**
 * The stress result sets' base: the scenario repository's result set whose every operation is
 * unsupported. Result sets that read rows from other sources (files, data sets, cubes) extend it
 * and override only what their readers call.
 */
public abstract class BaseResultSet extends com.ralnoro.risk.scenariorepo.util.BaseResultSet {

    /** A time stamp read as the date of the reader's getDate (a file's reader: null for a column it lacks). */
    @Override
    public java.sql.Timestamp getTimestamp(String columnLabel) throws java.sql.SQLException {
        // Carries over any time part that getDate keeps in its milliseconds. Null stays null.
        java.sql.Date date = getDate(columnLabel);
        return date == null ? null : new java.sql.Timestamp(date.getTime());
    }
}
