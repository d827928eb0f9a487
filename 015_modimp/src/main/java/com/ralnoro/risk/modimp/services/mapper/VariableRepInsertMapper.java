/*
 * Builds the column names, matching named-parameter placeholders and bound values needed to insert
 * one variable row. fillInsertSqlMaps appends the columns every variable has, then switches on the
 * variable type to a helper that appends that type's own columns; each derived-type helper first
 * calls fillDerivedVarMap for the parent columns. All methods append to the same three
 * caller-supplied collections in lockstep, so entry i of columnNames pairs with entry i of
 * sqlParamKeys, and each key without its colon names a value in the map.
 */
package com.ralnoro.risk.modimp.services.mapper;

import com.ralnoro.risk.modinv.rest.reps.types.FuncType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;
import com.ralnoro.risk.modimp.services.model.VariableMapper;
import com.ralnoro.risk.modimp.services.model.reps.VariableRep;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class VariableRepInsertMapper {
	// symbols used for naming parameter values in sql strings
	static final String sqlParamSymbol = ":";

	/**
	 * Appends the common columns first and the type-specific ones after, so the type-specific
	 * columns always come last. Variable type, calculation type and data type are stored by enum
	 * name, so a null in any of them throws NullPointerException partway through, leaving the
	 * earlier entries already appended to the caller's lists.
	 */
	public void fillInsertSqlMaps(VariableRep var, List<String> columnNames, List<String> sqlParamKeys, MapSqlParameterSource map) {
		// owning model
		columnNames.add(VariableMapper.VARIABLE_MODEL_KEY_FIELD);
		sqlParamKeys.add(sqlParamSymbol+"modelKey");
		map.addValue("modelKey", var.getOwnerModelId());

		// variable type... variant parts are conditionally added below based on type
		VarType varType = var.getVariableType();
		columnNames.add(VariableMapper.VARIABLE_TYPE_CD_FIELD);
		sqlParamKeys.add(sqlParamSymbol+"varType");
		map.addValue("varType", varType.name());

		// name and description
		columnNames.add(VariableMapper.VARIABLE_NAME_FIELD);
		sqlParamKeys.add(sqlParamSymbol+"name");
		map.addValue("name", var.getName());

		columnNames.add(VariableMapper.VARIABLE_DESC_FIELD);
		sqlParamKeys.add(sqlParamSymbol+"desc");
		map.addValue("desc", var.getDescription());
		
		// calculation type
		columnNames.add(VariableMapper.VARIABLE_CALC_TYPE_FIELD);
		sqlParamKeys.add(sqlParamSymbol+"calcType");
		map.addValue("calcType", var.getCalculationType().name());
		
		// data type
		columnNames.add(VariableMapper.VARIABLE_DATA_TYPE_FIELD);
		sqlParamKeys.add(sqlParamSymbol+"dataType");
		map.addValue("dataType", var.getDataType().name());
		
		// age index by
		columnNames.add(VariableMapper.AGE_INDEX_BY_EXP_FIELD);
		sqlParamKeys.add(sqlParamSymbol+"ageIndexByExp");
		map.addValue("ageIndexByExp", var.getAgeIndexByExp());

		// now put in type specific values
		switch(varType) {
		case constant:
			fillMapConstantNumberVar(var, columnNames, sqlParamKeys, map);
			break;
		case predefinedRoot:
			fillMapPredefinedRootVar(var, columnNames, sqlParamKeys, map);
			break;
		case functionalDerived:
			fillMapFuncDerivedVar(var, columnNames, sqlParamKeys, map);
			break;
		case variableExpression:
			fillMapTextDerivedVar(var, columnNames, sqlParamKeys, map);
			break;
		case bin:
			fillMapBinDerivedVar(var, columnNames, sqlParamKeys, map);
			break;
		case pwl1d:
			fillMapPiecewiseLinear1dVar(var, columnNames, sqlParamKeys, map);
			break;
		case pwl2d:
			fillMapPiecewiseLinear2dVar(var, columnNames, sqlParamKeys, map);
			break;
		// Any type without a case here gets only the common columns.
		default:
			break;
		}
	}

	public void fillMapConstantNumberVar(VariableRep var, List<String> columnNames, List<String> sqlParamKeys, MapSqlParameterSource map) {
		BigDecimal bd = var.getConstValue();

		// A null constant omits the column from the insert instead of binding null, so the table's
		// default for that column applies.
		if (bd != null) {
			columnNames.add(VariableMapper.VARIABLE_CONST_FIELD);
			sqlParamKeys.add(sqlParamSymbol+"constantValue");
			map.addValue("constantValue", bd);						
		}
	}
	
	public void fillMapPredefinedRootVar(VariableRep var, List<String> columnNames, List<String> sqlParamKeys, MapSqlParameterSource map) {
		// predefined root variables have no type specific columns
	}

	/**
	 * Parent key and parent name are added together, even when null, for every type that calls
	 * this.
	 */
	public void fillDerivedVarMap(VariableRep var, List<String> columnNames, List<String> sqlParamKeys, MapSqlParameterSource map) {
		// all derived vars have parent fields
		columnNames.add(VariableMapper.VARIABLE_PARENT_KEY_FIELD);
		sqlParamKeys.add(sqlParamSymbol+"parentKey");
		map.addValue("parentKey", var.getParentVariableId());
		
		// the parent name is stored alongside the parent key
		columnNames.add(VariableMapper.VARIABLE_PARENT_NAME_DB_FIELD);
		sqlParamKeys.add(sqlParamSymbol+"parentName");
		map.addValue("parentName", var.getParentVariableName());
	}
	
	public void fillMapFuncDerivedVar(VariableRep var, List<String> columnNames, List<String> sqlParamKeys, MapSqlParameterSource map) {
		fillDerivedVarMap(var, columnNames, sqlParamKeys, map);
		FuncType functionType = var.getFuncType();

		columnNames.add(VariableMapper.VARIABLE_FUNCTION_TYPE_FIELD);
		sqlParamKeys.add(sqlParamSymbol+"functionType");
		map.addValue("functionType", functionType.name());
		
		// Only lag and dif carry a lag count; for example, a lag function with a count of 3 binds
		// lagCount 3, while any other function type leaves the column out. A null function type
		// fails on name() above before reaching this check.
		if (functionType.equals(FuncType.lag) || functionType.equals(FuncType.dif)) {
			columnNames.add(VariableMapper.VARIABLE_LAG_COUNT_FIELD);
			sqlParamKeys.add(sqlParamSymbol+"lagCount");
			map.addValue("lagCount", var.getLagCount());
		}
	}

	public void fillMapTextDerivedVar(VariableRep var, List<String> columnNames, List<String> sqlParamKeys, MapSqlParameterSource map) {
		fillDerivedVarMap(var, columnNames, sqlParamKeys, map);
		columnNames.add(VariableMapper.VARIABLE_EXPRESSION_FIELD);
		sqlParamKeys.add(sqlParamSymbol+"varExpression");
		map.addValue("varExpression", var.getTextExpression());		
	}
	public void fillMapBinDerivedVar(VariableRep var, List<String> columnNames, List<String> sqlParamKeys, MapSqlParameterSource map) {
		fillDerivedVarMap(var, columnNames, sqlParamKeys, map);
		columnNames.add(VariableMapper.VARIABLE_BIN_DEFINITION_FIELD);
		sqlParamKeys.add(sqlParamSymbol+"binDefinition");
		map.addValue("binDefinition", var.getBinValue());		
	}
	
	public void fillMapPiecewiseLinear1dVar(VariableRep var, List<String> columnNames, List<String> sqlParamKeys, MapSqlParameterSource map) {
		fillDerivedVarMap(var, columnNames, sqlParamKeys, map);
		columnNames.add(VariableMapper.VARIABLE_KNOT_VALUE_FIELD);
		sqlParamKeys.add(sqlParamSymbol+"knotValue");
		map.addValue("knotValue", var.getKnotValue1());

		columnNames.add(VariableMapper.VARIABLE_PWL_GROUP_ID_FIELD);
		sqlParamKeys.add(sqlParamSymbol+"pwlGroupId");
		map.addValue("pwlGroupId", var.getPwlGroupId());

		String varExpression = var.getTextExpression();
		// StringUtils.isNotBlank rejects null, empty and whitespace-only text, so a blank
		// expression omits the column rather than storing blanks.
		if (StringUtils.isNotBlank(varExpression)) {
			columnNames.add(VariableMapper.VARIABLE_EXPRESSION_FIELD);
			sqlParamKeys.add(sqlParamSymbol+"varExpression");
			map.addValue("varExpression", var.getTextExpression());			
		}
	}

	public void fillMapPiecewiseLinear2dVar(VariableRep var, List<String> columnNames, List<String> sqlParamKeys, MapSqlParameterSource map) {
		fillDerivedVarMap(var, columnNames, sqlParamKeys, map);
		columnNames.add(VariableMapper.VARIABLE_KNOT_VALUE_FIELD);
		sqlParamKeys.add(sqlParamSymbol+"knotValue");
		map.addValue("knotValue", var.getKnotValue1());

		columnNames.add(VariableMapper.VARIABLE_KNOT_VALUE2_FIELD);
		sqlParamKeys.add(sqlParamSymbol+"knotValue2");
		map.addValue("knotValue2", var.getKnotValue2());

		columnNames.add(VariableMapper.VARIABLE_PWL_GROUP_ID_FIELD);
		sqlParamKeys.add(sqlParamSymbol+"pwlGroupId");
		map.addValue("pwlGroupId", var.getPwlGroupId());

		String varExpression1 = var.getTextExpression();
		// Same blank rule as the 1d case, but the parameter key is varExpression1, keeping it
		// distinct from varExpression2 below while both map to separate expression columns.
		if (StringUtils.isNotBlank(varExpression1)) {
			columnNames.add(VariableMapper.VARIABLE_EXPRESSION_FIELD);
			sqlParamKeys.add(sqlParamSymbol+"varExpression1");
			map.addValue("varExpression1", varExpression1);			
		}

		String varExpression2 = var.getTextExpression2();
		if (StringUtils.isNotBlank(varExpression2)) {
			columnNames.add(VariableMapper.VARIABLE_EXPRESSION2_FIELD);
			sqlParamKeys.add(sqlParamSymbol+"varExpression2");
			map.addValue("varExpression2", varExpression2);			
		}
		// Unlike the two expressions, the second parent key and name are always bound, null or
		// not, so every 2d insert includes both columns.
		columnNames.add(VariableMapper.VARIABLE_PARENT_KEY2_FIELD);
		sqlParamKeys.add(sqlParamSymbol+"parentKey2");
		map.addValue("parentKey2", var.getParentVariable2Id());

		columnNames.add(VariableMapper.VARIABLE_PARENT_NAME2_DB_FIELD);
		sqlParamKeys.add(sqlParamSymbol+"parentName2");
		map.addValue("parentName2", var.getParentVariableName2());

	}
}
