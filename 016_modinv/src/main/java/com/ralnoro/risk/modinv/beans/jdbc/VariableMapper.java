/*
 * Turns the current row of a variable result set into a typed AbstractVar. mapRow reads and checks
 * the name, parses the type code and hands off to one creation helper per type, which reads that
 * type's own columns. mapRow then fills the shared fields: keys, name, description, calculation
 * type and data type. readFromDBFlag, set before mapRow runs, picks between two column sets:
 * stored rows carry surrogate keys and parent_variable names, while import rows carry derived_from
 * names that are checked as SAS names. The parse helpers map codes to enums and wrap bad values in
 * a RuntimeException holding an ImportModelsException.
 */
package com.ralnoro.risk.modinv.beans.jdbc;

import com.ralnoro.risk.modinv.beans.variables.AbstractDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.beans.variables.BinDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.ConstantNumericVar;
import com.ralnoro.risk.modinv.beans.variables.FuncDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear1dVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear2dVar;
import com.ralnoro.risk.modinv.beans.variables.PredefinedRootVar;
import com.ralnoro.risk.modinv.beans.variables.TextDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.UdlDefinedVar;
import com.ralnoro.risk.modinv.common.CollectionUtils;
import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.modinv.rest.reps.types.DataType;
import com.ralnoro.risk.modinv.rest.reps.types.FuncType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;
import com.ralnoro.risk.modinv.services.ImportModelsException;
import com.ralnoro.risk.modinv.services.MimErrorType;
import com.ralnoro.risk.modinv.util.Messages;

import java.sql.ResultSet;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.RowMapper;

public class VariableMapper extends LoadBaseMapper implements RowMapper<AbstractVar> {

	public  static final String VARIABLE_TABLE									= "mim_variable";

	/**
	 * Column names read by this mapper and by LoadBaseMapper's read helpers; COEFFICIENT_FIELD is
	 * not read here but by VariableExtractor, which reads it from the same row after mapRow.
	 */
	public  static String COEFFICIENT_FIELD								= "coefficient";
	public  static String VARIABLE_KEY_FIELD							= "variable_sk";
	public  static String VARIABLE_MODEL_KEY_FIELD						= "model_sk";
	public  static String VARIABLE_TYPE_CD_FIELD						= "variable_type_cd";
	public  static String VARIABLE_NAME_FIELD							= "variable_nm";
	public  static String VARIABLE_DESC_FIELD							= "variable_desc";
	public  static String VARIABLE_CALC_TYPE_FIELD						= "calculation_type_cd";
	public  static String VARIABLE_DATA_TYPE_FIELD						= "data_type_cd";
	public  static String VARIABLE_CONST_FIELD							= "constant_value";
	public  static String VARIABLE_EXPRESSION_FIELD						= "variable_expression";
	public  static String VARIABLE_EXPRESSION2_FIELD					= "variable_expression2";
	public  static String VARIABLE_BIN_DEFINITION_FIELD					= "bin_definition";
	public  static String VARIABLE_PARENT_NAME_FIELD					= "derived_from_variable_nm";
	public  static String VARIABLE_PARENT_NAME_DB_FIELD					= "parent_variable_nm";
	public  static String VARIABLE_PARENT_KEY_FIELD						= "parent_variable_sk";
	public  static String VARIABLE_KNOT_VALUE_FIELD						= "knot1_value";
	public  static String VARIABLE_PARENT_NAME2_FIELD					= "derived_from_variable2_nm";
	public  static String VARIABLE_PARENT_NAME2_DB_FIELD				= "parent_variable2_nm";
	public  static String VARIABLE_PARENT_KEY2_FIELD					= "parent_variable2_sk";
	public  static String VARIABLE_KNOT_VALUE2_FIELD					= "knot2_value";
	public  static String VARIABLE_FUNCTION_TYPE_FIELD					= "function_type_cd";
	public  static String VARIABLE_CROSS_CLASS_FLAG_FIELD				= "cross_class_variable_flg";
	public  static String VARIABLE_LAG_COUNT_FIELD						= "lag_count";
	public  static String VARIABLE_MEAN_FIELD							= "mean";
	public  static String VARIABLE_STANDARD_DEVIATION_FIELD				= "standard_deviation";
	public  static String VARIABLE_PWL_GROUP_ID_FIELD					= "pwl_group_id";
	
	/**
	 * Defaults to stored-row mode; false switches key and parent reading to the import column
	 * names.
	 */
	private boolean readFromDBFlag = true;

