/*
 * A mutable bean that pairs a script's id, name and version with the parameter definitions for
 * that script. Setters store values as given, and getters return them unchanged.
 */
package com.ralnoro.stress.util;

import java.util.List;

/**
 * A script with the parameters the user is prompted for when running it.
 */
public class ScriptRuntimeDetail {
	private int id;
	private String name;
	private String version;
	/**
	 * Kept by reference, so changes made to the list after it is set show through.
	 */
	private List<ParameterSetDefinition> runtimeParameters;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public List<ParameterSetDefinition> getRuntimeParameters() {
		return runtimeParameters;
	}
	public void setRuntimeParameters(List<ParameterSetDefinition> runtimeParameters) {
		this.runtimeParameters = runtimeParameters;
	}
}
