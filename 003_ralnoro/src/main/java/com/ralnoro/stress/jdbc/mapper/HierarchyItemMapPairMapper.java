/*
 * Maps one mapping-pair row into a HierarchyItemMapDetail holding the mapping key and the from and
 * to line-item keys that the pair links.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.HierarchyItemMapDetail;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class HierarchyItemMapPairMapper implements
		RowMapper<HierarchyItemMapDetail> {

	@Override
	public HierarchyItemMapDetail mapRow(ResultSet rs, int rowNum) throws SQLException {
		HierarchyItemMapDetail hier = new HierarchyItemMapDetail();
		hier.setHierarchyMapKey(rs.getInt("mapspec_sk"));
		hier.setFromLiKey(rs.getString("from_li_key"));
		hier.setToLiKey(rs.getString("to_li_key"));
		return hier;
	}
	
}
