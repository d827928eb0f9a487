package com.ralnoro.stress.config.bean;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.springframework.jdbc.core.RowMapper;

/**
 * A row of user_owned_object: an object (such as an archive) stored in the database for one user,
 * or for no user when user_id is null.
 */
public class UserOwnedObject {
	public String userId;
	public String name;
	public String type;
	public byte[] bytes;
	/**
	 * Read from object_size_val, not computed from bytes, so nothing here keeps the two in step.
	 */
	public long size;
	public Date updated;

	/** Maps a whole row of user_owned_object. */
	public static class UserOwnedObjectMapper implements RowMapper<UserOwnedObject> {
		@Override
		public UserOwnedObject mapRow(ResultSet rs, int rowNum) throws SQLException {
			UserOwnedObject obj = new UserOwnedObject();
			obj.userId = rs.getString("user_id");
			obj.name = rs.getString("object_nm");
			obj.type = rs.getString("object_type_cd");
			// Loads the whole stored object into memory. It is null for a SQL NULL.
			obj.bytes = rs.getBytes("object_val");
			// JDBC getLong gives 0 for a SQL NULL, so a missing size reads as 0.
			obj.size = rs.getLong("object_size_val");
			// A java.sql.Timestamp, which is a java.util.Date, so it fits updated directly.
			obj.updated = rs.getTimestamp("updated_dttm");
			return obj;
		}
	}
}
