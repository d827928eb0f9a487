/*
 * Filter for run instance lists; its only field, "name", maps to the column run_nm.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.services.model.BaseRepFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RunInstanceFilter extends BaseRepFilter {
	
	public static final String NAME_FIELD = "name";
	/**
	 * Wrapped as unmodifiable, so callers can read the field-to-column mapping but not add to it.
	 */
	public static final Map<String, String> FILTER_FIELDS_MAP = Collections.unmodifiableMap(new HashMap<String, String>() {{
		put(NAME_FIELD, "run_nm");
	}});

	public RunInstanceFilter() {
		super();
	}

	public RunInstanceFilter(Map<String, String> values) {
		super(values);
	}
}
