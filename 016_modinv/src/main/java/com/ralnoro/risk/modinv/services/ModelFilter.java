/*
 * Holds the search criteria for models, normalizing each value once in the constructor through
 * FilterHelper.prepareForSql so the getters return trimmed, lower-cased text ready to bind as SQL
 * parameters. Text criteria get user wildcards converted, with * becoming % and ? becoming _,
 * while form codes are matched exactly. FILTER_FIELDS_MAP links each property name to its database
 * column for building WHERE and ORDER BY clauses; a null field puts no restriction on that column.
 */
package com.ralnoro.risk.modinv.services;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Model filter; fields that can by <code>null</code> reprsent wildcars
 * 
 *
 */
public class ModelFilter {
	/**
	 * The "id" entry has no property on this class, so only lookups by that key, such as a sort
	 * key, reach model_sk.
	 */
	public static final Map<String, String> FILTER_FIELDS_MAP;
	/**
	 * Names formCd, the only list-valued criterion; for a list property FilterHelper builds
	 * lower(model_form_cd) IN (:formCd_0, :formCd_1, ...) with one indexed parameter per value.
	 */
	public static final List<String> LIST_PARAM_NAMES =  Arrays.asList("formCd");
	public static final String CUSTOM_ATTRIBUTE_FIELD = "customAttributes";
	public static final String MODEL_ID_FIELD = "modelId";

	static {
		HashMap<String, String> map = new HashMap<>();
		map.put("id", "model_sk");
		map.put(MODEL_ID_FIELD, "model_id");
		map.put("name", "model_nm");
		map.put("formCd", "model_form_cd");
		map.put("description", "model_desc");
		map.put("developer", "developer_nm");
		FILTER_FIELDS_MAP = Collections.unmodifiableMap(map);
	}

	@Nullable
	private final String name;
	@Nullable
	private final String modelId;
	@Nullable
	private final List<String> formCd;
	@Nullable
	private final String description;
	@Nullable
	private final String developer;

	public ModelFilter() {
		this(null, null, null, null, null);
	}

	public ModelFilter(String modelId, String name, List<String> formCd, String description, String developer) {
		this.modelId = FilterHelper.prepareForSql(modelId, true);
		this.name = FilterHelper.prepareForSql(name, true);
		// Form codes pass false, so a code containing * or ? is only trimmed and lower-cased,
		// never turned into a pattern: " AB* " becomes "ab*".
		this.formCd = FilterHelper.prepareForSql(formCd, false);
		this.description = FilterHelper.prepareForSql(description, true);
		this.developer = FilterHelper.prepareForSql(developer, true);
	}

	public String getName() {
		return name;
	}

	public String getModelId() {
		return modelId;
	}

	public List<String> getFormCd() {
		return formCd;
	}

	public String getDescription() {
		return description;
	}

	public String getDeveloper() {
		return developer;
	}

	private static boolean isFieldEmpty(String field) {
		return field == null || field.trim().isEmpty();
	}
	
	private boolean isFieldEmpty(List<String> fields) {
		return fields == null || fields.isEmpty();
	}
	
	/**
	 * True only when every criterion is null or blank, for example new ModelFilter() or one whose
	 * texts are all spaces, since prepareForSql trims "  " to "".
	 */
	public boolean isEmpty() {
		return isFieldEmpty(modelId) && isFieldEmpty(name) && isFieldEmpty(formCd) && isFieldEmpty(description)
				&& isFieldEmpty(developer);
	}

	@Override
	public String toString() {
		return "ModelFilter [name=" + name + ", id=" + modelId + ", formCd=" + formCd + ", description=" + description
				+ ", developer=" + developer + "]";
	}
}
