/*
 * Turns one row of the variable table into the variable bean that matches the row's type code.
 * mapRow reads the name and type code first. createVariable then passes the row to a builder for
 * that type, which reads only that type's columns. After that, mapRow fills in the fields every
 * variable shares. The public column-name constants are also used by VariableRepMapper, so both
 * mappers read the same columns. Every code column is parsed with Enum.valueOf, so a stored code
 * must match an enum constant name exactly, or the row fails to map.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modinv.beans.variables.AbstractDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.beans.variables.BinDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.ConstantNumericVar;
import com.ralnoro.risk.codegen.beans.variables.EnterpriseMinerVar;
import com.ralnoro.risk.modinv.beans.variables.FuncDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear1dVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear2dVar;
import com.ralnoro.risk.modinv.beans.variables.PredefinedRootVar;
import com.ralnoro.risk.modinv.beans.variables.TextDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.UdlDefinedVar;
import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.modinv.rest.reps.types.DataType;
import com.ralnoro.risk.modinv.rest.reps.types.FuncType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.RowMapper;

/**
 * Extended RowMapper for Variables. This class will read the VarType from the
 * ResultSet, build the Variable of the matching type, and then fill in the
 * fields common to all Variables.
 */

public class VariableMapper implements RowMapper<AbstractVar> {
  public static final String VARIABLE_TABLE                   = "mim_variable";

  /**
   * Column names of the variable table, passed to every ResultSet lookup in this class and in
   * VariableRepMapper.
   */
  public static String       COEFFICIENT_FIELD                = "coefficient";
  public static String       VARIABLE_KEY_FIELD               = "variable_sk";
  public static String       VARIABLE_MODEL_KEY_FIELD         = "model_sk";
  public static String       VARIABLE_TYPE_CD_FIELD           = "variable_type_cd";
  public static String       VARIABLE_NAME_FIELD              = "variable_nm";
  public static String       VARIABLE_DESC_FIELD              = "variable_desc";
  public static String       VARIABLE_CALC_TYPE_FIELD         = "calculation_type_cd";
  public static String       VARIABLE_DATA_TYPE_FIELD         = "data_type_cd";

  public static String       VARIABLE_CONST_FIELD             = "constant_value";
  public static String       VARIABLE_EXPRESSION_FIELD        = "variable_expression";
  public static String       VARIABLE_EXPRESSION2_FIELD       = "variable_expression2";
  public static String       VARIABLE_BIN_DEFINITION_FIELD    = "bin_definition";
  public static String       VARIABLE_PARENT_NAME_FIELD       = "derived_from_variable_nm";
  public static String       VARIABLE_PARENT_NAME_DB_FIELD    = "parent_variable_nm";
  public static String       VARIABLE_PARENT_KEY_FIELD        = "parent_variable_sk";
  public static String       VARIABLE_KNOT_VALUE_FIELD        = "knot1_value";
  public static String       VARIABLE_PARENT_NAME2_FIELD      = "derived_from_variable2_nm";
  public static String       VARIABLE_PARENT_NAME2_DB_FIELD   = "parent_variable2_nm";
  public static String       VARIABLE_PARENT_KEY2_FIELD       = "parent_variable2_sk";
  public static String       VARIABLE_KNOT_VALUE2_FIELD       = "knot2_value";
  public static String       VARIABLE_FUNCTION_TYPE_FIELD     = "function_type_cd";
  public static String       VARIABLE_LAG_COUNT_FIELD         = "lag_count";
  public static String       VARIABLE_PWL_GROUP_ID_FIELD      = "pwl_group_id";
  public static String       VARIABLE_PWL_GROUP_NAME_FIELD    = "pwl_group_nm";
  public static String       VARIABLE_COEFFICIENT_FIELD       = "coefficient";
  public static String       AGE_INDEX_BY_EXP_FIELD           = "age_index_by_exp";

  @Override
  public AbstractVar mapRow(final ResultSet rs, final int row) throws SQLException {
    // The name is read before the bean exists so it can be passed to the type builders, and it is
    // set on the bean once the bean is built.
    final String varName = JdbcUtil.getString(rs, VARIABLE_NAME_FIELD);
    final String varTypeStr = JdbcUtil.getString(rs, VARIABLE_TYPE_CD_FIELD);
    final VarType varType = parseVarType(varTypeStr);

    // The bean must be built before the shared setters below run, because its concrete class
    // depends on the type code.
    final AbstractVar var = createVariable(rs, varName, varType);

    // rs.getInt returns 0 for a SQL NULL, so a missing key or model key arrives as 0.
    var.setDbKey(rs.getInt(VARIABLE_KEY_FIELD));
    var.setModelKey(rs.getInt(VARIABLE_MODEL_KEY_FIELD));
    var.setName(varName);
    final String desc = JdbcUtil.getString(rs, VARIABLE_DESC_FIELD);
    // The description is stored with leading and trailing whitespace removed.
    var.setDesc(desc.trim());

    final String calcTypeStr = JdbcUtil.getString(rs, VARIABLE_CALC_TYPE_FIELD);
    var.setCalcType(parseCalcType(calcTypeStr));

    // The age-index expression is read only for ageIndexed calculations; for any other calculation
    // type that column is ignored.
    if (CalcType.ageIndexed == var.getCalcType()) {
      final String ageIndexByExp = JdbcUtil.getString(rs, AGE_INDEX_BY_EXP_FIELD);
      var.setAgeIndexByExp(ageIndexByExp);
    }

    final String dataTypeStr = JdbcUtil.getString(rs, VARIABLE_DATA_TYPE_FIELD);
    // This runs after createVariable, so the data-type column replaces any data type a builder
    // set; for example, the num that createConstantVar sets is overwritten here.
    var.setDataType(parseDataType(dataTypeStr));

    return var;
  }

