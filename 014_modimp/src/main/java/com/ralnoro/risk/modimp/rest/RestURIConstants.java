/*
 * Holds the string constants that the REST layer shares: media types, link relation names, JSON
 * field and parameter names, and URI path templates. Each path constant is either a single piece
 * starting with a slash or a concatenation of earlier pieces, so a template such as MODEL_CODE
 * expands to "/models/{modelId}/code" when the code is compiled. Brace segments are URI template
 * variables, and some of them carry a ":.+" pattern. Every value except NAMED_ENTITY_MEDIA_TYPES
 * is a compile-time constant, so it can appear in annotation attributes and is copied into each
 * class that reads it. A derived constant must be declared after the pieces it joins, since Java
 * rejects forward references in field initializers.
 */
package com.ralnoro.risk.modimp.rest;

import com.ralnoro.commons.rest.util.ResourceCollection;

/**
 * A collection of URI-related, REST-related, and non-REST-related constants used by SAS Model Implementation Platform.
 */
public interface RestURIConstants {

    // Top-level

    /**
     * Part of a URL controller path to indicate resources exposed via REST.
     * <p>
     * Note that the {@code "/rest"} component of MIP's REST API URL does <strong>not</strong> include a version
     * (e.g., {@code "/rest/v2"}) component.
     */
    String REST_URL_PART = "/rest";

    // URI-related values
    String MEDIA_TYPE_APPLICATION_PDF = "application/pdf";
    String MEDIA_TYPE_SAS_CODE = "text/vnd.sas.source.sas";
    /**
     * Holds only the structured-syntax suffix for JSON media types, not a full type such as
     * application/json.
     */
    String JSON_VALUE = "+json";

    /**
     * Link relation names are plain words rather than paths, so none of them starts with a slash.
     */
    String REL_SELF = "self";
    String REL_DELETE = "delete";
    String REL_UPDATE = "update";
    String REL_CREATE = "create";
    String REL_CODE = "code";
    String REL_FILE = "file";
    String REL_IMPORT = "import";
    String REL_RESUBMIT = "resubmit";
    String REL_CANCEL = "cancel";

    String REL_DETAILS = "details";
    String REL_REFERENCES = "references";
    String REL_DELETE_REFERENCES = "deleteReferences";
    String REL_SCOPE = "scope";

    String REL_DATA = "data";

    /**
     * The value comes from ResourceCollection.accepts, given a vendor JSON type first and
     * application/json second. Because it is a method call, this is not a compile-time constant:
     * it cannot appear in an annotation attribute and is evaluated once, when the interface is
     * initialized.
     */
    String NAMED_ENTITY_MEDIA_TYPES = ResourceCollection.accepts("application/vnd.sas.risk.modimp.named.entity+json",
            "application/json");

    /**
     * This is a name, not a path piece: it has no leading slash and is not joined into any path
     * here.
     */
    String EXTRA_FIELDS_PARAMETER = "extraFields";

    /** Character set add-on to media types. */
    String CHARSET_UTF8_ADDON = ";charset=utf-8";

    // Top-level URI-related values
    String ROOT_URL = "/SASModelImplementationPlatform";
    /**
     * Evaluates to ROOT_URL followed by "/rest". None of the templates below include it, so they
     * are all relative paths.
     */
    String ROOT_REST_URL = ROOT_URL + REST_URL_PART;
    /**
     * These are shared pieces for the import and export families below, each built as family base
     * plus these pieces. For example, SYSTEM_IMPORT_LOGS is "/systemBase" + "/importsBase" +
     * "/logs".
     */
    String IMPORTS = "/imports";
    String IMPORTS_BASE = "/importsBase";
    String EXPORTS = "/exports";
    String EXPORTS_BASE = "/exportsBase";
    String CANDIDATES = "/candidates";
    String LOGS = "/logs";
    String MIGRATIONS = "/migrations";
    String SELECTIVE_MIGRATIONS = "/selectiveMigrations";
    String REFERENCES = "/references";

