/*
 * Filter for model group mappings that turns public filter names into the column names
 * ModelGroupMapRepMapper reads. FILTER_FIELDS_MAP is built once when the class loads, merged with
 * the inherited common fields and then made read-only.
 */
package com.ralnoro.risk.modimp.services.modelgroupmap;

import com.ralnoro.risk.modimp.services.model.BaseRepFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ModelGroupMapFilter extends BaseRepFilter {

    public static final String NAME_FIELD = "name";
    private static final String DESCRIPTION_FIELD = "description";
    private static final String KIND_FIELD = "kind";

    public static final Map<String, String> FILTER_FIELDS_MAP;

    static {
        Map<String, String> map = new HashMap<>();
        map.put(NAME_FIELD, ModelGroupMapRepMapper.NAME_FIELD);
        map.put(DESCRIPTION_FIELD, ModelGroupMapRepMapper.DESCRIPTION_FIELD);
        map.put(KIND_FIELD, ModelGroupMapRepMapper.KIND_FIELD);

        // Added after the three local entries, so a common key with the same name would replace
        // the local mapping.
        map.putAll(COMMON_FILTER_FIELDS_MAP);
        FILTER_FIELDS_MAP = Collections.unmodifiableMap(map);
    }

    /** Default ctor */
    public ModelGroupMapFilter() {
        super();
    }

    /** Ctor accept filter values in a map */
    public ModelGroupMapFilter(Map<String, String> filterValues) {
        super(filterValues);
    }
}