  /**
   * Picks the concrete bean class from the parsed type, and each case delegates to the builder
   * that reads that type's columns. A VarType constant without a case here reaches the default and
   * fails the whole row with IllegalArgumentException.
   */
  private AbstractVar createVariable(final ResultSet rs, final String varName, final VarType varType)
                                                                                                     throws SQLException {
    AbstractVar o;
    switch (varType) {
    case constant:
      o = createConstantVar(rs);
      break;
    case functionalDerived:
      o = createFunctionalDerivedVar(rs, varName);
      break;
    case predefinedRoot:
      o = createPredefinedRootVar(rs);
      break;
    case userDefined:
      // User-defined variables have no type-specific columns, so a bare bean is enough.
      o = new UdlDefinedVar();
      break;
    case variableExpression:
      o = createTextDerivedVar(rs, varName);
      break;
    case bin:
      o = createBinVar(rs, varName);
      break;
    case pwl1d:
      o = createPwl1dVar(rs, varName);
      break;
    case pwl2d:
      o = createPwl2dVar(rs, varName);
      break;
    // The two Enterprise Miner types share one builder and differ only in the type passed to its
    // constructor.
    case emInput:
      o = createEmVar(rs, varName, VarType.emInput);
      break;
    case emOutput:
      o = createEmVar(rs, varName, VarType.emOutput);
      break;
    default:
      throw new IllegalArgumentException("Unknown var type " + varType);
    }
    return o;
  }

  /**
   * The constant is read as a BigDecimal. When it is present the data type is set to num, but
   * mapRow later replaces it with the value from the data-type column.
   */
  private ConstantNumericVar createConstantVar(final ResultSet rs) throws SQLException {
    final ConstantNumericVar constVar = new ConstantNumericVar();
    constVar.setValue(JdbcUtil.readSqlBigDecimal(rs, VARIABLE_CONST_FIELD));
    if (constVar.getValue() != null) {
      constVar.setDataType(DataType.num);
    }
    return constVar;
  }

  /**
   * Copies the parent name from the parent_variable_nm column into the derived bean. Every derived
   * builder uses this method to get its parent.
   */
  private void loadParent(final ResultSet rs, final AbstractDerivedVar derivedVar,
                          final boolean isRequired, final String varName) throws SQLException {
    derivedVar.setParentName(JdbcUtil.getString(rs, VARIABLE_PARENT_NAME_DB_FIELD));
  }

  /**
   * Convenience overload that passes true as isRequired. The text-expression builder calls the
   * four-argument form with false instead.
   */
  private void loadParent(final ResultSet rs, final AbstractDerivedVar derivedVar,
                          final String varName) throws SQLException {
    loadParent(rs, derivedVar, true, varName);
  }

  /**
   * Builds a function-derived variable from its parent name, its function type and, for lag and
   * dif only, a lag count. The function-type code must name a FuncType constant exactly.
   */
  private FuncDerivedVar createFunctionalDerivedVar(final ResultSet rs, final String varName)
                                                                                             throws SQLException {
    final FuncDerivedVar functionVar = new FuncDerivedVar();

    loadParent(rs, functionVar, varName);

    final String valueStr = JdbcUtil.getString(rs, VARIABLE_FUNCTION_TYPE_FIELD);
    final FuncType functionType = parseFuncType(valueStr);
    functionVar.setFuncType(functionType);

    // For lag and dif type vars, the lag_count is read as well
    if (functionType.equals(FuncType.lag) || functionType.equals(FuncType.dif)) {
      // getInt yields 0 when lag_count is NULL, so a lag or dif row without a count gets a lag
      // count of 0.
      functionVar.setLagCount(rs.getInt(VARIABLE_LAG_COUNT_FIELD));
    }

    return functionVar;
  }

  private PredefinedRootVar createPredefinedRootVar(final ResultSet rs) throws SQLException {
    final PredefinedRootVar rootVar = new PredefinedRootVar();
    // Nothing type-specific to pull from the db
    return rootVar;
  }

