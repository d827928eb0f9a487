/*
 * Maps a category row into a HierarchyCategory with its key, name and category code.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.HierarchyCategory;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class HierarchyCategoryMapper implements RowMapper<HierarchyCategory> {

    @Override
    public HierarchyCategory mapRow(ResultSet rs, int rowNum) throws SQLException {
        HierarchyCategory category = new HierarchyCategory();
        category.setCategoryKey(rs.getInt("category_definition_sk"));
        category.setName(rs.getString("category_definition_nm"));
        // category_cd is turned into a Dimension.DimensionType through valueOfCode, the same enum
        // used for dimension_cd in the dimension and hierarchy mappers.
        category.setCategoryCode(Dimension.DimensionType.valueOfCode(rs.getInt("category_cd")));
        return category;
    }
}
