package com.ralnoro.risk.modimp.services.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Filter over models whose client field names are turned into DB column names through
 * FILTER_FIELDS_MAP.
 */
public class ModelFilter extends BaseRepFilter {

    /**
     * The NAME_FIELD is used to access model name.
     */
    public static final String NAME_FIELD = "name";

    /**
     * The DESCRIPTION_FIELD is used to access model description.
     */
    private static final String DESCRIPTION_FIELD = "description";

    /**
     * The DEVELOPER_FIELD is used to access model developer.
     */
    private static final String DEVELOPER_FIELD = "developer";

    /**
     * The FORM_CD_FIELD is used to access model form cd.
     */
    private static final String FORM_CD_FIELD = "formCd";
    
    /**
     * Public so callers can build criteria on the model id, which maps to the model_id column.
     */
    public static final String MODEL_ID_FIELD = "modelId";

    /**
     * FILTER_FIELDS_MAP holds the complete mapping bewteen client view filter
     * fields and appropriate DB column names. Holds the mapping as defined in
     * {@link BaseRepFilter#COMMON_FILTER_FIELDS_MAP} plus entries specific to
     * {@link ModelFilter};
     */
    public static final Map<String, String> FILTER_FIELDS_MAP;

    /**
     * The {@link LIST_PARAM_NAMES} is the list of parameters that are list of
     * values to filter on.
     */
    public static final List<String> LIST_PARAM_NAMES =
            Arrays.asList(new String[] { FORM_CD_FIELD });

    /**
     * WILDCARD_FIELD_NAMES is a list of legit modelfilter specific fields that
     * will support wildcards
     */
    public static final List<String> WILDCARD_FIELD_NAMES =
            Arrays.asList(MODEL_ID_FIELD, NAME_FIELD, DESCRIPTION_FIELD,
                    DEVELOPER_FIELD, "modelingSystemName",
                    "modelingSystemVersion");

    static {
        // Model-specific entries go in first, so any entry in COMMON_FILTER_FIELDS_MAP with the
        // same key replaces them.
        Map<String, String> map = new HashMap<String, String>();
        // field mapping specific to the EntityService
        map.put("id", "model_sk");
        map.put(MODEL_ID_FIELD, "model_id");
        map.put(NAME_FIELD, "model_nm");
        map.put(FORM_CD_FIELD, "model_form_cd");
        map.put(DESCRIPTION_FIELD, "model_desc");
        map.put(DEVELOPER_FIELD, "developer_nm");
        // populate the map with common entity fields
        map.putAll(COMMON_FILTER_FIELDS_MAP);
        // Read-only so the shared static mapping cannot be changed at run time.
        FILTER_FIELDS_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Default constructor for ModelFilter
     */
    public ModelFilter() {
        super();
    }

    /**
     * Convenience constructor
     *
     * @param params
     */
    public ModelFilter(Map<String, String> params) {
        // Marks formCd as a list field and the WILDCARD_FIELD_NAMES as fields that accept
        // wildcards.
        super(params, LIST_PARAM_NAMES, WILDCARD_FIELD_NAMES);
    }

    /**
     * Convenience constructor that allows for identifying the list of filters
     * to add.
     *
     * @param name
     */
    public ModelFilter(String modelId, String name, List<String> formCds, String description, String developer) {
        // List and wildcard fields are set before any criteria are added, the same as in the map
        // constructor.
        super(new HashMap<String, String>(), false);
        setListFields(LIST_PARAM_NAMES);
        setWildrcardFields(WILDCARD_FIELD_NAMES);
        // A null argument adds no criterion, so passing all nulls gives a filter with no criteria.
        if (modelId != null) {
            addCriteria(MODEL_ID_FIELD, modelId);
        }
        if (name != null) {
            addCriteria(NAME_FIELD, name);
        }
        if (formCds != null) {
            // Several form codes go into one criterion joined by '|'; for example, A and B become
            // "A|B".
            addCriteria(FORM_CD_FIELD, StringUtils.join(formCds, '|'));
        }
        if (description != null) {
            addCriteria(DESCRIPTION_FIELD, description);
        }
        if (developer != null) {
            addCriteria(DEVELOPER_FIELD, developer);
        }
    }
}
