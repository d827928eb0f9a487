/*
 * Maps one variable row to the flat VariableRep. It reads every column whatever the variable type,
 * using the column names held in VariableMapper. Each type code is kept both as its raw text and
 * as an enum, and only when the column is non-empty. Nullable integer keys are set only when they
 * are not SQL NULL, so a missing value is not turned into 0.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.codegen.types.CalcType;
import com.ralnoro.risk.codegen.types.DataType;
import com.ralnoro.risk.codegen.types.FuncType;
import com.ralnoro.risk.codegen.types.VarType;
import com.ralnoro.risk.modimp.services.model.reps.VariableRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.RowMapper;

public class VariableRepMapper implements RowMapper<VariableRep> {


	public static final String VARIABLE_TABLE = "mim_variable";

	@Override
	public VariableRep mapRow(ResultSet rs, int rowNum) throws SQLException {
		
		VariableRep var = new VariableRep();
		var.setId(rs.getInt(VariableMapper.VARIABLE_KEY_FIELD));
		var.setOwnerModelId(rs.getInt(VariableMapper.VARIABLE_MODEL_KEY_FIELD));
		var.setName(rs.getString(VariableMapper.VARIABLE_NAME_FIELD));
		var.setDescription(rs.getString(VariableMapper.VARIABLE_DESC_FIELD));
		String strValue = rs.getString(VariableMapper.VARIABLE_TYPE_CD_FIELD);
		// A null or empty code leaves both the name and the enum unset; a non-empty code that
		// matches no constant throws IllegalArgumentException.
		if(StringUtils.isNotEmpty(strValue)) {
			var.setVariableTypeName(strValue);
			var.setVariableType(VarType.valueOf(strValue));
			VarType varType = VarType.valueOf(strValue);
			// Enterprise Miner input and output rows are reported as variableExpression, while the
			// type name keeps the raw code, e.g. name "emInput" with type variableExpression.
			if(VarType.emInput==varType || VarType.emOutput == varType){
				var.setVariableType(VarType.variableExpression);
			}
		}		
		strValue = rs.getString(VariableMapper.VARIABLE_CALC_TYPE_FIELD);
		if(StringUtils.isNotEmpty(strValue)) {
			var.setCalculationTypeName(strValue);
			var.setCalculationType(CalcType.valueOf(strValue));
		}
		strValue =rs.getString(VariableMapper.VARIABLE_DATA_TYPE_FIELD);
		if(StringUtils.isNotEmpty(strValue)) {
			var.setDataTypeName(strValue);
			var.setDataType(DataType.valueOf(strValue));
		}
		strValue =rs.getString(VariableMapper.VARIABLE_FUNCTION_TYPE_FIELD);
		if(StringUtils.isNotEmpty(strValue)) {
			var.setFuncTypeName(strValue);
			var.setFuncType(FuncType.valueOf(strValue));
		}
		// getBigDecimal returns null for SQL NULL, and that null is passed on as is.
		var.setCoefficient(rs.getBigDecimal(VariableMapper.VARIABLE_COEFFICIENT_FIELD));
		var.setConstValue(rs.getBigDecimal(VariableMapper.VARIABLE_CONST_FIELD));
		var.setParentVariableName(rs.getString(VariableMapper.VARIABLE_PARENT_NAME_DB_FIELD));
		// wasNull after getInt tells a NULL apart from a stored 0; NULL leaves the parent id
		// unset.
		int value = rs.getInt(VariableMapper.VARIABLE_PARENT_KEY_FIELD);
		if (!rs.wasNull()) {
			var.setParentVariableId(value);
		}
		var.setParentVariableName2(rs.getString(VariableMapper.VARIABLE_PARENT_NAME2_DB_FIELD));
		value = rs.getInt(VariableMapper.VARIABLE_PARENT_KEY2_FIELD);
		if (!rs.wasNull()) {
			var.setParentVariable2Id(value);
		}
		var.setBinValue( rs.getString(VariableMapper.VARIABLE_BIN_DEFINITION_FIELD));
		var.setTextExpression( rs.getString( VariableMapper.VARIABLE_EXPRESSION_FIELD));
		var.setTextExpression2(rs.getString(VariableMapper.VARIABLE_EXPRESSION2_FIELD));
		// Unlike the key columns, there is no NULL check here, so a NULL lag count becomes 0.
		var.setLagCount(rs.getInt(VariableMapper.VARIABLE_LAG_COUNT_FIELD));
		var.setKnotValue1(rs.getBigDecimal(VariableMapper.VARIABLE_KNOT_VALUE_FIELD));
		var.setKnotValue2(rs.getBigDecimal(VariableMapper.VARIABLE_KNOT_VALUE2_FIELD));
	    value = rs.getInt(VariableMapper.VARIABLE_PWL_GROUP_ID_FIELD);
		if (!rs.wasNull()) {
			var.setPwlGroupId(value);
		}
		var.setAgeIndexByExp(rs.getString(VariableMapper.AGE_INDEX_BY_EXP_FIELD));
		return var;
	}

}
