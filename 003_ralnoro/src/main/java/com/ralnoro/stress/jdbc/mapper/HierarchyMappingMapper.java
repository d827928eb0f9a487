/*
 * Maps one mapping-definition row into a HierarchyMapping with its key, its name, and the keys of
 * the source and target hierarchies.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.HierarchyMapping;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class HierarchyMappingMapper implements RowMapper<HierarchyMapping> {

	@Override
	public HierarchyMapping mapRow(ResultSet rs, int rowNum)
			throws SQLException {

		HierarchyMapping mapping = new HierarchyMapping();
		mapping.setId(rs.getInt("mapspec_sk"));
		mapping.setName(rs.getString("mapspec_nm"));
		// A NULL hierarchy key reads as 0, since getInt cannot return null.
		mapping.setFromHierKey(rs.getInt("from_hierarchy_definition_sk"));
		mapping.setToHierKey(rs.getInt("to_hierarchy_definition_sk"));

		return mapping;
	}
	
}