	/**
	 * @param readFromDBEnabled set to true if processing reading from the database, otherwise false
	 */
	public void setReadFromDBFlag(boolean readFromDBEnabled) {
		this.readFromDBFlag = readFromDBEnabled;
	}

	/**
	 * @param rs - result set
	 * @param row - row number
	 * @NotNull
	 * @return a variable for the current row
	 */
	@Override
	public AbstractVar mapRow(ResultSet rs, int row) {
		AbstractVar var = null;

		String varName = "";
		// The name is read and checked first, so a bad name is reported before any error about the
		// type or the type-specific columns.
		varName = readSqlString(rs, VARIABLE_NAME_FIELD, true, "vars");
		ImportHelper.checkValidSasName(varName, String.format(Messages.getString("MimLoadData.error.badVariableName.fmt"), varName));


		String varTypeStr = readSqlString(rs, VARIABLE_TYPE_CD_FIELD, true, "vars");
		// Type codes must match a VarType constant exactly, because parseVarType uses valueOf.
		VarType varType = parseVarType(varTypeStr);

		switch (varType) {
		case constant:
			var = createConstantVar(rs);
			break;
		case functionalDerived:
			var = createFunctionalDerivedVar(rs, varName);
			break;
		case predefinedRoot:
			var = createPredefinedRootVar(rs);
			break;
		case userDefined:
			var = new UdlDefinedVar();
			break;
		case variableExpression:
			var = createTextDerivedVar(rs, varName);
			break;
		case bin:
			var = createBinVar(rs, varName);
			break;
		case pwl1d:
			var = createPwl1dVar(rs, varName);
			break;
		case pwl2d:
			var = createPwl2dVar(rs, varName);
				break;
		default:
			break;
		}

		// Only stored rows have the variable_sk and model_sk columns, so import rows leave the
		// keys unset.
		if (readFromDBFlag) {
			var.setDbKey(readSqlInt(rs, VARIABLE_KEY_FIELD, true, "vars"));
			var.setModelKey(readSqlInt(rs, VARIABLE_MODEL_KEY_FIELD, true, "vars"));
		}
		var.setName(varName);

		// things with default values
		// Convert null desc to blank
		String desc = readSqlString(rs, VARIABLE_DESC_FIELD, false, "vars");
		// A missing description becomes an empty string, so trim never sees null and the stored
		// description is never null.
		if (desc == null)     desc = "";
		var.setDesc(desc.trim());

		String calcTypeStr = readSqlString(rs, VARIABLE_CALC_TYPE_FIELD, true, "vars");
		// The calculation and data type codes are read last and parsed with their own aliases, for
		// example "static" to staticCalc and "CHAR" to character.
		var.setCalcType(parseCalcType(calcTypeStr));

		String dataTypeStr = readSqlString(rs, VARIABLE_DATA_TYPE_FIELD, true, "vars");
		var.setDataType(parseDataType(dataTypeStr));

		return var;
	}

	// the variable creation helpers
	/***
	 * @NotNull
	 */
	private ConstantNumericVar createConstantVar(ResultSet rs) {
		ConstantNumericVar constVar = new ConstantNumericVar();
		// Reads the constant_value column and sets the data type to num only when a value came
		// back; mapRow later sets the data type again from data_type_cd.
		constVar.setValue(readSqlBigDecimal(rs, VARIABLE_CONST_FIELD, true, "vars"));
		if (constVar.getValue() != null) {
			constVar.setDataType(DataType.num);
		}
		return constVar;
	}

	/**
	 * Shared parent loading for derived variables. In stored-row mode it reads the parent key and
	 * parent_variable_nm. In import mode it reads derived_from_variable_nm and checks it as a SAS
	 * name only when isRequired, so an optional parent that is absent is passed through unchecked.
	 */
	private void loadParent(ResultSet rs, AbstractDerivedVar derivedVar, boolean isRequired, String varName) {
		if (readFromDBFlag) {
			derivedVar.setParentKey(readSqlInt(rs, VARIABLE_PARENT_KEY_FIELD, isRequired, "vars"));
			derivedVar.setParentName(readSqlString(rs, VARIABLE_PARENT_NAME_DB_FIELD, isRequired, "vars"));
		} else {
			String parentName = readSqlString(rs, VARIABLE_PARENT_NAME_FIELD, isRequired, "vars");
			if (isRequired) {
				ImportHelper.checkValidSasName(parentName, String.format(Messages.getString("MimLoadData.error.badVariableParentName.fmt"), parentName, varName));
			}
			derivedVar.setParentName(parentName);
		}
	}

