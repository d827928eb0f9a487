/*
 * Maps one result row to a SheetTemplateAxisMember, using the row's axis key and its li_key text.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.SheetTemplateAxisMember;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class SheetTemplateAxisMemberMapper implements RowMapper<SheetTemplateAxisMember> {

	@Override
	public SheetTemplateAxisMember mapRow(ResultSet rs, int rowNum) throws SQLException {
		SheetTemplateAxisMember m = new SheetTemplateAxisMember(rs.getInt("sheet_template_axis_sk"), rs.getString("li_key"));
		
		return m;
	}

}
