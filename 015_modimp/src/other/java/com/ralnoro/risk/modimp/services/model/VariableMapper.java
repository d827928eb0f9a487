/*
 * Builds a code-generation variable bean from one row of a variable query. The type code picks
 * which subclass is built and which type-specific columns are read. The columns common to every
 * type (keys, name, description, calculation type, optional age index expression and data type)
 * are then set on that object. The type, function, calculation and data type codes become enums
 * through valueOf, so a code that is not exactly a constant name makes the row throw
 * IllegalArgumentException. The column-name fields are public static and are also read by
 * VariableRepMapper and VariableExtractor.
 */
package com.ralnoro.risk.modimp.services.model;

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
import com.ralnoro.risk.codegen.beans.variables.UdlDefinedVar;
import com.ralnoro.risk.codegen.types.CalcType;
import com.ralnoro.risk.codegen.types.DataType;
import com.ralnoro.risk.codegen.types.FuncType;
import com.ralnoro.risk.codegen.types.VarType;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.RowMapper;

/**
 * column data is mapped and set from the jdbc result set into variable
 * objects
 */
public class VariableMapper implements RowMapper<AbstractVar> {

	public static final String VARIABLE_TABLE = "mim_variable";
	/**
	 * Read by VariableExtractor after mapRow, not by mapRow itself; it names the same column as
	 * VARIABLE_COEFFICIENT_FIELD.
	 */
	public static String COEFFICIENT_FIELD = "coefficient";
	
	// The following constants are the names used to map res table in the SQL to 
	// ResultSet field names
	public static String VARIABLE_KEY_FIELD = "variable_sk";
	public static String VARIABLE_MODEL_KEY_FIELD = "model_sk";
	public static String VARIABLE_TYPE_CD_FIELD = "variable_type_cd";
	public static String VARIABLE_NAME_FIELD = "variable_nm";
	public static String VARIABLE_DESC_FIELD = "variable_desc";
	public static String VARIABLE_CALC_TYPE_FIELD = "calculation_type_cd";
	public static String VARIABLE_DATA_TYPE_FIELD = "data_type_cd";
	public static String VARIABLE_CONST_FIELD = "constant_value";
	public static String VARIABLE_EXPRESSION_FIELD = "variable_expression";
	public static String VARIABLE_EXPRESSION2_FIELD = "variable_expression2";
	public static String VARIABLE_BIN_DEFINITION_FIELD = "bin_definition";
	/**
	 * Distinct from VARIABLE_PARENT_NAME_DB_FIELD, which is the parent name column that loadParent
	 * and VariableRepMapper read.
	 */
	public static String VARIABLE_PARENT_NAME_FIELD = "derived_from_variable_nm";
	public static String VARIABLE_PARENT_NAME_DB_FIELD = "parent_variable_nm";
	public static String VARIABLE_PARENT_KEY_FIELD = "parent_variable_sk";
	/**
	 * Used as the only knot of a pwl1d variable and as the first knot of a pwl2d variable.
	 */
	public static String VARIABLE_KNOT_VALUE_FIELD = "knot1_value";
	public static String VARIABLE_PARENT_NAME2_FIELD = "derived_from_variable2_nm";
	public static String VARIABLE_PARENT_NAME2_DB_FIELD = "parent_variable2_nm";
	public static String VARIABLE_PARENT_KEY2_FIELD = "parent_variable2_sk";
	public static String VARIABLE_KNOT_VALUE2_FIELD = "knot2_value";
	public static String VARIABLE_FUNCTION_TYPE_FIELD = "function_type_cd";
	/**
	 * Read here only for the lag and dif function types; VariableRepMapper reads it for every row.
	 */
	public static String VARIABLE_LAG_COUNT_FIELD = "lag_count";
	public static String VARIABLE_MEAN_FIELD = "mean";
	public static String VARIABLE_STANDARD_DEVIATION_FIELD = "standard_deviation";
	public static String VARIABLE_PWL_GROUP_ID_FIELD = "pwl_group_id";
	public static String VARIABLE_COEFFICIENT_FIELD = "coefficient";
	/**
	 * Read here only when the calculation type is ageIndexed.
	 */
	public static String AGE_INDEX_BY_EXP_FIELD = "age_index_by_exp";

