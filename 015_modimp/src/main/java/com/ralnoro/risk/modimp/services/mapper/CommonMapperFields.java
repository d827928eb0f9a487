/*
 * Column names shared by row mappers for the work group, the creating and updating user and
 * timestamp, and the modeling system key.
 */
package com.ralnoro.risk.modimp.services.mapper;

public interface CommonMapperFields {

	public static final String WORK_GROUP_NAME_FIELD = "work_group_nm";

	public static final String CREATED_USER_ID_FIELD = "created_user_id";

	public static final String UPDATED_USER_ID_FIELD = "updated_user_id";

	public static final String UPDATED_DTTM_FIELD = "updated_dttm";

	public static final String CREATED_DTTM_FIELD = "created_dttm";

	public static final String MODELING_SYSTEM_ID_FIELD = "modeling_system_sk";

}
