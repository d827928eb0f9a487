/*
 * Holds the JSON property names that the version-24 import deserializers look up, grouped by the
 * representation type that carries them. The export summary deserializer reads NAME_FIELD and
 * DESCRIPTION_FIELD from here and spells its other keys inline. Keys are matched exactly,
 * including case, so each value must equal the name written in the export file; a mismatched value
 * makes the matching reads find nothing rather than throw.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion;

public class DataImportConstants24 {

	// Fields shared by multiple Rep classes
	public static final String ID_FIELD = "id";
	/**
	 * NAME_FIELD and DESCRIPTION_FIELD are read by the export summary deserializer through
	 * readStringIf, so changing either changes what that summary picks up as well.
	 */
	public static final String NAME_FIELD = "name";
	public static final String DESCRIPTION_FIELD = "description";
	public static final String CREATED_BY_FIELD = "createdBy";
	public static final String MODIFIED_BY_FIELD = "modifiedBy";
	/**
	 * The capital S in "TimeStamp" is part of the key, the same casing as "createdTimeStamp" below
	 * and "exportTimeStamp" in the summary deserializer.
	 */
	public static final String MODIFIED_TIMESTAMP_FIELD = "modifiedTimeStamp";
	public static final String KIND_FIELD = "kind";

	// VariableRep fields
	public static final String VAR_REP_VARIABLE_TYPE_FIELD = "variableType";
	public static final String VAR_REP_VARIABLE_TYPE_NAME_FIELD = "variableTypeName";
	public static final String VAR_REP_CALCULATION_TYPE_FIELD = "calculationType";
	public static final String VAR_REP_CALCULATION_TYPE_NAME_FIELD = "calculationTypeName";
	public static final String VAR_REP_DATA_TYPE_FIELD = "dataType";
	public static final String VAR_REP_DATA_TYPE_NAME_FIELD = "dataTypeName";
	public static final String VAR_REP_FUNC_TYPE_FIELD = "funcType";
	public static final String VAR_REP_FUNC_TYPE_NAME_FIELD = "funcTypeName";
	public static final String VAR_REP_GLOBAL_FIELD = "global";
	public static final String VAR_REP_COEFFICIENT_FIELD = "coefficient";
	/**
	 * MODEL_REP_CONST_VALUE_FIELD holds the same "constValue" string, so variables and models
	 * store their constant under one key name; change them separately only if the two JSON shapes
	 * diverge.
	 */
	public static final String VAR_REP_CONST_VALUE_FIELD = "constValue";
	public static final String VAR_REP_PARENT_VARIABLE_ID_FIELD = "parentVariableId";
	public static final String VAR_REP_PARENT_VARIABLE_NAME_FIELD = "parentVariableName";
	/**
	 * Here the digit comes before "Id", while in the name key below it comes last, so these paired
	 * keys cannot be built from one another by appending "2".
	 */
	public static final String VAR_REP_PARENT_VARIABLE_ID2_FIELD = "parentVariable2Id";
	public static final String VAR_REP_PARENT_VARIABLE_NAME2_FIELD = "parentVariableName2";
	public static final String VAR_REP_ROOT_PARENT_VARIABLE_NAME_FIELD = "rootParentVariableName";
	public static final String VAR_REP_ROOT_PARENT_VARIABLE_NAME2_FIELD = "rootParentVariableName2";
	public static final String VAR_REP_BIN_VALUE_FIELD = "binValue";
	public static final String VAR_REP_TEXT_EXPRESSION_FIELD = "textExpression";
	public static final String VAR_REP_TEXT_EXPRESSION2_FIELD = "textExpression2";
	public static final String VAR_REP_LAG_COUNT_FIELD = "lagCount";
	public static final String VAR_REP_KNOT_VALUE1_FIELD = "knotValue1";
	public static final String VAR_REP_KNOT_VALUE2_FIELD = "knotValue2";
	/**
	 * Unlike its neighbours, this name has no _FIELD suffix; refer to it as written.
	 */
	public static final String VAR_REP_PWL_GROUP_ID = "pwlGroupId";
	public static final String VAR_REP_AGE_INDEX_BY_EXP_FIELD = "ageIndexByExp";

	// PostProcessMethodRep fields
	public static final String PPM_REP_METHOD_ID_FIELD = "postprocessMethodId";
	public static final String PPM_REP_SEQUENCE_FIELD = "sequence";
	public static final String PPM_REP_CODE_TEXT_FIELD = "codeText";
	/**
	 * "outputVars" is also the value of MODEL_GROUP_REP_OUTPUT_VARS_FIELD, so post-process methods
	 * and model groups carry their output variables under the same key.
	 */
	public static final String PPM_REP_OUTPUT_VARS_FIELD = "outputVars";

	// MapGroupRep fields
	public static final String MGMAP_REP_ENTRIES_FIELD = "mapEntries";

	// MapEntryRep fields
	public static final String MGMAP_REP_ENTRY_KEY_FIELD = "mapEntryKey";
	public static final String MGMAP_REP_MODEL_GROUP_FIELD = "modelGroup";

	// ModelGroupRep Fields
	public static final String MODEL_GROUP_REP_MODEL_COUNT_FIELD = "modelCount";
	public static final String MODEL_GROUP_REP_MONTE_CARLO_FIELD = "monteCarlo";
	public static final String MODEL_GROUP_REP_UDL_FIELD = "udl";
	public static final String MODEL_GROUP_REP_MODEL_GROUP_MODELS_FIELD = "modelGroupModels";
	public static final String MODEL_GROUP_REP_TRANS_MATRICES_FIELD = "transitionMatrices";
	public static final String MODEL_GROUP_REP_TEXT_FIELD = "text";
	public static final String MODEL_GROUP_REP_OUTPUT_VARS_FIELD = "outputVars";

	// ModelGroupModel fields
	public static final String MODEL_GROUP_REP_OVERRIDE_FIELD = "override";
	public static final String MODEL_GROUP_REP_MODEL_FIELD = "model";
	public static final String MODEL_GROUP_REP_TO_STATES_FIELD = "toStates";

	// ModelRep fields
	public static final String MODEL_REP_MODEL_ID_FIELD = "modelId";
	public static final String MODEL_REP_DEVELOPER_FIELD = "developer";
	public static final String MODEL_REP_FORM_TYPE_FIELD = "formType";
	public static final String MODEL_REP_CATEGORY_FIELD = "category";
	public static final String MODEL_REP_CONST_VALUE_FIELD = "constValue";
	public static final String MODEL_REP_INTERVAL_FIELD = "interval";
	public static final String MODEL_REP_BASELINE_STRATA_VAR_NAME_FIELD = "baselineStrataVariableName";
	public static final String MODEL_REP_AGE_VAR_NAME_FIELD = "ageVariableName";
	public static final String MODEL_REP_HAZARD_CURVES_FIELD = "hazardCurves";
	public static final String MODEL_REP_FROM_STATE_FIELD = "fromState";
	public static final String MODEL_REP_TO_STATE_FIELD = "toState";
	public static final String MODEL_REP_RESULT_VAR_FORM_TYPE_FIELD = "resultVariableFormType";
	public static final String MODEL_REP_RESULT_VAR_NAME_FIELD = "resultVariableName";
	public static final String MODEL_REP_FIT_STATISTICS_FIELD = "fitStatistics";
	public static final String MODEL_REP_DOCUMENTATION_LINK_FIELD = "documentationLink";
	/**
	 * Same "TimeStamp" casing as MODIFIED_TIMESTAMP_FIELD.
	 */
	public static final String MODEL_REP_CREATED_TIMESTAMP_FIELD = "createdTimeStamp";
	public static final String MODEL_REP_VARIABLES_FIELD = "variables";

	// HazardCurvesRep fields
	public static final String HAZARD_CURVES_REP_ALL_AGEBASED_HAZARD_VALUES_FIELD = "allAgeBasedHazardValues";
	public static final String HAZARD_CURVES_REP_HEADER_FIELD = "header";

	// HazardAgeBasedValuesRep fields
	public static final String HAZARD_AGE_BASED_VALUES_REP_AGE_FIELD = "age";
	public static final String HAZARD_AGE_BASED_VALUES_REP_HAZARD_VALUES_FIELD = "hazardValues";

	// OutputVariablesRep fields
	public static final String OUTPUT_VAR_REP_LABEL_FIELD = "label";
	public static final String OUTPUT_VAR_REP_ROLLUP_TYPE_FIELD = "rollupType";
	public static final String OUTPUT_VAR_REP_COMP_TYPE_FIELD = "compType";
	public static final String OUTPUT_VAR_REP_ARRAY_LENGTH_FIELD = "arrayLength";
	public static final String OUTPUT_VAR_REP_MONETARY_FIELD = "monetary";

}