    // URI-related values for models
    String ALL_MODELS = "/models";
    String MODELS_BASE = "/modelsBase";
    /**
     * Paths under MODELS_BASE begin with a different first segment from ALL_MODELS, so
     * "/modelsBase/models" can never be matched by the "/models/{modelId}" template.
     */
    String ALL_ABSTRACT_MODELS = MODELS_BASE + "/models";
    String ALL_ABSTRACT_MODELS_DETAIL = MODELS_BASE + "/modelDetails";
    String MODEL_ID = "/{modelId}";
    /**
     * "/models" + "/{modelId}" gives "/models/{modelId}", and MODEL_CODE then appends "/code".
     */
    String MODEL = ALL_MODELS + MODEL_ID;
    String CODE = "/code";
    String MODEL_CODE = MODEL + CODE;
    String MODEL_LOADS = MODELS_BASE + "/loads";
    /**
     * Embeds a literal "/loadsBase/candidates", giving "/modelsBase/loadsBase/candidates".
     */
    String ALL_MODEL_LOAD_CANDIDATES = MODELS_BASE + "/loadsBase/candidates";
    String MODEL_TRANSITION_STATES = MODELS_BASE + "/transitionStates";

    // URI-related values for model groups
    String ALL_MODEL_GROUPS = "/modelGroups";
    String MODEL_GROUPS_BASE = "/modelGroupsBase";
    String MODEL_GROUP_ID = "/{modelGroupId}";
    String MODEL_GROUP = ALL_MODEL_GROUPS + MODEL_GROUP_ID;
    String OVERRIDES = "/overrides";
    String MODEL_GROUP_OVERRIDES = MODEL_GROUP + OVERRIDES;
    String MODEL_GROUP_OVERRIDE_ID = "/{overrideId}";
    /**
     * Appends "Base" with no slash directly onto "/overrides", giving
     * "/modelGroupsBase/overridesBase/candidates". RUN_INSTANCE_RELOAD_RESULTS is built the same
     * way.
     */
    String ALL_MODEL_OVERRIDES_CANDIDATES = MODEL_GROUPS_BASE + OVERRIDES + "Base" + CANDIDATES;

    // URI-related values for UDL templates
    String ALL_UDL_TEMPLATES = "/udlTemplates";
    String UDL_TEMPLATES_BASE = "/udlTemplatesBase";
    String UDL_TEMPLATE_ID = "/{udlTemplateId}";
    String UDL_TEMPLATE = ALL_UDL_TEMPLATES + UDL_TEMPLATE_ID;

    /**
     * These are JSON field names rather than path pieces.
     */
    String MODEL_GROUP_FIELD_ROOT_VARS = "rootVariables";
    String MODEL_GROUP_FIELD_ALL_VARS = "allVariables";
    String MODEL_GROUP_FIELD_CONTENT_PACKAGE = "contentPackage";

