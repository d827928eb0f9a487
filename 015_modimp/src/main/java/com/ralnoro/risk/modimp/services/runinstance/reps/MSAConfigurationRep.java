/*
 * Groups an optional baseline name with an ordered list of shock items into one sensitivity
 * configuration. The item list is created once and kept for the object's life. The setter refills
 * it rather than replacing it.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(description = "A model sensitivity configuration")
public class MSAConfigurationRep {

	@ApiModelProperty(value = "A name for the baseline")
	private String baselineName;
	
	@ApiModelProperty(value = "Model sensitivity configuration items")
	private final List<MSAConfigurationItemRep> items = new ArrayList<>();

	public String getBaselineName() {
		return baselineName;
	}

	public void setBaselineName(String name) {
		this.baselineName = name;
	}

	/**
	 * Returns the live list, so callers that add or remove items change this configuration
	 * directly.
	 */
	public List<MSAConfigurationItemRep> getItems() {
		return items;
	}
	
	/**
	 * Copies the elements into the existing final list; passing null leaves the configuration with
	 * no items instead of a null list.
	 */
	public void setItems(List<MSAConfigurationItemRep> items) {
		this.items.clear();
		if (items != null) {
			this.items.addAll(items);
		}
	}

	
}
