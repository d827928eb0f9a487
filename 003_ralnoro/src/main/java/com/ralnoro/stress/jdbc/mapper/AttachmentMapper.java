/*
 * Copies one attachment row into an Attachment bean, column by column: key, name, document path,
 * description, creating and updating users and timestamps, and iteration number.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.stress.config.bean.Attachment;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class AttachmentMapper implements RowMapper<Attachment> {

	@Override
	public Attachment mapRow(ResultSet rs, int rowNum) throws SQLException {
		Attachment att = new Attachment();
		// getInt returns 0 for SQL NULL, so a missing key or iteration number reads as 0, not
		// null.
		att.setAttachmentKey(rs.getInt("attachment_definition_sk"));
		att.setName(rs.getString("attachment_nm"));
		att.setPath(rs.getString("document_path_txt"));
		att.setDescription(rs.getString("attachment_desc"));
		att.setCreatedByUser(rs.getString("created_user_id"));
		att.setUpdatedByUser(rs.getString("updated_user_id"));
		att.setCreatedTimestamp(rs.getTimestamp("created_dttm"));
		att.setUpdatedTimestamp(rs.getTimestamp("updated_dttm"));
		att.setCurrentIterationNum(rs.getInt("iteration_no"));

		return att;
	}
}
