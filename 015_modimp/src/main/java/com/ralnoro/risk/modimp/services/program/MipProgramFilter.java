/*
 * Builds the lookup that the program filter uses to turn filter keys into mapper fields: the key
 * name points to the mapper's name field, and the common filter fields from the base class are
 * merged in. The constructors only pass through to the base.
 */
package com.ralnoro.risk.modimp.services.program;

import com.ralnoro.risk.modimp.services.model.BaseRepFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MipProgramFilter extends BaseRepFilter {
	public static final String NAME_FIELD = "name";

	public static final Map<String, String> FILTER_FIELDS_MAP;

	static {
		Map<String, String> map = new HashMap<String, String>();
		map.put(NAME_FIELD, MipProgramRepMapper.NAME_FIELD);
		// This is added after the name entry, so a common entry with the same key would replace
		// it.
		map.putAll(COMMON_FILTER_FIELDS_MAP);
		FILTER_FIELDS_MAP = Collections.unmodifiableMap(map);
	}

	public MipProgramFilter() {
		super();
	}

	public MipProgramFilter(Map<String, String> values, boolean exactMatch) {
		super(values, exactMatch);
	}
}
