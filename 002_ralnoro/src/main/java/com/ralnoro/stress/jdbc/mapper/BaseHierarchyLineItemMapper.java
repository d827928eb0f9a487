/*
 * Maps a hierarchy line item row by first filling the shared dimension member columns and then
 * adding the hierarchy columns: order, hierarchy key, level and parent key.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.HierarchyLineItem;

import java.sql.ResultSet;
import java.sql.SQLException;

public class BaseHierarchyLineItemMapper extends BaseDimensionMemberMapper {
	protected HierarchyLineItem mapRow(ResultSet rs, int rowNum, HierarchyLineItem item) throws SQLException {
		// Runs the base mapping first, which also sets the fetch size, so the hierarchy columns
		// are added on top of it.
		super.mapRow(rs, rowNum, item);
		item.setLiOrder(rs.getInt("li_order_no"));
		item.setHierarchyKey(rs.getInt("hierarchy_definition_sk"));
		item.setLevelNum(rs.getInt("level_no"));
		item.setParentLiKey(rs.getString("parent_li_key"));
		// The CPS code and id are set again from the same columns the base mapper already read.
		item.setCPSMemberCode(rs.getString("cps_member_cd"));
		item.setCPSMemberId(rs.getString("cps_member_id"));
		return item;
	}
}
