/*
 * Maps hierarchy line items and gives each a readable path made of ancestor names joined by " > ".
 * Ancestors are found among items this instance has already mapped, so parents must come before
 * children in the row order. A parent not yet seen ends the path early.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.FilterHierarchyLineItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

public class FilterHierarchyLineItemMapper extends BaseHierarchyLineItemMapper implements RowMapper<FilterHierarchyLineItem> {
    private Map<String, FilterHierarchyLineItem> liKeyToItem = new HashMap<String, FilterHierarchyLineItem>();

    @Override
    public FilterHierarchyLineItem mapRow(ResultSet rs, int rowNum) throws SQLException {
        FilterHierarchyLineItem item = (FilterHierarchyLineItem) super.mapRow(rs, rowNum, new FilterHierarchyLineItem());
        liKeyToItem.put(item.getLiKey(), item);
        FilterHierarchyLineItem parentItem;
        item.setPath(item.getName());
        // Walks parent keys upward through liKeyToItem and prepends each name. With root Total and
        // child Assets, a row Cash under Assets gets the path Total > Assets > Cash.
        for (String parentLiKey = item.getParentLiKey(); parentLiKey != null && (parentItem = liKeyToItem.get(parentLiKey)) != null; parentLiKey = parentItem.getParentLiKey()) {
            item.setPath(parentItem.getName() + " > " + item.getPath());
        }
        return item;
    }

}
