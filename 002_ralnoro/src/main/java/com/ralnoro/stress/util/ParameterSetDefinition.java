/*
 * A mutable bean with one getter and one setter per field and no logic of its own. Values are
 * stored and returned exactly as given, with no checks, copying or defaults beyond Java's own: 0
 * for the two ints and null for everything else. The two lists are kept by reference, so the list
 * passed to a setter is the same list the getter returns, and later changes to it show through.
 */
package com.ralnoro.stress.util;

import java.util.List;

/**
 * The definition of one script or model group parameter: how its allowable values are found,
 * its default and the value last used.
 */
public class ParameterSetDefinition {

	/** How the allowable values of a parameter are found. */
	public enum ParameterSetType {
		/**
		 * The constants carry no data, so code can tell them apart only by identity, name() or
		 * ordinal(). Renaming a constant or reordering the list changes those values.
		 */
		FreeForm, ServerPath, SystemObject, FixedList, SASCode
	}

	/** The kinds of objects a SystemObject parameter lists. */
	public enum SystemObjectType {
		/**
		 * Each ParameterValue records one of these constants in its objectTypeCode field.
		 */
		Project, ModelGroup, Scenario, SheetTemplate
	}

	private int id;
	private int orderNum;
	private String name;
	private ParameterSetType type;
	private String definition;
	private String description;
	private String defaultValue;
	private String lastUsedValue;
	/**
	 * Each element holds an id, a name, a version and a SystemObjectType code. No check ties this
	 * list to the type field or to allowableStringValues.
	 */
	private List<ParameterValue> allowableValues;
	/**
	 * This is a separate list of plain strings, set and read independently of allowableValues.
	 */
	private List<String> allowableStringValues;
	private String errors;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getOrderNum() {
		return orderNum;
	}
	public void setOrderNum(int orderNum) {
		this.orderNum = orderNum;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public ParameterSetType getType() {
		return type;
	}
	public void setType(ParameterSetType type) {
		this.type = type;
	}
	public String getDefinition() {
		return definition;
	}
	public void setDefinition(String definition) {
		this.definition = definition;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDefaultValue() {
		return defaultValue;
	}
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	public String getLastUsedValue() {
		return lastUsedValue;
	}
	public void setLastUsedValue(String lastUsedValue) {
		this.lastUsedValue = lastUsedValue;
	}
	public List<ParameterValue> getAllowableValues() {
		return allowableValues;
	}
	public void setAllowableValues(List<ParameterValue> allowableValues) {
		this.allowableValues = allowableValues;
	}
	public List<String> getAllowableStringValues() {
		return allowableStringValues;
	}
	public void setAllowableStringValues(List<String> allowableStringValues) {
		this.allowableStringValues = allowableStringValues;
	}
	public String getErrors() {
		return errors;
	}
	public void setErrors(String errors) {
		this.errors = errors;
	}
}
