/*
 * Defines the JSON key names that the compatibility deserializers pass to JsonNode.get and to the
 * inherited read helpers. Each value must equal the exported key exactly, because JsonNode.get
 * matches case-sensitively. A key that does not match is treated as absent, so the helpers quietly
 * return their defaults (null, 0 or false) instead of failing. Keys common to several record
 * kinds, such as id, name and description, are defined once. The others carry a prefix naming the
 * representation they are read into, and the deserializers import them all statically.
 */
package com.ralnoro.risk.modimp.services.exportimport.compatibility;

/**
 * Common constants for all the JSON fields.
 * 
 */
public class DataImportConstants {
    /**
     * Every shown deserializer reads this key with parseIntIf, so an absent id becomes 0 rather
     * than null; for variables the value is stored as the sk.
     */
    public static final String ID_FIELD = "id";
    public static final String NAME_FIELD = "name";
    public static final String DESCRIPTION_FIELD = "description";
    public static final String CREATED_BY_FIELD = "createdBy";
    public static final String MODIFIED_BY_FIELD = "modifiedBy";
    /**
     * The value has a capital S, and the key is read by readTimestampIf, so its text must be a
     * full ISO date-time.
     */
    public static final String MODIFIED_TIMESTAMP_FIELD = "modifiedTimeStamp";
    /**
     * Its value is passed to ModelGroupKind.valueOf, so it must spell an enum constant exactly; an
     * empty or absent kind is skipped.
     */
    public static final String KIND_FIELD = "kind";
    /**
     * The four type keys without the Name suffix hold enum constant names that parseVariableRep
     * converts with VarType, CalcType, DataType and FuncType valueOf.
     */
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
     * Same value as MODEL_REP_CONST_VALUE_FIELD; the number may arrive as a JSON number or as
     * numeric text and is read through a double into a BigDecimal.
     */
    public static final String VAR_REP_CONST_VALUE_FIELD = "constValue";
    public static final String VAR_REP_PARENT_VARIABLE_ID_FIELD = "parentVariableId";
    public static final String VAR_REP_PARENT_VARIABLE_NAME_FIELD = "parentVariableName";
    /**
     * The digit sits before Id here but after Name in the next key; both spellings must stay as
     * they are so the exported keys still match.
     */
    public static final String VAR_REP_PARENT_VARIABLE_ID2_FIELD = "parentVariable2Id";
    public static final String VAR_REP_PARENT_VARIABLE_NAME2_FIELD = "parentVariableName2";
    public static final String VAR_REP_ROOT_PARENT_VARIABLE_NAME_FIELD = "rootParentVariableName";
    public static final String VAR_REP_ROOT_PARENT_VARIABLE_NAME2_FIELD = "rootParentVariableName2";
    public static final String VAR_REP_BIN_VALUE_FIELD = "binValue";
    public static final String VAR_REP_TEXT_EXPRESSION_FIELD = "textExpression";
    public static final String VAR_REP_TEXT_EXPRESSION2_FIELD = "textExpression2";
    public static final String VAR_REP_MEAN_FIELD = "mean";
    public static final String VAR_REP_STANDARD_DEVIATION_FIELD = "standardDeviation";
    public static final String VAR_REP_LAG_COUNT_FIELD = "lagCount";
    public static final String VAR_REP_KNOT_VALUE1_FIELD = "knotValue1";
    public static final String VAR_REP_KNOT_VALUE2_FIELD = "knotValue2";
    public static final String VAR_REP_PWL_GROUP_ID = "pwlGroupId";
    public static final String VAR_REP_AGE_INDEX_BY_EXP_FIELD = "ageIndexByExp";
    public static final String PPM_REP_METHOD_ID_FIELD = "postprocessMethodId";
    public static final String PPM_REP_SEQUENCE_FIELD = "sequence";
    public static final String PPM_REP_CODE_TEXT_FIELD = "codeText";
    /**
     * Same value as MODEL_GROUP_REP_OUTPUT_VARS_FIELD.
     */
    public static final String PPM_REP_OUTPUT_VARS_FIELD = "outputVars";
    /**
     * Key of the mapping's array; each element carries mapEntryKey text and a modelGroup object,
     * of which only id is read.
     */
    public static final String MGMAP_REP_ENTRIES_FIELD = "mapEntries";
    public static final String MGMAP_REP_ENTRY_KEY_FIELD = "mapEntryKey";
    public static final String MGMAP_REP_MODEL_GROUP_FIELD = "modelGroup";    
    /**
     * Model group keys: udl names a nested object holding text and outputVars. modelGroupModels
     * names an array whose elements carry override plus a model object. transitionMatrices names
     * an array whose elements carry name plus a toStates string array.
     */
    public static final String MODEL_GROUP_REP_MODEL_COUNT_FIELD = "modelCount";
    public static final String MODEL_GROUP_REP_MONTE_CARLO_FIELD = "monteCarlo";
    public static final String MODEL_GROUP_REP_UDL_FIELD = "udl";
    public static final String MODEL_GROUP_REP_MODEL_GROUP_MODELS_FIELD = "modelGroupModels";
    public static final String MODEL_GROUP_REP_TRANS_MATRICES_FIELD = "transitionMatrices";
    public static final String MODEL_GROUP_REP_TEXT_FIELD = "text";
    public static final String MODEL_GROUP_REP_OUTPUT_VARS_FIELD = "outputVars";
    public static final String MODEL_GROUP_REP_OVERRIDE_FIELD = "override";
    public static final String MODEL_GROUP_REP_MODEL_FIELD = "model";
    public static final String MODEL_GROUP_REP_TO_STATES_FIELD = "toStates";
     public static final String MODEL_REP_MODEL_ID_FIELD = "modelId";
    public static final String MODEL_REP_DEVELOPER_FIELD = "developer";
    public static final String MODEL_REP_FORM_TYPE_FIELD = "formType";
    public static final String MODEL_REP_CATEGORY_FIELD = "category";
    public static final String MODEL_REP_CONST_VALUE_FIELD = "constValue";
    public static final String MODEL_REP_RISK_FACTOR_FORM_VAR_ID_FIELD = "riskFactorFormVariableId";
    public static final String MODEL_REP_RISK_FACTOR_FORM_VAR_NAME_FIELD = "riskFactorFormVariableName";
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
    public static final String MODEL_REP_CREATED_TIMESTAMP_FIELD = "createdTimeStamp";
    public static final String MODEL_REP_VARIABLES_FIELD = "variables";
    public static final String HAZARD_CURVES_REP_ALL_AGEBASED_HAZARD_VALUES_FIELD = "allAgeBasedHazardValues";
    public static final String HAZARD_CURVES_REP_HEADER_FIELD = "header";
    public static final String HAZARD_AGE_BASED_VALUES_REP_AGE_FIELD = "age";
    public static final String HAZARD_AGE_BASED_VALUES_REP_HAZARD_VALUES_FIELD = "hazardValues";
    /**
     * Output variable keys: rollupType and compType hold OutVarRollUpType and ComputationType
     * constant names, arrayLength is read as a nullable Integer, and an absent monetary reads as
     * false.
     */
    public static final String OUTPUT_VAR_REP_LABEL_FIELD = "label";
    public static final String OUTPUT_VAR_REP_ROLLUP_TYPE_FIELD = "rollupType";
    public static final String OUTPUT_VAR_REP_COMP_TYPE_FIELD = "compType";
    public static final String OUTPUT_VAR_REP_ARRAY_LENGTH_FIELD = "arrayLength";
    public static final String OUTPUT_VAR_REP_MONETARY_FIELD = "monetary";
}
