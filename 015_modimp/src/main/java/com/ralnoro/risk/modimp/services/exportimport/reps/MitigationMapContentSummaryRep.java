/*
 * Carries one mitigation map's summary, its name and its item list, written to JSON in that order.
 * It is a plain bean: nothing is checked, and the two-argument constructor and the setters store
 * the given references as they are.
 */
package com.ralnoro.risk.modimp.services.exportimport.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Represents models content summary from MitigationMap content JSON
 *
 */
@ApiModel(description = "Content summary for the mitigation map")
@JsonPropertyOrder( { "name", "mitigationMapItems" })
public class MitigationMapContentSummaryRep {
	/**
	 * The name of the mitigation map.
	 */
	@ApiModelProperty(value = "Mitigation map name")
	private String name;
	
	// Each map holds one entry, from a map item's type to its method's name, as built by
	// ModelingSystemContentSummaryRep.setFromMitigationMapReps.
	@ApiModelProperty(value = "Mitigation items")
	private List<Map<String, String>> mitigationMapItems;

	public MitigationMapContentSummaryRep() {

	}

	public MitigationMapContentSummaryRep(String name, List<Map<String, String>> mitigationMapItems) {
		this.name = name;
		this.mitigationMapItems = mitigationMapItems;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Map<String, String>> getMitigationMapItems() {
		return mitigationMapItems;
	}

	public void setMitigationMapItems(List<Map<String, String>> mitigationMapItems) {
		this.mitigationMapItems = mitigationMapItems;
	}
}
