/*
 * Maps each row into a plain HierarchyLineItem, with all column handling done by
 * BaseHierarchyLineItemMapper.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.HierarchyLineItem;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class HierarchyLineItemMapper extends BaseHierarchyLineItemMapper implements RowMapper<HierarchyLineItem> {
    @Override
    public HierarchyLineItem mapRow(ResultSet rs, int rowNum) throws SQLException {
        return mapRow(rs, rowNum, new HierarchyLineItem());
    }

}
