package com.ralnoro.stress.rest.services;

import java.util.Collection;

/**
 * Service for generating line item keys and retrieving data point keys
 */
public interface IKeyService {
    /**
     * Builds a line item key from a prefix and suffixes; overloads accept objects, ints or a
     * collection.
     */
    String getLiKey(KeyService.KeyPrefix keyPrefix, Object... suffixes);

    String getLiKey(KeyService.KeyPrefix keyPrefix, int... suffixes);

    String getLiKey(KeyService.KeyPrefix keyPrefix, Collection<?> suffixes);

    /**
     * Look up a LiKey for the given prefix and suffixes.
     * @param keyPrefix the kind of line item
     * @param suffixes objects that drive the key
     * @return the key
     */
    String lookupLiKey(KeyService.KeyPrefix keyPrefix, Object... suffixes);

    /**
     * Lookup counterparts of getLiKey for the same prefix and suffix forms.
     */
    String lookupLiKey(KeyService.KeyPrefix keyPrefix, int... suffixes);

    String lookupLiKey(KeyService.KeyPrefix keyPrefix, Collection<?> suffixes);


}
