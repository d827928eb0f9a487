package com.ralnoro.risk.modimp.services;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A model group mapping filter. This is used for filtering model group mappings.
 */
public class ModelGroupMappingFilter {
	
	public static final String NAME_FIELD = "name"; //$NON-NLS-1$
	    
    /**
     * Maps filter field names accepted from clients to their column names. Fields not in this map
     * have no column. The map is read-only after class load.
     */
    public static final Map<String, String> FILTER_FIELDS_MAP;
    
    static {
        Map<String, String> map = new HashMap<>();
        map.put(NAME_FIELD, "model_group_mapping_nm"); //$NON-NLS-1$
        map.put("description", "model_group_mapping_desc"); //$NON-NLS-1$ //$NON-NLS-2$
        FILTER_FIELDS_MAP = Collections.unmodifiableMap(map);
    }


}
