/*
 * Defines the filter for attribution analysis lists. It maps the request keys "name" and
 * "createdBy" to their database columns and passes the filter values to the base filter.
 */
package com.ralnoro.risk.modimp.services.attribution;

import com.ralnoro.risk.modimp.services.model.BaseRepFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AttributionAnalysisFilter extends BaseRepFilter {
  /* Mapping of filter keys to db field names */
  public static final String NAME_FIELD = "name";

  public static final Map<String, String> FILTER_FIELDS_MAP;

  static {
    HashMap<String, String> map = new HashMap<String, String>();
    map.put(NAME_FIELD, "attribution_analysis_nm");
    map.put("createdBy", "aa.created_user_id");
    // Wrapping the map as unmodifiable keeps callers of the shared static map from changing the
    // key-to-column mapping.
    FILTER_FIELDS_MAP = Collections.unmodifiableMap(map);
  }

  public AttributionAnalysisFilter(Map<String, String> filterValues) {
    super(filterValues);
  }
}
