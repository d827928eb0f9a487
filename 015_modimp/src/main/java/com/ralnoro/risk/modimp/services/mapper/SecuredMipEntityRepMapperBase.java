/*
 * Base for row mappers of secured entities, giving subclasses initCommonFields to copy audit data
 * from the current row.
 */
package com.ralnoro.risk.modimp.services.mapper;

import com.ralnoro.risk.modimp.rest.reps.SecuredMipEntityBase;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class SecuredMipEntityRepMapperBase<T extends SecuredMipEntityBase> extends RepMapperBase<T> {
	
	public SecuredMipEntityRepMapperBase() {
		this("");
	}
	
	public SecuredMipEntityRepMapperBase(String columnPrefix) {
		super(columnPrefix);
	}

	/**
	 * Reads the creator, last modifier and update time columns, named through getFieldName, from
	 * the row the ResultSet is on.
	 */
	protected void initCommonFields(T pm, ResultSet rs, int rowNum) throws SQLException {
		pm.setCreatedBy(rs.getString(getFieldName("created_user_id")));
		pm.setModifiedBy(rs.getString(getFieldName("updated_user_id")));
		pm.setUpdatedTime(rs.getTimestamp(getFieldName("updated_dttm")));
	}
}
