package com.ralnoro.risk.scenariorepo.beans;

/**
 * The cube id of a scenario's data source: the data source type (STRESS when unset) in lower case,
 * "+", and the data source name without the cube descriptor suffix.
 */
public class CubeDetails {

  private static final String CUBE_SUFFIX = ".rskcdesc";

  /**
   * A null or empty name gives "" whatever the type. For example, "loss.rskcdesc" with UNSET gives
   * "stress+loss". The suffix is matched in exact case.
   */
  public static String makeCubeId(String dataSourceName, DataSourceType dataSourceType) {
    if (dataSourceName == null || dataSourceName.isEmpty()) {
      return "";
    }
    String id = dataSourceName.endsWith(CUBE_SUFFIX)
        ? dataSourceName.substring(0, dataSourceName.length() - CUBE_SUFFIX.length()) : dataSourceName;
    DataSourceType type = dataSourceType == DataSourceType.UNSET ? DataSourceType.STRESS : dataSourceType;
    return type.name().toLowerCase() + "+" + id;
  }
}
