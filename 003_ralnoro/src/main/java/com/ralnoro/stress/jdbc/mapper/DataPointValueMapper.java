/*
 * Builds the query for a project's recent data point values and maps each of its rows into a
 * DataPointValue. The SQL from getSql binds two parameters in order, the project key and an
 * exclusive lower bound on created time, and it selects exactly the columns that mapRow reads.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointScope;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointSource;
import com.ralnoro.stress.config.bean.DataPointValue.DataPointType;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import org.springframework.jdbc.core.RowMapper;

public class DataPointValueMapper implements RowMapper<DataPointValue> {
    /**
     * A row qualifies if it belongs to one of the project's iterations or has global scope
     * whatever its iteration, is not a validation error, was created after the bound, and has a
     * creator in the quoted list built from users; results come newest first.
     */
    public static String getSql(final Collection<String> users) {
        final String sql = new StringBuilder()
                .append(" with iterations as (select iteration_sk from project_iteration where project_definition_sk = ?) ")
                .append(" select data_point_key, period_id, created_user_id, created_dttm, data_point_value_cd, scope_cd, source_cd, data_point_val, property_def_sk, source_key, source_txt ")
                .append(" from data_point_value where (iteration_sk in (select iteration_sk from iterations) or scope_cd='").append(DataPointScope.global.getCode()).append("')")
                .append(" and data_point_value_cd <> '").append(DataPointType.validationError.getCode()).append("'")
                .append(" and created_dttm > ? and ")
                .append(" created_user_id in (").append(Utils.toLists(users, Utils.VM.Quote)).append(")")
                .append(" order by created_dttm desc")
                .toString();
        return sql;
    }

    @Override
    public DataPointValue mapRow(final ResultSet rs, final int rowNum) throws SQLException {
        final DataPointValue data = new DataPointValue();
        data.setDataKey(rs.getString("data_point_key"));
        data.setTimePeriodId(rs.getString("period_id"));
        data.setDataValue(rs.getString("data_point_val"));
        data.setCreatedUser(rs.getString("created_user_id"));
        data.setCreatedDateTime(rs.getTimestamp("created_dttm"));
        data.setTypeCode(DataPointType.valueOfCode(rs.getString("data_point_value_cd")));
        data.setScopeCode(DataPointScope.valueOfCode(rs.getString("scope_cd")));
        data.setSourceCode(DataPointSource.valueOfCode(rs.getString("source_cd")));
        // getInt yields 0 for SQL NULL, so 0 is mapped to null to mean no property definition.
        Integer propertyDef = rs.getInt("property_def_sk");
        if (propertyDef == 0) {
            propertyDef = null;
        }
        data.setProjectPropertySk(propertyDef);
        // source_key gets no such check, so NULL arrives as 0.
        data.setSourceKey(rs.getInt("source_key"));
        data.setSourceText(rs.getString("source_txt"));
        return data;
    }
}
