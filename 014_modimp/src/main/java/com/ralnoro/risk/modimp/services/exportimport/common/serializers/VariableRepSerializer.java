/*
 * Writes a VariableRep as a flat JSON object whose keys come from the public string constants
 * declared at the top of the class. Every field is written on each call, with no check of the
 * inherited keyFieldOnly flag and no null filtering, so every variable produces the same key set.
 * Type codes, constant value, lag, knots, coefficient and the pwl group fields go through
 * writeObjectField, so they take whatever form their types produce through the codec.
 */
package com.ralnoro.risk.modimp.services.exportimport.common.serializers;

import com.ralnoro.risk.modimp.services.model.reps.VariableRep;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Classe serializer para o objeto @{link VariableRep}.
 * @see MipObjectMapper
 */
public class VariableRepSerializer extends MipDataSerializer<VariableRep>{

	/**
	 * Key strings for the JSON output; changing a value renames that key in every exported
	 * variable.
	 */
	public static final String ID_FIELD = "id";

	public static final String NAME_FIELD = "name";

	public static final String DESC_FIELD = "description";

	public static final String VARIABLE_TYPE_FIELD= "variableType";

	public static final String VARIABLE_TYPE_NAME_FIELD = "variableTypeName";

	public static final String CALCULATION_TYPE_FIELD = "calculationType";

	public static final String CALCULATION_TYPE_NAME_FIELD = "calculationTypeName";

	public static final String DATA_TYPE_FIELD = "dataType";

	public static final String DATA_TYPE_NAME_FIELD = "dataTypeName";

	public static final String FUNC_TYPE_FIELD = "funcType";

	public static final String FUNC_TYPE_NAME_FIELD = "funcTypeName";

	public static final String CONST_VALUE_FIELD = "constValue";

	public static final String GLOBAL_FIELD = "global";

	public static final String PARENT_VARIABLE_ID_FIELD = "parentVariableId";

	public static final String PARENT_VARIABLE_NAME_FIELD = "parentVariableName";

	/**
	 * The second parent's keys are not spelled uniformly: the id key puts the digit in the middle
	 * (parentVariable2Id), while the name key puts it at the end (parentVariableName2). The
	 * constant names do not mirror this, so copy the string values rather than the naming pattern.
	 */
	public static final String PARENT_VARIABLE_ID2_FIELD = "parentVariable2Id";

	public static final String PARENT_VARIABLE_NAME2_FIELD = "parentVariableName2";

	public static final String BIN_VALUE_FIELD = "binValue";

	public static final String TEXT_EXPRESSION_FIELD = "textExpression";

	public static final String TEXT_EXPRESSION2_FIELD = "textExpression2";

	public static final String LAG_COUNT_FIELD = "lagCount";

	public static final String KNOT_VALUE1_FIELD = "knotValue1";

	public static final String KNOT_VALUE2_FIELD = "knotValue2";

	public static final String COEFFICIENT_FIELD = "coefficient";

	/**
	 * These two constants lack the _FIELD suffix but serve the same purpose, as key names used in
	 * serialize.
	 */
	public static final String PWL_GROUP_ID = "pwlGroupId";

	public static final String PWL_GROUP_NAME = "pwlGroupName";

	public static final String AGE_INDEX_BY_EXP_FIELD = "ageIndexByExp";

	public static final String ROOT_PARENT_VARIABLE_NAME_FIELD = "rootParentVariableName";

	public static final String ROOT_PARENT_VARIABLE_NAME2_FIELD = "rootParentVariableName2";

	@Override
	public void serialize(VariableRep variableRep, JsonGenerator jgen, SerializerProvider provider)
			throws IOException, JsonProcessingException {

		this.jgen = jgen;
		jgen.writeStartObject();

		jgen.writeNumberField(ID_FIELD, variableRep.getSk());
		jgen.writeStringField(NAME_FIELD, variableRep.getName());
		jgen.writeStringField(DESC_FIELD, variableRep.getDescription());
		jgen.writeObjectField(VARIABLE_TYPE_FIELD, variableRep.getVariableType());
		jgen.writeObjectField(CALCULATION_TYPE_FIELD, variableRep.getCalculationType());
		jgen.writeObjectField(DATA_TYPE_FIELD, variableRep.getDataType());
		jgen.writeObjectField(FUNC_TYPE_FIELD, variableRep.getFuncType());
		jgen.writeObjectField(CONST_VALUE_FIELD, variableRep.getConstValue());
		jgen.writeBooleanField(GLOBAL_FIELD, variableRep.isGlobal());

		// Within each parent pair, the name key is written before the id key, giving the order
		// name, id, name2, id2; readers that look keys up by name are unaffected by this order.
		jgen.writeStringField(PARENT_VARIABLE_NAME_FIELD, variableRep.getParentVariableName());
		jgen.writeObjectField(PARENT_VARIABLE_ID_FIELD, variableRep.getParentVariableId());
		jgen.writeStringField(PARENT_VARIABLE_NAME2_FIELD, variableRep.getParentVariableName2());
		jgen.writeObjectField(PARENT_VARIABLE_ID2_FIELD, variableRep.getParentVariable2Id());

		// binValue, both text expressions and ageIndexByExp are written as strings, so a null from
		// any of those getters becomes a JSON null rather than an absent key.
		jgen.writeStringField(BIN_VALUE_FIELD, variableRep.getBinValue());
		jgen.writeStringField(TEXT_EXPRESSION_FIELD, variableRep.getTextExpression());
		jgen.writeStringField(TEXT_EXPRESSION2_FIELD, variableRep.getTextExpression2());
		jgen.writeObjectField(LAG_COUNT_FIELD, variableRep.getLagCount());
		jgen.writeObjectField(KNOT_VALUE1_FIELD, variableRep.getKnotValue1());
		jgen.writeObjectField(KNOT_VALUE2_FIELD, variableRep.getKnotValue2());
		jgen.writeObjectField(COEFFICIENT_FIELD, variableRep.getCoefficient());
		jgen.writeObjectField(PWL_GROUP_ID, variableRep.getPwlGroupId());
		jgen.writeObjectField(PWL_GROUP_NAME, variableRep.getPwlGroupName());
		jgen.writeStringField(AGE_INDEX_BY_EXP_FIELD, variableRep.getAgeIndexByExp());

		jgen.writeEndObject();

	}

}
