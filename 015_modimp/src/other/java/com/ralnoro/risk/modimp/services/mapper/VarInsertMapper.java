/*
 * Builds the column list, the matching named-parameter list and the bound values for an SQL INSERT
 * of one model variable. fillInsertSqlMaps appends the columns shared by every variable, then
 * switches on the variable type to a fillMap overload that appends type-specific columns. Most
 * derived types first call fillDerivedVarMap for their parent columns. The caller supplies both
 * lists and the parameter source, and each method only appends to them, so one pass collects all
 * entries for a single row.
 */
package com.ralnoro.risk.modimp.services.mapper;

import com.ralnoro.risk.codegen.beans.variables.AbstractDerivedVar;
import com.ralnoro.risk.codegen.beans.variables.AbstractVar;
import com.ralnoro.risk.codegen.beans.variables.BinDerivedVar;
import com.ralnoro.risk.codegen.beans.variables.ConstantNumericVar;
import com.ralnoro.risk.codegen.beans.variables.EnterpriseMinerVar;
import com.ralnoro.risk.codegen.beans.variables.FuncDerivedVar;
import com.ralnoro.risk.codegen.beans.variables.PiecewiseLinear1dVar;
import com.ralnoro.risk.codegen.beans.variables.PiecewiseLinear2dVar;
import com.ralnoro.risk.codegen.beans.variables.PredefinedRootVar;
import com.ralnoro.risk.codegen.beans.variables.TextDerivedVar;
import com.ralnoro.risk.codegen.types.FuncType;
import com.ralnoro.risk.codegen.types.VarType;
import com.ralnoro.risk.modimp.services.model.VariableMapper;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Appends column names, ":"-prefixed parameter names and their values in step; all three must keep
 * the same order.
 */
public class VarInsertMapper {

  /**
   * Prefixed only to the entries in sqlParamKeys, while addValue takes the bare name, so ":name"
   * in the statement text binds to the value stored under "name".
   */
  static final String sqlParamSymbol = ":";

  /**
   * Appends seven common triples, or eight when the variable already exists, then the
   * type-specific ones. For example, a new constant with value 1.5 ends with eight columns: the
   * seven common ones plus the constant. getVarType, getCalcType and getDataType must not return
   * null, because name() is called on each result.
   */
  public void fillInsertSqlMaps(AbstractVar var, List<String> columnNames, List<String> sqlParamKeys, MapSqlParameterSource map) {
    // Only an existing variable gets an explicit key; a new one leaves the key to the database.
    if (!var.isNew()) {
      columnNames.add(VariableMapper.VARIABLE_KEY_FIELD);
      sqlParamKeys.add(sqlParamSymbol + "key");
      map.addValue("key", var.getDbKey());
    }

    columnNames.add(VariableMapper.VARIABLE_MODEL_KEY_FIELD);
    sqlParamKeys.add(sqlParamSymbol + "modelKey");
    map.addValue("modelKey", var.getModelKey());

    VarType varType = var.getVarType();

    columnNames.add(VariableMapper.VARIABLE_TYPE_CD_FIELD);
    sqlParamKeys.add(sqlParamSymbol + "varType");
    // The enum name is stored, so renaming an enum constant changes the stored code.
    map.addValue("varType", varType.name());

    columnNames.add(VariableMapper.VARIABLE_NAME_FIELD);
    sqlParamKeys.add(sqlParamSymbol + "name");
    map.addValue("name", var.getName());

    columnNames.add(VariableMapper.VARIABLE_DESC_FIELD);
    sqlParamKeys.add(sqlParamSymbol + "desc");
    map.addValue("desc", var.getDesc());

    columnNames.add(VariableMapper.VARIABLE_CALC_TYPE_FIELD);
    sqlParamKeys.add(sqlParamSymbol + "calcType");
    // Like varType, calcType and dataType are stored by constant name, so renaming those enum
    // constants also changes the stored codes.
    map.addValue("calcType", var.getCalcType().name());

    columnNames.add(VariableMapper.AGE_INDEX_BY_EXP_FIELD);
    sqlParamKeys.add(sqlParamSymbol + "ageIndexByExp");
    // Bound exactly as the getter returns it, with no conversion or null check.
    map.addValue("ageIndexByExp", var.getAgeIndexByExp());

    columnNames.add(VariableMapper.VARIABLE_DATA_TYPE_FIELD);
    sqlParamKeys.add(sqlParamSymbol + "dataType");
    map.addValue("dataType", var.getDataType().name());
    // The cast in each case relies on getVarType matching the concrete class; a mismatch throws
    // ClassCastException. Types with no case add no extra columns.
    switch (varType) {
    case constant:
      fillMap((ConstantNumericVar) var, columnNames, sqlParamKeys, map);
      break;
    case predefinedRoot:
      fillMap((PredefinedRootVar) var, columnNames, sqlParamKeys, map);
      break;
    case functionalDerived:
      fillMap((FuncDerivedVar) var, columnNames, sqlParamKeys, map);
      break;
    case bin:
      fillMap((BinDerivedVar) var, columnNames, sqlParamKeys, map);
      break;
    case pwl1d:
      fillMap((PiecewiseLinear1dVar) var, columnNames, sqlParamKeys, map);
      break;
    case pwl2d:
      fillMap((PiecewiseLinear2dVar) var, columnNames, sqlParamKeys, map);
      break;
    case variableExpression:
      fillMap((TextDerivedVar) var, columnNames, sqlParamKeys, map);
      break;
    // Both Enterprise Miner types share one class and one set of columns, so only the varType
    // column tells them apart.
    case emInput:
    case emOutput:
      fillMap((EnterpriseMinerVar) var, columnNames, sqlParamKeys, map);
      break;
    default:
      break;
    }
  }

