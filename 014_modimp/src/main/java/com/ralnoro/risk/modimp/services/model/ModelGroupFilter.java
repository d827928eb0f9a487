package com.ralnoro.risk.modimp.services.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Filter over model groups; kind maps to kind_cd, and there are no list fields.
 */
public class ModelGroupFilter extends BaseRepFilter {

    /**
     * The {@link NAME_FIELD} is used to access model name.
     */
    public static final String NAME_FIELD = "name";

    /**
     * Public so callers can filter on the group kind.
     */
    public static final String KIND_FIELD = "kind";

    /**
     * The {@link DESCRIPTION_FIELD} is used to access model description.
     */
    private static final String DESCRIPTION_FIELD = "description";

    /**
     * The {@link WILDCARD_FIELDS} defines which fields would support wildcards.
     */
    private static final List<String> WILDCARD_FIELDS =
            Arrays.asList(NAME_FIELD, DESCRIPTION_FIELD,
                    "modelingSystemName", "modelingSystemVersion");

    /**
     * The {@link FILTER_FIELDS_MAP} holds the complete mapping bewteen client
     * view filter fields and appropriate DB column names. Holds the mapping as
     * defined in {@link BaseRepFilter#COMMON_FILTER_FIELDS_MAP} plus entries
     * specific to {@link ModelGroupFilter};
     */
    public static final Map<String, String> FILTER_FIELDS_MAP;

    static {
        // Common entries are added after the group-specific ones and replace any of them that
        // share a key.
        Map<String, String> map = new HashMap<String, String>();
        // filed mapping specific to the Model Group Servicce
        map.put(NAME_FIELD, "model_group_nm");
        map.put(DESCRIPTION_FIELD, "model_group_desc");
        map.put(KIND_FIELD, "kind_cd");
        // populate the map with common entity fields
        map.putAll(COMMON_FILTER_FIELDS_MAP);
        // Read-only so the shared static mapping cannot be changed.
        FILTER_FIELDS_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Default constructor for ModelGroupFilter
     */
    public ModelGroupFilter() {
        super();
    }

    /**
     * Convenience constructor
     *
     * @param params
     */
    public ModelGroupFilter(Map<String, String> params) {
        // This service doesn't have list fields but does have wildcard fields
        super(params, new ArrayList<String>(), WILDCARD_FIELDS);
    }

    /**
     * Convenience constructor that allows for identifying the name to filter on.
     *
     * @param name
     */
    public ModelGroupFilter(String name) {
        // Unlike the other constructors, this one sets no list or wildcard fields and adds the
        // name criterion even when it is null.
        super(new HashMap<String, String>(), false);
        addCriteria(NAME_FIELD, name);
    }

}
