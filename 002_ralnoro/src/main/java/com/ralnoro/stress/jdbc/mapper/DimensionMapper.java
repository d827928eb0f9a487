/*
 * Builds select statements on dimension_definition and maps each row into a Dimension bean. The
 * static getSql overloads all narrow the query through the string variant, which adds an optional
 * condition and always orders by dimension_nm.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Dimension;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import org.springframework.jdbc.core.RowMapper;

public class DimensionMapper implements RowMapper<Dimension> {

    /**
     * Only where[0] is used, and any further arguments are ignored. The argument is a raw SQL
     * condition inserted as given.
     */
    public static String getSql(String... where) {
        String sql = "select * from dimension_definition";
        if (where.length > 0) {
            sql += " where " + where[0];
        }
        sql += " order by dimension_nm";
        return sql;
    }

    /**
     * getSql(12) yields select * from dimension_definition where dimension_definition_sk = 12
     * order by dimension_nm.
     */
    public static String getSql(int dimensionKey) {
        return getSql("dimension_definition_sk = " + dimensionKey);
    }

    public static String getSql(Collection<Integer> dimensionKeys) {
        // An empty or null collection selects no dimensions.
        String whereClause = "1=0";
        if (dimensionKeys != null && !dimensionKeys.isEmpty()) {
            whereClause = Utils.toLists("dimension_definition_sk", dimensionKeys, Utils.VM.Parens);
        }
        return getSql(whereClause);
    }

    public static String getSqlByCategoryId(int dimCatId) {
        String whereClause = "category_definition_sk = " + dimCatId;
        return getSql(whereClause);
    }

    @Override
    public Dimension mapRow(ResultSet rs, int rowNum) throws SQLException {
        if (rowNum == 0) {
            rs.setFetchSize(50);
        } else if (rowNum == 50) {
            rs.setFetchSize(500);
        } else if (rowNum == 1000) {
            rs.setFetchSize(1000);
        }
        Dimension item = new Dimension();
        item.setKey(rs.getInt("dimension_definition_sk"));
        item.setCategoryKey(rs.getInt("category_definition_sk"));
        // The numeric dimension_cd column is turned into the enum through valueOfCode.
        item.setType(Dimension.DimensionType.valueOfCode(rs.getInt("dimension_cd")));
        item.setName(rs.getString("dimension_nm"));
        item.setDescription(rs.getString("dimension_desc"));
        item.setCreatedByUser(rs.getString("created_user_id"));
        item.setCreatedTime(rs.getTimestamp("created_dttm"));
        item.setUpdatedByUser(rs.getString("updated_user_id"));
        item.setUpdatedTime(rs.getTimestamp("updated_dttm"));
        item.setCPSDimensionCode(rs.getString("cps_dimension_cd"));
        item.setCPSDimensionId(rs.getString("cps_dimension_id"));
        item.setCPSDimensionTypeId(rs.getString("cps_dimension_type_id"));
        return item;
    }

}
