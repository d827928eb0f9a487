/*
 * Maps one user preference row to a UserPreference with an id, a value and an optional project
 * key.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.UserPreference;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class UserPreferenceMapper implements RowMapper<UserPreference> {

	@Override
	public UserPreference mapRow(ResultSet rs, int rowNum) throws SQLException {
		String preferenceId = rs.getString("preference_id");
		String preferenceVal = rs.getString("preference_val");
		Integer projectKey = rs.getInt("project_definition_sk");
		// getInt gives 0 for SQL NULL; wasNull tells a global preference with no project apart
		// from project key 0.
		if (rs.wasNull()) {
			projectKey = null;
		}

		return new UserPreference(preferenceId, preferenceVal, projectKey);
	}

}
