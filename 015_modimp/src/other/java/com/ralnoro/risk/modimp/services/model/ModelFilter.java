/*
 * Builds a model search filter, either from a map of request values or from separate arguments,
 * and publishes the mapping from filter field names to model table columns. FILTER_FIELDS_MAP is
 * filled once in the static block. LIST_PARAM_NAMES and WILDCARD_FIELD_NAMES are handed to the
 * inherited filter code, marking formCd as the only list field and naming the wildcard fields.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.services.IResourceFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Filter for Model search.
 */
public class ModelFilter extends BaseRepFilter implements IResourceFilter {
	public static final String NAME_FIELD = "name";
	
	private static final String DESCRIPTION_FIELD = "description";
	private static final String DEVELOPER_FIELD = "developer";
	private static final String FORM_CD_FIELD = "formCd";
	public static final String MODEL_ID_FIELD = "modelId";
	
	public static final Map<String, String> FILTER_FIELDS_MAP;
	/**
	 * Arrays.asList returns a fixed-size list, so adding to or removing from it throws
	 * UnsupportedOperationException.
	 */
	public static final List<String> LIST_PARAM_NAMES = Arrays.asList(new String[] {
		FORM_CD_FIELD
	});
	public static final List<String> WILDCARD_FIELD_NAMES = Arrays.asList(new String[] {
        MODEL_ID_FIELD, NAME_FIELD, DESCRIPTION_FIELD, DEVELOPER_FIELD, "modelingSystemName", "modelingSystemVersion"
    });
    
    static {
        Map<String, String> map = new HashMap<String, String>();
    	map.put("id", "model_sk"); /* special field mapping for use of base id filter */
    	map.put(MODEL_ID_FIELD, "model_id");
    	map.put(NAME_FIELD, "model_nm");
    	map.put(FORM_CD_FIELD, "model_form_cd");
    	map.put(DESCRIPTION_FIELD, "model_desc");
    	map.put(DEVELOPER_FIELD, "developer_nm");
    	// Added last, so any common entry whose key matches a model entry above replaces that
    	// entry.
    	map.putAll(COMMON_FILTER_FIELDS_MAP);
    	// Wrapped as unmodifiable, so callers that try to change the shared static map get an
    	// exception.
    	FILTER_FIELDS_MAP = Collections.unmodifiableMap(map);
	}
	
	public ModelFilter() {
		super();
	}
	
	public ModelFilter(Map<String,String> values) {
		super(values, LIST_PARAM_NAMES, WILDCARD_FIELD_NAMES);
	}
	
    /**
     * List and wildcard fields are set first, as the map constructor also does, and each null
     * argument is skipped, so only the criteria actually given become filter values.
     */
    public ModelFilter(String modelId, String name, List<String> formCd, String description, String developer) {
    	setListFields(LIST_PARAM_NAMES);
        setWildrcardFields(WILDCARD_FIELD_NAMES);
        
        if (modelId != null) {
            addFilterValue(MODEL_ID_FIELD, modelId);
        }
        
        if (name != null) {
            addFilterValue(NAME_FIELD, name);
        }

        if (formCd != null) {
        	// Form codes are joined into one pipe-separated value, for example [A, B] becomes
        	// "A|B".
        	addFilterValue(FORM_CD_FIELD, StringUtils.join(formCd, '|'));
        }
        
        if (description != null) {
            addFilterValue(DESCRIPTION_FIELD, description);
        }

        if (developer != null) {
        	addFilterValue(DEVELOPER_FIELD, developer);
        }
    }
}
