/*
 * Maps a row to a UDL template. The depth set at construction decides whether the template text
 * column is read, so FLAT suits queries that leave udl_template_txt out.
 */
package com.ralnoro.risk.modinv.jdbc.mapper;

import com.ralnoro.risk.modinv.rest.reps.UdlTemplateRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class UdlTemplateRepMapper implements RowMapper<UdlTemplateRep> {

	public enum Depth {
		FLAT, FULL
	}

	private final Depth depth;

	public UdlTemplateRepMapper(Depth depth) {
		this.depth = depth;
	}

	@Override
	public UdlTemplateRep mapRow(ResultSet rs, int rowNum) throws SQLException {
		UdlTemplateRep pm = new UdlTemplateRep();

		pm.setId(rs.getInt("udl_template_sk"));
		pm.setName(rs.getString("udl_template_nm"));
		pm.setLabel(rs.getString("udl_template_desc"));

		// Under FLAT only the text stays unset, and every other field is still filled.
		if (depth == Depth.FULL) {
			pm.setText(rs.getString("udl_template_txt"));
		}

		pm.setCreatedBy(rs.getString("created_user_id"));
		pm.setCreatedTime(rs.getTimestamp("created_dttm"));

		return pm;
	}

}
