/*
 * Builds the query for category definitions with the dimension category object type and maps each
 * row to a DimensionCategory with its key, name, and created and updated user and time.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.DimensionCategory;
import com.ralnoro.stress.process.bean.ObjectType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class DimensionCategoryMapper implements RowMapper<DimensionCategory> {
	public static String getSql(String... where) {
		String sql = "select * from category_definition where object_type_cd = '" + ObjectType.DimensionCategory.getCode() + "'";
		// Only the first where fragment is used; it is appended as raw SQL after "and".
		if (where.length > 0) {
			sql += " and " + where[0];
		}
		return sql;
	}
	@Override
	public DimensionCategory mapRow(ResultSet rs, int rowNum) throws SQLException {
		DimensionCategory category = new DimensionCategory();
		category.setKey(rs.getInt("category_definition_sk"));
		category.setName(rs.getString("category_definition_nm"));
		category.setCreatedByUser(rs.getString("created_user_id"));
		category.setCreatedTime(rs.getTimestamp("created_dttm"));
		category.setUpdatedByUser(rs.getString("updated_user_id"));
		category.setUpdatedTime(rs.getTimestamp("updated_dttm"));
		return category;
	}
}
