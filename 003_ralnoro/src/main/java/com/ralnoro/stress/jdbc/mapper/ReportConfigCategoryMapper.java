/*
 * Builds the SQL for report configuration categories and maps its rows. Both public getSql methods
 * pass a where clause to the private getSql. Its query left-joins package ownership and packages,
 * so categories without an owner still appear. mapRow names each category after its owning package
 * when that name is not blank, and marks it read only when it has an owner.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.ReportConfigCategory;
import com.ralnoro.stress.process.bean.ObjectType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ReportConfigCategoryMapper implements RowMapper<ReportConfigCategory> {
    /**
     * Limits the rows to one project and to categories typed as report configuration categories;
     * the key is concatenated into the SQL text.
     */
    public static String getSqlByProject(int projectKey) {
        return getSql("cd." + "project_definition_sk" + " = " + projectKey
                + " and cd.object_type_cd = '" + ObjectType.ReportConfigCategory.getCode() + "'");
    }
    /**
     * Selects one category by key, with no project or type filter.
     */
    public static String getSql(int categoryKey) {
        return getSql("category_definition_sk" + " = " + categoryKey);
    }
    /**
     * The group by lists every non-aggregate column, so one row comes out per category and package
     * name; read_only is 1 when its group counted an owner row. A category with no owning package
     * gets a NULL owner and package name, a count of 0 and read_only 0.
     */
    private static String getSql(String whereClause) {
        // the category name comes from the package that owns the category, if any
        return new StringBuilder()
            .append("select cd.").append("category_definition_sk").append(", ")
            .append("tpd.").append("taxonomy_package_nm").append(", ")
            .append("cd.").append("category_definition_nm").append(", ")
            .append("cd.").append("project_definition_sk").append(", ")
            .append("case when (").append("count(oxo.").append("owner_sk").append(") > 0) then 1 else 0 end as ").append("read_only").append(" ")
            .append(" from ").append("category_definition").append(" ").append(" cd left join ")
                .append("owner_x_object").append(" ").append("oxo on ")
                .append("oxo.").append("object_type_cd").append(" = '").append(ObjectType.ReportConfigCategory.getCode()).append("' and ")
                    .append("oxo.").append("object_sk").append(" = ").append("cd.").append("category_definition_sk").append(" and ")
                    .append("oxo.").append("owner_type_cd").append(" = '").append(ObjectType.Package.getCode()).append("'")
                .append(" left join ")
                    .append("taxonomy_package_def").append(" ").append("tpd on ")
                    .append("tpd.").append("taxonomy_package_def_sk").append(" = ").append("oxo.").append("owner_sk")
            .append(" where ").append(whereClause)
            .append(" group by ") 
            .append("cd.").append("category_definition_sk").append(", ")
            .append("tpd.").append("taxonomy_package_nm").append(", ")
            .append("cd.").append("category_definition_nm").append(", ")
            .append("cd.").append("project_definition_sk")
            .toString();
    }
    @SuppressWarnings("boxing")
    @Override
    public ReportConfigCategory mapRow(ResultSet rs, int rowNum) throws SQLException {
        ReportConfigCategory category = new ReportConfigCategory();
        category.setKey(rs.getInt("category_definition_sk"));
        // prefer the owning package name, fall back to the category's own name
        category.setName(rs.getString("taxonomy_package_nm"));
        // wasNull is checked first, so trim only runs on a non-NULL name; a name made only of
        // spaces counts as empty and is replaced, just as NULL is.
        if (rs.wasNull() || category.getName().trim().isEmpty()) {
            category.setName(rs.getString("category_definition_nm"));
        }
        category.setProjectKey(rs.getInt("project_definition_sk"));
        // read_only arrives as 1 or 0, and getBoolean reads 1 as true.
        category.setReadOnly(rs.getBoolean("read_only"));
        return category;
    }
}