	/**
	 * Convenience form that treats the parent as required; used by the functional, bin and
	 * piecewise helpers.
	 */
	private void loadParent(ResultSet rs, AbstractDerivedVar derivedVar, String varName) {
		loadParent(rs, derivedVar, true, varName);
	}

	/*** @NotNull */
	private FuncDerivedVar createFunctionalDerivedVar(ResultSet rs, String varName) {
		FuncDerivedVar functionVar = new FuncDerivedVar();
		loadParent(rs, functionVar, varName);

		String valueStr = readSqlString(rs, VARIABLE_FUNCTION_TYPE_FIELD, true, "vars");
		FuncType functionType = parseFuncType(valueStr);
		functionVar.setFuncType(functionType);

		// Only lag and dif need a lag count, so lag_count is read for these two function types
		// only; lagReturn and the others never touch that column.
		if( functionType.equals(FuncType.lag) || functionType.equals(FuncType.dif)  ) {
			functionVar.setLagCount(readSqlInt(rs, VARIABLE_LAG_COUNT_FIELD, true, "vars"));
		}

		return functionVar;
	}

	/*** @NotNull */
	private PredefinedRootVar createPredefinedRootVar(ResultSet rs) {
		PredefinedRootVar rootVar = new PredefinedRootVar();

		// The cross-class flag is read as an optional column; no parent is loaded for root
		// variables.
		boolean crossClassFlag = readSqlBoolean(rs, VARIABLE_CROSS_CLASS_FLAG_FIELD, false, "vars");
		rootVar.setCrossClass(crossClassFlag);

		return rootVar;
	}

	/*** @NotNull */
	private TextDerivedVar createTextDerivedVar(ResultSet rs, String varName) {
		TextDerivedVar textExpressionVar = new TextDerivedVar();
		// A text expression may stand without a parent, so the parent is optional here, while the
		// expression itself is read as required.
		loadParent(rs, textExpressionVar, false, varName);
		textExpressionVar.setTextExpr(readSqlString(rs, VARIABLE_EXPRESSION_FIELD, true, "vars"));
		return textExpressionVar;
	}

	/*** @NotNull */
	private BinDerivedVar createBinVar(ResultSet rs, String varName) {
		BinDerivedVar binVar = new BinDerivedVar();
		loadParent(rs, binVar, varName);
		binVar.setBinDefinition(readSqlString(rs, VARIABLE_BIN_DEFINITION_FIELD, true, "vars"));
		return binVar;
	}

	/*** @NotNull */
	private PiecewiseLinear1dVar createPwl1dVar(ResultSet rs, String varName) {
		PiecewiseLinear1dVar pwl1dVar = new PiecewiseLinear1dVar();
		loadParent(rs, pwl1dVar, varName);

		// The knot is optional but the group id is required. The expression is set only when
		// StringUtils.isNotBlank holds, so a value of "  " leaves the text expression unset.
		pwl1dVar.setKnot(readSqlBigDecimal(rs, VARIABLE_KNOT_VALUE_FIELD, false, "vars"));

		pwl1dVar.setPwlGroupId(readSqlInt(rs, VARIABLE_PWL_GROUP_ID_FIELD, true, "vars"));

		String varExpr1 = readSqlString(rs, VARIABLE_EXPRESSION_FIELD, false, "vars");
		if(StringUtils.isNotBlank(varExpr1)) {
			pwl1dVar.setTextExpression(varExpr1);;
		}

		return pwl1dVar;
	}