    // URI-related values for run instances (and their results)
    String GLOBAL_SETTINGS = "/globalSettings";
    /**
     * STATES and STATE differ only by the final s. RUN_INSTANCE_STATES is
     * "/runInstancesBase/states" with no id, while RUN_INSTANCE_STATE is
     * "/runInstances/{runInstanceId}/state" for a single instance.
     */
    String STATES = "/states";
    String STATE = "/state";
    String RESULTS = "/results";
    String RELOADS = "/reloads";
    String TASKS = "/tasks";
    String OUTPUT_VARIABLES = "/outputVariables";
    String ALL_RUN_INSTANCES = "/runInstances";
    String RUN_INSTANCES_BASE = "/runInstancesBase";
    String RUN_INSTANCE_ID = "/{runInstanceId}";
    String RUN_INSTANCE = ALL_RUN_INSTANCES + RUN_INSTANCE_ID;
    String CUBE_ROOTS = RUN_INSTANCES_BASE + "/cubeRoots";
    String RUN_INSTANCE_CUBE_SUBPATH = "/cube";
    /**
     * Gives "/runInstances/{runInstanceId}/cube", whereas CUBE_ROOTS sits under RUN_INSTANCES_BASE
     * with no id.
     */
    String RUN_INSTANCE_CUBE = RUN_INSTANCE + RUN_INSTANCE_CUBE_SUBPATH;
    String RUN_INSTANCE_DEFAULT_VALUES = RUN_INSTANCES_BASE + "/defaultValues";
    String RUN_INSTANCE_STATES = RUN_INSTANCES_BASE + STATES;
    String RUN_INSTANCE_STATE = RUN_INSTANCE + STATE;
    String RUN_INSTANCE_RISK_DATA_MAPS = RUN_INSTANCES_BASE + "/riskDataMaps";
    String RUN_INSTANCE_CASH_FLOW_LEGS = RUN_INSTANCES_BASE + "/cashFlowLegs";
    String RUN_INSTANCE_RISK_OUT_VARS = RUN_INSTANCES_BASE + OUTPUT_VARIABLES;
    /**
     * "/runInstancesBase" + "/results" + "Base" + "/reloads" gives
     * "/runInstancesBase/resultsBase/reloads".
     */
    String RUN_INSTANCE_RELOAD_RESULTS = RUN_INSTANCES_BASE + RESULTS + "Base" + RELOADS;
    String RUN_ADVANCED_OPTIONS_DEFAULT_VALUES = RUN_INSTANCES_BASE + "/advancedOptionsBase/defaultValues";
    /**
     * A bare piece with no base prefix, kept unjoined so it can be appended to a longer path.
     */
    String RUN_INSTANCE_SEND_RESULTS = "/sendResults";
    String MSA_INPUT = RUN_INSTANCES_BASE + "/msaInput";

    // URI-related values for model group maps
    String ALL_MODEL_GROUP_MAPS = "/modelGroupMaps";
    String MODEL_GROUP_MAPS_BASE = "/modelGroupMapsBase";
    String MODEL_GROUP_MAP_ID = "/{modelGroupMapId}";
    String MODEL_GROUP_MAP = ALL_MODEL_GROUP_MAPS + MODEL_GROUP_MAP_ID;
    /**
     * Nests the model group collection under a single map:
     * "/modelGroupMaps/{modelGroupMapId}/modelGroups".
     */
    String MODEL_GROUP_MAP_MODEL_GROUPS = MODEL_GROUP_MAP + ALL_MODEL_GROUPS;

    // URI-related values for mitigation maps
    String ALL_MITIGATION_MAPS = "/mitigationMaps";
    String MITIGATION_MAPS_BASE = "/mitigationMapsBase";
    String MITIGATION_MAP_ID = "/{mitigationMapId}";
    String MITIGATION_MAP = ALL_MITIGATION_MAPS + MITIGATION_MAP_ID;
    /**
     * None of these data pieces are joined here. Each id piece pairs with its data piece; for
     * example, COUNTERPARTY_DATA + COUNTERPARTY_ITEM gives "/counterpartyData/{counterpartyId}".
     */
    String PORTFOLIO_DATA = "/portfolioData";
    String ECONOMIC_DATA = "/economicData";
    String ECON_SIMULATION_DATA = "/econSimulationData";
    String ECON_SIMULATION_ID = "/{econSimulationId}";
    String COUNTERPARTY_DATA = "/counterpartyData";
    String COUNTERPARTY_ITEM = "/{counterpartyId}";
    String MITIGATION_DATA = "/mitigationData";
    String MITIGATION_ITEM = "/{mitigationId}";

    // URI-related values for economic graph data
    String ECONOMIC_GRAPH_DATA = "/economicGraphData";
    /**
     * The ":.+" pattern gives economicDirId an explicit regex of one or more characters of any
     * kind, in place of the default pattern for a template variable.
     */
    String ECONOMIC_GRAPH_DATA_ID = ECONOMIC_GRAPH_DATA + "/{economicDirId:.+}";

