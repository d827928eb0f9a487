/*
 * Builds a SheetCategory from a row, carrying only the category key and name taken from the
 * category_definition columns.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.SheetCategory;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class SheetCategoryMapper implements RowMapper<SheetCategory> {

	@Override
	public SheetCategory mapRow(ResultSet rs, int rowNum) throws SQLException {
		SheetCategory category = new SheetCategory();
		category.setCategoryKey(rs.getInt("category_definition_sk"));
		category.setName(rs.getString("category_definition_nm"));
		return category;
	}

}
