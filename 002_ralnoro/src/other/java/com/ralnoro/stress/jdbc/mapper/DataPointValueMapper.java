/*
 * Builds the query for recent data point values of a project and maps each row to a
 * DataPointValue. getSql leaves two placeholders, bound in order: the project key, then a
 * timestamp that rows must be strictly newer than. Rows belong to one of the project's iterations
 * or have global scope, are not validation errors, and match the user condition that Utils.toLists
 * builds over created_user_id. They come back newest first.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import org.springframework.jdbc.core.RowMapper;

public class DataPointValueMapper implements RowMapper<DataPointValue> {
	public static String getSql(Collection<String> users) {
		String sql = " with iterations as (select iteration_sk from project_iteration where project_definition_sk = ?)  select data_point_key, period_id, created_user_id, created_dttm, data_point_value_cd, scope_cd, source_cd, data_point_val, property_def_sk, source_key, source_txt  from data_point_value where (iteration_sk in (select iteration_sk from iterations) or scope_cd='" + DataPointValue.DataPointScope.global.getCode() + "')" + " and data_point_value_cd <> '" + DataPointValue.DataPointType.validationError.getCode() + "' and created_dttm > ? and " + Utils.toLists("created_user_id", users, Utils.VM.Quote) + " order by created_dttm desc";
		return sql;
	}
	@Override
	public DataPointValue mapRow(ResultSet rs, int rowNum) throws SQLException {
		DataPointValue data = new DataPointValue();
		data.setDataKey(rs.getString("data_point_key"));
		data.setTimePeriodId(rs.getString("period_id"));
		data.setDataValue(rs.getString("data_point_val"));
		data.setCreatedUser(rs.getString("created_user_id"));
		data.setCreatedDateTime(rs.getTimestamp("created_dttm"));
		data.setTypeCode(DataPointValue.DataPointType.valueOfCode(rs.getString("data_point_value_cd")));
		data.setScopeCode(DataPointValue.DataPointScope.valueOfCode(rs.getString("scope_cd")));
		data.setSourceCode(DataPointValue.DataPointSource.valueOfCode(rs.getString("source_cd")));
		// getInt gives 0 for SQL NULL as well as for a stored 0, and both are turned into null, so
		// the property key is null when there is no property.
		Integer propertyDef = rs.getInt("property_def_sk");
		if (propertyDef == 0)
			propertyDef = null;
		data.setProjectPropertySk(propertyDef);
		data.setSourceKey(rs.getInt("source_key"));
		data.setSourceText(rs.getString("source_txt"));
		return data;
	}
}
