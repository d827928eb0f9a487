/*
 * Holds the path pieces, link relation names and field names used to build and match URLs for the
 * model inventory REST layer. Segments with a leading slash are joined onto a base path, while the
 * other constants are bare names used in links or bodies.
 */
package com.ralnoro.risk.modinv.rest;

public interface InventoryRestURIConstants
{
    // root
    String MODEL_EXE_LIBRARY_MID_TIER = "Risk Mod Exec Lib Mid-Tier";
    String MODEL_EXE_LIBRARY_TITLE = "SAS Risk Model Execution Library";
    String ROOT_URL = "/SASRiskModelExecutionLibrary";
    /**
     * Built when the interface is initialised, by appending the shared REST segment to the root
     * path, so changing either constant changes every URL built from this one.
     */
    String ROOT_REST_URL = ROOT_URL + RestURIConstants.REST_URL_PART;

    // models
    String ALL_MODEL_FORMS = "/models/modelForms";
    String ALL_ROLLUP_TYPES = "/modelGroups/rollupTypes";
    String ALL_MODELS = "/models";
    /**
     * A path template whose braces hold a variable name; MODEL_CODE is appended after a model id,
     * giving for example /models/7/code.
     */
    String MODEL = "/{modelId}";
    String MODEL_CODE = "/code";

    // model groups
    String ALL_MODEL_GROUPS = "/modelGroups";
    String MODEL_GROUP = "/{modelGroupId}";
    String MODEL_GROUP_CODE = "/modelGroups/code";
    String ALL_UDL_TEMPLATES = "/modelGroups/udlTemplates";

    // imports
    String MODEL_LOAD = "/models/load";
    String ALL_MODEL_IMPORTS = "/models/imports";
    String ALL_MODEL_OVERRIDES_IMPORTS = "/modelGroups/overrides/imports";

    // model transition states
    String MODEL_TRANSITION_STATES = "/models/transitionStates";

    // actions
    String RESET_OVERRIDES_ACTION = "resetOverrides";

    // relations
    String REL_MODEL = "model";

    // model group fields
    String MODEL_GROUP_FIELD_ROOT_VARS = "rootVariables";
}
