/*
 * Maps one scenario row to a Scenario, tolerating queries that leave out the project and scenario
 * key columns. The label is a copy of the name, and the stored version text is converted by
 * Utils.fromPersistedVersion.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ScenarioMapper implements RowMapper<Scenario> {

   @Override
   public Scenario mapRow(ResultSet rs, int rowNum) throws SQLException {
      Scenario scenario = new Scenario();
      // Both key reads share one try, so if project_definition_sk is missing neither key is set;
      // if only scenario_definition_sk is missing, the project key is still kept. The rest of the
      // row maps either way.
      try {
         scenario.setProjectKey(rs.getInt("project_definition_sk"));
         scenario.setScenarioKey(rs.getInt("scenario_definition_sk"));
      } catch (SQLException x) {
         // just swallow as this column is not always avail
      }
      scenario.setScenarioId(rs.getInt("scenario_rk"));
      scenario.setName(rs.getString("scenario_nm"));
      scenario.setLabel(scenario.getName());
      scenario.setDescription(rs.getString("scenario_desc"));
      scenario.setPeriodType(rs.getString("period_type_cd"));
      scenario.setUserModified(rs.getString("updated_user_id"));
      scenario.setDateModified(rs.getTimestamp("updated_dttm"));
      scenario.setLiKey(rs.getString("li_key"));
      scenario.setVersion(Utils.fromPersistedVersion(rs.getString("scenario_version_txt")));
      return scenario;
   }

}
