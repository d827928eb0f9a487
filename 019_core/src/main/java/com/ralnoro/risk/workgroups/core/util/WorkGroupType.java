package com.ralnoro.risk.workgroups.core.util;

/**
 * This is the definition of the various work group type enumeration
 * 
 */
public enum WorkGroupType {
  /** This enum represents the summary model group. */
  GROUP_SUMMARY,
  /** This enum represents the user details set of features. */
  USER_DETAILS,
  /** This enum represents the solution detail set of features. */
  SOLUTION_DETAILS,

  /** This enum represents all the group details. */
  GROUP_DETAILS,

}