    // URI-related values for programs
    String ALL_PROGRAMS = "/programs";
    String PROGRAMS_BASE = "/programsBase";
    String PROGRAM_ID = "/{programId}";
    String PROGRAM = ALL_PROGRAMS + PROGRAM_ID;
    /**
     * Shares OUTPUT_VARIABLES with RUN_INSTANCE_RISK_OUT_VARS, so "/programsBase/outputVariables"
     * and "/runInstancesBase/outputVariables" both change if that piece changes.
     */
    String PROGRAM_OUT_VARS = PROGRAMS_BASE + OUTPUT_VARIABLES;

    // URI-related values for currencies
    String CURRENCIES = "/currencies";

    /**
     * A field name, not a path.
     */
    String SOURCE_CUBE_FIELD_PARAM = "sourceCube";

    // URI-related values for system-level imports and exports
    String SYSTEM_BASE = "/systemBase";
    String SYSTEM_EXPORTS = SYSTEM_BASE + EXPORTS;
    String SYSTEM_EXPORT_LOGS = SYSTEM_BASE + EXPORTS_BASE + LOGS;
    String SYSTEM_IMPORT_CANDIDATES = SYSTEM_BASE + IMPORTS_BASE + CANDIDATES;
    String SYSTEM_IMPORTS = SYSTEM_BASE + IMPORTS;
    String SYSTEM_IMPORT_LOGS = SYSTEM_BASE + IMPORTS_BASE + LOGS;
    /**
     * The file-convert paths end in MIGRATIONS and SELECTIVE_MIGRATIONS, giving
     * "/systemBase/exportsBase/migrations" and "/systemBase/exportsBase/selectiveMigrations".
     */
    String SYSTEM_EXPORT_FILECONVERT = SYSTEM_BASE + EXPORTS_BASE + MIGRATIONS;
    String SYSTEM_EXPORT_SELECTIVEFILECONVERT = SYSTEM_BASE + EXPORTS_BASE + SELECTIVE_MIGRATIONS;

    // URI-related values for modeling systems
    String ALL_MODELING_SYSTEMS = "/modelingSystems";
    String MODELING_SYSTEM_ID = "/{modelingSystemId}";
    String MODELING_SYSTEM = ALL_MODELING_SYSTEMS + MODELING_SYSTEM_ID;
    String MODELING_SYSTEM_REFERENCES = MODELING_SYSTEM + REFERENCES;
    String MODELING_SYSTEMS_BASE = "/modelingSystemsBase";
    String MODELING_SYSTEM_EXPORTS = MODELING_SYSTEMS_BASE + EXPORTS;
    String MODELING_SYSTEM_IMPORTS = MODELING_SYSTEMS_BASE + IMPORTS;
    String MODELING_SYSTEM_IMPORT_CANDIDATES = MODELING_SYSTEMS_BASE + IMPORTS_BASE + CANDIDATES;
    /**
     * Adds a pattern-bound importFilename variable to the candidates path; the ".+" regex lets the
     * value contain dots, as in a file name with an extension.
     */
    String MODELING_SYSTEM_IMPORT_CANDIDATE = MODELING_SYSTEM_IMPORT_CANDIDATES + "/{importFilename:.+}";
    String MODELING_SYSTEM_COMPARE = MODELING_SYSTEMS_BASE + "/contentComparison";
    String MODELING_SYSTEM_EXPORT_LOGS = MODELING_SYSTEMS_BASE + EXPORTS_BASE + LOGS;
    String MODELING_SYSTEM_IMPORT_LOGS = MODELING_SYSTEMS_BASE + IMPORTS_BASE + LOGS;

