/*
 * Maps one hierarchy row, joined with its category, into a Hierarchy bean with its keys, names,
 * description, audit users and timestamps, and category code.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.HierarchyCategory.HierarchyCategoryCode;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class HierarchyMapper implements RowMapper<Hierarchy> {

    @Override
    public Hierarchy mapRow(final ResultSet rs, final int rowNum) throws SQLException {
        final Hierarchy hier = new Hierarchy();
        hier.setHierarchyKey(rs.getInt("hierarchy_definition_sk"));
        hier.setCategoryKey(rs.getInt("category_definition_sk"));
        hier.setCategoryName(rs.getString("category_definition_nm"));
        hier.setName(rs.getString("hierarchy_nm"));
        final String version = rs.getString("hierarchy_version_txt");
        // The stored text __NO__VERSION__ marks a hierarchy without a version, so the version is
        // left unset; any other text is copied unchanged.
        if (!version.equals("__NO__VERSION__")) {
            hier.setVersion(version);
        }
        hier.setDescription(rs.getString("hierarchy_desc"));
        hier.setCreatedByUser(rs.getString("created_user_id"));
        hier.setUpdatedByUser(rs.getString("updated_user_id"));
        hier.setCreatedTimestamp(rs.getTimestamp("created_dttm"));
        hier.setUpdatedTimestamp(rs.getTimestamp("updated_dttm"));
        // The category code comes from the joined category row and is converted by the enum's
        // valueOfCode.
        hier.setCode(HierarchyCategoryCode.valueOfCode(rs.getInt("category_cd")));

        return hier;
    }

}
