/*
 * String keys that name distributed locks, one per guarded operation; code that must serialize the
 * same operation has to use the same constant.
 */
package com.ralnoro.stress.util;

/**
 * Defines string constants for GemFire lock names.
 */
public interface GemfireLockNames {

    public static final String STRESS_NEW_ATTACHMENT_FILENAME_CREATION = "stress.new.attachment.filename";
    public static final String TIME_PERIOD_CREATOR = "stress.time.period.creator";
    public static final String LOAD_MODEL_GROUP_RESULTS = "stress.load.model.group.results";
    public static final String MODEL_GROUP_OUTPUT_SUBDIR_CREATION = "stress.model.group.output.subdir.creation";

}
