/*
 * Pairs a version string with the names of scenarios created for a run instance. There is no
 * no-argument constructor, so instances must be built with both values.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "Run instance scenarion container")
public class RunInstanceScenarioContainerRep {
	
	@ApiModelProperty(value = "Version of the created scenario(s)")
	private String entityVersion;
	
	@ApiModelProperty(value = "Scenario names")
	private List<String> names = new ArrayList<String>();
	
	/**
	 * Stores the given list reference as is, replacing the initial empty list; a null argument
	 * leaves names null.
	 */
	public RunInstanceScenarioContainerRep(String version, List<String> names ){
		this.entityVersion= version;
		this.names = names;
	}

	public String getEntityVersion() {
		return entityVersion;
	}

	public void setEntityVersion(String entityVersion) {
		this.entityVersion = entityVersion;
	}

	public List<String> getNames() {
		return names;
	}

	public void setNames(List<String> names) {
		this.names = names;
	}

}
