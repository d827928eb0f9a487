/*
 * Maps one row of a model-group query to a ModelGroupRep. The depth chosen at construction decides
 * whether the udl_text column is read, so a query used with DETAIL must select that column.
 */
package com.ralnoro.risk.modinv.jdbc.mapper;

import com.ralnoro.risk.modinv.rest.reps.ModelGroupRep;
import com.ralnoro.risk.modinv.rest.reps.UdlRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ModelGroupRepMapper implements RowMapper<ModelGroupRep> {
	
	public static final String MODEL_GROUP_TABLE = "model_group";
	public static final String MODEL_GROUP_MODEL_TABLE = "model_group_x_model";
	public static final String KEY_FIELD = "model_group_sk";
	public static final String NAME_FIELD = "model_group_nm";

	/**
	 * SUMMARY leaves the UDL unset, while DETAIL wraps the udl_text value in a new UdlRep and
	 * attaches it.
	 */
	public enum Depth {
		SUMMARY,
		DETAIL
	}
	
	private final Depth depth;
	
	public ModelGroupRepMapper(Depth depth) {
		this.depth = depth;
	}

	@Override
	public ModelGroupRep mapRow(ResultSet rs, int rowNum) throws SQLException {		
		ModelGroupRep pm = new ModelGroupRep();
		
		pm.setId(rs.getInt("model_group_sk"));
		pm.setName(rs.getString("model_group_nm"));
		pm.setDescription(rs.getString("model_group_desc"));
		
		if (depth == Depth.DETAIL) {			
			UdlRep udl = new UdlRep();
	
			udl.setText(rs.getString("udl_text"));
			
			pm.setUdl(udl);
		}
		
		// model_cnt is read at both depths, so every query passed to this mapper must supply it;
		// getInt gives 0 when the column is SQL NULL.
		pm.setModelCount(rs.getInt("model_cnt"));
		pm.setMonteCarlo(rs.getBoolean("monte_carlo_flg"));
				
		pm.setCreatedBy(rs.getString("created_user_id"));
		pm.setModifiedBy(rs.getString("updated_user_id"));
		pm.setUpdatedTime(rs.getTimestamp("updated_dttm"));
		
		return pm;
	}

}
