package com.ralnoro.risk.modimp.rest;

import com.ralnoro.commons.rest.util.ResourceCollection;

import org.springframework.http.MediaType;

/**
 * A collection of constants based on the surrounding code. These URI building
 * blocks are used to create the entire list of URIs that comprise the full REST
 * API for Model Implementation Manager. Landing pages, the home page,
 * collections, and resources are listed.
 */
public interface RestURIConstants {

    /**
     * Addition to the webapp root to get the REST base URL.
     */
    String REST_URL_PART = "/rest";
    
    /**
     * Suffix of the JSON media types returned by MIM.
     */
    static final String SAS_MIM_APP_JSON_VALUE = "+json";

    // Relationship types
    /** Reference to self from this object */
    static final String REL_SELF = "self";
    /** Reference to a help file for this object */
    static final String REL_HELP = "help";
    /** Reference to the URL used to delete this object */
    static final String REL_DELETE = "delete";
    /** Reference to the URL used to update this object */
    static final String REL_UPDATE = "update";
    /** Reference to the URL used to replace this object */
    static final String REL_REPLACE = "replace";
    /** Reference to the URL used to create this object */
    static final String REL_CREATE = "create";
    /** Reference to the URL used to access or create code for this object */
    static final String REL_CODE = "code";
    /** Reference to the URL used to access or upload some file */
    static final String REL_FILE = "file";
    /** Reference to the URL used to preview some test (often SAS code) */
    static final String REL_PREVIEW = "preview";
    /** Reference to the URL used to import an object */
    static final String REL_IMPORT = "import";
    /** Reference to the URL used to resubmit some request */
    static final String REL_RESUBMIT = "resubmit";

    /** Media types that expand named entities, which include name, type, label, description, entityUri */
    static final String NAMED_ENTITY_MEDIA_TYPES = ResourceCollection.accepts("application/vnd.sas.modimp.rest.named.entity+json",
            MediaType.APPLICATION_JSON_VALUE);

    /**
     * A wildcard path variable indicating that any value after this point in
     * the path is dereferenced. Do not use it at the end of a path as in
     * "/{foo}".
     */
    String PATH_VAR = "/{pathVar}";

    // Top-level resources: these are the entry points into the REST API
    /**
     * The root URL for the MIM REST service.
     */
    String ROOT_URL = "/SASModelImplementationPlatform";

    /**
     * The root of all REST APIs.
     */
    String ROOT_REST_URL = ROOT_URL + REST_URL_PART;

    /**
     * These collection paths begin with "/" and are mapped directly from the REST root, not
     * appended after a model or group ID.
     */
    String ALL_MODEL_FORMS = "/models/modelForms";
    String ALL_MODEL_GROUP_KINDS = "/modelGroups/kinds";
    String ALL_ROLLUP_TYPES = "/modelGroups/rollupTypes";
    
    /**
     * This is mapped under the model groups collection, like the kinds and rollup types lists.
     */
    String ALL_COMP_TYPES = "/modelGroups/compTypes";

    /** URI for all models in the system (new RESTful version) */
    String ALL_MODELS = "/models";

    /** URI for a specific model in the system */
    String MODEL = "/{modelId}";

    /** URI for a specific model's associated code */
    String MODEL_CODE = "/code";

    /** URI for all model groups in the system, including whether or not they are standalone. */
    String ALL_MODEL_GROUPS = "/modelGroups";

    /** URI for a single model group */
    String MODEL_GROUP = "/{modelGroupId}";

    /**
     * For a given type of model, what parameters do you have to fill in to
     * create a new model group?
     */
    String ALL_UDL_TEMPLATES = "/modelGroups/udlTemplates";

    /**
     * Retrieves a model for a particular session, which is needed prior to returning
     * all of the model variables for the model
     */
    String MODEL_LOAD = "/models/load";

    /**
     * This is the collection of model import requests, under the models collection.
     */
    String ALL_MODEL_IMPORTS = "/models/imports";

    /**
     * This is the import collection for model group overrides. It sits under model groups, not
     * under models.
     */
    String ALL_MODEL_OVERRIDES_IMPORTS = "/modelGroups/overrides/imports";
    
    /**
     * URI for model transition states.
     */
    String MODEL_TRANSITION_STATES = "/models/transitionStates";
    
    /**
     * Action name for resetting model overrides.
     */
    String RESET_OVERRIDES_ACTION = "resetOverrides";
    
    /**
     * Path variable name for actions on model transition states.
     * @deprecated should not be used.
     */
    @Deprecated
    String ACTION_PATHVAR_NAME = "action";
    
    /**
     *  Attribute name for linking from ModelGroupRep to ModelRep
     */
    String REL_MODEL = "model";
    /**
     * The field name to use for sending in the /rootVariables endpoint 
     */
    String MODEL_GROUP_FIELD_ROOT_VARS = "rootVariables";
    /**
     * The filed name to use for sending in the /variables endpoint
     */
    String MODEL_GROUP_FIELD_ALL_VARS = "allVariables";

    /**
     * This is a single global settings resource, not a collection, so it has no ID variable.
     */
    String GLOBAL_SETTINGS = "/globalSettings";

    /**
     * The run instance constants below are built on this prefix, so changing it moves every
     * status, cube and default-values path with it.
     */
    String ALL_RUNINSTANCES = "/runInstances";

    /**
     * This is a relative segment that is appended after ALL_RUNINSTANCES to address one instance.
     */
    String RUN_INSTANCE = "/{instanceId}";

