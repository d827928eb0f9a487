/*
 * Attaches dimension keys to projects. getSql records the projects by key and returns the
 * project_dimension query, and mapRow adds each row's dimension_definition_sk to its project's
 * dimensions. getSql must therefore run on the same instance before rows are mapped.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

public class ProjectDimensionMapper implements RowMapper<Integer> {
	
	private Map<Integer, Project> projectMap = new HashMap<Integer, Project>();

	public String getSql(List<Project> projects) {	
		for(Project project: projects) {
			// A repeated project key keeps the last project given.
			projectMap.put(project.getKey(), project);
		}		
		return "select * from project_dimension where " +
		Utils.toLists("project_definition_sk", projects, "Key");	
	}

	@Override
	public Integer mapRow(ResultSet rs, int rowNum) throws SQLException {
		Integer projectKey = rs.getInt("project_definition_sk");
		Integer dimensionKey = rs.getInt("dimension_definition_sk");
		projectMap.get(projectKey).getDimensions().add(dimensionKey);
		return dimensionKey;
	}	
}