	/*** @NotNull */
	private PiecewiseLinear2dVar createPwl2dVar(ResultSet rs, String varName) {
		PiecewiseLinear2dVar pwl2dVar = new PiecewiseLinear2dVar();
		loadParent(rs, pwl2dVar, varName);
		
		// The second parent follows the same stored-versus-import split as loadParent, but here it
		// is always required and, on import, always checked as a SAS name.
		if (readFromDBFlag) {
			pwl2dVar.setParentKey2(readSqlInt(rs, VARIABLE_PARENT_KEY2_FIELD, true, "vars"));
			pwl2dVar.setParentName2(readSqlString(rs, VARIABLE_PARENT_NAME2_DB_FIELD, true, "vars"));
		} else {
			String parent2Name = readSqlString(rs, VARIABLE_PARENT_NAME2_FIELD, true, "vars");
			ImportHelper.checkValidSasName(parent2Name, String.format(Messages.getString("MimLoadData.error.badVariableParentName.fmt"), parent2Name, varName));
			pwl2dVar.setParentName2(parent2Name);
		}
		
		// Both knots are optional, and each expression is set on its own only when not blank, so
		// one of them may be present without the other.
		pwl2dVar.setKnot1(readSqlBigDecimal(rs, VARIABLE_KNOT_VALUE_FIELD, false, "vars"));
		pwl2dVar.setKnot2(readSqlBigDecimal(rs, VARIABLE_KNOT_VALUE2_FIELD, false, "vars"));
		
		pwl2dVar.setPwlGroupId(readSqlInt(rs, VARIABLE_PWL_GROUP_ID_FIELD, true, "vars"));
		
		String varExpr1 = readSqlString(rs, VARIABLE_EXPRESSION_FIELD, false, "vars");
		if(StringUtils.isNotBlank(varExpr1)) {
			pwl2dVar.setTextExpression1(varExpr1);;
		}
		String varExpr2 = readSqlString(rs, VARIABLE_EXPRESSION2_FIELD, false, "vars");
		if(StringUtils.isNotBlank(varExpr2)) {
			pwl2dVar.setTextExpression2(varExpr2);;
		}
		
		return pwl2dVar;
	}

	// full parsing with better error messages
	public static VarType parseVarType(String varTypeString) {
		// valueOf is case-sensitive, so a code of "Constant" fails where "constant" works. The
		// error message lists every VarType constant as the allowed domain.
		try {
			return VarType.valueOf(varTypeString);
		} catch (IllegalArgumentException e) {
			String errMsg = String.format(
					Messages.getString("MimLoadData.error.invalidColumnValueWithDomain.fmt"),
					varTypeString, "vars", VARIABLE_TYPE_CD_FIELD, Arrays.toString(VarType.values()));
			throw new RuntimeException(new ImportModelsException(MimErrorType.BAD_IMPORT_COLUMN_VALUE,
					errMsg));
		}
	}

	private static FuncType parseFuncType(String funcTypeString) {
		// "return" maps to lagReturn
		if (funcTypeString.equalsIgnoreCase("return"))       return FuncType.lagReturn;

		try {

			return CollectionUtils.fromString(FuncType.class, funcTypeString, CollectionUtils.CaseSensitivity.CASE_INSENSITIVE);
		} catch (CollectionUtils.IllegalEnumValueException e) {
			String errMsg = String.format(
					Messages.getString("MimLoadData.error.invalidColumnValueWithDomain.fmt"),
					funcTypeString, "vars", VARIABLE_FUNCTION_TYPE_FIELD, Arrays.toString(FuncType.values()));
			throw new RuntimeException(new ImportModelsException(MimErrorType.BAD_IMPORT_COLUMN_VALUE, errMsg));
		}
	}

	private static CalcType parseCalcType(String calcTypeString) {
		// The "static" alias is an exact, case-sensitive match, unlike the other aliases. Any
		// other spelling falls through to the case-insensitive enum lookup.
		if (calcTypeString.equals("static"))       return CalcType.staticCalc;

		try {

			return CollectionUtils.fromString(CalcType.class, calcTypeString, CollectionUtils.CaseSensitivity.CASE_INSENSITIVE);
		} catch (CollectionUtils.IllegalEnumValueException e) {
			String errMsg = String.format(
					Messages.getString("MimLoadData.error.invalidColumnValueWithDomain.fmt"),
					calcTypeString, "vars", VARIABLE_CALC_TYPE_FIELD, Arrays.toString(CalcType.values()));
			throw new RuntimeException(new ImportModelsException(MimErrorType.BAD_IMPORT_COLUMN_VALUE, errMsg));
		}
	}

	private static DataType parseDataType(String dataTypeString) {
		// "char" maps to character
		if (dataTypeString.equalsIgnoreCase("char"))       return DataType.character;

		try {

			return CollectionUtils.fromString(DataType.class, dataTypeString, CollectionUtils.CaseSensitivity.CASE_INSENSITIVE);
		} catch (CollectionUtils.IllegalEnumValueException e) {
			// The message names the bad value, the "vars" source, the column and all DataType
			// constants, as the other parse helpers do.
			String errMsg = String.format(
					Messages.getString("MimLoadData.error.invalidColumnValueWithDomain.fmt"),
					dataTypeString, "vars", VARIABLE_DATA_TYPE_FIELD, Arrays.toString(DataType.values()));
			throw new RuntimeException(new ImportModelsException(MimErrorType.BAD_IMPORT_COLUMN_VALUE, errMsg));
		}
	}

}
