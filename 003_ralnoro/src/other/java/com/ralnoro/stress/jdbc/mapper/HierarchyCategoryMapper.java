/*
 * Maps one category row into a HierarchyCategory, converting the integer category code through its
 * enum lookup.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class HierarchyCategoryMapper implements RowMapper<HierarchyCategory> {
	
	@Override
	public HierarchyCategory mapRow(ResultSet rs, int rowNum) throws SQLException {
		HierarchyCategory category = new HierarchyCategory();
		category.setCategoryKey(rs.getInt("category_definition_sk"));
		category.setName(rs.getString("category_definition_nm"));
		category.setCategoryCode(HierarchyCategoryCode.valueOfCode(rs
				.getInt("category_cd")));
		// Only categories with code ORG are flagged read-only; every other code leaves them
		// editable.
		category.setReadOnly(category.getCategoryCode() == HierarchyCategoryCode.ORG);
		return category;
	}

}
