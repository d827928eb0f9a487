package com.ralnoro.risk.modinv.beans.models;

/**
 * A custom attribute of a model, as read from model_custom_attribute: a name and a value.
 */
public class ModelCustomAttribute {

	/**
	 * Both fields stay null until set; nothing is checked or trimmed.
	 */
	private String name;

	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
