/*
 * Names a fixed set of configuration entry keys and sorts each one into a named group through
 * getValueType. The method maps a constant to one of nine group strings with a switch whose cases
 * fall through within each group. Grouping is not worked out from a constant's name prefix: each
 * constant must be listed as a case, so a new key also needs a case in the switch. No state is
 * kept, and the result depends only on which constant it is called on.
 */
package com.ralnoro.risk.modimp.codegen.util;

/**
 * List of configuration entry keys. Each key is grouped by value type,
 * see {@link #getValueType()}.
 */
public enum ConfigEntryKeys {
  /**
   * The LIB_ constants all map to LIBREFS, though their cases in the switch are not in the same
   * order as here.
   */
  LIB_MIMP_BASE_ENV,
  LIB_MIMP_SAS_ENV,
  LIB_OUTPUT_BASE,
  LIB_OUTPUT_DIR,
  LIB_OUTPUT_DATA,
  LIB_OUTPUT_DATA_SUB,
  LIB_PORTFOLIO,
  LIB_ECON_DATA,
  LIB_STOCHASTIC,
  LIB_COUNTERPARTY,
  LIB_MITIGATION,
  LIB_CASHFLOW,
  LIB_PMX,
  LIB_VALUE_DATA,
  LIB_OUTPUT_RESULTS,
  LIB_OUTPUT_LOG,
  LIB_OUTPUT_ENV,
  LIB_OUTPUT_DIR_MACRO_VAR,
  LIB_SUMMARY_REPORT_CFG,
  LIB_CUSTOM_DATA,
  LIB_ECON_DIR,
  LIB_FUNCTION_SETS,
  LIB_MS_FUNC_SETS,
  LIB_WORK_GROUP,
  LIB_BLACKBOX,
  /**
   * RUN_INST_ keys map to INPUT_PARAMETERS rather than to a group named after their prefix.
   */
  RUN_INST_ECON_NAME,
  RUN_INST_INTERVAL,
  RUN_INST_MODEL_GROUP_MAPPING_NM,
  RUN_INST_SCORING_MODEL_GROUP_MAPPING_NM,
  RUN_INST_NAME,
  RUN_INST_PORTFOLIO_NM,
  RUN_INST_RUN_AS_DATE,
  RUN_INST_CUBE_DESCRIPTOR,
  RUN_INST_HORIZON,
  RUN_INST_NUM_SIMULATION,
  RUN_INST_ECON_SIM_NM,
  RUN_INST_POSTPROCESS,
  RUN_INST_COMPUTED,
  RUN_INST_POST_EXEC_PGRM,
  RUN_INST_COUNTERPARTY_NM,
  RUN_INST_MITIGATION_DATA_NM,
  RUN_INST_CASHFLOW_NM,
  RUN_INST_PMX_NM,
  RUN_INST_VALUEDATA_NM,
  RUN_INST_USER_LOCALE,
  RUN_INST_PRE_EXEC_PGRM,
  RUN_INST_MITIGATION_MAP_NM,
  RUN_INST_FUNC_SET,
  RUN_INST_ACTUAL_NM,
  /**
   * RISK_ENV and the RISK_READ_VAR_ keys together form the READ_VARS group.
   */
  RISK_ENV,
  RISK_READ_VAR_RF_DS,
  RISK_READ_VAR_INST_DS,
  RISK_READ_VAR_MDLGRP_OUTVAR_DS,
  RISK_READ_VAR_POSTPROCESS_OUTVAR_DS,
  RISK_READ_VAR_REF_DS,
  RISK_READ_VAR_CPTY_DS,
  RISK_READ_VAR_SCR_MDLGRP_OUTVAR_DS,
  RISK_READ_VAR_MIT_DS,
  /**
   * These two keys alone make up the MAPPING group.
   */
  MODEL_GROUP_TO_MODEL,
  PRODUCT_TO_MODEL_GROUP,
  /**
   * The ECONDATA_ keys map to the shorter group name ECON.
   */
  ECONDATA_ORIG,
  ECONDATA_HISTORY,
  ECONDATA_CURRENT,
  ECONDATA_SCENARIO,
  ECONDATA_ERROR,
  /**
   * Declaration order does not decide grouping, only the switch cases do. Moving a constant here
   * changes its ordinal() and its place in values() but not its group.
   */
  HP_CUBENAME,
  HP_SOURCECUBENAME,
  HP_GRIDHOST,
  HP_GRIDINSTALL,
  HP_GRIDREPLYHOST,
  HP_CUBEDESCGRIDPATH,
  HP_CUBE_GRIDPATH,
  HP_SOURCECUBEFILEPREFIX,
  HP_CUBEFILEPREFIX,
  HP_RISKENV,
  HP_RISKENV_PATH,
  HP_RISKPROJECT,
  HP_RESULTS_LIB,
  HP_ECON_CURRENT,
  HP_ECON_HISTORICAL,
  HP_SCENARIO,
  HP_ECON_DATA,
  HP_NODES,
  HP_NTHREADS,
  HP_CROSSCLASS,
  HP_OUTVARS,
  HP_RUN_DATE,
  HP_PORTFOLIO_KEY,
  HP_LOAD_SCENARIO_FLG,
  HP_EXPORT_LIB,
  HP_PORTFOLIO,
  HP_NUM_SIMULATIONS,
  HP_RESULTS_SCEN_DS,
  HP_RESULTS_SUMMARY_DS,
  HP_RESULTS_SCENRES_DS,
  HP_CLEAN_CUBE,
  HP_DEBUG_ON,
  HP_CUBEWORKSPACEPATH,
  HP_UI_DATASET_NAME,
  HP_ECON_SIM_DATA,
  HP_CURRENCY_CODE,
  HP_COUNTERPARTY,
  /**
   * Both JOB_ keys share the SUMMARY_REPORT group.
   */
  JOB_SUMMARY_REPORT_PATH,
  JOB_SUMMARY_REPORT_NM,
  /**
   * POST_EXEC_PRGM and REGISTER_SCENARIOS each sit alone in their own group.
   */
  POST_EXEC_PRGM,
  REGISTER_SCENARIOS;
  /**
   * Returns the name of the group this key belongs to. A constant added without a case here gets
   * the empty group. HP_CUBE_GRIDPATH and HP_RISKENV_PATH have no case, so they return "".
   */
  public String getValueType(){
    // keys not assigned to any group yield an empty string
    String er = "";
    // Cases fall through until the group's assignment and break. A missing break would let a key
    // run on into the next group's assignment and return that name instead. A constant with no
    // case skips the switch and keeps the empty string set above.
    switch(this){
      case LIB_MIMP_BASE_ENV:
      case LIB_MIMP_SAS_ENV:
      case LIB_OUTPUT_BASE:
      case LIB_OUTPUT_DIR:
      case LIB_OUTPUT_DATA:
      case LIB_OUTPUT_DATA_SUB:
      case LIB_PORTFOLIO:
      case LIB_ECON_DATA:
      case LIB_STOCHASTIC:
      case LIB_COUNTERPARTY:
      case LIB_MITIGATION:
      case LIB_CASHFLOW:
      case LIB_OUTPUT_RESULTS:
      case LIB_OUTPUT_LOG:
      case LIB_OUTPUT_ENV:
      case LIB_OUTPUT_DIR_MACRO_VAR:
      case LIB_SUMMARY_REPORT_CFG:
      case LIB_CUSTOM_DATA:
      case LIB_ECON_DIR:
      case LIB_PMX:
      case LIB_VALUE_DATA:
      case LIB_FUNCTION_SETS:
      case LIB_MS_FUNC_SETS:
      case LIB_WORK_GROUP:
      case LIB_BLACKBOX:
        // For example, LIB_PMX enters at its case, falls through the cases below it to here, and
        // returns LIBREFS.
        er = "LIBREFS";
        break;
      case RISK_ENV:
      case RISK_READ_VAR_RF_DS:
      case RISK_READ_VAR_INST_DS:
      case RISK_READ_VAR_MDLGRP_OUTVAR_DS:
      case RISK_READ_VAR_POSTPROCESS_OUTVAR_DS:
      case RISK_READ_VAR_REF_DS:
      case RISK_READ_VAR_CPTY_DS:
      case RISK_READ_VAR_SCR_MDLGRP_OUTVAR_DS:
      case RISK_READ_VAR_MIT_DS:
        // RISK_READ_VAR_MIT_DS, the last case, reaches here directly, and the earlier RISK_ cases
        // fall through to it.
        er = "READ_VARS";
        break;
      case MODEL_GROUP_TO_MODEL:
      case PRODUCT_TO_MODEL_GROUP:
        er = "MAPPING";
        break;
      case ECONDATA_ORIG:
      case ECONDATA_HISTORY:
      case ECONDATA_CURRENT:
      case ECONDATA_SCENARIO:
      case ECONDATA_ERROR:
        er = "ECON";
        break;
      case RUN_INST_ECON_NAME:
      case RUN_INST_INTERVAL:
      case RUN_INST_MODEL_GROUP_MAPPING_NM:
      case RUN_INST_SCORING_MODEL_GROUP_MAPPING_NM:
      case RUN_INST_NAME:
      case RUN_INST_PORTFOLIO_NM:
      case RUN_INST_RUN_AS_DATE:
      case RUN_INST_CUBE_DESCRIPTOR:
      case RUN_INST_HORIZON:
      case RUN_INST_NUM_SIMULATION:
      case RUN_INST_ECON_SIM_NM:
      case RUN_INST_POSTPROCESS:
      case RUN_INST_COMPUTED:
      case RUN_INST_POST_EXEC_PGRM:
      case RUN_INST_COUNTERPARTY_NM:
      case RUN_INST_MITIGATION_DATA_NM:
      case RUN_INST_CASHFLOW_NM:
      case RUN_INST_PMX_NM:
      case RUN_INST_VALUEDATA_NM:
      case RUN_INST_USER_LOCALE:
      case RUN_INST_PRE_EXEC_PGRM:
      case RUN_INST_MITIGATION_MAP_NM:
      case RUN_INST_FUNC_SET:
      case RUN_INST_ACTUAL_NM:
        // All 24 RUN_INST_ constants reach this assignment.
        er = "INPUT_PARAMETERS";
        break;
      case HP_GRIDHOST:
      case HP_GRIDINSTALL:
      case HP_GRIDREPLYHOST:
      case HP_CUBEDESCGRIDPATH:
      case HP_CUBEFILEPREFIX:
      case HP_CUBENAME:
      case HP_SOURCECUBENAME:
      case HP_SOURCECUBEFILEPREFIX:
      case HP_RISKENV:
      case HP_RISKPROJECT:
      case HP_RESULTS_LIB:
      case HP_ECON_CURRENT:
      case HP_SCENARIO:
      case HP_ECON_DATA:
      case HP_NODES:
      case HP_NTHREADS:
      case HP_CROSSCLASS:
      case HP_OUTVARS:
      case HP_RUN_DATE:
      case HP_PORTFOLIO_KEY:
      case HP_LOAD_SCENARIO_FLG:
      case HP_EXPORT_LIB:
      case HP_PORTFOLIO:
      case HP_NUM_SIMULATIONS:
      case HP_RESULTS_SCEN_DS:
      case HP_RESULTS_SUMMARY_DS:
      case HP_RESULTS_SCENRES_DS:
      case HP_CLEAN_CUBE:
      case HP_DEBUG_ON:
      case HP_ECON_HISTORICAL:
      case HP_CUBEWORKSPACEPATH:
      case HP_UI_DATASET_NAME:
      case HP_ECON_SIM_DATA:
      case HP_CURRENCY_CODE:
      case HP_COUNTERPARTY:
        // The HP_ cases here are in their own order, not declaration order, so check this list
        // rather than the constant list when adding an HP_ key.
        er = "HPRISK";
        break;
      case JOB_SUMMARY_REPORT_PATH:
      case JOB_SUMMARY_REPORT_NM:
        // Both JOB_ keys reach this assignment.
        er = "SUMMARY_REPORT";
        break;
      case POST_EXEC_PRGM:
        // The group string is spelled out in full, unlike the constant's shortened name.
        er = "POST_EXECUTION_PROGRAM";
        break;
      case REGISTER_SCENARIOS:
        // This group's name is the same as the constant's name.
        er = "REGISTER_SCENARIOS";
        break;
    }
    // There is a single exit, so every path returns either a group name or the empty string, never
    // null.
    return er;
  }
}
