/*
 * Maps one row from a sheet template query to a SheetTemplate bean, copying keys, name, version,
 * period counts, description, audit users and timestamps, and the missing-value aggregation flag.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.SheetTemplate;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class SheetTemplateMapper implements RowMapper<SheetTemplate> {

	@Override
	public SheetTemplate mapRow(ResultSet rs, int rowNum) throws SQLException {
		SheetTemplate sheetTemplate = new SheetTemplate();
		
		sheetTemplate.setCategoryKey(rs.getInt("category_definition_sk"));
		sheetTemplate.setId(rs.getInt("sheet_template_sk"));
		sheetTemplate.setName(rs.getString("sheet_template_nm"));

		String version = rs.getString("sheet_template_version_txt");
		if (!version.equals("__NO__VERSION__")) {
			sheetTemplate.setVersion(version);
		}
		sheetTemplate.setVersion(rs.getString("sheet_template_version_txt"));
		// getInt returns 0 when the column is SQL NULL, so a missing period count arrives as zero
		// periods.
		sheetTemplate.setNumHistoryPeriods(rs.getInt("history_period_no"));
		sheetTemplate.setNumFuturePeriods(rs.getInt("future_period_no"));
		sheetTemplate.setDescription(rs.getString("sheet_template_desc"));
		sheetTemplate.setCreatedByUser(rs.getString("created_user_id"));
		sheetTemplate.setUpdatedByUser(rs.getString("updated_user_id"));
		sheetTemplate.setCreatedTimestamp(rs.getTimestamp("created_dttm"));
		sheetTemplate.setUpdatedTimestamp(rs.getTimestamp("updated_dttm"));
		// getBoolean returns false for a NULL flag.
		sheetTemplate.setAggregateMissingValues(rs.getBoolean("agg_missing_values_flg"));

		return sheetTemplate;
	}

}
