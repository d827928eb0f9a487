package com.ralnoro.risk.workgroups.core.util;

/**
 * This enum class represents all the properties we search on or set.
 * You should always use the enum name not the property name within java.
 * 
 */
public enum WorkGroupPropertyName {
  /** represents the location of the work group in the work group folder hierarchy. */
  WORK_GROUP_PATH("RWG_Group_Path"),

  /** Represents whether the work group is the public group. */
  WORK_GROUP_PUBLIC_GROUP("RWG_Public_Group"),

  /** this is the flag that says whether a solution is selected or not. */
  SOLUTION_FLAG("RWG_Solution"),

  /** the directory and display name of the solution. */
  SOLUTION_NAME("RWG_Solution_Name"),

  /** the absolute path of the solution. */
  SOLUTION_LOCATION("RWG_Solution_Location"),

  /** the descriptor that provides hints on how to interpret the location. */
  SOLUTION_LOCATION_TYPE("RWG_Solution_Location_Type"),

  /** the descriptor that provides further hints on how to interpret the location. */
  SOLUTION_LOCATION_OPTION("RWG_Solution_Location_Options"),

  /**
   * This will contain the unique id of the solution, the 12 bytes.
   */
  SOLUTION_TWELVE_BYTE("RWG_Solution_Twelve_Byte"),

  /** name of the sw component property holding the root directory. */
  SWC_ROOT_PROPERTY("root.dir"),

  /** name of the sw component property holding the work group scripts path. */
  SWC_SOLUTION_SCRIPT_DIR("risk.work.group.scripts.path"),

  /** the name of the property controlling the risk solution group dir such as hprisk, stress or mid. */
  SWC_SOLUTION_DIR_NM("risk.work.group.dir.name"),
    /**
     * The semicolon ends the constant list, so new constants must go above it.
     */
    ;

  /** the metadata property name. */
  private String propertyName = "";

  /**
   * hidden constructor to help with enum.
   *
   * @param property the value of the enum.
   */
  private WorkGroupPropertyName (String property) {
    propertyName = property;
  }

  /**
   * retrieves the value associated with the enum value.
   *
   * @return the aforementioned item.
   */
  public String getPropertyName() {
    return propertyName;
  }

  /**
   * This method will convert the passed in string into an enum name or propertyName attribute.
   * @param input the enum name or property name.
   * @return the aforementioned enum.
   */
  public static WorkGroupPropertyName fromString(String input) {
    if (input == null || input.trim().length() == 0) {
      return null;
    }

    // The trimmed input is tried as a constant name first, with exact case, so "SOLUTION_FLAG"
    // resolves directly.
    input = input.trim();
    try {
    // 1st we try to convert the enum name, if that fails we match on the property name.
        return WorkGroupPropertyName.valueOf(input);
    } catch (Exception e) {
        // After that the property names are compared without regard to case, so "rwg_solution"
        // gives SOLUTION_FLAG. Unknown input gives null, not an exception.
        for (WorkGroupPropertyName value : WorkGroupPropertyName.values()) {
        if (value.propertyName.equalsIgnoreCase(input)) {
            return value;
        }
        }
        return null;
    }
  }
}
