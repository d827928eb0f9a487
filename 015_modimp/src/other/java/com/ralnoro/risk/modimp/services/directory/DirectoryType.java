/*
 * Lists the known directory locations, each tagged at declaration with a parent category (input,
 * output, custom SAS code or custom data) that callers read through getParentDirType.
 */
package com.ralnoro.risk.modimp.services.directory;

/**
 * locations that metadata files can exist
 */
public enum DirectoryType {
  INPUT_GLOBAL_VARIABLE(ParentDirectoryType.INPUT),
  INPUT_MODEL(ParentDirectoryType.INPUT),
  INPUT_RISK_ENVIRONMENT(ParentDirectoryType.INPUT),
  INPUT_CODE_TEMPLATE(ParentDirectoryType.INPUT),
  INPUT_MODEL_OVERRIDES(ParentDirectoryType.INPUT),
  INPUT_PORFOLIO(ParentDirectoryType.INPUT),
  INPUT_ECONOMIC_DATA(ParentDirectoryType.INPUT),
  INPUT_ECON_SIMULATION_DATA(ParentDirectoryType.INPUT),
  POST_EXECUTION_PROGRAMS(ParentDirectoryType.INPUT),
  INPUT_COUNTERPARTY_DATA(ParentDirectoryType.INPUT),
  INPUT_CASHFLOW_DATA(ParentDirectoryType.INPUT),
  INPUT_MITIGATION_DATA(ParentDirectoryType.INPUT),
  OUTPUT_RUNS(ParentDirectoryType.OUTPUT),
  SAS_ENV(ParentDirectoryType.INPUT),
  CUSTOMER_BASE_ENV(ParentDirectoryType.INPUT),
  SUMMARY_REPORT_CFG(ParentDirectoryType.INPUT),
  DATA_IMPORT(ParentDirectoryType.INPUT),
  DATA_EXPORT(ParentDirectoryType.OUTPUT),
  INPUT(ParentDirectoryType.INPUT),
  SAS_CUSTOME_CODE(ParentDirectoryType.SASCUSTOMCODE),
  CUSTOM_DATA(ParentDirectoryType.CUSTOMDATA);

  /**
   * Most constants map to INPUT; only OUTPUT_RUNS and DATA_EXPORT map to OUTPUT, while
   * SAS_CUSTOME_CODE and CUSTOM_DATA each have a category of their own.
   */
  public static enum ParentDirectoryType {
    INPUT, OUTPUT, SASCUSTOMCODE, CUSTOMDATA
  }

  /**
   * Set once by the constructor for each constant and never changed.
   */
  private final ParentDirectoryType parentDirType;

  private DirectoryType(ParentDirectoryType subType) {
    this.parentDirType = subType;
  }

  public ParentDirectoryType getParentDirType() {
    return parentDirType;
  }
}