	/**
	 * Creates the variable object for the current row of the result set;
	 * called once per row.
	 */
	@Override
	public AbstractVar mapRow(ResultSet rs, int row) throws SQLException {
		final String varName = JdbcUtil.getString(rs, VARIABLE_NAME_FIELD);
		final String varTypeStr = JdbcUtil.getString(rs, VARIABLE_TYPE_CD_FIELD);
		// Parsed before anything is built, so an unknown type code fails the row without creating
		// a bean.
		final VarType varType = parseVarType(varTypeStr);

		// now make sure the incoming variable is POJOed properly depending on the VARTYPE string attribute
		AbstractVar var = createVariable(rs, varName, varType);

		// getInt returns 0 for SQL NULL, so a NULL key or model key becomes 0.
		var.setDbKey(rs.getInt(VARIABLE_KEY_FIELD));
		var.setModelKey(rs.getInt(VARIABLE_MODEL_KEY_FIELD));		
		var.setName(varName);

		// this is removing whitespace characters from beginning and end 
		// in the variable description read from jdbc rs
		final String desc = JdbcUtil.getString(rs, VARIABLE_DESC_FIELD);
		// Surrounding whitespace is dropped, e.g. "  Score  " is stored as "Score".
		var.setDesc(desc.trim());

		final String calcTypeStr = JdbcUtil.getString(rs, VARIABLE_CALC_TYPE_FIELD);
		// Must be set before the check below, which compares the value already stored on the bean.
		var.setCalcType(parseCalcType(calcTypeStr));


		//check age index by expression field
		if(CalcType.ageIndexed==var.getCalcType()){
			final String ageIndexByExp=JdbcUtil.getString(rs, AGE_INDEX_BY_EXP_FIELD);
			var.setAgeIndexByExp(ageIndexByExp);
		}
	

		final String dataTypeStr = JdbcUtil.getString(rs, VARIABLE_DATA_TYPE_FIELD);
		// Set after createVariable, so the row's data_type_cd replaces any data type the subclass
		// factory set, including the num set for constants with a value.
		var.setDataType(parseDataType(dataTypeStr));


		return var;
	}

	// Parses the variable info from the DB based on the underlying variable type.
	private AbstractVar createVariable(ResultSet rs, String varName, VarType varType) throws SQLException {
		AbstractVar createdVar;
		// Each type-specific factory reads only its own columns; any VarType constant without a
		// case here reaches default and throws.
		switch (varType) {

		case constant:
			createdVar = createConstantVar(rs);
			break;

		case functionalDerived:
			createdVar = createFunctionalDerivedVar(rs, varName);
			break;

		case predefinedRoot:
			createdVar = createPredefinedRootVar(rs);
			break;
		case userDefined:
			// no special processing for User Defined (UDL) variables
			createdVar = new UdlDefinedVar();
			break;
		case variableExpression:
			createdVar = createTextDerivedVar(rs, varName);
			break;
		case bin:
			createdVar = createBinVar(rs, varName);
			break;
		case pwl1d:
			createdVar = createPwl1dVar(rs, varName);
			break;
		case pwl2d:
			createdVar = createPwl2dVar(rs, varName);
			break;
		// Both Enterprise Miner types share one factory, which records the type on the bean.
		case emInput:
			createdVar = createEmVar(rs, varName, VarType.emInput);
			break;
		case emOutput:
			createdVar = createEmVar(rs, varName, VarType.emOutput);
			break;
		default:
			throw new IllegalArgumentException("Unknown var type " + varType);
		}
		return createdVar;
	}

	private ConstantNumericVar createConstantVar(ResultSet rs) throws SQLException {

		ConstantNumericVar constVar = new ConstantNumericVar();
		constVar.setValue(JdbcUtil.readSqlBigDecimal(rs, VARIABLE_CONST_FIELD));
		if (constVar.getValue() != null) {
			// a numeric constant value implies a numeric data type
			constVar.setDataType(DataType.num);
		}
		return constVar;
	}

	/**
	 * Sets the first parent's key and name from parent_variable_sk and parent_variable_nm; a NULL
	 * key becomes 0 because getInt returns 0 for SQL NULL.
	 */
	private void loadParent(ResultSet rs, AbstractDerivedVar derivedVar, boolean isRequired, String varName) throws SQLException {
		derivedVar.setParentKey(rs.getInt(VARIABLE_PARENT_KEY_FIELD));
		derivedVar.setParentName(JdbcUtil.getString(rs,VARIABLE_PARENT_NAME_DB_FIELD));
	}

	// Loads the parent variable, marking it as required.
	private void loadParent(ResultSet rs, AbstractDerivedVar derivedVar, String varName) throws SQLException {
		loadParent(rs, derivedVar, true, varName);
	}

	private FuncDerivedVar createFunctionalDerivedVar(ResultSet rs, String varName) throws SQLException {
		FuncDerivedVar functionVar = new FuncDerivedVar();

		loadParent(rs, functionVar, varName);

		final String valueStr = JdbcUtil.getString(rs, VARIABLE_FUNCTION_TYPE_FIELD);
		final FuncType functionType = parseFuncType(valueStr);
		functionVar.setFuncType(functionType);

		final FuncType ft = functionType;
		// The lag count is read only for lag and dif; other function types keep the bean's
		// default.
		if (ft.equals(FuncType.lag) || ft.equals(FuncType.dif)) {
			int lag = rs.getInt(VARIABLE_LAG_COUNT_FIELD);
			functionVar.setLagCount(lag);
		}
		FuncDerivedVar dvar = functionVar;
		return dvar;
	}

