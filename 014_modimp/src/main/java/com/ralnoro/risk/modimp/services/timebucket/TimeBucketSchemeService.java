package com.ralnoro.risk.modimp.services.timebucket;

import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.timebucket.rep.TimeBucketSchemeRep;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The service interface for manipulating with time bucket schemes.
 *
 */
public interface TimeBucketSchemeService {
    /**
     * Gets a list of time bucket scheme entities.
     *
     * @return a list of scheme entities.
     */
    List<TimeBucketSchemeRep> getTimeBucketSchemeReps();

    /**
     * Gets a time bucket scheme entity with specified surrogate key.
     *
     * @param key the entity's surrogate key.
     * @return the time bucket scheme representation.
     */
    TimeBucketSchemeRep getTimeBucketSchemeRep(int key);
    
    /**
     * Gets a time bucket scheme entity with specified name.
     *
     * @param name       the entity's name.
     * @param excludeKey the entity's surrogate key to ignore.
     * @return the time bucket scheme representation.
     */
    TimeBucketSchemeRep getTimeBucketSchemeRepByName(String name, @Nullable Integer excludeKey);

    /**
     * Creates the new time bucket scheme.
     *
     * @param timeBucketScheme the time bucket scheme.
     * @param errors           the list of another errors.
     * @return the new time bucket scheme representation.
     */
    TimeBucketSchemeRep createTimeBucketScheme(TimeBucketSchemeRep timeBucketScheme, List<MimException> errors);

    /**
     * Updates the time bucket scheme.
     *
     * @param timeBucketScheme the time bucket scheme representation.
     * @param oldName          the old scheme name.
     * @return the updated scheme representation.
     */
    TimeBucketSchemeRep updateTimeBucketScheme(TimeBucketSchemeRep timeBucketScheme, String oldName);

    /**
     * Deletes the time bucket schemes by surrogate keys.
     *
     * @param keys                   the list of surrogate keys.
     * @param ignoreExcludeFromPrice the deletion option flag.
     */
    void deleteTimeBucketSchemes(List<Integer> keys, boolean ignoreExcludeFromPrice);
}
