package com.ralnoro.analytics.riskhp.api;

import java.nio.charset.Charset;

import org.springframework.http.MediaType;

/**
 * Constant values used by the REST API
 */
public class HPRiskRestAPI
  {
 
  /** REST service key */
  public static final String REST_SERVICE_KEY = "SASHighPerformanceRisk";
 
  /** Property names used in the REST API */
  public static final String TYPE = "type";
  public static final String ID = "id";
  public static final String REPO_ID = "repoId";
  public static final String NAME = "name";
  public static final String LABEL = "label";
  public static final String SWC_NAME = "swcName";
  public static final String SWC_PROPERTY = "swcProperty";
  public static final String RUN_INSTANCE = "runInstance";
  public static final String CUBE_NAME = "cubeName";
  public static final String APPLICATION = "application";
  public static final String WORK_GROUP = "workGroup";
  public static final String REL_PATH = "relPath";
  public static final String GUID = "guid";
  public static final String ACTIVATE = "activate";
  public static final String KEEP_ALIVE = "keepAlive";
  public static final String SUPPORTS_SCENARIOS = "supportsScenarios";
  
  /** Default GUID */
  public static final String DEFAULT_GUID = "0";

  /** Processing state query params */
  public static final String FILTER_PARAM = "filter";
  public static final String FIELDS_PARAM = "fields";
  public static final String DATA_ITEMS_PARAM = "dataItems";
  
  public static final String PORTFOLIO_COLUMNS = DATA_ITEMS_PARAM + ".portfolioColumns";
  public static final String RISK_FACTORS = DATA_ITEMS_PARAM + ".riskFactors";
  public static final String INST_VARS = DATA_ITEMS_PARAM + ".instrumentVariables";
  
  /** Stress cube type */
  public static final String CUBETYPE_STRESS = "stress";
  
  /** Current product limits in number of open Parms URIs */
  public static final int MAX_OPEN_PARMS = 100;

  /** Product limit for risk factors */
  public static final int MAX_RISK_FACTORS = 500000;

  /** Maximum queries stored for exporting */
  public static final int MAX_EXPORT_QUERIES = 20;
 
  /** Maximum number of computed variables */
  public static final int MAX_COMPUTED_VARIABLES = 2000;

  /** JSON content type as string */
  public static final String APPLICATION_JSON_UTF8_VALUE = "application/json;charset=utf-8";
  
  /** SAS "generic" collection JSON content type as a string */
  public static final String COLLECTION_JSON_UTF8_VALUE = "application/vnd.sas.collection+json;charset=utf-8";
  
  /** JSON content type */
  public static final MediaType APPLICATION_JSON_UTF8 = new MediaType("application", "json",
      Charset.forName("utf-8"));

  /** SAS "generic" collection JSON content type */
  public static final MediaType COLLECTION_JSON_UTF8 = new MediaType("application", "vnd.sas.collection+json",
      Charset.forName("utf-8"));
  
  /** Excel content type */
  public static final String EXCEL_MEDIA_TYPE_VALUE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
  
  /** SAS dataset content type */
  public static final String SAS_DATASET_MEDIA_TYPE_VALUE = "application/x-sas-data";
  
  /** Folder content type */
  public static final MediaType FOLDER_MEDIA_TYPE = new MediaType("application",
      "vnd.sas.risk.folder+json", Charset.forName("utf-8"));

  /** Folder content type (as string) */
  public static final String FOLDER_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.folder+json;charset=utf-8";
  
  /** Cube summary content type */
  public static final MediaType CUBE_SUMMARY_MEDIA_TYPE = new MediaType("application",
      "vnd.sas.risk.cube.summary+json", Charset.forName("utf-8"));

  /** Cube summary content type (as string) */
  public static final String CUBE_SUMMARY_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.cube.summary+json;charset=utf-8";

  /** Cube parms content type */
  public static final MediaType CUBE_PARMS_MEDIA_TYPE = new MediaType("application",
      "vnd.sas.risk.cube.parms+json", Charset.forName("utf-8"));

  /** Cube parms content type (as string) */
  public static final String CUBE_PARMS_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.cube.parms+json;charset=utf-8";
  
  /** Cube content type */
  public static final MediaType CUBE_MEDIA_TYPE = new MediaType("application",
      "vnd.sas.risk.cube+json", Charset.forName("utf-8"));

  /** Cube content type (as string) */
  public static final String CUBE_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.cube+json;charset=utf-8";

  /** Variable content type */
  public static final MediaType VARIABLE_MEDIA_TYPE = new MediaType("application",
      "vnd.sas.risk.variable+json", Charset.forName("utf-8"));

  /** Variable content type (as string) */
  public static final String VARIABLE_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.variable+json;charset=utf-8";
  
  /** Variable Tree content type */
  public static final MediaType VARIABLE_TREE_MEDIA_TYPE = new MediaType("application",
      "vnd.sas.risk.variable.tree+json", Charset.forName("utf-8"));

  /** Variable Tree content type (as string) */
  public static final String VARIABLE_TREE_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.variable.tree+json;charset=utf-8";

  /** Query Parms content type */
  public static final MediaType QUERY_PARMS_MEDIA_TYPE = new MediaType("application",
      "vnd.sas.risk.query.parms+json", Charset.forName("utf-8"));

  /** Query Parms content type (as string) */
  public static final String QUERY_PARMS_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.query.parms+json;charset=utf-8";

  /** Query content type */
  public static final MediaType QUERY_MEDIA_TYPE = new MediaType("application",
      "vnd.sas.risk.query+json", Charset.forName("utf-8"));

  /** Query content type (as string) */
  public static final String QUERY_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.query+json;charset=utf-8";
  
  /** Computed Variable Parameters content type */
  public static final MediaType COMPUTED_VARIABLE_PARMS_MEDIA_TYPE = new MediaType("application",
      "vnd.sas.risk.computed.variable.parameters+json", Charset.forName("utf-8"));

  /** Computed Variable Parameters content type (as string) */
  public static final String COMPUTED_VARIABLE_PARMS_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.computed.variable.parameters+json;charset=utf-8";

  /** Computed Variable content type */
  public static final MediaType COMPUTED_VARIABLE_MEDIA_TYPE = new MediaType("application",
      "vnd.sas.risk.computed.variable+json", Charset.forName("utf-8"));

  /** Computed Variable content type (as string) */
  public static final String COMPUTED_VARIABLE_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.computed.variable+json;charset=utf-8";
  
  /** Portfolio Query content type */
  public static final MediaType PORTFOLIO_QUERY_MEDIA_TYPE = new MediaType("application",
      "vnd.sas.risk.portfolio.query+json", Charset.forName("utf-8"));

  /** Portfolio Query content type (as string) */
  public static final String PORTFOLIO_QUERY_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.portfolio.query+json;charset=utf-8";

  /** Values parms content type */
  public static final MediaType VALUES_PARMS_MEDIA_TYPE = new MediaType("application",
      "vnd.sas.risk.values.parms+json", Charset.forName("utf-8"));

  /** Values parms content type (as string) */
  public static final String VALUES_PARMS_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.values.parms+json;charset=utf-8";

  /** Values content type */
  public static final MediaType VALUES_MEDIA_TYPE = new MediaType("application",
      "vnd.sas.risk.values+json", Charset.forName("utf-8"));

  /** Values content type (as string) */
  public static final String VALUES_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.values+json;charset=utf-8";
  
  /** Filter parms content type */
  public static final MediaType FILTERS_PARMS_MEDIA_TYPE = new MediaType("application",
      "vnd.sas.risk.filters.parms+json", Charset.forName("utf-8"));

  /** Filter parms content type (as string) */
  public static final String FILTERS_PARMS_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.filters.parms+json;charset=utf-8";

  /** Filter content type */
  public static final MediaType FILTERS_MEDIA_TYPE = new MediaType("application",
      "vnd.sas.risk.filters+json", Charset.forName("utf-8"));

  /** Filter content type (as string) */
  public static final String FILTERS_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.filters+json;charset=utf-8";

  /** History content type */
  public static final MediaType HISTORY_MEDIA_TYPE = new MediaType("application",
      "vnd.sas.risk.history+json", Charset.forName("utf-8"));

  /** History content type (as string) */
  public static final String HISTORY_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.history+json;charset=utf-8";
  
  /** Exploration Summary content type */
  public static final MediaType EXPLORATION_SUMMARY_MEDIA_TYPE = new MediaType("application",
      "vnd.sas.risk.exploration.summary+json", Charset.forName("utf-8"));

  /** Exploration Summary content type (as string) */
  public static final String EXPLORATION_SUMMARY_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.exploration.summary+json;charset=utf-8";

  /** Exploration Parms content type */
  public static final MediaType EXPLORATION_PARMS_MEDIA_TYPE = new MediaType("application",
      "vnd.sas.risk.exploration.parms+json", Charset.forName("utf-8"));

  /** Exploration Parms content type (as string) */
  public static final String EXPLORATION_PARMS_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.exploration.parms+json;charset=utf-8";

  /** Exploration content type */
  public static final MediaType EXPLORATION_MEDIA_TYPE = new MediaType("application",
      "vnd.sas.risk.exploration+json", Charset.forName("utf-8"));

  /** Exploration content type (as string) */
  public static final String EXPLORATION_MEDIA_TYPE_VALUE = "application/vnd.sas.risk.exploration+json;charset=utf-8";
  
  } //HPRiskRestAPI