    /**
     * This resolves to "/runInstances/status". It is a fixed segment, so it must not be read as an
     * instance ID.
     */
    String RUN_INSTANCES_STATUS = ALL_RUNINSTANCES + "/status";
    String CUBEROOT_INSTANCES = ALL_RUNINSTANCES + "/cubeRoots";
    String RUN_INSTANCE_CLEAN_CUBE = ALL_RUNINSTANCES + "/cleanCube";
    String RUN_INSTANCE_DEFAULT_VALUES = ALL_RUNINSTANCES + "/defaultValues";
    /**
     * This resolves to "/runInstances/advancedOptions/defaultValues".
     */
    String RUN_ADVANCED_OPTIONS_DEFAULT_VALUES = ALL_RUNINSTANCES + "/advancedOptions/defaultValues";

    /**
     * This is a relative segment that is appended after a single run instance path.
     */
    String RUN_INSTANCE_RESULTS = "/results";

    /**
     * The mapping constants follow the same pattern: a collection path, then a "/{id}" segment
     * appended to it.
     */
    String ALL_MODEL_GROUP_MAPPINGS = "/modelGroupMappings";

    String MODEL_GROUP_MAPPING = "/{modelGroupMappingId}";

    /**
     * This is the collection of mitigation maps. MITIGATION_MAP below is appended to it to address
     * one map.
     */
    String ALL_MIITGATION_MAPS = "/mitigationMaps";

    String MITIGATION_MAP = "/{mitigationMapId}";

    /**
     * The data paths below are plain segments with no leading prefix. Item segments such as
     * "/{counterpartyId}" are appended after their collection.
     */
    String PORTFOLIO_DATA = "/portfolioData";

    String ECONOMIC_DATA = "/economicData";

    String ECON_SIMULATION_DATA = "/econSimulationData";

    String COUNTERPARTY_DATA = "/counterpartyData";

    String COUNTERPARTY_ITEM = "/{counterpartyId}";

    String CASHFLOW_DATA = "/cashflowData";

    String MITIGATION_DATA = "/mitigationData";

    String MITIGATION_ITEM = "/{mitigationId}";

    String CUBES = "/cubes";

    /**
     * This resolves to "/modelGroups/batchCode". It is a fixed segment under model groups, not a
     * group ID.
     */
    String MODEL_GROUPS_BATCH_CODE = ALL_MODEL_GROUPS + "/batchCode";

    String ALL_PROGRAMS = "/programs";
    /**
     * This resolves to "/programs/{programId}". Unlike MODEL and MODEL_GROUP, the ID segment is
     * already joined to its collection here.
     */
    String PROGRAM = ALL_PROGRAMS + "/{programId}";

    // Export / import constants: 
    
    String EXPORT_DATA_ACTION = "/exportData";
    /**
     * The log path sits under the export action. The controller appends "/{filename:.+}" to this
     * value.
     */
    String EXPORT_LOG_ACTION = "/exportData/log";

    String IMPORT_DATA_ACTION = "/importData";
    /**
     * The log path sits under the import action. The controller appends "/{filename:.+}" to this
     * value.
     */
    String IMPORT_LOG_ACTION = "/importData/log";
    /**
     * This has no leading slash, so it is an action name rather than a path segment.
     */
    String REFRESH_ACTION = "refresh";

    String CURRENCIES = "/currencies";

    String DEBUG_OPTIONS = "/debugOptions";

    String LEVELS = "/levels";
    
    // Modeling Systems import / export constants
    
    // for things available to the Modeling System like a list of installed modeling systems   
    String ALL_MODELING_SYSTEMS = "/modelingSystems";
    
    // this modeling System URI is where we will hang imports, exports, and such.
    // it is parameterized by modelingSystem
    String MODELING_SYSTEM = ALL_MODELING_SYSTEMS + "/{modelingSystem}";
    
    /**
     * This resolves to "/modelingSystems/mrm/imports". The fixed "mrm" segment sits where
     * MODELING_SYSTEM puts its {modelingSystem} variable.
     */
    String ALL_MRM_MODELING_SYSTEM_IMPORTS = ALL_MODELING_SYSTEMS + "/mrm/imports";
    /**
     * This appends "/{importId}" to address a single MRM import.
     */
    String MRM_MODELING_SYSTEM_IMPORT = ALL_MRM_MODELING_SYSTEM_IMPORTS + "/{importId}";
    /**
     * This is a field or parameter name, not a path.
     */
    String SOURCE_CUBE_FIELD_PARAM = "sourceCube";

    // generic modeling system export and import actions
    String MODELING_SYSTEM_EXPORT = "/modelingSystems/export";
    /**
     * The preview path below is built from this value, so changing it also moves the preview path.
     */
    String MODELING_SYSTEM_IMPORT = "/modelingSystems/import";
    // preview of an import file
    String MODELING_SYSTEM_PREVIEW = MODELING_SYSTEM_IMPORT + "/{modelingSystemFilename}";
    // comparison of modeling system content
    String MODELING_SYSTEM_COMPARE = "/modelingSystems/contentComparison";

    // below are modeling system instance models: action is export, import (preview would just be a get onto the import resource)
    String EXPORT_ACTION = "/export";
    /**
     * This resolves to "/modelingSystems/export/log". That is a different path from the data
     * export log.
     */
    String MODELING_SYSTEM_EXPORT_LOG_ACTION = ALL_MODELING_SYSTEMS + "/export/log";
    String IMPORT_ACTION = "/import";
    /**
     * This resolves to "/modelingSystems/import/log".
     */
    String MODELING_SYSTEM_IMPORT_LOG_ACTION = ALL_MODELING_SYSTEMS + "/import/log";

    /**
     * This is a request parameter name, not a path segment.
     */
    String FIELDS_PARAMETER = "fields";
    
}
