/*
 * Describes filter criteria for mitigation map queries by pairing filter keys with mapper field
 * names, combining the name key with the inherited common keys.
 */
package com.ralnoro.risk.modimp.services.mitigation;

import com.ralnoro.risk.modimp.services.model.BaseRepFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds criteria for retrieving mitigation maps.
 */
public class MitigationMapFilter extends BaseRepFilter {
    public static final String NAME_FIELD = "name";

    public static final Map<String, String> FILTER_FIELDS_MAP;
    
    static {
        final Map<String, String> map = new HashMap<String, String>();
        
        map.put(NAME_FIELD, MitigationMapRepMapper.NAME_FIELD);

        // Added after the name entry, so any common entry with the same key replaces it.
        map.putAll(COMMON_FILTER_FIELDS_MAP);

        // Only this read-only view escapes, so the table stays fixed after class loading.
        FILTER_FIELDS_MAP = Collections.unmodifiableMap(map);
    }

    public MitigationMapFilter() {
        super();
    }
    
    public MitigationMapFilter(final Map<String, String> filterMap, final boolean ignoreNonFilterFields) {
        super(filterMap, ignoreNonFilterFields);
    }
}
