package com.ralnoro.stress.util;

import com.ralnoro.stress.util.ParameterSetDefinition.SystemObjectType;

/**
 * One allowable value of a prompt whose values are system objects (projects, model groups,
 * scenarios, sheet templates).
 */
public class ParameterValue {
	/**
	 * The id is a primitive int, so an unset id reads as 0, not null; objectTypeCode stays null
	 * until set.
	 */
	private int id;
	private String name;
	private String version;
	private SystemObjectType objectTypeCode;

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
	public SystemObjectType getObjectTypeCode() {
		return objectTypeCode;
	}
	public void setObjectTypeCode(SystemObjectType objectTypeCode) {
		this.objectTypeCode = objectTypeCode;
	}
}
