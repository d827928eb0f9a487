/*
 * A Variable subtype that adds a group name and a group id, both left out of Jackson JSON output,
 * and holds the VariableService passed to its constructor.
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.risk.scenariorepo.api.Variable;

import org.codehaus.jackson.annotate.JsonIgnore;

class VariableEx extends Variable {

	VariableEx(VariableService service) {
		super();
		this.variableService = service;
	}
	
	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String nm) {
		groupName = nm;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer id) {
		groupId = id;
	}

	@JsonIgnore
	private String groupName;
	
	@JsonIgnore
	private Integer groupId;
	
	final VariableService variableService;
}
