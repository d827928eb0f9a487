/*
 * Loads the axis definitions for a set of sheet templates, joined to their hierarchy and that
 * hierarchy's category, and maps each row to a SheetTemplateAxis. getSql builds the template
 * filter from the given templates, and mapRow converts the coded columns through the enum
 * valueOfCode lookups. The caller runs the SQL with this mapper to get one axis per row.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.HierarchyCategory;
import com.ralnoro.stress.config.bean.SheetTemplate;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

public class SheetTemplateAxisMapper implements RowMapper<SheetTemplateAxis> {

	public String getSql(List<SheetTemplate> sheetTemplates) {
		String sql =
				"select sta.*, h.hierarchy_nm, hc.category_cd " +
				"from sheet_template_axis sta, hierarchy_definition h, category_definition hc " +
				"where " + Utils.toLists("sheet_template_sk", sheetTemplates, "Id", Utils.VM.Parens) +
				" and h.hierarchy_definition_sk = sta.hierarchy_definition_sk" +
				" and h.category_definition_sk = hc.category_definition_sk";
		
		return sql;
	}

	@Override
	public SheetTemplateAxis mapRow(ResultSet rs, int rowNum) throws SQLException {
		SheetTemplateAxis axis = new SheetTemplateAxis(
				rs.getInt("hierarchy_definition_sk"),
				SheetTemplateAxis.Axis.valueOfCode(rs.getString("axis_cd")),
				rs.getInt("order_no"),
				SheetTemplateAxis.AxisSubtotalCode.valueOfCode(rs.getString("subtotal_cd")),
				rs.getInt("start_level_no"),
				rs.getInt("end_level_no"), 
				new String[] {}); 
		axis.setSheetTemplateKey(rs.getInt("sheet_template_sk"));
		axis.setSheetTemplateAxisKey(rs.getInt("sheet_template_axis_sk"));
		axis.setHierarchyName(rs.getString("hierarchy_nm"));
		// category_cd is read as an int, and hierarchy_nm and category_cd come from the joined
		// tables rather than the axis table.
		axis.setHierarchyCode(HierarchyCategory.HierarchyCategoryCode.valueOfCode(rs.getInt("category_cd")));

		return axis;
	}

}
