/*
 * Turns one row of the model group mapping table into a ModelGroupMappingRep, copying its key,
 * name, description and audit columns; the extractors in this package reuse it and its column
 * constants.
 */
package com.ralnoro.risk.modimp.jdbc.mapper;

import com.ralnoro.risk.modimp.rest.reps.ModelGroupMappingRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ModelGroupMappingRepMapper implements RowMapper<ModelGroupMappingRep> {

	public static final String MODEL_GROUP_MAPPING_TABLE_NAME = "model_group_mapping";
	public static final String NAME_FIELD = "model_group_mapping_nm";
	public static final String KEY_FIELD = "model_group_mapping_sk";

	@Override
	public ModelGroupMappingRep mapRow(ResultSet rs, int rowNum) throws SQLException {
		ModelGroupMappingRep pm = new ModelGroupMappingRep();
		// The extractors read KEY_FIELD themselves and use wasNull on it to decide whether a
		// joined row carries a mapping at all.
		pm.setId(rs.getInt(KEY_FIELD));
		pm.setName(rs.getString(NAME_FIELD));
		pm.setDescription(rs.getString("model_group_mapping_desc"));
		
		
		pm.setCreatedBy(rs.getString("created_user_id"));
		pm.setModifiedBy(rs.getString("updated_user_id"));
		pm.setUpdatedTime(rs.getTimestamp("updated_dttm"));
		
		return pm;
	}
}
