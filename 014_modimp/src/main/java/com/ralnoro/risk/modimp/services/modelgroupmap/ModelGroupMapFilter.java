/*
 * Translates filter field names for model group mappings into the column names of
 * ModelGroupMapRepMapper and tells the base filter which fields allow wildcard matching. The
 * column map is built once in a static block and then frozen.
 */
package com.ralnoro.risk.modimp.services.modelgroupmap;

import com.ralnoro.risk.modimp.services.model.BaseRepFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Filter specifically for ModelGroupMapReps.
 * Maps filter field names to the corresponding repository columns.
 */
public class ModelGroupMapFilter extends BaseRepFilter {

    public static final String NAME_FIELD = "name";
    private static final String DESCRIPTION_FIELD = "description";
    private static final String KIND_FIELD = "kind";

    /**
     * Kind is left out, so it is never matched by wildcard; the last two names are not among the
     * three local columns added below.
     */
    private static final List<String> WILDCARD_FIELDS = Arrays.asList(
            NAME_FIELD,
            DESCRIPTION_FIELD,
            "modelingSystemName",
            "modelingSystemVersion");


    public static final Map<String, String> FILTER_FIELDS_MAP;

    static {
        Map<String, String> fieldsMap = new HashMap<String, String>();
        fieldsMap.put(NAME_FIELD, ModelGroupMapRepMapper.NAME_FIELD);
        fieldsMap.put(DESCRIPTION_FIELD, ModelGroupMapRepMapper.DESCRIPTION_FIELD);
        fieldsMap.put(KIND_FIELD, ModelGroupMapRepMapper.KIND_FIELD);
        // Common entries are added last, so a key shared with the three above takes the common
        // column.
        fieldsMap.putAll(COMMON_FILTER_FIELDS_MAP);
        FILTER_FIELDS_MAP = Collections.unmodifiableMap(fieldsMap);
    }

    public ModelGroupMapFilter() {
    }

    public ModelGroupMapFilter(Map<String, String> filterMap) {
        // Only this constructor passes the wildcard list; the exact-match constructor does not.
        super(filterMap, new ArrayList<>(), WILDCARD_FIELDS);
    }

    public ModelGroupMapFilter(Map<String, String> filterMap, boolean exactMatch) {
        super(filterMap, exactMatch);
    }
}