    // URI-related values for model risk content packages
    String ALL_CONTENT_PACKAGES = "/contentPackages";
    String CONTENT_PACKAGE = ALL_CONTENT_PACKAGES + "/{contentPackageId}";
    String CONTENT_PACKAGES_BASE = "/contentPackagesBase";
    String CONTENT_PACKAGES_IMPORTS = CONTENT_PACKAGES_BASE + IMPORTS;
    String CONTENT_PACKAGES_EXPORTS = CONTENT_PACKAGES_BASE + EXPORTS;
    String ALL_CONTENT_PACKAGES_IMPORT_CANDIDATES = CONTENT_PACKAGES_BASE + IMPORTS_BASE + CANDIDATES;
    /**
     * Unlike importFilename, contentPackageFilename has no pattern, so the default
     * template-variable pattern applies.
     */
    String CONTENT_PACKAGE_PREVIEW = ALL_CONTENT_PACKAGES_IMPORT_CANDIDATES + "/{contentPackageFilename}";
    String CONTENT_PACKAGES_EXPORT_LOGS = CONTENT_PACKAGES_BASE + EXPORTS_BASE + LOGS;
    String CONTENT_PACKAGES_IMPORT_LOGS = CONTENT_PACKAGES_BASE + IMPORTS_BASE + LOGS;
    
    // URI-related values for MRM imports
    String MODEL_RISK_BASE = "/modelRiskBase";
    /**
     * These four paths insert MODEL_RISK_BASE between MODELING_SYSTEMS_BASE and the import piece.
     * For example, the last one is
     * "/modelingSystemsBase/modelRiskBase/importsBase/candidates/{importId}".
     */
    String ALL_MRM_MODELING_SYSTEM_IMPORTS = MODELING_SYSTEMS_BASE + MODEL_RISK_BASE + IMPORTS;
    String ALL_MRM_MODELING_SYSTEM_IMPORTS_BASE = MODELING_SYSTEMS_BASE + MODEL_RISK_BASE + IMPORTS_BASE;
    String ALL_MRM_MODELING_SYSTEM_IMPORT_CANDIDATES = MODELING_SYSTEMS_BASE + MODEL_RISK_BASE + IMPORTS_BASE + CANDIDATES;
    String MRM_MODELING_SYSTEM_IMPORT_CANDIDATE = MODELING_SYSTEMS_BASE + MODEL_RISK_BASE + IMPORTS_BASE + CANDIDATES + "/{importId}";

    // URI-related values for the Cleanup System endpoint
    String CLEANUP_SYSTEM = SYSTEM_BASE + "/cleanup";

    // URI-related values for Risk Data Objects
    String ALL_RISK_DATA_OBJECT_TYPES = "/riskDataObjectTypes";
    /**
     * Unlike the other id pieces, this one has no leading slash, so RISK_DATA_OBJECT_TYPE adds "/"
     * explicitly to form "/riskDataObjectTypes/{riskDataObjectTypeName}".
     */
    String RISK_DATA_OBJECT_TYPE_ID = "{riskDataObjectTypeName}";
    String RISK_DATA_OBJECT_TYPE = ALL_RISK_DATA_OBJECT_TYPES + "/" + RISK_DATA_OBJECT_TYPE_ID;
    String ALL_RISK_DATA_OBJECTS_BY_TYPE = RISK_DATA_OBJECT_TYPE + "/riskDataObjects";
    /**
     * The full template is
     * "/riskDataObjectTypes/{riskDataObjectTypeName}/riskDataObjects/{riskDataObjectId:.+}".
     */
    String RISK_DATA_OBJECT = ALL_RISK_DATA_OBJECTS_BY_TYPE + "/{riskDataObjectId:.+}";
    String DELETIONS_SUBPATH = "/deletions";

    // URI-related values for Sessions
    String SESSIONS = "/sessions";
    String USER_ID = "/{userId:.+}";
    String CURRENT_USER = "@currentUser";
    String CURRENT_SESSION = SESSIONS + "/" + CURRENT_USER;
    String SESSION_CURRENT_WORKGROUP = CURRENT_SESSION + "/workgroup";
    String SESSION_WORKGROUP = SESSIONS + USER_ID + "/workgroup";

