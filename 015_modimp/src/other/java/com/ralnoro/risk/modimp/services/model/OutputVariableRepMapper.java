/*
 * Maps an output variable row to an OutputVariableRep, leaving each optional code or length unset
 * when its column is NULL.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.services.model.reps.CompType;
import com.ralnoro.risk.modimp.services.model.reps.OutVarRollUpType;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class OutputVariableRepMapper implements RowMapper<OutputVariableRep> {
	
	  public static final String KEY_FIELD = "out_variable_sk";
	  public static final String NAME_FIELD = "variable_nm";
	  public static final String LABEL_FIELD = "label_txt";
	  public static final String ROLLUP_CD_FIELD = "rollup_cd";
	  public static final String MONETARY_FIELD = "monetary_flg";
	  public static final String FOREIGN_EXCHANGE_FIELD = "foreign_exchange_flg";
	  public static final String MODEL_GROUP_SK = "model_group_sk";
	  public static final String MIP_PROGRAM_SK = "mip_program_sk";
	  public static final String UDL_TEMPLATE_SK = "udl_template_sk";
      public static final String COMP_TYPE_CD_FIELD = "comp_type_cd";
      public static final String ARRAY_LEN_CD_FIELD = "array_len";

	public OutputVariableRep mapRow(ResultSet rs, int rowNum) throws SQLException {
		OutputVariableRep outputVariable = new OutputVariableRep();

		outputVariable.setName(rs.getString(NAME_FIELD));
		outputVariable.setLabel(rs.getString(LABEL_FIELD));
		// getBoolean returns false for NULL, so a missing flag reads as false.
		outputVariable.setMonetary(rs.getBoolean(MONETARY_FIELD));
		outputVariable.setForeignExchange(rs.getBoolean(FOREIGN_EXCHANGE_FIELD));
		String rollupTypeStr = rs.getString(ROLLUP_CD_FIELD);
		// wasNull is checked right after getString, before the next column is read; a NULL code
		// leaves the rollup type unset, while an unknown non-null code makes valueOf throw.
		if (!rs.wasNull()) {
			outputVariable.setRollupType(OutVarRollUpType.valueOf(rollupTypeStr));
		}
		String compTypeStr = rs.getString(COMP_TYPE_CD_FIELD);
		if (!rs.wasNull()) {
			outputVariable.setCompType(CompType.valueOf(compTypeStr));
		}
		// getInt gives 0 for NULL, so wasNull separates a real length of 0 from no length; when
		// NULL the array length keeps the value OutputVariableRep starts with.
		int arrayLen = rs.getInt(ARRAY_LEN_CD_FIELD);
		if (!rs.wasNull()) {
			outputVariable.setArrayLength(arrayLen);
		}

		return outputVariable;
	}

}
