/*
 * Builds a query that joins sheets to their templates and template categories, and maps each row
 * to a Sheet with a nested SheetCategory. The SQL fixes the join and limits categories to the
 * sheet template category type. The caller supplies the rest of the filter, then runs the query
 * with this mapper. mapRow reads the seven selected columns by name.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetCategory;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.JobStatus;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class SheetMapper implements RowMapper<Sheet> {

	/**
	 * whereClause is appended straight after the last fixed condition, so any extra filter must
	 * begin with AND; an empty string keeps only the fixed joins, while null is appended as the
	 * word "null".
	 */
	public String getSql(String whereClause) {
		String sql =
				"SELECT c.category_definition_sk, c.category_definition_nm, s.sheet_definition_sk, s.project_definition_sk, st.sheet_template_nm, s.validation_status_cd, s.validation_dttm \n" +
				"  FROM sheet_definition s, sheet_template st, category_definition c \n" +
				" WHERE s.sheet_template_sk = st.sheet_template_sk \n" +
				"   AND st.category_definition_sk = c.category_definition_sk \n" +
				"   AND c.object_cd = '" + ObjectType.SheetTemplateCategory.getCode() + "' \n" +
				whereClause;

		return sql;
	}

	@Override
	public Sheet mapRow(ResultSet rs, int rowNum) throws SQLException {
		Sheet sheet = new Sheet();

		// The category is attached before its fields are filled, so the sheet and the local
		// variable share one object.
		SheetCategory category = new SheetCategory();
		sheet.setCategory(category);
		
		category.setCategoryKey(rs.getInt("category_definition_sk"));
		category.setName(rs.getString("category_definition_nm"));
		
		sheet.setSheetKey(rs.getInt("sheet_definition_sk"));
		sheet.setProjectKey(rs.getInt("project_definition_sk"));
		sheet.setSheetName(rs.getString("sheet_template_nm"));
		
		JobStatus validationStatus = JobStatus.valueOfCode(rs.getString("validation_status_cd"));
		// As with other statuses, NotRun is not stored, and the bean keeps its default.
		if (validationStatus != JobStatus.NotRun) {
			sheet.setValidationStatus(validationStatus);
		}
		sheet.setValidationTime(rs.getTimestamp("validation_dttm"));
		

		return sheet;
	}

}
