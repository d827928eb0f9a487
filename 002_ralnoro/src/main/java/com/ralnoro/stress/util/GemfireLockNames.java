/*
 * Declares five string constants, each a dotted name under the same "com.ralnoro.risk.stress"
 * prefix; the interface has no methods, so callers use only these fields.
 */
package com.ralnoro.stress.util;

public interface GemfireLockNames {
  public static final String STRESS_NEW_ATTACHMENT_FILENAME_CREATION = "com.ralnoro.risk.stress.new.attachment.filename";
  public static final String TIME_PERIOD_CREATOR = "com.ralnoro.risk.stress.time.period.creator";
  public static final String LOAD_MODEL_GROUP_RESULTS = "com.ralnoro.risk.stress.load.model.group.results";
  public static final String MODEL_GROUP_OUTPUT_SUBDIR_CREATION = "com.ralnoro.risk.stress.model.group.output.subdir.creation";
  public static final String ARCHIVE_FILESYSTEM_MANAGEMENT = "com.ralnoro.risk.stress.archive.filesystem.management";
}
