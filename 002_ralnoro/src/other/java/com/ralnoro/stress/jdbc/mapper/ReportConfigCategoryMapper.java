/*
 * Builds the report-configuration category query and maps its rows. Each category is left-joined
 * to any package that owns it and grouped per category, so read_only is 1 when at least one owner
 * row exists. The name shown is the package's name when there is one, else the category's own
 * name.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.ReportConfigCategory;
import com.ralnoro.stress.process.bean.ObjectType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ReportConfigCategoryMapper implements RowMapper<ReportConfigCategory> {

    /**
     * Categories of one project, limited to the report-configuration category object type.
     */
    public static String getSqlByProject(int projectKey) {
        return getSql("cd.project_definition_sk = " + projectKey + " and cd.object_type_cd = '"
                + ObjectType.ReportConfigCategory.getCode() + "'");
    }

    /**
     * A single category, selected by its key.
     */
    public static String getSql(int categoryKey) {
        return getSql("category_definition_sk = " + categoryKey);
    }

    /**
     * The grouping keeps one row per category and package name, so a category owned by two
     * packages with different names yields two rows.
     */
    private static String getSql(String whereClause) {
        return "select " 
                + "cd.category_definition_sk, tpd.taxonomy_package_nm, "
                + "cd.category_definition_nm, cd.project_definition_sk, "
                + "case when (count(oxo.owner_sk) > 0) then 1 else 0 end as read_only "
                + " from category_definition  cd "
                + "left join owner_x_object oxo on oxo.object_type_cd = '"
                + ObjectType.ReportConfigCategory.getCode() + "' and oxo.object_sk = cd.category_definition_sk "
                + "and oxo.owner_type_cd = '" + ObjectType.Package.getCode() + "'"
                + " left join taxonomy_package_def tpd on tpd.taxonomy_package_def_sk = oxo.owner_sk"
                + " where " + whereClause 
                + " group by cd.category_definition_sk, tpd.taxonomy_package_nm, "
                + "cd.category_definition_nm, cd.project_definition_sk";
    }

    @Override
    public ReportConfigCategory mapRow(ResultSet rs,
                                       int rowNum) throws SQLException {
        ReportConfigCategory category = new ReportConfigCategory();
        category.setKey(rs.getInt("category_definition_sk"));
        category.setName(rs.getString("taxonomy_package_nm"));
        // wasNull is true when no package owns the category; a blank package name also falls back
        // to category_definition_nm.
        if (rs.wasNull() || category.getName().trim().isEmpty())
            category.setName(rs.getString("category_definition_nm"));
        category.setProjectKey(rs.getInt("project_definition_sk"));
        category.setReadOnly(rs.getBoolean("read_only"));
        return category;
    }


}
