/*
 * Maps a template row to a UdlTemplateRep, with the Depth chosen at construction deciding whether
 * the code text column is also read.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;
import com.ralnoro.risk.modimp.services.model.reps.UdlTemplateRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps a "udl_template" table row into a UdlTemplateRep object.
 */
public class UdlTemplateRepMapper implements RowMapper<UdlTemplateRep> {
	
	/**
	 * FLAT reads only the descriptive and audit columns; FULL also reads the code text.
	 */
	public enum Depth {
		FLAT, FULL
	  };

    public static final String TABLE_NAME = "udl_template";
	public static final String KEY_FIELD = "udl_template_sk";
	public static final String NAME_FIELD = "udl_template_nm";
	public static final String DESCRIPTION_FIELD = "udl_template_desc";
	public static final String CODE_TEXT_FIELD = "udl_template_txt";
	public static final String KIND_FIELD = "kind_cd";

	private final Depth depth;

	public UdlTemplateRepMapper(Depth depth) {
		this.depth = depth;
	}
	
	public UdlTemplateRep mapRow(ResultSet rs, int rowNum) throws SQLException {
		UdlTemplateRep udlTemplate = new UdlTemplateRep();

		udlTemplate.setId(rs.getInt(KEY_FIELD));
		udlTemplate.setName(rs.getString(NAME_FIELD));
		// The description column fills the label.
		udlTemplate.setLabel(rs.getString(DESCRIPTION_FIELD));
		// valueOf throws on a NULL or unknown kind code, so each row must carry a valid
		// ModelGroupKind name.
		udlTemplate.setKind(ModelGroupKind.valueOf(rs.getString(KIND_FIELD)));

		// If depth is FULL, add the code text as well
		if (depth == Depth.FULL) {
			udlTemplate.setCode(rs.getString(CODE_TEXT_FIELD));
		}
		
        // Audit columns are read by literal names rather than the constants above.
        udlTemplate.setCreatedBy(rs.getString("created_user_id"));
        udlTemplate.setCreationTimeStamp(rs.getTimestamp("created_dttm"));
		return udlTemplate;
	}

}