  private TextDerivedVar createTextDerivedVar(final ResultSet rs, final String varName)
                                                                                        throws SQLException {
    final TextDerivedVar textExpressionVar = new TextDerivedVar();

    loadParent(rs, textExpressionVar, false, varName);

    // The raw expression text is stored as read, with no blank check, unlike the piecewise-linear
    // builders.
    textExpressionVar.setTextExpr(JdbcUtil.getString(rs, VARIABLE_EXPRESSION_FIELD));

    return textExpressionVar;
  }

  private BinDerivedVar createBinVar(final ResultSet rs, final String varName) throws SQLException {
    final BinDerivedVar binVar = new BinDerivedVar();

    loadParent(rs, binVar, varName);

    // The bin definition is stored as one string, exactly as read from the column.
    binVar.setBinDefinition(JdbcUtil.getString(rs, VARIABLE_BIN_DEFINITION_FIELD));

    return binVar;
  }

  private PiecewiseLinear1dVar createPwl1dVar(final ResultSet rs, final String varName)
                                                                                       throws SQLException {
    final PiecewiseLinear1dVar pwl1dVar = new PiecewiseLinear1dVar();

    loadParent(rs, pwl1dVar, varName);

    // A one-dimensional piecewise-linear variable takes one knot, a group id and a group name. A
    // NULL group id reads as 0.
    pwl1dVar.setKnot(JdbcUtil.readSqlBigDecimal(rs, VARIABLE_KNOT_VALUE_FIELD));
    pwl1dVar.setPwlGroupId(rs.getInt(VARIABLE_PWL_GROUP_ID_FIELD));
    pwl1dVar.setPwlGroupName(rs.getString(VARIABLE_PWL_GROUP_NAME_FIELD));
    final String varExpr1 = JdbcUtil.getString(rs, VARIABLE_EXPRESSION_FIELD);
    // A null or whitespace-only expression leaves the bean's text expression untouched rather than
    // setting it to blank.
    if (StringUtils.isNotBlank(varExpr1)) {
      pwl1dVar.setTextExpression(varExpr1);
    }

    return pwl1dVar;
  }

  private PiecewiseLinear2dVar createPwl2dVar(final ResultSet rs, final String varName)
                                                                                       throws SQLException {
    final PiecewiseLinear2dVar pwl2dVar = new PiecewiseLinear2dVar();

    loadParent(rs, pwl2dVar, varName);

    // The second parent, second knot and second expression come from the "2" columns, which mirror
    // the first-dimension columns.
    pwl2dVar.setParentName2(JdbcUtil.getString(rs, VARIABLE_PARENT_NAME2_DB_FIELD));
    pwl2dVar.setKnot1(JdbcUtil.readSqlBigDecimal(rs, VARIABLE_KNOT_VALUE_FIELD));
    pwl2dVar.setKnot2(JdbcUtil.readSqlBigDecimal(rs, VARIABLE_KNOT_VALUE2_FIELD));
    pwl2dVar.setPwlGroupId(rs.getInt(VARIABLE_PWL_GROUP_ID_FIELD));
    pwl2dVar.setPwlGroupName(rs.getString(VARIABLE_PWL_GROUP_NAME_FIELD));

    final String varExpr1 = JdbcUtil.getString(rs, VARIABLE_EXPRESSION_FIELD);
    if (StringUtils.isNotBlank(varExpr1)) {
      pwl2dVar.setTextExpression1(varExpr1);
    }
    final String varExpr2 = JdbcUtil.getString(rs, VARIABLE_EXPRESSION2_FIELD);
    // Each expression is checked on its own, so a row may set only the first expression, only the
    // second, both or neither.
    if (StringUtils.isNotBlank(varExpr2)) {
      pwl2dVar.setTextExpression2(varExpr2);
    }

    return pwl2dVar;
  }

  private EnterpriseMinerVar createEmVar(final ResultSet rs, final String varName,
                                         final VarType varType) throws SQLException {
    // The type is fixed at construction, so the same builder gives either an input or an output
    // bean.
    final EnterpriseMinerVar emVar = new EnterpriseMinerVar(varType);
    emVar.setTextExpr(JdbcUtil.getString(rs, VARIABLE_EXPRESSION_FIELD));
    return emVar;
  }

  /**
   * Enum.valueOf throws IllegalArgumentException for an unknown code and NullPointerException for
   * null, and either exception leaves mapRow without mapping the row.
   */
  public static VarType parseVarType(final String varTypeString) {
    return VarType.valueOf(varTypeString);
  }

  private static FuncType parseFuncType(final String funcTypeString) {
    return FuncType.valueOf(funcTypeString);
  }

  private static CalcType parseCalcType(final String calcTypeString) {
    return CalcType.valueOf(calcTypeString);
  }

  private static DataType parseDataType(final String dataTypeString) {
    return DataType.valueOf(dataTypeString);
  }
}
