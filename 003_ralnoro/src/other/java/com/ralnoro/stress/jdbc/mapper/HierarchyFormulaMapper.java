/*
 * Maps one formula row into a HierarchyFormula that ties a formula text and formula code to a
 * hierarchy and line-item key.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.HierarchyFormula;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class HierarchyFormulaMapper implements RowMapper<HierarchyFormula> {

	@Override
	public HierarchyFormula mapRow(ResultSet rs, int rowNum)
			throws SQLException {
		HierarchyFormula hf = new HierarchyFormula();
		hf.setHierarchyKey(rs.getInt("hierarchy_definition_sk"));
		hf.setAxisDataKey(rs.getString("li_key"));
		hf.setFormula(rs.getString("hierarchy_formula_txt"));
		// User and timestamp come from the update columns, so they describe the last change.
		hf.setUser(rs.getString("updated_user_id"));
		hf.setTimestamp(rs.getTimestamp("updated_dttm"));
		hf.setFormulaCode(rs.getInt("formula_cd"));
		
		return hf;
	}
	
}
