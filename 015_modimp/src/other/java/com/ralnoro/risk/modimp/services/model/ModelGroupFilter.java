/*
 * Builds a model group search filter and maps its field names to model group columns plus the
 * common ones. The map constructor passes an empty list-field list, so no field is a list field,
 * and it marks name, description and the two modeling system fields as wildcard fields.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.services.IResourceFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Filter for Model Group search.
 */
public class ModelGroupFilter extends BaseRepFilter implements IResourceFilter {
    public static final String NAME_FIELD = "name";

    public static final String KIND_FIELD = "kind";
    
    private static final String DESCRIPTION_FIELD = "description";
    
    public static final Map<String, String> FILTER_FIELDS_MAP;
    
    static {
        Map<String, String> map = new HashMap<String, String>();
        map.put(NAME_FIELD, "model_group_nm");
        map.put(DESCRIPTION_FIELD, "model_group_desc");
        map.put(KIND_FIELD, "kind_cd");
        map.putAll(COMMON_FILTER_FIELDS_MAP);
        FILTER_FIELDS_MAP = Collections.unmodifiableMap(map);
    }
    
    public ModelGroupFilter() {
        super();
    }
    
    public ModelGroupFilter(Map<String,String> values) {
        super(values, new ArrayList<String>(), Arrays.asList(new String[] {
                NAME_FIELD, DESCRIPTION_FIELD, "modelingSystemName", "modelingSystemVersion"
            }));
    }
    
    /**
     * Sets no list or wildcard fields and adds the name even when it is null.
     */
    public ModelGroupFilter(String name) {
        addFilterValue(NAME_FIELD, name);
    }
    
}
