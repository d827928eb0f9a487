/*
 * Filter over run instances that maps request field names to the SQL columns they constrain, and
 * marks which fields match exactly and which are booleans.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.services.model.BaseRepFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RunInstanceFilter extends BaseRepFilter {

    public static final String NAME_FIELD = "name";
    public static final String TYPE_FIELD = "type";
    public static final String GEN_CODE_ONLY_FIELD = "genCodeOnly";
    public static final String MSA_PRESENT_FLG_FIELD = "msaConfigPresent";
    public static final String GOOD_FOR_ATTRIBUTION_ANALYSIS = "attributionAnalysis";

    /**
     * goodFor maps to null, so it has no column here; createdBy is given as a literal key rather
     * than a constant.
     */
    public static final Map<String, String> FILTER_FIELDS_MAP;

    static {
        Map<String, String> map = new HashMap<String, String>();
        map.put(NAME_FIELD, "run_nm");
        map.put(TYPE_FIELD, "ri.type_cd");
        map.put("createdBy", "ri.created_user_id");
        map.put(GEN_CODE_ONLY_FIELD, "ri.gen_code_only_flg");
        map.put(MSA_PRESENT_FLG_FIELD, "ri.msa_config_flg");
        map.put("goodFor", null);
        FILTER_FIELDS_MAP = Collections.unmodifiableMap(map);
    }
    
    public RunInstanceFilter(Map<String, String> values) {
        super(values);
        
        // name and createdBy are left out of the exact-match list, and only the two flag fields
        // are registered as boolean.
        addExactMatchFields(Arrays.asList(new String[] {
            GEN_CODE_ONLY_FIELD,
            MSA_PRESENT_FLG_FIELD,
            TYPE_FIELD
        }));
        addBooleanFields(Arrays.asList(new String[] {
            GEN_CODE_ONLY_FIELD,
            MSA_PRESENT_FLG_FIELD
        }));
    }
}
