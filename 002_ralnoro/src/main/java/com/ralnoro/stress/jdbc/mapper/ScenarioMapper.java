/*
 * Maps one scenario row into a Scenario, with the label copied from the name and the version text
 * converted by Utils.fromPersistedVersion.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.jdbc.core.RowMapper;

public class ScenarioMapper implements RowMapper<Scenario> {

	@Override
	public Scenario mapRow(ResultSet rs, int rowNum) throws SQLException {

		Scenario scenario = new Scenario();
		// If the project or scenario key columns cannot be read, the SQLException is dropped and
		// the keys keep the Scenario defaults; a failure on the first read also skips the second.
		try {
			scenario.setProjectKey(rs.getInt("project_definition_sk"));
			scenario.setScenarioKey(rs.getInt("scenario_definition_sk"));		
		} catch (SQLException x) {//test might not include these..		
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
		
		scenario.setRepoModified(rs.getTimestamp("repo_updated_dttm"));
		// A NULL repo_updated_dttm becomes the time of mapping, so that value differs each time
		// the row is read.
		if(rs.wasNull()) scenario.setRepoModified(new Timestamp(System.currentTimeMillis()));

		scenario.setNativelyCompatible(rs.getBoolean("natively_compatible_flg"));
		// A NULL natively_compatible_flg is set to false explicitly.
		if(rs.wasNull()) scenario.setNativelyCompatible(false);    		
		return scenario;
	}
}
