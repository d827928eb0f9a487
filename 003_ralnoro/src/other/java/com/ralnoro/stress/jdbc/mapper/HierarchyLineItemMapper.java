/*
 * Maps one hierarchy line item row into a HierarchyLineItem, covering its position, aggregation
 * settings, formula, period, member name, level, parent key and legal entity identifier.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.HierarchyLineItem;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class HierarchyLineItemMapper implements RowMapper<HierarchyLineItem> {

    @Override
    public HierarchyLineItem mapRow(final ResultSet rs, final int rowNum) throws SQLException {
        final HierarchyLineItem item = new HierarchyLineItem();
        item.setId(rs.getInt("hierarchy_line_item_sk"));
        item.setLiKey(rs.getString("li_key"));
        item.setLiOrder(rs.getInt("li_order_no"));
        // Integer columns such as contra_flg and aggregation_cd are passed through raw, and getInt
        // turns NULL into 0.
        item.setContra(rs.getInt("contra_flg"));
        item.setAggregation(rs.getInt("aggregation_cd"));
        item.setFormat(rs.getString("format_cd"));
        item.setFormula(rs.getString("hierarchy_formula_txt"));
        item.setFormulaCode(rs.getInt("formula_cd"));
        item.setHierarchyKey(rs.getInt("hierarchy_definition_sk"));
        item.setTimePeriodId(rs.getString("period_id"));
        item.setMemberName(rs.getString("member_nm"));
        item.setLevelNum(rs.getInt("level_no"));
        // String columns keep SQL NULL as null, so a missing parent key stays null.
        item.setParentLiKey(rs.getString("parent_li_key"));
        item.setLegalEntityIdentifier(rs.getString("lei_txt"));
        return item;
    }

}