  /**
   * Adds at most one column and never calls fillDerivedVarMap, so a constant has no parent
   * columns.
   */
  public void fillMap(ConstantNumericVar var, List<String> columnNames, List<String> sqlParamKeys, MapSqlParameterSource map) {
    BigDecimal bd = var.getValue();
    // A null constant adds no column, so the database default applies.
    if (bd != null) {
      columnNames.add(VariableMapper.VARIABLE_CONST_FIELD);
      sqlParamKeys.add(sqlParamSymbol + "constantValue");
      map.addValue("constantValue", bd);
    }
  }

  /**
   * Appends nothing, so a predefinedRoot variable is inserted with only the common columns.
   */
  public void fillMap(PredefinedRootVar var, List<String> columnNames, List<String> sqlParamKeys, MapSqlParameterSource map) {

  }

  /**
   * Parent key and name are written only for new variables.
   */
  public void fillDerivedVarMap(AbstractDerivedVar var, List<String> columnNames, List<String> sqlParamKeys, MapSqlParameterSource map) {
    // The parent columns come right after the common ones, before any column the calling overload
    // adds.
    if (var.isNew()) {
      columnNames.add(VariableMapper.VARIABLE_PARENT_KEY_FIELD);
      sqlParamKeys.add(sqlParamSymbol + "parentKey");
      map.addValue("parentKey", var.getParentKey());

      columnNames.add(VariableMapper.VARIABLE_PARENT_NAME_DB_FIELD);
      sqlParamKeys.add(sqlParamSymbol + "parentName");
      map.addValue("parentName", var.getParentName());
    }
  }

  /**
   * Writes the parent columns first, then the function type, then the lag count for lag or dif
   * only. For example, a new lag variable gives 7 common + parentKey, parentName, functionType and
   * lagCount = 11 columns. getFuncType must not return null, because name() and equals are called
   * on it.
   */
  public void fillMap(FuncDerivedVar var, List<String> columnNames, List<String> sqlParamKeys, MapSqlParameterSource map) {
    fillDerivedVarMap(var, columnNames, sqlParamKeys, map);

    FuncType functionType = var.getFuncType();

    columnNames.add(VariableMapper.VARIABLE_FUNCTION_TYPE_FIELD);
    sqlParamKeys.add(sqlParamSymbol + "functionType");
    map.addValue("functionType", functionType.name());

    // Lag count is stored only for lag and dif functions.
    if (functionType.equals(FuncType.lag) || functionType.equals(FuncType.dif)) {
      columnNames.add(VariableMapper.VARIABLE_LAG_COUNT_FIELD);
      sqlParamKeys.add(sqlParamSymbol + "lagCount");
      map.addValue("lagCount", var.getLagCount());
    }

  }

  /** An Enterprise Miner variable keeps only the expression that maps it. */
  public void fillMap(EnterpriseMinerVar var, List<String> columnNames, List<String> sqlParamKeys, MapSqlParameterSource map) {
    // Unlike the derived overloads, this does not call fillDerivedVarMap, so no parent columns are
    // written even for a new variable.
    columnNames.add(VariableMapper.VARIABLE_EXPRESSION_FIELD);
    sqlParamKeys.add(sqlParamSymbol + "varExpression");
    map.addValue("varExpression", var.getTextExpr());
  }

  /**
   * Uses the same "varExpression" key as the Enterprise Miner overload. Both never run for one
   * variable, because the switch takes a single case.
   */
  public void fillMap(TextDerivedVar var, List<String> columnNames, List<String> sqlParamKeys, MapSqlParameterSource map) {
    fillDerivedVarMap(var, columnNames, sqlParamKeys, map);
    columnNames.add(VariableMapper.VARIABLE_EXPRESSION_FIELD);
    sqlParamKeys.add(sqlParamSymbol + "varExpression");
    map.addValue("varExpression", var.getTextExpr());
  }

