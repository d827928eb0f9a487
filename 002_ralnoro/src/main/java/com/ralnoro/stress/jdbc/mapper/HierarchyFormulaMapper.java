/*
 * Maps one hierarchy formula row into a HierarchyFormula with its hierarchy, line item, text,
 * creator and code.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.HierarchyFormula;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class HierarchyFormulaMapper implements RowMapper<HierarchyFormula> {
    @Override
    public HierarchyFormula mapRow(ResultSet rs, int rowNum) throws SQLException {
        HierarchyFormula formula = new HierarchyFormula();

        formula.setHierarchyKey(rs.getInt("hierarchy_definition_sk"));
        // The line item's li_key is stored as the formula's axis data key.
        formula.setAxisDataKey(rs.getString("li_key"));
        formula.setFormula(rs.getString("formula_txt"));
        formula.setUser(rs.getString("created_user_id"));
        formula.setTimestamp(rs.getTimestamp("created_dttm"));
        formula.setFormulaCode(rs.getInt("formula_cd"));

        return formula;
    }
}
