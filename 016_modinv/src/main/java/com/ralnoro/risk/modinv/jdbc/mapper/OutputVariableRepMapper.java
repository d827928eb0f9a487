/*
 * Maps a row to an output variable with a name, label and roll-up type. rollup_cd must hold an
 * exact OutVarRollUpType constant name, or valueOf throws, including when the column is null.
 */
package com.ralnoro.risk.modinv.jdbc.mapper;

import com.ralnoro.risk.modinv.rest.reps.OutputVariableRep;
import com.ralnoro.risk.modinv.rest.reps.types.OutVarRollUpType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class OutputVariableRepMapper implements RowMapper<OutputVariableRep> {
	
	@Override
	public OutputVariableRep mapRow(ResultSet rs, int rowNum) throws SQLException {		
		OutputVariableRep pm = new OutputVariableRep();
		
		pm.setName(rs.getString("variable_nm"));
		pm.setLabel(rs.getString("label_txt"));
		pm.setRollupType(OutVarRollUpType.valueOf(rs.getString("rollup_cd")));		
		
		return pm;
	}

}
