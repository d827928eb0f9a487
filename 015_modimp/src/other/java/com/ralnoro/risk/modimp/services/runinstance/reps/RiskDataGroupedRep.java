/*
 * Reports one risk data object name together with every type, source model group and description
 * found for it. The version field and media type constants label the JSON form. The three lists
 * are separate references set independently. Nothing keeps their lengths or order in step, though
 * the descriptions are documented as one per model group.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description = "Risk data objects grouped by the name")
public class RiskDataGroupedRep {

	public static final int API_VERSION = 1;
	public static final String MEDIA_TYPE = "application/vnd.sas.modimp.risk.data.grouped";
	public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

	/**
	 * Starts at API_VERSION (1); a setter below can change it.
	 */
	@ApiModelProperty(value = "Media type version. Supported values in the set {" + API_VERSION + "}.", readOnly = true)
	private Integer version = API_VERSION;

	@ApiModelProperty(value = "Risk data object name", required = true)
	private String name;

	@ApiModelProperty(value = "Risk data object types", required = true)
	private List<RiskDataObjectType> types;

	@ApiModelProperty(value = "Model groups the risk data object coming from", required = true)
	private List<ModelGroupRep> modelGroups;

	/**
	 * Meant to line up by index with modelGroups, but the class never checks that the two lists
	 * have the same size.
	 */
	@ApiModelProperty(value = "Descriptions (per each model group)", required = true)
	private List<String> descriptions;

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<RiskDataObjectType> getTypes() {
		return types;
	}

	public void setTypes(List<RiskDataObjectType> types) {
		this.types = types;
	}

	public List<ModelGroupRep> getModelGroups() {
		return modelGroups;
	}

	public void setModelGroups(List<ModelGroupRep> modelGroups) {
		this.modelGroups = modelGroups;
	}

	public List<String> getDescriptions() {
		return descriptions;
	}

	public void setDescriptions(List<String> descriptions) {
		this.descriptions = descriptions;
	}

	@Override
	public String toString() {
		// Leaves out the version field, so two objects differing only in version print the same.
		return "RiskDataGroupedRep [name=" + name + ", types=" + types + ", modelGroups=" + modelGroups
				+ ", descriptions=" + descriptions + "]";
	}
}
