/*
 * Carries one model group map's summary, written to JSON as name, kind and mappings in that order.
 * It is a plain bean: nothing is validated, and the constructor and setters keep the references
 * they are given.
 */
package com.ralnoro.risk.modimp.services.exportimport.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Represents models content summary from ModelGroupMap content JSON
 *
 */
@ApiModel(description = "Content summary for the model group map")
@JsonPropertyOrder ( { "name", "kind", "productModelGroups" })
public class ModelGroupMapContentSummaryRep {
	/**
	 * The name of the model group map.
	 */
	@ApiModelProperty(value = "Model group map name")
	private String name;
	
	// Filled from the map's kind through name(), so it holds the constant's name as text.
	@ApiModelProperty(value = "Model group map kind")
	private String kind;
	
	// Each map holds one entry, from a map entry key to the annotated compare id of the model
	// group that entry points at, as built by
	// ModelingSystemContentSummaryRep.setFromModelGroupMapReps.
	@ApiModelProperty(value = "Model group mapping")
	private List<Map<String, String>> productModelGroups;

	public ModelGroupMapContentSummaryRep() {

	}

	public ModelGroupMapContentSummaryRep(String name, String kind, List<Map<String, String>> productModelGroups) {
		this.name = name;
		this.kind = kind;
		this.productModelGroups = productModelGroups;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public List<Map<String, String>> getProductModelGroups() {
		return productModelGroups;
	}

	public void setProductModelGroups(List<Map<String, String>> productModelGroups) {
		this.productModelGroups = productModelGroups;
	}
}
