package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.SheetTemplate;
import com.ralnoro.stress.config.bean.SheetTemplateAxis;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

/**
 * Specialized row mapper that know how to deal with a SQL statement that returns columns from the
 * sheet_template_axis, hierarchy_definition and dimension_definition tables. This mapper creates
 * SheetTemplateAxis objects from a result set sorted first by sheet template sk, then axis_cd, then order_no.
 */
public class SheetTemplateAxisMapper implements RowMapper<SheetTemplateAxis> {

	/**
	 * Build the SQL String with the required join tables and filtering where clause.
	 * @param list the list of sheetTemplates to limit the where clause by.
	 * @return the SQL statement.
	 */
	public String getSql(List<SheetTemplate> list) {
		// The list of templates becomes an IN-style condition on sheet_template_sk built from each
		// template's Id.
		return buildSql(Utils.toLists("sheet_template_sk", list, "Id", Utils.VM.Parens));
	}

	/**
	 * Build the SQL String with the required join tables and filtering where clause.
	 * @param sheetTemplateKey the sheetTemplateKey to limit the where clause by.
	 * @return the SQL statement.
	 */
	public String getSql(int sheetTemplateKey) {
		return buildSql("sheet_template_sk = " + sheetTemplateKey);
	}

	/**
	 * Build the SQL String with the required join tables and filtering where clause.
	 * @param sheetTemplateKeyList the sheet template condition to use when generating the SQL.
	 * @return the SQL statement.
	 */
	private String buildSql(String sheetTemplateKeyList) {
		// The ordering by template, axis code and order number is what the class comment relies
		// on; callers that group axes per template expect consecutive rows.
		return ("select sta.*, h.hierarchy_nm, dd.dimension_cd, dd.dimension_definition_sk from sheet_template_axis sta, hierarchy_definition h, dimension_definition dd " + "where " + sheetTemplateKeyList
				+ " and h.hierarchy_definition_sk = sta.hierarchy_definition_sk " + "and h.dimension_definition_sk = dd.dimension_definition_sk "
				+ "order by sta.sheet_template_sk, sta.axis_cd, sta.order_no");
	}

	/*
	 * (non-Javadoc)
	 * @see org.springframework.jdbc.core.RowMapper#mapRow(java.sql.ResultSet, int)
	 */
	@Override
	public SheetTemplateAxis mapRow(ResultSet rs, int rowNum) throws SQLException {
		// The axis starts with an empty member array. The other fields come from the joined
		// hierarchy and dimension definition columns, and the dimension code is converted through
		// DimensionType.valueOfCode.
		SheetTemplateAxis axis = new SheetTemplateAxis(rs.getInt("hierarchy_definition_sk"), SheetTemplateAxis.Axis.valueOfCode(rs.getString("axis_cd")), rs.getInt("order_no"), SheetTemplateAxis.AxisSubtotalCode.valueOfCode(rs.getString("subtotal_cd")),
				rs.getInt("start_level_no"), rs.getInt("end_level_no"), new String[0]);
		axis.setSheetTemplateKey(rs.getInt("sheet_template_sk"));
		axis.setSheetTemplateAxisKey(rs.getInt("sheet_template_axis_sk"));
		axis.setHierarchyName(rs.getString("hierarchy_nm"));
		axis.setHierarchyCode(Dimension.DimensionType.valueOfCode(rs.getInt("dimension_cd")));
		axis.setDimensionId(rs.getInt("dimension_definition_sk"));
		return axis;
	}

}
