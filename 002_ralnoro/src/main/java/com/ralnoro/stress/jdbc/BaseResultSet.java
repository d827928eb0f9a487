package com.ralnoro.stress.jdbc;

/**
 * The stress result sets' base: the scenario repository's result set whose every operation is
 * unsupported. Result sets that read rows from other sources (files, data sets, cubes) extend it
 * and override only what their readers call.
 */
public abstract class BaseResultSet extends com.ralnoro.risk.scenariorepo.util.BaseResultSet {
}
