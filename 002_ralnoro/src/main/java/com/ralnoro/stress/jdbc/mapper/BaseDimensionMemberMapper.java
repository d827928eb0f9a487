/*
 * Fills a caller-supplied DimensionMember with the columns shared by dimension member queries and
 * returns that same object, so subclasses can fill their own columns on it afterwards. The fetch
 * size grows as rows are read: 50 at row 0, 500 at row 50, and 1000 at row 1000.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.DimensionMember;
import com.ralnoro.stress.config.bean.HierarchyLineItem;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public abstract class BaseDimensionMemberMapper {
	public DimensionMember mapRow(ResultSet rs, int rowNum, DimensionMember dm) throws SQLException {
		//grow the dynamic fetch size
		if (rowNum == 0) {
			rs.setFetchSize(50);
		} else if (rowNum == 50) {
			rs.setFetchSize(500);
		} else if (rowNum == 1000) {
			rs.setFetchSize(1000);
		}
		dm.setKey(rs.getInt("dimension_member_sk"));
		ResultSetMetaData rsmd = rs.getMetaData();
		// li_key is found by scanning the metadata because it may be missing from the query;
		// reading a missing label by name would throw SQLException.
		for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			if (rsmd.getColumnName(i).equalsIgnoreCase("li_key")) {
				dm.setLiKey(rs.getString(i));
				break;
			}
		}
		dm.setDimensionKey(rs.getInt("dimension_definition_sk"));
		dm.setContra(rs.getInt("contra_flg"));
		// The numeric aggregation code is turned into an enum value through valueOfCode.
		dm.setAggregationType(HierarchyLineItem.AggregationType.valueOfCode(rs.getInt("aggregation_cd")));
		dm.setFormat(rs.getString("format_cd"));
		dm.setFormula(rs.getString("formula_txt"));
		dm.setFormulaCode(rs.getInt("formula_cd"));
		dm.setTimePeriodId(rs.getString("period_id"));
		dm.setName(rs.getString("member_nm"));
		dm.setLegalEntityIdentifier(rs.getString("lei_txt"));
		dm.setCountryCode(rs.getString("country_cd"));
		dm.setCPSMemberCode(rs.getString("cps_member_cd"));
		dm.setCPSMemberId(rs.getString("cps_member_id"));
		return dm;
	}
}
