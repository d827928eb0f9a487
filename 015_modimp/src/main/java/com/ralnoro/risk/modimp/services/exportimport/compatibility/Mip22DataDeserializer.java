/*
 * Adds two parsers on top of the generic field readers that turn one JSON object into an
 * OutputVariableRep or a VariableRep; subclasses call them per array element, as
 * ModelGroupRepDeserializer22 does for a UDL's outputVars. Enum-valued fields are converted with
 * valueOf only when their text is non-empty. An absent key therefore leaves the enum unset, while
 * unknown text throws IllegalArgumentException out of the calling deserialize.
 */
package com.ralnoro.risk.modimp.services.exportimport.compatibility;

import static com.ralnoro.risk.modimp.services.exportimport.compatibility.DataImportConstants.*;

import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.modinv.rest.reps.types.DataType;
import com.ralnoro.risk.modinv.rest.reps.types.FuncType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;
import com.ralnoro.risk.modimp.services.model.reps.ComputationType;
import com.ralnoro.risk.modimp.services.model.reps.OutVarRollUpType;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.VariableRep;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;

public abstract class Mip22DataDeserializer<T> extends MipDataDeserializer<T>{
	
	/**
	 * Absent name or label stay null; a present non-text value such as a number becomes "" because
	 * readStringIf maps a null text value to the empty string.
	 */
	protected OutputVariableRep parseOutputVarRep(JsonNode node) {
		OutputVariableRep ovRep = new OutputVariableRep();
		
		ovRep.setName(readStringIf(node, NAME_FIELD));
		ovRep.setLabel(readStringIf(node, OUTPUT_VAR_REP_LABEL_FIELD));
		
		String checkString = readStringIf(node, OUTPUT_VAR_REP_ROLLUP_TYPE_FIELD);
		if (StringUtils.isNotEmpty(checkString)) {
			ovRep.setRollupType(OutVarRollUpType.valueOf(checkString));
		}
		
		checkString = readStringIf(node, OUTPUT_VAR_REP_COMP_TYPE_FIELD);
		if (StringUtils.isNotEmpty(checkString)) {
			ovRep.setComputationType(ComputationType.valueOf(checkString));
		}
		
		// An absent or JSON null arrayLength stays null, and text such as "12" is parsed to 12.
		ovRep.setArrayLength(parseIntegerIf(node, OUTPUT_VAR_REP_ARRAY_LENGTH_FIELD));
		ovRep.setMonetary(readBooleanIf(node, OUTPUT_VAR_REP_MONETARY_FIELD));
		
		return ovRep;		
	}

	protected VariableRep parseVariableRep(JsonNode node) {
		VariableRep varRep = new VariableRep();
		
		// Unlike the parent ids below, which use parseIntegerIf and stay null when absent, a
		// missing id gives sk 0.
		varRep.setSk(parseIntIf(node, ID_FIELD));
		varRep.setName(readStringIf(node, NAME_FIELD));
		varRep.setDescription(readStringIf(node, DESCRIPTION_FIELD));
		
		// Each of the four type keys follows the same guard: "" leaves the type unset, while a
		// lowercase spelling of a constant fails in valueOf.
		String checkString = readStringIf(node, VAR_REP_VARIABLE_TYPE_FIELD);
		if (StringUtils.isNotEmpty(checkString)) {
			varRep.setVariableType(VarType.valueOf(checkString));
		}
		
		checkString = readStringIf(node, VAR_REP_CALCULATION_TYPE_FIELD);
		if (StringUtils.isNotEmpty(checkString)) {
			varRep.setCalculationType(CalcType.valueOf(checkString));
		}
		
		checkString = readStringIf(node, VAR_REP_DATA_TYPE_FIELD);
		if (StringUtils.isNotEmpty(checkString)) {
			varRep.setDataType(DataType.valueOf(checkString));
		}
		
		checkString = readStringIf(node, VAR_REP_FUNC_TYPE_FIELD);
		if (StringUtils.isNotEmpty(checkString)) {
			varRep.setFuncType(FuncType.valueOf(checkString));
		}
		
		// Numbers pass through a double, so the text "0.1" becomes BigDecimal 0.1 via the double's
		// shortest decimal form.
		varRep.setConstValue(parseBigDecimalIf(node, VAR_REP_CONST_VALUE_FIELD));
		varRep.setGlobal(readBooleanIf(node, VAR_REP_GLOBAL_FIELD));
		varRep.setParentVariableName(readStringIf(node, VAR_REP_PARENT_VARIABLE_NAME_FIELD));
		varRep.setParentVariableId(parseIntegerIf(node, VAR_REP_PARENT_VARIABLE_ID_FIELD));
		varRep.setParentVariableName2(readStringIf(node, VAR_REP_PARENT_VARIABLE_NAME2_FIELD));
		varRep.setParentVariable2Id(parseIntegerIf(node, VAR_REP_PARENT_VARIABLE_ID2_FIELD));
		
		varRep.setBinValue(readStringIf(node, VAR_REP_BIN_VALUE_FIELD));
		varRep.setTextExpression(readStringIf(node, VAR_REP_TEXT_EXPRESSION_FIELD));
		varRep.setTextExpression2(readStringIf(node, VAR_REP_TEXT_EXPRESSION2_FIELD));
		
		// lagCount is a primitive int, so an absent key reads as 0.
		varRep.setLagCount(parseIntIf(node, VAR_REP_LAG_COUNT_FIELD));
		varRep.setKnotValue1(parseBigDecimalIf(node, VAR_REP_KNOT_VALUE1_FIELD));
		varRep.setKnotValue2(parseBigDecimalIf(node, VAR_REP_KNOT_VALUE2_FIELD));
		varRep.setCoefficient(parseBigDecimalIf(node, VAR_REP_COEFFICIENT_FIELD));
		varRep.setPwlGroupId(parseIntegerIf(node, VAR_REP_PWL_GROUP_ID));
		varRep.setAgeIndexByExp(readStringIf(node, VAR_REP_AGE_INDEX_BY_EXP_FIELD));
		
		return varRep;		
	}
	

}