  public void fillMap(BinDerivedVar var, List<String> columnNames, List<String> sqlParamKeys, MapSqlParameterSource map) {
    fillDerivedVarMap(var, columnNames, sqlParamKeys, map);
    // The bin definition is bound without a blank check, so a null or empty value is still
    // written, unlike the piecewise-linear expressions.
    columnNames.add(VariableMapper.VARIABLE_BIN_DEFINITION_FIELD);
    sqlParamKeys.add(sqlParamSymbol + "binDefinition");
    map.addValue("binDefinition", var.getBinDefinition());
  }

  /**
   * Knot value and group id are always added, and the expression only when it is not blank. For
   * example, a new variable with a blank expression gives 7 common + 2 parent + 2 = 11 columns.
   */
  public void fillMap(PiecewiseLinear1dVar var, List<String> columnNames, List<String> sqlParamKeys, MapSqlParameterSource map) {
    fillDerivedVarMap(var, columnNames, sqlParamKeys, map);

    columnNames.add(VariableMapper.VARIABLE_KNOT_VALUE_FIELD);
    sqlParamKeys.add(sqlParamSymbol + "knotValue");
    map.addValue("knotValue", var.getKnot());

    columnNames.add(VariableMapper.VARIABLE_PWL_GROUP_ID_FIELD);
    sqlParamKeys.add(sqlParamSymbol + "pwlGroupId");
    map.addValue("pwlGroupId", var.getPwlGroupId());

    String varExpression = var.getTextExpression();
    // Blank expressions are left out and not stored as empty text.
    if (StringUtils.isNotBlank(varExpression)) {
      columnNames.add(VariableMapper.VARIABLE_EXPRESSION_FIELD);
      sqlParamKeys.add(sqlParamSymbol + "varExpression");
      map.addValue("varExpression", var.getTextExpression());
    }
  }

  /**
   * Adds up to nine extra columns: two parent columns, two knots, the group id, two optional
   * expressions and two second-parent columns. For example, an existing variable with both
   * expressions gives 8 common + knotValue, knotValue2, pwlGroupId and two expressions = 13
   * columns.
   */
  public void fillMap(PiecewiseLinear2dVar var, List<String> columnNames, List<String> sqlParamKeys, MapSqlParameterSource map) {
    fillDerivedVarMap(var, columnNames, sqlParamKeys, map);
    columnNames.add(VariableMapper.VARIABLE_KNOT_VALUE_FIELD);
    sqlParamKeys.add(sqlParamSymbol + "knotValue");
    // The first knot uses the same column and key name ("knotValue") as the one-dimensional form,
    // and the second knot has its own column.
    map.addValue("knotValue", var.getKnot1());

    columnNames.add(VariableMapper.VARIABLE_KNOT_VALUE2_FIELD);
    sqlParamKeys.add(sqlParamSymbol + "knotValue2");
    map.addValue("knotValue2", var.getKnot2());

    columnNames.add(VariableMapper.VARIABLE_PWL_GROUP_ID_FIELD);
    sqlParamKeys.add(sqlParamSymbol + "pwlGroupId");
    map.addValue("pwlGroupId", var.getPwlGroupId());

    String varExpression1 = var.getTextExpression1();
    if (StringUtils.isNotBlank(varExpression1)) {
      columnNames.add(VariableMapper.VARIABLE_EXPRESSION_FIELD);
      // varExpression1 goes to the same expression column the one-dimensional form uses.
      sqlParamKeys.add(sqlParamSymbol + "varExpression1");
      map.addValue("varExpression1", varExpression1);
    }

    String varExpression2 = var.getTextExpression2();
    if (StringUtils.isNotBlank(varExpression2)) {
      // The second expression is checked on its own, so either expression, both or neither may
      // appear in the insert.
      columnNames.add(VariableMapper.VARIABLE_EXPRESSION2_FIELD);
      sqlParamKeys.add(sqlParamSymbol + "varExpression2");
      map.addValue("varExpression2", varExpression2);
    }

    // The second parent is written only for new variables, like the first in fillDerivedVarMap.
    if (var.isNew()) {
      // These columns are appended last, after the expressions. Position only has to match across
      // the three collections, not follow any table column order.
      columnNames.add(VariableMapper.VARIABLE_PARENT_KEY2_FIELD);
      sqlParamKeys.add(sqlParamSymbol + "parentKey2");
      map.addValue("parentKey2", var.getParentKey2());

      columnNames.add(VariableMapper.VARIABLE_PARENT_NAME2_DB_FIELD);
      sqlParamKeys.add(sqlParamSymbol + "parentName2");
      map.addValue("parentName2", var.getParentName2());
    }

  }

}