    // URI-related values for functions sets
    String FUNCTION_SETS = "/functionSets";
    String FUNCTION_SET_ID = "/{functionSetId}";
    /**
     * Written as one literal rather than built from ALL_MODELING_SYSTEMS, MODELING_SYSTEM_ID,
     * FUNCTION_SETS and FUNCTION_SET_ID, though it equals their concatenation. Changing one of
     * those pieces leaves this value as it is.
     */
    String MODELING_SYSTEM_FUNCTION_SET = "/modelingSystems/{modelingSystemId}/functionSets/{functionSetId}";
    String RUN_INSTANCE_FUNCTION_SETS = RUN_INSTANCES_BASE + "/functionSets";

    // URI-related values for run TransBalance scenarios
    String RUN_TRANSBALANCE_SCENARIOS_SUBPATH = "/transitionScenarios";
    /**
     * These are subpaths with no base, for appending to a longer path;
     * RUN_TRANSBALANCE_SCENARIOS_SUBPATH holds "/transitionScenarios".
     */
    String RUN_TRANSITION_MATRICES_SUBPATH = "/transitionMatrices";
    String RUN_TRANSITION_RATES_SUBPATH = "/transitionRates";
    String RUN_TRANSITION_RATES_COMPARISON_SUBPATH = "/transitionRatesComparison";

    // URI-related values for TimeBucketSchemes
    String ALL_TIME_BUCKET_SCHEMES = "/timeBucketSchemes";
    String TIME_BUCKET_SCHEMES_BASE = "/timeBucketSchemesBase";
    String TIME_BUCKET_SCHEME_ID = "/{timeBucketSchemeId}";
    /**
     * Gives "/timeBucketSchemes/{timeBucketSchemeId}".
     */
    String TIME_BUCKET_SCHEME = ALL_TIME_BUCKET_SCHEMES + TIME_BUCKET_SCHEME_ID;

    // URI-related values for session and execution LIBNAMEs
    String LIBNAME_CODE = "/libnameCode";
    /**
     * Gives "/sessions/{userId:.+}/libnameCode", sharing USER_ID and its pattern with
     * SESSION_WORKGROUP.
     */
    String USER_LIBNAMES = SESSIONS + USER_ID + LIBNAME_CODE;
    /**
     * The library and dataset pieces are unjoined here. LIBRARIES + LIBRARY_ID + DATASETS_SUBPATH
     * + DATASET_ID would give "/libraries/{libraryName}/datasets/{datasetName}".
     */
    String LIBRARIES = "/libraries";
    String LIBRARY_ID = "/{libraryName}";
    String DATASETS_SUBPATH = "/datasets";
    String DATASET_ID = "/{datasetName}";

    // URI-related values for attribution analysis
    String ALL_ATTRIBUTION_ANALYSES = "/attributionAnalyses";
    String ATTRIBUTION_ANALYSIS_ID = "/{attributionAnalysisId}";
    String ATTRIBUTION_ANALYSIS = ALL_ATTRIBUTION_ANALYSES + ATTRIBUTION_ANALYSIS_ID;
    String ATTRIBUTION_ANALYSES_BASE = "/attributionAnalysesBase";
    String ATTRIBUTION_ANALYSIS_DEFAULTS = ATTRIBUTION_ANALYSES_BASE + "/defaults";
    /**
     * Holds two segments in one piece, "/results/values", and does not reuse RESULTS.
     */
    String ATTRIBUTION_ANALYSIS_RESULTS_VALUES_SUBPATH = "/results/values";
    /**
     * Uses a literal "/states" rather than STATES, although the text matches the suffix of
     * RUN_INSTANCE_STATES.
     */
    String ATTRIBUTION_ANALYSIS_RUN_STATES = ATTRIBUTION_ANALYSES_BASE + "/states";
}
