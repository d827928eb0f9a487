/*
 * Holds model group search criteria, name and description, each lower-cased, trimmed and with *
 * and ? turned into SQL LIKE wildcards at construction; FILTER_FIELDS_MAP maps both properties to
 * their database columns.
 */
package com.ralnoro.risk.modinv.services;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class ModelGroupFilter {
	public static final Map<String, String> FILTER_FIELDS_MAP;
	public final static String NAME_FIELD = "name";

	static {
		HashMap<String, String> map = new HashMap<>();
		map.put(NAME_FIELD, "model_group_nm");
		map.put("description", "model_group_desc");
		FILTER_FIELDS_MAP = Collections.unmodifiableMap(map);
	}
	
	@Nullable
	private final String name;
	@Nullable
	private final String description;
	
	public ModelGroupFilter() {
		this(null, null);
	}
	
	public ModelGroupFilter(String name, String description) {
		this.name = FilterHelper.prepareForSql(name, true);
		this.description = FilterHelper.prepareForSql(description, true);
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Blank strings count as empty, so a filter built from "  " and null applies no condition.
	 */
	public boolean isEmpty() {
		return FilterHelper.isFieldEmpty(name) && FilterHelper.isFieldEmpty(description);
	}

	@Override
	public String toString() {
		return "ModelGroupFilter [name=" + name + ", description=" + description + "]";
	}
}
