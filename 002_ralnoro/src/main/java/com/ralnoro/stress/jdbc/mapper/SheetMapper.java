package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Sheet;
import com.ralnoro.stress.config.bean.SheetCategory;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.JobStatus;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Specialized row mapper that know how to deal with a SQL statement that returns category_definition,
 * and sheet_definition and creates a Sheet object out of them.
 */
public class SheetMapper implements RowMapper<Sheet> {

	/**
	 * Build the SQL String with the required join tables and filtering where clause.
	 * @param whereClause the whereClause to use when generating the SQL.
	 * @return the SQL string.
	 */
	public String getSql(String whereClause) {
		String sql = "SELECT c.category_definition_sk, c.category_definition_nm, s.sheet_definition_sk, s.project_definition_sk, s.start_dt, s.end_dt, st.sheet_template_nm, \n"
				+ "s.validation_status_cd, s.validation_dttm, s.cps_scope_id, s.cps_scope_cd \n"
				+ "  FROM sheet_definition s, sheet_template st, category_definition c \n"
				+ " WHERE s.sheet_template_sk = st.sheet_template_sk \n   AND st.category_definition_sk = c.category_definition_sk \n   AND c.object_type_cd = \'" + ObjectType.SheetTemplateCategory.getCode()
				+ "\' \n" + whereClause;
		return sql;
	}

	@Override
	public Sheet mapRow(ResultSet rs, int rowNum) throws SQLException {
		Sheet sheet = new Sheet();
		SheetCategory category = new SheetCategory();
		sheet.setCategory(category);
		category.setCategoryKey(rs.getInt("category_definition_sk"));
		category.setName(rs.getString("category_definition_nm"));
		sheet.setSheetKey(rs.getInt("sheet_definition_sk"));
		sheet.setProjectKey(rs.getInt("project_definition_sk"));
		sheet.setSheetName(rs.getString("sheet_template_nm"));
		// The validation status code is converted through JobStatus.valueOfCode before the NotRun
		// check.
		JobStatus validationStatus = JobStatus.valueOfCode(rs.getString("validation_status_cd"));
		// leave the status unset when the sheet was not validated
		if (validationStatus != JobStatus.NotRun) {
			sheet.setValidationStatus(validationStatus);
		}
		sheet.setValidationTime(rs.getTimestamp("validation_dttm"));
		sheet.setCPSScopeCode(rs.getString("cps_scope_cd"));
		sheet.setCPSScopeId(rs.getString("cps_scope_id"));
		sheet.setStartDate(rs.getDate("start_dt"));
		sheet.setEndDate(rs.getDate("end_dt"));
		return sheet;
	}
}
