/*
 * Maps a variable row to a flat representation that keeps each raw code string alongside its
 * parsed enum. It reuses VariableMapper's column constants. Unlike VariableMapper, it skips a code
 * column when that column is null or empty, and it reads every type-specific column whatever the
 * variable type, so columns that do not apply come through as null or 0.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.modinv.rest.reps.types.DataType;
import com.ralnoro.risk.modinv.rest.reps.types.FuncType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;
import com.ralnoro.risk.modimp.services.model.reps.VariableRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.RowMapper;

/**
 * RowMapper class for mapping the MIM_VARIABLE table to a Variable Representation.
 */
public class VariableRepMapper implements RowMapper<VariableRep> {
  public static final String VARIABLE_TABLE = "mim_variable";

  @Override
  public VariableRep mapRow(final ResultSet rs, final int rowNum) throws SQLException {
    final VariableRep var = new VariableRep();

    var.setSk(rs.getInt(VariableMapper.VARIABLE_KEY_FIELD));
    var.setOwnerModelId(rs.getInt(VariableMapper.VARIABLE_MODEL_KEY_FIELD));
    var.setName(rs.getString(VariableMapper.VARIABLE_NAME_FIELD));
    var.setDescription(rs.getString(VariableMapper.VARIABLE_DESC_FIELD));

    String strValue = rs.getString(VariableMapper.VARIABLE_TYPE_CD_FIELD);
    // A null or empty code leaves both the name and the enum unset, but a non-empty code that
    // names no constant still throws from valueOf.
    if (StringUtils.isNotEmpty(strValue)) {
      var.setVariableTypeName(strValue);
      var.setVariableType(VarType.valueOf(strValue));
      VarType varType = VarType.valueOf(strValue);

      // Special Case: emInput and emOutput are both reported as
      // VarType.variableExpression; the type name keeps the original value.
      if (VarType.emInput == varType || VarType.emOutput == varType) {
        // For example, a row coded emOutput yields the type name emOutput and the type
        // variableExpression.
        var.setVariableType(VarType.variableExpression);
      }
    }

    strValue = rs.getString(VariableMapper.VARIABLE_CALC_TYPE_FIELD);
    if (StringUtils.isNotEmpty(strValue)) {
      var.setCalculationTypeName(strValue);
      var.setCalculationType(CalcType.valueOf(strValue));
    }

    strValue = rs.getString(VariableMapper.VARIABLE_DATA_TYPE_FIELD);
    if (StringUtils.isNotEmpty(strValue)) {
      var.setDataTypeName(strValue);
      var.setDataType(DataType.valueOf(strValue));
    }

    strValue = rs.getString(VariableMapper.VARIABLE_FUNCTION_TYPE_FIELD);
    if (StringUtils.isNotEmpty(strValue)) {
      var.setFuncTypeName(strValue);
      var.setFuncType(FuncType.valueOf(strValue));
    }

    var.setCoefficient(rs.getBigDecimal(VariableMapper.VARIABLE_COEFFICIENT_FIELD));
    var.setConstValue(rs.getBigDecimal(VariableMapper.VARIABLE_CONST_FIELD));
    var.setParentVariableName(rs.getString(VariableMapper.VARIABLE_PARENT_NAME_DB_FIELD));
    var.setParentVariableName2(rs.getString(VariableMapper.VARIABLE_PARENT_NAME2_DB_FIELD));
    var.setBinValue(rs.getString(VariableMapper.VARIABLE_BIN_DEFINITION_FIELD));
    var.setTextExpression(rs.getString(VariableMapper.VARIABLE_EXPRESSION_FIELD));
    var.setTextExpression2(rs.getString(VariableMapper.VARIABLE_EXPRESSION2_FIELD));
    // getInt returns 0 for NULL here, so a missing lag count and a count of 0 look the same.
    var.setLagCount(rs.getInt(VariableMapper.VARIABLE_LAG_COUNT_FIELD));
    var.setKnotValue1(rs.getBigDecimal(VariableMapper.VARIABLE_KNOT_VALUE_FIELD));
    var.setKnotValue2(rs.getBigDecimal(VariableMapper.VARIABLE_KNOT_VALUE2_FIELD));

    int value = rs.getInt(VariableMapper.VARIABLE_PWL_GROUP_ID_FIELD);
    // wasNull reports on the most recently read column, so this check must come straight after the
    // getInt above. Without it a NULL group id would be set as 0.
    if (!rs.wasNull()) {
      var.setPwlGroupId(value);
    }

    strValue = rs.getString(VariableMapper.VARIABLE_PWL_GROUP_NAME_FIELD);
    // Same wasNull pattern, so a NULL group name leaves the field untouched instead of being set
    // to null.
    if (!rs.wasNull()) {
      var.setPwlGroupName(strValue);
    }

    var.setAgeIndexByExp(rs.getString(VariableMapper.AGE_INDEX_BY_EXP_FIELD));

    return var;
  }

}
