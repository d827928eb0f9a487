/*
 * Maps one output-variable row to an OutputVariableRep. It copies the name, label and two flags,
 * and sets rollup type, computation type and array length only when their columns are not SQL
 * NULL.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.services.model.reps.ComputationType;
import com.ralnoro.risk.modimp.services.model.reps.OutVarRollUpType;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class OutputVariableRepMapper implements RowMapper<OutputVariableRep> {
	
	public static final String KEY_FIELD 				= "out_variable_sk";
	public static final String NAME_FIELD 				= "variable_nm";
	public static final String LABEL_FIELD 				= "label_txt";
	public static final String ROLLUP_CD_FIELD 			= "rollup_cd";
	public static final String MONETARY_FIELD 			= "monetary_flg";
	public static final String FOREIGN_EXCHANGE_FIELD 	= "foreign_exchange_flg";
	public static final String MODEL_GROUP_SK 			= "model_group_sk";
	public static final String MIP_PROGRAM_SK 			= "mip_program_sk";
	public static final String UDL_TEMPLATE_SK 			= "udl_template_sk";
	public static final String COMP_TYPE_CD_FIELD		= "comp_type_cd";
	public static final String ARRAY_LEN_CD_FIELD		= "array_len";
	
    @Override
    public OutputVariableRep mapRow(ResultSet rs, int rowNum)
            throws SQLException {
        OutputVariableRep pm = new OutputVariableRep();
        pm.setName(rs.getString(NAME_FIELD));
        pm.setLabel(rs.getString(LABEL_FIELD));
        // getBoolean returns false for SQL NULL, so missing flags read as false.
        pm.setMonetary(rs.getBoolean(MONETARY_FIELD));
        pm.setForeignExchange(rs.getBoolean(FOREIGN_EXCHANGE_FIELD));
        // Codes are parsed with enum valueOf, so a non-null code with no matching constant throws
        // IllegalArgumentException. wasNull is checked right after each read, so NULL leaves the
        // property unset.
        String rollupTypeStr = rs.getString(ROLLUP_CD_FIELD);
        if (!rs.wasNull()) {
        	pm.setRollupType(OutVarRollUpType.valueOf(rollupTypeStr));
        }
        String compTypeStr = rs.getString(COMP_TYPE_CD_FIELD);
        if (!rs.wasNull()) {
            pm.setComputationType(ComputationType.valueOf(compTypeStr));
        }
        // getInt gives 0 for NULL, so wasNull keeps a missing length distinct from a length of 0.
        int arrayLen = rs.getInt(ARRAY_LEN_CD_FIELD);
        if (!rs.wasNull()) {
        	pm.setArrayLength(arrayLen);
        }
        return pm;
    }

	/**
	 * Reports false when the name column is SQL NULL, which lets a caller recognize such rows
	 * before mapping them.
	 */
	public boolean hasData(ResultSet rs) throws SQLException{
		return rs.getString(NAME_FIELD) != null;
	}
}