	private PredefinedRootVar createPredefinedRootVar(ResultSet rs) throws SQLException {

		// Root variables have no type-specific columns, so the row is not read here.
		PredefinedRootVar rootVar = new PredefinedRootVar();

		return rootVar;
	}

	private TextDerivedVar createTextDerivedVar(ResultSet rs, String varName) throws SQLException {
		TextDerivedVar textExpressionVar = new TextDerivedVar();

		// Text-expression variables also carry a parent, but they pass false where bin, function
		// and pwl variables get true through the shorter overload.
		loadParent(rs, textExpressionVar, false, varName);

		textExpressionVar.setTextExpr(JdbcUtil.getString(rs, VARIABLE_EXPRESSION_FIELD));

		return textExpressionVar;
	}

	private BinDerivedVar createBinVar(ResultSet rs, String varName) throws SQLException {
		BinDerivedVar binVar = new BinDerivedVar();

		loadParent(rs, binVar, varName);

		binVar.setBinDefinition(JdbcUtil.getString(rs, VARIABLE_BIN_DEFINITION_FIELD));

		return binVar;
	}

	private PiecewiseLinear1dVar createPwl1dVar(ResultSet rs, String varName) throws SQLException {
		PiecewiseLinear1dVar pwl1dVar = new PiecewiseLinear1dVar();

		loadParent(rs, pwl1dVar, varName);

		// A NULL group id becomes 0 through getInt.
		pwl1dVar.setKnot(JdbcUtil.readSqlBigDecimal(rs, VARIABLE_KNOT_VALUE_FIELD));
		pwl1dVar.setPwlGroupId(rs.getInt(VARIABLE_PWL_GROUP_ID_FIELD));
		final String varExpr1 = JdbcUtil.getString(rs, VARIABLE_EXPRESSION_FIELD);
		// Null, empty or whitespace-only expressions leave the text expression unset.
		if (StringUtils.isNotBlank(varExpr1)) {
			pwl1dVar.setTextExpression(varExpr1);
		}

		return pwl1dVar;
	}

	private PiecewiseLinear2dVar createPwl2dVar(ResultSet rs, String varName) throws SQLException {
		PiecewiseLinear2dVar pwl2dVar = new PiecewiseLinear2dVar();

		loadParent(rs, pwl2dVar, varName);

		// The second parent is read directly from the *2 columns, since loadParent only fills the
		// first.
		pwl2dVar.setParentKey2(rs.getInt(VARIABLE_PARENT_KEY2_FIELD));
		pwl2dVar.setParentName2(JdbcUtil.getString(rs,VARIABLE_PARENT_NAME2_DB_FIELD));
		pwl2dVar.setKnot1(JdbcUtil.readSqlBigDecimal(rs, VARIABLE_KNOT_VALUE_FIELD));
		pwl2dVar.setKnot2(JdbcUtil.readSqlBigDecimal(rs, VARIABLE_KNOT_VALUE2_FIELD));
		pwl2dVar.setPwlGroupId(rs.getInt(VARIABLE_PWL_GROUP_ID_FIELD));

		final String varExpr1 = JdbcUtil.getString(rs, VARIABLE_EXPRESSION_FIELD);
		if (StringUtils.isNotBlank(varExpr1)) {
			pwl2dVar.setTextExpression1(varExpr1);
		}
		// Each expression is checked on its own, so one can be set without the other.
		final String varExpr2 = JdbcUtil.getString(rs, VARIABLE_EXPRESSION2_FIELD);
		if (StringUtils.isNotBlank(varExpr2)) {
			pwl2dVar.setTextExpression2(varExpr2);
		}

		return pwl2dVar;
	}

	private EnterpriseMinerVar createEmVar(ResultSet rs, String varName, VarType varType) throws SQLException {
		// No parent is loaded for these variables; only the expression column is read.
		EnterpriseMinerVar emVar = new EnterpriseMinerVar(varType);

		emVar.setTextExpr(JdbcUtil.getString(rs, VARIABLE_EXPRESSION_FIELD));

		return emVar;
	}

	// returns the VarType enum value named by the given string
	public static VarType parseVarType(String varTypeString) {
		return VarType.valueOf(varTypeString);
	}

	private static FuncType parseFuncType(String funcTypeString) {
		return FuncType.valueOf(funcTypeString);
	}

	private static CalcType parseCalcType(String calcTypeString) {
		return CalcType.valueOf(calcTypeString);
	}

	private static DataType parseDataType(String dataTypeString) {
		return DataType.valueOf(dataTypeString);
	}

}
