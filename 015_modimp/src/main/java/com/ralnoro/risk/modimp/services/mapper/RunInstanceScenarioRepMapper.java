/*
 * Maps one run_instance_scenario row into a RunInstanceScenarioRep by copying its id, name and
 * version columns, which are named by the public constants and read without any prefix.
 */
package com.ralnoro.risk.modimp.services.mapper;

import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceScenarioRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class RunInstanceScenarioRepMapper implements RowMapper<RunInstanceScenarioRep> {

  public static final String TABLE_NAME = "run_instance_scenario";

  public static final String SCENARIO_ID_FIELD = "scenario_id";
  public static final String NAME_FIELD = "scenario_nm";
  public static final String VERSION_FIELD = "scenario_version";

  @Override
  public RunInstanceScenarioRep mapRow(ResultSet rs, int rowNum) throws SQLException {
    RunInstanceScenarioRep pm = new RunInstanceScenarioRep();

    // getInt returns 0 when scenario_id is SQL NULL.
    pm.setScenarioId(rs.getInt(SCENARIO_ID_FIELD));
    pm.setScenarioName(rs.getString(NAME_FIELD));
    pm.setScenarioVersion(rs.getString(VERSION_FIELD));

    return pm;
  }
}
