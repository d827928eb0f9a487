/*
 * Maps one row into a Hierarchy. The query must join dimension and category tables, because the
 * row needs dimension_nm, category_definition_nm and dimension_cd alongside the hierarchy columns.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.config.bean.Hierarchy;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class HierarchyMapper implements RowMapper<Hierarchy> {
    @Override
    public Hierarchy mapRow(ResultSet rs, int rowNum) throws SQLException {
        final Hierarchy hier = new Hierarchy();
        hier.setHierarchyKey(rs.getInt("hierarchy_definition_sk"));
        hier.setDimensionKey(rs.getInt("dimension_definition_sk"));
        hier.setDimensionName(rs.getString("dimension_nm"));
        hier.setCategoryKey(rs.getInt("category_definition_sk"));
        hier.setCategoryName(rs.getString("category_definition_nm"));
        hier.setHierarchyName(rs.getString("hierarchy_nm"));
        hier.setVersion(rs.getString("hierarchy_version_txt"));
        hier.setDescription(rs.getString("hierarchy_desc"));
        hier.setCreatedByUser(rs.getString("created_user_id"));
        hier.setUpdatedByUser(rs.getString("updated_user_id"));
        hier.setCreatedTimestamp(rs.getTimestamp("created_dttm"));
        hier.setUpdatedTimestamp(rs.getTimestamp("updated_dttm"));
        // The dimension code is converted through valueOfCode, as in DimensionMapper.
        hier.setCode(Dimension.DimensionType.valueOfCode(rs.getInt("dimension_cd")));
        // Read with getBoolean. DimensionMemberMapper compares this same column with '1' to pick
        // default hierarchies.
        hier.setDefaultHierarchy(rs.getBoolean("default_hierarchy_flg"));
        hier.setCPSHierarchyId(rs.getString("cps_hierarchy_id"));
        hier.setCPSHierarchyCode(rs.getString("cps_hierarchy_cd"));
        hier.setCPSDimensionCode(rs.getString("cps_dimension_cd"));
        hier.setCPSDimensionId(rs.getString("cps_dimension_id"));
        return hier;
    }
}
